/*
 * Turns each incoming DbRealCounterPack into monitoring TagCountPacks and sends them through
 * DataPackSender, at most once per sps_interval. The constructor reads Configure, and sps_opt then
 * picks one of three paths. Mode 0 polls the HTTP endpoint and sends one flat state pack. Mode 1
 * polls it and sends status, status-change, network, dependency and info packs. Mode 2 builds the
 * same kinds of packs from random values. Throttle timestamps, previous statuses and sample state
 * are static, so every instance shares them, and the constructor must run before process because
 * it sets the intervals and the sample node names.
 */
package valvadex.dbx.counter.task;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Random;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBCounterTask;
import valvadex.dbx.dao.HttpConnection;
import valvadex.dbx.dao.HttpInfo;
import valvadex.dbx.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.util.StringIntMap;

public class SpsMon implements IDBCounterTask {

	private static boolean debugbeginend = false;
	private static boolean debugtiming = false;
	/**
	 * Holds the begin timestamp between the begin and end logs of one process call, then the
	 * elapsed milliseconds.
	 */
	private static long timeElapse;
	/**
	 * Counts throttled runs in one-minute timing mode; 0 means that mode is off, and any positive
	 * value counts up until debug output switches itself off.
	 */
	private static int debugtimingperiod = 0;
	private static boolean debugdetail = false;

	private static String sps_cluster = "";
	private static int sps_interval = 20;
	private static long lastSpsTime = 0;
	private static int sps_opt = 0;
	/**
	 * 10 * 60 * 1000 = 600000 ms, so dependency packs go out at most every ten minutes of pack
	 * time; the same timestamp throttles both haCluster and haSample.
	 */
	private static int dep_interval = 10 * 60 * 1000;
	private static long lastDepTime = 0;
	private static int info_interval = 10 * 60 * 1000;
	private static long lastInfoTime = 0;
	private String node;
	private String node2;
	private String node3;
	/**
	 * Random sample state used by haSample: each status index is redrawn only when its interval in
	 * milliseconds has passed since its own timestamp.
	 */
	private static int sampleClusterStatus = 0;
	private static int sampleNetStatus = 0;
	private static int sampleNet2Status = 0;
	private static int sampleDepStatus = 0;
	private static long sampleClusterTime = 0;
	private static long sampleNetTime = 0;
	private static long sampleDepTime = 0;
	private static int sampleClusterInterval;
	private static int sampleNetInterval;
	private static int sampleDepInterval;
	/**
	 * Previous status and level for the single sampled node; a level of -1 means nothing has been
	 * seen yet.
	 */
	private static String prevStatus = "";
	private static int prevLevel = -1;
	/**
	 * Previous status and level per resource tag in haCluster, kept for the life of the process
	 * because the maps are static.
	 */
	private static HashMap<String, String> prevStatusMap = new HashMap<String, String>();
	private static HashMap<String, Integer> prevLevelMap = new HashMap<String, Integer>();
	private Random rand = new Random();

	/**
	 * Debug flags are bit tests on conf.debug; either timing flag also turns on begin/end logging,
	 * and debugTiming wins over debugTiming1Min because of the else-if.
	 */
	public SpsMon() {

		Configure conf = Configure.getInstance();
		if ((conf.debug & Configure.debugBeginEnd) != 0) {
			debugbeginend = true;
		}
		if ((conf.debug & Configure.debugTiming) != 0) {
			debugbeginend = true;
			debugtiming = true;
		}
		else if ((conf.debug & Configure.debugTiming1Min) != 0) {
			debugbeginend = true;
			debugtiming = true;
			debugtimingperiod = 1;
		}
		if ((conf.debug & Configure.debugDetail) != 0) {
			debugdetail = true;
		}
		sps_cluster = conf.sps_cluster;
		sps_interval = conf.sps_interval;
		// The configured value is in seconds and is converted to milliseconds, e.g. 20 becomes
		// 20000; it is compared against pack time differences.
		sps_interval = (int) (sps_interval * 1000L);
		sps_opt = conf.sps_opt;
		HttpConnection.setConnType(2);
		if (sps_opt == 2) {
			// Fake Sample
			node = conf.property.getProperty("node", "node");
			node2 = conf.property.getProperty("node2", "node2");
			node3 = conf.property.getProperty("node3", "node3");
			String s = conf.property.getProperty("sample_cluster_interval", "300");
			sampleClusterInterval = Integer.parseInt(s) * 1000;
			s = conf.property.getProperty("sample_net_interval", "300");
			sampleNetInterval = Integer.parseInt(s) * 1000;
			s = conf.property.getProperty("sample_dep_interval", "300");
			sampleDepInterval = Integer.parseInt(s) * 1000;
		}
	}

	/**
	 * Nothing to prepare; all setup happens in the constructor.
	 */
	public void init() {

	}

	/**
	 * TagCountPack input is ignored; this task only reacts to DbRealCounterPack.
	 */
	public void process(TagCountPack p) {
		return;
	}

	public void process(DbRealCounterPack p) {

		// 지정된 시간동안 수행
		if (p.time - lastSpsTime < sps_interval) {
			return;
		}
		lastSpsTime = p.time;

		if (debugbeginend)
		{
			if (debugtiming) {
				// Trace: the counter starts at 1 and is compared before increment, so runs 1 to 20
				// log normally and run 21 turns all debug flags off before the begin log.
				if (debugtimingperiod > 0) {
					if (debugtimingperiod++ > 20) {
						debugbeginend = false;
						debugtiming = false;
						debugdetail = false;
					}
				}
			}
		}
		if (debugbeginend) {
			if (debugtiming) {
				timeElapse = System.currentTimeMillis();
			}
			Logger.printlnf("WA904", "SpsMon begin");
		}

		// Any sps_opt other than 0, 1 or 2 sends nothing, but the begin/end logs still print.
		if (sps_opt == 0) {
			doSpsMon(p);
		}
		else if (sps_opt == 1) {
			haCluster(p);
		}
		else if (sps_opt == 2) {
			haSample(p);
		}

		if (debugbeginend) {
			if (debugtiming) {
				timeElapse = System.currentTimeMillis() - timeElapse;
			}
			Logger.printlnf("WA905", "SpsMon end : " + (debugtiming ? "  elapse: " + timeElapse : ""));
		}
	}

	// sps agent
	void doSpsMon(DbRealCounterPack p) {

		// Open Connection
		HttpInfo httpInfo = HttpConnection.openConnection(p.time);

		SimpleDateFormat sdfDate = new SimpleDateFormat("HH:mm:ss");
		String strTime = sdfDate.format(p.time);
		// A null result skips all pack building, and the connection is still released below.
		MonitoringR mon = HttpConnection.execute(httpInfo, null, MonitoringR.class);
		if (mon != null) {
			// child resource 구하기
			StringIntMap mapChild = new StringIntMap();
			// Collects every tag that appears as a child of some resource, so the next loop can
			// skip those and report only resources that are no resource's child.
			int n = mon.resource.length;
			for (int i = 0; i < n; i++) {
				int n2 = mon.resource[i].child.length;
				for (int j = 0; j < n2; j++) {
					mapChild.put(mon.resource[i].child[j].tag, 1);
				}
			}

			// TagCountPack 생성
			TagCountPack tc = null;
			tc = new TagCountPack();
			tc.category = "spsmon";
			tc.pcode = p.pcode;
			tc.oid = p.oid;
			tc.time = p.time;
			tc.onode = p.onode;
			tc.putTag("onode", p.onode);
			tc.putTag("cluster", sps_cluster);
			// 자식이 없는 resource tag 전송
			n = mon.resource.length;
			for (int i = 0; i < n; i++) {
				if (mapChild.containsKey(mon.resource[i].tag)) {
					continue;
				}

				// The same pack is reused for all reported resources, so this tag is overwritten
				// and the pack is sent with the server name of the last reported resource.
				tc.putTag("server", mon.resource[i].server.name);
				int state;
				// State codes here are ISP 1, ISU 2, OSF 3, OSU 4, ILLSTATE 5 and anything else 0;
				// they differ from the level order used in haCluster.
				if (mon.resource[i].server.status.equals("ISP")) {
					state = 1;
				}
				else if (mon.resource[i].server.status.equals("OSU")) {
					state = 4;
				}
				else if (mon.resource[i].server.status.equals("ISU")) {
					state = 2;
				}
				else if (mon.resource[i].server.status.equals("OSF")) {
					state = 3;
				}
				else if (mon.resource[i].server.status.equals("ILLSTATE")) {
					state = 5;
				}
				else {
					state = 0;
				}
				tc.put(mon.resource[i].tag, state);
				// The time prefix appears only when begin/end logging is off, since that logging
				// already frames each run.
				Logger.sysout((debugbeginend ? "" : "[" + strTime + "] ") + "tag: " + mon.resource[i].tag + "  state: " + state);
			}
			DataPackSender.send(tc);
		}
		HttpConnection.release(httpInfo, p.time);
	}

	// HA (LifeKeeper)
	void haCluster(DbRealCounterPack p) {

		// Open Connection
		HttpInfo httpInfo = HttpConnection.openConnection(p.time);

		SimpleDateFormat sdfDate = new SimpleDateFormat("HH:mm:ss");
		String strTime = sdfDate.format(p.time);
		// Same request as doSpsMon; only the way the response is turned into packs differs.
		MonitoringR mon = HttpConnection.execute(httpInfo, null, MonitoringR.class);
		if (mon != null) {
			// parent resource 구하기
			HashMap<String, String> mapParent = new HashMap<String, String>();
			int resourceLen = mon.resource.length;
			// Reads the first resource's server name before the loops, so an empty resource array
			// throws here and the connection is not released.
			String serverName = mon.resource[0].server.name;
			for (int i = 0; i < resourceLen; i++) {
				int n2 = mon.resource[i].child.length;
				for (int j = 0; j < n2; j++) {
					// Maps child tag to parent tag; if a child is listed under several parents,
					// the last one in the array wins.
					mapParent.put(mon.resource[i].child[j].tag, mon.resource[i].tag);
				}
			}

			// status, level, type (top-level resources only)
			for (int i = 0; i < resourceLen; i++) {
				if (mapParent.containsKey(mon.resource[i].tag)) {
					continue;
				}

				TagCountPack tc = new TagCountPack();
				tc.category = "cluster";
				tc.pcode = p.pcode;
				tc.oid = p.oid;
				tc.time = p.time;
				tc.onode = p.onode;
				tc.okind = p.okind;
				tc.putTag("group", sps_cluster);
				tc.putTag("category", "status");
				tc.putTag("node", mon.resource[i].server.name);

				String status;
				int level;
				String serverType;
				// Levels grow with severity: ISP 1, OSU 2, ISU 3, OSF 4, and ILLSTATE and any
				// unknown status both 5.
				if (mon.resource[i].server.status.equals("ISP")) {
					status = "ISP(Active)";
					level = 1;
					serverType = "RW";
				}
				else if (mon.resource[i].server.status.equals("OSU")) {
					status = "OSU(Standby)";
					level = 2;
					serverType = "RO";
				}
				else if (mon.resource[i].server.status.equals("ISU")) {
					status = "ISU";
					level = 3;
					serverType = "";
				}
				else if (mon.resource[i].server.status.equals("OSF")) {
					status = "OSF";
					level = 4;
					serverType = "";
				}
				else if (mon.resource[i].server.status.equals("ILLSTATE")) {
					status = "ILLSTATE";
					level = 5;
					serverType = "";
				}
				else {
					status = "UNKNOWN";
					level = 5;
					serverType = "";
				}
				tc.put("status", status);
				tc.put("level", level);
				tc.put("type", serverType);
				DataPackSender.send(tc);

				// status change
				String prevKey = mon.resource[i].tag;
				Integer prevObj = prevLevelMap.get(prevKey);
				int prevResLevel = prevObj == null ? -1 : prevObj.intValue();
				// A first sighting (-1) only records the level without a change pack. Example:
				// level 1 "ISP(Active)" followed by level 2 "OSU(Standby)" sends "ISP(Active) ->
				// OSU(Standby)" with alarmlevel 2, while a drop from 3 to 1 sends alarmlevel 1.
				if (prevResLevel != level) {
					if (prevResLevel != -1) {
						tc = new TagCountPack();
						tc.category = "cluster_sts";
						tc.pcode = p.pcode;
						tc.oid = p.oid;
						tc.time = p.time;
						tc.onode = p.onode;
						tc.okind = p.okind;
						tc.putTag("group", sps_cluster);
						tc.putTag("category", "status_change");
						tc.putTag("node", mon.resource[i].server.name);

						String statusChange = prevStatusMap.get(prevKey) + " -> " + status;
						tc.put("status", statusChange);
						tc.put("level", level);
						int alarmLevel;
						if (prevResLevel < level) {
							alarmLevel = 2;
						}
						else {
							alarmLevel = 1;
						}
						tc.put("alarmlevel", alarmLevel);
						DataPackSender.send(tc);
						Logger.sysout("status change: " + statusChange + "  alarmLevel: " + alarmLevel);
					}
					prevStatusMap.put(prevKey, status);
					// Status and level are stored only on a level change, so ILLSTATE and UNKNOWN,
					// both level 5, can swap without a change pack and the stored status keeps the
					// older text.
					prevLevelMap.put(prevKey, level);
				}

				// Prints the first resource's server name and appends this resource's server in
				// parentheses only when the two differ.
				Logger.sysout(strTime + " "
						+ (serverName.equals(mon.resource[i].server.name) ? serverName : serverName + "(" + mon.resource[i].server.name + ")")
						+ " : " + status);
			}

			// network
			// nodeName을 일반화 시키기 위해서 mon.compath.server의 길이와 같은 길이의 nodeName을 TagCountPack에 tagging
			int comLen = mon.compath.length;

			for (int i = 0; i < comLen; i++) {
				TagCountPack tc = new TagCountPack();
				tc.category = "cluster_net";
				tc.pcode = p.pcode;
				tc.oid = p.oid;
				tc.time = p.time;
				tc.onode = p.onode;
				tc.okind = p.okind;
				tc.putTag("group", sps_cluster);
				tc.putTag("category", "network");

				// Node fields are numbered from 1 in the server order of the path, e.g. two
				// servers give node1 and node2.
				int serverLen = mon.compath[i].server.length;
				for (int j = 0; j < serverLen; j++) {
					tc.put("node" + (j + 1), mon.compath[i].server[j].name);
				}
				// Calling equals on the literal means a null path status counts as "Fail" instead
				// of throwing.
				if ("ALIVE".equals(mon.compath[i].status)) {
					tc.put("status", "OK");
				}
				else {
					tc.put("status", "Fail");
				}
				DataPackSender.send(tc);
			}

			// dep
			if (p.time - lastDepTime >= dep_interval) {
				lastDepTime = p.time;
				// Unlike the status loop, this covers every resource, children included; resources
				// with no parent in mapParent get "none".
				for (int i = 0; i < resourceLen; i++) {
					TagCountPack tc = new TagCountPack();
					tc.category = "cluster_dep";
					tc.pcode = p.pcode;
					tc.oid = p.oid;
					tc.time = p.time;
					tc.onode = p.onode;
					tc.okind = p.okind;
					tc.putTag("group", sps_cluster);
					tc.putTag("node", mon.resource[i].server.name);

					tc.put("name", mon.resource[i].tag);
					tc.put("status", mon.resource[i].server.status);
					int level;
					if (mon.resource[i].server.status.equals("ISP")) {
						level = 1;
					}
					else if (mon.resource[i].server.status.equals("OSU")) {
						level = 2;
					}
					else if (mon.resource[i].server.status.equals("ISU")) {
						level = 3;
					}
					else if (mon.resource[i].server.status.equals("OSF")) {
						level = 4;
					}
					else if (mon.resource[i].server.status.equals("ILLSTATE")) {
						level = 5;
					}
					else {
						level = 5;
					}
					tc.put("level", level);
					String parent = mapParent.get(mon.resource[i].tag);
					tc.put("parent", parent == null ? "none" : parent);
					DataPackSender.send(tc);
				}
			}

			// info
			if (p.time - lastInfoTime >= info_interval) {
				// Sends fixed literal values; only the group and node tags come from configuration
				// and the response.
				lastInfoTime = p.time;
				TagCountPack tc = new TagCountPack();
				tc.category = "cluster_info";
				tc.pcode = p.pcode;
				tc.oid = p.oid;
				tc.time = p.time;
				tc.onode = p.onode;
				tc.okind = p.okind;
				tc.putTag("group", sps_cluster);
				tc.putTag("node", serverName);
				tc.put("HostName", "SRV-1");
				tc.put("RIP", "192.x.x.10");
				tc.put("VIP", "172.x.x.10");
				tc.put("ClusterType", "Oracle DB");
				tc.put("HA Version", "LifeKeeper 9.x");
				tc.put("Data Replication", "DataKeeper 9.x");
				tc.put("Log Directory", "/sps/lk");
				DataPackSender.send(tc);
			}
		}

		HttpConnection.release(httpInfo, p.time);
	}

	// cluster fake sample
	void haSample(DbRealCounterPack p) {
		// status
		String serverName = node;
		TagCountPack tc = new TagCountPack();
		tc.category = "cluster";
		tc.pcode = p.pcode;
		tc.oid = p.oid;
		tc.time = p.time;
		tc.onode = p.onode;
		tc.okind = p.okind;
		tc.putTag("group", sps_cluster);
		tc.putTag("category", "status");
		tc.putTag("node", serverName);
		String status = "ISP(Active)";
		int level = 1;
		String serverType = "RW";

		// Strict greater-than: with sampleClusterTime at 0 the first call draws at once, and later
		// draws need more than sampleClusterInterval ms, e.g. 300 s gives 300000.
		if (p.time - sampleClusterTime > sampleClusterInterval) {
			sampleClusterStatus = rand.nextInt(5);
			sampleClusterTime = p.time;
		}

		// nextInt(5) yields 0 to 4, so every draw hits one case, and the defaults above only
		// matter before any case runs.
		switch (sampleClusterStatus) {
		case 0:
			status = "ISP(Active)";
			level = 1;
			serverType = "RW";
			break;
		case 1:
			status = "OSU(Standby)";
			level = 2;
			serverType = "RO";
			break;
		case 2:
			status = "ISU";
			level = 3;
			serverType = "";
			break;
		case 3:
			status = "OSF";
			level = 4;
			serverType = "";
			break;
		case 4:
			status = "ILLSTATE";
			level = 5;
			serverType = "";
			break;
		}
		SimpleDateFormat sdfDate = new SimpleDateFormat("HH:mm:ss");
		String strTime = sdfDate.format(p.time);
		Logger.sysout(strTime + " " + serverName + " : " + status + "(" + serverType + ")");
		tc.put("status", status);
		tc.put("level", level);
		tc.put("type", serverType);
		DataPackSender.send(tc);

		// status change
		if (prevLevel != level) {
			if (prevLevel != -1) {
				tc = new TagCountPack();
				tc.category = "cluster_sts";
				tc.pcode = p.pcode;
				tc.oid = p.oid;
				tc.time = p.time;
				tc.onode = p.onode;
				tc.okind = p.okind;
				tc.putTag("group", sps_cluster);
				tc.putTag("category", "status_change");
				tc.putTag("node", serverName);

				String statusChange = prevStatus + " -> " + status;
				tc.put("status", statusChange);
				tc.put("level", level);
				int alarmLevel;
				if (prevLevel < level) {
					alarmLevel = 2;
				}
				else {
					alarmLevel = 1;
				}
				tc.put("alarmlevel", alarmLevel);
				DataPackSender.send(tc);
				Logger.sysout("status change: " + statusChange + "  alarmLevel: " + alarmLevel);
			}
			prevStatus = status;
			prevLevel = level;
		}

		// net
		tc = new TagCountPack();
		tc.category = "cluster_net";
		tc.pcode = p.pcode;
		tc.oid = p.oid;
		tc.time = p.time;
		tc.onode = p.onode;
		tc.okind = p.okind;
		tc.putTag("group", sps_cluster);
		tc.putTag("category", "network");
		tc.put("node1", node);
		tc.put("node2", node2);
		// Both link states are redrawn together on the network interval, so the second link only
		// changes when the first one does.
		if (p.time - sampleNetTime > sampleNetInterval) {
			sampleNetStatus = rand.nextInt(2);
			sampleNet2Status = rand.nextInt(2);
			sampleNetTime = p.time;
		}
		if (sampleNetStatus == 0) {
			tc.put("status", "OK");
		}
		else {
			tc.put("status", "Fail");
		}
		DataPackSender.send(tc);

		// net 3
		if (!node3.equals("node3")) {
			tc = new TagCountPack();
			tc.category = "cluster_net";
			tc.pcode = p.pcode;
			tc.oid = p.oid;
			tc.time = p.time;
			tc.onode = p.onode;
			tc.okind = p.okind;
			tc.putTag("group", sps_cluster);
			tc.putTag("category", "network");
			tc.put("node1", node);
			tc.put("node2", node3);
			if (sampleNet2Status == 0) {
				tc.put("status", "OK");
			}
			else {
				tc.put("status", "Fail");
			}
			DataPackSender.send(tc);
		}

		// dep
		if (p.time - lastDepTime >= dep_interval) {
			lastDepTime = p.time;
			tc = new TagCountPack();
			tc.category = "cluster_dep";
			tc.pcode = p.pcode;
			tc.oid = p.oid;
			tc.time = p.time;
			tc.onode = p.onode;
			tc.okind = p.okind;
			tc.putTag("group", sps_cluster);
			tc.putTag("node", serverName);

			String resourceName = "DB";
			tc.put("name", resourceName);
			status = "ISP";
			level = 1;
			// This redraw sits inside the dependency block, so the dependency status changes at
			// most once per dep_interval, even if sampleDepInterval is shorter.
			if (p.time - sampleDepTime > sampleDepInterval) {
				sampleDepStatus = rand.nextInt(5);
				sampleDepTime = p.time;
			}
			switch (sampleDepStatus) {
			case 0:
				status = "ISP";
				level = 1;
				break;
			case 1:
				status = "OSU";
				level = 2;
				break;
			case 2:
				status = "ISU";
				level = 3;
				break;
			case 3:
				status = "OSF";
				level = 4;
				break;
			case 4:
				status = "ILLSTATE";
				level = 5;
				break;
			}
			tc.put("status", status);
			tc.put("level", level);
			String parent = "none";
			tc.put("parent", parent);
			DataPackSender.send(tc);
		}

		// info
		if (p.time - lastInfoTime >= info_interval) {
			lastInfoTime = p.time;
			tc = new TagCountPack();
			tc.category = "cluster_info";
			tc.pcode = p.pcode;
			tc.oid = p.oid;
			tc.time = p.time;
			tc.onode = p.onode;
			tc.okind = p.okind;
			tc.putTag("group", sps_cluster);
			tc.putTag("node", serverName);
			tc.put("HostName", "SRV-1");
			tc.put("RIP", "192.x.x.10");
			tc.put("VIP", "172.x.x.10");
			tc.put("ClusterType", "Oracle DB");
			tc.put("HA Version", "LifeKeeper 9.x");
			tc.put("Data Replication", "DataKeeper 9.x");
			tc.put("Log Directory", "/sps/lk");
			DataPackSender.send(tc);
		}
	}

	/**
	 * The list variant does nothing; packs go out only through process(DbRealCounterPack).
	 */
	public void process(DbRealCounterPack p, TagCountPack[] tcList) {
	}
}
