/*
 * Runs the HTTP helpers against a real server in the same process, bound to the loopback
 * interface, and checks both sides of each exchange: the value the helper returns and what the
 * server's handler recorded about the request. The handler is set up once for the class. It stores
 * the method, the Authorization header and the X-Test header of the last request in shared static
 * fields. It picks a content type and a default body from the request path, and it echoes any
 * request body it receives. Each call in a test is therefore followed by assertions on those
 * fields before the next request overwrites them. The last test uses a raw client to check the
 * content-type filter for media downloads.
 */
package com.brilabex.common.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.ContentTypeException;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class HttpUtilitiesTest {
	/**
	 * Shared by all tests; it is created once in start and stopped in stop, so every test runs
	 * against one server and one port.
	 */
	static HttpServer server;
	static String base;
	/**
	 * The handler thread writes these fields and the test thread reads them after the call
	 * returns, and volatile makes each write visible. Each request overwrites all three, so a
	 * header that is absent is recorded as null.
	 */
	static volatile String method, auth, testHeader;
	static final byte[] PW = "pw".getBytes(StandardCharsets.UTF_8);

	// Echoes the request body (or a default one per path) with the path's content type; 204 on /empty.
	@BeforeAll
	static void start() throws Exception {
		// Port 0 asks the system for any free port; the real port is read back after start to
		// build base.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			byte[] body = ex.getRequestBody().readAllBytes();
			method = ex.getRequestMethod();
			auth = ex.getRequestHeaders().getFirst("Authorization");
			testHeader = ex.getRequestHeaders().getFirst("X-Test");
			// Strips the leading slash, so "/json" becomes "json" and the root path becomes the
			// empty string, which falls through to the plain-text default.
			String path = ex.getRequestURI().getPath().substring(1);
			// Added before the 204 branch, so empty responses carry the cookie too; the PutText
			// check on /empty relies on this.
			ex.getResponseHeaders().add("Set-Cookie", "session=abc; Path=/");
			if (path.equals("empty")) {
				// A length of -1 tells the server that no body follows at all.
				ex.sendResponseHeaders(204, -1);
				ex.close();
				return;
			}
			String[] typeAndBody = path.equals("json") ? new String[] { "application/json", "{\"hello\":\"world\"}" }
					: path.equals("xml") ? new String[] { "text/xml", "<r>hello</r>" }
					: path.equals("page") ? new String[] { "text/html", "<p>hi</p>" }
					: path.equals("image") ? new String[] { "image/png; charset=x", "png" } : new String[] { "text/plain", "hello" };
			// GET requests send no body, so they get the path's default. POST and PUT get their
			// own payload back, which is how the post and put checks compare output to input.
			byte[] out = body.length > 0 ? body : typeAndBody[1].getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Content-Type", typeAndBody[0]);
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	@Test
	void jsonWithCredentialsHeadersAndCookies() throws Exception {
		JSONObject headers = new JSONObject().put("X-Test", "1");
		// Sends basic credentials and the extra header. With the last boolean true, the returned
		// object also holds the response cookie, cut to "session=abc" without its Path attribute.
		JSONObject got = HttpUtilities.LoadJSON(base + "json", null, "user", PW, headers, false, true, 5d);
		assertEquals("world", got.getString("hello"));
		assertEquals("session=abc", got.getString(HttpUtilities.COOKIES_PROPERTY));
		assertEquals("GET", method);
		assertEquals("1", testHeader);
		// Basic scheme: the text "user:pw" encoded in Base64.
		assertEquals("Basic " + Base64.getEncoder().encodeToString("user:pw".getBytes(StandardCharsets.UTF_8)), auth);

		JSONObject content = new JSONObject().put("n", 1);
		assertEquals(1, HttpUtilities.PostJSON(base + "json", content, null, null, null, false, false, 5d).getInt("n"));
		assertEquals("POST", method);
		// No credentials were passed, and this request overwrote the earlier header value with
		// null.
		assertNull(auth);
		assertEquals(1, HttpUtilities.PutJSON(base + "json", content, null, null, null, false, false, 5d).getInt("n"));
		assertEquals("PUT", method);
		// 204: an empty object with the (empty) headers entry
		assertEquals("", HttpUtilities.LoadJSON(base + "empty", null, null, null, null, false, false, 5d).getString(HttpUtilities.HEADERS));
		assertEquals("session=abc", HttpUtilities.GetCookies(base + "json", null, null, null, false, 5d, null, null, null, null, null, null, null));
		HttpUtilities.Delete(base + "json", "user", PW, null, false, false, 5d, null, null, null, null, null, null, null);
		assertEquals("DELETE", method);
	}

	@Test
	void xmlTextAndBinaryBodies() throws Exception {
		Document doc = HttpUtilities.LoadXML(base + "xml", null, null, null, false, false, 5d, null, null, null, null, null, null, null);
		assertEquals("hello", doc.getDocumentElement().getTextContent());
		Document sent = XMLUtilities.createDocument("<sent>1</sent>");
		assertEquals("sent", HttpUtilities.PostXML(base + "xml", sent, null, null, null, false, false, 5d, null, null, null, null, null, null, null)
				.getDocumentElement().getTagName());
		assertEquals("sent", HttpUtilities.PutXML(base + "xml", sent, null, null, null, false, false, 5d, null, null, null, null, null, null, null)
				.getDocumentElement().getTagName());
		assertEquals("PUT", method);

		// "text" is not one of the special paths, so the default "hello" comes back as text/plain.
		assertEquals("hello", HttpUtilities.LoadText(base + "text", null, null, null, false, false, 5d, null, null, null, null, null, null, null, false));
		assertEquals("hi", HttpUtilities.PostText(base + "text", "hi", null, null, null, null, false, false, 5d, null, null, null, null, null, null, null));
		// With the cookie flag set, PutText puts the cookie and a semicolon in front of the echoed
		// body.
		assertEquals("session=abc;hi", HttpUtilities.PutText(base + "text", "hi", null, null, null, null, false, true, 5d, null, null, null, null, null, null, null));

		byte[] data = { 0, 1, (byte) 255 };
		// LoadBinary sends no body, so the bytes are the default "hello" for the unknown path
		// "bin".
		assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), HttpUtilities.LoadBinary(base + "bin", null, null, null, false, 5d, null, null, null, null, null, null, null));
		assertArrayEquals(data, HttpUtilities.PostBinary(base + "bin", data, null, null, null, false, 5d, null, null, null, null, null, null, null));
		assertArrayEquals(data, HttpUtilities.PutBinary(base + "bin", data, null, null, null, false, 5d, null, null, null, null, null, null, null));
		assertEquals("PUT", method);

		// 204: no body, so empty text and bytes
		assertEquals("", HttpUtilities.LoadText(base + "empty", null, null, null, false, false, 5d, null, null, null, null, null, null, null, false));
		assertEquals("", HttpUtilities.PostText(base + "empty", "hi", null, null, null, null, false, false, 5d, null, null, null, null, null, null, null));
		// The cookie prefix is still added when there is no body, which leaves just
		// "session=abc;".
		assertEquals("session=abc;", HttpUtilities.PutText(base + "empty", "hi", null, null, null, null, false, true, 5d, null, null, null, null, null, null, null));
		assertArrayEquals(new byte[0], HttpUtilities.LoadBinary(base + "empty", null, null, null, false, 5d, null, null, null, null, null, null, null));
		assertArrayEquals(new byte[0], HttpUtilities.PostBinary(base + "empty", data, null, null, null, false, 5d, null, null, null, null, null, null, null));
		assertArrayEquals(new byte[0], HttpUtilities.PutBinary(base + "empty", data, null, null, null, false, 5d, null, null, null, null, null, null, null));
	}

	@Test
	void mediaDownloadRefusesTypesNotAllowed() throws Exception {
		// The cast on null picks the overload that takes the password as a byte array.
		// Try-with-resources closes the client and each response.
		try (CloseableHttpClient client = HttpUtilities.createHttpClient(null, (byte[]) null, false, 5d, null, null, null, null, null, null, null)) {
			try (CloseableHttpResponse image = client.execute(new HttpGet(base + "image"))) {
				// The image path's type "image/png; charset=x" is accepted, so no exception is
				// expected here.
				HttpUtilities.validateContentTypeForMediaEntity(image);
			}
			try (CloseableHttpResponse page = client.execute(new HttpGet(base + "page"))) {
				// text/html is refused with a forbidden status, and the message names the refused
				// type.
				ContentTypeException refused = assertThrows(ContentTypeException.class, () -> HttpUtilities.validateContentTypeForMediaEntity(page));
				assertEquals(StatusCode.STATUS_FORBIDDEN, refused.getStatusCode());
				assertTrue(refused.getMessage().contains("text/html"));
			}
		}
	}
}
