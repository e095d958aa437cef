package shttp;

import java.io.IOException;

/**
 * A failed request: thrown while the request is read, then used as the processor that answers
 * the client with the status code and an HTML page holding the detail.
 */
public class HttpException extends IOException implements HttpProcessor {
	protected int code;

	public HttpException(int code, String detail) {
		super(detail);
		this.code = code;
	}

	public void processRequest(HttpOutputStream out) throws IOException {
		String title = code + " " + HTTP.reason(code);
		String page = "<HTML><HEAD><TITLE>" + title + "</TITLE></HEAD><BODY><H1>" + title + "</H1>\n"
				+ getMessage() + "\n</BODY></HTML>\n";
		byte[] data = page.getBytes("UTF-8");
		out.setCode(code);
		out.setHeader("Content-type", "text/html; charset=UTF-8");
		out.setHeader("Content-length", String.valueOf(data.length));
		if (out.sendHeaders()) {
			out.write(data);
		}
		out.flush();
	}
}
