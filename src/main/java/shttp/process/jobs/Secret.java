/*
 * Accepts database host, port, user and password as a JSON body and stores them in static fields
 * that the whole process can read. Only loopback clients are served, and success returns an empty
 * reply.
 */
package shttp.process.jobs;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import shttp.HttpInputStream;

import org.json.JSONObject;

public class Secret extends HttpHandle {
	List <String> keys = new ArrayList<String>();
	List <String> values = new ArrayList<String>();
	
	public static String id="";
	public static String pwd = "";
	public static int port=0;
	public static String ip ="";
	
	public static int checkAccount= 0;
	String prevId= "";
	String prevPwd = "";
	int prevPort=0;
	String prevIp ="";
	boolean firstload = false;
	@Override
	public String process(HttpInputStream in) {
		// Only a client on this host may hand over the database credentials.
		try {
			if (!InetAddress.getByName(in.remoteIp).isLoopbackAddress())
				return "forbidden " + in.remoteIp;
		} catch (UnknownHostException e) {
			return e.toString();
		}
		// A malformed body or a missing key throws here, and HttpRouteProcessor sends that
		// exception's message as the reply.
		JSONObject jsonob = new JSONObject(in.getBody());
		ip= jsonob.getString("db_ip");
		// The port is parsed as a decimal integer, so "33000" gives 33000 and a non-numeric value
		// throws.
		port = Integer.parseInt(jsonob.getString("db_port"));
		id = jsonob.getString("db_id");
		pwd = jsonob.getString("db_pw");

		StringBuilder sb = new StringBuilder();
		
		return sb.toString();
	}
	
	
}
