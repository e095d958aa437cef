/*
 * Maps exact canonicalized paths to handlers; the query string is excluded, so "/validate?x=1"
 * reaches Validate.
 */
package shttp.process.jobs;

import java.util.HashMap;
import java.util.Map;

public class HttpRouter {
	public Map<String, HttpHandle> table = new HashMap<String, HttpHandle>();
	public HttpRouter() {
		table.put("/validate", new Validate());
		table.put("/secret", new Secret());
		
	}
}
