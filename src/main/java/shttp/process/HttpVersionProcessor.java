/*
 * Answers every request with a fixed plain-text version string, sizing Content-length from its
 * bytes and ignoring the parsed request.
 */
package shttp.process;

import java.io.IOException;

import shttp.HttpInputStream;
import shttp.HttpOutputStream;
import shttp.HttpProcessor;

public class HttpVersionProcessor implements HttpProcessor {

	public HttpVersionProcessor(HttpInputStream httpIn) {
		
	}

	@Override
	public void processRequest(HttpOutputStream out) throws IOException {
		
			byte[] data = "Version 1.0.0".getBytes();
			out.setHeader("Content-type", "text/plain");
			out.setHeader("Content-length", String.valueOf(data.length));
			if (out.sendHeaders()) {
				out.write(data);
			}
			
		out.flush();
	}

}
