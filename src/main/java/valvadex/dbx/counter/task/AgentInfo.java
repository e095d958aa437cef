/*
 * Collects agent, database and host settings and sends them upstream as an agent-info pack, plus
 * tag-count packs for most database types, at most once an hour. Every process overload funnels
 * into process1 with the counter tick time and then stamps the current CPU core count onto the
 * caller's pack. Between hourly runs, process1 watches the trigger counters in RecvOSInfo and
 * resets infoCheckTime to 0, so the next tick runs the full cycle at once. Several fields are
 * static and therefore shared by all instances, including dbInfo, which the constructor
 * overwrites.
 */
package valvadex.dbx.counter.task;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Enumeration;
import java.util.StringTokenizer;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.SecurityMaster;
import valvadex.dbx.SystemX;
import valvadex.dbx.boot.CloudPlatformHelper;
import valvadex.dbx.counter.IDBCounterTask;
import valvadex.dbx.counter.task.telvirel.AltiInfo;
import valvadex.dbx.counter.task.cubrid.CubDBStat;
import valvadex.dbx.counter.task.mssql.MsInfo;
import valvadex.dbx.counter.task.mysql.MyDBStat;
import valvadex.dbx.counter.task.mysql.MyInfo;
import valvadex.dbx.counter.task.oracle.OraInfo;
import valvadex.dbx.counter.task.postgres.PgInfo;
import valvadex.dbx.counter.task.sap_ase.SapASEInfo;
import valvadex.dbx.counter.task.tibero.TibInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataPackSender;
import valvadex.dbx.data.DataTextAgent;
import valvadex.dbx.os.RecvOSInfo;
import valvadex.lang.H2;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbAgentInfoPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;

/**
 * Counter task whose per-tick work is mostly a cheap time check; the expensive queries and sends
 * happen only when the hourly window has elapsed or a trigger has forced it.
 */
public class AgentInfo implements IDBCounterTask {

	/**
	 * When non-null, each info run writes the OS agent version into it, may pass it to
	 * CloudPlatformHelper.update and re-sends it as the boot pack; when null, all three steps are
	 * skipped.
	 */
	public static ParamPack bootParam;

	/**
	 * Tick time of the first info run, and 0 until that run happens; reported as the start time in
	 * every pack.
	 */
	public long startTime = 0;
	/**
	 * Tick time of the last info run. Because it starts at 0, the first tick with an
	 * epoch-millisecond time runs the cycle immediately, and writing 0 back forces the next tick
	 * to run it again.
	 */
	public long infoCheckTime = 0;
	/**
	 * Overwritten with the latest tick time at the end of every process1 call, on both branches.
	 */
	public long infoCheckEmptyTime = 0;
	/**
	 * Static but assigned through the constructor, so the most recently built instance decides for
	 * every instance whether the index name lists are built.
	 */
	public static boolean dbInfo = true;
	/**
	 * Last seen values of the RecvOSInfo trigger counters; a trigger acts only when the live
	 * counter rises above these.
	 */
	private static int lastDoMount = 0;
	private static int lastDoIop = 0;
	private static int lastDoInit = 0;
	/**
	 * Counts info runs that had a known OS agent version, between db_process_check sends; static,
	 * so it is shared across instances.
	 */
	private static int process_checkCount = 0;
	private static boolean process_checkFirst = true;
	/**
	 * Scratch field written by the Azure column-name callback in Ms_List.
	 */
	String cName = "";

	public AgentInfo(boolean dbInfo){
		this.dbInfo = dbInfo;
	}

	/**
	 * Resets the check times only for MySQL and MSSQL, so the next tick for those types sends info
	 * immediately. Other types keep their schedule.
	 */
	@Override
	public void init() {

		if (DbInfo.dbType == DbInfo.DB_MYSQL || DbInfo.dbType == DbInfo.DB_MSSQL) {
			infoCheckEmptyTime = 0;
			infoCheckTime = 0;
		}

	}

	/**
	 * cpu_cores is read after process1, so a value that process1 has just discovered shows up in
	 * this same pack.
	 */
	@Override
	public void process(TagCountPack p){
		process1(p.time);
		p.put("cpu_cores", DbInfo.cpuCores);
	}

	@Override
	public void process(DbRealCounterPack p){
		process1(p.time);
		p.put("", DbRealCounterPack.cpu_cores, DbInfo.cpuCores);
	}

	/**
	 * Tick entry point, with time in milliseconds. Takes the full path when at least 3,600,000 ms
	 * have passed since infoCheckTime; otherwise it only checks the OS triggers.
	 */
	public void process1(long time) {

		// Run every 60 minutes
		if (time - infoCheckTime >= 3600 * 1000) {
			// Only the first run sets startTime; later runs leave it as it is.
			if (startTime == 0) {
				startTime = time;
			}
			// Recorded before any of the work below, so if a later step throws, the next attempt
			// still waits a full hour unless a trigger resets it.
			infoCheckTime = time;
			// Sends the counter definitions; the callback registers each key's display name, and
			// its unit only when one is given, in the text dictionaries.
			DbAgentInfoPack.send((key, name, unit) -> {
				DataTextAgent.DB_COUNTER_NAME.add(key, name);
				if (unit != null) {
					DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
				}
			});

			// The process-check pack is produced only when an OS agent version is known.
			if (!DbInfo.xosVersion.isEmpty()) {
				process_checkCount += 1;

				// process_checkCount counts info sends, including forced ones. The check pack goes
				// out on the first send and then on every 12th send after that, because the
				// counter is reset to 0 each time it fires.
				if (process_checkFirst || process_checkCount == 12) {
					// Carries only the oname tag, an empty process_name and a zero error_count.
					TagCountPack tc_proc = new TagCountPack();
					tc_proc.category = "db_process_check";
					tc_proc.time = time;

					tc_proc.putTag("oname", DbInfo.oname);
					tc_proc.put("process_name", "");
					tc_proc.put("error_count", 0);

					DataPackSender.send(tc_proc);

					process_checkCount = 0;
					process_checkFirst = false;
				}
			}

			// A forced interval is used as it is; otherwise the configured interval is raised to
			// at least 5000 ms. For example, a configured 3000 becomes 5000, which gives 5
			// seconds.
			Configure conf = Configure.getInstance();
			int interval = 0;
			if( conf._counter_interval_force == 0 )
				interval = conf._counter_interval < 5000 ? 5000 : conf._counter_interval;
			else
				interval = conf._counter_interval_force;

			// Integer division truncates, so a forced 2500 ms is reported as 2 seconds.
			int interval_sec = interval/1000;

			// Gets one entry per element of DbInfo.db_ips; stays empty when that array is null.
			ListValue db_ip_list = new ListValue();
			String dblist = "";

			int count = 1;
			if (DbInfo.db_ips != null) {
				for (int i=0; i<DbInfo.db_ips.length; i++ ){
					dblist = DbInfo.db_ips[i];
					db_ip_list.add(dblist);
					if (count < DbInfo.db_ips.length){
						dblist += ",\n";
						count++;
					}
				}
			}
            	// When the agent runs on the database host, the JVM's processor count replaces the
            	// core count on every run.
            	if (conf.agent_inside_dbserver_enabled) {
            		DbInfo.cpuCores = Runtime.getRuntime().availableProcessors();
            	}
			// Falls back to readCpuCores only while the count is still 0.
			if (DbInfo.cpuCores == 0) {
				DbInfo.readCpuCores();
				Logger.printlnf("WA552", "Read cpu cores:" + DbInfo.cpuCores);
			}

			// "def" resolves to "on" only when conf.db is "mysql" and cloud_watch is off, and to
			// "off" in every other case. Any other configured value passes through unchanged.
			String slowSetting = conf.slow_query_log;

			if(conf.slow_query_log.equals("def"))
			{
				slowSetting = "on";
				if( !conf.db.equals("mysql") || conf.cloud_watch)
				{
					slowSetting = "off";
				}
			}

			// The tag packs stay null unless the switch below creates them, and null packs are not
			// sent. tcPack is used only for Mongo and Redis, tcPack_V2 for most other types.
			DbAgentInfoPack agentInfoPack = new DbAgentInfoPack();
			agentInfoPack.time = time;
			TagCountPack tcPack = null;
			TagCountPack tcPack_V2 = null;
			TagCountPack tcPack_new = null;


			// Runs before the per-type calls, which add dbInstNo and isV2 to the same attribute
			// map.
			Common_AgentInfo_V1(agentInfoPack, interval_sec, db_ip_list, slowSetting);


			// If AgentIp throws, the wrapped exception reaches the outer catch. The agentIp
			// attribute is then never set, and allIp stays "" for the V2 packs built below.
			String allIp ="";
			int cntIp = 0;
			try{
	        	try {
					allIp = AgentIp(allIp, cntIp);
				} catch (Exception e)  {
	        		throw new RuntimeException(e);
				}
			agentInfoPack.attr.put(DbAgentInfoPack.agentIp, allIp);
			Logger.sysout("AgentInfo Agent IP : "+ allIp);
			}
			catch (Exception e) {
				Logger.sysout ("AgentInfo InetAddress error: " + e);
			}


			// Tibero gets no V2 pack, and DB2 gets only a V2 pack with no instance number in
			// agentInfoPack. Any type not listed sends agentInfoPack alone.
			switch (DbInfo.dbType) {
				case DbInfo.DB_ORA:
					tcPack_V2 = new TagCountPack();
					Common_AgentInfo_V2(tcPack_V2, time, interval_sec, db_ip_list, slowSetting,allIp);

					Ora_AgentInfo(agentInfoPack,tcPack_V2);

					break;
				case DbInfo.DB_PG:
					tcPack_V2 = new TagCountPack();
					Common_AgentInfo_V2(tcPack_V2, time, interval_sec, db_ip_list, slowSetting,allIp);
					Pg_AgentInfo(agentInfoPack,tcPack_V2);
					break;
				case DbInfo.DB_MYSQL:
					tcPack_V2 = new TagCountPack();
					Common_AgentInfo_V2(tcPack_V2, time, interval_sec, db_ip_list, slowSetting,allIp);
					My_AgentInfo(agentInfoPack,tcPack_V2);
					break;
				case DbInfo.DB_MSSQL:
					tcPack_V2 = new TagCountPack();
					Common_AgentInfo_V2(tcPack_V2, time, interval_sec, db_ip_list, slowSetting,allIp);
					Ms_AgentInfo(agentInfoPack,tcPack_V2);
					break;
				case DbInfo.DB_TIB:
					Tib_AgentInfo(agentInfoPack);
					break;
				case DbInfo.DB_CUB:
					tcPack_V2 = new TagCountPack();
					Common_AgentInfo_V2(tcPack_V2, time, interval_sec, db_ip_list, slowSetting,allIp);
					Cub_AgentInfo(agentInfoPack,tcPack_V2);
					break;
				case DbInfo.DB_ALTI:
					tcPack_V2 = new TagCountPack();
					Common_AgentInfo_V2(tcPack_V2, time, interval_sec, db_ip_list, slowSetting,allIp);
					Alti_AgentInfo(agentInfoPack,tcPack_V2);
					break;
				case DbInfo.DB_DB2:
					tcPack_V2 = new TagCountPack();
					Common_AgentInfo_V2(tcPack_V2, time, interval_sec, db_ip_list, slowSetting,allIp);
					Db2_AgentInfo(tcPack_V2);
					break;
				case DbInfo.DB_SAP_ASE:
					tcPack_V2 = new TagCountPack();
					Common_AgentInfo_V2(tcPack_V2, time, interval_sec, db_ip_list, slowSetting,allIp);
					SapASE_AgentInfo(agentInfoPack,tcPack_V2);
					break;
				case DbInfo.DB_MONGO:
				case DbInfo.DB_REDIS:
					tcPack = new TagCountPack();
					Mongo_Redis_AgentInfo_V2(tcPack, time, conf, interval_sec, slowSetting, allIp);
					// Copies time, tag hash, tags and fields from tcPack, so the same Mongo/Redis
					// data is also sent under the db_agentinfo category.
					tcPack_new = new TagCountPack();
					tcPack_new.time = tcPack.time;
					tcPack_new.category = "db_agentinfo";

					tcPack_new.tagHash = tcPack.tagHash;
					tcPack_new.tags.putAll(tcPack.tags);
					tcPack_new.fields.putAll(tcPack.fields);
					break;

			default:
				break;
			}


			// When dbInfo is false, agentInfoPack goes out without the four name lists.
			if (dbInfo) {


				// Creates four lists inside the attribute map. indexList ends up mixing plain
				// names with the string arrays of the other lists that the per-type methods append
				// to it.
				ListValue indexList = agentInfoPack.attr.newList(DbAgentInfoPack.indexListHash);
				ListValue statList = agentInfoPack.attr.newList(DbAgentInfoPack.statListHash);
				ListValue eventList = agentInfoPack.attr.newList(DbAgentInfoPack.eventListHash);
				ListValue osList = agentInfoPack.attr.newList(DbAgentInfoPack.osListHash);

				// Common_List runs first for every type. DB2, SAP ASE, Mongo and Redis get only
				// these common names, because the chain below has no branch for them.
				Common_List(indexList, osList);

				if( DbInfo.dbType == DbInfo.DB_ORA){
					Ora_List(indexList, statList, eventList, osList);
				} else if (DbInfo.dbType == DbInfo.DB_PG) {
					Pg_List(indexList, statList, osList);
				} else if (DbInfo.dbType == DbInfo.DB_MYSQL) {
					My_List(indexList, statList, eventList);
				} else if (DbInfo.dbType == DbInfo.DB_MSSQL) {
					Ms_List(indexList, statList, eventList, osList);
				} else if (DbInfo.dbType == DbInfo.DB_TIB) {
					Tib_List(indexList, statList, eventList);
				} else if (DbInfo.dbType == DbInfo.DB_CUB) {
					Cub_list(time, indexList);
				} else if (DbInfo.dbType == DbInfo.DB_ALTI) {
					Alti_List(indexList, statList, eventList);
				}

			}

			// The agent-info pack is always sent before any tag packs.
			DataPackSender.send(agentInfoPack);
			Logger.sysout("After agentInfoPack send");

			// tcPack is non-null only for Mongo and Redis, and in that case tcPack_new was built
			// alongside it.
			if( tcPack != null ) {
				DataPackSender.send(tcPack);
				DataPackSender.send(tcPack_new);
				Logger.sysout("After agentinfo TagCountPack send");
			}

			if (tcPack_V2 != null ) {
				DataPackSender.send(tcPack_V2);
				Logger.sysout("After agentinfo TagCountPack_V2 send");
			}
			// Send cloud/on-premises info
			if (conf.kic_enabled && !CloudPlatformHelper.HAS_CHECKED && bootParam != null) {
				// Runs the cloud check only while HAS_CHECKED is still false, so it stops once the
				// helper reports that the check is done.
				CloudPlatformHelper.update(bootParam);
			}

			// Re-sends the boot parameters on every info run, not only at startup.
			if (bootParam != null) {
				DataPackSender.sendBoot(bootParam);
			}
			SecurityMaster sm = SecurityMaster.getInstance();
			// Registers the server's OID-to-ONAME text entry only when a name is set.
			if(sm.ONAME!=null) DataTextAgent.getInstance().add((byte) 13, sm.OID, sm.ONAME);


		} else {

            // Non-run tick. A trigger fires only when its counter has risen since last seen.
            // doMount and doIop force a run only when the new value is exactly 2, for example 0→1
            // is recorded without firing and 1→2 fires. The last-seen value never moves down, so a
            // counter that drops and climbs back to 2 does not fire again.
            if (lastDoMount < RecvOSInfo.doMount) {
                lastDoMount = RecvOSInfo.doMount;

                if (lastDoMount == 2) {
                    infoCheckTime = 0;
                    Logger.sysout("Shot AgentInfo by doMount");
                }
            }
            if (lastDoIop < RecvOSInfo.doIop) {
                lastDoIop = RecvOSInfo.doIop;

                if (lastDoIop == 2) {
                    infoCheckTime = 0;
                    Logger.sysout("Shot AgentInfo by doIop");
                }
            }

            // Unlike the two checks above, any positive new value of doInit forces a run.
            if (lastDoInit < RecvOSInfo.doInit) {
                lastDoInit = RecvOSInfo.doInit;

                if (lastDoInit > 0) {
                    infoCheckTime = 0;
                    Logger.sysout("Shot AgentInfo by doInit");
                }
            }
        }
        infoCheckEmptyTime = time;

	}

	/**
	 * Fills the attribute map with connection settings and DbInfo values, storing the port as a
	 * string. The OS agent version goes both into the pack and into bootParam, and only when it is
	 * non-empty.
	 */
	private void Common_AgentInfo_V1(DbAgentInfoPack agentInfoPack, int interval_sec, ListValue db_ip_list, String slowSetting){
		Configure conf = Configure.getInstance();

		agentInfoPack.attr.put(DbAgentInfoPack.dbIp, conf.db_ip);
		agentInfoPack.attr.put(DbAgentInfoPack.dbPort, "" + conf.db_port);
		agentInfoPack.attr.put(DbAgentInfoPack.dbms, conf.dbms);
		agentInfoPack.attr.put(DbAgentInfoPack.dbName, conf.db);

		Logger.sysout("AgentInfo DB version: " + DbInfo.dbVersion);
		agentInfoPack.attr.put(DbAgentInfoPack.dbIsMulti, DbInfo.dbMulti);
		Logger.sysout("AgentInfo Is db multi? " + DbInfo.dbMulti);


		agentInfoPack.attr.put(DbAgentInfoPack.dbVersion, DbInfo.dbVersion);

		if (!DbInfo.xosVersion.isEmpty())  {
			agentInfoPack.attr.put(DbAgentInfoPack.xosVersion, DbInfo.xosVersion);
			if (bootParam != null) bootParam.put("valvadex.xos.version",DbInfo.xosVersion);
		}
		agentInfoPack.attr.put(DbAgentInfoPack.dbCpuCores, DbInfo.cpuCores);

		agentInfoPack.attr.put(DbAgentInfoPack.startTime, startTime);
		agentInfoPack.attr.put(DbAgentInfoPack.osAgent, conf.xos);
		agentInfoPack.attr.put(DbAgentInfoPack.dbLoc, DbInfo.dbLocStr);
		agentInfoPack.attr.put(DbAgentInfoPack.replicationName, conf.replication_name);
		agentInfoPack.attr.put(DbAgentInfoPack.counterInterval, interval_sec);
		agentInfoPack.attr.put(DbAgentInfoPack.agentSlowSetting, slowSetting);
		agentInfoPack.attr.put(DbAgentInfoPack.tablesSetting,conf.tables);
		agentInfoPack.attr.put(DbAgentInfoPack.tableSpaceSetting,conf.tablespace);
		agentInfoPack.attr.put(DbAgentInfoPack.serviceIp, conf.service_ip);
		agentInfoPack.attr.put(DbAgentInfoPack.dbIpList, db_ip_list);
	}

	/**
	 * Builds the common db_agentinfo fields, turning booleans into 0/1 integers. os_agent is 0
	 * only when conf.xos is exactly "0", and table_space_setting is 1 for any non-zero tablespace
	 * value. The oname tag comes from the system property rather than from SecurityMaster.
	 */
	private void Common_AgentInfo_V2(TagCountPack tcPack_V2, long time , int interval_sec, ListValue db_ip_list, String slowSetting, String allIp){
		Configure conf = Configure.getInstance();
		tcPack_V2.category = "db_agentinfo";
		tcPack_V2.time = time;
		tcPack_V2.putTag("valvadex.oname", SystemX.getProperty("valvadex.oname"));
		tcPack_V2.putTag("_no_5m_hour_", "");

		tcPack_V2.put("db_ip", conf.db_ip);
		tcPack_V2.put("db_ip_list", db_ip_list);
		tcPack_V2.put("db_port", conf.db_port);
		tcPack_V2.put("db_type", conf.dbms);
		tcPack_V2.put("db", conf.db);
		tcPack_V2.put("db_multi", DbInfo.dbMulti ? 1:0);
		tcPack_V2.put("db_version", DbInfo.dbVersion);

		if (!DbInfo.xosVersion.isEmpty())  {
			tcPack_V2.put("xos_version", DbInfo.xosVersion);
		}
		tcPack_V2.put("cpu_cores", DbInfo.cpuCores);

		tcPack_V2.put("start_time", startTime);
		tcPack_V2.put("os_agent", conf.xos.compareTo("0") == 0 ? 0 : 1);
		tcPack_V2.put("db_loc", DbInfo.dbLocStr);
		tcPack_V2.put("replication_name", conf.replication_name);
		tcPack_V2.put("counter_interval", interval_sec);
		tcPack_V2.put("agent_slow_setting", slowSetting);
		tcPack_V2.put("tables_setting",conf.tables == false ? 0:1);
		tcPack_V2.put("table_space_setting",conf.tablespace == 0 ? 0:1);
		tcPack_V2.put("service_ip", conf.service_ip);
		tcPack_V2.put("agent_ip", allIp);

	}

	/**
	 * dbNames must hold at least one element, since the SID is always taken from index 0. The full
	 * dbList replaces it as dbname only for a multi-database setup. ora_v2 goes into the tags, not
	 * the fields.
	 */
	private void Ora_AgentInfo(DbAgentInfoPack agentInfoPack, TagCountPack tcPack_V2){
		Configure conf = Configure.getInstance();

		agentInfoPack.attr.put(DbAgentInfoPack.dbInstNo, OraInfo.instanceNumber);
		agentInfoPack.attr.put(DbAgentInfoPack.isV2, conf.ora_v2);


		tcPack_V2.put("db_inst_id", OraInfo.instanceNumber);
		tcPack_V2.put("SID", OraInfo.dbNames[0]);
		if (OraInfo.dbMulti) {
			tcPack_V2.put("dbname", OraInfo.dbList);
		} else {
			tcPack_V2.put("dbname", OraInfo.dbNames[0]);
		}
		tcPack_V2.tags.put("ora_v2", conf.ora_v2);

	}

	/**
	 * Instance number is fixed at 1. The slow-log flag is stored as a boolean attribute and as 0/1
	 * in the V2 pack.
	 */
	private void Pg_AgentInfo(DbAgentInfoPack agentInfoPack, TagCountPack tcPack_V2){

		agentInfoPack.attr.put(DbAgentInfoPack.dbInstNo, 1);
		agentInfoPack.attr.put(DbAgentInfoPack.dbSlowSetting, PgInfo.slowLogOn);

		tcPack_V2.put("db_slow_setting", !PgInfo.slowLogOn ? 0:1);
		tcPack_V2.put("dbname", PgInfo.db_names);
		tcPack_V2.put("db_inst_id", 1);
	}

	/**
	 * Same shape as the PostgreSQL variant, using MySQL's slow-log flag and database name list.
	 */
	private void My_AgentInfo(DbAgentInfoPack agentInfoPack, TagCountPack tcPack_V2){

		agentInfoPack.attr.put(DbAgentInfoPack.dbInstNo, 1);
		agentInfoPack.attr.put(DbAgentInfoPack.dbSlowSetting, MyInfo.slowLogOn);

		tcPack_V2.put("db_slow_setting",!MyInfo.slowLogOn ? 0:1);
		tcPack_V2.put("dbname", MyInfo.dbNameLv);
		tcPack_V2.put("db_inst_id", 1);
	}

	/**
	 * Only the instance number is set, because Tibero has no V2 pack.
	 */
	private void Tib_AgentInfo(DbAgentInfoPack agentInfoPack){

		agentInfoPack.attr.put(DbAgentInfoPack.dbInstNo, TibInfo.instanceNumber);
	}

	/**
	 * Both values go into the tags, not the fields, and the name comes from index 0 of
	 * AltiInfo.dbNames, so that array must not be empty.
	 */
	private void Alti_AgentInfo(DbAgentInfoPack agentInfoPack, TagCountPack tcPack_V2){
		Configure conf = Configure.getInstance();
		agentInfoPack.attr.put(DbAgentInfoPack.dbInstNo, 1);
		agentInfoPack.attr.put(DbAgentInfoPack.isV2,conf.telvirel_v2);

		tcPack_V2.tags.put("telvirel_v2",conf.telvirel_v2);
		tcPack_V2.tags.put("dbname", AltiInfo.dbNames[0]);

	}

	/**
	 * The database name comes from configuration rather than from a query.
	 */
	private void Cub_AgentInfo(DbAgentInfoPack agentInfoPack, TagCountPack tcPack_V2){
		Configure conf = Configure.getInstance();
		agentInfoPack.attr.put(DbAgentInfoPack.dbInstNo, 1);

		tcPack_V2.put("dbname",conf.db);

	}

	/**
	 * mssql_v2 is placed in the tags so it becomes part of the tag set, while the database names
	 * go into the fields.
	 */
	private void Ms_AgentInfo(DbAgentInfoPack agentInfoPack, TagCountPack tcPack_V2){
		Configure conf = Configure.getInstance();

		agentInfoPack.attr.put(DbAgentInfoPack.dbInstNo, 1);
		agentInfoPack.attr.put(DbAgentInfoPack.isV2,conf.mssql_v2);

		tcPack_V2.put("dbname", MsInfo.dbNameLv);
		tcPack_V2.tags.put("mssql_v2",conf.mssql_v2);


	}


	/**
	 * Mongo and Redis variant. The category is "agentinfo", several keys contain spaces instead of
	 * underscores, the instance number is fixed at 1, and unlike the V2 pack there is no
	 * db_ip_list.
	 */
	private void Mongo_Redis_AgentInfo_V2(TagCountPack tcPack, long time, Configure conf, int interval_sec, String slowSetting, String allIp){

		tcPack.category = "agentinfo";
		tcPack.putTag("valvadex.oname", SystemX.getProperty("valvadex.oname"));
		tcPack.putTag("_no_5m_hour_", "");

		tcPack.time = time;

		tcPack.put("db ip", conf.db_ip);
		tcPack.put("db port", conf.db_port);
		tcPack.put("db type", conf.dbms);
		tcPack.put("db", conf.db);
		tcPack.put("db multi", DbInfo.dbMulti ? 1:0);
		tcPack.put("db inst no", 1);
		tcPack.put("db version", DbInfo.dbVersion);

		if (!DbInfo.xosVersion.isEmpty())  {
			tcPack.put("xos version", DbInfo.xosVersion);
		}
		tcPack.put("cpu cores", DbInfo.cpuCores);
		tcPack.put("start time", startTime);
		tcPack.put("os_agent", conf.xos.compareTo("0") == 0 ? 0 : 1);
		tcPack.put("db_loc", DbInfo.dbLocStr);
		tcPack.put("replication_name", conf.replication_name);
		tcPack.put("counter_interval", interval_sec);
		tcPack.put("agent_slow_setting", slowSetting);
		tcPack.put("tables_setting",conf.tables == false ? 0:1);
		tcPack.put("table_space_setting",conf.tablespace == 0 ? 0:1);
		tcPack.put("service_ip", conf.service_ip);
		tcPack.put("agent_ip", allIp);
	}

	/**
	 * Adds only the page size and configured database name to a pack that Common_AgentInfo_V2 has
	 * already filled.
	 */
	private void Db2_AgentInfo(TagCountPack tcPack_V2){
		Configure conf = Configure.getInstance();
		tcPack_V2.put("pagesize", DbInfo.pagesize);
		tcPack_V2.put("dbname",conf.db);
	}

	/**
	 * Sets only the instance number (1) and the database name list.
	 */
	private void SapASE_AgentInfo(DbAgentInfoPack agentInfoPack, TagCountPack tcPack_V2){
		Configure.getInstance();
		agentInfoPack.attr.put(DbAgentInfoPack.dbInstNo, 1);

		tcPack_V2.put("dbname", SapASEInfo.dbNameLv);
	}


	/**
	 * When the OS agent is enabled (xos not "0"), OS counter names are loaded into osList and its
	 * array is appended to indexList before cpu_cores is added. CloudWatch metric names come from
	 * the cloud_watch_metrics setting, which defaults to empty. The three count names are added
	 * for every type.
	 */
	private void Common_List(ListValue indexList, ListValue osList){
		Configure conf = Configure.getInstance();
		//OS Item List
		if (conf.xos.compareTo("0") != 0) {
			RecvOSInfo.getIndexlist(osList); //os list
			indexList.add(osList.toStringArray());
		}
		osList.add("cpu_cores");

		// CloudWatch Item List
		ListValue indexes = LoadIndexNames(DbInfo.DB_CLOUDWATCH, "cloud_watch_metrics");
		int n = indexes.size();
		for(int i = 0; i < n; i++)
			indexList.add(indexes.getString(i));


		// error/fatal/warning count
		indexList.add("connect_error");
		indexList.add("fatal count");
		indexList.add("warning count");

	}

	/**
	 * Event names are expanded three ways, so a configured event "X" becomes "X total waits", "X
	 * total timeouts" and "X time waited". The OS, stat and event arrays are appended to indexList
	 * at the end, after all additions.
	 */
	private void Ora_List(ListValue indexList, ListValue statList, ListValue eventList, ListValue osList){
		// scala
		osList.add("cpu");
		osList.add("sys cpu");
		osList.add("user cpu");
		osList.add("iowait cpu");
		osList.add("memory");
		indexList.add("total sessions");
		indexList.add("total elapse time");
		indexList.add("long running sessions");
		indexList.add("wait sessions");
		indexList.add("txn sessions");
		indexList.add("active sessions");
		indexList.add("lock wait sessions");
		indexList.add("pq sessions");
		indexList.add("buffer cache hit ratio");
		indexList.add("soft parse ratio");
		indexList.add("hard parse ratio");
		indexList.add("library cache hit ratio");
		indexList.add("library cache pin hit ratio");
		indexList.add("library cache get hit ratio");
		indexList.add("latch hit ratio");
		indexList.add("shared pool free mem ratio");
		// stat list
		ListValue indexes = LoadIndexNames(DbInfo.dbType, "stat");
		int n = indexes.size();
		for(int i = 0; i < n; i++)
			statList.add(indexes.getString(i));
		// event list
		indexes = LoadIndexNames(DbInfo.dbType, "event");
		n = indexes.size();
		for( int i = 0; i < n; i++ ) {
			eventList.add(indexes.getString(i) + " total waits");
			eventList.add(indexes.getString(i) + " total timeouts");
			eventList.add(indexes.getString(i) + " time waited");
		}

		indexList.add(osList.toStringArray());
		indexList.add(statList.toStringArray());
		indexList.add(eventList.toStringArray());
	}

	/**
	 * Names guarded by conf flags are listed only when the matching optional collection is
	 * switched on. Aurora additionally gets storage-level stats and a cpu OS entry.
	 */
	private void Pg_List(ListValue indexList, ListValue statList, ListValue osList){
		Configure conf = Configure.getInstance();
		statList.add("numbackends");
		statList.add("commit count");
		statList.add("rollback count");
		statList.add("blks_read");
		statList.add("blks_hit");
		statList.add("blks read");
		statList.add("blks hit");
		statList.add("tup_returned");
		statList.add("tup_fetched");
		statList.add("tup_inserted");
		statList.add("tup_updated");
		statList.add("tup_deleted");
		statList.add("dml count");
		statList.add("conflicts");
		statList.add("temp_files");
		statList.add("temp_bytes");
		statList.add("deadlock count");
		statList.add("blk_read_time");
		statList.add("blk_write_time");
		statList.add("blks hit ratio");
		statList.add("check point");
		statList.add("checkpoints timed");
		statList.add("checkpoint write time");
		statList.add("buffers checkpoint");
		statList.add("active sessions");
		statList.add("total sessions");
		statList.add("lock wait sessions");
		statList.add("total runtime");
		statList.add("max runtime");
		statList.add("long running sessions");
		statList.add("wait sessions");
		statList.add("table hit ratio");
		statList.add("index hit ratio");
		statList.add("vacuum running count");
		statList.add("node_state");
		statList.add("replication_delay");
		statList.add("replication_lag");
		statList.add("replication_count");
		statList.add("max_connections");
		statList.add("uptime");

		if (conf.index_scan) {
			statList.add("seq_scan");
			statList.add("idx_scan");
		}
		if (conf.wal_count) {
			statList.add("wal_count");
		}
		if (conf.frozenxid) {
			statList.add("oldest_cur_xid");
			statList.add("per_to_wraparound");
			statList.add("per_to_emergency_autovac");
		}
		if (conf.idle_trx) {
			statList.add("idle_trx");
			statList.add("idle_trx_time");
		}
		if (conf.cache) {
			statList.add("cache");
		}

		statList.add("tps");

		if (conf.conflict) {
			statList.add("confl_tablespace");
			statList.add("confl_lock");
			statList.add("confl_snapshot");
			statList.add("confl_bufferpin");
			statList.add("confl_deadlock");
		}

		// Checks the deployment location (dbLoc), not the database type.
		if (DbInfo.dbLoc == DbInfo.DB_AURORA) {
			statList.add("log_stream_speed_in_kib_per_second");
			statList.add("pending_read_ios");
			statList.add("read_ios");
			statList.add("active_txns");
			osList.add("cpu");
		}


		indexList.add(statList.toStringArray());
		indexList.add(osList.toStringArray());

	}

	/**
	 * Fixed names come first, followed by live names from the server. The status query is narrowed
	 * to the configured variable list unless that list is the literal 'ALL', including its quotes.
	 * Wait events are the enabled performance_schema instruments whose names start with "wait".
	 */
	private void My_List(ListValue indexList, ListValue statList, ListValue eventList){
		statList.add("total runtime");
		statList.add("long running sessions");
		statList.add("Writes");
		statList.add("Innodb_rows_writes");
		statList.add("active sessions");
		statList.add("lock wait sessions");
		statList.add("deadlock sessions");
		statList.add("node_state");
		statList.add("seconds_behind_master");
		statList.add("replication_delay");
		statList.add("waiting for table flush sessions");
		statList.add("max_connections");
		statList.add("trx_rseg_history_len");
		statList.add("active_transactions");
		statList.add("replication_broken");


		String sql = "show global status";
		String strIndexNames = MyDBStat.LoadIndexNames();

		if (!strIndexNames.equals("'ALL'")) {
			sql +=(" where variable_name in ("+strIndexNames+")");
		}
		DaoProxy.read1(sql,(dummydbname,rs) -> {
			String name = rs.getString(1);
			statList.add(name);
		});
		// wait/io/...
		DaoProxy.read1("select name from performance_schema.setup_instruments where enabled='YES' and name like 'wait%'",(dummydbname,rs) -> {
			String name = rs.getString(1);
			eventList.add(name);
		});

		indexList.add(statList.toStringArray());
		indexList.add(eventList.toStringArray());
	}

	/**
	 * Stat and event names are read live from the v$statname and v$event_name views, with
	 * rep_gap_max appended after the stats. The second column holds the name in both queries.
	 */
	private void Alti_List(ListValue indexList, ListValue statList, ListValue eventList){
		indexList.add("active sessions");
		indexList.add("total sessions");
		indexList.add("lock wait sessions");
		indexList.add("total elapse time");
		indexList.add("long running sessions");
		DaoProxy.read1("select seqnum,name from v$statname",(dummydbname,rs) -> {
			String name = rs.getString(2);
			statList.add(name);
		});

		statList.add("rep_gap_max");

		DaoProxy.read1("select event_id,name,wait_class from v$event_name",(dummydbname, rs) -> {
			String name = rs.getString(2);
			eventList.add(name);
		});
		indexList.add(statList.toStringArray());
		indexList.add(eventList.toStringArray());
	}

	/**
	 * Adds flat names only, with no nested arrays. The tail comes from CubDBStat for the given
	 * tick time.
	 */
	private void Cub_list(long time, ListValue indexList){
		indexList.add("active sessions");
		indexList.add("total sessions");
		indexList.add("lock wait sessions");
		indexList.add("total query time");
		indexList.add("long running sessions");
		indexList.add("executions");
		indexList.add("psize");
		indexList.add("tps");
		indexList.add("qps");
		indexList.add("broker count");
		indexList.add("replication_delay");
		indexList.add("node_state");

		ListValue indexes = CubDBStat.getIndexList(time);
		int n = indexes.size();
		for(int i  = 0; i < n; i++ )
			indexList.add(indexes.getString(i));

	}

	/**
	 * Versions below major 6 get two extra read counters ahead of the configured stat names.
	 * Events get the same three-way expansion as Oracle, and each loaded name is logged.
	 */
	private void Tib_List(ListValue indexList, ListValue statList, ListValue eventList){
		indexList.add("active sessions");
		indexList.add("total sessions");
		indexList.add("lock wait sessions");
		indexList.add("total elapse time");
		indexList.add("long running sessions");

		indexList.add("wait sessions");
		indexList.add("pq sessions");

		if( TibInfo.versionMajor < 6 ) {
			statList.add("logical reads");
			statList.add("physical reads");
		}

		ListValue indexes = LoadIndexNames(DbInfo.dbType, "stat");
		int n = indexes.size();
		for(int i = 0; i < n; i++) {
			statList.add(indexes.getString(i));
			Logger.sysout("AgentInfo index list (stat) : " + indexes.getString(i));
		}

		indexes = LoadIndexNames(DbInfo.dbType, "event");
		n = indexes.size();
		for( int i = 0; i < n; i++ ) {
			eventList.add(indexes.getString(i) + " total waits");
			eventList.add(indexes.getString(i) + " total timeouts");
			eventList.add(indexes.getString(i) + " time waited");
			Logger.sysout("AgentInfo index list (event) : " + indexes.getString(i));
		}


		indexList.add(statList.toStringArray());
		indexList.add(eventList.toStringArray());

	}


	/**
	 * Session names come first, followed by performance counter names read live. The two %s slots
	 * both receive the _Total instance filter, and %% yields a literal % in the LIKE patterns.
	 */
	private void Ms_List(ListValue indexList, ListValue statList, ListValue eventList, ListValue osList){
		Configure conf = Configure.getInstance();
		statList.add("active sessions");
		statList.add("total sessions");
		statList.add("total_elapsed_time");
		statList.add("long running sessions");
		statList.add("lock wait sessions");
		String sql = String.format("SELECT rtrim(counter_name) c,rtrim(instance_name) i,cntr_value,rtrim(object_name)\n" +
						"FROM sys.dm_os_performance_counters(NOLOCK)\n" +
						"WHERE (counter_name='Batch Requests/sec')\n" +
						"OR (counter_name='Buffer Cache Hit Ratio')\n" +
						"OR (counter_name='Buffer Cache Hit Ratio Base')\n" +
						"OR (counter_name='Cache Hit Ratio' AND instance_name='_Total' AND object_name LIKE '%%Plan Cache%%')\n" +
						"OR (counter_name='Cache Hit Ratio Base' AND instance_name='_Total' AND object_name LIKE '%%Plan Cache%%')\n" +
						"OR (counter_name='Cache Pages')\n" +
						"OR (counter_name='Checkpoint pages/sec' AND instance_name='')\n" +
						"OR (counter_name='Database Cache Memory (KB)')\n" +
						"OR (counter_name='Database Pages' AND instance_name='')\n" +
						"or (counter_name='Errors/sec' and instance_name='_Total')\n" +
						"OR (counter_name='Free Memory (KB)')\n" +
						"or (counter_name='FreeSpace Scans/sec')\n" +
						"or (counter_name='Full Scans/sec')\n" +
						"or (counter_name='Latch Waits/sec')\n" +
						"OR (counter_name='Lazy Writes/sec' AND instance_name='')\n" +
						"OR (counter_name='Lock Requests/sec' AND instance_name='_Total')\n" +
						"OR (counter_name='Log Flushes/sec' %s)\n" +
						"OR (counter_name='Memory Grants Outstanding' AND instance_name='')\n" +
						"OR (counter_name='Memory Grants Pending' AND instance_name='')\n" +
						"OR (counter_name='Number of Deadlocks/sec' AND instance_name='_Total')\n" +
						"OR (counter_name='Page Life Expectancy' AND instance_name='')\n" +
						"or (counter_name='Page lookups/sec')\n" +
						"or (counter_name='Page reads/sec')\n" +
						"or (counter_name='Page writes/sec')\n" +
						"or (counter_name='Range Scans/sec')\n" +
						"OR (counter_name='SQL Compilations/sec' AND instance_name='')\n" +
						"OR (counter_name='SQL Re-Compilations/sec' AND instance_name='')\n" +
						"OR (counter_name='Stolen Server Memory (KB)')\n" +
						"or (counter_name='Total Latch Wait Time (ms)')\n" +
						"OR (counter_name='Total Server Memory (KB)')\n" +
						"or (counter_name='Transactions/sec' %s)\n" +
						"OR (counter_name='User Connections')\n" +
						"OR (counter_name='Free Pages' AND instance_name='')\n" +
						"OR (counter_name='Total Pages' AND instance_name='')\n"
				, "AND instance_name='_Total'", "AND instance_name='_Total'");

		// An instance other than "" or "_Total" is added in parentheses, so "Cache Pages" for
		// instance "Temporary Tables" becomes "Cache Pages(Temporary Tables)".
		DaoProxy.read1(sql,(dummydbname,rs) -> {
				String name = rs.getString(1);
				String instance = rs.getString(2);
				if( ! ("".equals(instance) || "_Total".equals(instance) ) ) {
					name = name + "(" + instance + ")";
				}
				statList.add(name);
		});

		// Listed wait types are excluded. Each remaining wait type produces two names, suffixed
		// "(count)" and "(time)".
		DaoProxy.read1("SELECT wait_type\n" +
				"FROM sys.dm_os_wait_stats\n" +
				"WHERE wait_type NOT IN ('BROKER_EVENTHANDLER','BROKER_RECEIVE_WAITFOR','BROKER_TASK_STOP','BROKER_TO_FLUSH','BROKER_TRANSMITTER'\n" +
				",'CHECKPOINT_QUEUE','CHKPT','CLR_AUTO_EVENT','CLR_MANUAL_EVENT','CLR_SEMAPHORE','DBMIRROR_DBM_EVENT','DBMIRROR_EVENTS_QUEUE'\n" +
				",'DBMIRROR_WORKER_QUEUE','DBMIRRORING_CMD','DIRTY_PAGE_POLL','DISPATCHER_QUEUE_SEMAPHORE','EXECSYNC','FSAGENT','FT_IFTS_SCHEDULER_IDLE_WAIT'\n" +
				",'FT_IFTSHC_MUTEX','HADR_CLUSAPI_CALL','HADR_FILESTREAM_IOMGR_IOCOMPLETION','HADR_LOGCAPTURE_WAIT','HADR_NOTIFICATION_DEQUEUE'\n" +
				",'HADR_TIMER_TASK','HADR_WORK_QUEUE','KSOURCE_WAKEUP','LAZYWRITER_SLEEP','LOGMGR_QUEUE','ONDEMAND_TASK_QUEUE','PWAIT_ALL_COMPONENTS_INITIALIZED'\n" +
				",'QDS_CLEANUP_STALE_QUERIES_TASK_MAIN_LOOP_SLEEP','QDS_PERSIST_TASK_MAIN_LOOP_SLEEP','REQUEST_FOR_DEADLOCK_SEARCH','RESOURCE_QUEUE'\n" +
				",'SERVER_IDLE_CHECK','SLEEP_BPOOL_FLUSH','SLEEP_DBSTARTUP','SLEEP_DCOMSTARTUP','SLEEP_MASTERDBREADY','SLEEP_MASTERMDREADY'\n" +
				",'SLEEP_MASTERUPGRADED','SLEEP_MSDBSTARTUP','SLEEP_SYSTEMTASK','SLEEP_TASK','SLEEP_TEMPDBSTARTUP','SNI_HTTP_ACCEPT'\n" +
				",'SP_SERVER_DIAGNOSTICS_SLEEP','SQLTRACE_BUFFER_FLUSH','SQLTRACE_INCREMENTAL_FLUSH_SLEEP','SQLTRACE_WAIT_ENTRIES','TRACEWRITE'\n" +
				",'WAIT_FOR_RESULTS','WAIT_XTP_CKPT_CLOSE','WAIT_XTP_HOST_WAIT','WAIT_XTP_OFFLINE_CKPT_NEW_LOG','WAITFOR','WAITFOR_TASKSHUTDOWN'\n" +
				",'XE_DISPATCHER_JOIN','XE_DISPATCHER_WAIT','XE_TIMER_EVENT')", (dummydbname, rs) -> {
			String name = rs.getString(1);
			eventList.add(name+"(count)");
			eventList.add(name+"(time)");
		});

		// Azure resource-stat columns are added only when the "jdoe" setting is "on" and the
		// location is Azure. The top 1 query runs the callback at most once, and names are added
		// only when there is more than one column.
		String strJm = conf.getValue("jdoe", "off");
		if ("on".equals(strJm) &&  (DbInfo.dbLoc == DbInfo.DB_AZURE)) { //ms azure
			String sqlAzure = "select top 1 * from sys.dm_db_resource_stats";

			DaoProxy.read1(sqlAzure, new H2<String, ResultSet>() {
				@Override
				public void process(String dummydbname, ResultSet rs) throws Exception {
					ResultSetMetaData md = rs.getMetaData();
					int n = md.getColumnCount();
					if (n > 1) {
						for (int i = 0; i < n; ++i) {
							cName = md.getColumnName(i+1);
							osList.add(cName);
						}
					}
				}

			});
		}


		// These OS names are appended for every MSSQL instance, after any Azure columns.
		osList.add("cpu");
		osList.add("sys cpu");
		osList.add("user cpu");
		osList.add("memory");

		indexList.add(statList.toStringArray());
		indexList.add(eventList.toStringArray());
		indexList.add(osList.toStringArray());
	}

	private String AgentIp(String allIp, int cntIp) throws SocketException {

		Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
		while (interfaces.hasMoreElements()) {
			NetworkInterface iface = interfaces.nextElement();

			// 루프백 및 다운된 인터페이스 제외
			if (iface.isLoopback() || !iface.isUp()) continue;

			Enumeration<InetAddress> addresses = iface.getInetAddresses();
			while (addresses.hasMoreElements()) {
				InetAddress addr = addresses.nextElement();
				String ip = addr.getHostAddress();
				if (addr.isSiteLocalAddress()) {
					if (cntIp > 0) allIp += '/';
					allIp += ip;
					cntIp++;
				}

			}
		}
		return allIp;
	}

	/**
	 * The configured value for the selector overrides the per-type default. For Oracle RAC the
	 * defaults gain the gc names, other types default to empty, and cloud_watch_metrics defaults
	 * to empty. An unknown selector is logged and yields an empty list. Tokens are split on commas
	 * without trimming, empty tokens are skipped, and duplicates are logged and dropped in
	 * first-seen order, so "a,b,,a" gives [a, b].
	 */
	public static ListValue LoadIndexNames(int dbType, String stat_event) {
		String statIndex = "";
		String statDefault;
		String eventDefault;
		switch (dbType) {
		case DbInfo.DB_ORA:
			statDefault = OraInfo.statDefault;
			if (OraInfo.isRAC)
				statDefault += ",gc cr block receive time,gc current block receive time";
			eventDefault = OraInfo.eventDefault;
			if (OraInfo.isRAC)
				eventDefault += ",gc cr request,gc current request";
			break;
		case DbInfo.DB_TIB:
			statDefault = TibInfo.statDefault;
			eventDefault = TibInfo.eventDefault;
			break;
		default:
			statDefault = "";
			eventDefault = "";
			break;
		}

		if ("stat".equals(stat_event))
			statIndex = Configure.getInstance().getValue("stat", statDefault);
		else if ("event".equals(stat_event))
			statIndex = Configure.getInstance().getValue("event", eventDefault);
		else if ("cloud_watch_metrics".equals(stat_event))
			statIndex = Configure.getInstance().getValue("cloud_watch_metrics", "");
		else
			Logger.sysout("AgentInfo.LoadIndexNames: must use \"stat\" or \"event\" or \"cloud_watch_metrics\"");

		StringTokenizer tokStat = new StringTokenizer(statIndex, ",", false);
		MapValue mapDupCheck = new MapValue();

		ListValue indexes = new ListValue();
		while (tokStat.hasMoreElements()) {
			String token = tokStat.nextToken();
			if (mapDupCheck.containsKey(token)) {
				Logger.sysout("[AgentInfo] DUP stat in conf : " + token);
				continue;
			}
			mapDupCheck.put(token, 1);
			indexes.add(token);
		}

		return indexes;
	}

	/**
	 * tcList must have at least one element, because cpu_cores is also written to its first pack.
	 */
	@Override
	public void process(DbRealCounterPack p, TagCountPack[] tcList) {
		process1(p.time);
		p.put("", DbRealCounterPack.cpu_cores, DbInfo.cpuCores);
		tcList[0].put("cpu_cores", DbInfo.cpuCores);
	}

}
