/*
 * Polls AWS CloudWatch for one database instance's metrics on a fixed interval and collects its
 * slow-query log entries, either from RDS log files or from CloudWatch Logs. Each result is
 * forwarded as a pack through DataPackSender. The constructor resolves credentials, optionally
 * through an STS assumed role, builds the CloudWatch client and fills a static metric table from a
 * comma-separated list. It also decides whether slow-log collection is on and which source it
 * reads. process() is the periodic entry point: it gates on cloud_watch_interval, backs off after
 * failures, queries each enabled metric, polls the slow log, refreshes the vCPU count hourly and
 * renews the assumed role before it expires. The slow-log parser and the log-file listing helpers
 * keep their progress in static fields between calls.
 */
package valvadex.dbx.counter.task;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.cloudwatch.AmazonCloudWatch;
import com.amazonaws.services.cloudwatch.AmazonCloudWatchClientBuilder;
import com.amazonaws.services.cloudwatch.model.AmazonCloudWatchException;
import com.amazonaws.services.cloudwatch.model.Datapoint;
import com.amazonaws.services.cloudwatch.model.Dimension;
import com.amazonaws.services.cloudwatch.model.DimensionFilter;
import com.amazonaws.services.cloudwatch.model.GetMetricStatisticsRequest;
import com.amazonaws.services.cloudwatch.model.GetMetricStatisticsResult;
import com.amazonaws.services.cloudwatch.model.ListMetricsRequest;
import com.amazonaws.services.cloudwatch.model.ListMetricsResult;
import com.amazonaws.services.cloudwatch.model.Metric;
import com.amazonaws.services.docdb.AmazonDocDB;
import com.amazonaws.services.docdb.AmazonDocDBClientBuilder;
import com.amazonaws.services.docdb.model.DBInstance;
import com.amazonaws.services.docdb.model.DescribeDBInstancesRequest;
import com.amazonaws.services.docdb.model.DescribeDBInstancesResult;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
import com.amazonaws.services.ec2.model.DescribeInstanceTypesRequest;
import com.amazonaws.services.ec2.model.DescribeInstanceTypesResult;
import com.amazonaws.services.ec2.model.InstanceTypeInfo;
import com.amazonaws.services.elasticache.AmazonElastiCache;
import com.amazonaws.services.elasticache.AmazonElastiCacheClientBuilder;
import com.amazonaws.services.elasticache.model.CacheCluster;
import com.amazonaws.services.elasticache.model.DescribeCacheClustersRequest;
import com.amazonaws.services.elasticache.model.DescribeCacheClustersResult;
import com.amazonaws.services.logs.AWSLogs;
import com.amazonaws.services.logs.AWSLogsClientBuilder;
import com.amazonaws.services.logs.model.DescribeLogStreamsRequest;
import com.amazonaws.services.logs.model.DescribeLogStreamsResult;
import com.amazonaws.services.logs.model.GetLogEventsRequest;
import com.amazonaws.services.logs.model.GetLogEventsResult;
import com.amazonaws.services.logs.model.LogStream;
import com.amazonaws.services.logs.model.OutputLogEvent;
import com.amazonaws.services.rds.AmazonRDS;
import com.amazonaws.services.rds.AmazonRDSClientBuilder;
import com.amazonaws.services.rds.model.DescribeDBLogFilesDetails;
import com.amazonaws.services.rds.model.DescribeDBLogFilesRequest;
import com.amazonaws.services.rds.model.DescribeDBLogFilesResult;
import com.amazonaws.services.rds.model.DownloadDBLogFilePortionRequest;
import com.amazonaws.services.rds.model.DownloadDBLogFilePortionResult;
import com.amazonaws.services.securitytoken.AWSSecurityTokenService;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClientBuilder;
import com.amazonaws.services.securitytoken.model.AssumeRoleRequest;
import com.amazonaws.services.securitytoken.model.AssumeRoleResult;
import com.amazonaws.services.securitytoken.model.Credentials;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;
import java.util.StringTokenizer;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBTask;
import valvadex.dbx.counter.task.mysql.MyInfo;
import valvadex.dbx.data.DataPackSender;
import valvadex.dbx.data.DataTextAgent;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbCloudWatchPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.pack.os.XosMySlowQueryPack;
import valvadex.lang.value.IntMapValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.HashUtil;
import valvadex.util.StringUtil;

/**
 * Implements IDBTask through init() and process(time). Almost all state is static, so a second
 * instance shares and overwrites the metric table, credentials, slow-log cursor and listing
 * markers of the first.
 */
public class CloudWatch implements IDBTask {
	int topbottom;
	/**
	 * Names from the most recent logList call, with their sizes in filesizeList at the same index;
	 * requestGetFile downloads only names found here.
	 */
	private static ListValue filenameList = null;
	private static ListValue filesizeList = null;
	private AmazonCloudWatch cloudwatch;
	/**
	 * Used as the CloudWatch dimension value and as the instance or cache-cluster identifier in
	 * every RDS, DocDB and ElastiCache call.
	 */
	private static String instanceName;
	/**
	 * Set by getInstanceInfo; a non-null value also sets isCluster, which makes getLogsSlowLog
	 * read the cluster-level log group instead of the instance-level one.
	 */
	private String clusterName; //db-instance의 cluster name
	boolean isCluster = false;

	/**
	 * Holds only the single dimension built in the constructor, shared by every
	 * GetMetricStatistics request.
	 */
	private List<Dimension> dimensions;
	private Dimension dimension;
	/**
	 * One entry per configured metric; time is the timestamp of the last accepted datapoint (0
	 * until one arrives) and sets the start of the next query window.
	 */
	private static CWMetric[] arrMetrics;
	/**
	 * Per-metric state: -1 after data was found, 1 to 10 counts consecutive empty queries, above
	 * 10 the metric is skipped and grows by 1000 per run until retried, and 1000000 means it stays
	 * off.
	 */
	private static int[] arrInvalid;
	/**
	 * Counts how often a skipped metric has been re-enabled; it is reset when a metric that had
	 * data goes empty again.
	 */
	private static int[] arrInvalidRetry;
	/**
	 * Stays 0 when no metric list is configured, which turns off the metric part of process().
	 */
	private static int cntMetrics = 0;

	/**
	 * Only "Average" is requested, so getMetricStatistic reads getAverage() from each datapoint.
	 */
	private List<String> listStatistic = new ArrayList<String>();

	/**
	 * credAssume is the provider given to every service client; it equals credMain when no role
	 * ARN is set. A null provider leaves the builders on the SDK default credential chain.
	 */
	private static AWSStaticCredentialsProvider credAssume = null;
	private static AWSStaticCredentialsProvider credMain = null;
	private static String region = null;
	private static String aws_arn = null;
	/**
	 * Epoch milliseconds at which the assumed-role session ends; it stays 0 without a role, so
	 * process() never renews.
	 */
	private static long assumeExpire = 0;
	/**
	 * Single-entry cache for getInstanceTypesVcpus, keyed by the instance class string as passed
	 * in.
	 */
	private static String last_instanceClass = "";
	private static int last_vcpus = 0;
	/**
	 * Time of the last metric round. The constructor sets it one interval and a second in the past
	 * so the first process() call runs at once.
	 */
	private static long last_check = 0;

	private static int cloud_watch_interval = 60;
	private static long last_date = 0;
	private static long last_hour = 0;
	private static int cloud_watch_retry_cnt = 2;

	/**
	 * failCnt counts consecutive failed metric rounds, and skipCnt counts down the intervals
	 * before the next attempt while failures continue.
	 */
	private static int failCnt = 0;
	private static int skipCnt = 0;

	private static boolean debugbeginend = false;
	private static boolean debugdetail = false;
	private static boolean debugtiming = false;
	private static long timeElapse = 0;
	private static int debugtimingperiod = 0;
	private static int debug2 = 0;

	private static boolean slowLogOn = false;
	private static String slowLogFile = "";
	private static long slowLogInterval = 60;
	private static long lastSlowCheck = 0;
	/**
	 * Epoch-millisecond cursor for slow-log reads: files and events at or after it are fetched,
	 * and it moves one millisecond past the newest time seen.
	 */
	private static long lastSlowLogTime;
	private static boolean slowLogsEnabled = false;
	/**
	 * Database name from the most recent "use" line parsed; it is tagged on every slow-query pack
	 * sent after that, including later entries without their own "use" line.
	 */
	private static String db = "";

	/**
	 * Latest value, unit and datapoint time of one CloudWatch metric; metricHash is the key used
	 * in counter packs and counter-name registration.
	 */
	private class CWMetric {
		String metric;
		int metricHash;
		long time = 0;
		float value = 0;
		String unit;
	}

	/**
	 * One slow-log entry, filled field by field as slowquery() moves through its states and sent
	 * whole by sendSlowPack.
	 */
	private static class MySlowQuery {
		String time; // 190303 10:18:50
		String user; // user[user]
		String host;
		long id; // 56394
		String schema;
		String qc_hit; // No
		float query_time; // 2.993988
		float lock_time; // 0.000034
		int rows_sent; // 1
		int rows_examined; // 76791103
		int rows_affected; // 1
		int bytes_sent; // 1
		int timestamp; // SET timestamp=1551579530;
		String sql;
		String db; // use db_name;
	}

	/**
	 * credMain is built only when an access key is configured. aws_arn must already be set, which
	 * the constructor does before calling this. The assignments through this write the static
	 * fields.
	 */
	public void awsCredential() {
		Configure conf = Configure.getInstance();

		if (!"".equals(conf.aws_access_key)) {
			BasicAWSCredentials credential = new BasicAWSCredentials(conf.aws_access_key, conf.aws_secret_key);
			this.credMain = new AWSStaticCredentialsProvider(credential);
		}

		if (!"".equals(conf.aws_region)) {
			this.region = conf.aws_region;
		}
		
		if (this.aws_arn.isEmpty()) {
			credAssume = credMain;
		}
		else {
			awsAssumeRole();
		}
	}

	/**
	 * Asks STS, with credMain and the region, for temporary credentials for aws_arn and stores
	 * their expiry in assumeExpire. Clients built earlier keep the old provider, which is why
	 * process() rebuilds the CloudWatch client right after calling this.
	 */
	public void awsAssumeRole() {
    AWSSecurityTokenServiceClientBuilder sts_builder =
				AWSSecurityTokenServiceClientBuilder.standard();
    if (credMain != null) {
    	sts_builder = sts_builder.withCredentials(credMain);
    }
    if (region != null) {
    	sts_builder = sts_builder.withRegion(region);
    }

		AWSSecurityTokenService sts_client = sts_builder.build();

    AssumeRoleRequest arreq = new AssumeRoleRequest();
    arreq.setRoleArn(aws_arn);
    arreq.setRoleSessionName("roleSessValvadex");

    AssumeRoleResult arres = sts_client.assumeRole(arreq);
    Credentials cred = arres.getCredentials();

    Date exp = cred.getExpiration();
    assumeExpire = exp.getTime();
    Logger.sysout("Assume Role. expire: " + exp + " (" + assumeExpire + ")");

    BasicSessionCredentials credential =
    		new BasicSessionCredentials(cred.getAccessKeyId(), cred.getSecretAccessKey(),
    				cred.getSessionToken());
    credAssume = new AWSStaticCredentialsProvider(credential);
	}

	/**
	 * Reads credAssume and region at build time, so it must be called again whenever awsAssumeRole
	 * replaces the credentials.
	 */
	public AmazonCloudWatch awsGetCloudWatch() {
    AmazonCloudWatchClientBuilder acwcb = AmazonCloudWatchClientBuilder.standard();
    if (credAssume != null) {
    	acwcb = acwcb.withCredentials(credAssume);
    }
    if (region != null) {
    	acwcb = acwcb.withRegion(region);
    }
    return acwcb.build();
	}

	/**
	 * The order matters: the role ARN is needed by awsCredential, the credentials by the client,
	 * and the client by listMetrics.
	 */
	public CloudWatch() {
		Configure conf = Configure.getInstance();
		aws_arn = conf.aws_arn;
		awsCredential();
		cloudwatch = awsGetCloudWatch();

		this.dimensions = new ArrayList<>();
		this.dimension = new Dimension();

		if ((conf.debug & Configure.debugBeginEnd) != 0) {
			debugbeginend = true;
		}
		if ((conf.debug & Configure.debugDetail) != 0) {
			debugdetail = true;
		}
		if ((conf.debug & Configure.debugTiming) != 0) {
			debugbeginend = true;
			debugdetail = true;
			debugtiming = true;
		}
		if ((conf.debug & Configure.debugTiming1Min) != 0) {
			debugbeginend = true;
			debugdetail = true;
			debugtiming = true;
			debugtimingperiod = 1;
		}
		debug2 = conf.getInt("debug2", 0);

		instanceName = conf.cloud_watch_instance;
		cloud_watch_interval = conf.cloud_watch_interval;
		Logger.sysout("cloud_watch_instance: "+instanceName);

		String metrics = conf.cloud_watch_metrics;
		// Without a metric list the available metrics are only logged. arrMetrics stays unset and
		// cntMetrics stays 0, so no metric packs are ever produced.
		if ("".equals(metrics) || metrics == null) {
			listMetrics(cloudwatch, instanceName);
		}
		else {
			Logger.sysout("cloud_watch_metrics: "+metrics);

			// StringTokenizer skips empty tokens: "A,,B" gives 2 tokens, and the arrays are sized
			// to that count.
			StringTokenizer st = new StringTokenizer(metrics, ",", false);
			cntMetrics = st.countTokens();
			arrMetrics = new CWMetric[cntMetrics];
			arrInvalid = new int[cntMetrics];
			arrInvalidRetry = new int[cntMetrics];

			int i = 0;
			while (st.hasMoreElements()) {
				String token = st.nextToken();
				arrMetrics[i] = new CWMetric();
				arrMetrics[i].metric = token;
				arrMetrics[i].metricHash = HashUtil.hash(token);
				arrInvalid[i] = 0;
				arrInvalidRetry[i] = 0;
				Logger.sysout("   metric ["+i+"] : "+arrMetrics[i].metric);

				// Stops once the arrays are full, keeping i within their bounds.
				if (++i >= cntMetrics)
					break;
			}
		}

		// The dimension name must match the one listMetrics filters on, chosen by the same
		// database-type test.
		if (DbInfo.dbType == DbInfo.DB_REDIS) {
			dimension.setName("CacheClusterId");
		}
		else {
			dimension.setName("DBInstanceIdentifier");
		}
		dimension.setValue(instanceName);
		dimensions.add(dimension);
		listStatistic.add("Average");

		// With an interval of 60 this is 61000 ms ago, which already satisfies the interval test
		// in process().
		last_check = System.currentTimeMillis() - ((cloud_watch_interval+1) * 1000L);

		if (!MyInfo.slowLogFile.isEmpty()) {
			if (conf.slow_query_log.equalsIgnoreCase("ON") || conf.slow_query_log.equals("1")) {
				// Keeps the part from the last '/' onward, slash included; for example
				// "/a/b/slow.log" becomes "/slow.log". It is later used as the filename-contains
				// filter.
				int lidx = MyInfo.slowLogFile.lastIndexOf('/');
				if (lidx >= 0)
					slowLogFile = MyInfo.slowLogFile.substring(lidx);
				else 
					slowLogFile = MyInfo.slowLogFile;
				Logger.sysout("CloudWatch slowquery ON: " + slowLogFile);
				slowLogOn = true;
				// Starting the cursor at now means slow-log content written before startup is not
				// reported.
				lastSlowLogTime = System.currentTimeMillis();

				// The configured interval is multiplied by 1000 and compared in process() against
				// millisecond times.
				slowLogInterval = conf.slow_query_interval * 1000;
				// With slow_logs 1, CloudWatch Logs is read when the instance exports "slowquery";
				// otherwise, or with any other value, RDS log files are downloaded.
				int slogs = conf.getInt("slow_logs", 1); //default 1
				if (slogs == 1) {
					// Besides returning the exported log names, this call sets clusterName and
					// isCluster, which getLogsSlowLog depends on.
					String logs = getInstanceInfo(instanceName);
					if (logs.contains("slowquery")) {
						Logger.sysout("CloudWatch logs enabled: slowquery");
						slowLogsEnabled = true;
					}
				}
				else {
					Logger.sysout("do not use cloudwatch logs (published logs).");
				}
			}
			else {
				Logger.sysout("CLOUDWATCH slow_query_log OFF!");
			}
		}

		cloud_watch_retry_cnt = conf.getInt("cloud_watch_retry_cnt", 2);
	}
	
	/**
	 * Adds values only when the last metric round succeeded; each float is truncated toward zero,
	 * so 12.7 becomes 12.
	 */
	public static void addToTagCountPack(TagCountPack p) {
		if (failCnt == 0) {
			for (int i = 0; i < cntMetrics; i++) {
				p.put(arrMetrics[i].metric, (long) arrMetrics[i].value);
			}
		}
	}

	/**
	 * Same rule as addToTagCountPack, but keyed by metric hash with an empty tag.
	 */
	public static void addToRealCounterPack(DbRealCounterPack p) {
		if (failCnt == 0) {
			for (int i = 0; i < cntMetrics; i++) {
				p.put("", arrMetrics[i].metricHash, (long) arrMetrics[i].value);
			}
		}
	}

	/**
	 * Only logs the metrics available for the instance and never fills arrMetrics; only CloudWatch
	 * service exceptions are caught.
	 */
	public void listMetrics(AmazonCloudWatch service, String instanceName) {
		ListMetricsRequest request = new ListMetricsRequest();
	
		try {
	
			Collection<DimensionFilter> dimensionFilter = new LinkedList<DimensionFilter>();
			DimensionFilter dim = new DimensionFilter();
			if (DbInfo.dbType == DbInfo.DB_REDIS) {
				dim.setName("CacheClusterId");
			}
			else {
				dim.setName("DBInstanceIdentifier");
			}
			dim.setValue(instanceName);
			dimensionFilter.add(dim);
	
			request.setDimensions(dimensionFilter);
			// The namespace follows the database type the same way getMetricStatistic does:
			// ElastiCache, DocDB, or RDS for all others.
			if (DbInfo.dbType == DbInfo.DB_REDIS) {
				request.setNamespace("AWS/ElastiCache");
			}
			else if (DbInfo.dbType == DbInfo.DB_MONGO) {
				request.setNamespace("AWS/DocDB");
			}
			else {
				request.setNamespace("AWS/RDS");
			}
			
			ListMetricsResult response = service.listMetrics(request);
	
			for (Metric metrics : response.getMetrics()) {
				String nameSpace = metrics.getNamespace();
				String metricName = metrics.getMetricName();
				List<Dimension> dimensionsList = metrics.getDimensions();
				for(Dimension dimensions:dimensionsList) {
					String name = dimensions.getName();
					String value = dimensions.getValue();
					Logger.sysout(name+": " + value + "  Metric: " + nameSpace+" : "+metricName);
				}
			}
		} catch (AmazonCloudWatchException ex) {
			Logger.sysout("Caught Exception: " + ex.getMessage());
			Logger.sysout("Response Status Code: " + ex.getStatusCode());
			Logger.sysout("Error Code: " + ex.getErrorCode());
			Logger.sysout("Error Type: " + ex.getErrorType());
			Logger.sysout("Request ID: " + ex.getRequestId());
		}
	}

	/**
	 * Queries one metric, keeps the newest datapoint's average, unit and time in arrMetrics, and
	 * returns true when at least one datapoint came back. It also maintains the arrInvalid counter
	 * used by process() to skip the metric.
	 */
	public boolean getMetricStatistic(int metricIdx, long endTime) {
		GetMetricStatisticsRequest request = new GetMetricStatisticsRequest();
		long cwtimeMax = 0;
		boolean valid = false;
		long startTime = arrMetrics[metricIdx].time;
	
		request.setDimensions(this.dimensions);
		if (DbInfo.dbType == DbInfo.DB_REDIS) {
			request.setNamespace("AWS/ElastiCache");
		}
		else if (DbInfo.dbType == DbInfo.DB_MONGO) {
			request.setNamespace("AWS/DocDB");
		}
		else {
			request.setNamespace("AWS/RDS");
		}
		request.setMetricName(arrMetrics[metricIdx].metric);
		request.setPeriod(cloud_watch_interval);

		request.setStatistics(this.listStatistic);
	
		request.setEndTime(new Date(endTime));

		int datapointCount = 0;
		List<Datapoint> datapointsList;
		// Example with interval 60 and end T: the windows start at T-60s, T-120s and so on. The
		// loop stops at the first non-empty answer or after the 11th request, whose window starts
		// at T-660s.
		if (startTime == 0) {
			// no previous datapoint: step back one interval at a time until data is found
			int iteration = 0;
			startTime = endTime - (cloud_watch_interval * 1000L);
			while (true) {
				request.setStartTime(new Date(startTime));
				if (debugdetail) {
					Logger.sysout("cloudwatch iteration range: "+startTime+", "+request.getStartTime()+" ~ "+request.getEndTime());
				}
	
				GetMetricStatisticsResult response = cloudwatch.getMetricStatistics(request);
				datapointsList = response.getDatapoints();
				datapointCount = datapointsList.size();
				if (datapointCount > 0 || iteration++ >= 10)
					break;
				startTime -= (cloud_watch_interval * 1000L);
			}
		}
		else {
			// Starting one interval plus one second after the last datapoint keeps that datapoint
			// out of the answer. Example: last datapoint at 0 with interval 60 gives a start of
			// 61000; if that is over 300000 ms before the end, the window is cut to the last 5
			// minutes.
			startTime += (cloud_watch_interval+1) * 1000L;
			if (endTime - startTime > 300000) {
				startTime = endTime - 300000;
			}
			request.setStartTime(new Date(startTime));
			if (debugdetail) {
				Logger.printlnf("WA751", "cloudwatch start time: "+startTime+", "+request.getStartTime()+" ~ "+request.getEndTime());
			}

			// Retries an empty answer up to cloud_watch_retry_cnt more times with 3-second sleeps;
			// the default of 2 means at most 3 requests and 6 seconds of waiting.
			int n = 0;
			while (true) {
				GetMetricStatisticsResult response = cloudwatch.getMetricStatistics(request);
				datapointsList = response.getDatapoints();
				datapointCount = datapointsList.size();
				if (datapointCount > 0 || n >= cloud_watch_retry_cnt) {
					break;
				}
				Logger.sysout("cloudwatch data retry ("+(n+1)+"): "+arrMetrics[metricIdx].metric);
				try {
					Thread.sleep(3000L);
				} catch (Exception e) {
					Logger.sysout("sleep exception: " + e);
				}
				n++;
			}
		}

		if (datapointCount == 0) {
			Logger.sysout("cloudwatch data not found: "+arrMetrics[metricIdx].metric);
			// A metric that last had data starts its empty count and retry count again from zero.
			if (arrInvalid[metricIdx] == -1) {
				arrInvalidRetry[metricIdx] = 0;
				arrInvalid[metricIdx] = 0;
			}
			arrInvalid[metricIdx]++;
			// Past 10 empty answers process() stops querying this metric. It adds 1000 per run,
			// from 11 up to 60011 after 60 runs, then re-enables it, which is about an hour at a
			// 60-second interval.
			if (arrInvalid[metricIdx] > 10) { // disable for one hour
				Logger.sysout("cloudwatch metric "+ arrMetrics[metricIdx].metric + " DISABLED for one hour.");
			}
		}
		else {
			if (datapointCount > 1) {
				Logger.sysout("cloudwatch datapoint count "+datapointCount+" over 1: "+arrMetrics[metricIdx].metric);
			}
			// -1 marks the metric as having data, so the next empty answer restarts its counters.
			arrInvalid[metricIdx] = -1;
			for (Datapoint datapoints: datapointsList) {
				long cwtime = datapoints.getTimestamp().getTime();
				if (debugdetail) {
					Logger.printlnf("WA750", arrMetrics[metricIdx].metric+": "+datapoints.getTimestamp()+": "+datapoints.getAverage()+" "+datapoints.getUnit());
				}
				// Datapoints are not assumed to be ordered, so the one with the largest timestamp
				// wins.
				if (cwtime > cwtimeMax) {
					cwtimeMax = cwtime;
					arrMetrics[metricIdx].value = (float)datapoints.getAverage().doubleValue();
					arrMetrics[metricIdx].unit = datapoints.getUnit();
					arrMetrics[metricIdx].time = cwtime;
					valid = true;
				}
			}
		}
		return valid;
	}

	/**
	 * Returns the default vCPU count of the given class by looking it up through EC2
	 * DescribeInstanceTypes. It returns 0 unless exactly one type matches. A zero result is not
	 * cached, so the next call queries again.
	 */
	public int getInstanceTypesVcpus(String instanceClass) {
		int vcpus = 0;
		if (last_instanceClass.equals(instanceClass) && last_vcpus != 0) {
			return last_vcpus;
		}
		last_instanceClass = instanceClass;

		// The prefix is stripped to form the instance type name: "db.r5.large" becomes "r5.large".
		if (instanceClass.startsWith("db.")) {
			instanceClass = instanceClass.substring(3);
		}
		else if (instanceClass.startsWith("cache.")) { //ElastiCache
			instanceClass = instanceClass.substring(6);
		}

    AmazonEC2ClientBuilder aecb = AmazonEC2ClientBuilder.standard();
    if (credAssume != null) {
    	aecb = aecb.withCredentials(credAssume);
    }
    if (region != null) {
    	aecb = aecb.withRegion(region);
    }

    AmazonEC2 client = aecb.build();

    DescribeInstanceTypesRequest request = 
    		new DescribeInstanceTypesRequest().withInstanceTypes(instanceClass);

    DescribeInstanceTypesResult response;
    try {
    	response = client.describeInstanceTypes(request);
    } finally {
    	// The client is shut down even if the call throws; the exception still propagates to the
    	// caller.
    	client.shutdown();
    }
    List<InstanceTypeInfo> infos = response.getInstanceTypes();
    if (infos.size() == 1) {
    	vcpus = infos.get(0).getVCpuInfo().getDefaultVCpus();
    }
    else {
	    Logger.sysout("Invalid InstanceTypes count: " + infos.size());
    }

    for (InstanceTypeInfo info : infos) {
    	Logger.printlnf("WA750", info.getInstanceType() + "   processor: " + info.getProcessorInfo() + "  vcpu: " + 
    		info.getVCpuInfo().getDefaultVCpus() + "  validcore: " + info.getVCpuInfo().getValidCores());
    }

    last_vcpus = vcpus;
    return vcpus;
	}

	/**
	 * Describes the instance through the API for its database type (DocDB, ElastiCache, or RDS for
	 * all others) and converts the class of the first returned entry to vCPUs. It returns 0 if
	 * nothing is returned.
	 */
	public int getVcpus(String instanceName) {
		int vcpus = 0;

		if (DbInfo.dbType == DbInfo.DB_MONGO) {
			AmazonDocDBClientBuilder adcb = AmazonDocDBClientBuilder.standard();
	    if (credAssume != null) {
	    	adcb = adcb.withCredentials(credAssume);
	    }
	    if (region != null) {
	    	adcb = adcb.withRegion(region);
	    }

			AmazonDocDB client = adcb.build();
	
			DescribeDBInstancesRequest request = new DescribeDBInstancesRequest().withDBInstanceIdentifier(instanceName);
	
			DescribeDBInstancesResult response;
			try {
				response = client.describeDBInstances(request);
			} finally {
				client.shutdown();
			}
			List<DBInstance> dbInstances = response.getDBInstances();

			int idx = 0;
			for (DBInstance instance:dbInstances) {
				if (debugdetail) {
					Logger.sysout("v: idx: "+idx+", " + instance.getDBInstanceIdentifier() + ", class: " + instance.getDBInstanceClass());
				}
				Logger.sysout("v: idx: "+idx+", " + instance.getDBInstanceIdentifier() + ", class: " + instance.getDBInstanceClass());
				if (idx == 0) {
					vcpus = getInstanceTypesVcpus(instance.getDBInstanceClass());
				}
				idx++;
			}

			if (idx > 1) {
				Logger.sysout("getVcpus(): More than one instances: "+idx);
			}
		}
		else if (DbInfo.dbType == DbInfo.DB_REDIS) {
			AmazonElastiCacheClientBuilder aecb = AmazonElastiCacheClientBuilder.standard();
	    if (credAssume != null) {
	    	aecb = aecb.withCredentials(credAssume);
	    }
	    if (region != null) {
	    	aecb = aecb.withRegion(region);
	    }

			AmazonElastiCache client = aecb.build();
	
			DescribeCacheClustersRequest request = new DescribeCacheClustersRequest().withCacheClusterId(instanceName);

			DescribeCacheClustersResult response;
			try {
				response = client.describeCacheClusters(request);
			} finally {
				client.shutdown();
			}
			List<CacheCluster> cacheCluster = response.getCacheClusters();

			int idx = 0;
			for (CacheCluster instance:cacheCluster) {
				if (debugdetail) {
					Logger.sysout("getVcpus: idx: "+idx+", " + instance.getCacheClusterId() + ", class: " + instance.getCacheNodeType());
				}
				if (idx == 0) {
					vcpus = getInstanceTypesVcpus(instance.getCacheNodeType());
				}
				idx++;
			}

			if (idx > 1) {
				Logger.sysout("getVcpus(): More than one instances: "+idx);
			}
		}
		else {
	    AmazonRDSClientBuilder arcb = AmazonRDSClientBuilder.standard();
	    if (credAssume != null) {
	    	arcb = arcb.withCredentials(credAssume);
	    }
	    if (region != null) {
	    	arcb = arcb.withRegion(region);
	    }

			AmazonRDS client = arcb.build();
	
			com.amazonaws.services.rds.model.DescribeDBInstancesRequest request =
					new com.amazonaws.services.rds.model.DescribeDBInstancesRequest().withDBInstanceIdentifier(instanceName);
	
			com.amazonaws.services.rds.model.DescribeDBInstancesResult response;
			try {
				response = client.describeDBInstances(request);
			} finally {
				client.shutdown();
			}
			List<com.amazonaws.services.rds.model.DBInstance> dbInstances = response.getDBInstances();

			int idx = 0;
			for (com.amazonaws.services.rds.model.DBInstance instance:dbInstances) {
				if (debugdetail) {
					Logger.sysout("getVcpus: idx: "+idx+", " + instance.getDBInstanceIdentifier() + ", class: " + instance.getDBInstanceClass());
				}
				if (idx == 0) {
					vcpus = getInstanceTypesVcpus(instance.getDBInstanceClass());
				}
				idx++;
			}

			if (idx > 1) {
				Logger.sysout("getVcpus(): More than one instances: "+idx);
			}
		}

		return vcpus;
	}

	/**
	 * Always uses the RDS API. It concatenates the string form of each instance's exported log
	 * list, for example "[error, slowquery]", and records the cluster identifier as a side effect.
	 */
	public String getInstanceInfo(String instanceName) {
		String logs = "";
    AmazonRDSClientBuilder arcb = AmazonRDSClientBuilder.standard();
    if (credAssume != null) {
    	arcb = arcb.withCredentials(credAssume);
    }
    if (region != null) {
    	arcb = arcb.withRegion(region);
    }

		AmazonRDS client = arcb.build();

		com.amazonaws.services.rds.model.DescribeDBInstancesRequest request =
				new com.amazonaws.services.rds.model.DescribeDBInstancesRequest().withDBInstanceIdentifier(instanceName);

		com.amazonaws.services.rds.model.DescribeDBInstancesResult response = client.describeDBInstances(request);
		List<com.amazonaws.services.rds.model.DBInstance> dbInstances = response.getDBInstances();

		int idx = 0;
		for (com.amazonaws.services.rds.model.DBInstance instance:dbInstances) {
			logs += instance.getEnabledCloudwatchLogsExports(); //slowquery,audit,error,general,...
			clusterName = instance.getDBClusterIdentifier();
			Logger.sysout("CLUSTER id: " + clusterName);
			if (this.clusterName != null) this.isCluster = true;
			idx++;
		}
		if (debugdetail) {
			Logger.sysout("Enabled Logs: "+logs);
		}

		if (idx > 1) {
			Logger.sysout("getLogsExports(): More than one instances: "+idx);
		}

		return logs;
	}
	
	/**
	 * Lists RDS log files whose name contains slowLogFile and that were written since the cursor.
	 * It downloads each one and parses it with the cursor as the cut-off, then moves the cursor
	 * past the newest entry or file write time.
	 */
	public void downloadSlowLog() {
		long lastTime = 0;
		if (debugbeginend) {
			Logger.sysout("lastSlowLogTime: " + lastSlowLogTime);
		}
		AmazonRDSClientBuilder rds = AmazonRDSClientBuilder.standard();
        if (credAssume != null) {
        	rds = rds.withCredentials(credAssume);
        }
        if (region != null) {
        	rds = rds.withRegion(region);
        }

        AmazonRDS client = rds.build();
        try {
  		DescribeDBLogFilesRequest rq1 = new DescribeDBLogFilesRequest()
  				.withDBInstanceIdentifier(instanceName)
  				.withFilenameContains(slowLogFile)
  				.withFileLastWritten(lastSlowLogTime);

  		DescribeDBLogFilesResult rs1 = client.describeDBLogFiles(rq1);
  		List<DescribeDBLogFilesDetails> files = rs1.getDescribeDBLogFiles();
  		for (DescribeDBLogFilesDetails file : files) {
  			DownloadDBLogFilePortionRequest rq2 = new DownloadDBLogFilePortionRequest()
  					.withDBInstanceIdentifier(instanceName)
  					.withLogFileName(file.getLogFileName());
  			DownloadDBLogFilePortionResult rs2 = client.downloadDBLogFilePortion(rq2);
  			if (debugdetail) {
  				Logger.sysout("SLOW LOG: " + file.getLogFileName() + "  LENGTH: " + rs2.getLogFileData().length());
  			}
  			long slowTime = slowquery(rs2.getLogFileData(), lastSlowLogTime);
  			long lastWritten = file.getLastWritten();
  			if (lastTime < slowTime) lastTime = slowTime;
  			// The file's last-written time also advances the cursor, so a file without new entries
  			// is not listed again.
  			if (lastTime < lastWritten) {
  				lastTime = lastWritten;
  				if (debugbeginend) {
  					Logger.sysout("lastWritten time: " + lastWritten);
  				}
  			}
  		}
        } finally {
        	client.shutdown();
        }
  		// Example: a newest time of 5000 moves the cursor to 5001, so a file last written at 5000
  		// is not listed again.
  		if (lastSlowLogTime < lastTime) {
  			lastSlowLogTime = lastTime+1;
  		}
	}

	/**
	 * Reads events since the cursor from the slow-query log group, using the cluster or instance
	 * path. Streams are filtered by instance-name prefix. Parsing uses a cut-off of 0, so every
	 * complete entry is sent and the event start time alone keeps old events out.
	 */
	public void getLogsSlowLog() {
		AWSLogsClientBuilder logs = AWSLogsClientBuilder.standard();
    if (credAssume != null) {
    	logs = logs.withCredentials(credAssume);
    }
    if (region != null) {
    	logs = logs.withRegion(region);
    }

    AWSLogs client = logs.build();
    try {

		/* log group names:
	  	/aws/rds/instance/<dbinstance-name>/slowquery
 	 		/aws/rds/cluster/<dbcluster-name>/slowquery
 	 	*/

		long lastTime = 0;
 		String logGroupName;
 		if (isCluster) {
 			logGroupName = "/aws/rds/cluster/"+clusterName+"/slowquery";
		}
		else {
 			logGroupName = "/aws/rds/instance/"+instanceName+"/slowquery";
		}
  		DescribeLogStreamsRequest rq2 = new DescribeLogStreamsRequest()
  				.withLogGroupName(logGroupName)
  				.withLogStreamNamePrefix(instanceName);
  		
  		DescribeLogStreamsResult rs2 = client.describeLogStreams(rq2);
  		List<LogStream> logStreams = rs2.getLogStreams();

  		for (LogStream logStream : logStreams) {
  			if (debugdetail) {
  				Logger.sysout("logStreamName: " + logStream.getLogStreamName());
  			}
  			GetLogEventsRequest rq3 = new GetLogEventsRequest()
  					.withLogGroupName(logGroupName)
  					.withLogStreamName(logStream.getLogStreamName())
  					.withStartTime(lastSlowLogTime);
  			GetLogEventsResult rs3 = client.getLogEvents(rq3);
  			List<OutputLogEvent> logEvent = rs3.getEvents();
  			for (OutputLogEvent evt : logEvent) {
  				if (debugdetail) {
  					Logger.sysout("SLOW LOG: " + evt.getMessage());
  				}
  				long slowTime = slowquery(evt.getMessage(), 0);
  				if (lastTime < slowTime) lastTime = slowTime;
  				// Event timestamps are already in milliseconds, while slowquery returns seconds
  				// times 1000; both are compared on the same scale.
  				if (lastTime < evt.getTimestamp()) lastTime = evt.getTimestamp();
  			}
  		}
  		if (lastSlowLogTime < lastTime) {
  			lastSlowLogTime = lastTime+1;
  		}
    } finally {
    	client.shutdown();
    }
	}

	/**
	 * Parser state lives in static fields, so an entry split across two log chunks continues on
	 * the next call; both slow-log sources share it.
	 */
	static MySlowQuery sq = null;
	static int state = 0;

	// Time: 190225  9:48:45
	// User@Host: user[user] @  [host]  Id: 56623
	// Query_time: 1.485334  Lock_time: 0.000053 Rows_sent: 1  Rows_examined: 76785205
	// Rows_affected: 0
	// SET timestamp=1551055725;
	public static long slowquery(String log, long timeafter) {
		Scanner scanner = new Scanner(log);
		boolean shotlog = false;
		long lastTime = 0;

		// Integer division: a cut-off of 5001 ms becomes 5 seconds, so only entries with SET
		// timestamp above 5 are sent.
		timeafter = timeafter / 1000; // log time is second. from AWS

		while(scanner.hasNextLine()) {
		  String line = scanner.nextLine();
		  if (debugdetail) {
		  	Logger.sysout("LOG LINE: " + line);
		  }
 			// Runs the same line again when "again" is set, which happens when state 40 meets the
 			// header of the next entry.
 			for (;;) {
				boolean again = false;

		  	switch(state) {
		  	case 0:
		  		if (line.charAt(0) == '#') {
		  	  	if (sq == null)
		  	  		sq = new MySlowQuery();
		  	  	else
		  	  		Logger.sysout("slowquery(): sq should be NULL!");

		  			// Fixed offsets assume the "# Time: " prefix: "# Time: 190225  9:48:45" yields
		  			// "190225  9:48:45".
		  			if (line.substring(2, 7).equals("Time:")) {
		  				sq.time = line.substring(8);
		  				sq.time = sq.time.trim();
				  		if (debug2 == 1) {
				  			Logger.sysout("time: /" + sq.time + "/");
				  		}

		  				state = 10;
		  			}
		  			break;
		  		}
		  		else if (line.charAt(0) == '/' && line.contains("mysqld") && line.contains("Version:")) {
		  			if (debugdetail) {
		  				Logger.sysout("Unnecessary info");
		  			}
		  			// A line starting "Tcp port" after the banner leads to state 4, which drops
		  			// one more line. Any other line returns to state 0 without being parsed again.
		  			state = 2; //ignore next 2 lines
		  			break;
		  		}
		  		break;

				case 2:
					if (line.startsWith("Tcp port")) {
						state = 4;
					}
					else {
						state = 0;
					}
	  			if (debugdetail) {
	  				Logger.sysout("Unnecessary info2");
	  			}
					break;

				case 4:
					state = 0;
	  			if (debugdetail) {
	  				Logger.sysout("Unnecessary info3");
	  			}
					break;

		  	case 10:
	  			if (line.charAt(0) == '#' && line.substring(2, 12).equals("User@Host:")) {
	  				// # Time: 190123  6:23:07
	  				// # User@Host: user[user] @  [host]
	  				// Id: 10247342

	  				String user_host;
		  			// The text between offset 13 and "Id" is user and host, for example
		  			// "user[user] @  [host]  ". The id starts three characters past "Id". A line
		  			// without "Id" gets id 0.
		  			int nextIdx = line.indexOf("Id", 13);
		  			if (nextIdx > 13) {
		  				user_host = line.substring(13, nextIdx);
		  				sq.id = (Long.parseLong(StringUtil.trimDigit(line.substring(nextIdx+3))));
		  			}
		  			else {
		  				user_host = line.substring(13);
		  				sq.id = 0;
		  			}
		  			nextIdx = user_host.indexOf("@");
		  			// An '@' at index 2 or less is not treated as a separator, and the whole text
		  			// becomes the user.
		  			if (nextIdx > 2) {
		  				sq.user = user_host.substring(0, nextIdx);
		  				sq.host = user_host.substring(nextIdx+1);
		  			}
		  			else {
		  				sq.user = user_host;
		  				sq.host = "";
		  			}
		  			sq.user = sq.user.trim();
		  			sq.host = sq.host.trim();

		  			if (debug2 == 1) {
		  				Logger.sysout("user: /" + sq.user + "/  host: /" + sq.host+ "/  id: " + sq.id);
		  			}

						state = 20;
	  			}
		  		break;

			  case 20:
			  	// # Query_time: 2.993988  Lock_time: 0.000034 Rows_sent: 1  Rows_examined: 76791103
		  		if (line.charAt(0) == '#') {
		  			if (line.substring(2, 13).equals("Query_time:")) {
			  			int nextIdx = line.indexOf("Lock", 14);
			  			if (nextIdx > 14) {
					  		// Offsets follow the labels: the value starts at 14 after "#
					  		// Query_time:", 10 after "Lock_time:" or "Rows_sent:", and 14 after
					  		// "Rows_examined:". Float.parseFloat ignores the surrounding spaces.
					  		sq.query_time = (Float.parseFloat(line.substring(14, nextIdx)));

					  		int nextIdx2 = line.indexOf("Rows", nextIdx+10);
			  				if (nextIdx2 > nextIdx+10+1) {
					  			sq.lock_time = (Float.parseFloat(line.substring(nextIdx+10, nextIdx2)));
					  			nextIdx = nextIdx2;
					  			nextIdx2 = line.indexOf("Rows", nextIdx+10);
					  			if (nextIdx2 > nextIdx+10+1) {
						  			sq.rows_sent = (Integer.parseInt(StringUtil.trimDigit(line.substring(nextIdx+10, nextIdx2))));
						  			if (line.substring(nextIdx2, (nextIdx2+14)).equals("Rows_examined:")) { 
							  			sq.rows_examined = (Integer.parseInt(StringUtil.trimDigit(line.substring(nextIdx2+14))));
						  			}
					  			}
			  				}
			  			}
			  			else {
			  	  		sq.query_time = (Float.parseFloat(line.substring(14)));
			  			}

			  		if (debug2 == 1) {
			  			Logger.sysout("query_time: " + sq.query_time +
			  					"  lock_time: " + sq.lock_time + "  rows_sent: " + sq.rows_sent + "  rows_examined: " + sq.rows_examined);
			  		}

			  		state = 30;
		  		}
		  		else {
		  			// A Thread_id line, "# Thread_id: 24932  Schema: x  QC_hit: No", fills id,
		  			// schema and qc_hit and leaves the state at 20 until the Query_time line.
		  			if (line.substring(2, 12).equals("Thread_id:")) {
		  				// # Thread_id: 24932  Schema: <schema>  QC_hit: No
				  		int nextIdx = line.indexOf("Schema:", 15);
				  		if (nextIdx > 15) {
				  			sq.id = (Long.parseLong(StringUtil.trimDigit(line.substring(13, nextIdx))));

		  		  		int nextIdx2 = line.indexOf("QC_hit:", nextIdx+6);
			  				if (nextIdx2 > nextIdx+6) {
			  					sq.schema = (line.substring(nextIdx+7+1, nextIdx2));
				  				sq.schema = sq.schema.trim();

				  				sq.qc_hit = (line.substring(nextIdx2+7+1));
				  				sq.qc_hit = sq.qc_hit.trim();
			  				}
		  				}
		  				else {
		  					sq.id = (Long.parseLong(StringUtil.trimDigit(line.substring(13))));
		  				}
		  			}
		  		}
		  		}

		  		break;

			  case 30:
		  		if (line.charAt(0) == '#') {
				  	// Rows_affected: 0  Bytes_sent: 1159
		  			if (line.substring(2, 16).equals("Rows_affected:")) {
				  		int nextIdx = line.indexOf("Bytes_sent:", 16);
				  		if (nextIdx > 16) {
		  	  	  sq.rows_affected = (Integer.parseInt(StringUtil.trimDigit(line.substring(16, nextIdx))));
		  	  	  sq.bytes_sent = (Integer.parseInt(StringUtil.trimDigit(line.substring(nextIdx+11))));
				  		}
				  		else {
		  	  	  sq.rows_affected = (Integer.parseInt(StringUtil.trimDigit(line.substring(16))));
		  	  	  sq.bytes_sent = 0;
				  		}
		  			}
		  			else {
		  	  	  sq.rows_affected = 0;
		  	  	  sq.bytes_sent = 0;
		  			}
			  	}
		  		// use live;
			  	else if (line.startsWith("use ")) {
		  			// The trailing ';' is dropped, so "use live;" gives "live". It also updates
		  			// the static db used to tag all later packs.
		  			sq.db = line.substring(4, line.length()-1);
		  			db = sq.db;
			  	}
			  	// SET timestamp=1551579530;
			  	else if (line.startsWith("SET timestamp=")) {
		  			sq.timestamp = (Integer.parseInt(StringUtil.trimDigit(line.substring(14))));

		  			// Whether to send is decided per entry here and overwritten by the next
		  			// entry's SET timestamp line.
		  			if (sq.timestamp > timeafter) {
		  				shotlog = true;
		  			}
		  			else {
		  				shotlog = false;
		  			}
		  			if (sq.timestamp > lastTime) {
		  				lastTime = sq.timestamp;
		  			}
		  			if (debug2 == 1) {
		  				Logger.sysout("timestamp: " + sq.timestamp);
		  			}

						state = 40;
			  	}
		  		break;

		  	case 40:
		  		// A new header or banner ends the SQL. The finished entry is sent if it passed the
		  		// cut-off, sq is cleared, and the same line is reparsed in state 0.
		  		if (line.length() > 0 && (line.charAt(0) == '#' || (line.charAt(0) == '/' && line.contains("mysqld") && line.contains("Version:")))) {
		  			// start of the next entry: flush this one and reparse the line in state 0
		  			again = true;
		  			state = 0;

		  			if (shotlog) {
		  				sendSlowPack(sq);
		  				Logger.sysout("SLOW SQL: " + (sq.sql.length() < 100 ? sq.sql : sq.sql.substring(0, 99) + "..."));
		  			}
		  			sq = null;
		  			break;
		  		}

		  		// multi-line sql text
		  		if (sq.sql == null) {
		  			sq.sql = line;
		  		}
		  		else {
		  			sq.sql = sq.sql+"\n"+line;
		  		}
		  		break;

		  	}

		  	if (!again) 
		  		break;
 			}

		}
		scanner.close();

  	if (debugdetail) {
	  	Logger.sysout("End of scanner");
  	}
  	
  	// At the end of the chunk, an entry that has passed its SET timestamp line and the cut-off is
  	// sent with the SQL gathered so far.
  	if (sq != null && shotlog) {
  		sendSlowPack(sq);
			Logger.sysout("SLOW SQL: " + (sq.sql.length() < 100 ? sq.sql : sq.sql.substring(0, 99) + "..."));
			sq = null;
  	}

  	// An entry left in state 40 is dropped rather than carried over; only entries stopped in
  	// earlier states continue in the next call.
  	if (state == 40) {
  		state = 0;
  		sq = null;
  	}
  	// Seconds to milliseconds for the callers' cursors: 1551579530 becomes 1551579530000.
  	return lastTime * 1000;
	}

	/**
	 * Sends one entry twice: as a one-row slow-query pack and as a tag-count pack in category
	 * db_mysql_slowquery. Both are stamped with the entry's SET timestamp.
	 */
	public static void sendSlowPack(MySlowQuery sq) {
  	IntMapValue row = new IntMapValue();
   	List<IntMapValue> rows_sl = new ArrayList<>();
    row.put(XosMySlowQueryPack.start_time, sq.time);
    row.put(XosMySlowQueryPack.user, sq.user);
    row.put(XosMySlowQueryPack.host, sq.host);
    row.put(XosMySlowQueryPack.id, sq.id);
    row.put(XosMySlowQueryPack.schema, sq.schema);
    row.put(XosMySlowQueryPack.qc_hit, sq.qc_hit);
    row.put(XosMySlowQueryPack.query_time, sq.query_time);
    row.put(XosMySlowQueryPack.lock_time, sq.lock_time);
    row.put(XosMySlowQueryPack.rows_sent, sq.rows_sent);
    row.put(XosMySlowQueryPack.rows_examined, sq.rows_examined);
    row.put(XosMySlowQueryPack.rows_affected, sq.rows_affected);
    row.put(XosMySlowQueryPack.bytes_sent, sq.bytes_sent);
    row.put(XosMySlowQueryPack.timestamp, sq.timestamp);
    row.put(XosMySlowQueryPack.sql, sq.sql);
    if (debugdetail) {
	   	 Logger.sysout(""+sq.time+", "+sq.user+", "+sq.host+", "+sq.id+", "+sq.schema+", "+sq.qc_hit
	   			+", "+sq.query_time+", "+sq.lock_time+", "+sq.rows_sent+", "+sq.rows_examined+", "+sq.rows_affected+", "+sq.bytes_sent+", "+sq.timestamp+", "+sq.sql);
    }

    rows_sl.add(row);
    XosMySlowQueryPack mySlowQueryPack = new XosMySlowQueryPack();
    // The 1000L keeps the product in long; an int product of epoch seconds and 1000 would
    // overflow.
    mySlowQueryPack.time = sq.timestamp * 1000L;
    mySlowQueryPack.add(rows_sl);

    DataPackSender.send(mySlowQueryPack);

    TagCountPack tc = new TagCountPack();
    tc.putTag("oname", DbInfo.oname);
    tc.category = "db_mysql_slowquery";
    tc.putTag("_no_5m_hour_", "");
    tc.time = sq.timestamp * 1000L;
    tc.put("start_time", sq.time);
    tc.put("id", sq.id);
    tc.put("user", sq.user);
    tc.put("host", sq.host);
    tc.put("schema", sq.schema);
    tc.put("qc_hit", sq.qc_hit);
    tc.put("query_time", sq.query_time);
    tc.put("lock_time", sq.lock_time);
    tc.put("rows_sent", sq.rows_sent);
    tc.put("rows_examined", sq.rows_examined);
    tc.put("rows_affected", sq.rows_affected);
    tc.put("bytes_sent", sq.bytes_sent);
    tc.put("timestamp", sq.timestamp);
    tc.put("sql", sq.sql);
    tc.putTag("db", db);
    DataPackSender.send(tc);
	}

	/**
	 * Paging markers, newest first. lastMarker is the marker from the latest listing, null when
	 * that page was the last or no listing was done.
	 */
	static List<String> listMarker = new LinkedList<>();
	static String lastMarker = null;

	/**
	 * Direction 1 lists the next page, -1 the previous page, and anything else the first page, 50
	 * files per page. The result holds bit 0x1 for the first page and 0x10 for the last page, so a
	 * single-page listing gives 0x11.
	 */
	public static int logList(String instanceName, int direction, String filter, MapValue m) {
    AmazonRDSClientBuilder rds = AmazonRDSClientBuilder.standard();
    if (credAssume != null) {
    	rds = rds.withCredentials(credAssume);
    }
    if (region != null) {
    	rds = rds.withRegion(region);
    }

    AmazonRDS client = rds.build();
		DescribeDBLogFilesRequest request = new DescribeDBLogFilesRequest()
				.withDBInstanceIdentifier(instanceName)
				.withMaxRecords(50);

		if (filter != null && !filter.isEmpty()) {
			request = request.withFilenameContains(filter);
		}

		int topBottom = 0;

		if (direction == 1) { // forward
			if (lastMarker != null) {
				request = request.withMarker(lastMarker);
			}
			else {
				listMarker.clear();
				topBottom = 1;
			}
		}
		else if (direction == -1) { // backward
			// On the last page, after pages 1 to 3 the list is [m2, m1]. Dropping one entry leaves
			// m1, which requests page 2.
			if (lastMarker == null) {
				if (listMarker.size() >= 2) {
					listMarker.remove(0);
					request = request.withMarker(listMarker.get(0));
				}
				else {
					listMarker.clear();
					topBottom = 1;
				}
			}
			else {
				// After pages 1 to 3 with a next marker, the list is [m3, m2, m1]. Dropping two
				// entries leaves m1, which requests page 2; with fewer markers the first page is
				// shown.
				if (listMarker.size() >= 3) {
					listMarker.remove(0);
					listMarker.remove(0);
					request = request.withMarker(listMarker.get(0));
				}
				else {
					listMarker.clear();
					topBottom = 1;
				}
			}
		}
		else {
			listMarker.clear();
			topBottom = 1;
		}

		DescribeDBLogFilesResult result = client.describeDBLogFiles(request);
		List<DescribeDBLogFilesDetails> logFiles = result.getDescribeDBLogFiles();
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyMMdd HH:mm:ss");
		// Replaced on every listing, which limits requestGetFile to the names of the current page.
		filenameList = new ListValue();
		filesizeList = new ListValue();

		for (DescribeDBLogFilesDetails f : logFiles) {
			sdfDate.format(f.getLastWritten());
			filenameList.add(f.getLogFileName());
			filesizeList.add(f.getSize().longValue());
		}

		int fileCnt = filenameList.size();
		if (fileCnt > 0) {
			ListValue listFilename = m.getList("filename");
			ListValue listFilesize = m.getList("filesize");
			// Both lists are recreated when either one is missing, keeping names and sizes
			// index-aligned.
			if (listFilename == null || listFilesize == null) {
				listFilename = m.newList("filename");
				listFilesize = m.newList("filesize");
			}
			for (int i = 0; i < fileCnt; i++) {
				String fileName = filenameList.get(i).toString();
				long fileSize = filesizeList.getLong(i);
				listFilename.add(fileName);
				listFilesize.add(fileSize);
				Logger.sysout("fileview (list): "+fileName+" : "+fileSize);
			}
		}

		String nextToken = result.getMarker();
		if (nextToken != null) {
			Logger.sysout("NextToken: "+nextToken);
			listMarker.add(0, nextToken);
		}
		else {
			// No marker means this page ends the listing.
			topBottom |= 0x10;
		}
		lastMarker = nextToken;
		m.put("topBottom", topBottom);

		return topBottom;
	}

	/**
	 * Lists log files for the configured instance and returns them in the request's response pack
	 * under "result".
	 */
	public static void requestGetFileList(ParamPack p, int direction, String filter) {
		Logger.sysout("---------------------------------- requestGetCloudWatchFileList -------------------");

		MapValue m = new MapValue();

		logList(instanceName, direction, filter, m);
		
		p.put("result", m);
		DataPackSender.sendResponseHide(p.reponse());
	}

	/**
	 * Downloads the named file only if it appeared in the latest listing; an unknown name or an
	 * empty listing produces no response.
	 */
	public static void requestGetFile(ParamPack p, String filename) {
		int fileCnt = filenameList == null ? 0 : filenameList.size();
		boolean fileOk = false;
		if (fileCnt > 0) {
			for (int i = 0; i < fileCnt; i++) {
				if (filename.equals(filenameList.get(i).toString())) {
					fileOk = true;
					break;
				}
			}
			if (fileOk) {
				MapValue m = new MapValue();
				logView(instanceName, filename, m, filename);
				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());
			}
		}
	}

	/**
	 * Downloads a single portion of the log file and returns its text under "content"; only the
	 * first 100 characters are logged.
	 */
	public static void logView(String instanceName, String fileName, MapValue m, String filename) {
    AmazonRDSClientBuilder rds = AmazonRDSClientBuilder.standard();
    if (credAssume != null) {
    	rds = rds.withCredentials(credAssume);
    }
    if (region != null) {
    	rds = rds.withRegion(region);
    }

    AmazonRDS client = rds.build();
    DownloadDBLogFilePortionRequest request = new DownloadDBLogFilePortionRequest()
    		.withDBInstanceIdentifier(instanceName)
    		.withLogFileName(fileName);

		DownloadDBLogFilePortionResult result;
	  result = client.downloadDBLogFilePortion(request);

	  int n = result.getLogFileData().length();
	  String content = result.getLogFileData();
	  m.put("content", content);
	  Logger.sysout("fileview: contents: "+ content.substring(0, n > 100 ? 100 : n));
	}

	/**
	 * Zeroing both times makes the next process() call run a metric round and send the counter
	 * names and units again.
	 */
	@Override
	public void init() {
		last_check = 0;
		last_date = 0;
	}

	@Override
	public void process(long time) {
		boolean doShot = true;
		// The extra 1000 ms lets a round start slightly early: with an interval of 60, it runs
		// once 59 seconds have passed.
		if (time - (last_check) + 1000 >= (cloud_watch_interval * 1000L)) {
			last_check = time;
			// Back-off trace: skipCnt 1 lets every interval try again, and skipCnt 3 skips two
			// intervals and runs on the third. With 10 failures every 10th interval runs, and with
			// 20 every 60th.
			if (skipCnt > 0) {
				if (failCnt == 0) {
					skipCnt = 0; // success. reset skip
				}
				else {
					skipCnt--;
					if (skipCnt == 0) {
						doShot = true;
						if (failCnt >= 20) {
							skipCnt = 60; // skip next 60 runs if failCnt >= 20
						}
						else if (failCnt >= 10) {
							skipCnt = 10; // skip next 10 runs if failCnt >= 10
						}
						else if (failCnt >= 3) {
							skipCnt = 3; // skip next 3 runs if failCnt >= 3
						}
						else {
							skipCnt = 1; // skip next run
						}
					}
					else {
						doShot = false;
						Logger.sysout("skip cloudwatch. failCnt: "+failCnt+"  skipCnt: "+skipCnt);
					}
				}
			}

			if (cntMetrics > 0 && doShot) {
				IntMapValue row;
				row = new IntMapValue();
		    DbCloudWatchPack cwPack = new DbCloudWatchPack();
				cwPack.time = time;
				if (debugbeginend) {
					if (debugtiming) {
						// In the one-minute timing mode, 20 rounds are timed, and on the 21st all
						// debug output is turned off.
						if (debugtimingperiod > 0 && debugtimingperiod++ > 20) {
							debugbeginend = false;
							debugdetail = false;
							debugtiming = false;
						}
						else {
							timeElapse = System.currentTimeMillis();
							Logger.printlnf("WA910", "Cloudwatch begin");
						}
					}
					else {
						Logger.printlnf("WA910", "Cloudwatch begin");
					}
				}
				try {
					// An exception from any metric ends the loop for this round; the rows already
					// added are still sent below.
					for (int i=0; i < cntMetrics; i++) {
			    	// Skipped metrics are counted up here instead of queried; see arrInvalid for
			    	// the values.
			    	if (arrInvalid[i] > 10) { // metric is disabled
			    		if (arrInvalid[i] < 1000000) {
			    	    if (arrInvalid[i] > 60000) { // retry after about 60 runs (+1000 per run)
			    	    	// Re-enables a metric 25 times; on the 26th attempt it is set to
			    	    	// 1000000 and never queried again.
			    	    	if (arrInvalidRetry[i]++ > 24) {
			    	    		arrInvalid[i] = 1000000; // disable
			    					Logger.sysout("cloudwatch metric " + arrMetrics[i].metric + " DISABLED!");
			    	    	}
			    	    	else {
			    	    		arrInvalid[i] = 0; // enable
			    	    	}
			    	    }
			    	    else {
			    	    	arrInvalid[i] += 1000;
			    	    }
			    		}
			    	}
			    	else {
			        if (getMetricStatistic(i, time)) {
								row = new IntMapValue();
								row.put(DbCloudWatchPack.cw_time, arrMetrics[i].time);
								row.put(DbCloudWatchPack.cw_metric, arrMetrics[i].metric);
								row.put(DbCloudWatchPack.cw_value, arrMetrics[i].value);
								row.put(DbCloudWatchPack.cw_unit, arrMetrics[i].unit);
				    		cwPack.add("", row);
			        }
			    	}
			    }
					failCnt = 0; // success
				} catch (Exception e) {
					// Only the first failure sets skipCnt; later failures raise failCnt, which
					// sets the skip length the next time skipCnt reaches zero.
					failCnt++;
					if (failCnt == 1) {
						skipCnt = 1;
					}
					Logger.sysout("getMetricStatistic failed (cnt: " + failCnt + "): " + e);
				}
				if (debugbeginend) {
					if (debugtiming) {
						timeElapse = System.currentTimeMillis() - timeElapse;
					}
					Logger.printlnf("WA911", "Cloudwatch end" +  (debugtiming ? ":  elapse: "+timeElapse : ""));
				}

				// Sent even when empty or after a failure.
				DataPackSender.send(cwPack);

				// Epoch days in UTC: metric names and units are registered once per day, and again
				// after init().
				long today = time/86400000L;
				if (last_date != today) {
					last_date = today;
					for (int i=0; i < cntMetrics; i++) {
			    	sendCounter(arrMetrics[i].metricHash, arrMetrics[i].metric, arrMetrics[i].unit);
					}
				}
			}

			if (slowLogOn) {
				// The 5-second allowance works like the metric gate. Because this sits inside the
				// metric interval gate, polling never happens more often than
				// cloud_watch_interval.
				if (time - (lastSlowCheck) + 5000 >= (slowLogInterval)) {
					lastSlowCheck = time;
					if (debugbeginend) {
						Logger.printlnf("WA910", "Cloudwatch " + (slowLogsEnabled ? "getLogs" : "download") + "SlowLog begin");
						if (debugtiming) timeElapse = System.currentTimeMillis();
					}
					if (slowLogsEnabled) {
						getLogsSlowLog();
					}
					else {
						downloadSlowLog();
					}
					if (debugbeginend) {
						if (debugtiming) {
							timeElapse = System.currentTimeMillis() - timeElapse;
						}
						Logger.printlnf("WA911", "Cloudwatch " + (slowLogsEnabled ? "getLogs" : "download") + "SlowLog end" +  (debugtiming ? ":  elapse: "+timeElapse : ""));
					}
				}
			}

			// last_hour starts at 0, so the first round always looks up the vCPU count; a result
			// of 0 leaves DbInfo unchanged.
			long nowHour = time/3600000L;
			if (last_hour != nowHour) {
				last_hour = nowHour;
				int cpuCores = getVcpus(instanceName);
				if (cpuCores != 0) {
					DbInfo.cpuCores = cpuCores;
					DbInfo.cpuCoresBy = 4;
				}
			}

	    // Renews when less than 200 seconds remain. The CloudWatch client is rebuilt because it
	    // holds the old credential provider.
	    if (assumeExpire > 0 && assumeExpire - time < 200000) {
	    	awsAssumeRole();
	      cloudwatch = awsGetCloudWatch();
	    }
		}
		else if (cntMetrics == 0) {
			Logger.sysout("CloudWatch metricSet not set. cntMetrics == 0.");
		}
	}
	
	/**
	 * Registers the metric name under its hash; the unit is null until the metric's first
	 * datapoint arrives, and then it is skipped.
	 */
	public void sendCounter(int key, String name, String unit) {
		DataTextAgent.DB_COUNTER_NAME.add(key, name);
		if (unit != null)
			DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
	}
}
