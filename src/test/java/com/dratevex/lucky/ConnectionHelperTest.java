/*
 * Exercises ConnectionHelper against StubServer: parsing a feed into one map per item, fetching a
 * page, and a translation call that returns the reply or throws.
 */
package com.dratevex.lucky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class ConnectionHelperTest extends ServerTest {

	@Test
	public void parserXMLGivesOneMapPerItem() throws IOException {
		// The channel's own title must not become an item, and the second item's empty description
		// must come back as an empty string rather than being left out.
		write("feed.xml", "<rss version=\"2.0\"><channel><title>feed</title>\n"
				+ "<item><title>A</title><link>http://a.example/1.html</link></item>\n"
				+ "<item><title>B</title><description></description></item>\n</channel></rss>");
		List<HashMap<String, String>> items = ConnectionHelper.getInstance()
				.parserXML("http://feeds.example/files/feed.xml");
		assertEquals(2, items.size());
		assertEquals("A", items.get(0).get("title"));
		assertEquals("http://a.example/1.html", items.get(0).get("link"));
		assertEquals("B", items.get(1).get("title"));
		assertEquals("", items.get(1).get("description"));
	}

	@Test
	public void fetchContentKeepsThePageAfterItsAddress() throws IOException {
		write("joke.html", "<p>Tom &amp; Jerry &lt;3</p>");
		// The page must come back unchanged, entities included; parseJokeRss is what turns &amp;
		// and &lt; into & and <.
		String html = ConnectionHelper.getInstance().fetchContent("http://jokes.example/files/joke.html");
		assertEquals("<p>Tom &amp; Jerry &lt;3</p>", html);
		assertEquals("Tom & Jerry <3", ParserHtml.parseJokeRss(html));
	}

	@Test
	public void translateCNSGivesTheReplyOrThrows() throws Exception {
		// The newline inside the source must survive in both src and dst.
		String reply = ConnectionHelper.getInstance().translateCNS("你好\n世界", "en");
		JSONObject result = new JSONObject(reply).getJSONArray("trans_result").getJSONObject(0);
		assertEquals("你好\n世界", result.getString("src"));
		assertEquals("[en] 你好\n世界", result.getString("dst"));

		// After stop the proxy setting still points at the closed port. The call therefore fails,
		// and translateCNS must throw an IOException whose message is exactly "error io".
		server.stop();
		try {
			ConnectionHelper.getInstance().translateCNS("你好", "en");
			fail();
		} catch (IOException expected) {
			assertEquals("error io", expected.getMessage());
		}
	}
}
