/*
 * Echoes the parsed request back as text, one field per line: method, path, client address,
 * content type, parameters, body and headers. The same text is also printed to standard output.
 */
package shttp.process.jobs;

import shttp.HttpInputStream;

public class Sample1 extends HttpHandle {

	@Override
	public String process(HttpInputStream in) {
		StringBuilder sb = new StringBuilder();
		sb.append("method=").append(in.method).append("\n");
		sb.append("path=").append(in.path).append("\n");
		sb.append("remoteIp=").append(in.remoteIp).append("\n");
		sb.append("content-type=").append(in.getContentType()).append("\n");
		sb.append("parameters=").append(in.parameters).append("\n");
		sb.append("body=").append(in.getBody()).append("\n");
		sb.append("headers=").append(in.headers).append("\n");
		System.out.println(sb);
		return sb.toString();
		
	}
	
	

}
