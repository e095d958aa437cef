/*
 * Holds the agent's settings as public fields read from a properties file, and keeps them current
 * with its own daemon thread. getInstance creates the single instance and starts it. Its run loop
 * sleeps five seconds and then calls reload, so nothing is read before that first sleep unless
 * reload is called directly. reload checks the file's modification time, loads it, lets
 * ConfigValueUtil substitute system properties, and swaps in a fresh PropertyX. It then calls
 * apply, which copies each key into its field with a default, and then ConfObserver.run. The typed
 * getters fall back to the given default when a key is absent or will not parse. waitForInit
 * blocks until apply has finished once.
 */
package valvadex.dbx;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Properties;

import shttp.process.jobs.Secret;

import valvadex.dbx.conf.ConfLog;
import valvadex.dbx.conf.ConfThread;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.conf.ConfigValueUtil;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.FileUtil;
import valvadex.util.IntSet;
import valvadex.util.PropertyX;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringLinkedSet;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;
import valvadex.util.ThreadUtil;

/**
 * The singleton is itself the reload thread. apply overwrites most fields on every load, so an
 * initializer value here only lasts until the first apply; a field's real default is the one
 * passed to its getter in apply.
 */
public class Configure extends Thread {


	public static boolean TCP_SESSION_ALLOWED = false;
	/**
	 * volatile so that waitForInit, polling on another thread, sees the write that apply makes as
	 * its last step.
	 */
	private volatile boolean CONFIG_INITED;

	private static Configure instance = null;

	/**
	 * synchronized so concurrent first calls create only one instance and start only one thread.
	 * The thread is a daemon, so it does not keep the JVM alive. The new instance is also handed
	 * to ConfThread.valvadex.
	 */
	public final static synchronized Configure getInstance() {
		if (instance == null) {
			instance = new Configure();
			instance.setDaemon(true);
			instance.start();
			ConfThread.valvadex(instance);
		}
		return instance;
	}

	/**
	 * Once an apply pass reads shutdown as true, every later apply returns at its first check. All
	 * fields, enabled included, then stay frozen even if the key is later removed from the file.
	 */
	public boolean shutdown = false;
	public boolean enabled = true;
	public String license = "";
	public boolean transaction_enabled = true;

	public boolean sql_enabled = true;
	public boolean stat_enabled = true;
	public boolean mini_enabled = false; // only stat for DB

	public boolean db_param_enabled = true;

	/**
	 * apply rounds this down to a multiple of 128. For example, 300 becomes 256, and 100 becomes
	 * 0.
	 */
	public int cypher_level = 128;

	public int encrypt_level = 2;

	public int _counter_interval = 5000;

	public int _counter_interval_force = 0;

	public boolean interval_sec = false;
	public int interval_skip_margin = 2000;

	/*****  dbx config  *****/

	// dbx 인스턴스이름
	public String object_name = null;

	// valvadex 서버/valvadex mgr
	public String[] valvadex_server_host = { "127.0.0.1" };
	public int valvadex_server_port = 6600;
	public int tcp_so_timeout = 60000;
	public int tcp_connection_timeout = 5000;
	public int net_send_max_bytes = 5 * 1024 * 1024;
	public int net_send_queue1_size = 512;
	public int net_send_queue2_size = 1024;
	public int valvadex_managed_port = 8888;

	public boolean trace_sql_normalize_enabled = true;
	public boolean log_rotation_enabled = true;
	public int log_keep_days = 7;
	private StringLinkedSet log_ignore_set = new StringLinkedSet();

	public String check_log_shell = "checklog.sh";
	public int check_log_interval = 0;

	/**
	 * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
	 */
	public long time_sync_interval_ms = 60 * 60 * 1000;
	public boolean detect_deadlock_enabled = false;

	public int text_reset = 0;
	public int plugin_reload_interval = 20000;

	public boolean auto_oname_enabled = false;
	public String auto_oname_prefix = "agent";
	public int auto_oname_reset = 0;

	public boolean sigar_enabled = false;

	/******  Agent config **********/

	public String dbms = "";
	public String db_uid = "";

	public String db_ip = "";
	public int db_port = 0;
	public String db = "";
	public String db_user = "";
	public String db_pwd = "";
	public boolean redshift = false;


	public String cms_uid = "";
	public String cms_user = "";
	public String cms_pwd="";
	public int cms_port = 8001;
	public String cms_token_file = "";
	public String broker = "";

	public String sps_ip = "";
	public int sps_port = 779;
	public String sps_cluster = "";
	public int sps_interval = 20;

	public String plan_uid = "";
	public String plan_db = "";
	public String plan_user = "";
	public String plan_pwd = "";

	public boolean db_ssl = false;

	public String connect_option = "";


	public int db_max_conn = 2;

	public int exclude_background = 3;

	public boolean include_txnsession = false;
	public int long_run_session_sec = 10;
	public int deadlock_interval = 60;
	public int innodb_status_interval = 60;

	public int tables_hour = 5;
	public int object_hour = 5;
	public int collections_hour = 5;
	public int tables_min_row = 10000;
	public int tables_min_size = 10;

	public boolean tables_exclude_sys = true;

	public int segments_hour = 5;
	public int segments_min_size = 10;

	public boolean segments_exclude_sys = true;
	public boolean segments_exclude_tbl = true;

	public String segments_sys = "";
	public String segments_tbl = "";
	public int segments_min_row = 50;

	public boolean table_filesize = true;

	public int sqlstat_send_interval = 5;

	public int statements_interval = 1;
	public int statements_hour = 5;
	public int statements_min_row = 10000;
	public int statements_row_limit = 5000;

	public int tablespace = 1;
	public boolean tablespace_split = false;
	public boolean tables = true;
	public boolean segments = true;

	public boolean statements = true;
	public boolean myStatements = false;
	public boolean collections =true;

	public String replication_name = "";
	public String cluster_name = "";

	public boolean sql_fulltext = true;
	public boolean sesstat = true;
	public boolean sesstat_temptable = false;
	public boolean sesstat_split = false;
	/**
	 * 45 * 60 = 2700, the same value apply uses as the default for sesstat_split_limit.
	 */
	public long sesstat_split_limit = 45 * 60;
	public boolean use_tbstat = false;

	public boolean use_sess_status = false;
	public boolean skip_valvadex_session = false;
	public int limit_active_session = 0;
	public boolean limit_active_session_order = true;
	public int skip_repl_session = 1;
	public int skip_sys_session = 1;
	public String skip_command = "";
	public String skip_user = "";
	public String skip_db = "postgres,edb,system_platform";
	public String skip_schema = "pg_catalog,sys,information_schema,pg_toast";

	public String variables_metric = "";
	public boolean save_literal_param = true;
	public boolean lock_update = false;

	public String aws_region = "";
	public String aws_access_key="";
	public String aws_secret_key="";
	public String aws_arn = "";
	public boolean rds_driver = false ;
	public String rds_instance = "";

	public boolean cloud_watch = false;
	public String cloud_watch_instance = "";
	public int cloud_watch_interval = 60;
	public String cloud_watch_metrics = "";

	public int use_oa = 0;
	public int query_timeout = 12;
	public int connect_timeout = 15;
	public int socket_timeout = 25;
	public int query_timeout_cnt = 3;
	public int query_timeout_sleep = 10;

	//debug config
	public static int debugBeginEnd = 1;
	public static int debugAlert = 2;
	public static int debugSidDup = 4;
	public static int debugXos = 8;
	public static int debugRequestReply = 16;
	public static int debugDetail = 32;
	public static int debugTiming = 64;
	public static int debugTiming1Min = 128;
	public static int debugTimingLongTerm = 256;
	public static int debugTimingDebug = 512;
	public static int debugInfo = 1024;
	/**
	 * Read from the debug key. The static debug* values above are distinct powers of two, so their
	 * sum packs several into one int: 1 + 64 = 65 holds debugBeginEnd and debugTiming.
	 */
	public int debug = 0;

	public boolean debug_sql = false;
	public int logger_time = 10;

	/**
	 * DEFAULT_LOG_ROOT is static, so it is already set at class load, before this instance
	 * initializer reads it, even though it is declared further down.
	 */
	public String dbx_log_path = DEFAULT_LOG_ROOT;

	public boolean multi_db_stat = true;
	public int conn_life_time = 40000; //40 * 1000
	public int conn_life_count = 50000;
	public int conn_fail_count = 15;

	/**
	 * apply multiplies the key by 1000, so the key is in seconds and the field ends up in
	 * milliseconds. The default 300 becomes 300000.
	 */
	public int http_conn_life_time = 300;
	public int http_conn_life_count = 200;


	public int tablespace_interval = 60;
	public int dbsize_interval = 60;

	public String xos = "0";
	public String xcub = "0";
	public int xos_port = 3002;
	public int xcub_port = 3002;
	public boolean xos_cpu_iowait = true;
	public boolean xos_mem_buffcache = true;

	public int xos_opt = 1;

	public boolean xos_tcp = false;
	public boolean xos_dbip = false;

	public boolean agent_inside_dbserver_enabled = false;
	public boolean dblog_enabled = true;
	public long dblog_check_interval = 2000;
	public int dblog_read_count = 8;
	public int dblog_buffer_size = 256 * 1024;
	/**
	 * Rebuilt on each apply from the comma-separated dblog_files key, then extended with the file,
	 * file1 … file9 keys.
	 */
	public StringLinkedSet dblog_files = new StringLinkedSet();
	public String fileview = "";

	public int sql_id_cache_max = 5000;

	public int ora_opt = 6;
	public int my_opt = 0;
	public int tib_opt = 2;
	public int pg_opt = 0;
	public int alti_opt = 0;
	public int sps_opt = 1;

	public boolean lock = true;
	public boolean mysql8 = false;

	public String slow_query_log = "def";
	public int slow_query_interval = 60;

	public boolean active_session = true;

	public int idle_as_active = 1;

	public boolean index_scan = true;
	public boolean wal_count = true;
	public boolean frozenxid = true;
	public boolean conflict = true;
	public boolean idle_trx = true;
	public boolean cache = false;
	public boolean collect_variables_metric = false;
	public boolean trx_rseg_history_len = false;
	public boolean active_transactions = false;
	public boolean mysql8_lock_status = true;

	public boolean deadtuple = false;
	public int deadtuple_interval = 24;

	public boolean pg_dml = false;
	public int pg_dml_interval = 60;
	public int pg_dml_limit = 50;

	public String slave_ip = "";

	public boolean metalock = false;
	public boolean rds_kill_query = false;
	public boolean AWR = false;
	public int sqlmon = 0;
	public boolean error_to_event = false;
	public int spsmon = 0;
	public int autoscale = 0;
	public int redis_autoscale = 0;
	public int node_state = 0;

	public String client_encoding = "";
	public String service_ip = "";

	public boolean dop = false;

	public boolean filegroup = true;
	public int filegroup_interval = 60;

	public boolean procedure_stats = true;
	public boolean query_stats = true;
	public int procedure_interval = 1;
	public int query_interval = 1;
	public int procedure_stat_row_limit = 10000;
	public int query_stat_row_limit = 10000;
	public int backup_row_limit = 50;
	public int restore_row_limit = 50;
	public int job_info_row_limit = 50;
	public int job_history_row_limit = 50;


	public boolean mslog = true;
	public int mslog_interval = 1;

	public boolean pg_waitevent = true;
	public boolean pg_clientip = true;
	public boolean pg_horizonxid = false;
	public int xview_min_sec = 0;
	public int indexScan_interval = 1;
	public boolean pg_object = true;
	public int table_bloat_ratio = 50;
	public long table_bloat_bytes = 10*1024*1024;
	public int index_bloat_ratio = 50;
	public long index_bloat_bytes = 10*1024*1024;
	public int autovacuum_list_limit = 50;
	public int old_analyze_list = 10;
	public int pg_object_hour = 5;
	public String yb_custom_db_size = "";
	public String yb_custom_index_size = "";

	public boolean atlas = false;

	public boolean use_oraid = false;
	public boolean ora_info = false;
	public boolean ora_ratio = false;
	public String rac_name = "";

	public int ora_invalid_object_interval = 60;
	public int ora_unusable_index_interval = 1;
	public boolean ora_invalid_object = false;
	public boolean ora_unusable_index = false;
	public boolean ora_hidden_param = false;
	public boolean ora_bind_saving = true;
	public boolean ora_plan_saving = true;
	public boolean plan_include_predicates = true;

	public boolean tablespace_lock = false;

	public boolean v2 = true;
	public boolean ora_v2 = true;
	public boolean telvirel_v2 = true;
	public boolean mssql_v2 = true;

	public int xos_name_set = 0;

	public boolean kic_enabled = false;

	public long process_filter_cputime_limit=1L;

	public boolean _has_process_filer_keyword=false;
	public String process_filter_keyword="";

	/**
	 * Evaluated once at class load from valvadex.home. It defaults to ./logs.
	 */
	private final static String DEFAULT_LOG_ROOT = SystemX.getProperty("valvadex.home", ".") + "/logs";
	/**
	 * Set from the log_root key by apply, falling back to DEFAULT_LOG_ROOT.
	 */
	public String log_root = DEFAULT_LOG_ROOT;

	public int db2_opt = 0;
	public int sap_ase_opt = 2;
	public boolean include_cpu_io = true;

	public int check_suspect_db_interval = 60;


	/**
	 * Constructing an instance starts no thread and reads no file. getKeyValueInfo relies on this
	 * to get a copy that holds only initializer values.
	 */
	Configure() {

	}

	/**
	 * -1 never equals what File.lastModified returns, so the first reload always loads. A missing
	 * file reports 0. The first pass therefore applies defaults, and later passes skip until the
	 * file appears.
	 */
	private long last_load_time = -1;
	/**
	 * reload builds a new PropertyX and replaces this reference; it does not clear and refill the
	 * old one. apply does write a few keys into it directly (db_ip, db_port).
	 */
	public PropertyX property = newPropetryX();
	private boolean running = true;

	/**
	 * Any Throwable from reload is swallowed, so a bad file or a failing apply does not end the
	 * loop. A failed pass is only retried after the file's modification time changes again.
	 */
	public void run() {
		while (running) {
			ThreadUtil.sleep(5000);
			try {
				reload();

			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Cached by getPropertyFile and shared by reload, store, loadText and saveText.
	 */
	File propFile = null;
	String home = ".";

	String conf_path = "";

	/**
	 * The path is recomputed while home is still ".", so a valvadex.home set later is picked up.
	 * valvadex.conf.path, when non-empty, takes precedence over home. The file name comes from
	 * valvadex.config, default valvadex.conf, trimmed.
	 */
	public File getPropertyFile() {
		// Once home holds anything other than ".", the cached File is returned as is. Later
		// changes to valvadex.conf.path or valvadex.config are not seen.
		if (propFile == null || ".".equals(home)) {
			home = SystemX.getProperty("valvadex.home", ".");

			conf_path = SystemX.getProperty("valvadex.conf.path");
			String s = SystemX.getProperty("valvadex.config", "valvadex.conf");

			if (conf_path != null && !conf_path.equals("")) {
				propFile = new File(conf_path, s.trim());
			} else {
				propFile = new File(home, s.trim());
			}
		}
		return propFile;
	}

	/**
	 * Returns false without reading when the modification time is unchanged. last_load_time is
	 * updated before the read, so a read error is logged and not retried until the file changes
	 * again. An unreadable file yields empty properties, and apply then sets every field to its
	 * default.
	 */
	public synchronized boolean reload() {
		File file = getPropertyFile();
		if (file.lastModified() == last_load_time)
			return false;

		last_load_time = file.lastModified();

		Properties temp = new Properties();
		if (file.canRead()) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(file);
				temp.load(in);
			} catch (Exception e) {
				Logger.printStackTrace(e);
			} finally {
				FileUtil.close(in);
			}
		}

		// System property references are resolved here, before any getter sees the values, so
		// apply works only on substituted text.
		temp = ConfigValueUtil.replaceSysProp(temp);

		PropertyX p = newPropetryX();
		p.putAll(temp);
		property = p;

		// apply runs before ConfObserver.run, so observers see the fields already updated for this
		// load.
		apply();
		ConfObserver.run();

		return true;
	}

	/**
	 * Writes the current PropertyX, including any db_ip and db_port values that apply put into it
	 * from sps_ip or the autoscale placeholders. It shares the lock with reload, so the two never
	 * interleave.
	 */
	public synchronized void store() {
		File file = getPropertyFile();
		property.save(file);
	}

	/**
	 * Not synchronized itself; when called from reload it runs under reload's lock. The order of
	 * steps matters in places. The enabled flags are computed before the flags derived from them.
	 * dbms is normalized before the checks that compare it. The db_ip and db_port overrides come
	 * last.
	 */
	public void apply() {
		if (shutdown) {
			return;
		}

		shutdown = getBoolean("shutdown", false);
		// With the enabled key absent, valvadex.enabled decides. shutdown always forces false.
		enabled = (shutdown == false) && getBoolean("enabled", getBoolean("valvadex.enabled", true));

		mini_enabled = getBoolean("mini_enabled", false);

		license = getValue("license", "");
		// These three flags are all forced to false when enabled is false. mini_enabled also turns
		// sql_enabled off.
		transaction_enabled = enabled && getBoolean("transaction_enabled", true);
		sql_enabled = enabled && getBoolean("sql_enabled", true) && (mini_enabled == false);
		stat_enabled = enabled && getBoolean("stat_enabled", true);

		db_param_enabled = getBoolean("db_param_enabled", true);

		// 128 의 배수로 정렬해서 처리
		cypher_level = getInt("cypher_level", 128);
		cypher_level = (cypher_level / 128) * 128;

		trace_sql_normalize_enabled = getBoolean("trace_sql_normalize_enabled", true);

		// The key is split on commas, trimmed, and empty items are dropped by getStringSet.
		// isIgnoreLog then checks ids against this set.
		log_ignore_set = getStringSet("log_ignore_set", null, ",");

		// The default script name depends on the OS: a name containing "Windows" selects the .bat
		// default, and anything else selects the .sh one. An explicit check_log_shell key wins on
		// both.
		if (System.getProperty("os.name").indexOf("Windows") > -1) {
			check_log_shell = getValue("check_log_shell", "checklog.bat");
		} else {
			check_log_shell = getValue("check_log_shell", "checklog.sh");
		}
		check_log_interval = getInt("check_log_interval", 0);

		object_name = getValue("object_name");

		// The host list is split on any of '/', ':' and ','. If nothing usable remains, the list
		// falls back to the single loopback host. getValvadexServerHost later rotates through this
		// array.
		StringLinkedSet set = getStringSet("valvadex.server.host", "203.0.113.1/203.0.113.2", "/:,");
		if (set.size() == 0) {
			valvadex_server_host = new String[] { "127.0.0.1" };
		} else {
			valvadex_server_host = set.getArray();
		}

		valvadex_server_port = getInt("valvadex.server.port", 6600);
		tcp_connection_timeout = getInt("tcp_connection_timeout", 3000);
		tcp_so_timeout = getInt("tcp_so_timeout", 60000);
		net_send_max_bytes = getInt("net_send_max_bytes", 5 * 1024 * 1024);
		net_send_queue1_size = getInt("net_send_queue1_size", 512);
		net_send_queue2_size = getInt("net_send_queue2_size", 1024);

		// Both send queues are kept at a minimum of 10. For example, a configured 4 becomes 10.
		if (net_send_queue1_size < 10)
			net_send_queue1_size = 10;
		if (net_send_queue2_size < 10)
			net_send_queue2_size = 10;

		valvadex_managed_port = getInt("valvadex.managed.port", 8888);

		time_sync_interval_ms = getLong("time_sync_interval_ms", 60 * 60 * 1000);
		log_rotation_enabled = getBoolean("log_rotation_enabled", true);
		log_keep_days = getInt("log_keep_days", 7);

		// A non-zero _counter_interval_force leaves _counter_interval untouched. Otherwise the key
		// is rounded down to a multiple of 5000, and anything below 5000 becomes 5000. For
		// example, 12000 gives 10000, and 4999 gives 0, which is then raised to 5000.
		_counter_interval_force = getInt("_counter_interval_force", 0);
		if (_counter_interval_force == 0) {
			_counter_interval = (getInt("_counter_interval", 5000) / 5000) * 5000;
			if (_counter_interval <= 0)
				_counter_interval = 5000;
		}
		interval_sec = getBoolean("interval_sec", false);
		interval_skip_margin = getInt("interval_skip_margin", 2000);

		encrypt_level = getInt("encrypt_level", 2);

		detect_deadlock_enabled = getBoolean("detect_deadlock_enabled", false);

		text_reset = getInt("text_reset", 0);

		plugin_reload_interval = getInt("plugin_reload_interval", 20000);

		// Floor of 3000 ms. For example, 1000 is raised to 3000.
		if (plugin_reload_interval < 3000)
			plugin_reload_interval = 3000;

		auto_oname_enabled = getBoolean("auto_oname_enabled", false);
		auto_oname_prefix = getValue("auto_oname_prefix", "agent");
		// The field is filled from the key auto_oname_ver, not from a key of its own name.
		auto_oname_reset = getInt("auto_oname_ver", 0);

		sigar_enabled = getBoolean("sigar_enabled", false);
		log_root = getValue("log_root", DEFAULT_LOG_ROOT);

		// This local shadows the field until the assignment below. A dbms value of "redshift" (any
		// case) forces the redshift flag on. Otherwise the redshift key decides.
		String dbms = (getValue("dbms", ""));
		if("redshift".equalsIgnoreCase(dbms)){
			redshift = true;
		}else {
			redshift = getBoolean("redshift",getInt("redshift", 0) ==1);
		}

		ora_v2 = getBoolean("ora_v2", true);
		telvirel_v2 = getBoolean("telvirel_v2", true);
		mssql_v2 = getBoolean("mssql_v2", true);

        // Normalization: edb or postgres, or any redshift setup, becomes "postgresql". maria and
        // mariadb become "mysql". mysql_rds becomes "mysql" and also sets DbInfo.dbRDS to true,
        // which nothing here resets. Other values keep their exact text and case, so "MySQL" stays
        // "MySQL".
        if ("edb".equalsIgnoreCase(dbms)||"postgres".equalsIgnoreCase(dbms)) {
            dbms = "postgresql";
        } else if (redshift) {
            dbms = "postgresql";
        }else if("maria".equalsIgnoreCase(dbms) || "mariadb".equalsIgnoreCase(dbms)) {
			dbms = "mysql";
		} else if("mysql_rds".equalsIgnoreCase(dbms)) {
			DbInfo.dbRDS = true;
			dbms = "mysql";
		}

		this.dbms = dbms;
		db_uid = getValue("db_uid", "1000");

		// Values held by Secret take precedence over the file: a non-empty ip, id or pwd, or a
		// non-zero port. Only when Secret has nothing is the key read. The user and password go
		// through getCipherValue.
		if (Secret.ip.isEmpty()) {
		    db_ip = getValue("db_ip", "");
		} else {
			db_ip = Secret.ip;
		}

		if (Secret.port == 0) {
			db_port = getInt("db_port", 0);
		} else {
			db_port = Secret.port;
		}

		db = getValue("db", "");
		db_ssl = getBoolean("db_ssl", false);

		if (Secret.id.isEmpty()) {
			db_user = getCipherValue("db_user", "");
		} else {
			db_user = Secret.id;
		}

		if (Secret.pwd.isEmpty()) {
			db_pwd = getCipherValue("db_pwd", "");
		} else {
			db_pwd = Secret.pwd;
		}

		cms_uid = getValue("cms_uid", "1001");
		cms_user = getValue("cms_user", "");
		cms_pwd = getValue("cms_pwd","");
		cms_port = getInt("cms_port", 8001);
		cms_token_file = getValue("cms_token_file", "");

		broker	= getValue("broker", "");
		sps_ip	= getValue("sps_ip", "");
		sps_port = getInt("sps_port", 779);

		// A non-empty sps_ip replaces db_ip and db_port in both the fields and the property set,
		// after the Secret check, so it wins over Secret too. store would write these values back
		// to the file.
		if (!"".equals(sps_ip)) {
			property.setProperty("db_ip", sps_ip);
			db_ip = sps_ip;
			property.setProperty("db_port", ""+sps_port);
			db_port = sps_port;
		}

		sps_cluster = getValue("sps_cluster", "");
		sps_interval = getInt("sps_interval", 20);

		plan_uid = getValue("plan_uid", "1002");
		plan_db = getValue("plan_db", "");

		plan_user = getValue("plan_user", "");
		plan_pwd = getValue("plan_pwd", "");

		connect_option = getValue("connect_option", "");

		db_max_conn = getInt("db_max_conn", 2);

		exclude_background = getInt("exclude_background", 3);

		// getOnOff accepts 0/1, on/off and true/false. getBoolean, used elsewhere, is true only
		// for the text "true", in any case.
		include_txnsession = getOnOff("include_txnsession", false);
		long_run_session_sec = getInt("long_run_session_sec", 10);

		// When these keys are absent, the fields become -1 rather than the initializer's 60.
		deadlock_interval = getInt("deadlock_interval", -1);
		innodb_status_interval = getInt("innodb_status_interval", -1);

		tables_hour = getInt("tables_hour", 5);
		object_hour = getInt("object_hour", 5);
		collections_hour = getInt("collections_hour",5);
		tables_min_row = getInt("tables_min_row", 10000);
		tables_min_size = getInt("tables_min_size", 10);
		tables_exclude_sys = getBoolean("tables_exclude_sys", true);

		segments_hour = getInt("segments_hour", 5);

		segments_sys = getValue("segments_sys", "");
		segments_tbl = getValue("segments_tbl", "");
		segments_min_row = getInt("segments_min_row", 50);

		tables_min_size = getInt("tables_min_size", 10);

		segments_exclude_sys = getBoolean("segments_exclude_sys", true);
		segments_exclude_tbl = getBoolean("segments_exclude_tbl", true);
		segments_min_size = getInt("segments_min_size", 10);

		table_filesize = getBoolean("table_filesize", true);

		sqlstat_send_interval = getInt("sqlstat_send_interval", 5);

		statements_interval = getInt("statements_interval", 1);
		statements_hour = getInt("statements_hour", 5);
		statements_min_row = getInt("statements_min_row", 10000);
		statements_row_limit = getInt("statements_row_limit", 5000);

		// getOnOff2 maps "on" or "true" to 1 and "off" or "false" to 0. Otherwise it takes the
		// number as written, so "2" gives 2. Anything else falls back to 1.
		tablespace = getOnOff2("tablespace", 1);
		tablespace_split = getBoolean("tablespace_split", false);
		collections = getBoolean("collections", true);
		tables = getBoolean("tables", true);
		segments = getBoolean("segments", true);
		// The comparison is exact and case-sensitive. After normalization, maria and mysql_rds
		// match, so statements defaults to off for them. "MySQL" written as is does not match and
		// keeps the true default.
		if(dbms.equals("mysql")) {
			statements = getBoolean("statements", false);
		} else {
			statements = getBoolean("statements", true);
		}
		myStatements = getBoolean("myStatements", false);

		replication_name = getValue("replication_name", "");
		rac_name = getValue("rac_name", "");

		// A non-empty rac_name replaces whatever replication_name was read just above.
		if(!rac_name.isEmpty())
			replication_name = rac_name;

		cluster_name =	getValue("cluster_name","");

		v2 = getOnOff("v2", true);
		// The default is 2 for redis or mongodb (any case) and 0 for every other dbms. An explicit
		// xos_name_set key overrides both.
		if(dbms.equalsIgnoreCase("redis") || dbms.equalsIgnoreCase("mongodb")) {
			xos_name_set = getInt("xos_name_set", 2);
		} else {
			xos_name_set = getInt("xos_name_set", 0);
		}
		sql_fulltext = getOnOff("sql_fulltext", true);

		sesstat = getOnOff("sesstat", true);
		sesstat_temptable = getOnOff("sesstat_temptable", false);
		sesstat_split = getBoolean("sesstat_split", false);
		sesstat_split_limit = getLong("sesstat_split_limit", 2700);
		use_tbstat = getOnOff("use_tbstat", false);

		use_sess_status = getOnOff("use_sess_status", false);
		skip_valvadex_session = getOnOff("skip_valvadex_session", false);
		limit_active_session = getInt("limit_active_session", 0);
		limit_active_session_order = getOnOff("limit_active_session_order", true);
		skip_repl_session = getInt("skip_repl_session", 1);
		skip_sys_session = getInt("skip_sys_session", 1);

		skip_command = getValue("skip_command", "");
		skip_user = getValue("skip_user", "");
		skip_db = getValue("skip_db", "postgres,edb,system_platform");
		skip_schema = getValue("skip_schema", "pg_catalog,sys,information_schema,pg_toast");

		variables_metric = getValue("variables_metric", "");
		save_literal_param = getOnOff("save_literal_param", true);
		lock_update = getBoolean("lock_update", false);

		aws_region = getValue("aws_region", "");
		aws_access_key = getValue("aws_access_key", "");
		aws_secret_key = getValue("aws_secret_key","");
		aws_arn = getValue("aws_arn", "");
		rds_instance = getValue("rds_instance", "");
		rds_driver = getBoolean("isRDS", false);

		cloud_watch = getOnOff("cloud_watch", false);
		cloud_watch_instance = getValue("cloud_watch_instance", "");
		cloud_watch_interval = getInt("cloud_watch_interval", 60);
		cloud_watch_metrics = getValue("cloud_watch_metrics", "");
		use_oa = getInt("use_oa", -1);

		query_timeout = getInt("query_timeout", 12);
		connect_timeout = getInt("connect_timeout", 15);
		socket_timeout = getInt("socket_timeout", 25);
		query_timeout_cnt = getInt("query_timeout_cnt", 3);
		query_timeout_sleep = getInt("query_timeout_sleep", 10);

		multi_db_stat = getOnOff("multi_db_stat", true);
		conn_life_time = getInt("conn_life_time", 40000);
		conn_life_count = getInt("conn_life_count", 50000);
		conn_fail_count = getInt("conn_fail_count", 15);

		http_conn_life_time = getInt("http_conn_life_time", 300) * 1000;
		http_conn_life_count = getInt("http_conn_life_count", 200);

		tablespace_interval = getInt("tablespace_interval", 60);

		ora_invalid_object_interval = getInt("ora_invalid_object_interval", 60);
		ora_unusable_index_interval = getInt("ora_unusable_index_interval", 1);

		ora_invalid_object = getOnOff("ora_invalid_object", false);
		ora_unusable_index = getOnOff("ora_unusable_index", false);
		ora_hidden_param = getOnOff("ora_hidden_param", false);
		ora_bind_saving = getOnOff("ora_bind_saving", true);
		ora_plan_saving = getOnOff("ora_plan_saving", true);
		plan_include_predicates = getOnOff("plan_include_predicates", true);
		tablespace_lock = getOnOff("tablespace_lock", false);

		xos = getValue("xos", "0");
		xos_port = getInt("xos_port", 3002);
		xos_cpu_iowait = getOnOff("xos_cpu_iowait", true);
		xos_mem_buffcache = getOnOff("xos_mem_buffcache", false);

		xos_opt = getInt("xos_opt", 1);

		xos_tcp = getOnOff("xos_tcp", false);
		xos_dbip = getOnOff("xos_dbip", false);

		// xos_tcp is on if any of xos_tcp, xcub_tcp or use_tcp is on, checked in that order. A
		// later key is only read while the result is still off.
		if(!xos_tcp) {
			xos_tcp = getOnOff("xcub_tcp", false);
		}

		if(!xos_tcp) {
			xos_tcp = getOnOff("use_tcp", false);
		}

		xcub = getValue("xcub", "0");
		xcub_port = getInt("xcub_port", 3002);

		// fileview always starts with the current agent log file and valvadex.conf, and any
		// configured entries follow them.
		if(getValue("fileview", "").isEmpty()) {
			// ConfLog.apply(this) runs only at the end of apply, so the log_root and log_name used
			// here are the values ConfLog held before this pass.
			fileview = ConfLog.log_root + "/" + ConfLog.log_name + ".log,valvadex.conf";
		} else {
			fileview = ConfLog.log_root + "/" + ConfLog.log_name + ".log,valvadex.conf," + getValue("fileview", "");
		}
		agent_inside_dbserver_enabled = getBoolean("agent_inside_dbserver_enabled", false);

		// Reading database log files also requires agent_inside_dbserver_enabled. With that off,
		// the dblog_enabled key is ignored.
		dblog_enabled = agent_inside_dbserver_enabled && getBoolean("dblog_enabled", true);
		dblog_check_interval = getLong("dblog_check_interval", 2000);
		// The default here is 4, not the initializer's 8, and the value is kept at 1 or more.
		dblog_read_count = getInt("dblog_read_count", 4);

		if (dblog_read_count < 1)
			dblog_read_count = 1;

		dblog_buffer_size = getInt("dblog_buffer_size", 256 * 1024);

		dblog_files = getStringSet("dblog_files", "", ",");

		// Adds the file, file1 … file9 keys in order and stops at the first empty one. With file
		// and file1 set, file2 absent and file3 set, file3 is never read.
		for (int i = 0; i < 10; i++) {
			boolean ok = putFile(dblog_files, getValue(i == 0 ? "file" : "file" + i));
			if (ok == false)
				break;
		}

		sql_id_cache_max = getInt("sql_id_cache_max", 5000);

		ora_opt = getInt("ora_opt", 6);
		my_opt = getInt("my_opt", 0);
		tib_opt = getInt("tib_opt", 2);
		pg_opt = getInt("pg_opt", 0);
		alti_opt = getInt("alti_opt", 0);
		sps_opt = getInt("sps_opt", 1);
		lock = getOnOff("lock", true);
		mysql8 = getBoolean("mysql8", false);
		slow_query_log =	getValue("slow_query_log", "def");
		slow_query_interval = getInt("slow_query_interval", 60);

		idle_as_active = getInt("idle_as_active", 1);

		active_session = getBoolean("active_session", true);
		index_scan = getBoolean("index_scan", true);
		wal_count = getBoolean("wal_count", true);
		frozenxid = getBoolean("frozenxid", true);
		conflict = getBoolean("conflict", true);
		idle_trx = getBoolean("idle_trx", true);
		cache = getBoolean("cache", false);
		collect_variables_metric = getBoolean("collect_variables_metric", false);
		trx_rseg_history_len = getBoolean("trx_rseg_history_len", false);
		active_transactions = getBoolean("active_transactions", false);
		mysql8_lock_status = getBoolean("mysql8_lock_status", true);

		deadtuple = getBoolean("deadtuple", false);
		deadtuple_interval = getInt("deadtuple_interval", 24);

		pg_dml = getBoolean("pg_dml", false);
		pg_dml_interval = getInt("pg_dml_interval", 60);
		pg_dml_limit = getInt("pg_dml_limit", 50);

		slave_ip = getValue("slave_ip", "");

		metalock = getOnOff("metalock", false);

		rds_kill_query = getOnOff("rds_kill_query", false);
		AWR = getOnOff("AWR", false);
		sqlmon = getInt("sqlmon",0);
		error_to_event = getBoolean("error_to_event", false);
		spsmon = getInt("spsmon", 0);
		autoscale = getInt("autoscale", 0);
		// With autoscale at 1, an empty db_ip or a zero db_port is replaced by a placeholder host
		// or port 1. The placeholder is written into the property set too, so a later store would
		// save it.
		if (autoscale == 1) {
			if (db_ip.isEmpty()) {
				db_ip = "1.1.1.1";
				property.setProperty("db_ip", db_ip);
			}
			if (db_port == 0) {
				db_port = 1;
				property.setProperty("db_port", "" + db_port);
			}
		}
		redis_autoscale = getInt("redis_autoscale", 0);
		node_state = getInt("node_state", 0);

		client_encoding =	getValue("client_encoding", "");
		service_ip = getValue("service_ip", "");
		debug = getInt("debug", 0);
		debug_sql = getOnOff("debug_sql", false);
		logger_time = getInt("logger_time", 10);
		dbx_log_path = getValue("dbx_log_path", DEFAULT_LOG_ROOT);
		kic_enabled = getBoolean("kic_enabled", false);

		dop = getBoolean("dop", false);
		filegroup = getBoolean("filegroup", true);
		filegroup_interval = getInt("filegroup_interval", 60);

		procedure_stats = getBoolean("procedure_stats", true);
		query_stats = getBoolean("query_stats", true);
		procedure_interval = getInt("procedure_interval", 1);
		query_interval = getInt("query_interval", 1);
		procedure_stat_row_limit = getInt("procedure_stat_row_limit", 10000);
		query_stat_row_limit = getInt("query_stat_row_limit", 10000);
		backup_row_limit = getInt("backup_row_limit", 50);
		restore_row_limit = getInt("restore_row_limit", 50);
		job_info_row_limit = getInt("job_info_row_limit", 50);
		job_history_row_limit = getInt("job_history_row_limit", 50);

		mslog = getBoolean("mslog", true);
        mslog_interval = getInt("mslog_interval", 1);

		pg_waitevent = getBoolean("pg_waitevent", true);
		pg_clientip = getBoolean("pg_clientip", true);
		pg_horizonxid = getBoolean("pg_horizonxid", false);
		xview_min_sec = getInt("xview_min_sec", 0);
		indexScan_interval = getInt("indexScan_interval", 1);

		pg_object = getBoolean("pg_object", true);

		table_bloat_ratio = getInt("table_bloat_ratio", 50);
		table_bloat_bytes = getLong("table_bloat_bytes", 10*1024*1024);
		index_bloat_ratio = getInt("index_bloat_ratio", 50);
		index_bloat_bytes = getLong("index_bloat_bytes", 10*1024*1024);
		autovacuum_list_limit = getInt("autovacuum_list_limit", 50);
		old_analyze_list = getInt("old_analyze_list", 10);

		pg_object_hour = getInt("pg_object_hour", 5);

		yb_custom_db_size = getValue("yb_custom_db_size", "");
		yb_custom_index_size = getValue("yb_custom_index_size", "");

		atlas = getBoolean("atlas", false);

		use_oraid = getOnOff("use_oraid", false);
		ora_info = getBoolean("ora_info", false);
		ora_ratio = getBoolean("ora_ratio", false);

		db2_opt = getInt("db2_opt", 0);
		sap_ase_opt = getInt("sap_ase_opt", 2);
		include_cpu_io = getOnOff("include_cpu_io", true);
		check_suspect_db_interval = getInt("check_suspect_db_interval",60);

		String valvadex_name = getValue("valvadex.name","");
		// An autoscale setup without valvadex.name gets the name AutoScale. The system property is
		// only set, never cleared, when the name is later removed.
		if(autoscale == 1 && valvadex_name.isEmpty()) {
			valvadex_name = "AutoScale";
		}
		if(!valvadex_name.isEmpty()) {
			SystemX.setProperty("valvadex.name",valvadex_name);

			// Printed to standard output on every apply pass that ends with a name.
			System.out.println("valvadex.name : " + valvadex_name);
		}

		process_filter_cputime_limit = getLong("process_filter_cputime_limit",1L);
		process_filter_keyword = getValue("process_filter_keyword","");
		// Precomputed so that the filter can test a boolean rather than the string on each use.
		_has_process_filer_keyword = StringUtil.isNotEmpty(process_filter_keyword);

		ConfLog.apply(this);
		// Set last, after ConfLog.apply, so waitForInit returns only once the whole pass has
		// finished. If apply throws earlier, the flag stays false until a later reload completes.
		CONFIG_INITED = true;
	}

	/**
	 * Returns false for a null or empty name; the file-key loop in apply uses this to stop.
	 */
	private boolean putFile(StringLinkedSet fileSet, String fname) {
		if (StringUtil.isNotEmpty(fname)) {
			fileSet.put(fname);
			return true;
		} else
			return false;
	}

	/**
	 * Rewrites each element of the given array in place; a null element throws
	 * NullPointerException.
	 */
	private void replace(String[] values, char oldChar, char newChar) {
		for (int i = 0; i < values.length; i++) {
			values[i] = values[i].replace(oldChar, newChar);
		}
	}

	/**
	 * Polls every 100 ms with no timeout. Interrupts are swallowed and the loop continues, so this
	 * returns only after some apply pass has completed.
	 */
	public void waitForInit() {
		while (CONFIG_INITED == false) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}

		}
	}

	public boolean isIgnoreLog(String id) {
		return log_ignore_set.contains(id);
	}

	/**
	 * Each token is trimmed and empty ones are dropped. For example, "a, ,b" gives a set holding
	 * "a" and "b". When the tokenizer returns null, the result is an empty set.
	 */
	public StringLinkedSet getStringSet(String key, String defaultValue, String deli) {
		StringLinkedSet set = new StringLinkedSet();
		String[] vv = StringUtil.tokenizer(getValue(key, defaultValue), deli);
		if (vv == null)
			return set;
		for (String x : vv) {
			x = StringUtil.trimToEmpty(x);
			if (x.length() > 0) {
				set.put(x);
			}
		}
		return set;
	}

	/**
	 * Matching is exact and case-sensitive on the trimmed value. "ON", "yes" or "2" all return
	 * def, as does an absent key.
	 */
	public boolean getOnOff(String key, boolean def) {
		String v = getValue(key);
		if (v == null)
			return def;
		if (v.equals("0") || v.equals("off") || v.equals("false"))
			return false;
		if (v.equals("1") || v.equals("on") || v.equals("true"))
			return true;

		return def;
	}

	/**
	 * Words are checked before numbers. "off" gives 0, "on" gives 1, "3" gives 3, and "x" gives
	 * def.
	 */
	public int getOnOff2(String key, int def) {
		String v = getValue(key);
		if (v == null)
			return def;
		if (v.equals("false") || v.equals("off"))
			return 0;
		if (v.equals("true") || v.equals("on"))
			return 1;
		try {
			if (v == null) {
				return def;
			}
			return Integer.parseInt(v);
		} catch (Exception e) {
		}
		return def;
	}

	/**
	 * Values are trimmed before any parsing, because Properties.load keeps trailing spaces; "6600
	 * " then parses as 6600.
	 */
	public String getValue(String key) {
		return StringUtil.trim(property.getProperty(key));
	}

	/**
	 * The default passes through the same trim as a stored value.
	 */
	public String getValue(String key, String def) {
		return StringUtil.trim(property.getProperty(key, def));
	}

	/**
	 * The value is read through PropertyX.getCipherValue. When it returns null, def is returned as
	 * given, without trimming.
	 */
	public String getCipherValue(String key, String def) {
		String v = property.getCipherValue(key);
		if (v == null)
			return def;
		return StringUtil.trim(v);
	}

	/**
	 * Takes only the first character of the trimmed value. For example, "yes" gives 'y', and an
	 * absent or empty value gives def.
	 */
	public char getChar(String key, char def) {
		String s = StringUtil.trim(property.getProperty(key));
		return s == null || s.length() == 0 ? def : s.charAt(0);
	}

	/**
	 * Any value that does not parse gives def. This covers "5s" and values beyond the int range
	 * such as 3000000000.
	 */
	public int getInt(String key, int def) {
		try {
			String v = getValue(key);
			if (v == null) {
				return def;
			}
			return Integer.parseInt(v);
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * Both the parsed value and the fallback are raised to min. For example, value 5 with min 10
	 * gives 10, and an unparsable value gives max(def, min).
	 */
	public int getInt(String key, int def, int min) {
		try {
			String v = getValue(key);
			if (v != null) {
				return Math.max(Integer.parseInt(v), min);
			}
		} catch (Exception e) {
			// do nothing
		}
		return Math.max(def, min);
	}

	/**
	 * Bad tokens are skipped one by one rather than failing the whole set. For example, "1,x,3"
	 * gives {1, 3}.
	 */
	private IntSet getIntSet(String key, String defaultValue, String deli) {
		IntSet set = new IntSet();
		String[] vv = StringUtil.tokenizer(getValue(key, defaultValue), deli);
		if (vv == null)
			return set;

		for (String x : vv) {
			try {
				set.put(Integer.parseInt(StringUtil.trimToEmpty(x)));
			} catch (Exception e) {
			}
		}
		return set;
	}

	public long getLong(String key, long def) {
		try {
			String v = getValue(key);
			if (v == null) {
				return def;
			}
			return Long.parseLong(v);
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * Boolean.parseBoolean does not throw; it returns true only for "true", in any case. So "1" or
	 * "on" give false here, unlike getOnOff.
	 */
	public boolean getBoolean(String key, boolean def) {
		try {
			String v = getValue(key);
			if (v == null) {
				return def;
			}
			return Boolean.parseBoolean(v);
		} catch (Exception e) {
			return def;
		}

	}

	/**
	 * Decodes the file with the platform default charset. Returns null if the file cannot be
	 * opened or read.
	 */
	public String loadText() {
		File file = getPropertyFile();
		InputStream fin = null;
		try {
			fin = new FileInputStream(file);
			byte[] buff = FileUtil.readAll(fin);
			return new String(buff);

		} catch (Exception e) {
		} finally {
			FileUtil.close(fin);
		}
		return null;
	}

	/**
	 * Replaces the file's whole content using the platform default charset, and returns false on
	 * any exception. The fields are not updated here; the next reload picks up the change through
	 * the new modification time.
	 */
	public boolean saveText(String text) {
		File file = getPropertyFile();
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(text.getBytes());
			return true;
		} catch (Exception e) {
		} finally {
			FileUtil.close(out);
		}
		return false;
	}

	/**
	 * Names listed here are left out of getKeyValueInfo. "property" is the PropertyX field, not a
	 * setting.
	 */
	private static HashSet<String> ignoreSet = new HashSet<String>();
	static {
		ignoreSet.add("property");
	}

	/**
	 * Returns three parallel lists in which index i of key, value and default describe the same
	 * setting, in the key order of the default map. Defaults come from a fresh instance that has
	 * never run apply, so they are initializer values, not the defaults passed to the getters.
	 */
	public MapValue getKeyValueInfo() {
		StringKeyLinkedMap<Object> defMap = ConfigValueUtil.getConfigDefault(new Configure());
		StringKeyLinkedMap<Object> curMap = ConfigValueUtil.getConfigDefault(this);
		MapValue m = new MapValue();

		ListValue nameList = m.newList("key");
		ListValue valueList = m.newList("value");
		ListValue defList = m.newList("default");

		StringEnumer enu = defMap.keys();
		while (enu.hasMoreElements()) {
			String key = enu.nextString();
			if (ignoreSet.contains(key))
				continue;
			nameList.add(key);
			valueList.add(ConfigValueUtil.toValue(curMap.get(key)));
			defList.add(ConfigValueUtil.toValue(defMap.get(key)));
		}
		return m;
	}



	/**
	 * Seeded from the clock (0–999) so that separate processes tend to start at different
	 * positions in the host list.
	 */
	private int inx = (int) (System.currentTimeMillis() % 1000);

	/**
	 * Round robin over the host array. With inx at 7 and two hosts, (7 + 1) % 2 = 0 gives
	 * hosts[0], and the next call gives hosts[1]. The array reference is read once into a local,
	 * so an apply that swaps in a new array does not change its length mid-call.
	 */
	public String getValvadexServerHost() {
		String[] hosts = valvadex_server_host;

		if (hosts == null || hosts.length == 0) {
			return "127.0.0.1";
		}
		try {
			inx = (inx + 1) % hosts.length;
			return hosts[inx];
		} catch (Exception e) {
			return hosts[0];
		}

	}

	/**
	 * Every PropertyX here is created with the local host name from SysJMX, both at field
	 * initialization and on each reload.
	 */
	public static PropertyX newPropetryX() {
		return new PropertyX(SysJMX.getHostName());
	}


	public static void main(String[] args) {


	}

}
