/*
 * Follows the slow-query log files of each broker over an HTTP management connection and sends
 * every new log entry as a tag-count pack. process works in three steps. On the first call after
 * init it lists each broker's slow.log files. It then fetches the current line total of each
 * queued file. Last, it lists the files again, and for any file whose size changed and whose line
 * total is known, it reads the lines after that total and parses them. logSizeMap, logLineMap and
 * logList carry state between calls, so one instance must keep being reused.
 */
package valvadex.dbx.counter.task.cubrid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBCounterTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.HttpConnection;
import valvadex.dbx.dao.HttpInfo;
import valvadex.dbx.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.value.ListValue;

public class CubSlowQueryLog implements IDBCounterTask {

	/**
	 * Static, so these flags are shared by all instances; the constructor sets them from the bits
	 * of Configure.debug.
	 */
	private static boolean debugbeginend = false;
	private static boolean debugtiming = false;
	private static int debugtimingperiod = 0;

	/**
	 * While true, the next process call first lists the slow.log files of every broker; init sets
	 * it back without clearing the maps.
	 */
	private boolean firstLoad = true;

	@Override
	public void init() {
		firstLoad = true;
	}

	/**
	 * Last seen size of each log path; the first sighting only records it, and a later different
	 * size marks the file for reading.
	 */
	Map<String, Long> logSizeMap = new HashMap<String, Long>();
	/**
	 * Per path, the line total already consumed; a changed file is read only once its path has an
	 * entry here. Keys are paths alone, so two brokers reporting the same path share one entry.
	 */
	Map<String, Long> logLineMap = new HashMap<String, Long>();

	private static long timeElapse;

	/**
	 * Paths whose line total still has to be fetched; filled by discovery or by the previous
	 * call's scan and emptied after the line-total step of each call.
	 */
	List<String> logList = new ArrayList<String>();

	/**
	 * Static, so the broker list of the most recently constructed instance is used by all.
	 */
	private static ListValue brokerList = null;
	private static int brokerlistCnt = 0;

	public CubSlowQueryLog() {
		Configure conf = Configure.getInstance();

		if ((conf.debug & Configure.debugBeginEnd) != 0)
			debugbeginend = true;

		if ((conf.debug & Configure.debugTiming) != 0) {
			debugbeginend = true;
			debugtiming = true;
		}
		if ((conf.debug & Configure.debugTimingLongTerm) != 0) {
			debugbeginend = true;
			debugtiming = true;
		} else if ((conf.debug & Configure.debugTiming1Min) != 0) {
			debugbeginend = true;
			debugtiming = true;
			debugtimingperiod = 1;
		}

		if (!conf.broker.isEmpty()) {
			// StringTokenizer returns no empty tokens, so "a,,b" yields two brokers.
			StringTokenizer tok = new StringTokenizer(conf.broker, ",", false);
			brokerList = new ListValue();
			String broker = "";
			while (tok.hasMoreElements()) {
				broker = tok.nextToken();
				brokerList.add(broker);
			}
		} else {
			brokerList = CubInfo.brokerList;
		}
		brokerlistCnt = brokerList.size();
	}

	@Override
	public void process(DbRealCounterPack pack) {

		if (debugbeginend) {
			if (debugtiming) {
				// With the period counter at 1, calls that see 1 through 7 log; the eighth sees 8
				// > 7 and switches both flags off, so no begin or end line is printed from then
				// on.
				if (debugtimingperiod > 0 && (debugtimingperiod++) > 7) {
					debugbeginend = false;
					debugtiming = false;
				} else {
					timeElapse = System.currentTimeMillis();
					Logger.printlnf("WA912", "CubSlowQuery begin");
				}
			} else
				Logger.printlnf("WA912", "CubSlowQuery begin");
		}

		// Opened once per call and released in the finally block, even when an exception leaves
		// the body.
		HttpInfo httpInfo = HttpConnection.openConnection(pack.time);
		try {

		// first
		if (firstLoad) {
			firstLoad = false;
			GetLogFileInfoS files = new GetLogFileInfoS();

			GetLogFileInfoR filer = null;
			int retry = 0;

			if (brokerlistCnt > 0) {
				for (int n = 0; n < brokerlistCnt; n++) {
					// Runs again only while retry > 0. A token error triggers a relogin and counts
					// up, so at most four requests are made: retry 1, 2, 3 continue and 4 stops.
					// Any other failure, or a null reply before any relogin, ends the loop at
					// once.
					do {
						files.task = "getlogfileinfo";
						files.token = HttpInfo.loginToken;
						files.broker = brokerList.get(n).toString();
						try {
							filer = HttpConnection.execute(httpInfo, files, GetLogFileInfoR.class);
						} catch (Exception e) {
							Logger.sysout("getlogfileinfo failed: " + e);
							filer = null;
						}

						if (filer != null) {
							if (!filer.status.equals("success")) {
								String err = filer.note;
								Logger.sysout("getlogfileinfo failed: " + err);
								if (err.contains("invalid token") || err.contains("(token) missing")) {
									try {
										HttpConnection.login(httpInfo);
										if (++retry > 3) {
											Logger.sysout("getlogfileinfo retry stop: " + retry);
											break;
										} else
											Logger.sysout("getlogfileinfo relogin retry: " + retry);
									} catch (Exception e2) {
										Logger.sysout("getlogfileinfo relogin exception: " + e2);
										// If login throws before any retry was counted, retry
										// stays 0 and the loop ends.
										if (retry > 0 && ++retry > 3)
											break;
									}
								} else
									retry = 0;
							} else {
								if (filer.logfileinfo != null) {
									int size = filer.logfileinfo.length;
									for (int i = 0; i < size; i++) {
										int size2 = filer.logfileinfo[i].logfile.length;
										for (int j = 0; j < size2; j++) {
											GetLogFIleInfoR_logFile lf = filer.logfileinfo[i].logfile[j];
											// Only entries whose path ends in slow.log and that
											// have a non-null type are followed.
											if (lf.path.endsWith("slow.log") && lf.type != null) {
												logList.add(lf.path);
											}
										}
									}
								}
								break;
							}
						} else if (retry > 0 && ++retry > 3) {
							break;
						}
					} while (retry > 0);
				}
			}
		}

		// line runtime only

		if (brokerlistCnt > 0) {
			// Every queued path is asked of every broker; since the key is the path alone, a later
			// broker's total overwrites an earlier one.
			for (int n = 0; n < brokerlistCnt; n++) {
				for (int i = 0; i < logList.size(); i++) {

					ViewLogR logr = null;
					int retry = 0;

					do {
						ViewLogS logs = new ViewLogS();
						String path = logList.get(i);
						logs.task = "viewlog";
						logs.token = HttpInfo.loginToken;
						logs.broker = brokerList.get(n).toString();
						// Only the total field of the reply is used here, as the baseline line
						// count for later incremental reads.
						logs.start = 100000000L;
						logs.end = 100000001L;
						logs.path = path;
						try {
							logr = HttpConnection.execute(httpInfo, logs, ViewLogR.class);
						} catch (Exception e) {
							Logger.sysout("viewlog failed: " + e);
							logr = null;
						}

						if (logr != null) {
							if (!logr.status.equals("success")) {
								String err = logr.note;
								Logger.sysout("viewlog failed: " + err);
								if (err.contains("invalid token") || err.contains("(token) missing")) {
									try {
										HttpConnection.login(httpInfo);
										if (++retry > 3) {
											Logger.sysout("viewlog retry stop: " + retry);
											break;
										} else
											Logger.sysout("viewlog relogin retry: " + retry);
									} catch (Exception e2) {
										Logger.sysout("viewlog relogin exception: " + e2);
										if (retry > 0 && ++retry > 3)
											break;
									}
								} else
									retry = 0;
							} else {
								logLineMap.put(path, logr.total);
								break;
							}
						} else if (retry > 0 && ++retry > 3) {
							break;
						}
					} while (retry > 0);
				}
			}
		}
		
		// Cleared so the scan below can queue only paths that still lack a line total.
		logList.clear();

		// runtime

		GetLogFileInfoS files = new GetLogFileInfoS();
		GetLogFileInfoR filer = null;
		int retry = 0;

		List<String> sizeChangedList = new ArrayList<String>();

		if (brokerlistCnt > 0) {
			for (int n = 0; n < brokerlistCnt; n++) {
				do {
					files.task = "getlogfileinfo";
					files.token = HttpInfo.loginToken;
					files.broker = brokerList.get(n).toString();
					try {
						filer = HttpConnection.execute(httpInfo, files, GetLogFileInfoR.class);
					} catch (Exception e) {
						Logger.sysout("broker failed: " + e);
						filer = null;
					}

					if (filer != null) {
						if (!filer.status.equals("success")) {
							String err = filer.note;
							Logger.sysout("getlogfileinfo failed: " + err);
							if (err.contains("invalid token") || err.contains("(token) missing")) {
								try {
									HttpConnection.login(httpInfo);
									if (++retry > 3) {
										Logger.sysout("getlogfileinfo retry stop: " + retry);
										break;
									} else
										Logger.sysout("getlogfileinfo relogin retry: " + retry);
								} catch (Exception e2) {
									Logger.sysout("getlogfileinfo relogin exception: " + e2);
									if (retry > 0 && ++retry > 3)
										break;
								}
							} else
								retry = 0;
						} else {
							if (filer.logfileinfo != null) {
								int size = filer.logfileinfo.length;
								for (int i = 0; i < size; i++) {
									int size2 = filer.logfileinfo[i].logfile.length;
									for (int j = 0; j < size2; j++) {
										GetLogFIleInfoR_logFile lf = filer.logfileinfo[i].logfile[j];
										if (lf.path.endsWith("slow.log") && lf.type != null) {
											// A new path with size 0 is not queued; it gets a
											// baseline on a later call, once its size is non-zero.
											if (!logLineMap.containsKey(lf.path) && lf.size != 0) {
												logList.add(lf.path);
											}
											if (logSizeMap.get(lf.path) == null) {
												logSizeMap.put(lf.path, lf.size);
											} else if (logSizeMap.get(lf.path) != lf.size) {
												logSizeMap.put(lf.path, lf.size);
												// Path and broker are joined with a comma here and
												// split back at the comma below.
												sizeChangedList.add(lf.path + "," + files.broker);
											}
										}
									}
								}
							}
							break;
						}
					} else if (retry > 0 && ++retry > 3) {
						break;
					}
				} while (retry > 0);

			}
		}

		// read the new lines of logs whose size changed
		for (int i = 0; i < sizeChangedList.size(); i++) {
			String[] changedPath = sizeChangedList.get(i).split(",");
			String path = changedPath[0];
			String broker = changedPath[1];
			// A changed file with no baseline yet is skipped; its new lines are not read until a
			// total has been recorded.
			if (!logLineMap.containsKey(path))
				continue;
			ViewLogS logs = new ViewLogS();
			ViewLogR logr = null;
			retry = 0;
			do {
				long line_num = logLineMap.get(path);
				logs.task = "viewlog";
				logs.token = HttpInfo.loginToken;
				logs.broker = broker;
				logs.start = line_num + 1;
				logs.end = line_num + 10000;
				logs.path = path;
				try {
					logr = HttpConnection.execute(httpInfo, logs, ViewLogR.class);
				} catch (Exception e) {
					Logger.sysout("viewlog failed: " + e);
					logr = null;
				}
				if (logr != null) {
					if (logr.status.equals("success")) {
						if (logr.log != null) {

							int size = logr.log.length;
							logLineMap.put(path, logr.total);
							for (int j = 0; j < size; j++) {
								String[] lines = logr.log[j].line;

								// Fields are reset for each log entry, so each entry yields one
								// pack even if some lines fail to match.
								int state = 0;
								String query_time = "";
								String tran_id = "";
								String info = "";
								String exe_return = "";
								String tuple = "";
								String executeTime = "";
								String srv_h_id = "";
								String sql = "";

								ListValue bind_type = new ListValue();
								ListValue bind_value = new ListValue();
								ListValue bind_id = new ListValue();

								for (String line : lines) {
									if (!line.equals("")) {
										String[] f = null;
										// A header line has '-' at positions 2 and 5. The limit of
										// 7 keeps everything after the kind word f[3] inside
										// f[4]..f[6].
										if (line.length() > 5 && line.charAt(2) == '-' && line.charAt(5) == '-') {
											f = line.split(" ", 7);
											query_time = f[0] + " " + f[1];
											// Takes the text between the first character and the
											// first ')', e.g. "(12)" gives "12".
											tran_id = f[2].substring(1, f[2].indexOf(')'));
											info = f[3];
										} else {
											// multi-line query
											info = "query";
										}
										switch (info) {
										case "execute":
											if (f[4].equals("srv_h_id")) {
												srv_h_id = f[5];
												sql = f[6];
											} else {
												exe_return = f[4];
												// For a result line, the first word of f[6] is the
												// tuple count and the third is the time; an error
												// line loses the last character of the time.
												String[] subf = f[6].split(" ");
												tuple = subf[0];
												if (f[4].contains("error"))
													executeTime = subf[2].substring(0, subf[2].length() - 1);
												else
													executeTime = subf[2];
											}
											break;
										case "execute_call":
											if (f[4].equals("srv_h_id")) {
												srv_h_id = f[5];
												sql = f[6];
											} else {
												exe_return = f[4];
												String[] subf = f[6].split(" ");
												tuple = subf[0];
												if (f[4].contains("error"))
													executeTime = subf[2].substring(0, subf[2].length() - 1);
												else
													executeTime = subf[2];
											}
											break;
										case "bind":
											// Two bind forms: with ":" at f[5] the type is the
											// first word of f[6]; otherwise it is the second word
											// and the value the rest.
											if (f[5].equals(":")) {
												String[] subf = f[6].split(" ", 2);

												bind_id.add(f[4]);
												bind_type.add(subf[0]);

												// Drops everything up to and including the first
												// ')', e.g. "(3)abc" gives "abc"; with no ')'
												// indexOf is -1 and the value stays whole.
												if (subf[0].equals("VARCHAR"))
													subf[1] = subf[1].substring(subf[1].indexOf(")") + 1);
												bind_value.add(subf[1]);
											} else {
												bind_id.add(f[4]);
												String[] subf = f[6].split(" ", 3);

												bind_type.add(subf[1]);
												if (subf[1].equals("VARCHAR"))
													subf[2] = subf[2].substring(subf[2].indexOf(")") + 1);
												bind_value.add(subf[2]);
											}

											break;
										case "query":
											// Non-header lines are continuations and are appended
											// to sql, each after a newline.
											sql += '\n' + line;
											break;
										default:
											break;
										}
									}
								}

								TagCountPack tc = new TagCountPack();
								tc.time = pack.time;
								tc.category = "db_cubrid_slowquery";
								tc.putTag("oname", DbInfo.oname);
								tc.putTag("_no_5m_hour_", "");

								tc.put("start_time", query_time);
								tc.put("tran_id", tran_id);
								tc.put("return", exe_return);
								tc.put("tuple", tuple);
								tc.put("duration", executeTime);
								tc.put("srv_h_id", srv_h_id);
								tc.put("sql", sql);
								tc.put("bind_id", bind_id);
								tc.put("bind_type", bind_type);
								tc.put("bind_value", bind_value);
								tc.put("broker", broker);
								DataPackSender.send(tc);
							}
						}
						// A successful reply ends the retry loop even when it holds no log
						// entries.
						break;
					} else {
						String err = logr.note;
						Logger.sysout("viewlog failed: " + err);
						if (err.contains("invalid token") || err.contains("(token) missing")) {
							try {
								HttpConnection.login(httpInfo);
								if (++retry > 3) {
									Logger.sysout("viewlog retry stop: " + retry);
									break;
								} else
									Logger.sysout("viewlog relogin retry: " + retry);
							} catch (Exception e2) {
								Logger.sysout("viewlog relogin exception: " + e2);
								if (retry > 0 && ++retry > 3)
									break;
							}
						} else
							retry = 0;
					}
				} else if (retry > 0 && ++retry > 3) {
					break;
				}
			} while (retry > 0);
		}

		} finally {
			HttpConnection.release(httpInfo, pack.time);
		}

		if (debugbeginend) {
			if (debugtiming)
				timeElapse = System.currentTimeMillis() - timeElapse;
			Logger.printlnf("WA913", "CubSlowQuery end." + (debugtiming ? "  elapse: " + timeElapse : ""));
		}
	}

	/**
	 * Empty: this task does its work only through process(DbRealCounterPack).
	 */
	@Override
	public void process(TagCountPack pack) {

	}

	@Override
	public void process(DbRealCounterPack pack, TagCountPack[] tpacks) {

	}

}
