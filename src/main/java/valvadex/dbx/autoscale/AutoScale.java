/*
 * Polls an RDS cluster's member list on a fixed interval and keeps a local agent in step with each
 * member by running shell scripts. init reads valvadex.conf, builds credentials, optionally
 * through an STS assumed role, and creates the shared static RDS client. doAutoScale compares each
 * poll's member list with the previous one, creates and starts agents for available members, and
 * stops agents for deleted or unavailable members. It reports changes through the optional handler
 * with state 1 for created, 2 for deleted and 3 for stopped. All state is static, so one of the
 * init methods must run before its matching pass method and before log.
 */
package valvadex.dbx.autoscale;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.rds.AmazonRDS;
import com.amazonaws.services.rds.AmazonRDSClientBuilder;
import com.amazonaws.services.rds.model.DBCluster;
import com.amazonaws.services.rds.model.DBClusterMember;
import com.amazonaws.services.rds.model.DBInstance;
import com.amazonaws.services.rds.model.DescribeDBClustersRequest;
import com.amazonaws.services.rds.model.DescribeDBClustersResult;
import com.amazonaws.services.rds.model.DescribeDBInstancesRequest;
import com.amazonaws.services.rds.model.DescribeDBInstancesResult;
import com.amazonaws.services.rds.model.Endpoint;
import com.amazonaws.services.securitytoken.AWSSecurityTokenService;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClientBuilder;
import com.amazonaws.services.securitytoken.model.AssumeRoleRequest;
import com.amazonaws.services.securitytoken.model.AssumeRoleResult;
import com.amazonaws.services.securitytoken.model.Credentials;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Random;

public class AutoScale {
	/**
	 * Shared client used by getCluster and getInstance; doAutoScale replaces it whenever the
	 * assumed role is refreshed.
	 */
	static AmazonRDS rds;

    /**
     * Holds the status, address and port of the first described instance that has an endpoint.
     */
    static class AsEndPoint {
    	String status;
        String address;
        int port;
    }
    
    /**
     * Member ids from the current and the previous successful poll; both stay null until polls
     * succeed, so the first round reports every member as new.
     */
    static List<String> currListInstance = null;
    static List<String> lastListInstance = null;
    static File propFile = null;
    static Properties property = new Properties();
    static String clusterName;
    /**
     * Seconds between cluster polls; init reads it from the config and the demo init sets 7.
     */
    public static int interval = 3600;

	private static String aws_access_key;
	private static String aws_region;
	private static String aws_secret_key;

	/**
	 * Milliseconds of the last poll; starting at 0 makes the first doAutoScale call poll at once.
	 */
	private static long last_check = 0;
	private static AWSStaticCredentialsProvider credAssume = null;
	private static AWSStaticCredentialsProvider credMain = null;
	private static String region = null;
	private static String aws_arn = null;
	/**
	 * Expiry in milliseconds of the assumed-role credentials; it stays 0 when no role is set,
	 * which turns off the refresh in doAutoScale.
	 */
	private static long assumeExpire = 0;
	
	/**
	 * With 1, agents are only created for members whose check fails; with any other value, running
	 * agents are also stopped when their member is unavailable or has no endpoint.
	 */
	static int check_instance = 1;
	static SimpleDateFormat sdfDate;
	/**
	 * Receives events through sendTcMsg; null turns event delivery off.
	 */
	static AU3<Integer, String, String> tcHandler = null;

	/**
	 * Static keys are used only when the access key is non-empty; otherwise credMain stays null
	 * and the builders fall back to the SDK's default provider chain. Region is handled the same
	 * way. With no role ARN, credAssume is simply credMain, which may be null.
	 */
	public static void awsCredential() {
		
		if (!"".equals(aws_access_key)) {
		    BasicAWSCredentials credential = new BasicAWSCredentials(aws_access_key, aws_secret_key);
		    credMain = new AWSStaticCredentialsProvider(credential);
	    }
		
		if (!"".equals(aws_region))
			region = aws_region;
		
		if (aws_arn.isEmpty()) {
			credAssume = credMain;
		} else {
			awsAssumeRole();
		}
	}
	
	/**
	 * Uses credMain and region when set, and stores the expiry that doAutoScale watches. STS
	 * errors propagate: from init they are not caught, while from doAutoScale they are logged.
	 */
	public static void awsAssumeRole() {
		
		AWSSecurityTokenServiceClientBuilder sts_builder = AWSSecurityTokenServiceClientBuilder.standard();

		if (credMain != null)
			sts_builder = sts_builder.withCredentials(credMain);
		if (region != null)
			sts_builder = sts_builder.withRegion(region);
		
		AWSSecurityTokenService sts_client = sts_builder.build();

	    AssumeRoleRequest arreq = new AssumeRoleRequest();
	    arreq.setRoleArn(aws_arn);
	    arreq.setRoleSessionName("roleSessValvadex");

	    AssumeRoleResult arres = sts_client.assumeRole(arreq);
	    Credentials cred = arres.getCredentials();
	    Date exp = cred.getExpiration();
	    assumeExpire = exp.getTime();
	    log("Assume Role. expire: " + exp + " (" + assumeExpire + ")");

	    BasicSessionCredentials credential = new BasicSessionCredentials(
	    		cred.getAccessKeyId(), cred.getSecretAccessKey(), cred.getSessionToken());
	    credAssume = new AWSStaticCredentialsProvider(credential);
	}
	
	/**
	 * Builds a new client each call; the caller must shut down any client it replaces.
	 */
	public static AmazonRDS awsGetRDS() {
		
		AmazonRDSClientBuilder arcb = AmazonRDSClientBuilder.standard();

		if (credAssume != null)
		    arcb = arcb.withCredentials(credAssume);
	    
		if (region != null)
			arcb = arcb.withRegion(region);

	    return arcb.build();
	}
	
    /**
     * Runs one pass per minute forever; the real polling rate is set by interval inside
     * doAutoScale, and the role refresh check runs on every pass.
     */
    public static void main(String[] args) {
    	
    	doAutoScaleInit(null);
    	while (true) {
    		long time1 = System.currentTimeMillis();
    		doAutoScale(time1);
        	try {
        		Thread.sleep(60000);
        	} catch (Exception e) {
        		System.out.println("Sleep: " + e);
        	}
    	}
    }

	/**
	 * Sets up only logging and the handler; no config is read and no AWS client is built.
	 */
	public static void doAutoScaleDemoInit(AU3<Integer, String, String> handler) {
		
		sdfDate = new SimpleDateFormat("[yy/MM/dd HH:mm:ss] ");
		log("AutoScale demo started.");
		interval = 7;
		tcHandler = handler;
	}

	public static void doAutoScaleDemo(long time1) {

		// Picks a node number, a state and one of three messages at random, and sends them as a
		// fake event to exercise the handler.
		Random random = new Random();
		int n = Math.abs(random.nextInt()) % 10; 
		int state = Math.abs(random.nextInt()) % 5;
		int s = Math.abs(random.nextInt()) % 3;

		String msg = "";
		switch (s) {
			case 0:
				msg = "node created.";
				break;
			case 1:
				msg = "node deleted.";
				break;
			case 2:
				msg = "node error.";
				break;
		}

		log("EVENT: state: " + state + "  node: node_" + n + "  msg: " + msg);

		sendTcMsg(tcHandler, time1, state, "node_" + n, msg);
	}

	/**
	 * sdfDate must be set before the first log call, because log formats with it. If init returns
	 * false, clusterName stays empty.
	 */
	public static void doAutoScaleInit(AU3<Integer, String, String> handler) {
		
		sdfDate = new SimpleDateFormat("[yy/MM/dd HH:mm:ss] ");
		log("AutoScale started.");
		init();
		tcHandler = handler;
	}

	public static void doAutoScale(long time1) {

		// Adding 1000 lets a pass run up to a second early. For example, with interval 60, a pass
		// 59,500 ms after the last one still polls, because 59,500 + 1000 ≥ 60,000.
		if (time1 - last_check + 1000 >= interval * 1000) {
			
			last_check = time1;
			log("----------------------------------------------");
		
			// Clears the list about to be dropped, then rotates so lastListInstance holds the
			// previous round. If getCluster returns null, both lists are kept for the next round.
			List<String> listInstance = getCluster(clusterName);
			if (listInstance != null) {
				if (lastListInstance != null)
					lastListInstance.clear();
				lastListInstance = currListInstance;
				currListInstance = listInstance;
			}
			if (listInstance != null) {
				for (String instance: currListInstance) {
					if (lastListInstance != null) {
						if (!lastListInstance.contains(instance))
							System.out.println("NEW instance (w/last): " + instance);
					} else {
						System.out.println("NEW instance: " + instance);
					}
					// The script's exit code 0 means the agent is running; execute's -1 and -2
					// error codes count as not running.
					boolean instanceRunning = checkInstance(instance) == 0;
					
					// In mode 1, a running agent is left alone whatever the member's status is.
					if (check_instance == 1) {
						if (!instanceRunning) {
							AsEndPoint aep = getInstance(instance);
							if (aep != null) {
								if ("available".equals(aep.status)) {
									System.out.println("create agent: " + instance);
									createInstance(instance, aep.address, aep.port);
									log("start agent: " + instance);
									// Start runs in background mode, so its output is not read.
									startInstance(instance);
									sendTcMsg(tcHandler, time1, 1, instance, "node created.");
								} else {
									log("Not available status: " + aep.status + 
											" : " + instance);
								}
							} else {
								log("No endpoint info: " + instance);
							}
						} else {
							log("checkInstance: " + instance + " : dbx agent running!");
						}
					} else {
						// In other modes the endpoint is described every round, even for members
						// whose agent is running, so that unavailable members get their agents
						// stopped.
						AsEndPoint aep = getInstance(instance);
						if (aep != null) {
							if ("available".equals(aep.status)) {
								if (instanceRunning) {
									log("checkInstance: " + instance + " : dbx agent running!");
								} else {
									System.out.println("create agent: " + instance);
									createInstance(instance, aep.address, aep.port);
									log("start agent: " + instance);
									startInstance(instance);
									sendTcMsg(tcHandler, time1, 1, instance, "node created.");
								}
							} else {
								log("Not available status: " + aep.status + 
										" : " + instance);
								if (instanceRunning) {
									log("stop agent: " + instance);
									stopInstance(instance);
									sendTcMsg(tcHandler, time1, 3, instance, "Not available status: " + aep.status + 
											" : " + instance + "  Stop agent.");
								}
							}
						} else {
							log("No endpoint info: " + instance);
							if (instanceRunning) {
								log("stop agent: " + instance);
								stopInstance(instance);
								sendTcMsg(tcHandler, time1, 3, instance, "No endpoint info: " + instance + 
										"  Stop agent.");
							}
						}
					}
				}
				
				// Members present last round but absent now are reported deleted whether or not an
				// agent was running. Their agent is stopped only if the check returns 0.
				if (lastListInstance != null) {
					for (String instance: lastListInstance) {
						if (!currListInstance.contains(instance)) {
							System.out.println("Deleted instance: " + instance);
							int status = checkInstance(instance);
							if (status == 0) {
								log("stop instance: " + instance);
								stopInstance(instance);
							}
							sendTcMsg(tcHandler, time1, 2, instance, "node deleted.");
						}
					}
				}
			} else {
				System.out.println("no cluster member: " + clusterName);
			}
		}
		
		// Refreshes when less than 200,000 ms (200 s) remain before expiry. The new client is
		// assigned before the old one is shut down, and on failure rds is unchanged and the
		// refresh is retried on the next call.
		if (assumeExpire > 0 && (assumeExpire - time1 < 200000)) {
			try {
				awsAssumeRole();
				AmazonRDS oldRds = rds;
				rds = awsGetRDS();
				oldRds.shutdown();
			} catch (Exception e) {
				log("assume role: " + e);
			}
		}
	}

	/**
	 * Handler exceptions are logged and swallowed, so one failed delivery does not abort the rest
	 * of the round.
	 */
	public static void sendTcMsg(AU3<Integer, String, String> handler,
			long time1, int state, String node, String msg) {

		if (handler != null) {
			try{
				handler.process(time1, state, node, msg);
			}
			catch(Exception e) {
				log("tag count send process: " + e);
			}
		}
	}

	/**
	 * Reads valvadex.conf from the working directory and returns true only when a cluster name is
	 * present. A non-numeric interval or check_instance throws NumberFormatException from
	 * parseInt.
	 */
	public static boolean init() {

		propFile = new File(".", "valvadex.conf");
		FileInputStream in = null;
		try {
	        in = new FileInputStream(propFile);
			property.load(in);
			in.close();
		} catch (Exception e) {
			System.out.println("init: " + e);
		}
		// A missing or unreadable valvadex.conf is only printed, so the defaults below apply and the
		// empty cluster name returns false.
		clusterName = property.getProperty("cluster", "");
		if ("".equals(clusterName)) {
			System.out.println("no cluster name in valvadex.conf (cluster=)");
			return false;
		}
		System.out.println("cluster=" + clusterName);
		
		interval = Integer.parseInt(property.getProperty("interval", "3600"));
		System.out.println("interval=" + interval);

		check_instance = Integer.parseInt(property.getProperty("check_instance", "1"));
		System.out.println("check_instance=" + check_instance);

		aws_access_key = property.getProperty("aws_access_key", "");
		aws_secret_key = property.getProperty("aws_secret_key", "");
		aws_region = property.getProperty("aws_region", "");
		aws_arn = property.getProperty("aws_arn", "");

		awsCredential();
	    
		rds = awsGetRDS();

		return true;
	}
	
	/**
	 * Collects member ids from every returned cluster. It returns an empty list when the cluster
	 * has no members, which makes doAutoScale report every previous member as deleted. It returns
	 * null on any exception, which makes doAutoScale skip the round and keep both lists.
	 */
	public static List<String> getCluster(String clusterName) {
		List<String> listInstance = null;
		
        DescribeDBClustersRequest request;
        DescribeDBClustersResult result;
        List<DBCluster> dbClusters;

        try {
			request = new DescribeDBClustersRequest()
			        .withDBClusterIdentifier(clusterName);
			
	        result = rds.describeDBClusters(request);
	        dbClusters = result.getDBClusters();

	        listInstance = new LinkedList<String>();
	        for (DBCluster cluster: dbClusters) {
	        	List<DBClusterMember> members = cluster.getDBClusterMembers();
	            
	            for (DBClusterMember member: members) {
	            	String instance = member.getDBInstanceIdentifier();
	            	listInstance.add(instance);
	            }
	        }
        } catch (Exception e) {
			System.out.println("getCluster: " + e);
			listInstance = null;
        }
        
		return listInstance;
	}
	
	/**
	 * Returns the first described instance that has an endpoint. Later ones are only printed, and
	 * the result is null when none has an endpoint or the call fails.
	 */
	public static AsEndPoint getInstance(String instanceName) {
		AsEndPoint aep = null;
		
        DescribeDBInstancesRequest request;
        DescribeDBInstancesResult result;
        List<DBInstance> dbInstances;

        try {
	        request = new DescribeDBInstancesRequest()
	        		.withDBInstanceIdentifier(instanceName);

	        result = rds.describeDBInstances(request);
	        dbInstances = result.getDBInstances();
	
	    	for (DBInstance instance: dbInstances) {
	    		Endpoint ep = instance.getEndpoint();
	    		if (ep == null) {
	    			System.out.println("Endpoint not exists.");
	    		} else if (aep == null) {
	    			aep = new AsEndPoint();
	    			aep.status = instance.getDBInstanceStatus();
	    			aep.address = ep.getAddress();
	    			aep.port = ep.getPort();
	    			System.out.println(aep.status + " - Endpoint addr: " + aep.address + "  port: " + aep.port);
	    		} else {
	    			System.out.println("MORE endpoint? : " + instance.getDBInstanceStatus() + " - Endpoint addr: " + ep.getAddress() + "  port: " + ep.getPort());
	    		}
	    	}
        } catch (Exception e) {
			System.out.println("getInstance: " + e);
        }
        
        return aep;
    }

    /**
     * Runs cmd through the platform shell and returns its exit code, -1 on IOException or -2 on
     * interruption. In background mode the output is not read; it sleeps 6 s and then still waits
     * for the process to exit.
     */
    public static int execute(String cmd, boolean background) {
        Process process=null;
        Runtime runtime = Runtime.getRuntime();
        StringBuffer successOutput = new StringBuffer();
        StringBuffer errorOutput = new StringBuffer();
        BufferedReader successBufferReader=null;
        BufferedReader errorBufferReader=null;
        String msg = null;
        int ret = 0;

        List<String> cmdList = new ArrayList<String>();

        // The os.name property chooses cmd /c on Windows and /bin/sh -c elsewhere, so cmd is
        // parsed by that shell.
        if (System.getProperty("os.name").indexOf("Windows") > -1) {
            cmdList.add("cmd");
            cmdList.add("/c");
        } else {
            cmdList.add("/bin/sh");
            cmdList.add("-c");
        }
        cmdList.add(cmd);
 
        String[] array = cmdList.toArray(new String[cmdList.size()]);
        String lineSeparator = System.getProperty("line.separator");

        try{
            process = runtime.exec(array);
            if (!background) {
	            // Stderr is drained on its own thread while stdout is read to the end.
	            errorBufferReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
	            Thread errorThread = drain(errorBufferReader, errorOutput, lineSeparator);
	            successBufferReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
	            // Stdout lines are joined with the separator and get no trailing one.
	            int line = 0;
	            while ((msg = successBufferReader.readLine()) != null) {
	                if (line == 0)
	                    successOutput.append(msg);
	                else
	                    successOutput.append(lineSeparator + msg);
	                line++;
	            }
	            // Joining ensures errorOutput holds all of stderr before it is tested below; any
	            // stderr text is printed as an error even when the exit code is 0.
	            errorThread.join();
            } else {
            	Thread.sleep(6000);
            }
            process.waitFor();
            ret = process.exitValue();

            if (ret != 0 || !errorOutput.toString().isEmpty()) {
               System.out.println("Error: " + successOutput.toString() + " : " + errorOutput.toString());
            }
        } catch (IOException e) {
            e.printStackTrace();
            ret = -1;
        } catch (InterruptedException e) {
            e.printStackTrace();
            ret = -2;
        } finally {
            // The process is destroyed and both readers closed on every path; in background mode
            // the readers are null and skipped.
            try{
                if (process != null) {
                    process.destroy();
                }
                if (successBufferReader != null) {
                    successBufferReader.close();
                }
                if (errorBufferReader != null) {
                    errorBufferReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Starts a thread that appends each line of reader, with separator, to out until the end.
     */
    static Thread drain(final BufferedReader reader, final StringBuffer out, final String separator) {
        Thread thread = new Thread() {
            public void run() {
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Unlike stdout, each stderr line keeps a trailing separator.
                        out.append(line + separator);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
        return thread;
    }

    /**
     * Returns the script's exit code; doAutoScale reads 0 as a running agent.
     */
    public static int checkInstance(String instance) {
    	String cmd = "./check-instance.sh " + instance;
    	
    	return execute(cmd, false);
    }

    public static void createInstance(String instance, String address, int port) {
    	// The script gets the instance id, endpoint address and port as separate shell words.
    	String cmd = "./create-instance.sh " + instance + " " + address + " " + port;
    	execute(cmd, false);
    }

    public static void startInstance(String instance) {
    	String cmd = "./start-instance.sh " + instance;
    	// Uses background mode, so the script's output is not collected.
    	execute(cmd, true);
    }

    public static void stopInstance(String instance) {
    	String cmd = "./stop-instance.sh " + instance;
    	// Runs in foreground mode, so stop output and errors are read and printed before it
    	// returns.
    	execute(cmd, false);
    }

	public static void log(String msg) {
		
		// sdfDate is null until doAutoScaleInit or doAutoScaleDemoInit runs, so log throws
		// NullPointerException before then.
		String strTime = sdfDate.format(System.currentTimeMillis());
		System.out.println(strTime + msg);
	}
	
}
