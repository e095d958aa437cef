package valvadex.stub;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the AWS services the agent calls, which can't be had here. The SDK is the real one:
 * stubs/aws/com/amazonaws/partitions/override/endpoints.json, put on the agent's class path, points
 * region local-1 at https://127.0.0.1:14443, where this server answers, over TLS with a key it makes
 * at start (the agent runs with -Dcom.amazonaws.sdk.disableCertChecking=true), from this machine:
 * CloudWatch ListMetrics/GetMetricStatistics (rpc-v2-cbor) with figures it samples every second from
 * /proc (the connection counts of an instance are the established sockets on its port); RDS and DocDB
 * DescribeDBInstances, DescribeDBClusters, DescribeDBLogFiles, DownloadDBLogFilePortion and ElastiCache
 * DescribeCacheClusters from the instances and clusters of its settings (an instance is "available"
 * while its port takes connections); EC2 DescribeInstanceTypes with this machine's processors; the log
 * files under logs/INSTANCE/ (LogFileName "slowquery/x.log"), which CloudWatch Logs serves too,
 * one event per entry, for the types an instance exports (DescribeLogStreams/GetLogEvents).
 * Every request must carry a valid SigV4 signature of access_key/secret_key or of credentials that
 * STS AssumeRole issued for role (they expire after role_seconds). The settings file is read again
 * when it changes:
 *   access_key=... secret_key=... role=arn:aws:iam::000000000000:role/NAME role_seconds=3600 logs=DIR
 *   instance.ID=HOST:PORT CLASS ENGINE [EXPORTS,...]   cluster.ID=INSTANCE,INSTANCE
 * Usage: Aws SETTINGS
 */
public class Aws implements HttpHandler, Runnable {
	static final ObjectMapper JSON = new ObjectMapper(), CBOR = new ObjectMapper(new CBORFactory());
	static final Pattern AUTH = Pattern.compile("Credential=([^/]+)/([^,]+), *SignedHeaders=([^,]+), *Signature=(\\w+)");
	static final String RDS_METRICS = "CPUUtilization FreeableMemory SwapUsage FreeStorageSpace DatabaseConnections", CACHE_METRICS = "CPUUtilization FreeableMemory SwapUsage CurrConnections";

	final File file;
	static final int PORT = 14443;
	Properties settings = new Properties();
	long settingsTime = -1;
	/** key id -> secret, session token, expiry (ms) of the credentials AssumeRole issued */
	final Map<String, String[]> issued = new ConcurrentHashMap<String, String[]>();
	/** {time ms, Map figure -> value}, one a second for the last two hours */
	final List<Object[]> samples = new ArrayList<Object[]>();
	/** "Operation keyId status" of each request, in order */
	public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	HttpsServer server;

	public static void main(String[] args) throws Exception {
		new Aws(new File(args[0])).start();
	}

	public Aws(File settings) {
		file = settings;
	}

	public void start() throws Exception {
		settings();
		File ks = File.createTempFile("aws-standin", ".p12");
		ks.delete();
		char[] pw = "standin".toCharArray();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "aws", "-keyalg",
				"EC", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "30", "-storetype", "PKCS12", "-keystore",
				ks.getPath(), "-storepass", "standin").inheritIO().start();
		if (p.waitFor() != 0)
			throw new IOException("keytool failed");
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(ks)) {
			store.load(in, pw);
		}
		ks.delete();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, pw);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool());
		Thread t = new Thread(this, "aws sampler");
		t.setDaemon(true);
		t.start();
		server.start();
		System.out.println("AWS stand-in on https://127.0.0.1:" + PORT + ", settings " + file);
	}

	synchronized Properties settings() throws IOException {
		if (file.lastModified() != settingsTime) {
			settingsTime = file.lastModified();
			Properties p = new Properties();
			try (InputStream in = new FileInputStream(file)) {
				p.load(in);
			}
			settings = p;
		}
		return settings;
	}

	/** HOST, PORT, CLASS, ENGINE, EXPORTS of an instance of the settings, null if none */
	String[] instance(String id) throws IOException {
		String v = settings().getProperty("instance." + id);
		return v == null ? null : (v.trim() + " -").replaceFirst(":", " ").split("\\s+");
	}

	List<String> ids(String prefix) throws IOException {
		List<String> ids = new ArrayList<String>();
		for (String k : settings().stringPropertyNames())
			if (k.startsWith(prefix))
				ids.add(k.substring(prefix.length()));
		Collections.sort(ids);
		return ids;
	}

	List<String> members(String cluster) throws IOException {
		String v = settings().getProperty("cluster." + cluster, "").trim();
		return v.isEmpty() ? new ArrayList<String>() : Arrays.asList(v.split("\\s*,\\s*"));
	}

	static boolean cache(String[] inst) {
		return inst[3].equals("redis") || inst[3].equals("memcached");
	}

	// ---- the machine's figures

	public void run() {
		long[] last = null;
		while (true) {
			try {
				Map<String, Double> s = new HashMap<String, Double>();
				Map<String, Long> mem = new HashMap<String, Long>();
				for (String l : Files.readAllLines(new File("/proc/meminfo").toPath())) {
					String[] f = l.split("[:\\s]+");
					mem.put(f[0], Long.parseLong(f[1]) * 1024);
				}
				s.put("FreeableMemory", (double) mem.get("MemAvailable"));
				s.put("SwapUsage", (double) (mem.get("SwapTotal") - mem.get("SwapFree")));
				s.put("FreeStorageSpace", (double) new File("/").getUsableSpace());
				String[] cpu = Files.readAllLines(new File("/proc/stat").toPath()).get(0).trim().split("\\s+");
				long[] cur = { 0, Long.parseLong(cpu[4]) + Long.parseLong(cpu[5]) };
				for (int i = 1; i < cpu.length && i < 9; i++)
					cur[0] += Long.parseLong(cpu[i]);
				if (last != null)
					s.put("CPUUtilization", 100.0 - 100.0 * (cur[1] - last[1]) / Math.max(1, cur[0] - last[0]));
				last = cur;
				for (String id : ids("instance.")) {
					double n = 0;
					String port = String.format(":%04X", Integer.parseInt(instance(id)[1]));
					for (String f : new String[] { "/proc/net/tcp", "/proc/net/tcp6" })
						for (String l : Files.readAllLines(new File(f).toPath())) {
							String[] c = l.trim().split("\\s+");
							n += c[1].endsWith(port) && c[3].equals("01") ? 1 : 0;
						}
					s.put("conn:" + id, n);
				}
				long now = System.currentTimeMillis();
				synchronized (samples) {
					samples.add(new Object[] { now, s });
					while (now - (Long) samples.get(0)[0] > 7200000)
						samples.remove(0);
				}
				Thread.sleep(1000);
			} catch (Exception e) {
				System.out.println("sampler: " + e);
				return;
			}
		}
	}

	// ---- requests

	static class Fault extends Exception {
		final int status;
		final String code;

		Fault(int status, String code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	public void handle(HttpExchange x) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		InputStream in = x.getRequestBody();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;)
			buf.write(b, 0, n);
		byte[] body = buf.toByteArray();
		String target = x.getRequestHeaders().getFirst("X-Amz-Target"), path = x.getRequestURI().getPath();
		Matcher auth = AUTH.matcher("" + x.getRequestHeaders().getFirst("Authorization"));
		boolean hasAuth = auth.find();
		String kind = target != null ? "json" : path.contains("/operation/") ? "cbor" : hasAuth && auth.group(2).contains("/ec2/") ? "ec2" : "xml";
		String op = "?", key = hasAuth ? auth.group(1) : "-", id = Long.toHexString(new SecureRandom().nextLong());
		Object out;
		int status = 200;
		try {
			ObjectNode p;
			if (kind.equals("json") || kind.equals("cbor")) {
				op = kind.equals("json") ? target.substring(target.indexOf('.') + 1) : path.substring(path.lastIndexOf('/') + 1);
				p = body.length == 0 ? JSON.createObjectNode() : (ObjectNode) (kind.equals("json") ? JSON : CBOR).readTree(body);
			} else {
				p = JSON.createObjectNode();
				for (String kv : new String(body, UTF_8).split("&"))
					if (kv.contains("="))
						p.put(URLDecoder.decode(kv.substring(0, kv.indexOf('=')), "UTF-8"), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), "UTF-8"));
				op = p.path("Action").asText();
			}
			if (!hasAuth)
				throw new Fault(403, "MissingAuthenticationToken", "Request is missing Authentication Token");
			check(x, body, auth);
			out = answer(op, p);
		} catch (Fault f) {
			status = f.status;
			out = error(kind, f, id);
		} catch (Exception e) {
			status = 500;
			out = error(kind, new Fault(500, "InternalFailure", "" + e), id);
		}
		calls.add(op + " " + key + " " + status);
		System.out.println(new Date() + " " + op + " " + key + " -> " + status + (status == 200 ? "" : " " + out));
		byte[] bytes;
		if (out instanceof String) {
			String xml = (String) out;
			if (status == 200)
				xml = "<" + op + "Response>" + (kind.equals("ec2") ? "<requestId>" + id + "</requestId>" + xml
						: "<" + op + "Result>" + xml + "</" + op + "Result><ResponseMetadata><RequestId>" + id
								+ "</RequestId></ResponseMetadata>") + "</" + op + "Response>";
			bytes = xml.getBytes(UTF_8);
			x.getResponseHeaders().set("Content-Type", "text/xml");
		} else {
			bytes = (kind.equals("json") ? JSON : CBOR).writeValueAsBytes(out);
			x.getResponseHeaders().set("Content-Type", kind.equals("json") ? "application/x-amz-json-1.1" : "application/cbor");
			if (kind.equals("cbor"))
				x.getResponseHeaders().set("smithy-protocol", "rpc-v2-cbor");
		}
		x.getResponseHeaders().set("x-amzn-RequestId", id);
		x.sendResponseHeaders(status, bytes.length);
		OutputStream o = x.getResponseBody();
		o.write(bytes);
		o.close();
	}

	static Object error(String kind, Fault f, String id) {
		if (kind.equals("json") || kind.equals("cbor"))
			return JSON.createObjectNode().put("__type", f.code).put("message", f.getMessage());
		String e = e("Code", f.code) + e("Message", esc(f.getMessage()));
		return kind.equals("ec2") ? "<Response><Errors><Error>" + e + "</Error></Errors><RequestID>" + id + "</RequestID></Response>"
				: "<ErrorResponse><Error><Type>Sender</Type>" + e + "</Error><RequestId>" + id + "</RequestId></ErrorResponse>";
	}

	/** SigV4: the key must be known (or issued, with its token, and not expired) and the signature its own. */
	void check(HttpExchange x, byte[] body, Matcher auth) throws Exception {
		// Only the key, its session token and expiry, and the signature are checked; unlike AWS,
		// this stub does not compare X-Amz-Date with its own clock.
		String keyId = auth.group(1), secret;
		String[] temp = issued.get(keyId);
		if (keyId.equals(settings().getProperty("access_key")))
			secret = settings().getProperty("secret_key", "");
		else if (temp != null && temp[1].equals(x.getRequestHeaders().getFirst("X-Amz-Security-Token"))) {
			if (System.currentTimeMillis() > Long.parseLong(temp[2]))
				throw new Fault(403, "ExpiredToken", "The security token included in the request is expired");
			secret = temp[0];
		} else
			throw new Fault(403, "InvalidClientTokenId", "The security token included in the request is invalid.");
		StringBuilder c = new StringBuilder(x.getRequestMethod()).append('\n').append(x.getRequestURI().getRawPath()).append('\n');
		String q = x.getRequestURI().getRawQuery();
		if (q != null) {
			String[] ps = q.split("&");
			Arrays.sort(ps);
			c.append(String.join("&", ps));
		}
		c.append('\n');
		for (String h : auth.group(3).split(";"))
			c.append(h).append(':').append(("" + x.getRequestHeaders().getFirst(h)).trim().replaceAll("\\s+", " ")).append('\n');
		c.append('\n').append(auth.group(3)).append('\n').append(hex(MessageDigest.getInstance("SHA-256").digest(body)));
		String toSign = "AWS4-HMAC-SHA256\n" + x.getRequestHeaders().getFirst("X-Amz-Date") + "\n" + auth.group(2) + "\n"
				+ hex(MessageDigest.getInstance("SHA-256").digest(c.toString().getBytes(UTF_8)));
		byte[] k = ("AWS4" + secret).getBytes(UTF_8);
		for (String part : auth.group(2).split("/"))
			k = hmac(k, part);
		if (!hex(hmac(k, toSign)).equals(auth.group(4)))
			throw new Fault(403, "SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided.");
	}

	static byte[] hmac(byte[] key, String s) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		return mac.doFinal(s.getBytes(UTF_8));
	}

	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02x", x));
		return s.toString();
	}

	static String e(String tag, Object v) {
		return "<" + tag + ">" + v + "</" + tag + ">";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String random(String chars, int n) {
		SecureRandom r = new SecureRandom();
		StringBuilder s = new StringBuilder();
		while (s.length() < n)
			s.append(chars.charAt(r.nextInt(chars.length())));
		return s.toString();
	}

	Object answer(String op, ObjectNode p) throws Exception {
		String id;
		StringBuilder s = new StringBuilder();
		switch (op) {
		case "AssumeRole": {
			String role = settings().getProperty("role", "");
			if (!p.path("RoleArn").asText().equals(role))
				throw new Fault(403, "AccessDenied", "Not authorized to perform sts:AssumeRole on " + p.path("RoleArn").asText());
			String keyId = "ASIA" + random("ABCDEFGHIJKLMNOPQRSTUVWXYZ234567", 16), secret = random("abcdefghijklmnopqrstuvwxyzABCDEFGHIJ0123456789/+", 40);
			// The lifetime always comes from role_seconds; unlike STS, this stub ignores any
			// DurationSeconds the request gives.
			long expiry = System.currentTimeMillis() + 1000L * Integer.parseInt(settings().getProperty("role_seconds", "3600").trim());
			String token = random("abcdefghijklmnopqrstuvwxyzABCDEFGHIJ0123456789", 64);
			issued.put(keyId, new String[] { secret, token, "" + expiry });
			SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			iso.setTimeZone(TimeZone.getTimeZone("UTC"));
			return e("Credentials", e("AccessKeyId", keyId) + e("SecretAccessKey", secret) + e("SessionToken", token) + e("Expiration", iso.format(expiry)))
					+ e("AssumedRoleUser", e("AssumedRoleId", keyId + ":" + p.path("RoleSessionName").asText())
							+ e("Arn", role.replace(":iam:", ":sts:").replace(":role/", ":assumed-role/") + "/" + p.path("RoleSessionName").asText()));
		}
		case "DescribeDBInstances":
		case "DescribeCacheClusters": {
			boolean caches = op.equals("DescribeCacheClusters");
			id = p.path(caches ? "CacheClusterId" : "DBInstanceIdentifier").asText("");
			for (String i : id.isEmpty() ? ids("instance.") : Arrays.asList(id)) {
				String[] in = instance(i);
				if (in == null || cache(in) != caches)
					continue;
				// Status is only available or stopped, decided by a 300 ms connect to the
				// endpoint, whereas RDS and ElastiCache report many more states.
				String status = "stopped";
				try (Socket probe = new Socket()) {
					probe.connect(new InetSocketAddress(in[0], Integer.parseInt(in[1])), 300);
					status = "available";
				} catch (IOException e) {
				}
				if (caches) {
					s.append(e("CacheCluster", e("CacheClusterId", i) + e("CacheNodeType", in[2]) + e("Engine", in[3]) + e("CacheClusterStatus", status)
							+ e("ConfigurationEndpoint", e("Address", in[0]) + e("Port", in[1]))));
					continue;
				}
				String cluster = "", exports = "";
				for (String c : ids("cluster."))
					if (members(c).contains(i))
						cluster = e("DBClusterIdentifier", c);
				for (String x : in[4].equals("-") ? new String[0] : in[4].split(","))
					exports += e("member", x);
				s.append(e("DBInstance", e("DBInstanceIdentifier", i) + e("DBInstanceClass", in[2]) + e("Engine", in[3]) + e("DBInstanceStatus", status)
						+ e("Endpoint", e("Address", in[0]) + e("Port", in[1])) + cluster + e("EnabledCloudwatchLogsExports", exports)));
			}
			if (!id.isEmpty() && s.length() == 0)
				throw caches ? new Fault(404, "CacheClusterNotFound", "CacheCluster " + id + " not found.")
						: new Fault(404, "DBInstanceNotFound", "DBInstance " + id + " not found.");
			return caches ? e("CacheClusters", s) : e("DBInstances", s);
		}
		case "DescribeDBClusters": {
			id = p.path("DBClusterIdentifier").asText("");
			for (String c : id.isEmpty() ? ids("cluster.") : Arrays.asList(id)) {
				if (settings().getProperty("cluster." + c) == null)
					throw new Fault(404, "DBClusterNotFoundFault", "DBCluster " + c + " not found.");
				// The first member listed is always the writer and every cluster is available
				// whatever its members' state, unlike RDS, which reports each.
				String m = "";
				for (String i : members(c))
					m += e("DBClusterMember", e("DBInstanceIdentifier", i) + e("IsClusterWriter", m.isEmpty()));
				s.append(e("DBCluster", e("DBClusterIdentifier", c) + e("Status", "available") + e("DBClusterMembers", m)));
			}
			return e("DBClusters", s);
		}
		case "DescribeDBLogFiles": {
			List<Path> files = logFiles(p.path("DBInstanceIdentifier").asText());
			String contains = p.path("FilenameContains").asText("");
			long since = p.path("FileLastWritten").asLong(0);
			int from = p.path("Marker").asInt(0), max = p.path("MaxRecords").asInt(100), n = 0;
			for (Path f : files) {
				String name = rel(p, f);
				if (!name.contains(contains) || f.toFile().lastModified() < since || n++ < from || n > from + max)
					continue;
				s.append(e("DescribeDBLogFilesDetails", e("LogFileName", esc(name)) + e("LastWritten", f.toFile().lastModified()) + e("Size", f.toFile().length())));
			}
			return e("DescribeDBLogFiles", s) + (n > from + max ? e("Marker", from + max) : "");
		}
		case "DownloadDBLogFilePortion": {
			// The whole file comes back in one piece with AdditionalDataPending false, and Marker
			// and NumberOfLines are ignored, whereas RDS returns a portion and a marker for the
			// rest.
			for (Path f : logFiles(p.path("DBInstanceIdentifier").asText()))
				if (rel(p, f).equals(p.path("LogFileName").asText()))
					return e("LogFileData", esc(new String(Files.readAllBytes(f), UTF_8))) + e("AdditionalDataPending", false);
			throw new Fault(404, "DBLogFileNotFoundFault", "DBLogFile " + p.path("LogFileName").asText() + " not found.");
		}
		case "DescribeInstanceTypes": {
			List<String> known = new ArrayList<String>();
			for (String i : ids("instance."))
				known.add(instance(i)[2].replaceFirst("^(db|cache)\\.", ""));
			for (int i = 1; p.has("InstanceType." + i); i++) {
				String t = p.path("InstanceType." + i).asText();
				if (!known.contains(t))
					throw new Fault(400, "InvalidInstanceType", "The following supplied instance types do not exist: [" + t + "]");
				int cpus = Runtime.getRuntime().availableProcessors();
				// Every requested type gets this machine's processor count as both vCPUs and
				// cores, with one thread per core, unlike EC2's per-type figures.
				s.append(e("item", e("instanceType", t) + e("vCpuInfo", e("defaultVCpus", cpus) + e("defaultCores", cpus) + e("defaultThreadsPerCore", 1))));
			}
			return e("instanceTypeSet", s);
		}
		case "ListMetrics":
		case "GetMetricStatistics": {
			String ns = p.path("Namespace").asText(), metric = p.path("MetricName").asText();
			// Only the first dimension is looked at, whereas CloudWatch matches metrics on all the
			// dimensions given.
			JsonNode dim = p.path("Dimensions").path(0);
			String[] in = instance(id = dim.path("Value").asText());
			boolean caches = ns.equals("AWS/ElastiCache");
			List<String> names = Arrays.asList((caches ? CACHE_METRICS : RDS_METRICS).split(" "));
			if (in == null || cache(in) != caches || !dim.path("Name").asText().equals(caches ? "CacheClusterId" : "DBInstanceIdentifier"))
				names = new ArrayList<String>();
			ObjectNode r = JSON.createObjectNode();
			if (op.equals("ListMetrics")) {
				ArrayNode ms = r.putArray("Metrics");
				for (String m : names)
					ms.addObject().put("Namespace", ns).put("MetricName", m).putArray("Dimensions").add(dim);
				return r;
			}
			ArrayNode dps = r.put("Label", metric).putArray("Datapoints");
			if (!names.contains(metric))
				return r;
			String figure = metric.endsWith("Connections") ? "conn:" + id : metric;
			long period = p.path("Period").asLong(60) * 1000, start = (long) (p.path("StartTime").asDouble() * 1000) / 60000 * 60000,
					end = (long) (p.path("EndTime").asDouble() * 1000);
			TreeMap<Long, List<Double>> buckets = new TreeMap<Long, List<Double>>();
			synchronized (samples) {
				for (Object[] sample : samples) {
					long t = (Long) sample[0] / period * period;
					Double v = ((Map<String, Double>) sample[1]).get(figure);
					if (t >= start && t < end && v != null)
						buckets.computeIfAbsent(t, k -> new ArrayList<Double>()).add(v);
				}
			}
			for (Map.Entry<Long, List<Double>> bucket : buckets.entrySet()) {
				ObjectNode d = dps.addObject().put("Timestamp", bucket.getKey() / 1000.0);
				List<Double> v = bucket.getValue();
				for (JsonNode stat : p.path("Statistics")) {
					String st = stat.asText();
					double sum = v.stream().mapToDouble(Double::doubleValue).sum();
					// Any statistic name other than SampleCount, Sum, Minimum and Maximum gets the
					// average here, whereas CloudWatch rejects names outside its set.
					d.put(st, st.equals("SampleCount") ? v.size() : st.equals("Sum") ? sum : st.equals("Minimum") ? Collections.min(v)
							: st.equals("Maximum") ? Collections.max(v) : sum / v.size());
				}
				d.put("Unit", metric.startsWith("CPU") ? "Percent" : metric.endsWith("Connections") ? "Count" : "Bytes");
			}
			return r;
		}
		case "DescribeLogStreams":
		case "GetLogEvents": {
			// /aws/rds/instance/ID/TYPE or /aws/rds/cluster/ID/TYPE: the members that export TYPE
			String[] g = p.path("logGroupName").asText().split("/");
			List<String> streams = new ArrayList<String>();
			if (g.length == 6 && g[1].equals("aws") && g[2].equals("rds"))
				for (String i : g[3].equals("cluster") ? members(g[4]) : g[3].equals("instance") ? Arrays.asList(g[4]) : new ArrayList<String>())
					if (instance(i) != null && Arrays.asList(instance(i)[4].split(",")).contains(g[5]))
						streams.add(i);
			if (streams.isEmpty())
				throw new Fault(400, "ResourceNotFoundException", "The specified log group does not exist.");
			ObjectNode r = JSON.createObjectNode();
			if (op.equals("DescribeLogStreams")) {
				ArrayNode a = r.putArray("logStreams");
				for (String i : streams)
					if (i.startsWith(p.path("logStreamNamePrefix").asText("")))
						a.addObject().put("logStreamName", i);
				return r;
			}
			id = p.path("logStreamName").asText();
			if (!streams.contains(id))
				throw new Fault(400, "ResourceNotFoundException", "The specified log stream does not exist.");
			ArrayNode events = r.putArray("events");
			for (Path f : logFiles(id))
				if (rel(p, f).startsWith(g[5] + "/"))
					for (Object[] entry : entries(f))
						if ((Long) entry[0] >= p.path("startTime").asLong(0) && (Long) entry[0] < p.path("endTime").asLong(Long.MAX_VALUE))
							events.addObject().put("timestamp", (Long) entry[0]).put("message", (String) entry[1]).put("ingestionTime", f.toFile().lastModified());
			// All matching events come back in one reply: limit, nextToken and startFromHead are
			// ignored, and the tokens only carry the event count, unlike CloudWatch Logs, which
			// pages.
			return r.put("nextForwardToken", "f/" + events.size()).put("nextBackwardToken", "b/0");
		}
		default:
			throw new Fault(400, "InvalidAction", "The action " + op + " is not valid for this web service.");
		}
	}

	/** The files under logs/INSTANCE/ of an instance of the settings. */
	List<Path> logFiles(String instance) throws Exception {
		if (instance(instance) == null)
			throw new Fault(404, "DBInstanceNotFound", "DBInstance " + instance + " not found.");
		File dir = new File(settings().getProperty("logs", "logs"), instance);
		if (!dir.isDirectory())
			return new ArrayList<Path>();
		return Files.walk(dir.toPath()).filter(Files::isRegularFile).sorted().collect(Collectors.toList());
	}

	String rel(ObjectNode p, Path f) throws IOException {
		String instance = p.has("DBInstanceIdentifier") ? p.path("DBInstanceIdentifier").asText() : p.path("logStreamName").asText();
		return new File(settings().getProperty("logs", "logs"), instance).toPath().relativize(f).toString();
	}

	/** A slow log's entries (each from its first header line on), at their SET timestamp or the file's time. */
	static List<Object[]> entries(Path f) throws IOException {
		List<Object[]> out = new ArrayList<Object[]>();
		String cur = null;
		boolean header = false;
		for (String line : Files.readAllLines(f, UTF_8)) {
			if (line.startsWith("# ") && !header && cur != null) {
				out.add(entry(cur, f));
				cur = null;
			}
			header = line.startsWith("# ");
			cur = cur == null ? line : cur + "\n" + line;
		}
		if (cur != null)
			out.add(entry(cur, f));
		return out;
	}

	static Object[] entry(String text, Path f) {
		Matcher m = Pattern.compile("SET timestamp=(\\d+)").matcher(text);
		return new Object[] { m.find() ? Long.parseLong(m.group(1)) * 1000 : f.toFile().lastModified(), text };
	}
}
