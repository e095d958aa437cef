/*
 * Runs the agent's main counter loop as a daemon thread that wakes on each interval boundary and
 * gathers database and OS counters. addTasks fills three task lists: this thread's list runs every
 * cycle, and the lists owned by CountCollectorSlow and SubCountCollector are run by those threads.
 * The choice of tasks depends on the configured dbms, on mode flags (autoscale, sqlmon, spsmon,
 * redis_autoscale) and on values that infoInit loads into the *Info classes. Each cycle run either
 * reports a connection error and retries the connection, or passes fresh packs through every task
 * and sends them through DataPackSender. checkTimeInterval re-sends cached OS packs for any
 * interval slots that were skipped.
 */
package valvadex.dbx.counter;

import java.util.ArrayList;
import java.util.List;

import shttp.Server;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.ParamSecurity;
import valvadex.dbx.SystemX;
import valvadex.dbx.counter.dbinside.LocalSysMon;
import valvadex.dbx.counter.dbinside.dblog.DBLogManager;
import valvadex.dbx.counter.task.AdditionalTask;
import valvadex.dbx.counter.task.AgentInfo;
import valvadex.dbx.counter.task.AlertCheck;
import valvadex.dbx.counter.task.AutoScaleTsk;
import valvadex.dbx.counter.task.CheckLog;
import valvadex.dbx.counter.task.CloudWatch;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.counter.task.DbSetInfo;
import valvadex.dbx.counter.task.SpsMon;
import valvadex.dbx.counter.task.SqlMon;
import valvadex.dbx.counter.task.telvirel.AltiActiveSessionList;
import valvadex.dbx.counter.task.telvirel.AltiDBEvent;
import valvadex.dbx.counter.task.telvirel.AltiDBStat;
import valvadex.dbx.counter.task.telvirel.AltiIndex2;
import valvadex.dbx.counter.task.telvirel.AltiInfo;
import valvadex.dbx.counter.task.telvirel.AltiProperty;
import valvadex.dbx.counter.task.telvirel.AltiSegments;
import valvadex.dbx.counter.task.telvirel.AltiSessionCounts;
import valvadex.dbx.counter.task.telvirel.AltiTableSpace;
import valvadex.dbx.counter.task.cubrid.CubActiveSessionList;
import valvadex.dbx.counter.task.cubrid.CubDBSpaceInfo;
import valvadex.dbx.counter.task.cubrid.CubDBStat;
import valvadex.dbx.counter.task.cubrid.CubIndex2;
import valvadex.dbx.counter.task.cubrid.CubInfo;
import valvadex.dbx.counter.task.cubrid.CubParameters;
import valvadex.dbx.counter.task.cubrid.CubSlowQueryLog;
import valvadex.dbx.counter.task.cubrid.CubTables;
import valvadex.dbx.counter.task.db2.Db2ActiveSessionList;
import valvadex.dbx.counter.task.db2.Db2BufferPool;
import valvadex.dbx.counter.task.db2.Db2DBStat;
import valvadex.dbx.counter.task.db2.Db2Info;
import valvadex.dbx.counter.task.db2.Db2Parameter;
import valvadex.dbx.counter.task.db2.Db2Tablespace;
import valvadex.dbx.counter.task.mongo.MongoActiveSessionList;
import valvadex.dbx.counter.task.mongo.MongoDBStat;
import valvadex.dbx.counter.task.mongo.MongoDbSize;
import valvadex.dbx.counter.task.mongo.MongoIndex;
import valvadex.dbx.counter.task.mongo.MongoInfo;
import valvadex.dbx.counter.task.mongo.MongoParameter;
import valvadex.dbx.counter.task.mssql.MsActiveSessionList;
import valvadex.dbx.counter.task.mssql.MsConfiguration;
import valvadex.dbx.counter.task.mssql.MsDBStat;
import valvadex.dbx.counter.task.mssql.MsDBWait;
import valvadex.dbx.counter.task.mssql.MsDbSize;
import valvadex.dbx.counter.task.mssql.MsFileGroup;
import valvadex.dbx.counter.task.mssql.MsIndex2;
import valvadex.dbx.counter.task.mssql.MsInfo;
import valvadex.dbx.counter.task.mssql.MsLog;
import valvadex.dbx.counter.task.mssql.MsOSStat;
import valvadex.dbx.counter.task.mssql.MsProcedureStat;
import valvadex.dbx.counter.task.mssql.MsQueryStat;
import valvadex.dbx.counter.task.mssql.MsSessionCounts;
import valvadex.dbx.counter.task.mssql.MsTables;
import valvadex.dbx.counter.task.mysql.MyActiveSessionList;
import valvadex.dbx.counter.task.mysql.MyDBStat;
import valvadex.dbx.counter.task.mysql.MyDBWait;
import valvadex.dbx.counter.task.mysql.MyDbSize;
import valvadex.dbx.counter.task.mysql.MyIndex2;
import valvadex.dbx.counter.task.mysql.MyInfo;
import valvadex.dbx.counter.task.mysql.MyInnodbStatus;
import valvadex.dbx.counter.task.mysql.MySlowQueryLog;
import valvadex.dbx.counter.task.mysql.MyStatements;
import valvadex.dbx.counter.task.mysql.MyTables;
import valvadex.dbx.counter.task.mysql.MyVariables;
import valvadex.dbx.counter.task.oracle.OraAWR;
import valvadex.dbx.counter.task.oracle.OraActiveSessionList;
import valvadex.dbx.counter.task.oracle.OraBindCapture;
import valvadex.dbx.counter.task.oracle.OraDBEvent;
import valvadex.dbx.counter.task.oracle.OraDBStat;
import valvadex.dbx.counter.task.oracle.OraIndex2;
import valvadex.dbx.counter.task.oracle.OraInfo;
import valvadex.dbx.counter.task.oracle.OraInvalidObject;
import valvadex.dbx.counter.task.oracle.OraOSStat;
import valvadex.dbx.counter.task.oracle.OraParameter;
import valvadex.dbx.counter.task.oracle.OraSavingPlan;
import valvadex.dbx.counter.task.oracle.OraSegments;
import valvadex.dbx.counter.task.oracle.OraSessionCounts;
import valvadex.dbx.counter.task.oracle.OraTableSpace;
import valvadex.dbx.counter.task.oracle.OraTables;
import valvadex.dbx.counter.task.oracle.OraUnusableIndex;
import valvadex.dbx.counter.task.oracle.OraWaitClass;
import valvadex.dbx.counter.task.postgres.PgActiveSessionList;
import valvadex.dbx.counter.task.postgres.PgCheckPoint;
import valvadex.dbx.counter.task.postgres.PgClientIp;
import valvadex.dbx.counter.task.postgres.PgDBStat1;
import valvadex.dbx.counter.task.postgres.PgDbSize;
import valvadex.dbx.counter.task.postgres.PgDeadTuple;
import valvadex.dbx.counter.task.postgres.PgIndex2;
import valvadex.dbx.counter.task.postgres.PgInfo;
import valvadex.dbx.counter.task.postgres.PgObject;
import valvadex.dbx.counter.task.postgres.PgSessionCounts;
import valvadex.dbx.counter.task.postgres.PgSettings;
import valvadex.dbx.counter.task.postgres.PgStatements;
import valvadex.dbx.counter.task.postgres.PgTableIndexStat;
import valvadex.dbx.counter.task.postgres.PgTables;
import valvadex.dbx.counter.task.postgres.PgUsedDML;
import valvadex.dbx.counter.task.postgres.PgVacuumRunning;
import valvadex.dbx.counter.task.postgres.PgWaitEvent;
import valvadex.dbx.counter.task.postgres.PgWaitSum2;
import valvadex.dbx.counter.task.redis.RedActiveSessionList;
import valvadex.dbx.counter.task.redis.RedConfig;
import valvadex.dbx.counter.task.redis.RedDBStat;
import valvadex.dbx.counter.task.redis.RedIndex;
import valvadex.dbx.counter.task.redis.RedInfo;
import valvadex.dbx.counter.task.redis.RedisClusterAutoScaleTsk;
import valvadex.dbx.counter.task.sap_ase.SapASEActiveSessionList;
import valvadex.dbx.counter.task.sap_ase.SapASEConfiguration;
import valvadex.dbx.counter.task.sap_ase.SapASEDBStat;
import valvadex.dbx.counter.task.sap_ase.SapASEInfo;
import valvadex.dbx.counter.task.sap_ase.SapASEOSStat;
import valvadex.dbx.counter.task.tibero.TibActiveSessionList;
import valvadex.dbx.counter.task.tibero.TibDBEvent;
import valvadex.dbx.counter.task.tibero.TibDBStat;
import valvadex.dbx.counter.task.tibero.TibIndex2;
import valvadex.dbx.counter.task.tibero.TibInfo;
import valvadex.dbx.counter.task.tibero.TibOSStat;
import valvadex.dbx.counter.task.tibero.TibParameters;
import valvadex.dbx.counter.task.tibero.TibSessionCounts;
import valvadex.dbx.counter.task.tibero.TibTableSpace;
import valvadex.dbx.counter.task.tibero.TibTables;
import valvadex.dbx.counter.task.tibero.TibWaitClass;
import valvadex.dbx.dao.ConnectionMaker;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.dao.IDBConnection;
import valvadex.dbx.dao.MongoConnection;
import valvadex.dbx.dao.RedisConnection;
import valvadex.dbx.data.DataPackSender;
import valvadex.dbx.os.RecvOSInfo;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbAgentInfoPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.pack.os.XosCounterPack;
import valvadex.util.DateUtil;
import valvadex.util.ThreadUtil;

public class CountCollector extends Thread {

	/**
	 * Lazily created singleton. getInstance sets it, and the private constructor keeps other code
	 * from making a second instance.
	 */
	private static CountCollector instance;
	private static CountCollectorSlow instanceSlow;
	private static CountCollector2 instance2;
	/**
	 * The slow and sub collectors are fetched before addTasks, which adds tasks to their lists
	 * directly. They are started only after this thread finishes its first normal cycle.
	 */
	private static SubCountCollector instanceSub;
	private static Server server;
	/**
	 * Set from bit 1 of conf.debug when run starts.
	 */
	private static boolean debugres = false;
	/**
	 * Becomes true at the end of the first cycle that takes the normal collection branch in run.
	 * getInstance polls it before starting the slow and sub collectors.
	 */
	private static boolean instanceRefresh = false;
	/**
	 * Shared by every catch block in this class so that at most one full stack trace is printed
	 * per 60 seconds. Each exception is still logged in one line.
	 */
	private static long lastStackTraceTime = 0L;
	/**
	 * Counter interval in seconds, written once by run. It is public so other code can read the
	 * delta period.
	 */
	public static int delta_interval = 5;
	/**
	 * In milliseconds. If the next boundary found by sleepy is closer than this, that boundary is
	 * skipped and the thread waits one more full interval.
	 */
	private static int intervalSkipMargin = 2000;
	/**
	 * Time of the previous checkTimeInterval call. Starting at Long.MAX_VALUE makes the first
	 * difference negative, so the first call never backfills.
	 */
	private static long prevTime = Long.MAX_VALUE;
	private static int xos_name_set = 0;
	/**
	 * Stays null in the autoscale-only, sqlmon-only, spsmon-only and unknown-dbms modes. The
	 * connection-error branch of run is then never taken.
	 */
	IDBConnection dbConnection = null;

	/**
	 * Synchronized so only one collector is built. The order matters: addTasks needs instanceSlow
	 * and instanceSub, and this thread must start before the wait loop. The caller blocks,
	 * checking once a second, until the first normal cycle sets instanceRefresh. Only then do the
	 * slow and sub collectors start, so their tasks begin after infoInit and the first collection.
	 * If that cycle never completes, for example while connection errors continue, the first
	 * caller waits indefinitely.
	 */
	public synchronized static final CountCollector getInstance() {
		if (instance == null) {
			instance = new CountCollector();
			instance.setName(CountCollector.class.getSimpleName());
			instance.setDaemon(true);
			instanceSlow = CountCollectorSlow.getInstance();
			instanceSub = SubCountCollector.getInstance();
			instance.addTasks();
			instance.start();
			while (instanceRefresh == false){
				ThreadUtil.sleep(1 * 1000);
			}
			instanceSlow.start();
			instanceSub.start();
		}
		return instance;
	}

	/**
	 * Fast tasks. process runs them in insertion order on every interval, and retries
	 * re-initialise them in the same order.
	 */
	protected List<IDBCounterTask> tasks = new ArrayList<IDBCounterTask>();
	protected DbSetInfo dbSetInfo = new DbSetInfo();

	/**
	 * Selects the output format. When true, counters go into TagCountPack only. When false, a
	 * DbRealCounterPack is sent, plus per-database TagCountPacks for some dbms types.
	 */
	protected boolean useTc = false;

	/**
	 * Loads the static state of the *Info class that matches conf.dbms. addTasks reads those
	 * fields (versions, feature flags, db_names), so this must run first. It runs again after each
	 * successful reconnect. DbInfo.oname is reset from the system property on every call.
	 */
	void infoInit() {
		String dbms = Configure.getInstance().dbms;
		DbInfo.oname = SystemX.getProperty("valvadex.oname");
		if ("postgresql".equals(dbms)) {
			PgInfo.Init();
		} else if ("oracle".equals(dbms)) {
			OraInfo.Init();
		} else if ("mysql".equals(dbms)) {
			MyInfo.Init();
		} else if ("mssql".equals(dbms)) {
			MsInfo.Init();
		} else if ("tibero".equals(dbms)) {
			TibInfo.Init();
		} else if ("cubrid".equals(dbms)) {
			CubInfo.Init();
		} else if ("telvirel".equals(dbms)) {
			AltiInfo.Init();
		} else if ("redis".equals(dbms)) {
			RedInfo.Init();
		} else if ("mongodb".equals(dbms)) {
			MongoInfo.Init();
		} else if ("db2".equals(dbms)) {
			Db2Info.Init();
		} else if ("sap_ase".equals(dbms)) {
			SapASEInfo.Init();
		} else {
			Logger.println("WA009a", "***** dbms not set in valvadex.conf! *****");
		}
	}

	/**
	 * Fills the fast, slow and sub task lists once, before the thread starts. The first matching
	 * mode wins. Autoscale and redis_autoscale put the collector in tag-count mode. The
	 * sqlmon-only and spsmon-only modes add no dbms tasks. Otherwise, one dbms branch adds its
	 * tasks and sets dbConnection. Some tasks are added only when a configuration flag or a value
	 * loaded by infoInit allows it. Tasks that apply to every mode are appended at the end.
	 */
	void addTasks() {
		Configure conf = Configure.getInstance();
		String dbms = conf.dbms;

		// infoInit is skipped for spsmon-only and autoscale modes. In those modes the *Info
		// classes keep their defaults, and the dbms branches below are not reached anyway.
		if (conf.spsmon != 2 && conf.autoscale == 0) {
			infoInit();
		}
		if (conf.autoscale > 0) {
			Logger.println("WA009", "autoscale only!");
			useTc = true;
		} else if (conf.redis_autoscale == 1) {
			tasks.add(new RedisClusterAutoScaleTsk());
			useTc = true;
		} else if (conf.sqlmon == 2) {
			Logger.println("WA009", "sqlmon only!");
		} else if (conf.spsmon == 2) {
			Logger.println("WA009", "spsmon only!");
		} else if ("postgresql".equals(dbms)) {
			// PgStatements needs three things: the statements extension reported by PgInfo, the
			// statements option, and a server version number of at least 90400. Otherwise the Pg
			// task set is added without it.
			if (PgInfo.pg_stat_statements && conf.statements && PgInfo.version >= 90400) {
				instanceSlow.tasks.add(new PgStatements());
			}
			tasks.add(new PgActiveSessionList());
			tasks.add(new PgSessionCounts());
			tasks.add(new PgDBStat1());
			tasks.add(new PgTableIndexStat());
			tasks.add(new PgCheckPoint());
			if (conf.pg_clientip) {
				tasks.add(new PgClientIp());
			}
			if (PgInfo.version >= 90600) {
				tasks.add(new PgVacuumRunning());
				if (conf.pg_waitevent) {
					tasks.add(new PgWaitEvent());
				}
			}

			if (conf.getBoolean("waitsum", false) && PgInfo.isEDB == true) {
				tasks.add(new PgWaitSum2());
			}
			// Slow-list tasks are run by CountCollectorSlow, not by this thread's interval loop.
			instanceSlow.tasks.add(new PgIndex2());
			if (conf.db_param_enabled) {
				instanceSlow.tasks.add(new PgSettings());
			}
			instanceSlow.tasks.add(new PgDbSize());
			if (conf.tables) {
				instanceSlow.tasks.add(new PgTables());
			}
			if (conf.pg_object) {
				instanceSlow.tasks.add(new PgObject());
				instanceSlow.tasks.add(new PgDeadTuple());
			}
			if (conf.pg_dml) {
				instanceSlow.tasks.add(new PgUsedDML());
			}
			dbConnection = ConnectionMaker.getInstance();
		} else if ("oracle".equals(dbms)) {
			tasks.add(new OraActiveSessionList());
			tasks.add(new OraSessionCounts());
			tasks.add(new OraDBStat());
			tasks.add(new OraDBEvent());
			tasks.add(new OraOSStat());
			if (OraInfo.versionMajor >= 12) {
				tasks.add(new OraWaitClass());
			}
			if (conf.ora_unusable_index) {
				tasks.add(new OraUnusableIndex());
			}
			instanceSlow.tasks.add(new OraIndex2());
			if (conf.db_param_enabled) {
				instanceSlow.tasks.add(new OraParameter());
			}
			if (conf.tablespace >= 1) {
				instanceSlow.tasks.add(new OraTableSpace());
			}
			if (conf.AWR == true) {
				instanceSlow.tasks.add(new OraAWR());
			}
			if (conf.ora_invalid_object) {
				instanceSlow.tasks.add(new OraInvalidObject());
			}
			if (conf.segments) {
				instanceSlow.tasks.add(new OraSegments());
			}
			if (conf.tables) {
				instanceSlow.tasks.add(new OraTables());
			}
			if (conf.ora_plan_saving == true) {
				// Plan and bind capture go to the sub collector's list, which starts only after
				// the first normal cycle.
				instanceSub.tasks.add(new OraSavingPlan());
			}
			if (conf.ora_bind_saving == true) {
				instanceSub.tasks.add(new OraBindCapture());
			}
			dbConnection = ConnectionMaker.getInstance();
		} else if ("mysql".equals(dbms)) {
			tasks.add(new MyActiveSessionList());
			tasks.add(new MyDBStat());
			if (MyInfo.bPerformanceSchema) {
				tasks.add(new MyDBWait());
			}
			tasks.add(new MyInnodbStatus());
			// MySlowQueryLog is added only when MyInfo.slowLogOutput is exactly 2. Other values
			// leave the slow query log uncollected.
			if (MyInfo.slowLogOutput == 2) {
				tasks.add(new MySlowQueryLog());
			}
			instanceSlow.tasks.add(new MyIndex2());
			if (conf.db_param_enabled) {
				instanceSlow.tasks.add(new MyVariables());
			}
			if (conf.tables) {
				instanceSlow.tasks.add(new MyTables());
			}
			if (conf.statements && MyInfo.bPerformanceSchema) {
				instanceSlow.tasks.add(new MyStatements());
			}
			instanceSlow.tasks.add(new MyDbSize());
			dbConnection = ConnectionMaker.getInstance();
		} else if ("mssql".equals(dbms)) {
			Logger.sysout("dbLoc : " + DbInfo.dbLoc);
			tasks.add(new MsActiveSessionList());
			tasks.add(new MsSessionCounts());
			tasks.add(new MsDBStat());
			tasks.add(new MsDBWait());
			if (conf.mslog) {
				tasks.add(new MsLog());
			}
			// MsOSStat is skipped when DbInfo.dbLoc equals DB_AZURE.
			if (DbInfo.dbLoc != DbInfo.DB_AZURE) {
				tasks.add(new MsOSStat());
			}
			instanceSlow.tasks.add(new MsIndex2());
			if (conf.db_param_enabled) {
				instanceSlow.tasks.add(new MsConfiguration());
			}
			instanceSlow.tasks.add(new MsDbSize());
			if (conf.procedure_stats) {
				instanceSlow.tasks.add(new MsProcedureStat());
			}
			if (conf.query_stats) {
				instanceSlow.tasks.add(new MsQueryStat());
			}
			if (conf.filegroup) {
				instanceSlow.tasks.add(new MsFileGroup());
			}
			if (conf.tables) {
				instanceSlow.tasks.add(new MsTables());
			}

			dbConnection = ConnectionMaker.getInstance();
		} else if ("tibero".equals(dbms)) {
			tasks.add(new TibActiveSessionList());
			tasks.add(new TibSessionCounts());
			tasks.add(new TibDBStat());
			tasks.add(new TibDBEvent());
			if (TibInfo.version >= 5100) {
				tasks.add(new TibOSStat());
			}
			tasks.add(new TibWaitClass());
			instanceSlow.tasks.add(new TibIndex2());
			if (conf.db_param_enabled) {
				instanceSlow.tasks.add(new TibParameters());
			}
			if (conf.tablespace >= 1) {
				instanceSlow.tasks.add(new TibTableSpace());
			}
			if (conf.tables) {
				instanceSlow.tasks.add(new TibTables());
			}
			dbConnection = ConnectionMaker.getInstance();
		} else if ("cubrid".equals(dbms)) {
			tasks.add(new CubActiveSessionList());
			tasks.add(new CubDBStat());
			// The task is added for the values "def", "1", or "ON" in any letter case. Any other
			// value, such as "off", leaves it out. slow_query_log must not be null here.
			if ((conf.slow_query_log.equals("def")) || conf.slow_query_log.equalsIgnoreCase("ON") || conf.slow_query_log.equals("1")) {
				tasks.add(new CubSlowQueryLog());
			}
			instanceSlow.tasks.add(new CubIndex2());
			if (conf.db_param_enabled) {
				instanceSlow.tasks.add(new CubParameters());
			}
			if (conf.tables) {
				instanceSlow.tasks.add(new CubTables());
			}
			if (conf.tablespace >= 1) {
				instanceSlow.tasks.add(new CubDBSpaceInfo());
			}
			dbConnection = ConnectionMaker.getInstance();
		} else if ("telvirel".equals(dbms)) {
			tasks.add(new AltiActiveSessionList());
			tasks.add(new AltiSessionCounts());
			tasks.add(new AltiDBStat());
			tasks.add(new AltiDBEvent());
			instanceSlow.tasks.add(new AltiIndex2());
			if (conf.db_param_enabled) {
				instanceSlow.tasks.add(new AltiProperty());
			}
			if (conf.tablespace >= 1) {
				instanceSlow.tasks.add(new AltiTableSpace());
			}
			if (conf.segments) {
				instanceSlow.tasks.add(new AltiSegments());
			}

			dbConnection = ConnectionMaker.getInstance();
		} else if ("redis".equals(dbms)) {
			if (conf.active_session) {
				tasks.add(new RedActiveSessionList());
			}
			tasks.add(new RedDBStat());
			// These dbms types switch the loop to the TagCountPack path.
			useTc = true;
			instanceSlow.tasks.add(new RedIndex());
			if (conf.db_param_enabled) {
				instanceSlow.tasks.add(new RedConfig());
			}
			dbConnection = RedisConnection.getInstance();
		} else if ("mongodb".equals(dbms)) {
			tasks.add(new MongoActiveSessionList());
			tasks.add(new MongoDBStat());
			useTc = true;
			instanceSlow.tasks.add(new MongoIndex());
			if (conf.db_param_enabled) {
				instanceSlow.tasks.add(new MongoParameter());
			}
			// MongoDbSize is left off the slow list when MongoInfo reports a mongos router.
			if (!MongoInfo.isMongos)
				instanceSlow.tasks.add(new MongoDbSize());

			dbConnection = MongoConnection.getInstance();
		} else if ("db2".equals(dbms)) {
			useTc = true;
			tasks.add(new Db2ActiveSessionList());
			tasks.add(new Db2BufferPool());
			tasks.add(new Db2DBStat());
			if (conf.db_param_enabled) {
				instanceSlow.tasks.add(new Db2Parameter());
			}
			if (conf.tablespace >= 1) {
				instanceSlow.tasks.add(new Db2Tablespace());
			}
			dbConnection = ConnectionMaker.getInstance();
		} else if ("sap_ase".equals(dbms)) {
			tasks.add(new SapASEActiveSessionList());
			tasks.add(new SapASEDBStat());
			tasks.add(new SapASEOSStat());
			if (conf.db_param_enabled) {
				instanceSlow.tasks.add(new SapASEConfiguration());
			}
			useTc = true;
			dbConnection = ConnectionMaker.getInstance();
		} else {
			Logger.println("WA009", "***** dbms not set in valvadex.conf! *****");
		}

		// CheckLog goes on the slow list in every mode, including the autoscale and monitor-only
		// modes.
		instanceSlow.tasks.add(new CheckLog());

		if (conf.sqlmon >= 1) {
			// SqlMon, SpsMon and AdditionalTask are appended after the dbms tasks, so each cycle
			// runs them after the dbms tasks have filled the pack.
			tasks.add(new SqlMon());
		}
		if (conf.spsmon > 0) {
			tasks.add(new SpsMon());
		}
		tasks.add(new AdditionalTask());

		boolean withDbMon = true;

		// withDbMon is false for the sqlmon-only, spsmon-only and autoscale modes. Those modes get
		// no CloudWatch collector and no AlertCheck. The flag is also passed to AgentInfo.
		if (conf.sqlmon >= 2 || conf.spsmon >= 2 || conf.autoscale != 0) {
			withDbMon = false;
		} else {
			if (conf.cloud_watch) {
				// CountCollector2 is created and started here, while addTasks is still running. It
				// starts before this thread, unlike the slow and sub collectors.
				instance2 = CountCollector2.getInstance();
				instance2.tasks.add(new CloudWatch());
				instance2.start();
			}
			tasks.add(new AlertCheck());
		}

		if (conf.autoscale != 0) {
			tasks.add(new AutoScaleTsk());
		}

		// AgentInfo is added unless autoscale or redis_autoscale equals 1. Other non-zero
		// autoscale values still get it.
		if (conf.autoscale != 1 && conf.redis_autoscale != 1) {
			tasks.add(new AgentInfo(withDbMon));
		}
	}

	/**
	 * Loops forever, one pass per interval. Each pass waits for the boundary, handles
	 * query-timeout backoff and account errors, and sends an agent-info pack. It then takes one of
	 * two branches. The error branch retries the connection and sends only connect_error and
	 * fatal_count with OS data. The normal branch calls process on all tasks and sends the filled
	 * packs. Every pass ends with sendDbSetInfo and ParamSecurity.reload.
	 */
	public void run() {
		Configure conf = Configure.getInstance();
		if ((conf.debug & 1) == 1)
			debugres = true;

		if (conf.query_timeout > 0) {
			DaoProxy.setQueryTimeout(conf.query_timeout);
		}

		intervalSkipMargin = conf.interval_skip_margin;

		// Configuration must be fully loaded before the interval fields are read.
		conf.waitForInit();
		int interval = 0;
		// When no forced interval is set, _counter_interval is raised to at least 5000 ms. For
		// example, 3000 becomes 5000 and 10000 stays 10000. A forced value is used as is, even
		// below 5000.
		if (conf._counter_interval_force == 0) {
			interval = conf._counter_interval < 5000 ? 5000 :  conf._counter_interval;
		} else {
			interval = conf._counter_interval_force;
		}
		// Integer division: an interval of 7500 ms gives interval_sec 7, so sleepy aligns to
		// 7-second boundaries.
		int interval_sec = interval / 1000;
		delta_interval = interval_sec;

		int prevTimeoutCnt = 0;
		int timeoutSameCnt = 0;

		// agent_inside_dbserver
		if (conf.agent_inside_dbserver_enabled){
			// Creates the local monitor singletons at startup so they are ready before the first
			// cycle calls addSysPerf.
			LocalSysMon.getIntance();
			DBLogManager.getInstance();
		}

		xos_name_set = conf.xos_name_set;

		for (;;) {
			// wait for the next interval boundary
			long time = 0;
			if (conf._counter_interval_force == 0){
				// sleepy returns the actual wake time. Flooring it to a multiple of the interval
				// makes every pack in this cycle carry the boundary time, for example 12,350,030
				// becomes 12,350,000 with a 5000 ms interval.
				time = sleepy(interval_sec);
				time = (time / interval) * interval;
			} else {
				// With a forced interval there is no boundary alignment. The pack time is the raw
				// wake time.
				ThreadUtil.sleep(interval);
				time = DateUtil.currentTime();
			}

			// Query-timeout backoff, done only for the DbRealCounterPack path. A new timeout count
			// resets the stale counter and forces MyInnodbStatus to initialise again. If the count
			// stays the same for three cycles, all counters return to 0. Reaching
			// query_timeout_cnt makes this thread sleep query_timeout_sleep seconds. For example,
			// with a limit of 3 and counts of 1, 2 and 3 in successive cycles, the third cycle
			// sleeps.
			if (useTc == false && DaoProxy.timeoutCnt > 0){
				if (DaoProxy.timeoutCnt == prevTimeoutCnt){
					timeoutSameCnt++;
					Logger.sysout("timeoutSameCnt ++ : " + timeoutSameCnt);
				} else {
					timeoutSameCnt = 0;
					prevTimeoutCnt = DaoProxy.timeoutCnt;
					Logger.sysout("timeoutSameCnt reset to 0");
					MyInnodbStatus.forceInit();
				}
				if (timeoutSameCnt >= 3) {
					timeoutSameCnt = 0;
					DaoProxy.timeoutCnt = 0;
					prevTimeoutCnt = 0;
					Logger.sysout("timeout cnt reset to 0 by timeoutSameCnt");
				}
				if (DaoProxy.timeoutCnt >= conf.query_timeout_cnt){
					DaoProxy.timeoutCnt = 0;
					prevTimeoutCnt = 0;
					Logger.println("W020", "Sleep for query TIMEOUT. " + conf.query_timeout_sleep + " seconds");
					ThreadUtil.sleep(conf.query_timeout_sleep * 1000);
				}
			}

			// More than two account errors ends the whole process with exit status 99.
			if (ConnectionMaker.accountErrCnt > 2) {
				Logger.sysout("DB Account error!!!");
				System.exit(99);
			}

			// agent info
			DbAgentInfoPack agentInfoPack = new DbAgentInfoPack();
			// The agent-info pack is sent every cycle, before any counters and whichever branch is
			// taken.
			agentInfoPack.time = time;
			DataPackSender.send(agentInfoPack);

			// Tolerated connection error count before a retry: 1 for the cubrid dbms value, 5 for
			// the others. Without a connection it stays 0, but the dbConnection null check below
			// skips the branch anyway.
			int connErrThr = 0;
			if (dbConnection != null) {
				if (conf.dbms.equals("cubrid")) {
					connErrThr = 1;
				} else {
					connErrThr = 5;
				}
			}

			if (dbConnection != null && dbConnection.getErrCnt() > connErrThr || ConnectionMaker.accountErrCnt > 2) {
				Logger.sysout("getErrCnt(): " + dbConnection.getErrCnt());

				// RDS instances have their account-error count cleared on every error cycle, so
				// the exit check above does not apply to them.
				if (DbInfo.dbRDS == true) {
					ConnectionMaker.accountErrCnt = 0;
				}

				// After a successful reconnect, infoInit reloads the *Info state. Every fast and
				// slow task is re-initialised, each inside its own try block so one failure does
				// not stop the rest. Sub-collector and CountCollector2 tasks are not
				// re-initialised here. process is not called in this branch, so normal collection
				// resumes on a later cycle.
				if (dbConnection.retryConnection()) {
					infoInit();

					for (int i = 0; i < tasks.size(); i++) {
						try {
							IDBCounterTask task = tasks.get(i);
							task.init();
						} catch (Throwable t) {
							Logger.println("W010a", t.toString(), t);
							long curTime = System.currentTimeMillis();

							if (curTime - lastStackTraceTime >= 60000) {
								lastStackTraceTime = curTime;
								Logger.printStackTrace(t);
							}
						}
					}

					for (int i = 0; i < instanceSlow.tasks.size(); i++) {
						try {
							IDBTask task = instanceSlow.tasks.get(i);
							task.init();
						} catch (Throwable t) {
							Logger.println("W010b", t.toString(), t);
							long curTime = System.currentTimeMillis();

							if (curTime - lastStackTraceTime >= 60000) {
								lastStackTraceTime = curTime;
								Logger.printStackTrace(t);
							}
						}
					}
					Logger.sysout("********** infoInit() and task.init()");
				}

				// The skipped-slot backfill and prevTime update happen here unless redis_autoscale
				// is 0 is false, that is, only when redis_autoscale is 0.
				if (conf.redis_autoscale == 0) {
					checkTimeInterval(time, interval);

				}

				if (useTc) {
					TagCountPack tc = new TagCountPack();
					tc.putTag("oname", DbInfo.oname);
					tc.time = time;
					// 16: mongodb, 17: redis, 8: db2, 9: sap_ase
					if (DbInfo.dbType == DbInfo.DB_MONGO || DbInfo.dbType == DbInfo.DB_REDIS) {
						tc.category = "stat";
					} else if (DbInfo.dbType == DbInfo.DB_DB2) {
						tc.category = "db_db2_counter";
						tc.putTag("dbName", conf.db);
					} else if (DbInfo.dbType == DbInfo.DB_SAP_ASE) {
						tc.category = "db_sap_ase_counter";
					}

					// Only connection-error fields and OS counters go into this pack. No task
					// fills it in the error branch.
					tc.put("connect_error", dbConnection.getErrCnt());
					// The two "stat" category types put the fatal flag under the key "fatal
					// count", with a space. Other types use "fatal_count".
					if (DbInfo.dbType == DbInfo.DB_MONGO || DbInfo.dbType == DbInfo.DB_REDIS) {
						if (dbConnection.getErrCnt() > conf.conn_fail_count) {
							tc.put("fatal count", 1);
						}
					} else {
						if (dbConnection.getErrCnt() > conf.conn_fail_count) {
							tc.put("fatal_count", 1);
						}
					}

					// RecvOSInfo.getRecentOsPack may return null. In that case the pack is sent
					// without OS fields.
					XosCounterPack osPack = RecvOSInfo.getRecentOsPack(time);
					if (osPack != null) {
						RecvOSInfo.osPack2TagCountPack(osPack, tc, xos_name_set);
						Logger.sysout("send ospack(tc) in errcnt: " + time);
					}

					DataPackSender.send(tc);
					// The same tags, tagHash and fields are sent a second time under a per-dbms
					// category, so that category also gets the error counters.
					if (DbInfo.dbType == DbInfo.DB_MONGO) {
						TagCountPack tc2 = new TagCountPack();
						tc2.time = tc.time;
						tc2.category = "db_mongodb_counter";
						tc2.tagHash = tc.tagHash;
						tc2.tags.putAll(tc.tags);
						tc2.fields.putAll(tc.fields);
						DataPackSender.send(tc2);
					} else if (DbInfo.dbType == DbInfo.DB_REDIS) {
						TagCountPack tc2 = new TagCountPack();
						tc2.time = tc.time;
						tc2.category = "db_redis_counter";
						tc2.tagHash = tc.tagHash;
						tc2.tags.putAll(tc.tags);
						tc2.fields.putAll(tc.fields);
						DataPackSender.send(tc2);
					}
				} else {
					DbRealCounterPack pw = new DbRealCounterPack();
					pw.time = time;
					// The empty-string key puts these values at the instance level of the
					// real-counter pack.
					pw.put("", DbRealCounterPack.connect_error, dbConnection.getErrCnt());
					if (dbConnection.getErrCnt() > conf.conn_fail_count) {
						pw.put("", DbRealCounterPack.fatal_count, 1L);
					}

					XosCounterPack osPack = RecvOSInfo.getRecentOsPack(time);
					if (osPack != null) {
						RecvOSInfo.osPack2RealCounterPack(osPack, pw);
						Logger.sysout("send ospack in errcnt: " + time);
					}

					DataPackSender.send(pw);

					// 1: oracle, 7: telvirel, 4: mssql
					if (DbInfo.dbType == DbInfo.DB_ORA) {
						TagCountPack tc = new TagCountPack();
						tc.putTag("oname", DbInfo.oname);
						tc.time = time;
						tc.category = "db_oracle_counter";
						tc.putTag("dbName", "");

						tc.put("connect_error", dbConnection.getErrCnt());
						if (dbConnection.getErrCnt() > conf.conn_fail_count) {
							tc.put("fatal_count", 1);
						}

						if (osPack != null) {
							RecvOSInfo.osPack2TagCountPack(osPack, tc, xos_name_set);
						}
						DataPackSender.send(tc);
					} else if (DbInfo.dbType == DbInfo.DB_ALTI) {
						TagCountPack tc = new TagCountPack();
						tc.putTag("oname", DbInfo.oname);
						tc.time = time;
						tc.category = "db_telvirel_counter";
						tc.putTag("dbName", "");

						tc.put("connect_error", dbConnection.getErrCnt());
						if (dbConnection.getErrCnt() > conf.conn_fail_count) {
							tc.put("fatal_count", 1);
						}

						if (osPack != null) {
							RecvOSInfo.osPack2TagCountPack(osPack, tc, xos_name_set);
						}
						DataPackSender.send(tc);
					} else if (conf.mssql_v2 == true && DbInfo.dbType == DbInfo.DB_MSSQL) {
						TagCountPack tc = new TagCountPack();
						tc.putTag("oname", DbInfo.oname);
						tc.time = time;
						tc.category = "db_mssql_counter";
						tc.putTag("dbName", "");
						
						tc.put("connect_error", dbConnection.getErrCnt());
						if (dbConnection.getErrCnt() > conf.conn_fail_count) {
							tc.put("fatal_count", 1);
						}
						
						if (osPack != null) {
							RecvOSInfo.osPack2TagCountPack(osPack, tc, xos_name_set);
						}
						DataPackSender.send(tc);
					}
				}
			} else {

				if (useTc) {
					// Normal collection in tag-count mode. The per-database layout builds one
					// TagCountPack per name in SapASEInfo.db_names and passes the array to every
					// task. Other types use a single pack whose category and tags depend on
					// dbType.
					if (conf.autoscale == 0 && conf.redis_autoscale == 0) {
						if (DbInfo.dbType == DbInfo.DB_SAP_ASE) {
							DbRealCounterPack pw = new DbRealCounterPack();
							pw.time = time;
							checkTimeInterval(time, interval);
							TagCountPack[] tcList = new TagCountPack[SapASEInfo.db_names.size()];
							for (int i = 0; i < tcList.length; i++) {
								TagCountPack tc = new TagCountPack();
								tc.putTag("oname", DbInfo.oname);
								tc.time = time;
								tc.putTag("dbIsMulti", String.valueOf(DbInfo.dbMulti));
								tc.putTag("dbName", SapASEInfo.db_names.get(i));
								tc.putTag("dbVersion", DbInfo.dbVersion);
								tc.putTag("dbType", conf.dbms);
								tc.category = "db_sap_ase_counter";
								tcList[i] = tc;
							}
							process(pw, tcList);

							// agent_inside_dbserver
							if (conf.agent_inside_dbserver_enabled){
								// Local system metrics are added only to the first database's
								// pack.
								LocalSysMon.getIntance().addSysPerf(tcList[0]);
							}

							// A send failure stops sending the remaining packs of this cycle, but
							// it does not end the loop.
							try{
								for (int i = 0; i < tcList.length; i++)
									DataPackSender.send(tcList[i]);
							} catch (Throwable t) {
								Logger.println("W011", t.toString(), t);
								long curTime = System.currentTimeMillis();
								if (curTime - lastStackTraceTime >= 60000) {
									lastStackTraceTime = curTime;
									Logger.printStackTrace(t);
								}
							}

						} else {
							TagCountPack tc = new TagCountPack();
							tc.putTag("oname", DbInfo.oname);
							tc.time = time;
							if (DbInfo.dbType == DbInfo.DB_MONGO || DbInfo.dbType == DbInfo.DB_REDIS) {
								tc.category = "stat";
							} else if (DbInfo.dbType == DbInfo.DB_DB2) {
								tc.category = "db_db2_counter";
								tc.putTag("oname", DbInfo.oname);
								tc.putTag("dbVersion", DbInfo.dbVersion);
								tc.putTag("dbType", conf.dbms);
								if (conf.agent_inside_dbserver_enabled){
									LocalSysMon.getIntance().addSysPerf(tc);
								}
							}
							// checkTimeInterval runs before process, so backfilled OS packs for
							// skipped slots are sent before this cycle's pack.
							checkTimeInterval(time, interval);
							process(tc);
							DataPackSender.send(tc);

							if (DbInfo.dbType == DbInfo.DB_MONGO) {
								TagCountPack tc2 = new TagCountPack();
								tc2.time = tc.time;
								tc2.category = "db_mongodb_counter";
								tc2.tagHash = tc.tagHash;
								tc2.tags.putAll(tc.tags);
								tc2.fields.putAll(tc.fields);
								DataPackSender.send(tc2);
							} else if (DbInfo.dbType == DbInfo.DB_REDIS) {
								TagCountPack tc2 = new TagCountPack();
								tc2.time = tc.time;
								tc2.category = "db_redis_counter";
								tc2.tagHash = tc.tagHash;
								tc2.tags.putAll(tc.tags);
								tc2.fields.putAll(tc.fields);
								DataPackSender.send(tc2);
							}

						}
					} else {
						// In autoscale and redis_autoscale modes a bare pack is only passed
						// through the tasks. This method does not tag or send it.
						TagCountPack tc = new TagCountPack();
						tc.time = time;
						process(tc);
					}
				} else {
					DbRealCounterPack pw = new DbRealCounterPack();
					pw.time = time;

					// Normal collection in real-counter mode. The tasks receive one
					// DbRealCounterPack plus, for some dbms types, one TagCountPack per database.
					// The real-counter pack is sent first, then each tag pack.
					checkTimeInterval(time, interval);
					if (DbInfo.dbType == DbInfo.DB_ORA) {
						// One tag pack per name in OraInfo.db_names. With zero names, only pw is
						// filled and sent.
						TagCountPack[] tcList = new TagCountPack[OraInfo.db_names.size()];
						for (int i = 0; i < tcList.length; i++) {
							TagCountPack tc = new TagCountPack();
							tc.putTag("oname", DbInfo.oname);
							tc.time = time;
							tc.putTag("dbIsMulti", String.valueOf(DbInfo.dbMulti));
							tc.putTag("dbName", OraInfo.db_names.get(i));
							tc.putTag("dbVersion", DbInfo.dbVersion);
							tc.putTag("dbType", conf.dbms);
							tc.category = "db_oracle_counter";

							tcList[i] = tc;
						}
						process(pw, tcList);

						// agent_inside_dbserver
						if (conf.agent_inside_dbserver_enabled){
							LocalSysMon.getIntance().addSysPerf(pw);
						}

						try{
							DataPackSender.send(pw);
							for (int i = 0; i < tcList.length; i++)
								DataPackSender.send(tcList[i]);
						} catch (Throwable t) {
							Logger.println("W011", t.toString(), t);
							long curTime = System.currentTimeMillis();
							if (curTime - lastStackTraceTime >= 60000) {
								lastStackTraceTime = curTime;
								Logger.printStackTrace(t);
							}
						}
					} else if (DbInfo.dbType == DbInfo.DB_ALTI) {
						// This type always gets exactly one tag pack, with no dbName tag and
						// dbIsMulti forced to false.
						TagCountPack[] tcList = new TagCountPack[1];
						TagCountPack tc = new TagCountPack();
						tc.putTag("oname", DbInfo.oname);
						tc.time = time;
						tc.putTag("dbIsMulti", String.valueOf(false));
						tc.putTag("dbVersion", DbInfo.dbVersion);
						tc.putTag("dbType", conf.dbms);
						tc.category = "db_telvirel_counter";
						tcList[0] = tc;

						process(pw, tcList);

						// agent_inside_dbserver
						if (conf.agent_inside_dbserver_enabled){
							LocalSysMon.getIntance().addSysPerf(pw);
						}

						try{
							DataPackSender.send(pw);
							DataPackSender.send(tcList[0]);
						} catch (Throwable t) {
							Logger.println("W011", t.toString(), t);
							long curTime = System.currentTimeMillis();
							if (curTime - lastStackTraceTime >= 60000) {
								lastStackTraceTime = curTime;
								Logger.printStackTrace(t);
							}
						}
					} else if (conf.mssql_v2 == true && DbInfo.dbType == DbInfo.DB_MSSQL) {
						TagCountPack[] tcList = new TagCountPack[MsInfo.db_names.size()];
						for (int i = 0; i < tcList.length; i++) {
							TagCountPack tc = new TagCountPack();
							tc.putTag("oname", DbInfo.oname);
							tc.time = time;
							tc.putTag("dbIsMulti", String.valueOf(DbInfo.dbMulti));
							tc.putTag("dbName", MsInfo.db_names.get(i));
							tc.putTag("dbVersion", DbInfo.dbVersion);
							tc.putTag("dbType", conf.dbms);
							
							tc.category = "db_mssql_counter";
							tcList[i] = tc;
						}
						process(pw, tcList);

						// agent_inside_dbserver
						if (conf.agent_inside_dbserver_enabled){
							LocalSysMon.getIntance().addSysPerf(pw);
						}

						try{
							
							DataPackSender.send(pw);
							for (int i = 0; i < tcList.length; i++)
								DataPackSender.send(tcList[i]);
						} catch (Throwable t) {
							Logger.println("W011", t.toString(), t);
							long curTime = System.currentTimeMillis();
							if (curTime - lastStackTraceTime >= 60000) {
								lastStackTraceTime = curTime;
								Logger.printStackTrace(t);
							}
						}
					} else {
						// Other dbms types fill only the real-counter pack.
						process(pw);

						// agent_inside_dbserver
						if (conf.agent_inside_dbserver_enabled){
							LocalSysMon.getIntance().addSysPerf(pw);
						}

						try{
							DataPackSender.send(pw);
						} catch (Throwable t) {
							Logger.println("W011", t.toString(), t);
							long curTime = System.currentTimeMillis();
							if (curTime - lastStackTraceTime >= 60000) {
								lastStackTraceTime = curTime;
								Logger.printStackTrace(t);
							}
						}
					}
				}
				// The first normal cycle releases the getInstance caller, which then starts the
				// slow and sub collectors. Later writes change nothing.
				instanceRefresh = true;
			}
			// Runs on every cycle, including error cycles, after the counter packs are sent.
			dbSetInfo.sendDbSetInfo(time);
			ParamSecurity.reload();
		}
	}


	/**
	 * Passes the same pack to every fast task in list order. Each task runs in its own try block,
	 * so a failing task is logged and the later tasks still fill the pack. A full stack trace is
	 * printed at most once per 60 seconds across the whole class.
	 */
	private void process(DbRealCounterPack pw) {
		for (int i = 0; i < tasks.size(); i++) {
			try {
				IDBCounterTask task = tasks.get(i);
				task.process(pw);
			} catch (Throwable t) {
				Logger.println("W010", t.toString(), t);
				long curTime = System.currentTimeMillis();
				if (curTime - lastStackTraceTime >= 60000) {
					lastStackTraceTime = curTime;
					Logger.printStackTrace(t);
				}
			}
		}
	}

	/**
	 * Tag-count version of the loop above, with the same per-task isolation and stack-trace
	 * throttling.
	 */
	private void process(TagCountPack tc) {
		for (int i = 0; i < tasks.size(); i++) {
			try {
				IDBCounterTask task = tasks.get(i);
				task.process(tc);
			} catch (Throwable t) {
				Logger.println("W010", t.toString(), t);
				long curTime = System.currentTimeMillis();
				if (curTime - lastStackTraceTime >= 60000) {
					lastStackTraceTime = curTime;
					Logger.printStackTrace(t);
				}
			}
		}
	}

	/**
	 * Version for packs split per database. Each task receives the real-counter pack and the full
	 * array, and decides which entries it fills.
	 */
	private void process(DbRealCounterPack pw, TagCountPack[] tcList) {
		for (int i = 0; i < tasks.size(); i++) {
			try {
				IDBCounterTask task = tasks.get(i);
				task.process(pw, tcList);
			} catch (Throwable t) {
				Logger.println("W010", t.toString(), t);
				long curTime = System.currentTimeMillis();
				if (curTime - lastStackTraceTime >= 60000) {
					lastStackTraceTime = curTime;
					Logger.printStackTrace(t);
				}
			}
		}
	}

	/**
	 * Detects missed interval slots between prevTime and time1, and re-sends any cached OS pack
	 * for each slot in the same pack types the normal path uses. A slot is counted as skipped when
	 * the gap exceeds 1.5 intervals. For example, with a 5000 ms interval, prevTime 100000 and
	 * time1 120000, the gap is 20000 and timediffcnt is 4, so slots 105000, 110000 and 115000 are
	 * checked. Without a gap, OS packs older than two intervals are removed. prevTime always
	 * advances to time1.
	 */
	private void checkTimeInterval(long time1, int interval) {
		long timediff = time1 - prevTime;
		int timediffcnt = 0;
		if (timediff > interval * 1.5) { // time skipped
			timediffcnt = (int) timediff / interval;
			// Starting at 1 and stopping before timediffcnt covers only the slots strictly between
			// the two times. The current slot is handled by the caller.
			for (int i = 1; i < timediffcnt; i++) {
				Logger.sysout("skipped time: " + (prevTime + i * interval));
				XosCounterPack osPack = RecvOSInfo.getRecentOsPack(prevTime + i * interval);
				// A slot with no cached OS pack sends nothing. Its log line is still printed.
				if (osPack == null) {
					// do nothing
				} else { // send osPack again
					if (useTc) {
						TagCountPack tc = new TagCountPack();
						if (DbInfo.dbType == DbInfo.DB_MONGO || DbInfo.dbType == DbInfo.DB_REDIS) {
							tc.category = "stat";
						} else if (DbInfo.dbType == DbInfo.DB_DB2) {
							tc.category = "db_db2_counter";
							tc.putTag("oname", DbInfo.oname);
						}
						tc.putTag("oname", DbInfo.oname);
						tc.time = prevTime + i * interval;
						RecvOSInfo.osPack2TagCountPack(osPack, tc, xos_name_set);
						DataPackSender.send(tc);
						if (DbInfo.dbType == DbInfo.DB_MONGO) {
							TagCountPack tc2 = new TagCountPack();
							tc2.time = tc.time;
							tc2.category = "db_mongodb_counter";
							tc2.tagHash = tc.tagHash;
							tc2.tags.putAll(tc.tags);
							tc2.fields.putAll(tc.fields);
							DataPackSender.send(tc2);
						} else if (DbInfo.dbType == DbInfo.DB_REDIS) {
							TagCountPack tc2 = new TagCountPack();
							tc2.time = tc.time;
							tc2.category = "db_redis_counter";
							tc2.tagHash = tc.tagHash;
							tc2.tags.putAll(tc.tags);
							tc2.fields.putAll(tc.fields);
							DataPackSender.send(tc2);
						}
					} else {
						DbRealCounterPack pw = new DbRealCounterPack();
						pw.time = prevTime + i * interval;
						RecvOSInfo.osPack2RealCounterPack(osPack, pw);
						DataPackSender.send(pw);
						// Backfilled tag packs for these types carry only the oname tag and OS
						// fields. They have no dbName or version tags.
						if (DbInfo.dbType == DbInfo.DB_ORA) {
							TagCountPack tc = new TagCountPack();
							tc.time = prevTime + i * interval;
							tc.category = "db_oracle_counter";
							tc.putTag("oname", DbInfo.oname);

							RecvOSInfo.osPack2TagCountPack(osPack, tc, xos_name_set);
							DataPackSender.send(tc);
						}
						if (DbInfo.dbType == DbInfo.DB_ALTI) {
							TagCountPack tc = new TagCountPack();
							tc.time = prevTime + i * interval;
							tc.category = "db_telvirel_counter";
							tc.putTag("oname", DbInfo.oname);
							RecvOSInfo.osPack2TagCountPack(osPack, tc, xos_name_set);
							DataPackSender.send(tc);
						}
						if (Configure.getInstance().mssql_v2 == true && DbInfo.dbType == DbInfo.DB_MSSQL) {
							TagCountPack tc = new TagCountPack();
							tc.time = prevTime + i * interval;
							tc.category = "db_mssql_counter";
							tc.putTag("oname", DbInfo.oname);
							RecvOSInfo.osPack2TagCountPack(osPack, tc, xos_name_set);
							DataPackSender.send(tc);
						}
					}
					Logger.sysout("send ospack: " + osPack.time);
				}
			}
			RecvOSInfo.osPackMapList();
		} else {
			// Without a gap, OS packs older than two intervals are dropped. For example, at time1
			// 120000 with a 5000 ms interval the cutoff is 110000.
			RecvOSInfo.removeOldOsPack(time1 - interval * 2);
		}
		prevTime = time1;
	}


	/**
	 * Private so the only instance comes from getInstance, which also names it, marks it as a
	 * daemon and wires its tasks.
	 */
	private CountCollector() {
	}

	/**
	 * Sleeps until the next whole multiple of interval seconds after the current second, and
	 * returns the actual wake time in milliseconds. For example, with interval 5 and now
	 * 12,345,678, next is 12,350,000. The gap of 4322 ms is at least the margin, so the thread
	 * sleeps about 4122 ms. At now 12,348,500 the gap of 1500 ms is under a margin of 2000, so
	 * next moves to 12,355,000.
	 */
	private long sleepy(int interval) {
		long now = DateUtil.currentTime();
		long next = (((now / 1000) + interval) / interval) * interval * 1000;
		if (next - now < intervalSkipMargin) {
			next += interval * 1000;
			Logger.println("WA170", "Sleep skipped short term. " +
				(next - now) + " msec." + "  interval_skip_margin = " + intervalSkipMargin);
		}
		// The coarse sleep ends 200 ms early. The polling loop then finishes the wait in 100 ms
		// steps, so the returned time is never before next and usually only slightly after it.
		ThreadUtil.sleep(next - now - 200);
		for (;;) {
			now = DateUtil.currentTime();
			if (now >= next)
				break;
			ThreadUtil.sleep(100);
		}

		return now;
	}
}
