/*
 * Network calls built on the shared CommonConnection: a translation request, a feed parser that
 * turns each item into a map, and a content fetch through a fixed fetch URL. One eagerly created
 * instance is shared through getInstance.
 */
package com.dratevex.lucky;

import com.dratevex.CommonConnection;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ConnectionHelper extends CommonConnection {
	public static final String URL_FETCH = "http://feeds.example";
	
	public static final int CODE_SUCCESS =1;
	
	private static ConnectionHelper helper = new ConnectionHelper();
	
	public static ConnectionHelper getInstance() {
		return helper;
	}
	
	/**
	 * URL-encodes the text as UTF-8 and requests a translation from Chinese into targetLang. The
	 * raw response is returned unparsed, and a null response becomes an IOException, so callers
	 * need not check for null.
	 */
	public String translateCNS(String html, String targetLang) throws IOException{
		String q = URLEncoder.encode(html, "UTF-8");
		String data = doGet("http://openapi.baidu.com/public/2.0/bmt/translate?client_id=YOUR_CLIENT_ID&q="+q+"&from=zh&to="+targetLang, null);
		if(data == null)
			throw new IOException("error io");
		return data;
	}

	public List<HashMap<String, String>> parserXML(String url){
		List<HashMap<String, String>> list = new ArrayList<HashMap<String,String>>();
		try {
			String data = openConnection(url, null);
			// Removes the first rss opening tag and then the last six characters, the length of a
			// closing "</rss>", so only the inner markup is parsed.
			data = data.replaceFirst("<rss version=\"2.0\">", "");
			data = data.substring(0, data.length() - 6);
			
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = builder.parse(new InputSource(new StringReader(data)));
			// getElementsByTagName searches the whole tree, so item elements at any depth are
			// collected in document order.
			NodeList curList = doc.getElementsByTagName("item");
			if(curList != null){
				int size = curList.getLength();
				if(size != 0){
					for (int i = 0; i < size; i++) {
						Node node = curList.item(i);
						HashMap<String, String> map=new HashMap<String, String>();
						NodeList children = node.getChildNodes();
						int len = node.getChildNodes().getLength();
						for (int j = 0; j < len; j++) {
							Node cnode = children.item(j);
							
							String nodeName = cnode.getNodeName();
							
							short nodeType = cnode.getNodeType();
							
							// Only element children become entries; whitespace text between them
							// is skipped. An empty element maps to "", one whose first child is
							// another element maps to null because element nodes have no value,
							// and for repeated child names the last one wins.
							if(nodeType == Node.ELEMENT_NODE){
								if(!nodeName.equals("")){
									Node firstChild = cnode.getFirstChild();
									map.put(nodeName, firstChild != null?firstChild.getNodeValue():"");
								}
							}
						}
						list.add(map);
					}
				}
			}
		} catch (DOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (FactoryConfigurationError e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Sends the page url as the "url" parameter to the fetch endpoint and keeps only the text
	 * after the first ".html". For example, "a.html<p>x</p>" becomes "<p>x</p>", and text without
	 * ".html" is returned whole.
	 */
	public String fetchContent(String url) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("url", url);
		String html = openConnection(URL_FETCH + "/3pjoke", map);
		int index = html.indexOf(".html");
		if(index != -1){
			html = html.substring(index+5);
		}
		return html;
	}
}
