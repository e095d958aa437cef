/*
 * Gathers database server parameters and broker configuration over an HTTP connection and sends
 * them as one DbSettingsPack at most once per calendar day. process checks at most every two hours
 * and compares the current day with the day of the last send, which the constructor reads from a
 * file and each send writes back, so a restart on the same day does not send again. It also sends
 * a DbNamePack on every third call that passes the two-hour check. The static parameters() runs
 * the same two requests on demand and returns the values as a map. Both use the static db set by
 * the constructor.
 */
package valvadex.dbx.counter.task.cubrid;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.SystemX;
import valvadex.dbx.counter.IDBTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.HttpConnection;
import valvadex.dbx.dao.HttpInfo;
import valvadex.dbx.data.DataPackSender;
import valvadex.dbx.data.DataTextAgent;
import valvadex.lang.H3;
import valvadex.lang.pack.db.DbNamePack;
import valvadex.lang.pack.db.DbSettingsPack;
import valvadex.lang.value.IntMapValue;
import valvadex.lang.value.MapValue;

public class CubParameters implements IDBTask {

	/**
	 * Path of the file that holds last_shot as one 8-byte long. It is built from the valvadex.home
	 * property, or "." if that is unset.
	 */
	private String fileLast;
	private long last_check = 0;
	/**
	 * Time of the last settings send. It is compared only by day, so any time on the same day
	 * blocks another send.
	 */
	private long last_shot = 0;
	/**
	 * Cycles through 0, 1 and 2; the name pack goes out only when it is 0.
	 */
	private int dbname_timer = 0;

	static private boolean debugbeginend = false;

	static private boolean debugdetail = false;

	private long timeElapse = 0;

	/**
	 * Static, so parameters() reads whatever the last constructed instance stored; before any
	 * construction it is the empty string.
	 */
	static String db = "";

	public void init() {
		this.last_check = 0;
		this.last_shot = 0;
		HttpConnection.setConnType(1);
	}

	public void process(long time) {
		// run at most every two hours
		if ((time - last_check) < 7200000L) {
			return;
		}

		last_check = time;

		// Both times are formatted as two-digit year, month and day. A last_shot of zero gives the
		// epoch's day, which never matches a current one, so the first check sends.
		String dateCheck = String.format("%1$ty%1$tm%1$td", time);
		String dateLast = String.format("%1$ty%1$tm%1$td", last_shot);

		Logger.sysout("CubParameters date check : " + dateCheck + " , " + dateLast);

		if (!dateCheck.equals(dateLast)) {
			last_shot = time;
			// The callback registers each counter key's name with the text agent, and its unit
			// only when one is given.
			DbSettingsPack.send(new H3<Integer, String, String>() {
				@Override
				public void process(Integer key, String name, String unit) {
					DataTextAgent.DB_COUNTER_NAME.add(key, name);
					if (unit != null) {
						DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
					}
				}
			});

			// last time check
			FileOutputStream fout = null;
			DataOutputStream dout = null;
			try {
				// The file is overwritten with the single long. A failure is only logged, and
				// last_shot has already changed in memory, so no second send happens that day
				// either way.
				fout = new FileOutputStream(fileLast);
				dout = new DataOutputStream(fout);
				dout.writeLong(last_shot);

			} catch (Exception e) {
				Logger.printStackTrace(e);
			} finally {
				try {
					if (dout != null) {
						dout.close();
					}

					if (fout != null) {
						fout.close();
					}
				} catch (IOException e) {
					Logger.printStackTrace(e);
				}
			}

			// parameters

			CMSRequest req = new CMSRequest();
			ParamDump res = null;

			// One connection serves both requests and is released only after both retry loops end.
			HttpInfo httpInfo = HttpConnection.openConnection(time);
			int retry = 0;

			// Rows from both requests collect here, all under the empty key, and go out in a
			// single send.
			DbSettingsPack settingsPack = new DbSettingsPack();
			settingsPack.time = time;

			Logger.sysout("CubParameters: " + time + "   last check: " + this.last_check);
			if (debugbeginend) {
				this.timeElapse = System.currentTimeMillis();
			}

			// The loop repeats only while retry is above zero, which happens only after a token
			// relogin; success, other errors or a null result with retry at zero end it. Each
			// relogin or null result after one advances retry, and the loop stops once it passes three.
			do {
				req.task = "paramdump";
				// The token is re-read on every pass so that a login inside the loop takes effect
				// on the next request.
				req.token = HttpInfo.loginToken;
				req.dbname = db;

				try {
					res = HttpConnection.execute(httpInfo, req, ParamDump.class);
				} catch (Exception e) {
					res = null;
					Logger.sysout("CubParameters execute error: " + e);
				}

				if (res != null) {
					if ("success".equals(res.status)) {
						// Only the first server entry is read. An empty server array still counts
						// as success and adds no rows.
						if (res.server.length >= 1) {
							Set<String> keys = res.server[0].params.keySet();
							Iterator<String> it = keys.iterator();
							while (it.hasNext()) {
								IntMapValue row = new IntMapValue();
								String name = it.next();
								String value = res.server[0].params.get(name);

								row.put(DbSettingsPack.name, name);
								row.put(DbSettingsPack.setting, value);
								settingsPack.add("", row);
								if (debugdetail) {
									Logger.sysout("parameter: " + name + ",  value: " + value);
								}
							}

							// pagesize
							IntMapValue p_row = new IntMapValue();
							p_row.put(DbSettingsPack.name, "pagesize");
							p_row.put(DbSettingsPack.setting, CubInfo.pageSize);
							settingsPack.add("", p_row);
							if (debugdetail) {
								Logger.sysout("parameter: pagesize,  value: " + CubInfo.pageSize);
							}
						}
						break;
					} else {
						String err = res.note;
						Logger.sysout("paramdump failed: " + err);
						// Here both token messages trigger a relogin; the broker request and
						// parameters() react only to "invalid token".
						if (err.contains("invalid token") || err.contains("(token) missing")) {
							try {
								retry++;
								HttpConnection.login(httpInfo);
								// Login runs before this check, so the fourth failure still logs
								// in and then stops. Retries 1 to 3 repeat the request, and 4
								// breaks out.
								if (retry > 3) {
									Logger.sysout("cubparameters relogin retry stop: " + retry);
									break;
								}
								Logger.sysout("cubparameters relogin retry: " + retry);

							} catch (Exception e) {
								Logger.sysout("relogin exception: " + e);
							}
						} else {
							retry = 0;
						}
					}
				} else if (retry > 0) {
					// A null result counts as an attempt only after a relogin. On the first pass,
					// with retry at zero, it ends the loop with no rows added.
					retry++;
				}

			} while (retry > 0 && retry <= 3);

			// broker conf
			retry = 0;
			GetAddBrokerInfo gbi = null;

			do {
				req.task = "getaddbrokerinfo";
				req.token = HttpInfo.loginToken;
				req.confname = "brokerconf";

				try {
					gbi = HttpConnection.execute(httpInfo, req, GetAddBrokerInfo.class);
				} catch (Exception e) {
					gbi = null;
					Logger.sysout("Cub getaddbrokerinfo execute error: " + e);
				}
				if (gbi != null) {
					if ("success".equals(gbi.status)) {
						if (gbi.conflist != null) {
							// Only the first conflist entry's lines are parsed.
							String[] lines = gbi.conflist[0].confdata;

							String line;
							int n = 0;
							String broker_name = "";
							// n is the parser state. At 0 it waits for a header; "[broker]" moves
							// to 10 with prefix "broker", and "[%name]" moves to 20 with the
							// bracketed name as prefix. Other lines at 0 are skipped. Inside a
							// section, only a blank line returns to 0, so a header that directly
							// follows a section without a blank line is ignored.
							for (int i = 0; i < lines.length; i++) {
								line = lines[i];
								switch (n) {
								case 0: // [...]
									if (line.equals("[broker]")) {
										broker_name = "broker";
										n = 10;
									} else if (line.startsWith("[%") && line.endsWith("]")) {
										// For example, "[%query_editor]" gives the prefix
										// "query_editor".
										broker_name = line.replace("[%", "").replace("]", "");
										n = 20;
									}
									break;
								case 10: // param=value
									if (line.contains("=")) {
										// The -1 limit keeps a trailing empty part, so "KEY="
										// yields the value "". Only the key is trimmed: "PORT =
										// 30000" becomes key "broker.PORT" with value " 30000". A
										// value that contains "=" is cut at its second "=".
										String[] param = line.split("=", -1);
										String key = broker_name + "." + param[0].trim();
										String value = param[1];

										IntMapValue row = new IntMapValue();
										row.put(DbSettingsPack.name, key);
										row.put(DbSettingsPack.setting, value);
										settingsPack.add("", row);

									} else if (line.isEmpty()) {
										n = 0;
									}

									break;
								// Named sections are handled exactly like the [broker] section;
								// only the prefix differs.
								case 20:
									if (line.contains("=")) {
										String[] param = line.split("=", -1);
										String key = broker_name + "." + param[0].trim();
										String value = param[1];

										IntMapValue row = new IntMapValue();
										row.put(DbSettingsPack.name, key);
										row.put(DbSettingsPack.setting, value);
										settingsPack.add("", row);

									} else if (line.isEmpty()) {
										n = 0;
									}

									break;
								}
							}
						}
						break;
					} else {
						String err = gbi.note;
						Logger.sysout("getaddbrokerinfo failed: " + err);
						if (err.contains("invalid token")) {
							try {
								retry++;
								HttpConnection.login(httpInfo);
								if (retry > 3) {
									Logger.sysout("cub getaddbrokerinfo relogin retry stop: " + retry);
									break;
								}
								Logger.sysout("cub getaddbrokerinfo relogin retry: " + retry);

							} catch (Exception e) {
								Logger.sysout("relogin exception: " + e);
							}

						} else {
							retry = 0;
						}
					}
				} else if (retry > 0) {
					retry++;
				}

			} while (retry > 0 && retry <= 3);

			HttpConnection.release(httpInfo, time);

			// The pack is sent even if both requests failed, in which case it holds no rows.
			DataPackSender.send(settingsPack);

			if (debugbeginend) {
				this.timeElapse = System.currentTimeMillis() - this.timeElapse;
				Logger.printlnf("WA913", "CubParameters end.  elapse: " + this.timeElapse);
			}

			// Zeroing the timer makes the name pack below go out in the same call as each settings
			// send.
			this.dbname_timer = 0;
		}

		// dbname
		if (this.dbname_timer == 0) {
			DbNamePack namePack = new DbNamePack();
			namePack.time = time;
			IntMapValue row = new IntMapValue();
			// Only the first entry of DbInfo.dbNames is reported.
			row.put(DbNamePack.name, DbInfo.dbNames[0]);

			Logger.printlnf("WA551", " ***** DBNamePack dbname: " + DbInfo.dbNames[0]);

			namePack.add("", row);
			DataPackSender.send(namePack);
		}
		this.dbname_timer++;
		// Wrapping at 3 means the name pack goes out on every third qualifying call.
		if (this.dbname_timer == 3) {
			this.dbname_timer = 0;
		}
	}

	/**
	 * Loads last_shot from the file, turns on the static debug flags that the configuration
	 * enables, and stores the configured database name in the static db.
	 */
	public CubParameters() {
		Configure conf = Configure.getInstance();

		this.fileLast = SystemX.getProperty("valvadex.home", ".") + "/SettingsLast.dat";

		FileInputStream fin = null;
		DataInputStream din = null;

		try {
			fin = new FileInputStream(fileLast);
			din = new DataInputStream(fin);
			// Reads the 8-byte long. A missing file leaves last_shot at 0, and the file is first
			// written by process.
			this.last_shot = din.readLong();

		} catch (FileNotFoundException e) {
			Logger.sysout(fileLast + " created.");
		} catch (Exception e) {
			Logger.printStackTrace(e);
		} finally {
			try {
				if (din != null) {
					din.close();
				}

				if (fin != null) {
					fin.close();
				}
			} catch (IOException e) {
				Logger.printStackTrace(e);
			}
		}
		Logger.sysout("CubParameters load last time ( " + this.fileLast + " ) : " + this.last_shot);

		// for debug
		if ((conf.debug & Configure.debugBeginEnd) != 0) {
			debugbeginend = true;
		}

		if ((conf.debug & Configure.debugDetail) != 0) {
			debugdetail = true;
		}

		db = conf.db;
	}

	/**
	 * Runs the same paramdump and broker-config requests as process, using the current clock. It
	 * has no day check, writes no file and sends no pack; it returns a flat name-to-value map.
	 */
	public static MapValue parameters() {
		MapValue m = new MapValue();

		CMSRequest req = new CMSRequest();
		ParamDump res = null;

		long curTime = System.currentTimeMillis();
		HttpInfo httpInfo = HttpConnection.openConnection(curTime);
		int retry = 0;

		do {
			req.task = "paramdump";
			req.token = HttpInfo.loginToken;
			req.dbname = db;

			try {
				res = HttpConnection.execute(httpInfo, req, ParamDump.class);
			} catch (Exception e) {
				res = null;
				Logger.sysout("CubParameters execute error: " + e);
			}

			if (res != null) {
				if ("success".equals(res.status)) {
					if (res.server.length >= 1) {
						Set<String> keys = res.server[0].params.keySet();
						Iterator<String> it = keys.iterator();
						while (it.hasNext()) {
							String name = it.next();
							String value = res.server[0].params.get(name);

							// The map is keyed by name, so a later entry with the same key
							// replaces an earlier one. Broker keys carry a prefix, which keeps
							// them apart from server parameters.
							m.put(name, value);
							if (debugdetail) {
								Logger.sysout("parameter: " + name + ",  value: " + value);
							}
						}

						// pagesize
						m.put("pagesize", CubInfo.pageSize);
						if (debugdetail) {
							Logger.sysout("parameter: pagesize,  value: " + CubInfo.pageSize);
						}
					}
					break;
				} else {
					String err = res.note;
					Logger.sysout("paramdump failed: " + err);
					// Only "invalid token" leads to a relogin here.
					if (err.contains("invalid token")) {
						try {
							retry++;
							HttpConnection.login(httpInfo);
							if (retry > 3) {
								Logger.sysout("cubparameters relogin retry stop: " + retry);
								break;
							}
							Logger.sysout("cubparameters relogin retry: " + retry);

						} catch (Exception e) {
							Logger.sysout("relogin exception: " + e);
						}
					} else {
						retry = 0;
					}
				}
			} else if (retry > 0) {
				retry++;
			}

		} while (retry > 0 && retry <= 3);

		// broker conf
		retry = 0;
		GetAddBrokerInfo gbi = null;

		do {
			req.task = "getaddbrokerinfo";
			req.token = HttpInfo.loginToken;
			req.confname = "brokerconf";

			try {
				gbi = HttpConnection.execute(httpInfo, req, GetAddBrokerInfo.class);

			} catch (Exception e) {
				gbi = null;
				Logger.sysout("Cub getaddbrokerinfo execute error: " + e);
			}
			if (gbi != null) {
				if ("success".equals(gbi.status)) {
					if (gbi.conflist != null) {
						String[] lines = gbi.conflist[0].confdata;

						String line;
						int n = 0;
						String broker_name = "";
						for (int i = 0; i < lines.length; i++) {
							line = lines[i];
							switch (n) {
							case 0: // [...]
								if (line.equals("[broker]")) {
									broker_name = "broker";
									n = 10;
								} else if (line.startsWith("[%") && line.endsWith("]")) {
									broker_name = line.replace("[%", "").replace("]", "");
									n = 20;
								}
								break;
							case 10: // param=value
								if (line.contains("=")) {
									String[] param = line.split("=", -1);
									String key = broker_name + "." + param[0].trim();
									String value = param[1];

									// Keys take the form prefix.key, for example "broker.PORT".
									m.put(key, value);

								} else if (line.isEmpty()) {
									n = 0;
								}

								break;
							case 20:
								if (line.contains("=")) {
									String[] param = line.split("=", -1);
									String key = broker_name + "." + param[0].trim();
									String value = param[1];

									m.put(key, value);

								} else if (line.isEmpty()) {
									n = 0;
								}

								break;
							}
						}
					}
					break;
				} else {
					String err = gbi.note;
					Logger.sysout("getaddbrokerinfo failed: " + err);
					if (err.contains("invalid token")) {
						try {
							retry++;
							HttpConnection.login(httpInfo);
							if (retry > 3) {
								Logger.sysout("cub getaddbrokerinfo relogin retry stop: " + retry);
								break;
							}
							Logger.sysout("cub getaddbrokerinfo relogin retry: " + retry);

						} catch (Exception e) {
							Logger.sysout("relogin exception: " + e);
						}

					} else {
						retry = 0;
					}
				}
			} else if (retry > 0) {
				retry++;
			}

		} while (retry > 0 && retry <= 3);

		// The connection is released with the same time value it was opened with.
		HttpConnection.release(httpInfo, curTime);

		return m;
	}
}
