package shttp.process.jobs;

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
		JSONObject jsonob = new JSONObject(in.getBody());
		ip= jsonob.getString("db_ip");
		port = Integer.parseInt(jsonob.getString("db_port"));
		id = jsonob.getString("db_id");
		pwd = jsonob.getString("db_pw");

		StringBuilder sb = new StringBuilder();
		
		return sb.toString();
	}
	
	
}
