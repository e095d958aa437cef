/*
 * Runs remote control requests for the agent on one background daemon thread, replying to each
 * request through DataPackSender. Callers hand packs to add, and the thread's run loop takes them
 * one at a time from a RequestQueue and passes them to process. process handles agent jar
 * management, scripts, alerts, index lists and file access itself. It sends every other request id
 * to the handler for the DBMS type in DbInfo.dbType. Query plan and object-info requests share
 * static credential fields: each plan request overwrites planDb, planUser and planPwd from the
 * pack, and defaultPlanInfo fills them from Configure when no user was supplied.
 */
package valvadex.dbx.control;

import java.io.File;
import java.util.LinkedList;

import valvadex.dbx.Configure;
import valvadex.dbx.DbUser;
import valvadex.dbx.Logger;
import valvadex.dbx.ParamSecurity;
import valvadex.dbx.Script;
import valvadex.dbx.boot.AgentBoot;
import valvadex.dbx.counter.task.AlertCheck;
import valvadex.dbx.counter.task.CloudWatch;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.counter.task.mongo.MongoActiveSessionList;
import valvadex.dbx.counter.task.mongo.MongoParameter;
import valvadex.dbx.counter.task.mssql.MsInfo;
import valvadex.dbx.counter.task.oracle.OraInfo;
import valvadex.dbx.counter.task.redis.RedActiveSessionList;
import valvadex.dbx.counter.task.redis.RedConfig;
import valvadex.dbx.counter.task.sap_ase.SapASEActiveSessionList;
import valvadex.dbx.counter.task.sap_ase.SapASEHelper;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataPackSender;
import valvadex.dbx.os.RecvOSInfo;
import valvadex.dbx.util.HomeUtil;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.PackEnum;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.BlobValue;
import valvadex.lang.value.BooleanValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;
import valvadex.util.Pair;
import valvadex.util.RequestQueue;
import valvadex.util.ThreadUtil;

/**
 * A single consumer thread, so all requests are handled one after another and the static fields
 * below are written by one thread at a time.
 */
public class ControlHandler extends Thread {

	private static ControlHandler instance;
	/**
	 * Creates, names and starts the daemon thread on the first call; later calls return the same
	 * running instance. Being synchronized keeps two callers from starting two consumer threads.
	 */
	public static final synchronized ControlHandler getInstance() {
		if (instance == null) {
			instance = new ControlHandler();
			instance.setDaemon(true);
			instance.setName(ThreadUtil.getName(instance));
			instance.start();
		}
		return instance;
	}
	/**
	 * Only enqueues the pack; the reply, if any, is sent later from the consumer thread.
	 */
	public void add(Pack p) {
		queue.put(p);
	}
	/**
	 * Hands packs from producers in add to the consumer in run; it is created with the argument
	 * 100.
	 */
	private RequestQueue<Pack> queue = new RequestQueue<Pack>(100);
	/**
	 * Loops for the life of the process. Any Throwable from a request is logged and the loop moves
	 * on, so a failing request never stops the handler; that request just gets no reply unless one
	 * was sent before the throw.
	 */
	public void run() {
		while (true) {
			Pack p = queue.get();
			try {
				process(p);
			} catch (Throwable t) {
				Logger.println("", t);
			}
		}
	}

	/**
	 * Connection details for plan requests, static and overwritten by every plan request, so each
	 * request's values replace the last one's.
	 */
	private static String planDb;
	private static String planUser;
	private static String planPwd;

	/**
	 * Last plan hash, SQL id and child number received by an Oracle plan-hash request.
	 */
	private long plan_hash;
	private static String sql_id;
	private static int child_number;

	/**
	 * Database login resolved by the object-info requests for PostgreSQL and SQL Server, reset on
	 * each such request.
	 */
	private static String user;
	private static String pwd;

	/**
	 * Accepts only a bare file name, so jar upload and delete requests cannot reach outside the
	 * agent's own directory. For example "agent.jar" passes, while "", "..", "lib/agent.jar" and
	 * "a\\b.jar" are rejected.
	 */
	private static boolean isAgentFileName(String name) {
		if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")) {
			return false;
		}
		// Both separator kinds and the NUL character are rejected whatever the host platform is.
		if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.indexOf('\0') >= 0) {
			return false;
		}
		// A last check that the platform sees no path parts: the name must come back unchanged
		// from File.getName.
		return name.equals(new File(name).getName());
	}

	/**
	 * Returns true when plan credentials are usable. A non-empty planUser from the request is kept
	 * as is. Otherwise the database comes from plan_db, and the user and password come either from
	 * plan_user/plan_pwd or from the plan.user file. false means no plan database is configured or
	 * that file could not be read.
	 */
	private boolean defaultPlanInfo() {
		// When the request gave no user, planDb is also replaced by plan_db. So a request with db
		// "sales" and user "" runs against the configured plan database, not "sales".
		if (planUser == null || planUser.isEmpty()) {
			Configure conf = Configure.getInstance();
			planDb = conf.plan_db;
			// No configured plan database means there is no fallback at all.
			if (planDb.equals("")) {
				return false;
			}
			planUser = conf.plan_user;
			if (planUser.equals("")) {
				// With no plan_user set, the user and password are read through DbUser using
				// plan_uid and the plan.user file; a null pair means that file is missing or
				// invalid.
				Pair<String, String> p = DbUser.getUserPassword(conf.plan_uid, "plan.user");
				if (p == null) {
					Logger.sysout("File not exist or Invalid file: plan.user");
					return false;
				} else {
					planUser = p.getLeft();
					planPwd = p.getRight();
				}
			} else {
				planPwd = conf.plan_pwd;
			}
		}
		return true;
	}

	/**
	 * Only PARAM_PACK packs are acted on; any other pack is just logged. For param packs the id
	 * chooses the action. Most branches put a "result" or "ok"/"error" entry into the pack and
	 * send p.reponse() back, and ids not listed here go to the DBMS-specific handler.
	 */
	private void process(Pack pack) {
		switch (pack.getPackType()) {

			case PackEnum.PARAM_PACK:
				ParamPack p = (ParamPack) pack;

				Logger.sysout("REQUEST-REPLY. id: " + p.id);
				switch (p.id) {
					// Lists the agent jar files in the home directory. On failure the reply
					// carries "error" with the exception message, and no "ok".
					case 18:
						try {
							String[] jarSet = HomeUtil.getDbxAgentJarFiles();
							p.put("files", new ListValue().add(jarSet));
							p.put("ok", new BooleanValue(true));
						} catch (Throwable t) {
							p.put("error", t.getMessage());
							Logger.sysout("Agent list error: " + t);
						}
						DataPackSender.sendResponseHide(p.reponse());
						break;
					// Agent upload, sent in pieces. A pack with a BLOB "data" writes those bytes
					// at offset "pos". A pack with no data but a non-zero crc and a positive size
					// completes the upload: HomeUtil.done checks the file and, on success, the
					// agent exits for the update.
					case 19:
						try {
							String file = p.getText("file");
							long pos = p.getLong("pos");
							Value v = p.get("data");
							// The size arrives as a long and is narrowed to int here.
							int size = (int) p.getLong("size");
							int crc = p.getInt("crc");
							// Chunk write: the name must be a bare file name and the data a BLOB
							// value.
							if (isAgentFileName(file) && v != null && v.getValueType() == Value.BLOB) {
								byte[] data = ((BlobValue) v).value;
								HomeUtil.save(file, pos, data);
								p.put("ok", new BooleanValue(true));
							} else if (isAgentFileName(file) && crc != 0 && size > 0 && v == null) {
								// Return codes: 0 accepted, -1 current agent file, -2 size
								// mismatch, -3 crc error, -4 not an agent file; any other value is
								// logged as unknown.
								int ret = HomeUtil.done(file, size, crc);
								if (ret != 0) {
									p.put("error", "invalid agent");
									String errstr = "";
									switch (ret) {
										case -1:
											errstr = "current dbx agent file";
											break;
										case -2:
											errstr = "size not match";
											break;
										case -3:
											errstr = "crc error";
											break;
										case -4:
											errstr = "is not dbx agent file";
											break;
										default:
											errstr = "unknown error";
									}
									Logger.sysout("Agent update: invalid agent (" + errstr + "): " + file + "  size: " + size);
								} else {
									p.put("ok", new BooleanValue(true));
									Logger.sysout("Agent update file downloaded: " + file);
									// Reached only after HomeUtil.done returned 0, so only a
									// checked file triggers the exit for update.
									AgentBoot.exitForUpdate();
								}
							} else {
								// Anything else, such as a bad name or a non-BLOB data value, gets
								// "invalid data".
								p.put("error", "invalid data");

								Logger.sysout("Agent update file download error. Invalid data");
							}
						} catch (Throwable t) {
							p.put("error", t.getMessage());
							Logger.sysout("Agent update file download error: " + t);
						}
						DataPackSender.sendResponseHide(p.reponse());
						break;
					// Deletes one agent jar. jarName starts as "" so the error log always has a
					// name to print, and a pack without "file" deletes nothing but still answers
					// ok.
					case 20:
						String jarName = "";
						try {
							jarName = p.getText("file");
							if (jarName != null) {
								// An unsafe name is turned into an exception so it takes the same
								// "error" reply path as a failed delete.
								if (!isAgentFileName(jarName)) {
									throw new IllegalArgumentException("invalid file name: " + jarName);
								}
								HomeUtil.delete(jarName);
								Logger.sysout("Agent file delete: " + jarName);
							}
							p.put("ok", new BooleanValue(true));
						} catch (Throwable t) {
							p.put("error", t.getMessage());
							Logger.sysout("Agent file delete error (" + jarName + ") : " + t);
						}
						DataPackSender.sendResponseHide(p.reponse());
						break;

					// Runs a named script with the argument map "a" and the limit "max", and
					// returns the map DaoProxy builds.
					case 207: {
						String script = p.getText("script");
						int max = p.getInt("max");
						MapValue param = (MapValue)p.get("a");
						MapValue m = DaoProxy.getScriptResult(script, param, max);
						p.put("result", m);
						DataPackSender.sendResponseHide(p.reponse());

					}
					break;
					// Returns the script keys for the configured DBMS as one list, stored under
					// the empty key in the result map.
					case 208: {
						String dbms = Configure.getInstance().dbms;
						String[] scripts = Script.getInstance().getSqlKeys(dbms);
						ListValue scriptsList = new ListValue();
						for (int i = 0; i < scripts.length; i++) {
							scriptsList.add(scripts[i]);
						}
						MapValue m = new MapValue();
						m.put("", scriptsList);
						p.put("result", m);

						DataPackSender.sendResponseHide(p.reponse());
					}
					break;
					// Returns the SQL text of one script for the configured DBMS, under the empty
					// key; the null argument goes to Script.getSql as its third parameter.
					case 209: {
						String script = p.getText("script");
						String dbms = Configure.getInstance().dbms;
						String sql = Script.getInstance().getSql(dbms, script, null);
						MapValue m = new MapValue();
						m.put("", sql);
						p.put("result", m);
						DataPackSender.sendResponseHide(p.reponse());
					}
					break;

					// Returns the current alert settings, or a null result when AlertCheck has no
					// instance.
					case 211: {
						AlertCheck ac = AlertCheck.getInstance();
						MapValue m;
						if (ac != null) {
							m = ac.getAlert();
						} else {
							m = null;
						}
						p.put("result", m);

						DataPackSender.sendResponseHide(p.reponse());
					}
					break;

					// Applies new alert settings. A setAlert return of -1, or no AlertCheck
					// instance, is reported as FAIL; any other return value is OK.
					case 212: {
						AlertCheck ac = AlertCheck.getInstance();
						MapValue m2 = new MapValue();
						if (ac != null) {
							MapValue m = (MapValue) p.get("alert");
							int ret = ac.setAlert(m);
							if (ret == -1) {
								m2.put("result", "FAIL");
								p.put("result", m2);
							} else {
								m2.put("result", "OK");
								p.put("result", m2);
							}
						} else {
							m2.put("result", "FAIL");
							p.put("result", m2);
						}

						DataPackSender.sendResponseHide(p.reponse());
					}
					break;

					// Stores the CPU core count from the request through DbInfo and always answers
					// OK.
					case 215: {
						int cpu_cores = p.getInt("cpu_cores");
						DbInfo.writeCpuCores(cpu_cores);
						Logger.printlnf("WA551", "Set cpu cores:" + cpu_cores);
						MapValue m2 = new MapValue();
						m2.put("result", "OK");
						p.put("result", m2);

						DataPackSender.sendResponseHide(p.reponse());
					}
					break;

					// A null index list from CommonHelper means the category was not accepted, so
					// FAIL is returned and the category is logged.
					case 216: {
						String category = p.getText("category");
						ListValue indexList = CommonHelper.LoadIndex(DbInfo.dbType, category);
						MapValue m2 = new MapValue();
						if (indexList != null) {
							m2.put("result", indexList);
						} else {
							m2.put("result", "FAIL");
							Logger.sysout("[DBX_INDEX_LIST] Invalid category: " + category);
						}
						p.put("result", m2);
						DataPackSender.sendResponseHide(p.reponse());
					}
					break;

					// Adds one index entry to a category for the current DB type; the boolean
					// result maps to OK or FAIL.
					case 217:{
						String category = p.getText("category");
						String index = p.getText("index");
						MapValue m2 = new MapValue();
						if (CommonHelper.AddIndex(DbInfo.dbType, category, index))
							m2.put("result", "OK");
						else
							m2.put("result", "FAIL");
						p.put("result", m2);
						DataPackSender.sendResponseHide(p.reponse());
					}
					break;

					// Removes one index entry from a category for the current DB type; the boolean
					// result maps to OK or FAIL.
					case 218:{
						String category = p.getText("category");
						String index = p.getText("index");
						MapValue m2 = new MapValue();
						if (CommonHelper.DeleteIndex(DbInfo.dbType, category, index))
							m2.put("result", "OK");
						else
							m2.put("result", "FAIL");
						p.put("result", m2);
						DataPackSender.sendResponseHide(p.reponse());
					}
					break;

					// No reply is built here; the whole pack is passed to
					// RecvOSInfo.requestGetFileList.
					case 219: {
						MapValue m = new MapValue();
						RecvOSInfo.requestGetFileList(p);
					}
					break;

					// Reads part of a file: "begin" is the start offset and "size" the length, and
					// the pack itself goes to RecvOSInfo.
					case 220: {
						MapValue m = new MapValue();
						String filename = p.getText("filename");
						long begin = p.getLong("begin");
						int size = p.getInt("size");

						RecvOSInfo.requestGetFile(p, filename, begin, size);
					}
					break;

					// The pack, direction and filter are passed to CloudWatch.requestGetFileList,
					// which gets the pack to answer with.
					case 221: {
						MapValue m = new MapValue();
						int direction = p.getInt("direction");
						String filter = p.getText("filter");
						int topBottom = p.getInt("topBottom");

						CloudWatch.requestGetFileList(p, direction, filter);
					}
					break;
					// Fetches one CloudWatch file by name; the pack goes along to
					// CloudWatch.requestGetFile.
					case 222: {
						MapValue m = new MapValue();
						String cFilename = p.getText("filename");

						CloudWatch.requestGetFile(p, cFilename);
					}
					break;

					default:
						// DBMS-specific requests
						switch (DbInfo.dbType) {
							// Every id not handled above goes to exactly one handler, chosen by
							// DbInfo.dbType. For a DB type not listed here the request gets no
							// reply.
							case DbInfo.DB_ORA:
								oraHandle((ParamPack) pack);
								break;
							case DbInfo.DB_PG:
								pgHandle((ParamPack) pack);
								break;
							case DbInfo.DB_MYSQL:
								myHandle((ParamPack) pack);
								break;
							case DbInfo.DB_MSSQL:
								msHandle((ParamPack) pack);
								break;
							case DbInfo.DB_TIB:
								tibHandle((ParamPack) pack);
								break;
							case DbInfo.DB_CUB:
								cubHandle((ParamPack) pack);
								break;
							case DbInfo.DB_ALTI:
								altiHandle((ParamPack) pack);
								break;
							case DbInfo.DB_DB2:
								db2Handle((ParamPack) pack);
								break;
							case DbInfo.DB_SAP_ASE:
								sapaseHandle((ParamPack) pack);
								break;
							case DbInfo.DB_REDIS:
								redHandle((ParamPack) pack);
								break;
							case DbInfo.DB_MONGO:
								mongoHandle((ParamPack) pack);
								break;
						}
						break;
				}
				break;
			// Packs that are not param packs are only logged and never answered.
			default:
				Logger.println(String.valueOf(pack));
		}
	}

	/**
	 * Altibase-style requests: 202 properties, 210 kill session, 213 plan. Other ids get no reply.
	 */
	private void altiHandle(ParamPack p) {
		switch (p.id) {

			case 202: {
				// When DB parameter access is disabled, the request is dropped without any reply,
				// and the same is true in every handler below.
				boolean db_param_enabled = Configure.getInstance().db_param_enabled;
				if (!db_param_enabled) {
					break;
				}
				MapValue m = AltiHelper.property();
				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());
				Logger.sysout("REQUEST-REPLY: property");

			}
			break;

			case 210: {
				MapValue m = new MapValue();
				int id = p.getInt("id");
				String paramKey = p.getText("paramkey");

				// A kill runs only when ParamSecurity accepts the supplied paramkey. The helper's
				// -1 means FAIL, and any other value means OK.
				if (ParamSecurity.isSafe(paramKey)) {
					int ret = AltiHelper.killSession(id);
					if (ret == -1) {
						m.put("result", "FAIL");
					} else {
						m.put("result", "OK");
					}
				} else {
					m.put("result", "FAIL - Invalid paramkey");
				}
				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());

			}
			break;

			case 213: {
				planDb = p.getText("db");
				String sql = p.getText("sql");
				planUser = p.getText("user");
				planPwd = p.getText("password");
				MapValue m;
				// The request's user and password are used when present, otherwise those from the
				// configuration. On failure the result is a map with an "[Error]" list instead of
				// a plan.
				if (defaultPlanInfo()) {
					m = AltiHelper.plan(planDb, sql, planUser, planPwd);
				} else {
					m = new MapValue();
					ListValue lvError = m.newList("[Error]");
					lvError.add("Invalid plan user/pwd.");
				}
				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());

			}
			break;

		}
	}

	/**
	 * Handles 202 parameters, 210 kill by transaction index, 213 plan, 214 session list and 225
	 * object info.
	 */
	private void cubHandle(ParamPack p) {
		switch (p.id) {

			case 202: {
				boolean db_param_enabled = Configure.getInstance().db_param_enabled;
				if (!db_param_enabled) {
					break;
				}
				MapValue m = CubHelper.parameters();
				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());

			}
			break;

			case 210: {
				MapValue m = new MapValue();
				int tranindex = p.getInt("tranindex");
				String paramKey = p.getText("paramkey");

				if (ParamSecurity.isSafe(paramKey)) {
					int ret = CubHelper.killSession(tranindex);
					if (ret == -1) {
						m.put("result", "FAIL");
					} else {
						m.put("result", "OK");
					}
				} else {
					m.put("result", "FAIL - Invalid paramkey");
				}

				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());
			}
			break;

			case 213: {
				planDb = p.getText("db");
				String sql = p.getText("sql");
				planUser = p.getText("user");
				planPwd = p.getText("password");
				MapValue m;
				if (defaultPlanInfo()) {
					m = CubHelper.plan(planDb, sql, planUser, planPwd);
				} else {
					m = new MapValue();
					ListValue lvError = m.newList("[Error]");
					lvError.add("Invalid plan user/pwd.");
				}
				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());
			}
			break;

			// The pack time is passed to the helper as its only argument.
			case 214: {
				MapValue m = CubHelper.sessionList(p.time);

				p.put("result", m);

				DataPackSender.sendResponseHide(p.reponse());
			}
			break;

			// The empty map made first is replaced by the helper's result.
			case 225: {
				MapValue m = new MapValue();
				String object = p.getText("object");
				m = CubHelper.objectInfo(object);

				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());
			}
			break;

		}
	}

	/**
	 * Oracle requests: parameters, session statistics and events, top statistics and events, kill,
	 * plan, session list, plan by hash and object details.
	 */
	private void oraHandle(ParamPack p) {
		Configure conf = Configure.getInstance();
		switch (p.id) {

			case 202: {
				boolean db_param_enabled = Configure.getInstance().db_param_enabled;
				if (!db_param_enabled) {
					break;
				}
				// The hiddenParameter setting, false by default, chooses between the
				// hidden-parameter and the normal parameter query.
				boolean hidden_param = conf.getBoolean("hiddenParameter", false);
				MapValue m;
				if (hidden_param) {
					m = OraHelper.hidden_parameter();
				} else {
					m = OraHelper.parameter();
				}
				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());
			}
			break;

			case 203: {
				int sid = p.getInt("sid");
				MapValue m = OraHelper.sessionStat(sid, p.time);
				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());
			}
			break;

			case 204: {
				int sid = p.getInt("sid");
				MapValue m = OraHelper.sessionEvent(sid, p.time);
				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());
			}
			break;

			case 205: {
				String stat = p.getText("stat");
				MapValue m = OraHelper.topStat(stat, p.time);
				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());
			}
			break;

			case 206: {
				String event = p.getText("event");
				MapValue m = OraHelper.topEvent(event, p.time);
				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());

			}
			break;

			// An Oracle session is identified by both sid and serial, and both are passed to the
			// kill.
			case 210: {
				MapValue m = new MapValue();
				int sid = p.getInt("sid");
				int serial = p.getInt("serial");
				String paramKey = p.getText("paramkey");

				if (ParamSecurity.isSafe(paramKey)) {
					int ret = OraHelper.killSession(sid, serial);
					if (ret == -1) {
						m.put("result", "FAIL");
					} else {
						m.put("result", "OK");
					}
				} else {
					m.put("result", "FAIL - Invalid paramkey");
				}

				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());
			}
			break;

			// The plan database name is put into the form OraHelper.plan takes. An empty name
			// means the first entry of OraInfo.dbNames. For example, with dbNames[0] "ORCL",
			// "orcl" stays "orcl" while "PDB1" becomes "/PDB1".
			case 213: {
				planDb = p.getText("db");
				if(planDb.isEmpty()) {
					planDb = OraInfo.dbNames[0];
				}
				// databases other than the first one are addressed with a leading "/"
				if(!planDb.equalsIgnoreCase(OraInfo.dbNames[0])) {
					planDb = "/" + planDb;
				}

				String sql = p.getText("sql");
				planUser = p.getText("user");
				planPwd = p.getText("password");
				MapValue m;
				// If no user came with the request, defaultPlanInfo replaces the database name
				// built above with plan_db.
				if (defaultPlanInfo()) {
					m = OraHelper.plan(planDb, sql, planUser, planPwd);
				} else {
					m = new MapValue();
					ListValue lvError = m.newList("[Error]");
					lvError.add("Invalid plan user/pwd.");
				}
				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());
			}
			break;

			case 214: {
				MapValue m = OraHelper.sessionList(p.time);

				p.put("result", m);

				DataPackSender.sendResponseHide(p.reponse());
			}
			break;

			// The three plan keys are kept in fields as well as passed to the helper.
			case 224: {
				plan_hash = p.getLong("plan_hash");
				sql_id = p.getText("sql_id");
				child_number = p.getInt("child_number");

				MapValue m = OraHelper.planHash(plan_hash, sql_id, child_number);

				p.put("result", m);

				DataPackSender.sendResponseHide(p.reponse());
			}
			break;
			// Gives object details by object type. A leading "/" (the form used by plan requests)
			// is removed from db before lookup. An empty type gives an error text, and a type
			// matching none of the branches gives an empty map.
			case 223: {
				MapValue m = new MapValue();
				String db = p.getText("db");
				if(db.startsWith("/")) db = db.substring(1);
				String user = p.getText("user");
				String table = p.getText("table");

				String type = OraHelper.objectType(user, table, db);
				if(type.isEmpty()) {
					m.put("result", "ObjectType: Invalid Type: []");
				} else if(type.equalsIgnoreCase("table")) {
					m.put("tableInfo", OraHelper.tableInfo(db, user, table));
					m.put("column list", OraHelper.tableColumnInfo(db, user, table));
					m.put("index list", OraHelper.tableIndex(db, user, table));
				} else if(type.equalsIgnoreCase("index")) {
					m.put("index info", OraHelper.indexInfo(db, user, table));
				} else if(type.equalsIgnoreCase("table partition")) {
					m.put("tableInfo", OraHelper.tableInfo(db, user, table));
					m.put("column list", OraHelper.tableColumnInfo(db, user, table));
					m.put("index list", OraHelper.tableIndex(db, user, table));
					m.put("tablePartitionStat", OraHelper.tablePartitionStat(db, user, table));
					m.put("indexPartitionStat", OraHelper.tableIndexPartitionStat(db, user, table));
				} else if(type.equalsIgnoreCase("index partition")) {
					m.put("indexInfo", OraHelper.indexInfo(db, user, table));
					m.put("indexPartitionStat", OraHelper.indexPartitionStat(db, user, table));
				} else if(type.equalsIgnoreCase("SEQUENCE")) {
					m.put("sequenceInfo", OraHelper.sequenceInfo(db, user, table));
				}
				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());
			}
			break;
		}
	}

	/**
	 * PostgreSQL requests: 201 summary, 202 and 227 parameters, 210 kill by pid, 213 and 226
	 * plans, 214 session list and 225 object info.
	 */
	private void pgHandle(ParamPack p) {
		switch (p.id) {
			case 201: {
				MapValue m = new MapValue();
				// The "header" list records the order of the three sections added below.
				ListValue header = m.newList("header");
				header.add("version");
				header.add("instances");
				header.add("parameters");
				m.put("version", PgHelper.getVersion(""));
				m.put("instances", PgHelper.getDBInstanceInfo(""));
				m.put("parameters", PgHelper.getParameterInfo(""));

				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());
			}
			break;

			case 202: {
				boolean db_param_enabled = Configure.getInstance().db_param_enabled;
				if (!db_param_enabled) {
					break;
				}
				// The same helper is called with 1 here and with 2 in request 227; only this one
				// checks db_param_enabled.
				MapValue m = PgHelper.parameter(1);

				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());
			}
			break;

			case 210: {
				MapValue m = new MapValue();
				int pid = p.getInt("pid");
				String paramKey = p.getText("paramkey");

				if (ParamSecurity.isSafe(paramKey)) {
					int ret = PgHelper.killSession(pid);
					if (ret == -1) {
						m.put("result", "FAIL");
					} else {
						m.put("result", "OK");
					}
				} else {
					m.put("result", "FAIL - Invalid paramkey");
				}

				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());
			}
			break;

			case 213: {

				planDb = p.getText("db");
				String sql = p.getText("sql");
				planUser = p.getText("user");
				planPwd = p.getText("password");
				MapValue m;
				if (defaultPlanInfo()) {
					m = PgHelper.plan(planDb, sql, planUser, planPwd);
				} else {
					m = new MapValue();
					ListValue lvError = m.newList("[Error]");
					lvError.add("Invalid plan user/pwd.");
				}
				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());
			}
			break;

			case 214: {
				// The session list is also printed to standard output before it is sent.
				MapValue m = PgHelper.sessionList(p.time);

				p.put("result", m);
				System.out.println(m);
				DataPackSender.sendResponseHide(p.reponse());
			}
			break;

			// Object info uses the monitored database login, not the plan login. If db_user is
			// empty the pair comes from the db.user file; if that file cannot be read, both user
			// and password stay empty and the lookup is still made.
			case 225: {
				Configure conf = Configure.getInstance();
				user = conf.db_user;
				pwd = "";
				if (user.equals("")) {
					Pair<String, String> p2 = DbUser.getUserPassword(conf.db_uid, null);
					if (p2 == null) {
						Logger.sysout("File not exist or Invalid file: db.user");
					} else {
						user = p2.getLeft();
						pwd = p2.getRight();
					}
				} else {
					pwd = conf.db_pwd;
				}

				MapValue m = new MapValue();
				String db = p.getText("db");
				String schemaname = p.getText("schema");
				String object = p.getText("object");
				m = PgHelper.objectType(db, object, schemaname, user, pwd);

				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());
			}
			break;

			// Like 213, but the SQL goes to plan_json.
			case 226: {
				planDb = p.getText("db");
				String sql_json = p.getText("sql");
				planUser = p.getText("user");
				planPwd = p.getText("password");
				MapValue m;
				if (defaultPlanInfo()) {
					m = PgHelper.plan_json(planDb, sql_json, planUser, planPwd);
				} else {
					m = new MapValue();
					ListValue lvError = m.newList("[Error]");
					lvError.add("Invalid plan user/pwd.");
				}
				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());
			}
			break;

			case 227: {
				MapValue m = new MapValue();
				m = PgHelper.parameter(2);

				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());
			}
			break;
		}
	}

	/**
	 * MySQL requests: 202 variables, 210 kill, 213 and 226 plans, 214 session list and 225 object
	 * info.
	 */
	private void myHandle(ParamPack p) {
		switch (p.id) {

			case 202: {
				boolean db_param_enabled = Configure.getInstance().db_param_enabled;
				if (!db_param_enabled) {
					break;
				}
				MapValue m = MyHelper.variables();
				p.put("result", m);

				DataPackSender.sendResponseHide(p.reponse());
			}
			break;

			case 210: {
				MapValue m = new MapValue();
				int id = p.getInt("id");
				String paramKey = p.getText("paramkey");
				int opt = p.getInt("opt"); // 1: kill session, 2: kill query

				boolean killQuery;
				// The opt value 1 kills the whole session and 2 only the running query. Any other
				// value, such as 0 when the key is missing, falls back to the rds_kill_query
				// setting.
				switch (opt) {
					case 1:
						killQuery = false;
						break;
					case 2:
						killQuery = true;
						break;
					default:
						killQuery = Configure.getInstance().rds_kill_query;
				}

				if (ParamSecurity.isSafe(paramKey)) {
					int ret = MyHelper.killSession(id, killQuery);
					if (ret == -1) {
						m.put("result", "FAIL");
					} else {
						m.put("result", "OK");
					}
				} else {
					m.put("result", "FAIL - Invalid paramkey");
				}

				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());
			}
			break;

			case 213: {
				planDb = p.getText("db");
				String sql = p.getText("sql");
				planUser = p.getText("user");
				planPwd = p.getText("password");
				MapValue m;
				if (defaultPlanInfo()) {
					m = MyHelper.plan(planDb, sql, planUser, planPwd);
				} else {
					m = new MapValue();
					ListValue lvError = m.newList("[Error]");
					lvError.add("Invalid plan user/pwd.");
				}
				p.put("result", m);

				DataPackSender.sendResponseHide(p.reponse());
			}
			break;

			case 214: {
				MapValue m = MyHelper.sessionList(p.time);
				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());
			}
			break;

			case 225: {
				MapValue m = new MapValue();


				String schemaname = p.getText("schema");
				String object = p.getText("object");
				// The bind parameter list is built in the order object, then schema, and the same
				// list is passed to all three MyHelper queries.
				final LinkedList<DaoProxy.sqlParam> object_param_list = new LinkedList<DaoProxy.sqlParam>();
				try {
					DaoProxy.sqlParam object_param = new DaoProxy.sqlParam();
					object_param.type = 1;
					object_param.str = object;
					object_param_list.add(object_param);

					DaoProxy.sqlParam schema_param = new DaoProxy.sqlParam();
					schema_param.type = 1;
					schema_param.str = schemaname;
					object_param_list.add(schema_param);

					m.put("Table info", MyHelper.tableInfo(object_param_list));
					m.put("Column info", MyHelper.columnInfo(object_param_list));
					m.put("Index info", MyHelper.indexInfo(object_param_list));

				} catch(Exception e) {
					Logger.sysout("" + e);
				} finally {
					// The list is cleared whether or not the queries succeeded.
					object_param_list.clear();
				}

				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());
			}
			break;

			case 226: {

				planDb = p.getText("db");
				String sql = p.getText("sql");
				planUser = p.getText("user");
				planPwd = p.getText("password");
				MapValue m;
				if (defaultPlanInfo()) {
					m = MyHelper.plan_json(planDb, sql, planUser, planPwd);
				} else {
					m = new MapValue();
					ListValue lvError = m.newList("[Error]");
					lvError.add("Invalid plan user/pwd.");
				}
				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());
			}
			break;
		}
	}

	/**
	 * SQL Server requests: configuration, kill, plan, session list, object info, backup and
	 * restore history, job info and history, and full statement text.
	 */
	private void msHandle(ParamPack p) {

		switch (p.id) {

			case 202: {
				boolean db_param_enabled = Configure.getInstance().db_param_enabled;
				if (!db_param_enabled) {
					break;
				}
				MapValue m = MsHelper.configurations();
				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());
			}
			break;

			case 210: {
				MapValue m = new MapValue();
				int id = p.getInt("id");
				String paramKey = p.getText("paramkey");

				if (ParamSecurity.isSafe(paramKey)) {
					int ret = MsHelper.killSession(id);
					if (ret == -1) {
						m.put("result", "FAIL");
					} else {
						m.put("result", "OK");
					}
				} else {
					m.put("result", "FAIL - Invalid paramkey");
				}
				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());
			}
			break;

			case 213: {
				planDb = p.getText("db");
				String sql = p.getText("sql");
				planUser = p.getText("user");
				planPwd = p.getText("password");
				MapValue m;
				if (defaultPlanInfo()) {
					m = MsHelper.plan(planDb, sql, planUser, planPwd);
				} else {
					m = new MapValue();
					ListValue lvError = m.newList("[Error]");
					lvError.add("Invalid plan user/pwd.");
				}
				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());
			}
			break;

			case 214: {
				MapValue m = MsHelper.sessionList(p.time);
				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());
			}
			break;

			// Resolves the login the same way as PostgreSQL request 225, then chooses between
			// table and index info by "type".
			case 225: {

				String db = p.getText("db");
				String schema = p.getText("schema");
				String object = p.getText("object");
				String type = p.getText("type");
				Configure conf = Configure.getInstance();
				user = conf.db_user;
				pwd = "";
				if (user.equals("")) {
					Pair<String, String> p2 = DbUser.getUserPassword(conf.db_uid, null);
					if (p2 == null) {
						Logger.sysout("File not exist or Invalid file: db.user");
					} else {
						user = p2.getLeft();
						pwd = p2.getRight();
					}
				} else {
					pwd = conf.db_pwd;
				}

				MapValue m;
				if (type.equals("table")) {
					m = MsHelper.tableInfo(db, schema, object, user, pwd);
				} else {
					// For anything but a table the object is taken as two names joined by a dot,
					// and they are passed in swapped order. For example "orders.ix_date" gives
					// indexInfo(db, schema, "ix_date", "orders", ...). A name without a dot throws
					// ArrayIndexOutOfBoundsException; run logs it and no reply is sent.
					String[] objects = object.split("\\.");
					m = MsHelper.indexInfo(db, schema, objects[1], objects[0], user, pwd);
				}
				p.put("result", m);

				DataPackSender.sendResponseHide(p.reponse());
			}
			break;

			// With engine_edition 5 this request gets no reply; the same check guards restore
			// history and the job requests.
			case 230: {
				if (MsInfo.engine_edition == 5) {
					break;
				}
				MapValue m = MsHelper.backup_history();
				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());
			}
			break;

			case 231: {
				if (MsInfo.engine_edition == 5) {
					break;
				}
				MapValue m = MsHelper.restore_history();
				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());
			}
			break;

			// Job info also needs versionMajor of at least 13; otherwise no reply is sent.
			case 232: {
				if (MsInfo.engine_edition == 5 || MsInfo.versionMajor < 13) {
					break;
				}
				MapValue m = MsHelper.job_info();
				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());
			}
			break;

			case 233: {
				if (MsInfo.engine_edition == 5 || MsInfo.versionMajor < 13) {
					break;
				}
				// Job history also gets no reply when DbInfo.dbLoc is DB_AWSRDS.
				if(DbInfo.dbLoc == DbInfo.DB_AWSRDS) break;
				String job_id = p.getText("job_id");
				MapValue m = MsHelper.job_history(job_id);
				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());
			}
			break;

			case 234: {
				int session_id = p.getInt("session_id");
				MapValue m = MsHelper.getFullText(session_id);
				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());
			}
			break;
		}
	}

	/**
	 * Requests with the same ids and fields as the Oracle handler, served by TibHelper:
	 * parameters, session statistics and events, top lists, kill, plan and session list.
	 */
	private void tibHandle(ParamPack p) {
		switch (p.id) {

			case 202: {
				// The parameter query runs before the db_param_enabled check, so it runs even when
				// the result is then dropped without a reply.
				MapValue m = TibHelper.parameter();
				boolean db_param_enabled = Configure.getInstance().db_param_enabled;
				if (!db_param_enabled) {
					break;
				}
				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());
			}
			break;

			case 203: {
				int sid = p.getInt("sid");
				MapValue m = TibHelper.sessionStat(sid, p.time);
				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());
			}
			break;

			case 204: {
				int sid = p.getInt("sid");
				MapValue m = TibHelper.sessionEvent(sid, p.time);
				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());
			}
			break;

			case 205: {
				String stat = p.getText("stat");
				MapValue m = TibHelper.topStat(stat, p.time);
				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());
			}
			break;

			case 206: {
				String event = p.getText("event");
				MapValue m = TibHelper.topEvent(event, p.time);
				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());

			}
			break;

			case 210: {
				MapValue m = new MapValue();
				int sid = p.getInt("sid");
				int serial = p.getInt("serial");
				String paramKey = p.getText("paramkey");

				if (ParamSecurity.isSafe(paramKey)) {
					int ret = TibHelper.killSession(sid, serial);
					if (ret == -1) {
						m.put("result", "FAIL");
					} else {
						m.put("result", "OK");
					}
				} else {
					m.put("result", "FAIL - Invalid paramkey");
				}

				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());
			}
			break;

			case 213: {
				planDb = p.getText("db");
				String sql = p.getText("sql");
				planUser = p.getText("user");
				planPwd = p.getText("password");
				MapValue m;
				if (defaultPlanInfo()) {
					m = TibHelper.plan(planDb, sql, planUser, planPwd);
				} else {
					m = new MapValue();
					ListValue lvError = m.newList("[Error]");
					lvError.add("Invalid plan user/pwd.");
				}
				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());
			}
			break;

			case 214: {
				MapValue m = TibHelper.sessionList(p.time);

				p.put("result", m);

				DataPackSender.sendResponseHide(p.reponse());
			}
			break;
		}
	}

	/**
	 * Redis requests: 202 configuration and 214 active sessions. The helpers fill an empty map
	 * passed in, rather than return one.
	 */
	private void redHandle(ParamPack p) {

		switch (p.id) {

			case 202: {
				boolean db_param_enabled = Configure.getInstance().db_param_enabled;
				if (!db_param_enabled) {
					break;
				}
				MapValue m = new MapValue();
				RedConfig.getConfigRR(m);
				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());
			}
			break;

			case 214: {
				MapValue m = new MapValue();
				RedActiveSessionList.getActiveSessionRR(m);
				// The session map is also printed to standard output.
				System.out.println(m.toString());
				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());
			}
			break;

		}
	}

	/**
	 * MongoDB requests: 202 parameters and 214 active sessions, both filling a map passed in; the
	 * session request also passes the pack time.
	 */
	private void mongoHandle(ParamPack p) {
		switch (p.id) {

			case 202: {
				boolean db_param_enabled = Configure.getInstance().db_param_enabled;
				if (!db_param_enabled) {
					break;
				}
				MapValue m = new MapValue();
				MongoParameter.getParameterRR(m);
				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());
			}
			break;

			case 214: {
				MapValue m = new MapValue();
				MongoActiveSessionList.getActiveSessionRR(p.time, m);
				System.out.println(m.toString());
				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());
			}
			break;

		}
	}

	/**
	 * Db2 requests: 202 parameters and 210 kill by application handle.
	 */
	private void db2Handle(ParamPack p) {
		switch (p.id) {

			case 202: {
				boolean db_param_enabled = Configure.getInstance().db_param_enabled;
				if (!db_param_enabled) {
					break;
				}
				MapValue m = Db2Helper.parameter();
				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());
			}
			break;

			case 210: {
				MapValue m = new MapValue();
				int application_handle = p.getInt("application_handle");
				String paramKey = p.getText("paramkey");

				if (ParamSecurity.isSafe(paramKey)) {
					int ret = Db2Helper.killSession(application_handle);
					if (ret == -1) {
						m.put("result", "FAIL");
					} else {
						m.put("result", "OK");
					}
				} else {
					m.put("result", "FAIL - Invalid paramkey");
				}

				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());
			}
			break;

		}
	}

	/**
	 * SAP ASE requests: 202 configuration, 210 kill by "SPID", 213 plan and 214 active sessions.
	 */
	private void sapaseHandle(ParamPack p) {
		switch (p.id) {

			case 202: {
				boolean db_param_enabled = Configure.getInstance().db_param_enabled;
				if (!db_param_enabled) {
					break;
				}
				MapValue m = SapASEHelper.configurations();
				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());
			}
			break;

			case 210: {
				MapValue m = new MapValue();
				int id = p.getInt("SPID");
				String paramKey = p.getText("paramkey");

				if (ParamSecurity.isSafe(paramKey)) {
					int ret = SapASEHelper.killSession(id);
					if (ret == -1) {
						m.put("result", "FAIL");
					} else {
						m.put("result", "OK");
					}
				} else {
					m.put("result", "FAIL - Invalid paramkey");
				}
				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());
			}
			break;

			case 213: {
				planDb = p.getText("db");
				String sql = p.getText("sql");
				planUser = p.getText("user");
				planPwd = p.getText("password");
				MapValue m;
				if (defaultPlanInfo()) {
					m = SapASEHelper.plan(planDb, sql, planUser, planPwd);
				} else {
					m = new MapValue();
					ListValue lvError = m.newList("[Error]");
					lvError.add("Invalid plan user/pwd.");
				}
				p.put("result", m);
				DataPackSender.sendResponseHide(p.reponse());
			}
			break;

			case 214: {
				// The session list is built from the pack time and also printed to standard output
				// before it is sent.
				MapValue m = SapASEActiveSessionList.getActiveSessionRR(p.time);
				System.out.println(m.toString());
				p.put("result", m);

				DataPackSender.sendResponseHide(p.reponse());
			}
			break;

		}
	}

}
