/*
 * Tests HTTP request parsing and routing from in-memory bytes. request wraps a text as an
 * HttpInputStream, and answer runs a processor against an HttpOutputStream over a buffer and
 * returns what it wrote. Parsing tests call readRequest directly, while routing tests pass an
 * unread stream to Httpd.getProcessor, which reads it itself.
 */
package shttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.SequenceInputStream;

import org.junit.Test;

import shttp.process.HttpRouteProcessor;
import shttp.process.HttpVersionProcessor;
import shttp.process.jobs.HttpRouter;
import shttp.process.jobs.Secret;
import shttp.process.jobs.Validate;

public class HttpRulesTest {

	static HttpInputStream request(String text) throws Exception {
		return new HttpInputStream(new ByteArrayInputStream(text.getBytes("UTF-8")));
	}

	static String answer(HttpProcessor processor, HttpInputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The output stream is given the input stream, so the reply can follow the request's
		// version and method, as the HEAD and HTTP/0.9 cases show.
		processor.processRequest(new HttpOutputStream(bytes, in));
		return bytes.toString("UTF-8");
	}

	@Test
	public void requestLineHeadersAndBodyAreParsed() throws Exception {
		String json = "{\"db_ip\":\"h\"}";
		// The doubled slash and the ./ and ../ segments must collapse to /a/secret; the query
		// stays raw and is decoded only per parameter, so %41 gives A.
		HttpInputStream in = request("POST //a/./b/../secret?x=1&y=%41 HTTP/1.1\r\nContent-Type: application/json\r\n"
				+ "Content-Length: " + json.length() + "\r\n\r\n" + json);
		in.readRequest();
		assertEquals("POST", in.method);
		assertEquals("/a/secret", in.path);
		assertEquals("x=1&y=%41", in.queryString);
		assertEquals(1.1f, in.version, 0f);
		assertEquals("application/json", in.getHeader("CONTENT-TYPE"));
		assertEquals("1", in.getParameter("x"));
		assertEquals("A", in.getParameter("y"));
		assertEquals(json, in.body);

		in = request("POST /f HTTP/1.0\nContent-Type: application/x-www-form-urlencoded\nContent-Length: 7\n\nk=v%20w");
		in.readRequest();
		assertEquals("v w", in.getParameter("k"));
		// With a form body, the parameters come from the body and body is left empty, unlike the
		// JSON case.
		assertEquals("", in.body);

		in = request("GET /../version/\r\nHost: x\r\n\r\n");
		in.readRequest();
		// A request line with no version counts as HTTP/0.9, so the Host line is not read; the
		// leading .. and the trailing slash are dropped.
		assertEquals(0.9f, in.version, 0f);
		assertEquals("/version", in.path);
		assertTrue("HTTP/0.9 has no headers", in.headers.isEmpty());
	}

	@Test
	public void aBodyThatArrivesInTwoPartsIsReadWhole() throws Exception {
		String json = "{\"db_ip\":\"h\"}";
		// The second stream holds the rest of the body, so readRequest must keep reading until
		// Content-Length bytes have arrived.
		HttpInputStream in = new HttpInputStream(new SequenceInputStream(new ByteArrayInputStream(
				("POST /secret HTTP/1.1\r\nContent-Type: application/json\r\nContent-Length: " + json.length()
						+ "\r\n\r\n" + json.substring(0, 5)).getBytes("UTF-8")),
				new ByteArrayInputStream(json.substring(5).getBytes("UTF-8"))));
		in.readRequest();
		assertEquals(json, in.body);
	}

	@Test
	public void routes() throws Exception {
		Httpd httpd = new Httpd(null);
		assertTrue(httpd.getProcessor(request("GET /version HTTP/1.0\r\n\r\n")) instanceof HttpVersionProcessor);
		assertTrue(httpd.getProcessor(request("GET /secret HTTP/1.0\r\n\r\n")) instanceof HttpRouteProcessor);

		HttpRouter router = new HttpRouter();
		assertEquals(2, router.table.size());
		assertTrue(router.table.get("/secret") instanceof Secret);
		assertTrue(router.table.get("/validate") instanceof Validate);

		HttpInputStream in = request("GET /nothing/ HTTP/1.0\r\n\r\n");
		String reply = answer(httpd.getProcessor(in), in);
		// An unknown path still gets 200; 16 is the length of "unknown /nothing", which has lost
		// its trailing slash.
		assertEquals("HTTP/1.0 200 OK\r\nContent-type: text/plain\r\nContent-length: 16\r\n\r\nunknown /nothing", reply);

		in = request("GET /version\r\n");
		// An HTTP/0.9 request gets only the body, with no status line or headers.
		assertEquals("Version 1.0.0", answer(httpd.getProcessor(in), in));

		in = request("HEAD /version HTTP/1.0\r\n\r\n");
		// HEAD keeps the Content-length of GET, 13 for "Version 1.0.0", but sends no body.
		assertTrue(answer(httpd.getProcessor(in), in).endsWith("Content-length: 13\r\n\r\n"));

		in = request("POST /secret HTTP/1.0\r\nContent-Type: application/json\r\nContent-Length: 2\r\n\r\n[]");
		reply = answer(httpd.getProcessor(in), in);
		assertTrue("a handler's failure is answered as text", reply.endsWith("\r\n\r\nA JSONObject text must begin with '{' at 1 [character 2 line 1]"));
	}

	@Test
	public void malformedRequestsGetTheErrorThatParsingRaises() throws Exception {
		Httpd httpd = new Httpd(null);
		// Each row holds the request, the expected status and a text the reply must contain. The
		// rows cover an unknown method, a path without a leading slash, a foreign protocol, an
		// unreadable version, a missing path, empty input, and an undecodable %zz body.
		String[][] cases = { { "BREW /pot HTTP/1.0\r\n\r\n", "501 Not Implemented", "BREW" },
				{ "GET secret HTTP/1.0\r\n\r\n", "400 Bad Request", "secret" },
				{ "GET /secret FTP/1.0\r\n\r\n", "400 Bad Request", "FTP/1.0" },
				{ "GET /secret HTTP/one\r\n\r\n", "400 Bad Request", "HTTP/one" },
				{ "GET\r\n\r\n", "400 Bad Request", "GET" },
				{ "", "400 Bad Request", "Null query" },
				{ "POST /secret HTTP/1.0\r\nContent-Length: 3\r\n\r\n%zz", "500 Internal Server Error", "IllegalArgumentException" } };
		for (String[] c : cases) {
			HttpInputStream in = request(c[0]);
			HttpProcessor p = httpd.getProcessor(in);
			// For a malformed request, getProcessor returns the HttpException itself as the
			// processor.
			assertTrue(c[0], p instanceof HttpException);
			String reply = answer(p, in);
			assertTrue(reply, reply.startsWith("HTTP/1.0 " + c[1] + "\r\nContent-type: text/html; charset=UTF-8\r\n"));
			assertTrue(reply, reply.contains("<H1>" + c[1] + "</H1>\n"));
			assertTrue(reply, reply.contains(c[2]));
		}

		HttpInputStream in = request("HEAD /version\r\n");
		HttpProcessor p = httpd.getProcessor(in);
		assertEquals(405, ((HttpException) p).code);
		assertEquals("no status line for HTTP/0.9, no body for HEAD", "", answer(p, in));
	}
}
