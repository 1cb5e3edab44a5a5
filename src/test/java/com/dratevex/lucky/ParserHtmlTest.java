/*
 * Pins ParserHtml's line-break, replacement and entity helpers to exact outputs.
 */
package com.dratevex.lucky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ParserHtmlTest {

	@Test
	public void textRulesAsCommented() {
		// Only the pair of breaks with a space between them becomes a newline; the lone <br /> and
		// the </td> are removed, so b and c run together.
		assertEquals("a\nbc", ParserHtml.replaceBlank("a<br /> <br/>b<br />c</td>"));
		assertEquals("a\nb\nc", ParserHtml.replaceString("a<br />b<br />c", "<br />", "\n"));
		assertEquals("a.b", ParserHtml.replaceString("a.b", "x", "y"));
		assertNull(ParserHtml.replaceString(null, "<br />", "\n"));
		assertEquals("a\nb\nc", ParserHtml.encodeString("a<br />b<br/>c</td>"));
		assertEquals("", ParserHtml.encodeString(null));
		// Decoding runs a single pass: &amp;lt; gives &lt;, not <.
		assertEquals("&lt;", ParserHtml.decodeString("&amp;lt;"));
		assertEquals("<b> \"it's\"", ParserHtml.decodeString("{x}&lt;b&gt;&nbsp; &quot;it&apos;s&quot;"));
		assertEquals("a\nb", ParserHtml.escapeHtml("a<br />b"));
	}
}
