/*
 * One pooled HTTP client with its POST request, JSON mapper, creation time and send count;
 * loginToken is shared by all entries.
 */
package valvadex.dbx.dao;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;

public class HttpInfo {

	CloseableHttpClient httpClient;
	HttpPost httpPost;
	ObjectMapper mapper = new ObjectMapper();

	long connTime;
	long count;
	
	public static String loginToken = null;
	

	public HttpInfo(long currentTime) {
		this.connTime = currentTime;
		this.count = 0;
	}

}
