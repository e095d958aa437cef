/*
 * Produces the response for one parsed request by writing to the given output stream.
 */
package shttp;

import java.io.IOException;

public interface HttpProcessor {
	public void processRequest(HttpOutputStream out) throws IOException ;
}
