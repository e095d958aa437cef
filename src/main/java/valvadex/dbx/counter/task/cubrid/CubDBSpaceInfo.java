/*
 * At most once per configured interval, requests database space figures through HttpConnection and
 * forwards each returned entry as a tagged metric pack. The constructor loads the database name,
 * the interval and the debug flags into static fields, and init sets the connection type before
 * process is called with the current time. process opens a connection and sends a dbspaceinfo
 * request with the shared login token. It turns each dbinfo, fileinfo and spaceinfo entry into one
 * TagCountPack for DataPackSender, logs in again on token errors and releases the connection at
 * the end.
 */
package valvadex.dbx.counter.task.cubrid;

import java.util.Iterator;
import java.util.Set;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.HttpConnection;
import valvadex.dbx.dao.HttpInfo;
import valvadex.dbx.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.IntMapValue;

public class CubDBSpaceInfo implements IDBTask {

	private static String dbName;
	private static int first = 0;
	private static boolean firstLoad = true;
	private static long last_check = 0;
	private static long last_date = 0;
	/**
	 * Time of the last boundary test, which limits the tests to one every 30 seconds.
	 */
	private static long last_spacecheck = 0;
	/**
	 * The next boundary at which a collection is due, and its initial zero makes the first test
	 * fire.
	 */
	private static long last_spacetime = 0;
	/**
	 * Period in ms, replaced in the constructor by tablespace_interval minutes, and process
	 * divides by it, so it must not be zero.
	 */
	private static int interval = 60 * 60 * 1000;
	private static boolean doshot;

	private static boolean debugbeginend = false;
	private static boolean debugtiming = false;
	private static long timeElapse;
	private static int debugtimingperiod = 0;

	/**
	 * Every field set here is static, so each new instance overwrites the shared settings.
	 */
	public CubDBSpaceInfo() {
		Configure conf = Configure.getInstance();
		dbName = conf.db;
		interval = Configure.getInstance().tablespace_interval * 60 * 1000;

		if ((conf.debug & conf.debugBeginEnd) != 0) {
			debugbeginend = true;
		}
		if ((conf.debug & conf.debugTiming) != 0) {
			debugbeginend = true;
			debugtiming = true;
		}
		// The one-minute bit counts only when the long-term bit is clear, and it starts a limited
		// count of timed runs at 1.
		if ((conf.debug & conf.debugTimingLongTerm) != 0) {
			debugbeginend = true;
			debugtiming = true;
		} else if ((conf.debug & conf.debugTiming1Min) != 0) {
			debugbeginend = true;
			debugtiming = true;
			debugtimingperiod = 1;
		}

	}

	@Override
	public void init() {
		last_check = 0;
		last_date = 0;

		HttpConnection.setConnType(1);
	}

	@Override
	public void process(long time) {

		doshot = false;
		// Example with a 60-minute interval of 3,600,000 ms: at time 7,250,000 the next boundary
		// becomes 2 * 3,600,000 + 3,600,000 = 10,800,000, so the next run is the first test at or
		// after that time.
		if (time - last_spacecheck > 30000) {
			last_spacecheck = time;
			if (time >= last_spacetime) {
				last_spacetime = (time / interval) * interval + interval;
				doshot = true;
			}
		}

		if (doshot) {

			if (debugbeginend) {
				if (debugtiming) {
					if (debugtimingperiod > 0) {
						// The counter is compared before it is incremented, so runs 1 to 7 are
						// timed, and on run 8 the value 8 exceeds 7 and timing stops for good.
						if (debugtimingperiod++ > 7) {
							debugbeginend = false;
							debugtiming = false;
						} else {
							timeElapse = System.currentTimeMillis();
						}
					} else {
						timeElapse = System.currentTimeMillis();
					}
				} else {
					timeElapse = System.currentTimeMillis();
				}

			}

			CMSRequest req = new CMSRequest();
			DBSpaceInfo res = null;
			HttpInfo httpInfo = HttpConnection.openConnection(time);
			int retry = 0;
			// The loop repeats only while retry > 0. Success breaks out, a token error logs in
			// again up to three times, and any other failure, or a null response, ends it.
			do {
				// The fields are reassigned on each pass so that a retry sends whatever token is
				// current at that moment.
				req.task = "dbspaceinfo";
				req.token = HttpInfo.loginToken;
				req.dbname = dbName;

				try {
					res = HttpConnection.execute(httpInfo, req, DBSpaceInfo.class);
				} catch (Exception e) {
					res = null;
					Logger.sysout("CubDBSpaceInfo execute error: " + e);
				}

				if (res != null) {
					if ("success".equals(res.status)) {
						// A null or empty section yields no packs, but the other sections are
						// still handled.
						if (res.dbinfo == null || res.dbinfo.length < 1) {
						} else {
							int i = 0;
							while (i < res.dbinfo.length) {
								Set<String> keys = res.dbinfo[i].dbinfos.keySet();
								Iterator<String> it = keys.iterator();
								TagCountPack tc = new TagCountPack();
								// Every pack carries oname, the _no_5m_hour_ tag, the shared
								// category and an info tag naming its section, and it is stamped
								// with the scheduled time.
								tc.putTag("oname", DbInfo.oname);
								tc.putTag("_no_5m_hour_", "");
								tc.category = "db_cubrid_dbspaceinfo";
								tc.putTag("info", "dbinfo");
								tc.time = time;
								while (it.hasNext()) {
									long l_value;
									String name = it.next();
									String value = res.dbinfo[i].dbinfos.get(name);
									// Keys containing "size" are page counts converted to bytes;
									// for example, 100 pages with a pagesize of 16384 give
									// 1,638,400. A single-space value counts as 0.
									if (name.contains("size")) {
										if (Boolean.valueOf(value.equals(" ")))
											l_value = 0;
										else
											l_value = Long.parseLong(res.dbinfo[i].dbinfos.get(name)) * res.pagesize;
										tc.put(name, l_value);
									} else {
										if (name.equals("purpose")) {
											tc.putTag("purpose", value);
										} else if (name.equals("type")) {
											tc.putTag("type", value);
										} else {
											tc.put(name, value);
										}
									}

								}
								// Joins purpose and type with an underscore, so a purpose of A and
								// a type of B give "A_B".
								tc.putTag("primarykey", tc.getTag("purpose") + "_" + tc.getTagString("type"));
								DataPackSender.send(tc);
								i++;
							}
						}

						if (res.fileinfo == null || res.fileinfo.length < 1) {
						} else {
							int i = 0;
							while (i < res.fileinfo.length) {
								Set<String> keys = res.fileinfo[i].fileinfos.keySet();
								Iterator<String> it = keys.iterator();
								TagCountPack tc = new TagCountPack();
								tc.putTag("oname", DbInfo.oname);
								tc.putTag("_no_5m_hour_", "");
								tc.category = "db_cubrid_dbspaceinfo";
								tc.putTag("info", "fileinfo");
								tc.time = time;
								while (it.hasNext()) {
									IntMapValue fileinfomap = new IntMapValue();
									long l_value;
									String name = it.next();
									String value = res.fileinfo[i].fileinfos.get(name);
									if (name.contains("size")) {
										if (Boolean.valueOf(value.equals(" ")))
											l_value = 0;
										else
											l_value = Long.parseLong(res.fileinfo[i].fileinfos.get(name))
													* res.pagesize;
										tc.put(name, l_value);
									} else if (name.equals("data_type")) {
										tc.putTag("data_type", value);
										tc.putTag("primarykey", value);
									} else {
										tc.put(name, value);
									}
								}
								DataPackSender.send(tc);
								i++;
							}
						}

						if (res.spaceinfo == null || res.spaceinfo.length < 1) {
						} else {
							int i = 0;
							while (i < res.spaceinfo.length) {
								Set<String> keys = res.spaceinfo[i].spaceinfos.keySet();
								Iterator<String> it = keys.iterator();
								TagCountPack tc = new TagCountPack();
								tc.putTag("oname", DbInfo.oname);
								tc.putTag("_no_5m_hour_", "");
								tc.category = "db_cubrid_dbspaceinfo";
								tc.putTag("info", "spaceinfo");
								tc.time = time;
								while (it.hasNext()) {

									IntMapValue spaceinfomap = new IntMapValue();
									long l_value;
									String name = it.next();
									String value = res.spaceinfo[i].spaceinfos.get(name);
									// In this section the page-count keys are converted, and
									// totalpage and usedpage are renamed to total_size and
									// used_size.
									if (name.contains("page")) {
										if (Boolean.valueOf(value.equals(" ")))
											l_value = 0;
										else
											l_value = Long.parseLong(res.spaceinfo[i].spaceinfos.get(name))
													* res.pagesize;

										if (name.equals("totalpage")) {
											name = "total_size";
										} else if (name.equals("usedpage")) {
											name = "used_size";
										}

										tc.put(name, l_value);

									} else {
										if (name.equals("location")) {
											tc.putTag("location", value);
										} else if (name.equals("spacename")) {
											tc.putTag("spacename", value);
											tc.putTag("primarykey", value);
										} else if (name.equals("purpose")) {
											tc.putTag("purpose", value);
										} else if (name.equals("type")) {
											tc.putTag("type", value);
										} else {
											tc.put(name, value);
										}
									}

								}

								// Adds a zero when the entry had no usedpage key, so every
								// spaceinfo pack carries used_size.
								if (tc.get("used_size") == null)
									tc.put("used_size", 0);
								DataPackSender.send(tc);
								i++;
							}
						}
						break;
					} else {
						String err = res.note;
						Logger.sysout("dbspaceinfo failed: " + err);
						if (err.contains("invalid token") || err.contains("(token) missing")) {
							try {
								HttpConnection.login(httpInfo);
								retry++;
								if (retry > 3) {
									Logger.sysout("cubdbspaceinfo relogin retry stop: " + retry);
									break;
								}
								Logger.sysout("cubdbspaceinfo relogin retry: " + retry);
							} catch (Exception e) {
								Logger.sysout("relogin exception: " + e);
								// If the first login fails, retry is still 0, so continue reaches
								// the loop test and the loop ends. After an earlier relogin, the
								// failure counts toward the limit of three, and continue sends the
								// request again.
								if (retry > 0 && ++retry > 3) {
									break;
								}
								continue;
							}
						} else {
							// Any other error note clears retry, so no further request is sent.
							retry = 0;
						}
					}
				} else {
					retry = 0;
				}
			} while (retry > 0);

			// Released once after the loop, whether it ended through success, a break or a plain
			// failure.
			HttpConnection.release(httpInfo, time);

			if (debugbeginend) {
				// timeElapse held the start time, so this gives the elapsed ms.
				timeElapse = System.currentTimeMillis() - timeElapse;
				Logger.printlnf("WA913", "CubDbSpaceInfo end.  elapse: " + timeElapse);
			}
		}
	}

}
