package shttp;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The response to one request: a status line and headers (not for HTTP/0.9 requests), then the
 * body, which a HEAD request does not get.
 */
public class HttpOutputStream extends BufferedOutputStream {
	protected HttpInputStream in;
	protected int code = 200;
	protected Map<String, String> headers = new LinkedHashMap<String, String>();

	public HttpOutputStream(OutputStream out, HttpInputStream in) {
		super(out);
		this.in = in;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	/** Writes the status line and headers; returns whether the body is to be written. */
	public boolean sendHeaders() throws IOException {
		// version stays 0 when the request line could not be read: answer such a client in HTTP/1.0.
		if (in.version >= 1f || in.version == 0f) {
			StringBuilder sb = new StringBuilder();
			sb.append("HTTP/1.0 ").append(code).append(' ').append(HTTP.reason(code)).append("\r\n");
			for (Map.Entry<String, String> h : headers.entrySet()) {
				sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
			}
			sb.append("\r\n");
			write(sb.toString().getBytes("ISO-8859-1"));
		}
		return !"HEAD".equals(in.method);
	}
}
