/*
 * Gathers session rows, each an IntMapValue, in lists keyed by database name, and sends them after
 * the common pack fields. Producers call add once per row, and get and getDBNames read the lists
 * back. write and read carry the same structure: a list count, then for each database its name,
 * its row count and its rows. Each nested key class registers names with its own private key list
 * and can pass that list to an H3 handler through send. MyCommand separately turns command names
 * into small byte codes.
 */
package valvadex.lang.pack.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.H3;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.PackEnum;
import valvadex.lang.value.IntMapValue;

/**
 * The active sessions of one cycle, one row per session, in a list per database name.
 */
public class DbActiveSessionPack extends AbstractPack {
	/**
	 * Registers 26 names in its own key list. The same pattern repeats, field for field, in each
	 * nested key class below.
	 */
	public static class Pg {
		/**
		 * In each nested class the key list comes first among the fields. Static initialisers run
		 * top to bottom, so moving this line below a constant would make that constant's keys.add
		 * run on null and fail class loading with ExceptionInInitializerError.
		 */
		private static final KeyList keys = new KeyList();
		/**
		 * The adds run in declaration order, so inserting, removing or moving a line changes the
		 * order in which keys.add sees every name after it.
		 */
		public static final int application_name = keys.add("application_name");
		public static final int backend_start = keys.add("backend_start");
		public static final int backend_type = keys.add("backend_type");
		public static final int backend_xid = keys.add("backend_xid");
		public static final int backend_xmin = keys.add("backend_xmin");
		public static final int client_addr = keys.add("client_addr");
		public static final int client_hostname = keys.add("client_hostname");
		public static final int client_port = keys.add("client_port");
		public static final int cpu_xos = keys.add("cpu_xos");
		public static final int datname = keys.add("datname");
		public static final int ioread_xos = keys.add("ioread_xos");
		public static final int iowrite_xos = keys.add("iowrite_xos");
		public static final int pid = keys.add("pid");
		public static final int pss_xos = keys.add("pss_xos");
		public static final int query_hash = keys.add("query_hash");
		public static final int query_id = keys.add("query_id");
		public static final int query_param = keys.add("query_param");
		public static final int query_start = keys.add("query_start");
		public static final int rss_xos = keys.add("rss_xos");
		public static final int runtime = keys.add("runtime");
		public static final int state = keys.add("state");
		public static final int state_change = keys.add("state_change");
		public static final int usename = keys.add("usename");
		public static final int wait_event = keys.add("wait_event");
		public static final int wait_event_type = keys.add("wait_event_type");
		public static final int xact_start = keys.add("xact_start");

		/**
		 * Hands h to this class's key list, whose send supplies the Integer and the two Strings.
		 * Each nested class's send covers only its own list.
		 */
		public static void send(H3<Integer, String, String> h) {
			keys.send(h);
		}
	}

	/**
	 * Registers 24 names. A name that also appears in another nested class, such as state, is a
	 * separate add to a separate list, so nothing here makes their ints agree.
	 */
	public static class Mysql {
		private static final KeyList keys = new KeyList();
		public static final int command = keys.add("command");
		public static final int connection_type = keys.add("connection_type");
		public static final int cpu_xos = keys.add("cpu_xos");
		public static final int db = keys.add("db");
		public static final int examined_rows = keys.add("examined_rows");
		public static final int host = keys.add("host");
		public static final int id = keys.add("id");
		public static final int max_memory_used = keys.add("max_memory_used");
		public static final int max_stage = keys.add("max_stage");
		public static final int memory_used = keys.add("memory_used");
		public static final int name = keys.add("name");
		public static final int os_id = keys.add("os_id");
		public static final int progress = keys.add("progress");
		public static final int query_hash = keys.add("query_hash");
		public static final int query_id = keys.add("query_id");
		public static final int query_param = keys.add("query_param");
		public static final int stage = keys.add("stage");
		public static final int state = keys.add("state");
		public static final int thread_id = keys.add("thread_id");
		public static final int tid = keys.add("tid");
		public static final int time = keys.add("time");
		/**
		 * The only add in this class that passes a second string; what is done with it is decided
		 * by KeyList.
		 */
		public static final int time_ms = keys.add("time_ms", "ms");
		public static final int type = keys.add("type");
		public static final int user = keys.add("user");

		/**
		 * Same delegation as the other send methods, limited to this class's 24 names.
		 */
		public static void send(H3<Integer, String, String> h) {
			keys.send(h);
		}
	}

	/**
	 * The largest key set here, with 95 names, including paired statN and statN_sigma names for N
	 * from 1 to 8.
	 */
	public static class Oracle {
		private static final KeyList keys = new KeyList();
		public static final int action = keys.add("action");
		public static final int blocking_instance = keys.add("blocking_instance");
		public static final int blocking_session = keys.add("blocking_session");
		public static final int blocking_session_status = keys.add("blocking_session_status");
		public static final int client_identifier = keys.add("client_identifier");
		public static final int client_info = keys.add("client_info");
		public static final int command = keys.add("command");
		public static final int con_id = keys.add("con_id");
		public static final int cpu_usage = keys.add("cpu_usage");
		public static final int cpu_used = keys.add("cpu_used");
		public static final int cpu_xos = keys.add("cpu_xos");
		public static final int db = keys.add("db");
		public static final int event = keys.add("event");
		public static final int event_no = keys.add("event_no");
		public static final int final_blocking_instance = keys.add("final_blocking_instance");
		public static final int final_blocking_session = keys.add("final_blocking_session");
		public static final int final_blocking_session_status = keys.add("final_blocking_session_status");
		public static final int ioread_xos = keys.add("ioread_xos");
		public static final int iowrite_xos = keys.add("iowrite_xos");
		public static final int last_call_et = keys.add("last_call_et");
		public static final int lockwait = keys.add("lockwait");
		public static final int logon_time = keys.add("logon_time");
		public static final int machine = keys.add("machine");
		public static final int module = keys.add("module");
		public static final int osuser = keys.add("osuser");
		public static final int p1 = keys.add("p1");
		public static final int p2 = keys.add("p2");
		public static final int p3 = keys.add("p3");
		public static final int pddl_status = keys.add("pddl_status");
		public static final int pdml_status = keys.add("pdml_status");
		public static final int plsql_entry_object_id = keys.add("plsql_entry_object_id");
		public static final int plsql_entry_subprogram_id = keys.add("plsql_entry_subprogram_id");
		public static final int plsql_object_id = keys.add("plsql_object_id");
		public static final int plsql_subprogram_id = keys.add("plsql_subprogram_id");
		public static final int port = keys.add("port");
		public static final int pq_status = keys.add("pq_status");
		public static final int prev_child_number = keys.add("prev_child_number");
		public static final int prev_exec_id = keys.add("prev_exec_id");
		public static final int prev_exec_start = keys.add("prev_exec_start");
		public static final int prev_hash_value = keys.add("prev_hash_value");
		public static final int prev_sql_addr = keys.add("prev_sql_addr");
		public static final int prev_sql_hash = keys.add("prev_sql_hash");
		public static final int prev_sql_id = keys.add("prev_sql_id");
		public static final int prev_sql_param = keys.add("prev_sql_param");
		public static final int process = keys.add("process");
		public static final int program = keys.add("program");
		public static final int pss_xos = keys.add("pss_xos");
		public static final int row_wait_block = keys.add("row_wait_block");
		public static final int row_wait_file = keys.add("row_wait_file");
		public static final int row_wait_obj = keys.add("row_wait_obj");
		public static final int row_wait_row = keys.add("row_wait_row");
		public static final int rss_xos = keys.add("rss_xos");
		public static final int saddr = keys.add("saddr");
		public static final int schemaname = keys.add("schemaname");
		public static final int seconds_in_wait = keys.add("seconds_in_wait");
		public static final int seq = keys.add("seq");
		public static final int serial = keys.add("serial");
		public static final int service_name = keys.add("service_name");
		public static final int sid = keys.add("sid");
		public static final int spid = keys.add("spid");
		public static final int sql_address = keys.add("sql_address");
		public static final int sql_child_number = keys.add("sql_child_number");
		public static final int sql_exec_id = keys.add("sql_exec_id");
		public static final int sql_exec_start = keys.add("sql_exec_start");
		public static final int sql_hash = keys.add("sql_hash");
		public static final int sql_hash_value = keys.add("sql_hash_value");
		public static final int sql_id = keys.add("sql_id");
		public static final int sql_param = keys.add("sql_param");
		/**
		 * Each statN is added right before its statN_sigma, so the pairs reach keys.add together.
		 */
		public static final int stat1 = keys.add("stat1");
		public static final int stat1_sigma = keys.add("stat1_sigma");
		public static final int stat2 = keys.add("stat2");
		public static final int stat2_sigma = keys.add("stat2_sigma");
		public static final int stat3 = keys.add("stat3");
		public static final int stat3_sigma = keys.add("stat3_sigma");
		public static final int stat4 = keys.add("stat4");
		public static final int stat4_sigma = keys.add("stat4_sigma");
		public static final int stat5 = keys.add("stat5");
		public static final int stat5_sigma = keys.add("stat5_sigma");
		public static final int stat6 = keys.add("stat6");
		public static final int stat6_sigma = keys.add("stat6_sigma");
		public static final int stat7 = keys.add("stat7");
		public static final int stat7_sigma = keys.add("stat7_sigma");
		public static final int stat8 = keys.add("stat8");
		public static final int stat8_sigma = keys.add("stat8_sigma");
		public static final int state = keys.add("state");
		public static final int status = keys.add("status");
		public static final int taddr = keys.add("taddr");
		public static final int terminal = keys.add("terminal");
		public static final int type = keys.add("type");
		public static final int undo_blk = keys.add("undo_blk");
		public static final int undo_rec = keys.add("undo_rec");
		public static final int undo_segid = keys.add("undo_segid");
		public static final int username = keys.add("username");
		public static final int wait_class = keys.add("wait_class");
		public static final int wait_time = keys.add("wait_time");

		/**
		 * Passes h over all 95 names of this class only.
		 */
		public static void send(H3<Integer, String, String> h) {
			keys.send(h);
		}
	}

	/**
	 * Registers 37 names; cpu_time, logical_reads, reads and writes each have a _sigma partner
	 * added right after them.
	 */
	public static class Mssql {
		private static final KeyList keys = new KeyList();
		public static final int application = keys.add("application");
		public static final int blocking_session_id = keys.add("blocking_session_id");
		public static final int client = keys.add("client");
		public static final int command = keys.add("command");
		public static final int completion_time = keys.add("completion_time");
		public static final int cpu_time = keys.add("cpu_time");
		public static final int cpu_time_sigma = keys.add("cpu_time_sigma");
		public static final int cpu_usage = keys.add("cpu_usage");
		public static final int db = keys.add("db");
		public static final int dop = keys.add("dop");
		public static final int elapsed_time = keys.add("elapsed_time");
		public static final int granted_query_memory = keys.add("granted_query_memory");
		public static final int host = keys.add("host");
		public static final int id = keys.add("id");
		public static final int isolation = keys.add("isolation");
		public static final int last_request_start_time = keys.add("last_request_start_time");
		public static final int last_wait_type = keys.add("last_wait_type");
		public static final int logical_reads = keys.add("logical_reads");
		public static final int logical_reads_sigma = keys.add("logical_reads_sigma");
		public static final int login_time = keys.add("login_time");
		public static final int memory_usage = keys.add("memory_usage");
		public static final int object = keys.add("object");
		public static final int objectid = keys.add("objectid");
		public static final int percent_complete = keys.add("percent_complete");
		public static final int plan_handle = keys.add("plan_handle");
		public static final int reads = keys.add("reads");
		public static final int reads_sigma = keys.add("reads_sigma");
		public static final int row_count = keys.add("row_count");
		public static final int sql_hash = keys.add("sql_hash");
		public static final int sql_param = keys.add("sql_param");
		public static final int status = keys.add("status");
		public static final int user = keys.add("user");
		public static final int wait_resource = keys.add("wait_resource");
		public static final int wait_time = keys.add("wait_time");
		public static final int wait_type = keys.add("wait_type");
		public static final int writes = keys.add("writes");
		public static final int writes_sigma = keys.add("writes_sigma");

		/**
		 * Passes h over this class's 37 names.
		 */
		public static void send(H3<Integer, String, String> h) {
			keys.send(h);
		}
	}

	/**
	 * Registers 69 names, with statN and statN_sigma pairs for N from 1 to 6.
	 */
	public static class Tibero {
		private static final KeyList keys = new KeyList();
		public static final int action = keys.add("action");
		public static final int client_identifier = keys.add("client_identifier");
		public static final int client_info = keys.add("client_info");
		public static final int client_pid = keys.add("client_pid");
		public static final int command = keys.add("command");
		public static final int consumed_cpu_time = keys.add("consumed_cpu_time");
		public static final int consumer_group = keys.add("consumer_group");
		public static final int cpu_xos = keys.add("cpu_xos");
		public static final int cpuusage = keys.add("cpuusage");
		public static final int event_name = keys.add("event_name");
		public static final int id1 = keys.add("id1");
		public static final int id2 = keys.add("id2");
		public static final int ioread_xos = keys.add("ioread_xos");
		public static final int iowrite_xos = keys.add("iowrite_xos");
		public static final int ipaddr = keys.add("ipaddr");
		public static final int logon_time = keys.add("logon_time");
		public static final int machine = keys.add("machine");
		public static final int module = keys.add("module");
		public static final int os_thr_id = keys.add("os_thr_id");
		public static final int osuser = keys.add("osuser");
		public static final int pddl_status = keys.add("pddl_status");
		public static final int pdml_enabled = keys.add("pdml_enabled");
		public static final int pdml_status = keys.add("pdml_status");
		public static final int pga_used_mem = keys.add("pga_used_mem");
		public static final int pid = keys.add("pid");
		public static final int pq_status = keys.add("pq_status");
		public static final int prev_sql_hash = keys.add("prev_sql_hash");
		public static final int prev_sql_id = keys.add("prev_sql_id");
		public static final int prev_sql_param = keys.add("prev_sql_param");
		public static final int prog_name = keys.add("prog_name");
		public static final int pss_xos = keys.add("pss_xos");
		public static final int row_wait_block_no = keys.add("row_wait_block_no");
		public static final int row_wait_file_no = keys.add("row_wait_file_no");
		public static final int row_wait_obj_id = keys.add("row_wait_obj_id");
		public static final int row_wait_row_no = keys.add("row_wait_row_no");
		public static final int rss_xos = keys.add("rss_xos");
		public static final int schemaname = keys.add("schemaname");
		public static final int seq = keys.add("seq");
		public static final int serial = keys.add("serial");
		public static final int sid = keys.add("sid");
		public static final int sql_et = keys.add("sql_et");
		public static final int sql_hash = keys.add("sql_hash");
		public static final int sql_id = keys.add("sql_id");
		public static final int sql_param = keys.add("sql_param");
		public static final int sql_trace = keys.add("sql_trace");
		public static final int stat1 = keys.add("stat1");
		public static final int stat1_sigma = keys.add("stat1_sigma");
		public static final int stat2 = keys.add("stat2");
		public static final int stat2_sigma = keys.add("stat2_sigma");
		public static final int stat3 = keys.add("stat3");
		public static final int stat3_sigma = keys.add("stat3_sigma");
		public static final int stat4 = keys.add("stat4");
		public static final int stat4_sigma = keys.add("stat4_sigma");
		public static final int stat5 = keys.add("stat5");
		public static final int stat5_sigma = keys.add("stat5_sigma");
		public static final int stat6 = keys.add("stat6");
		public static final int stat6_sigma = keys.add("stat6_sigma");
		public static final int state = keys.add("state");
		public static final int status = keys.add("status");
		public static final int terminal = keys.add("terminal");
		public static final int type = keys.add("type");
		public static final int used_blk = keys.add("used_blk");
		public static final int used_rec = keys.add("used_rec");
		public static final int username = keys.add("username");
		public static final int usn = keys.add("usn");
		public static final int wait_event = keys.add("wait_event");
		public static final int wait_time = keys.add("wait_time");
		public static final int wlock_wait = keys.add("wlock_wait");
		public static final int wthr_id = keys.add("wthr_id");

		/**
		 * Passes h over this class's 69 names.
		 */
		public static void send(H3<Integer, String, String> h) {
			keys.send(h);
		}
	}

	/**
	 * The smallest key set, with 12 names.
	 */
	public static class Cubrid {
		private static final KeyList keys = new KeyList();
		public static final int host = keys.add("host");
		public static final int lock_holder = keys.add("lock_holder");
		public static final int pid = keys.add("pid");
		public static final int program = keys.add("program");
		public static final int query_time = keys.add("query_time");
		public static final int sql_hash = keys.add("sql_hash");
		public static final int sql_id = keys.add("sql_id");
		public static final int sql_param = keys.add("sql_param");
		public static final int tran_time = keys.add("tran_time");
		public static final int tranindex = keys.add("tranindex");
		public static final int transtatus = keys.add("transtatus");
		public static final int user = keys.add("user");

		/**
		 * Passes h over this class's 12 names.
		 */
		public static void send(H3<Integer, String, String> h) {
			keys.send(h);
		}
	}

	/**
	 * Registers 75 names, with statN and statN_sigma pairs for N from 1 to 5.
	 */
	public static class Telvirel_2 {
		private static final KeyList keys = new KeyList();
		public static final int action = keys.add("action");
		public static final int active_flag = keys.add("active_flag");
		public static final int autocommit_flag = keys.add("autocommit_flag");
		public static final int client_app_info = keys.add("client_app_info");
		public static final int client_info = keys.add("client_info");
		public static final int client_nls = keys.add("client_nls");
		public static final int client_package_version = keys.add("client_package_version");
		public static final int client_pid = keys.add("client_pid");
		public static final int client_protocol_version = keys.add("client_protocol_version");
		public static final int client_type = keys.add("client_type");
		public static final int comm_name = keys.add("comm_name");
		public static final int commit_write_wait_mode = keys.add("commit_write_wait_mode");
		public static final int current_stmt_id = keys.add("current_stmt_id");
		public static final int db_userid = keys.add("db_userid");
		public static final int db_username = keys.add("db_username");
		public static final int dblink_global_transaction_level = keys.add("dblink_global_transaction_level");
		public static final int dblink_remote_statement_autocommit = keys.add("dblink_remote_statement_autocommit");
		public static final int ddl_time_limit = keys.add("ddl_time_limit");
		public static final int default_date_format = keys.add("default_date_format");
		public static final int default_tbsid = keys.add("default_tbsid");
		public static final int default_temp_tbsid = keys.add("default_temp_tbsid");
		public static final int elapse_time = keys.add("elapse_time");
		public static final int event = keys.add("event");
		public static final int failover_source = keys.add("failover_source");
		public static final int fetch_time_limit = keys.add("fetch_time_limit");
		public static final int header_display_mode = keys.add("header_display_mode");
		public static final int id = keys.add("id");
		public static final int idle_time_limit = keys.add("idle_time_limit");
		public static final int isolation_level = keys.add("isolation_level");
		public static final int lob_cache_threshold = keys.add("lob_cache_threshold");
		public static final int login_time = keys.add("login_time");
		public static final int max_statements_per_session = keys.add("max_statements_per_session");
		public static final int module = keys.add("module");
		public static final int nls_currency = keys.add("nls_currency");
		public static final int nls_iso_currency = keys.add("nls_iso_currency");
		public static final int nls_numeric_characters = keys.add("nls_numeric_characters");
		public static final int nls_territory = keys.add("nls_territory");
		public static final int opened_stmt_count = keys.add("opened_stmt_count");
		public static final int optimizer_mode = keys.add("optimizer_mode");
		public static final int p1 = keys.add("p1");
		public static final int p2 = keys.add("p2");
		public static final int p3 = keys.add("p3");
		public static final int paralle_dml_mode = keys.add("paralle_dml_mode");
		public static final int query_rewrite_enable = keys.add("query_rewrite_enable");
		public static final int query_time_limit = keys.add("query_time_limit");
		public static final int replication_mode = keys.add("replication_mode");
		public static final int second_in_time = keys.add("second_in_time");
		public static final int seqnum = keys.add("seqnum");
		public static final int session_state = keys.add("session_state");
		public static final int sql_hash = keys.add("sql_hash");
		public static final int sql_param = keys.add("sql_param");
		public static final int ssl_certificate_issuer = keys.add("ssl_certificate_issuer");
		public static final int ssl_certificate_subject = keys.add("ssl_certificate_subject");
		public static final int ssl_cipher = keys.add("ssl_cipher");
		public static final int stack_size = keys.add("stack_size");
		public static final int stat1 = keys.add("stat1");
		public static final int stat1_sigma = keys.add("stat1_sigma");
		public static final int stat2 = keys.add("stat2");
		public static final int stat2_sigma = keys.add("stat2_sigma");
		public static final int stat3 = keys.add("stat3");
		public static final int stat3_sigma = keys.add("stat3_sigma");
		public static final int stat4 = keys.add("stat4");
		public static final int stat4_sigma = keys.add("stat4_sigma");
		public static final int stat5 = keys.add("stat5");
		public static final int stat5_sigma = keys.add("stat5_sigma");
		public static final int sysdba_flag = keys.add("sysdba_flag");
		public static final int task_state = keys.add("task_state");
		public static final int time_zone = keys.add("time_zone");
		public static final int trans_id = keys.add("trans_id");
		public static final int transaction_mode = keys.add("transaction_mode");
		public static final int trx_update_max_logsize = keys.add("trx_update_max_logsize");
		public static final int utrans_time_limit = keys.add("utrans_time_limit");
		public static final int wait_time = keys.add("wait_time");
		public static final int xa_associate_flag = keys.add("xa_associate_flag");
		public static final int xa_session_flag = keys.add("xa_session_flag");

		/**
		 * Passes h over this class's 75 names.
		 */
		public static void send(H3<Integer, String, String> h) {
			keys.send(h);
		}
	}

	/** Codes for the processlist command names: their index in alphabetical order, -1 if unknown. */
	public static class MyCommand {
		/**
		 * Thirty-two names, so every index from 0 to 31 fits in a byte. For example, Query is at
		 * index 20 and Sleep at 28. Inserting a name shifts the index of every name after it, so a
		 * code produced before the change would name a different command afterwards.
		 */
		private static final String[] NAMES = { "Binlog Dump", "Binlog Dump GTID", "Change user", "Close stmt",
				"Connect", "Connect Out", "Create DB", "Daemon", "Debug", "Delayed insert", "Drop DB", "Execute",
				"Fetch", "Field List", "Init DB", "Kill", "Long Data", "Ping", "Prepare", "Processlist", "Query",
				"Quit", "Refresh", "Register Slave", "Reset Connection", "Reset stmt", "Set option", "Shutdown",
				"Sleep", "Statistics", "Table Dump", "Time" };
		/**
		 * Filled by the constructor with each lower-cased name mapped to its index, so every
		 * MyCommand instance builds its own copy of the table.
		 */
		private final HashMap<String, Byte> codes = new HashMap<String, Byte>();

		/**
		 * Lower-cases the names once here, so a lookup only has to lower-case its input. The cast
		 * to byte keeps each index unchanged, since all of them are below 128.
		 */
		public MyCommand() {
			for (int i = 0; i < NAMES.length; i++)
				codes.put(NAMES[i].toLowerCase(), (byte) i);
		}

		/**
		 * Matches case-insensitively and ignores surrounding blanks: " SLEEP " gives 28 and
		 * "Query" gives 20, while null or an unlisted name such as "Foo" gives -1.
		 */
		public byte getCommandByte(String command) {
			// A null command skips the lookup, so trim is never called on null.
			Byte b = command == null ? null : codes.get(command.trim().toLowerCase());
			// Unboxes the code that was found. -1 lies outside 0 to 31, so it cannot be mistaken
			// for a listed name.
			return b == null ? -1 : b;
		}
	}

	/**
	 * A LinkedHashMap keeps the database names in the order they were first added, so getDBNames
	 * and write both list them in that order. Unlike the workload repository packs, which hand
	 * their map to MapValue, this pack writes its own layout in write.
	 */
	private final LinkedHashMap<String, List<IntMapValue>> byDb = new LinkedHashMap<String, List<IntMapValue>>();

	/**
	 * Creates a list on the first row for a name and appends to it after that. Rows keep their add
	 * order within each database, and adding the same row object twice stores it twice.
	 */
	public void add(String dbname, IntMapValue row) {
		List<IntMapValue> rows = byDb.get(dbname);
		if (rows == null) {
			rows = new ArrayList<IntMapValue>();
			byDb.put(dbname, rows);
		}
		rows.add(row);
	}

	/**
	 * Returns null for a name that has no rows. The returned list is the one add appends to, so
	 * changing it changes what write sends.
	 */
	public List<IntMapValue> get(String dbname) {
		return byDb.get(dbname);
	}

	/**
	 * Returns a fresh array sized to the map, so an empty pack gives an empty array, not null.
	 */
	public String[] getDBNames() {
		return byDb.keySet().toArray(new String[byDb.size()]);
	}

	public int getPackType() {
		return PackEnum.DB_ACTIVE_SESSION_PACK;
	}

	/**
	 * Writes the common fields, then the number of databases, then for each database its name, its
	 * row count and each row in order. read takes the stream apart in exactly this order, so the
	 * two must change together.
	 */
	public void write(DataOutputX out) {
		super.write(out);
		// An empty pack writes just a zero count here, and read then adds nothing to byDb.
		out.writeDecimal(byDb.size());
		for (Map.Entry<String, List<IntMapValue>> e : byDb.entrySet()) {
			// The name goes through writeText, and each row then writes itself through
			// IntMapValue.write.
			out.writeText(e.getKey());
			out.writeDecimal(e.getValue().size());
			for (IntMapValue row : e.getValue())
				row.write(out);
		}
	}

	/**
	 * Mirrors write: after the common fields it reads the database count, then for each database
	 * its name, its row count and that many rows.
	 */
	public Pack read(DataInputX in) {
		super.read(in);
		// Both counts arrive as decimals and are narrowed to int.
		int n = (int) in.readDecimal();
		for (int i = 0; i < n; i++) {
			String dbname = in.readText();
			int rows = (int) in.readDecimal();
			// Sized up front from the row count; a negative count makes the ArrayList constructor
			// throw IllegalArgumentException.
			List<IntMapValue> list = new ArrayList<IntMapValue>(rows);
			// Each row is read into a new IntMapValue; the cast relies on its read returning an
			// IntMapValue.
			for (int j = 0; j < rows; j++)
				list.add((IntMapValue) new IntMapValue().read(in));
			// put replaces any list already under that name. A name repeated in the stream, or one
			// added before read, therefore keeps only the last list read.
			byDb.put(dbname, list);
		}
		return this;
	}
}
