/*
 * Sends JSON requests by HTTP POST and keeps idle client entries for reuse. openConnection takes
 * the oldest pooled HttpInfo or builds a new one whose target depends on connType, and for type 1
 * it logs in while no token is held yet. Either execute method borrows an entry when given null
 * and hands it back through release. release closes entries past their use-count or age limits, or
 * when the pool is full, and otherwise stores them by identity hash. The login token is shared
 * through a static field of HttpInfo and may be written to or read from a token file.
 */
package valvadex.dbx.dao;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import valvadex.dbx.Configure;
import valvadex.dbx.DbUser;
import valvadex.dbx.Logger;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.Pair;

public class HttpConnection {

	static Configure conf = Configure.getInstance();
	/**
	 * Idle entries keyed by identity hash; openConnection removes the oldest and release puts
	 * entries back.
	 */
	static IntKeyLinkedMap<HttpInfo> connInfoMap = new IntKeyLinkedMap<>();
	static long timeLast = 0;
	static boolean debug = (conf.debug & Configure.debugBeginEnd) != 0;
	/**
	 * 1 selects the https cm_api endpoint with a JSON mapper and login, 2 the plain http
	 * Monitoring.cgi endpoint; any other value leaves httpPost unset.
	 */
	static int connType = 1;
	
	public static void setConnType(int conntype) {
		connType = conntype;
	}
	
	static CloseableHttpClient openClient() throws Exception {	
        SSLConnectionSocketFactory sslsf = SSLConnectionSocketFactory.getSocketFactory();
        
        return HttpClients.custom().setSSLSocketFactory(sslsf).build();
	}
	
	
	/**
	 * Decides whether an entry goes back to the pool. Example: http_conn_life_time 60000, connTime
	 * 1000, time1 61000 gives 60000 >= 60000, so the entry is closed; reaching
	 * http_conn_life_count sends or more closes it the same way.
	 */
	public static void release(HttpInfo httpInfo, long time1) {
		if (httpInfo == null)
			return;
		
		if (httpInfo.count >= conf.http_conn_life_count || time1 - httpInfo.connTime >= conf.http_conn_life_time) {
			try {
				close(httpInfo); 
				
				Logger.sysout("close conn (http_conn_life). count: " + httpInfo.count + ", connTime: " + httpInfo.connTime);
			}
			catch (Exception e) {
				Logger.sysout("close failed (http_conn_life): " + e);				
			}
			httpInfo = null;
			return;
		}
		
		// The size check and the insert happen under the map's lock; a full pool closes the entry
		// instead of keeping it.
		synchronized(connInfoMap) {
			if (connInfoMap.size()  >= conf.db_max_conn) {
				try {
					close(httpInfo);
				}
				catch (Exception e) {
					Logger.sysout("close failed: " + e);				
				}
				httpInfo = null;
				return;
			}
	
			int hashKey = System.identityHashCode(httpInfo);
			
			// An entry released twice is stored once; the second call logs and returns without
			// closing it.
			if (connInfoMap.containsKey(hashKey)) {
				Logger.printlnf("WA305a", "release dup");				
				return;
			}
			connInfoMap.put(hashKey, httpInfo);
		}
	}
	

	/**
	 * Also clears the request and mapper, so the entry cannot send again after this.
	 */
	static void close(HttpInfo httpInfo) throws Exception {
		httpInfo.httpClient.close();
	
		httpInfo.httpPost = null;
		httpInfo.mapper = null;
	}
	
	/**
	 * Serializes value when non-null (otherwise the entity already on the POST is resent), posts
	 * it and maps the body to valueType; every failure is logged and yields null. A borrowed entry
	 * is released with the time taken before opening, so the age check measures from that moment.
	 */
	public static <T> T execute(HttpInfo httpInfo, Object value, Class<T> valueType) {
		boolean inOpen = false;
		long time1 = 0;

		if (httpInfo == null) {
			time1 = System.currentTimeMillis();
			httpInfo = openConnection(time1);
			inOpen = true;
		}		
		
		try {
			if (value != null) {
				String jsonRequest = httpInfo.mapper.writeValueAsString(value);
				
				httpInfo.httpPost.setEntity(new StringEntity(jsonRequest, "UTF-8"));
			}
			
			CloseableHttpResponse response = httpInfo.httpClient.execute(httpInfo.httpPost);

			// Counted only after a send succeeds; release compares this with http_conn_life_count.
			httpInfo.count++;
			String result;
			try {
				HttpEntity entity = response.getEntity();
		        result = EntityUtils.toString(entity);
			}
			finally {
	       		response.close();
			}
        	
        	// The body was read into a string before the response was closed, so parsing happens
        	// after the close.
        	return httpInfo.mapper.readValue(result, valueType);
		}
		catch (Exception e) {
			Logger.sysout("execute failed: " + e);					
		}
		finally {

			if (inOpen) {
				release(httpInfo, time1);
			}
		}
		return null;
	}
	

	/**
	 * Unlike the typed variant, failures propagate to the caller. A borrowed entry is released
	 * once the response has been read or the request has failed.
	 */
	public static String execute(HttpInfo httpInfo, String jsonMessage) throws Exception {
		boolean inOpen = false;
		
		if (httpInfo == null) {
			httpInfo = openConnection(System.currentTimeMillis());
			inOpen = true;
		}
		
		httpInfo.httpPost.setEntity(new StringEntity(jsonMessage, "UTF-8"));
		
		try {
			CloseableHttpResponse response = httpInfo.httpClient.execute(httpInfo.httpPost);

			httpInfo.count++;

			try {
				HttpEntity entity = response.getEntity();
		        return EntityUtils.toString(entity);
			}
			finally {
		        response.close();
			}
		}
		finally {
			if (inOpen) {
				release(httpInfo, System.currentTimeMillis());
			}
		}
	}
	
	/**
	 * Takes credentials from cms_user and cms_pwd, or from the cms.user file when cms_user is
	 * empty, and posts a login task through the entry it is given. The returned token is stored
	 * for all entries. When a token file is configured, a missing token is read from it and a new
	 * token is written to it.
	 */
	public static void login(HttpInfo httpInfo) throws Exception {
		
		CubLoginR cubLoginr = null;
		
		String user = "";
		String password = "";
		
		user = conf.cms_user;
		if (user.equals("")) {
			Pair<String, String> p = null; 
			p = DbUser.getUserPassword(conf.cms_uid, "cms.user");
			if (p == null) {
				Logger.sysout("File not exist or Invalid file: cms.user");
			}
			else {
				user = p.getLeft();
				password = p.getRight();
			}
		}
		else {
			password = conf.cms_pwd;
		}
				
		if (!user.equals("")) {
			CubLoginS cublogins = new CubLoginS();
			cublogins.task = "login";
			cublogins.id = user;
			cublogins.password = password;
			cublogins.clientver = "8.4";

			String jsonRequest = httpInfo.mapper.writeValueAsString(cublogins);

			// Passing the entry means execute neither borrows nor releases one here.
			String result = execute(httpInfo, jsonRequest);

			cubLoginr = httpInfo.mapper.readValue(result, CubLoginR.class);

			// the token itself is masked so it never reaches the log
			Logger.sysout("status: " + cubLoginr.status + "\ntask: " + cubLoginr.task + "\ntoken: " + (cubLoginr.token == null ? null : "****"));
			
			HttpInfo.loginToken = cubLoginr.token;
		}
		else {
			HttpInfo.loginToken = null;
		}
		
		// An empty token-file name turns off both reading and writing.
		if (!conf.cms_token_file.equals("")) {
			if (HttpInfo.loginToken == null) {
		        FileInputStream fin = null;
		        DataInputStream din = null;
				try {
			        fin = new FileInputStream(conf.cms_token_file);
			        din = new DataInputStream(fin);

		            // Expects the length-prefixed modified UTF-8 format that writeUTF below
		            // produces.
		            HttpInfo.loginToken = din.readUTF();

		            Logger.sysout("cms_token_file read ok.");
				}
				catch (FileNotFoundException e) {
					Logger.sysout("cms_token_file (" + conf.cms_token_file + ") not found.");	
				}
				catch (Exception e) {
					Logger.sysout("cms_token_file (" + conf.cms_token_file + ") read error: " + e);	
				}
				finally {
			        try {
			        	if (din != null)
			        		din.close();
			            if (fin != null) 
			            	fin.close();
			        }
		        	catch (IOException e) {
		        		Logger.sysout("cms_token_file read (" + conf.cms_token_file + ") close error: " + e);		        		
		        	}
				}
			}
			else {
		        FileOutputStream fout = null;
		        DataOutputStream dout = null;
				try {
					fout = new FileOutputStream(conf.cms_token_file);
					dout = new DataOutputStream(fout);
					
		            // loginToken is non-null here only when it was set from cubLoginr in this
		            // call, so cubLoginr exists.
		            dout.writeUTF(cubLoginr.token);

		            Logger.sysout("cms_token_file write ok.");
				}
				catch (Exception e) {
					Logger.sysout("cms_token_file (" + conf.cms_token_file + ") write error: " + e);	
				}
				finally {
			        try {
			            if (dout != null) 
			            	dout.close();
			            if (fout != null) 
			            	fout.close();
			        }
		        	catch (IOException e) {
		        		Logger.sysout("cms_token_file write (" + conf.cms_token_file + ") close error: " + e);		        		
		        	}
				}
			}
		}
	}
	
	static HttpPost openUrl(String url) {
		HttpPost httpPost = new HttpPost(url);
		httpPost.setHeader("Accept", "text/plain;charset=utf-8");
		return httpPost;
	}
		
	/**
	 * Reuses the oldest idle entry unchanged; a new entry gets time1 as its connTime. Errors from
	 * openClient and login are logged, and the entry is still returned.
	 */
	public static HttpInfo openConnection(long time1) {
		
		HttpInfo httpInfo = connInfoMap.removeFirst();
		
		if (httpInfo == null) {
			httpInfo = new HttpInfo(time1);

			if (debug) {		
				Logger.sysout("New HttpInfo connection !");
			}
			
			try {
				httpInfo.httpClient = openClient();
			}
			catch (Exception e) {
				Logger.sysout("openClient error: " + e);
			}
			
			if (connType == 1) {
				httpInfo.httpPost = openUrl("https://" + conf.db_ip + ':' + conf.cms_port + "/cm_api");
				httpInfo.mapper = new ObjectMapper();	
				
				// The token is static, so only a new entry created while no token is held triggers
				// a login.
				if (HttpInfo.loginToken == null) {
					try {
						login(httpInfo);
					}
					catch (Exception e) {
						Logger.sysout("openConnection login failed: " + e);
					}
				}
			}
			else if (connType == 2) {
				httpInfo.httpPost = openUrl("http://" + conf.sps_ip + ':' + conf.sps_port + "/Monitoring.cgi");
			}
		}
		
		return httpInfo;
	}
	
}
