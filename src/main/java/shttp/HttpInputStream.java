/*
 * Parses one HTTP/0.9–1.x request from the socket: readRequest reads the request line, then the
 * headers for versions 1.0 and up, then query-string parameters, then for POST the body. The
 * public fields it fills are what processors and jobs read afterwards, so readRequest must run
 * first. Form-encoded bodies are merged into parameters, and any other body is URL-decoded into
 * body.
 */
package shttp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import valvadex.dbx.Logger;
import valvadex.util.CastUtil;

public class HttpInputStream extends BufferedInputStream {

	public HttpInputStream(InputStream in) {
		super(in);
	}

	public String method;
	public String path;
	public String queryString;
	public float version;
	public Hashtable<String, String> headers = new Hashtable<String, String>();

	public String remoteIp;

	public Hashtable<String, String> parameters = new Hashtable<String, String>();
	public String body = "";

	/**
	 * Any parse failure is thrown as an HttpException carrying the status, which the caller turns
	 * into the error reply.
	 */
	public void readRequest() throws IOException {
		String request = readLine();
		if (request == null) {
			throw new HttpException(400, "Null query");
		}
		StringTokenizer parts = new StringTokenizer(request);
		try {
			parseMethod(parts.nextToken());
			parseRequest(parts.nextToken());
		} catch (NoSuchElementException ex) {
			throw new HttpException(400, request);
		}
		if (parts.hasMoreTokens()) {
			parseVersion(parts.nextToken());
		} else {
			// A request line with no version token, such as "GET /x", is treated as HTTP/0.9, so
			// no headers are read.
			version = 0.9f;
		}
		// The == comparison holds because parseMethod stores only the literals "GET", "POST" and
		// "HEAD".
		if ((version < 1. && method == "HEAD")) {
			throw new HttpException(405, method);
		}
		if (version >= 1.) {
			readHeaders();
		}
		// The query string is parsed before the body, so a form field with the same name as a
		// query parameter overwrites it.
		parse(this.queryString);
		if (method == "POST") {
			readPost();
		}
	}

	protected void parseMethod(String method) throws HttpException {
		if (method.equals("GET")) {
			this.method = "GET";
		} else if (method.equals("POST")) {
			this.method = "POST";
		} else if (method.equals("HEAD")) {
			this.method = "HEAD";
		} else {
			throw new HttpException(501, method);
		}
	}

	protected void parseRequest(String request) throws HttpException {
		if (!request.startsWith("/")) {
			throw new HttpException(400, request);
		}
		// Only the part before the first '?' is canonicalized; "/a/b?x=1&y=2" gives path from
		// "/a/b" and queryString "x=1&y=2".
		int queryIdx = request.indexOf('?');
		if (queryIdx == -1) {
			this.path = HTTP.canonicalizePath(request);
			this.queryString = "";
		} else {
			this.path = HTTP.canonicalizePath(request.substring(0, queryIdx));
			this.queryString = request.substring(queryIdx + 1);
		}
	}

	protected void parseVersion(String verStr) throws HttpException {
		if (!verStr.startsWith("HTTP/")) {
			throw new HttpException(400, verStr);
		}
		try {
			// "HTTP/1.1" gives 1.1; "HTTP/x" throws NumberFormatException and becomes a 400.
			this.version = Float.valueOf(verStr.substring(5)).floatValue();
		} catch (NumberFormatException ex) {
			throw new HttpException(400, verStr);
		}
	}

	protected void readHeaders() throws IOException {
		String header;
		// Headers end at the first empty line or at end of stream, and lines without a colon are
		// skipped.
		while ((header = readLine()) != null && !header.equals("")) {
			int colonIdx = header.indexOf(':');
			if (colonIdx != -1) {
				String name = header.substring(0, colonIdx);
				String value = header.substring(colonIdx + 1);
				// Names are lowercased so getHeader can match any case; a repeated header keeps
				// only its last value.
				this.headers.put(name.toLowerCase(), value.trim());
			}
		}
	}

	protected void readPost() throws IOException {

		String conentType = headers.get("content-type");
		// The match is exact, so a type with parameters such as "; charset=UTF-8" takes the else
		// branch and lands in body.
		if ("application/x-www-form-urlencoded".equals(conentType)) {

			int contentLen = CastUtil.cint(headers.get("content-length"));
			if (contentLen > 0) {
				byte[] buf = readFully(contentLen);
				parse(new String(buf));
			}
		}else{
			int contentLen = CastUtil.cint(headers.get("content-length"));
			if (contentLen > 0) {
				byte[] buf = readFully(contentLen);
				this.body =URLDecoder.decode(new String(buf), "UTF-8");
			}
		}
	}

	// The body grows as its bytes arrive, so a Content-Length larger than what is sent allocates
	// no more than was sent.
	private byte[] readFully(int len) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[Math.min(len, 8192)];
		// Stops early at end of stream, so the result can be shorter than the declared length.
		while (body.size() < len) {
			int n = this.read(buf, 0, Math.min(buf.length, len - body.size()));
			if (n < 0) {
				break;
			}
			body.write(buf, 0, n);
		}
		return body.toByteArray();
	}

	private void parse(String query) {
		if (query == null || query.length() == 0) {
			return;
		}
		String[] pairs = query.split("&");

		for (String v : pairs) {
			int idx = v.indexOf("=");
			try {
				// idx > 0 rejects both pairs with no '=' and pairs with an empty name: "a=1&b&=2"
				// stores a=1 and logs "b" and "=2".
				if (idx > 0) {
					parameters.put(URLDecoder.decode(v.substring(0, idx), "UTF-8"),
							URLDecoder.decode(v.substring(idx + 1), "UTF-8"));
				} else {
					Logger.println("shttpd", path + " unknown: " + v);
				}
			} catch (Exception ex) {
				Logger.println("shttpd", path + " " + ex);
			}
		}
	}

	public String readLine() throws IOException {
		StringBuffer line = new StringBuffer();
		int c;
		while ((c = read()) != -1) {
			// A line ends at CR, LF or CRLF, and the terminator is not included.
			if ((c == '\n') || (c == '\r')) {
				break;
			}
			line.append((char) c);
		}
		if ((c == '\r') && (((c = read()) != '\n') && (c != -1))) {
			// After a lone CR the byte just read belongs to the next line, so stepping the buffer
			// position back unreads it.
			pos--;
		}
		// null means end of stream with nothing read; an empty line before the stream ends returns
		// "".
		if (c == -1 && line.length() == 0) {
			return null;
		}
		return line.toString();
	}

	public String getMethod() {
		return method;
	}

	public String getPath() {
		return path;
	}

	public String getQueryString() {
		return queryString;
	}

	public float getVersion() {
		return version;
	}

	public String getHeader(String name) {
		return headers.get(name.toLowerCase());
	}

	public Enumeration getHeaderNames() {
		return headers.keys();
	}

	public Enumeration getParameterNames() {
		return parameters.keys();
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public String getBody() {
		return this.body;
	}
	
	public String getContentType() {
		return headers.get("content-type");
	}
}
