/*
 * Checks com.dratevex.HttpConnectionHelper against StubServer: a GET and a POST each return the
 * reply body, and a request returns null once the server is stopped.
 */
package com.dratevex.lucky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dratevex.HttpConnectionHelper;

import org.json.JSONObject;
import org.junit.Test;

/** The shared helper in com.dratevex, which TabCnsAct uses, not the unused copy in this package. */
public class HttpConnectionHelperTest extends ServerTest {

	@Test
	public void getAndPostGiveTheBodyOrNull() throws Exception {
		String got = new HttpConnectionHelper("http://api.example/public/2.0/bmt/translate", "GET")
				.GetResponseString("q=hello&from=zh&to=en");
		assertEquals("[en] hello", new JSONObject(got).getJSONArray("trans_result").getJSONObject(0).getString("dst"));
		String posted = new HttpConnectionHelper("http://translate.example/translate_a/t", "POST")
				.GetResponseString("q=hello&tl=ja");
		assertEquals("\"[ja] hello\"", posted);

		// After stop, connections through the proxy fail, and GetResponseString returns null
		// instead of throwing.
		server.stop();
		assertNull(new HttpConnectionHelper("http://translate.example/translate_a/t", "POST").GetResponseString("q=x"));
	}
}
