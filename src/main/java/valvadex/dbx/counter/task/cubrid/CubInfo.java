/*
 * Gathers CUBRID instance facts once, when Init is called, and stores them in static fields for
 * other code to read. The database name and version string come from SQL run through DaoProxy, and
 * the version string is also packed into a single number. The page size and the names of running
 * brokers come from two CMS HTTP requests that share one connection, each with its own relogin
 * retry loop. Until Init runs, the numeric fields hold 0 and brokerList is empty.
 */
package valvadex.dbx.counter.task.cubrid;

import java.sql.ResultSet;
import java.util.StringTokenizer;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.dao.HttpConnection;
import valvadex.dbx.dao.HttpInfo;
import valvadex.lang.H2;
import valvadex.lang.value.ListValue;

public class CubInfo extends DbInfo {
	static String sqlDatabase = "select database()";
	static String sqlVersion = "select version()";
	static String sqlHistOn = ";.hist on";

	/**
	 * Holds 0 until Init has parsed the version string.
	 */
	public static int version = 0;
	public static int versionMajor = 0;
	public static int versionMinor = 0;
	public static int pageSize = 0;
	private static String dbname = "";

	/**
	 * Names of brokers reported in state ON by the latest successful getbrokersinfo reply.
	 */
	public static ListValue brokerList = new ListValue();

	public static void Init() {
		Configure conf = Configure.getInstance();

		dbType = DB_CUB;
		// Only one database name is kept: the one the SQL connection reports.
		dbNames = new String[1];
		DaoProxy.read1(sqlDatabase, new H2<String, ResultSet>() {
			@Override
			public void process(String dummydbname, ResultSet rs) throws Exception {
				String database = rs.getString(1);
				// A name returned as name@host keeps only the part before the first @.
				if (database.contains("@")) {
					database = database.split("@")[0];
				}
				CubInfo.dbNames[0] = database;
				Logger.sysout("CUBRID database : " + database);
			}
		});
		DaoProxy.read1(sqlVersion, new H2<String, ResultSet>() {
			@Override
			public void process(String dummydbname, ResultSet rs) throws Exception {
				CubInfo.dbVersion = rs.getString(1);
				Logger.sysout("CUBRID version string : " + CubInfo.dbVersion);

				// major.minor.patch encoded as major*10000 + minor*100 + patch
				StringTokenizer tok = new StringTokenizer(CubInfo.dbVersion, ".", false);
				// For "10.2.3.0001" the tokens give 10*10000 + 2*100 + 3 = 100203; a fourth token
				// reaches the else branch and stops the loop.
				int i = 0;
				CubInfo.version = 0;
				while (tok.hasMoreElements()) {
					if (i == 0) {
						CubInfo.versionMajor = Integer.parseInt(tok.nextToken());
						CubInfo.version += CubInfo.versionMajor * 10000;
					} else if (i == 1) {
						CubInfo.versionMinor = Integer.parseInt(tok.nextToken());
						CubInfo.version += CubInfo.versionMinor * 100;
					} else if (i == 2) {
						CubInfo.version += Integer.parseInt(tok.nextToken());
					} else {
						break;
					}
					i++;
				}

			}
		});
		Logger.sysout("version num : " + CubInfo.version);

		CMSRequest req = new CMSRequest();
		PageSize res = null;
		long time = System.currentTimeMillis();
		// One connection serves both the dbspaceinfo and getbrokersinfo requests and is released
		// at the end with the same time value.
		HttpInfo httpInfo = HttpConnection.openConnection(time);
		int retry = 0;
		dbname = conf.db;
		// Only token errors lead to a relogin and another pass, up to a retry count of 3; any
		// other error, or a null result on the first pass, ends the loop with pageSize unchanged.
		do {
			req.task = "dbspaceinfo";
			req.token = HttpInfo.loginToken;
			req.dbname = dbname;
			try {
				res = HttpConnection.execute(httpInfo, req, PageSize.class);
			} catch (Exception e) {
				res = null;
				Logger.sysout("dbspaceinfo execute error : " + e);
			}
			if (res != null) {
				if ("success".equals(res.status)) {
					pageSize = res.pagesize;
					break;
				} else {
					String err = res.note;
					Logger.sysout("dbspaceinfo failed: " + err);
					if (err.contains("invalid token") || err.contains("(token) missing")) {
						try {
							retry++;
							HttpConnection.login(httpInfo);
							if (retry > 3) {
								Logger.sysout("cubdbspaceinfo relogin retry stop: " + retry);
								break;
							}
							Logger.sysout("cubdbspaceinfo relogin retry: " + retry);
						} catch (Exception e) {
							Logger.sysout("relogin exception: " + e);
							if (retry > 3)
								break;
						}
					} else {
						retry = 0;
						break;
					}
				}
			} else if (retry > 0) {
				retry++;
				if (retry > 3)
					break;
			}
		} while (retry > 0);
		// broker
		CMSRequest req2 = new CMSRequest();
		Getbrokersinfo gbs = null;
		// The counter restarts at 0 so that token failures in the page-size loop do not shorten
		// this loop.
		retry = 0;
		do {
			req2.task = "getbrokersinfo";
			// The token is read again on each pass so a relogin from the previous pass takes
			// effect.
			req2.token = HttpInfo.loginToken;

			try {
				gbs = HttpConnection.execute(httpInfo, req2, Getbrokersinfo.class);
			} catch (Exception e) {
				gbs = null;
				Logger.sysout("dbspaceinfo execute error : " + e);
			}
			if (gbs != null) {
				if ("success".equals(gbs.status)) {
					if (null != gbs.brokersinfo) {
						if (gbs.brokersinfo.length >= 1) {
							// The list is replaced, not added to. It stays empty unless at least
							// one brokersinfo entry arrives, and only brokers in state "ON" are
							// added.
							brokerList = new ListValue();
							for (int i = 0; i < gbs.brokersinfo.length; i++) {
								for (int j = 0; j < gbs.brokersinfo[i].broker.length; j++) {
									BrokersInfos bi = gbs.brokersinfo[i].broker[j];
									if (bi.state.equals("ON"))
										brokerList.add(bi.name);
									System.out.println("broker name : " + bi.name + ", state : " + bi.state);
								}
							}
						}
					}
					// A success ends the loop even when no broker entries came back, which leaves
					// brokerList as it was.
					break;
				} else {
					String err = gbs.note;
					Logger.sysout("getbrokersinfo failed: " + err);
					if (err.contains("invalid token") || err.contains("(token) missing")) {
						try {
							retry++;
							HttpConnection.login(httpInfo);
							if (retry > 3) {
								Logger.sysout("getbrokersinfo relogin retry stop: " + retry);
								break;
							}
							Logger.sysout("getbrokersinfo relogin retry: " + retry);
						} catch (Exception e) {
							Logger.sysout("relogin exception: " + e);
							if (retry > 3)
								break;
						}
					} else {
						retry = 0;
						break;
					}
				}
			} else if (retry > 0) {
				retry++;
				if (retry > 3)
					break;
			}
		} while (retry > 0);
		HttpConnection.release(httpInfo, time);
	}
}
