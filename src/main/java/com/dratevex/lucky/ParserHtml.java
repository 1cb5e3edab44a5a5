/*
 * Static helpers that pull forecast text from web pages and strip markup from strings.
 * parseXingzuo fetches three pages for a type and cleans each with replaceBlank. parseJokeRss
 * flattens an HTML string to text and passes it through decodeString. replaceString does literal
 * substring replacement and underlies both encodeString and decodeString.
 */
package com.dratevex.lucky;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.filters.HasAttributeFilter;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;
import org.htmlparser.util.SimpleNodeIterator;

public class ParserHtml {
    public static final String TAG = "ParserHtml";

	public static String parseJokeRss(String htmlStr) {
		try {
			StringBuffer t=new StringBuffer();
			// Concatenates the trimmed plain text of each top-level node without separators; a
			// ParserException yields null.
			Parser p = Parser.createParser(htmlStr, "UTF-8");
			NodeList list = p.parse(null);
		
			SimpleNodeIterator iter = list.elements();
			while (iter.hasMoreNodes()) {
				Node node = iter.nextNode();
				 String txt = node.toPlainTextString().trim();
				 Log.v(TAG,"txt:"+txt);
			 t.append(txt);
			}	
			String html = t.toString().trim();
			Log.v(TAG,"html:"+html );
			return decodeString(html);
		} catch (ParserException e) {

			e.printStackTrace();
		}
	
		return null;
	}

	public static String[] parseXingzuo(int type) throws Exception{
		String [] xingzuos= new String[3];
		// The three pages differ only in the type letter d, w or m, and the results keep that
		// order in the returned array.
		String[]urls=new String[]{
				"http://act1.astro.women.sohu.com/yuncheng_xingzuo_new.php?type=d&xingzuo="+type,
				"http://act1.astro.women.sohu.com/yuncheng_xingzuo_new.php?type=w&xingzuo="+type,
				"http://act1.astro.women.sohu.com/yuncheng_xingzuo_new.php?type=m&xingzuo="+type
		};
	 // daily, weekly and monthly forecasts
	 for(int i=0;i<3;++i){
		 Parser parser = new Parser(urls[i]);
		 parser.setEncoding("GBK");
		 StringBuffer html = new StringBuffer();
	
		 NodeFilter p1 = new HasAttributeFilter("class","wz12_3B07");
		
		 NodeList nodeList = parser.extractAllNodesThatMatch(p1);
		 // Takes the second node with that class and drops the first 20 characters of its HTML;
		 // any parse or network exception propagates to the caller.
		 html.append(nodeList.elementAt(1).toHtml().substring(20));
		 
		 xingzuos[i]=replaceBlank(html.toString());
		 
		 parser.reset();
	 }
		
		return xingzuos;
	}

	 
	public static String escapeHtml(String html) {
		return html.replaceAll("<br />", "\n");
	}

	/**
	 * Literal, not regex, replacement of every occurrence: ("a<br />b<br />", "<br />", "\n")
	 * gives "a\nb\n", and null input returns null.
	 */
	public static String replaceString(String strData, String regex,
			String replacement) {
		if (strData == null) {
			return null;
		}
		int index;
		index = strData.indexOf(regex);
		String strNew = "";
		if (index >= 0) {

			while (index >= 0) {
				strNew += strData.substring(0, index) + replacement;
				strData = strData.substring(index + regex.length());
				index = strData.indexOf(regex);
			}
			strNew += strData;
			return strNew;
		}
		return strData;
	}
	public static String replaceBlank(String str) {  
		// Two break tags with only whitespace between them collapse to one newline, then the
		// remaining single tags and "</td>" are removed: "a<br /> <br/>b<br />c</td>" gives
		// "a\nbc".
		Pattern p = Pattern.compile("(<br />|<br/>)\\s*(<br />|<br/>)");  
		Matcher m = p.matcher(str);  
		String dest =  
		     m.replaceAll("\n")  
		     .replaceAll("<br />", "")  
		     .replaceAll("<br/>", "")  
		     .replaceAll("</td>", "");  
		return dest;  
	}  
	public static String encodeString(String strData) {
		// Null becomes an empty string; unlike replaceBlank, every break tag becomes its own
		// newline.
		if (strData == null) {
			return "";
		}
		strData = replaceString(strData, "<br />", "\n");
		strData = replaceString(strData, "<br/>", "\n");
		strData = replaceString(strData, "</td>", "");
		return strData;
	}

	public static String decodeString(String strData) {
		strData = replaceString(strData, "&lt;", "<");
		strData = replaceString(strData, "&gt;", ">");
		strData = replaceString(strData, "&apos;", "'");
		strData = replaceString(strData, "&quot;", "\"");
		// "&amp;" is replaced after the other entities, so "&amp;lt;" ends as "&lt;", not "<".
		strData = replaceString(strData, "&amp;", "&");
		strData = replaceString(strData, "&nbsp;","");
		strData = replaceString(strData, "&rdquo;","");
		strData = replaceString(strData, "&ldquo;","");
		strData = replaceString(strData, "&hellip;","");
		strData = replaceString(strData, "XiaoHuaYouMo.com","");
		// Everything up to and including the first "}" is dropped; with none, indexOf gives -1 and
		// the whole string stays.
		int index = strData.indexOf("}");
		strData=strData.substring(index+1);
		// A result that is only one entity-like token such as "&x;" becomes empty.
		strData=strData.replaceFirst("^&[a-z]{1};$", "");
		return strData;
	}
}
