/*
 * Reports ConnectionMaker's static status code and message as a one-line JSON object with keys
 * "code" and "message", ignoring the request.
 */
package shttp.process.jobs;

import shttp.HttpInputStream;

import valvadex.dbx.dao.ConnectionMaker;
import org.json.JSONObject;

public class Validate extends HttpHandle {
	@Override
	public String process(HttpInputStream in) {
		
		JSONObject jsonob = new JSONObject();
		jsonob.put("code", ConnectionMaker.status);
		jsonob.put("message", ConnectionMaker.eMessage);
		StringBuilder sb = new StringBuilder();
		sb.append(jsonob).append("\n");
		return sb.toString();
	}
}
