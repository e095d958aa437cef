/*
 * Polls a Redis cluster's node list and keeps one dbx agent per node in step with it by running
 * shell scripts from the working directory. main waits for Configure, calls doAutoScaleInit once,
 * then calls doAutoScale every minute, and doAutoScale only scans once interval seconds have
 * passed. Each scan reads an ip-port to link-state map through getNodes and compares it with the
 * previous scan. It creates and starts agents for connected nodes whose check script fails, and
 * stops agents for nodes that vanished (and, when check_instance is not 1, for nodes not
 * connected). Each change is reported through AutoScale.sendTcMsg. The static maps and last_check
 * carry state from one scan to the next.
 */
package valvadex.dbx.autoscale;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import redis.clients.jedis.Jedis;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.dao.RedisConnection;

public class RedisClusterAutoScale {
	static class AsEndPoint {
		String address;
		int port;
	};
	/**
	 * Snapshot from the previous successful scan, keyed "ip-port" with the node's link state as
	 * value; null until a second scan succeeds.
	 */
	static Map<String, String> lastListInstanceMap = null;
	static Map<String, String> currListInstanceMap = null;
	static List<String> ipList = null;
	static List<String> portList = null;
	
	static File propFile = null;
	/**
	 * Filled by init from ./valvadex.conf; if the file is missing the error is printed and every
	 * lookup falls back to its default.
	 */
	static Properties property = new Properties();
	static String clusterName;
	
	/**
	 * Seconds between scans; init overwrites the 3600 default from the "interval" property.
	 */
	public static int interval = 3600;
	/**
	 * Time in milliseconds of the last scan; starting at 0 makes the first doAutoScale call scan
	 * at once.
	 */
	private static long last_check = 0;
	
	/**
	 * 1 means agents are only created for connected nodes and never stopped because of status; any
	 * other value also stops running agents of nodes that are not connected.
	 */
	static int check_instance = 1;
	
	static SimpleDateFormat sdfDate;
	static AU3<Integer, String, String> tcHandler = null;
	
	public static void main(String args[]) {
		Configure.getInstance().waitForInit();
		doAutoScaleInit(null);
		while (true) {
			long time1 = System.currentTimeMillis();
			doAutoScale(time1);
			try {
				Thread.sleep(1000*60);
			} catch(Exception e) {
				System.out.println("Sleep: "+e);
			}
		}
	}
	
	/**
	 * Read valvadex.conf config
	 * @return boolean
	 */
	public static boolean init() {
			
		propFile = new File(".", "valvadex.conf");
		FileInputStream in = null;
		try {
			in = new FileInputStream(propFile);
			property.load(in);	
			in.close();
		} catch(Exception e) {
			System.out.println("init: "+e);
		}
		// A non-numeric value makes parseInt throw NumberFormatException out of init.
		interval = Integer.parseInt(property.getProperty("interval", "3600"));
		System.out.println("interval="+interval);
		check_instance = Integer.parseInt(property.getProperty("check_instance", "1"));
		System.out.println("check_instance="+check_instance);
		return true;
	}
	
	public static void doAutoScale(long time1) {
		// The extra 1000 ms gives one second of slack: with interval 3600, a call 3,599,000 ms
		// after the last scan passes because 3,599,000 + 1000 >= 3,600,000.
		if (time1 -last_check+1000 >= interval * 1000) {
			last_check = time1;
			// The previous snapshot becomes the baseline. On the first scan it is null, so every
			// node is reported as NEW. If getNodes returns null, both maps are kept for the next
			// scan.
			Map<String, String> nodesMap = getNodes();
			if (nodesMap != null) {
				if (lastListInstanceMap != null)
					lastListInstanceMap.clear();
				lastListInstanceMap = currListInstanceMap;
				currListInstanceMap = nodesMap;
							
				for(Map.Entry<String, String> entry : currListInstanceMap.entrySet()) {
					String instance = entry.getKey();
					String status = entry.getValue();
					if (lastListInstanceMap != null) {
						if (!lastListInstanceMap.containsKey(instance)) {
							System.out.println("NEW instance (w/last): "+instance);
						}
					}
					else {
						System.out.println("NEW instance: "+instance);
					}
					// Only exit code 0 counts as running; script failures and the -1 or -2 codes
					// from execute all count as not running.
					boolean instanceRunning = (checkInstance(instance) == 0);
					if (check_instance == 1) {
						if (!instanceRunning) {
							if (status.equals("connected")) {
								String connInfo[] = instance.split("-");
								String ip = connInfo[0];
								int port = Integer.parseInt(connInfo[1]);
								// createInstance blocks until its script exits, so the agent
								// exists before startInstance launches it; the message code 1
								// marks a created node.
								createInstance(instance, ip, port);
								log("start agent: "+instance);
								startInstance(instance);
								AutoScale.sendTcMsg(tcHandler, time1, 1, instance, "node created.");
							} else {
								log("Not available status: "+status+" : "+instance);
							}
						} else {
							log("checkInstance: "+instance+" : dbx agent running!");
						}
					} else {
						// Here a running agent whose node is no longer connected is stopped and
						// reported with code 3.
						if ("connected".equals(status)) {
							if (instanceRunning) {
								log("checkInstance: "+instance+" : dbx agent running!");
							} else {
								String connInfo[] = instance.split("-");
								String ip = connInfo[0];
								int port = Integer.parseInt(connInfo[1]);
								
								System.out.println("create agent: "+instance);
								createInstance(instance, ip, port);
								log("start agent: "+instance);
								startInstance(instance);
								AutoScale.sendTcMsg(tcHandler, time1, 1, instance, "node created.");
							}
							
						} else {
							log("Not available status: "+status+" : "+instance);
							if (instanceRunning) {
								log("stop agent: "+instance);
								stopInstance(instance);
								AutoScale.sendTcMsg(tcHandler, time1, 3, instance, "Not available status: " + status + " : " + instance + "  Stop agent.");
							}
						}
	
					}
				}
				
				// Removal pass: keys in the previous snapshot but not in the current one are
				// stopped if their agent still runs, and reported with code 2 even when no agent
				// was running.
				if  (lastListInstanceMap != null) {
					for(Map.Entry<String, String> entry : lastListInstanceMap.entrySet()) {
						String instance = entry.getKey();
						if (!currListInstanceMap.containsKey(instance)) {
							System.out.println("Deleted instance: "+instance);
							if (checkInstance(instance) == 0) {
								String connInfo[] = instance.split("-");
	
								String ip = connInfo[0];
								int port = Integer.parseInt(connInfo[1]);
								
								log("stop instance: "+instance);
								stopInstance(instance);
							}
							AutoScale.sendTcMsg(tcHandler, time1, 2, instance, "node deleted.");
						}
					}
				}
			}
		}
	}
	
	/**
	 * Must run before doAutoScale or log, because log formats with sdfDate; main passes a null
	 * handler.
	 */
	public static void doAutoScaleInit(AU3<Integer, String, String> handler) {
		sdfDate = new SimpleDateFormat("[yy/MM/dd HH:mm:ss] ");
		log("AutoScale started.");
		init();
		tcHandler = handler;
	}
	
	/**
	 * Returns a map from "ip-port" to the link state of each node, or null if no connection could
	 * be opened or the node list could not be read or parsed.
	 */
	private static Map<String, String> getNodes() {
		String clusterNodes = null;
		List<String> listNodes = null;
		Map<String, String> nodesMap = null;
		Jedis jedis = RedisConnection.open();
		if (jedis == null) {
			Logger.sysout("getNodes: connection failed.");
		}
		try {
			if (jedis != null) {
				listNodes = new LinkedList<String>();
				nodesMap = new HashMap<String, String>();
				clusterNodes = jedis.clusterNodes();
				String clusterNodesLine[] = clusterNodes.split("\n");
				for (String nodeline : clusterNodesLine) {
					String keyLine[] = nodeline.split(" ");
					String connInfo[] = keyLine[1].split("@");
					listNodes.add(connInfo[0].replace(":", "-"));
					nodesMap.put(connInfo[0].replace(":", "-"), keyLine[7]);
				}
			}
		}
		catch (Exception e) {
			// Any parse error, such as a line with fewer than eight fields, discards the whole map
			// so the caller keeps its old snapshots.
			nodesMap = null;
		}
		finally {
			if (jedis != null)
				jedis.close();
		}
		System.out.println(String.valueOf(nodesMap));
		return nodesMap;
	}
	
	/**
	 * Runs cmd through cmd /c or /bin/sh -c and returns its exit code, or -1 on IOException and -2
	 * on interruption. When background is true no output is read; the method still waits for the
	 * process to exit.
	 */
	public static int execute(String cmd, boolean background) {
		Process process = null;
		Runtime runtime = Runtime.getRuntime();
		
	    StringBuffer successOutput = new StringBuffer();
	    StringBuffer errorOutput = new StringBuffer();
	    BufferedReader successBufferReader = null;
	    BufferedReader errorBufferReader = null;
	    String msg = null;
	    int ret = 0;
	 
	    List<String> cmdList = new ArrayList<String>();
	    if(System.getProperty("os.name").indexOf("Windows") > -1) {
	        cmdList.add("cmd");
	        cmdList.add("/c");                
	    } else {
	        cmdList.add("/bin/sh");
	        cmdList.add("-c");                
	    }
	    cmdList.add(cmd);
	 
	    String[] array = cmdList.toArray(new String[cmdList.size()]);
	 
	    String lineSeparator = System.getProperty("line.separator");
	 
	    try {
	        process = runtime.exec(array);
	 
	        if(!background) {
	        	
	        	// stderr is drained on its own thread while stdout is read
		        errorBufferReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
		        Thread errorThread = AutoScale.drain(errorBufferReader, errorOutput, lineSeparator);
	        	// Counts lines so the separator goes between lines and never before the first one.
	        	int line = 0;
	        	successBufferReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
	        	while((msg = successBufferReader.readLine()) != null) {
	                if (line == 0)
	            	    successOutput.append(msg);
	            	else
	            		successOutput.append(lineSeparator + msg);
	        	    line +=1;
	        	}
	 
	 
		        // Joining ensures errorOutput is complete before it is checked below.
		        errorThread.join();
	        }
	        else {
	        	// Background mode waits 6 s without draining output; waitFor below still blocks
	        	// until the script ends.
	        	Thread.sleep(6000);
	        }
	        
	        process.waitFor();
	 
	        ret = process.exitValue();
	        // Text on stderr is logged as an error but does not change the returned code.
	        if (ret != 0 || !errorOutput.toString().isEmpty()) {
	        	System.out.println("Error: "+successOutput.toString()+" : "+errorOutput.toString());
	        }
	        
	    } catch (IOException e) {
	        e.printStackTrace();
	        ret = -1;
	    } catch(InterruptedException e) {
	        e.printStackTrace();
	        ret = -2;
	    } finally {
	        try {
	        	if (process != null)
	        		process.destroy();
	            if(successBufferReader != null) {
	                successBufferReader.close();
	            }
	            
	            if(errorBufferReader != null) {
	                errorBufferReader.close();
	            }
	 
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	    return ret;
	}

	
	public static int checkInstance(String instance) {
		String cmd = "./check-instance.sh "+quoteArg(instance);
		return execute(cmd, false);
	}
	
	public static void createInstance(String instance, String address, int port) {
		String cmd = "./create-instance.sh "+quoteArg(instance)+" "+quoteArg(address)+" "+port;
		execute(cmd, false);
	}
	
	public static void startInstance(String instance) {
		String cmd = "./start-instance.sh "+quoteArg(instance);
		execute(cmd, true);
	}
	
	public static void stopInstance(String instance) {
		String cmd = "./stop-instance.sh "+quoteArg(instance);
		execute(cmd, false);
	}
	
	private static String quoteArg(String arg) {
		if (System.getProperty("os.name").indexOf("Windows") > -1) {
			return "\"" + arg.replace("\"", "").replace("%", "") + "\"";
		}
		// Each embedded quote closes the quoting, adds an escaped quote and reopens it, so a'b
		// becomes 'a'\''b'; on Windows, double quotes and percent signs are stripped instead.
		return "'" + arg.replace("'", "'\\''") + "'";
	}
	
	public static void log(String msg) {
		String strTime= sdfDate.format(System.currentTimeMillis());
		System.out.println(strTime+msg);
	}
}
