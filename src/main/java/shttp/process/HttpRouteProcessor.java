/*
 * Answers a request with the text returned by the handler registered for its exact path. All
 * instances share one router table.
 */
package shttp.process;

import java.io.IOException;

import shttp.HttpInputStream;
import shttp.HttpOutputStream;
import shttp.HttpProcessor;
import shttp.process.jobs.HttpHandle;
import shttp.process.jobs.HttpRouter;

public class HttpRouteProcessor implements HttpProcessor {
	protected static HttpRouter router = new HttpRouter();
	protected HttpInputStream in;
	
	public HttpRouteProcessor(HttpInputStream in) throws IOException {
		this.in=in;
	}

	@Override
	public void processRequest(HttpOutputStream out) throws IOException {
		HttpHandle handle = router.table.get(this.in.path);
		String result = null;
		// Unknown paths and handler exceptions still get a normal reply whose text states the
		// problem.
		if(handle == null) {
			result = "unknown "+in.path;
		}else{
			try{
				result = handle.process(this.in);
			}catch(Exception e){
				result = e.getMessage() != null ? e.getMessage() : e.toString();
			}
		}
		
		// Content-length counts the bytes in the platform default charset, which can differ from
		// the character count.
		byte[] data = result.getBytes();
		
		out.setHeader("Content-type", "text/plain");
		out.setHeader("Content-length", String.valueOf(data.length));
		if (out.sendHeaders()) {
			out.write(data);
		}
		out.flush();
	}
}
