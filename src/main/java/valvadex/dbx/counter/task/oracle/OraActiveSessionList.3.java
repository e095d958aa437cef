package valvadex.dbx.counter.task.oracle;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.jodah.expiringmap.ExpirationPolicy;
import net.jodah.expiringmap.ExpiringMap;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBCounterTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataPackSender;
import valvadex.dbx.data.DataTextAgentV2;
import valvadex.dbx.os.ProcessInfoMap;
import valvadex.dbx.trace.ParsedSql;
import valvadex.dbx.trace.TraceSQL;
import valvadex.lang.H2;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbActiveSessionPack;
import valvadex.lang.value.IntMapValue;
import valvadex.lang.value.ListValue;
import valvadex.util.IntKeyMap;
import valvadex.util.StringKeyLinkedMap;

/**
 * Collects Oracle active sessions and derives per-session stat and CPU deltas by comparing each
 * snapshot with the previous one.
 */
public class OraActiveSessionList implements IDBCounterTask
{
	/**
	 * Marks the agent's own connection with a module name, so the skip logic can recognize its
	 * session.
	 */
	static String sqlSetModule = "call /* ValvaDex3D#1 */ dbms_application_info.set_module('ValvaDex3D#',null)";
	
	
	/**
	 * statistic# values matched against rows of the sesstat query. They are 0 until set.
	 */
	static int idxStat1=0;
	static int idxStat2=0;
	static int idxStat3=0;
	static int idxStat4=0;
	static int idxStat5=0;
	static int idxStat6=0;
	static int idxStat7=0;
	static int idxStat8=0;

	/**
	 * Reused bind list for the sesstat IN query, cleared before each build.
	 */
	private static LinkedList<DaoProxy.sqlParam> sidParam = new LinkedList<DaoProxy.sqlParam>();

	static String sqlActiveSession_sesstat;

	static String sqlActiveSession_sesstat_Param = "?";
	static String sqlActiveSession_sesstat_connect = ",";
	static String sqlActiveSession_sesstat_2 = ")";

	/**
	 * Prefix completed with one placeholder per sql_id and a closing parenthesis.
	 */
	static String sqlActiveSession_S2 = "select /* ValvaDex3D#4 */ sql_id,sql_fulltext,hash_value from v$sqlarea where sql_id in (" ;

	private static LinkedList<DaoProxy.sqlParam> sqlIdParam = new LinkedList<DaoProxy.sqlParam>();
	
	
	/**
	 * The main session query. It must return every column read by name in getActiveSession.
	 */
	public static String sqlActiveSessionLast;
	

    static String debugStr;
    
    //bind capture
    public static List<SavingPlan> savingPlanList = Collections.synchronizedList(new ArrayList());
    public static List<Long> bindCheckList = Collections.synchronizedList(new ArrayList());    
    /**
     * Plain HashMap with no expiry. It grows with every distinct plan hash queued.
     */
    private static Map<Long, Integer> savingPlanCheck = new HashMap<>();
	private static Map<Long, Long> planChangeCheckMap = ExpiringMap.builder().expirationPolicy(ExpirationPolicy.ACCESSED).maxSize(10000).expiration(8, TimeUnit.HOURS).build();
	public static Map<Long, Integer> bindCheckMap =  ExpiringMap.builder().expirationPolicy(ExpirationPolicy.ACCESSED).maxSize(2000).expiration(15, TimeUnit.MINUTES).build();
	static boolean savingPlan = true;
	static boolean savingBind = true;
    
	static class SavingPlan {				
		long sql_hash_value;
		long plan_hash_value;
		int child_number;
	}
	
	static class PrevCpuInfo {
		int pid;
		long cputime;
		long ptime;	
	}
	
	/**
	 * Keyed by sid. It holds the last CPU reading used for cpu_usage.
	 */
	private static IntKeyMap<PrevCpuInfo> prevCpuInfoMap = new IntKeyMap<PrevCpuInfo>();
	
	/**
	 * Sids accepted in this call, in result order. They are the binds for the sesstat query.
	 */
	static LinkedList<Integer> activeSessionSidList = new LinkedList<Integer>();
	
	/**
	 * Per-sid execution flags kept between the row loop and the sesstat pass of one call.
	 */
	static class Session2 {
		int sid;
		int nInterval;
		boolean bExec;
		boolean bWait;
		int sqlHash;
		long sql_hash_value;
	}
	
	private static IntKeyMap<Session1> sessionsMap0 = new IntKeyMap<Session1>();
	private static IntKeyMap<Session1> sessionsMap1 = new IntKeyMap<Session1>();
	private static IntKeyMap<Session1> currSessionsMap = null;
	private static IntKeyMap<Session1> prevSessionsMap = null;
	private static int sessionsMapIdx = 0;
	private static long prevSessionTime = 0; 
	private static IntKeyMap<Session1> reqSessionsMap0 = new IntKeyMap<Session1>();
	private static IntKeyMap<Session1> reqSessionsMap1 = new IntKeyMap<Session1>();
	private static IntKeyMap<Session1> reqCurrSessionsMap = null;
	private static IntKeyMap<Session1> reqPrevSessionsMap = null;
	private static int reqSessionsMapIdx = 0;
	private static long reqPrevSessionTime = 0; 
	private static IntKeyMap<Session2> session2Map = new IntKeyMap<Session2>();
	/**
	 * Per sid, the part of last_call_et that passed before the current SQL started.
	 */
	private static IntKeyMap<Integer> sqlStartEtMap = new IntKeyMap<Integer>();
	/**
	 * sql_id caches trimmed toward sqlIdCacheMax from their first entries.
	 */
	private static StringKeyLinkedMap<Integer> sqlIdHashMap = new StringKeyLinkedMap<Integer>();
	private static int sqlIdCacheMax = 5000;
	private static StringKeyLinkedMap<Long> sqlIdPlanHashMap = new StringKeyLinkedMap<Long>();
	private static StringKeyLinkedMap<String> sqlIdParamMap = new StringKeyLinkedMap<String>();
	
	private static List<String> commandList;
	private static boolean isPdb = false;
	private static int inst_no = 1;
	
	/**
	 * When skip_valvadex is set, the sid and serial# of the agent's own session are excluded from
	 * results.
	 */
	private static boolean skip_valvadex = false;
	private static int skip_sid = 0;
	private static int skip_serial = 0;
	private static boolean skipped;
	
	private static boolean debugbeginend = false;
	private static boolean debugdetail = false;
	private static boolean debugdupsid = false;
	private static boolean debugtiming = false;
	private static long timeElapse2;
	private static boolean use_xos = false;
	private static boolean use_sesstat = true;
	
	/**
	 * Minimum last_call_et for a vanished session to be reported to xview.
	 */
	private static int xviewSkipSession_time = 0;
	/**
	 * Bit 1 means stats come in the main query, bit 2 means SQL text is looked up by sql_id, and
	 * bit 4 also keeps literal params per sql_id.
	 */
	private static int ora_opt = 0;
	
	static ListValue xview_sid = null;
	static ListValue xview_con_name = null;
	static ListValue xview_machine = null;
	static ListValue xview_module = null;
	static ListValue xview_program = null;
	static ListValue xview_sql_hash = null;
	static ListValue xview_sql_id = null;
	static ListValue xview_schemaname = null;
	static ListValue xview_elapse_time = null;
	static ListValue xview_serial = null;
	

    /**
     * Reads one row per session with sqlActiveSessionLast and fills two outputs: actPack with one
     * row per database name, and tc with index-aligned column lists. bPeriod selects the periodic
     * or the on-request snapshot pair. All state is static and unsynchronized here, so calls must
     * not overlap.
     */
    public static void getActiveSession(long ptime, LinkedList<DaoProxy.sqlParam> sqlParam1, DbActiveSessionPack actPack, final long intervalTime, boolean bPeriod, TagCountPack tc, final Map<String, Integer> elapse_time_map) {
	
		// xview lists are rebuilt on every call and collect finished calls and sessions for one
		// pack.
		xview_sid = new ListValue();
		xview_con_name = new ListValue();
		xview_machine = new ListValue();
		xview_module = new ListValue();
		xview_program = new ListValue();
		xview_sql_hash = new ListValue();
		xview_sql_id = new ListValue();
		xview_schemaname = new ListValue();
		xview_elapse_time = new ListValue();
		xview_serial = new ListValue();
		
		// The two periodic maps are double-buffered. Each call swaps them, so prevSessionsMap
		// holds the snapshot taken by the last periodic call. currSessionsMap is the map cleared
		// at the end of the call before that, so it starts empty. On-request calls swap their own
		// pair, which keeps the two sampling streams from corrupting each other's deltas.
		if(bPeriod) {
	    	if (sessionsMapIdx == 0) {
	    		sessionsMapIdx = 1;
	    		currSessionsMap = sessionsMap1;
	    		prevSessionsMap = sessionsMap0;
	    	}
	    	else { 
	    		sessionsMapIdx = 0;
	    		currSessionsMap = sessionsMap0;
	    		prevSessionsMap = sessionsMap1;
	    	}
		}
		else {
	    	// An on-request call is ignored if it comes within 1000 ms of the last on-request or
	    	// periodic snapshot. The return happens before the maps are swapped.
	    	if((ptime - reqPrevSessionTime) < 1000) {
	    		return;	    		
	    	}
	    	if((ptime - prevSessionTime) < 1000) {
	    		return;	    		
	    	}
	    	if (reqSessionsMapIdx == 0) {
	    		reqSessionsMapIdx = 1;
	    		reqCurrSessionsMap = reqSessionsMap1;
	    		reqPrevSessionsMap = reqSessionsMap0;
	    	}
	    	else { 
	    		reqSessionsMapIdx = 0;
	    		reqCurrSessionsMap = reqSessionsMap0;
	    		reqPrevSessionsMap = reqSessionsMap1;
	    	}
			
		}
    	activeSessionSidList.clear();
		
		session2Map.clear();
	
		sqlIdParam.clear();
		
		skipped = false;
		
		ListValue tc_con_id = new ListValue();
		ListValue tc_db = new ListValue();
		ListValue tc_saddr = new ListValue();
		ListValue tc_sid = new ListValue();
		ListValue tc_serial = new ListValue();
		ListValue tc_username = new ListValue();
		ListValue tc_command = new ListValue();
		ListValue tc_taddr = new ListValue();
		ListValue tc_lockwait = new ListValue();
		ListValue tc_status = new ListValue();
		ListValue tc_schemaname = new ListValue();
		ListValue tc_osuser = new ListValue();
		ListValue tc_spid = new ListValue();
		ListValue tc_cpu_used = new ListValue();
		ListValue tc_cpu_usage = new ListValue();
		ListValue tc_process = new ListValue();
		ListValue tc_machine = new ListValue();
		ListValue tc_port = new ListValue();
		ListValue tc_terminal = new ListValue();
		ListValue tc_program = new ListValue();
		ListValue tc_type = new ListValue();
		ListValue tc_sql_address = new ListValue();
		ListValue tc_sql_hash_value = new ListValue();
		ListValue tc_sql_id = new ListValue();
		ListValue tc_sql_child_number = new ListValue();
		ListValue tc_sql_exec_start = new ListValue();
		ListValue tc_sql_exec_id = new ListValue();
		ListValue tc_prev_sql_addr = new ListValue();
		ListValue tc_prev_hash_value = new ListValue();
		ListValue tc_prev_sql_id = new ListValue();
		ListValue tc_prev_child_number = new ListValue();
		ListValue tc_prev_exec_start = new ListValue();
		ListValue tc_prev_exec_id = new ListValue();
		ListValue tc_plsql_entry_object_id = new ListValue();
		ListValue tc_plsql_entry_subprogram_id = new ListValue();
		ListValue tc_plsql_object_id = new ListValue();
		ListValue tc_plsql_subprogram_id = new ListValue();
		ListValue tc_module = new ListValue();
		ListValue tc_action = new ListValue();
		ListValue tc_client_info = new ListValue();
		ListValue tc_row_wait_obj = new ListValue();
		ListValue tc_row_wait_file = new ListValue();
		ListValue tc_row_wait_block = new ListValue();
		ListValue tc_row_wait_row = new ListValue();
		ListValue tc_logon_time = new ListValue();
		ListValue tc_last_call_et = new ListValue();
		ListValue tc_pdml_status = new ListValue();
		ListValue tc_pddl_status = new ListValue();
		ListValue tc_pq_status = new ListValue();
		ListValue tc_client_identifier = new ListValue();
		ListValue tc_blocking_session_status = new ListValue();
		ListValue tc_blocking_instance = new ListValue();
		ListValue tc_blocking_session = new ListValue();
		ListValue tc_final_blocking_session_status = new ListValue();
		ListValue tc_final_blocking_instance = new ListValue();
		ListValue tc_final_blocking_session = new ListValue();
		ListValue tc_seq = new ListValue();
		ListValue tc_event_no = new ListValue();
		ListValue tc_event = new ListValue();
		ListValue tc_p1 = new ListValue();
		ListValue tc_p2 = new ListValue();
		ListValue tc_p3 = new ListValue();
		ListValue tc_wait_class = new ListValue();
		ListValue tc_wait_time = new ListValue();
		ListValue tc_seconds_in_wait = new ListValue();
		ListValue tc_state = new ListValue();
		ListValue tc_service_name = new ListValue();
		ListValue tc_inst_id  = new ListValue();
		
		ListValue tc_undo_segid = new ListValue();
		ListValue tc_undo_blk = new ListValue();
		ListValue tc_undo_rec = new ListValue();
		ListValue tc_sql_hash		= new ListValue();	
		ListValue tc_prev_sql_hash = new ListValue();
		ListValue tc_plan_hash_value = new ListValue();		
		ListValue tc_prev_plan_hash_value = new ListValue();		
		
		DaoProxy.read1Param(sqlActiveSessionLast, sqlParam1, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs) throws Exception {
				int sid = rs.getInt("sid");
				int serial = rs.getInt("serial#");
				String module = rs.getString("module");
				if(module == null) module = "";
				// skip the agent's own session, recognized by its module name
				if(skip_valvadex) {
					if(skip_sid == 0) {
						if("ValvaDex3D#".equals(module)) {
							skip_sid = sid;
							DbInfo.skip_sid = sid;
							skip_serial = serial;
							skipped = true;
							Logger.sysout("skip valvadex session sid: " + sid + " , serial#: " + serial);
							return;
						}
					}
					else {
						if(sid == skip_sid) {
							if(serial == skip_serial) {
								skipped = true;
								return;
							}
							else {
								skip_sid = 0;
								DbInfo.skip_sid = 0;
							}
						}
					}
				}
				// Only the first row for a sid counts in one snapshot. In this loop
				// currSessionsMap is filled only when (ora_opt & 1) is set. Otherwise it is filled
				// after the loop.
				if(bPeriod) {
					if(currSessionsMap.containsKey(sid)) {
						if(debugdupsid) {
							Logger.printlnf("WA940", "Oracle sid dup skip. sid: " + sid);
						}
						return;						
					}
				}
				else {
					if(reqCurrSessionsMap.containsKey(sid)) {
						if(debugdupsid) {
							Logger.printlnf("WA940a", "Oracle sid dup skip. sid: " + sid);
						}
						return;						
					}
					
				}
				activeSessionSidList.add(sid);
				
				String dbname;
				
				IntMapValue row = new IntMapValue();

				if (isPdb) {
					dbname = rs.getString("name");
					if(dbname==null) dbname = "";
				}
				else dbname = "";
				String waitEvent = rs.getString("event");
				if(waitEvent == null) waitEvent = "";
				int lastCallEt = rs.getInt("last_call_et");
				// A negative last_call_et is treated as 0.
				if(lastCallEt < 0) lastCallEt = 0;
				long sqlHashValue = rs.getLong("sql_hash_value");
				tc_sql_hash		.add(sqlHashValue);
				String sqlText;
				String prevSqlText;
				
				// Bit 2 of ora_opt means the main query does not return SQL text. Both texts then
				// stay empty here and are resolved later by sql_id.
				if((ora_opt & 2) == 0) {
					sqlText = rs.getString("sql_fulltext");
					prevSqlText = rs.getString("prev_sql_text");
					
					if (sqlText == null) sqlText = "";
					if (prevSqlText == null) prevSqlText = "";
				}
				else {
					sqlText = "";
					prevSqlText = "";					
				}

				
				debugStr += sid + " ";
				
				int con_id = rs.getInt("con_id");
				String saddr = rs.getString("saddr");
				if(saddr == null) saddr = "";
				String username = rs.getString("username");
				if(username == null) username = "";
				int command = rs.getInt("command");
				String taddr = rs.getString("taddr");
				if(taddr == null) taddr = "";
				String lockwait = rs.getString("lockwait");
				if(lockwait == null) lockwait = "";
				
				row.put(DbActiveSessionPack.Oracle.con_id, con_id);
				row.put(DbActiveSessionPack.Oracle.db, dbname);
				row.put(DbActiveSessionPack.Oracle.saddr, saddr);
				row.put(DbActiveSessionPack.Oracle.sid, sid);
				row.put(DbActiveSessionPack.Oracle.serial, serial);
				row.put(DbActiveSessionPack.Oracle.username, username);
				row.put(DbActiveSessionPack.Oracle.taddr, taddr);
				row.put(DbActiveSessionPack.Oracle.lockwait, lockwait);
				
				if(OraInfo.versionMajor >= 11) {
					// On version 11 and later, the command code is an index into commandList, so
					// every code returned must have an entry.
					String s_command = commandList.get(command);
					
					row.put(DbActiveSessionPack.Oracle.command, s_command);
					tc_command.add(s_command);
				}
				else {
					row.put(DbActiveSessionPack.Oracle.command, command);
					tc_command.add(command);
				}
				
				
				tc_con_id.add(con_id);
				tc_db.add(dbname);
				tc_saddr.add(saddr);
				tc_sid.add(sid);
				tc_serial.add(serial);
				tc_username.add(username);
				tc_taddr.add(taddr);
				tc_lockwait.add(lockwait);
				
				String strValue;
				byte byteValue;
				
				strValue = rs.getString("status");
				if (strValue == null) strValue = "";
				if (strValue.equals("ACTIVE")) {
					byteValue = 1;
				} else if (strValue.equals("INACTIVE")) {
					byteValue = 2;
				} else if (strValue.equals("KILLED")) {
					byteValue = 3;
				} else if (strValue.equals("CACHED")) {
					byteValue = 4;
				} else if (strValue.equals("SNIPED")) {
					byteValue = 5;
				} else {
					byteValue = 0;
				}
				row.put(DbActiveSessionPack.Oracle.status, byteValue);
				tc_status.add(strValue);
				
				String schemaName = rs.getString("schemaname");
				if (schemaName == null) schemaName = "";
				row.put(DbActiveSessionPack.Oracle.schemaname, schemaName);
				tc_schemaname.add(schemaName);
				String osUser = rs.getString("osuser");
				if (osUser == null) osUser = "";
				row.put(DbActiveSessionPack.Oracle.osuser, osUser);
				tc_osuser.add(osUser);
				int spid = rs.getInt("spid");
				row.put(DbActiveSessionPack.Oracle.spid, spid);
				tc_spid.add(spid);
				
				if(use_xos) {
					ProcessInfoMap.ProcessInfo pi = ProcessInfoMap.get(spid);
					if(pi != null) {
						row.put(DbActiveSessionPack.Oracle.cpu_xos, pi.cpu);
						row.put(DbActiveSessionPack.Oracle.rss_xos, pi.rss);
						row.put(DbActiveSessionPack.Oracle.pss_xos, pi.pss);
						row.put(DbActiveSessionPack.Oracle.ioread_xos, pi.ioread);
						row.put(DbActiveSessionPack.Oracle.iowrite_xos, pi.iowrite);
					}
				}

				
				String process = rs.getString("process");
				String terminal	= rs.getString("terminal");
				if (process == null) process = "";
				if (terminal == null) terminal = "";
				row.put(DbActiveSessionPack.Oracle.process, process);
				String machine = rs.getString("machine");
				if (machine == null) machine = "";
				row.put(DbActiveSessionPack.Oracle.machine, machine);
				row.put(DbActiveSessionPack.Oracle.terminal, rs.getString("terminal"));
				String program = rs.getString("program");
				if (program == null) program = "";
				row.put(DbActiveSessionPack.Oracle.program, program);
				tc_process.add(process);
				tc_machine.add(machine);
				tc_terminal.add(terminal);
				tc_program.add(program);

				strValue = rs.getString("type");
				if (strValue == null) strValue = "";
				if (strValue.equals("USER")) {
					byteValue = 1;
				} else if (strValue.equals("BACKGROUND")) {
					byteValue = 2;
				} else if (strValue.equals("RECURSIVE")) {
					byteValue = 3;
				} else {
					byteValue = 0;
				}
				row.put(DbActiveSessionPack.Oracle.type, byteValue);
				tc_type.add(byteValue);
		
				String sql_address  = rs.getString("sql_address");
				if (sql_address == null) sql_address = "";
		
				long sql_hash_value = rs.getLong("sql_hash_value");
				
				String prev_sql_addr  = rs.getString("prev_sql_addr");
				if(prev_sql_addr == null) prev_sql_addr = "";
 
				long prev_hash_value  = rs.getLong("prev_hash_value");

				row.put(DbActiveSessionPack.Oracle.sql_address, sql_address);
				row.put(DbActiveSessionPack.Oracle.sql_hash_value, sql_hash_value);
				
				
				long plan_hash_value = rs.getLong("plan_hash_value");
				long prev_plan_hash_value = rs.getLong("prev_plan_hash_value");
				
				String sql_id	= rs.getString("sql_id");
				if (sql_id == null) sql_id = "";
				row.put(DbActiveSessionPack.Oracle.sql_id, sql_id);
			
				int sql_child_number = rs.getInt("sql_child_number");
				row.put(DbActiveSessionPack.Oracle.sql_child_number, sql_child_number);
				
				row.put(DbActiveSessionPack.Oracle.prev_sql_addr, prev_sql_addr);
				row.put(DbActiveSessionPack.Oracle.prev_hash_value, prev_hash_value);
	            
				String prev_sql_id	= rs.getString("prev_sql_id");
				if (prev_sql_id == null) prev_sql_id = "";
				row.put(DbActiveSessionPack.Oracle.prev_sql_id, prev_sql_id);
				
				int prev_child_number = rs.getInt("prev_child_number");
				row.put(DbActiveSessionPack.Oracle.prev_child_number, prev_child_number);
		
				
				//saving bind
				if(!username.equals("SYS") && sql_hash_value != 0 && plan_hash_value != 0) {
					if(lastCallEt >= 5) {						
						// Each plan hash is queued at most once for the life of the process,
						// because savingPlanCheck never expires entries.
						if(!savingPlanCheck.containsKey(plan_hash_value) && savingPlan) {
							savingPlanCheck.put(plan_hash_value, 0);
							SavingPlan sp = new SavingPlan(); 
							sp.child_number = sql_child_number;
							sp.plan_hash_value = plan_hash_value;
							sp.sql_hash_value = sql_hash_value;
							savingPlanList.add(sp);
						}
						
						if(savingBind) {
							// The child number goes in the high 32 bits and the hash value in the
							// low 32. This assumes sql_hash_value fits in 32 bits. For example,
							// child 2 with hash 0x1234 gives 0x0000000200001234.
							long bindCheckKey = (long) sql_child_number << 32 | sql_hash_value;
							
							// A key is queued again only after its bindCheckMap entry has expired.
							if(!bindCheckMap.containsKey(bindCheckKey)) {							
				                bindCheckMap.put(bindCheckKey, 0);
				                bindCheckList.add(bindCheckKey);
				            }
						}						
					}
					
					if(savingPlan) { //plan change
						long planChangeKey = (long) sql_child_number << 32 | sql_hash_value;
						// Within one child cursor, a plan hash different from the one recorded
						// earlier is reported as a plan change. Both the old and the new plan are
						// queued for capture. Entries expire 8 hours after last access.
						if(planChangeCheckMap.get(planChangeKey) != null) {
							long check_prev_plan_hash_value = planChangeCheckMap.get(planChangeKey);
							if(check_prev_plan_hash_value != plan_hash_value) {
								TagCountPack tc = new TagCountPack();
								tc.time = ptime;
								tc.putTag("oname", DbInfo.oname);
								tc.category = "db_oracle_plan_change";
								tc.putTag("sql_hash_value", sql_hash_value);	
								tc.put("before_plan_hash_value", check_prev_plan_hash_value);
								tc.put("after_plan_hash_value", plan_hash_value);
								tc.put("child_number", sql_child_number);
								tc.put("program", program);
								tc.put("sid", sid);
								tc.put("sql_id", sql_id);
								tc.put("user", username);
								
								DataPackSender.send(tc);
								
								if(!savingPlanCheck.containsKey(plan_hash_value)) {
									savingPlanCheck.put(plan_hash_value, null);
									
									SavingPlan sp = new SavingPlan(); 
									sp.child_number = sql_child_number;
									sp.plan_hash_value = check_prev_plan_hash_value;
									sp.sql_hash_value = sql_hash_value;
									
									savingPlanList.add(sp);
									
									SavingPlan p_sp = new SavingPlan();
									p_sp.child_number = sql_child_number;
									p_sp.plan_hash_value = plan_hash_value;
									p_sp.sql_hash_value = sql_hash_value;
									
									savingPlanList.add(p_sp);
								}
							}
						}
						
						// The current plan always becomes the reference for the next comparison.
						planChangeCheckMap.put(planChangeKey, plan_hash_value);								
					}
				}
				
				
				tc_sql_address.add(sql_address);
				tc_sql_hash_value.add(sql_hash_value);
				tc_sql_id.add(sql_id);
				tc_sql_child_number.add(sql_child_number);				
				tc_prev_sql_addr.add(prev_sql_addr);
				tc_prev_hash_value.add(prev_hash_value);
				tc_prev_sql_id.add(prev_sql_id);				
				tc_prev_child_number.add(prev_child_number);
		
				
				// An sql_id whose lookup throws or returns 0 is queued for the text query. The
				// same id may be queued more than once, which the IN list tolerates.
				if((ora_opt & 2) != 0) {
					if(sql_id != null && !sql_id.isEmpty()) {
						int intValue;
						try {
							intValue = sqlIdHashMap.get(sql_id);
						}catch(Exception e) {
							intValue = 0;
						} 
						if(intValue == 0) {
							DaoProxy.sqlParam param = new DaoProxy.sqlParam();
							param.type = 1;
							param.str = sql_id;
							sqlIdParam.add(param);
						}
						else {
							sqlIdHashMap.put(sql_id, intValue);
						}
					}
					
					if(prev_sql_id != null && !prev_sql_id.isEmpty()) {
						int intValue;
						try {
							intValue = sqlIdHashMap.get(prev_sql_id);
						}catch(Exception e) {
							intValue = 0;
						} 
						if(intValue == 0) {
							DaoProxy.sqlParam param = new DaoProxy.sqlParam();
							param.type = 1;
							param.str = prev_sql_id;
							sqlIdParam.add(param);
						}
						else {
							sqlIdHashMap.put(prev_sql_id, intValue);
						}
					}
				}

				String action = rs.getString("action");
				if (action == null) action = "";

				String client_info = rs.getString("client_info");
				if (client_info == null) client_info = "";

				int row_wait_obj  = rs.getInt("row_wait_obj#");
				int row_wait_file  = rs.getInt("row_wait_file#");
				int row_wait_block = rs.getInt("row_wait_block#");
				int row_wait_row = rs.getInt("row_wait_row#");

				String logon_time = rs.getString("logon_time");
				if (logon_time == null) logon_time = "";

				row.put(DbActiveSessionPack.Oracle.module, module);
				row.put(DbActiveSessionPack.Oracle.action, action);
				row.put(DbActiveSessionPack.Oracle.client_info, client_info);
				row.put(DbActiveSessionPack.Oracle.row_wait_obj, row_wait_obj);
				row.put(DbActiveSessionPack.Oracle.row_wait_file, row_wait_file);
				row.put(DbActiveSessionPack.Oracle.row_wait_block, row_wait_block);
				row.put(DbActiveSessionPack.Oracle.row_wait_row, row_wait_row);
				row.put(DbActiveSessionPack.Oracle.logon_time, logon_time);

				row.put(DbActiveSessionPack.Oracle.last_call_et, lastCallEt);				

				tc_module.add(module);
				tc_action.add(action);
				tc_client_info.add(client_info);
				tc_row_wait_obj.add(row_wait_obj);
				tc_row_wait_file.add(row_wait_file);
				tc_row_wait_block.add(row_wait_block);
				tc_row_wait_row.add(row_wait_row);
				tc_logon_time.add(logon_time);
				tc_last_call_et.add(lastCallEt);
				
				// Keeps the longest last_call_et seen per database name.
				if(elapse_time_map != null) {
					elapse_time_map.put(dbname, Math.max(elapse_time_map.getOrDefault(dbname, 0) , lastCallEt));
				}
		
				strValue = rs.getString("pdml_status");
				if (strValue == null) strValue = "";
				if (strValue.equals("ENABLED")) {
					byteValue = 1;
				} else if (strValue.equals("DISABLED")) {
					byteValue = 2;
				} else if (strValue.equals("FORCED")) {
					byteValue = 3;
				} else {
					byteValue = 0;
				}
				row.put(DbActiveSessionPack.Oracle.pdml_status, byteValue);
				tc_pdml_status.add(byteValue);
				
				strValue = rs.getString("pddl_status");
				if (strValue == null) strValue = "";
				if (strValue.equals("ENABLED")) {
					byteValue = 1;
				} else if (strValue.equals("DISABLED")) {
					byteValue = 2;
				} else if (strValue.equals("FORCED")) {
					byteValue = 3;
				} else {
					byteValue = 0;
				}
				row.put(DbActiveSessionPack.Oracle.pddl_status, byteValue);
				tc_pddl_status.add(byteValue);
				
				strValue = rs.getString("pq_status");
				if (strValue == null) strValue = "";
				if (strValue.equals("ENABLED")) {
					byteValue = 1;
				} else if (strValue.equals("DISABLED")) {
					byteValue = 2;
				} else if (strValue.equals("FORCED")) {
					byteValue = 3;
				} else {
					byteValue = 0;
				}
				row.put(DbActiveSessionPack.Oracle.pq_status, byteValue);
				tc_pq_status.add(byteValue);
		
				String client_identifier = rs.getString("client_identifier");
				if (client_identifier == null) client_identifier = "";
				
				String blocking_session_status = rs.getString("blocking_session_status");
				if(blocking_session_status == null) blocking_session_status = "";
				
				int blocking_instance = rs.getInt("blocking_instance");
				int blocking_session = rs.getInt("blocking_session");
				
				int seq = rs.getInt("seq#");
				int event = rs.getInt("event#");
				
				String p1 = rs.getString("p1");
				if(p1 == null) p1 = "";
				String p2 = rs.getString("p2");
				if(p2 == null) p2 = "";
				String p3 = rs.getString("p3");
				if(p3 == null) p3 = "";
				int wait_class = rs.getInt("wait_class#");
				int wait_time = rs.getInt("wait_time");
				int seconds_in_wait = rs.getInt("seconds_in_wait");
				
				row.put(DbActiveSessionPack.Oracle.client_identifier, client_identifier);
				row.put(DbActiveSessionPack.Oracle.blocking_session_status, blocking_session_status);
				row.put(DbActiveSessionPack.Oracle.blocking_instance, blocking_instance);
				row.put(DbActiveSessionPack.Oracle.blocking_session, blocking_session);
				row.put(DbActiveSessionPack.Oracle.seq, seq);
				row.put(DbActiveSessionPack.Oracle.event_no, event);
				row.put(DbActiveSessionPack.Oracle.event, waitEvent);
				row.put(DbActiveSessionPack.Oracle.p1, p1);
				row.put(DbActiveSessionPack.Oracle.p2, p2);
				row.put(DbActiveSessionPack.Oracle.p3, p3);
				row.put(DbActiveSessionPack.Oracle.wait_class, wait_class);
				row.put(DbActiveSessionPack.Oracle.wait_time, wait_time);
				row.put(DbActiveSessionPack.Oracle.seconds_in_wait, seconds_in_wait);
				
				tc_client_identifier.add(client_identifier);
				tc_blocking_session_status.add(blocking_session_status);
				tc_blocking_instance.add(blocking_instance);
				tc_blocking_session.add(blocking_session);
				tc_seq.add(seq);
				tc_event_no.add(event);
				tc_event.add(waitEvent);
				tc_p1.add(p1);
				tc_p2.add(p2);
				tc_p3.add(p3);
				tc_wait_class.add(wait_class);
				tc_wait_time.add(wait_time);
				tc_seconds_in_wait.add(seconds_in_wait);
				
				// State comes from wait_time: 0 maps to 1, -2 to 2, -1 to 3, a positive value to
				// 4, and anything else to 0.
				int intValue = rs.getInt("wait_time");
				if(intValue == 0)
					byteValue = 1;
				else if(intValue == -2)
					byteValue = 2;
				else if(intValue == -1)
					byteValue = 3;
				else if(intValue > 0)
					byteValue = 4;
				else
					byteValue = 0;
				
				row.put(DbActiveSessionPack.Oracle.state, byteValue);
				
				tc_state.add(byteValue);
				
				String service_name = rs.getString("service_name");
				if (service_name == null) service_name = "";
				row.put(DbActiveSessionPack.Oracle.service_name, service_name);
				tc_service_name.add(service_name);
				tc_inst_id.add(inst_no);
				
				final Session1 prevSession1;
				// Periodic calls always diff against the periodic snapshot. On-request calls diff
				// against whichever snapshot, periodic or on-request, was taken more recently.
				if(bPeriod || (prevSessionTime > reqPrevSessionTime)) {
					prevSession1 = prevSessionsMap.get(sid);
				}
				else {
					prevSession1 = reqPrevSessionsMap.get(sid);
				}
				long delta1 = 0, delta2 = 0, delta3 = 0, delta4 = 0, delta5 = 0,
					delta6 = 0, delta7 = 0, delta8 = 0;
				

			
				if((ora_opt & 1) != 0) {
					long stat1 = rs.getLong("stat1");
					long stat2 = rs.getLong("stat2");						
					long stat3 = rs.getLong("stat3");
					long stat4 = rs.getLong("stat4");
					long stat5 = rs.getLong("stat5");
					long stat6 = rs.getLong("stat6");
					long stat7 = rs.getLong("stat7");
					long stat8 = rs.getLong("stat8");
				

					row.put(DbActiveSessionPack.Oracle.stat1_sigma, stat1);
					row.put(DbActiveSessionPack.Oracle.stat2_sigma, stat2);
					row.put(DbActiveSessionPack.Oracle.stat3_sigma, stat3);
					row.put(DbActiveSessionPack.Oracle.stat4_sigma, stat4);
					row.put(DbActiveSessionPack.Oracle.stat5_sigma, stat5);
					row.put(DbActiveSessionPack.Oracle.stat6_sigma, stat6);
					row.put(DbActiveSessionPack.Oracle.stat7_sigma, stat7);
					row.put(DbActiveSessionPack.Oracle.stat8_sigma, stat8);
				
					// Deltas are taken only when the serial# matches. A reused sid with a new
					// serial# is a different session and gets zeros. Negative differences are
					// clamped to 0. For example, a previous stat1 of 1000 and a current 1250 give
					// 250.
					if (prevSession1!=null && serial == prevSession1.serial) {
						delta1 = (stat1 - prevSession1.stat1);
						if (delta1 < 0) delta1 = 0;
						delta2 = (stat2 - prevSession1.stat2);
						if (delta2 < 0) delta2 = 0;
						delta3 = (stat3 - prevSession1.stat3);
						if (delta3 < 0) delta3 = 0;
						delta4 = (stat4 - prevSession1.stat4);
						if (delta4 < 0) delta4 = 0;
						delta5 = (stat5 - prevSession1.stat5);
						if (delta5 < 0) delta5 = 0;
						
						// stat6 and stat8 are reported as current values, not differences.
						delta6 = stat6;
						
						delta7 = (stat7 - prevSession1.stat7);
						if (delta7 < 0) delta7 = 0;
						
						delta8 = stat8;					
					}

					row.put(DbActiveSessionPack.Oracle.stat1, delta1);
					row.put(DbActiveSessionPack.Oracle.stat2, delta2);
					row.put(DbActiveSessionPack.Oracle.stat3, delta3);
					row.put(DbActiveSessionPack.Oracle.stat4, delta4);
					row.put(DbActiveSessionPack.Oracle.stat5, delta5);
					row.put(DbActiveSessionPack.Oracle.stat6, delta6);
					row.put(DbActiveSessionPack.Oracle.stat7, delta7);
					row.put(DbActiveSessionPack.Oracle.stat8, delta8);
				
				
					TagCountPack tc_ses = new TagCountPack();
					tc_ses.time = ptime;
					tc_ses.category = "db_oracle_sesstat";
					tc_ses.putTag("oname", DbInfo.oname);
					
					tc_ses.put("session logical reads",	delta1);
					tc_ses.put("physical reads",	delta2);
					tc_ses.put("execute count",	delta3);
					tc_ses.put("parse count (hard)",	delta4);
					tc_ses.put("parse count (total)",	delta5);
					tc_ses.put("opened cursors current",			delta6);
					tc_ses.put("db block changes",	delta7);
					tc_ses.put("session pga memory",	delta8);
					tc_ses.put("sid",sid);
					DataPackSender.send(tc_ses);
				
					if(bPeriod) {
						// This snapshot is the baseline for the next periodic call. On-request
						// snapshots keep only the numbers, with empty strings.
						currSessionsMap.put(sid, new Session1(sid, sqlHashValue, lastCallEt,
							stat1, stat2, stat3, stat4, stat5, stat6, stat7, stat8,
							serial, dbname, machine, module, program, sql_id, schemaName, sqlIdHashMap.get(sql_id), sqlIdParamMap.get(sql_id)));
					}
					else {
						reqCurrSessionsMap.put(sid, new Session1(sid, sqlHashValue, lastCallEt,
								stat1, stat2, stat3, stat4, stat5, stat6, stat7, stat8,
								serial, "", "", "", "", "", "", 0, ""));
					}
				}
				
				
				
				int xidusn = rs.getInt("xidusn");
				int used_ublk = rs.getInt("used_ublk");
				int used_urec = rs.getInt("used_urec");
				
				row.put(DbActiveSessionPack.Oracle.undo_segid, xidusn);
				row.put(DbActiveSessionPack.Oracle.undo_blk, used_ublk);
				row.put(DbActiveSessionPack.Oracle.undo_rec, used_urec);
			
				if (OraInfo.version >= 10202) {
					int plsql_entry_object_id = rs.getInt("plsql_entry_object_id");
					int plsql_entry_subprogram_id = rs.getInt("plsql_entry_subprogram_id");
					int plsql_object_id = rs.getInt("plsql_object_id");
					int plsql_subprogram_id = rs.getInt("plsql_subprogram_id");
					row.put(DbActiveSessionPack.Oracle.plsql_entry_object_id, plsql_entry_object_id);
					row.put(DbActiveSessionPack.Oracle.plsql_entry_subprogram_id, plsql_entry_subprogram_id);
					row.put(DbActiveSessionPack.Oracle.plsql_object_id, plsql_object_id);
					row.put(DbActiveSessionPack.Oracle.plsql_subprogram_id, plsql_subprogram_id);
	
					tc_plsql_entry_object_id.add(plsql_entry_object_id);
					tc_plsql_entry_subprogram_id.add(plsql_entry_subprogram_id);
					tc_plsql_object_id.add(plsql_object_id);
					tc_plsql_subprogram_id.add(plsql_subprogram_id);				
				}
		
				if(OraInfo.versionMajor >= 11) {
					int port = rs.getInt("port");
					String sql_exec_start = rs.getString("sql_exec_start");
					if (sql_exec_start == null) sql_exec_start = "";
					int sql_exec_id = rs.getInt("sql_exec_id");
					String prev_exec_start = rs.getString("prev_exec_start");
					if (prev_exec_start == null) prev_exec_start = "";
					int prev_exec_id = rs.getInt("prev_exec_id");
					String final_blocking_session_status = rs.getString("final_blocking_session_status");
					if (final_blocking_session_status == null) final_blocking_session_status = "";

					int final_blocking_instance = rs.getInt("final_blocking_instance");
					int final_blocking_session = rs.getInt("final_blocking_session");
					row.put(DbActiveSessionPack.Oracle.port, port);
					row.put(DbActiveSessionPack.Oracle.sql_exec_start, sql_exec_start);
					row.put(DbActiveSessionPack.Oracle.sql_exec_id, sql_exec_id);
					row.put(DbActiveSessionPack.Oracle.prev_exec_start, prev_exec_start);
					row.put(DbActiveSessionPack.Oracle.prev_exec_id, prev_exec_id);
					row.put(DbActiveSessionPack.Oracle.final_blocking_session_status, final_blocking_session_status);
					row.put(DbActiveSessionPack.Oracle.final_blocking_instance, final_blocking_instance);
					row.put(DbActiveSessionPack.Oracle.final_blocking_session, final_blocking_session);

					tc_port.add(port);
					tc_sql_exec_start.add(sql_exec_start);
					tc_sql_exec_id.add(sql_exec_id);
					tc_prev_exec_start.add(prev_exec_start);
					tc_prev_exec_id.add(prev_exec_id);
					tc_final_blocking_session_status.add(final_blocking_session_status);
					tc_final_blocking_instance.add(final_blocking_instance);
					tc_final_blocking_session.add(final_blocking_session);
				}
		
		
				if(OraInfo.versionMajor >= 18) {
					long cpu_used = rs.getLong("cpu_used");
					row.put(DbActiveSessionPack.Oracle.cpu_used, cpu_used);
										
					tc_cpu_used.add(cpu_used);
				
					int cpu_usage;
					// Usage is scaled so that 10000 means 100.00%. The formula treats cpu_used as
					// 1000 units per millisecond of ptime. For example, inter 5000 ms and delta
					// 2,500,000 give 2,500,000 / 500 = 5000, which is 50.00%.
					PrevCpuInfo prevCpuInfo = prevCpuInfoMap.get(sid);
					if(prevCpuInfo != null) {
						long delta = cpu_used;
						long inter = ptime - prevCpuInfo.ptime;
						// A zero or negative gap falls back to the configured interval in
						// milliseconds, and to 1 second when that interval is 0.
						if(inter <= 0)
							inter = (intervalTime == 0 ? 1 : intervalTime) * 1000L;
						
						// The previous CPU value is subtracted only when the sid still maps to the
						// same spid. A different server process means the counter restarted, so
						// the full value counts as the delta.
						if(prevCpuInfo.pid == spid)
							delta -= prevCpuInfo.cputime;							
						
						// Anything above 100% is clamped. The stored baseline is also lowered by
						// the excess, so the next sample does not inherit it.
						long over100 = delta - 1000L * inter;
						if (over100 >= 0) {
							cpu_usage = 10000;
							cpu_used -= over100;
						} else {
							cpu_usage = (int)(delta / (inter / 10));
						}						
					}
					else {
						cpu_usage = 0;
						prevCpuInfo = new PrevCpuInfo();
						prevCpuInfoMap.put(sid, prevCpuInfo);
					}
					
					row.put(DbActiveSessionPack.Oracle.cpu_usage, cpu_usage);
				
					tc_cpu_usage.add(cpu_usage);
					
					prevCpuInfo.pid = spid;
					prevCpuInfo.cputime = cpu_used;
					prevCpuInfo.ptime = ptime;
					
					if(debugdetail) Logger.sysout("sid: " + sid + "  spid: " + spid + "  cpu_used: " + cpu_used + "  cpu: " + cpu_usage);
				}			
				
				if((ora_opt & 2) == 0) {
					if (sqlText != null && !sqlText.isEmpty()) {

						ParsedSql psql = TraceSQL.escapeLiteral(sqlText);
						row.put(DbActiveSessionPack.Oracle.sql_hash, psql.sqlHash);
						row.put(DbActiveSessionPack.Oracle.sql_param, psql.param);
						
						if(bPeriod) {
						
							// nInterval is the smaller of the interval and last_call_et. For
							// example, intervalTime 5 and lastCallEt 3 give 3.
							int nInterval = (int) ((intervalTime > lastCallEt)?lastCallEt:intervalTime);
							
							final boolean bExec;
							if (prevSession1==null) bExec = true;
							else if (prevSession1.sql_hash_value != sqlHashValue) {
								// Same new-execution rules as the branch without SQL text. The
								// stored start offset lets sql_et count only time spent on the
								// current statement.
								bExec = true;
								if(lastCallEt > intervalTime)
									sqlStartEtMap.put(sid, lastCallEt - (int) intervalTime);
							}
							else if (prevSession1.last_call_et > lastCallEt) bExec = true;
							else if (prevSession1.last_call_et <= intervalTime && lastCallEt <= intervalTime) bExec = true;
							else bExec = false;
							
							final boolean bWait = waitEvent != null;
							
							if((ora_opt & 1) != 0) {
								int sql_et;
								Integer sqlStartEt = sqlStartEtMap.get(sid);
								if(sqlStartEt == null) {									
									if(debugdetail) Logger.sysout("================================ sqlStartEt null 1");
									sql_et = lastCallEt;
								}
								else {
									// If last_call_et is below the stored offset, a new call has
									// started since it was stored. The raw value is used and the
									// stale offset is dropped.
									if(sqlStartEt <= lastCallEt) {
										sql_et = lastCallEt - sqlStartEt;
									}
									else {
										sql_et = lastCallEt;
										sqlStartEtMap.remove(sid);
									}
								}
								
								if(psql.sqlHash != 0) {
									sqlStatSum('B', dbname, psql.sqlHash, sql_id, nInterval, sql_et, bWait, bExec, delta1, delta2, delta4, delta5, delta7);
									sqlStatSum('U', schemaName, psql.sqlHash, sql_id, nInterval, sql_et, bWait, bExec, delta1, delta2, delta4, delta5, delta7);
									sqlStatSum('H', machine, psql.sqlHash, sql_id, nInterval, sql_et, bWait, bExec, delta1, delta2, delta4, delta5, delta7);
									sqlStatSum('P', program, psql.sqlHash, sql_id, nInterval, sql_et, bWait, bExec, delta1, delta2, delta4, delta5, delta7);
									sqlStatSum('M', module, psql.sqlHash, sql_id, nInterval, sql_et, bWait, bExec, delta1, delta2, delta4, delta5, delta7);
									sqlStatSum('O', osUser, psql.sqlHash, sql_id, nInterval, sql_et, bWait, bExec, delta1, delta2, delta4, delta5, delta7);
									
									sqlStatSum_TC(sql_hash_value, dbname, schemaName, machine, program, module, osUser, nInterval, sql_et, bWait, bExec, delta1, delta2, delta4, delta5, delta7, sql_id, plan_hash_value);								
								}
							}
							else {
								// Without stats in the main query, this session's execution flags
								// are kept until the sesstat pass, where deltas exist and the sums
								// are recorded.
								Session2 ses2 = new Session2();
								ses2.sid = sid;
								ses2.nInterval = nInterval;
								ses2.bExec = bExec;
								ses2.bWait = bWait;
								ses2.sqlHash = psql.sqlHash;
								ses2.sql_hash_value = sqlHashValue;
								
								session2Map.put(sid, ses2);
							}
						}						
					}
					if (prevSqlText != null && !prevSqlText.isEmpty()) {
						ParsedSql psql = TraceSQL.escapeLiteral(prevSqlText);
						row.put(DbActiveSessionPack.Oracle.prev_sql_hash, psql.sqlHash);
						row.put(DbActiveSessionPack.Oracle.prev_sql_param, psql.param);
						
						tc_prev_sql_hash.add(prevSession1 != null ? prevSession1.sql_hash_value : 0L);
					}
					else {
						tc_prev_sql_hash.add(0L);						
					}
				}
				else {					
					if(bPeriod) {
						int nInterval = (int) ((intervalTime > lastCallEt)?lastCallEt:intervalTime);
						
						// A new execution is assumed when there is no previous snapshot, when the
						// SQL hash changed, when last_call_et went down (a new call started), or
						// when both samples fall inside one interval. In the last two cases the
						// previous call is reported to xview as finished.
						final boolean bExec;
						if (prevSession1==null) bExec = true;
						else if (prevSession1.sql_hash_value != sqlHashValue) {
							bExec = true;
							// When the SQL changed but last_call_et is longer than one interval,
							// the part that elapsed before this interval is stored. For example,
							// with intervalTime 5 and lastCallEt 12 the stored value is 7, so
							// sql_et is 12 - 7 = 5.
							if(lastCallEt > intervalTime)
								sqlStartEtMap.put(sid, lastCallEt - (int) intervalTime);
						}
						else if (prevSession1.last_call_et > lastCallEt) {
							bExec = true;
							
							xview_sid.add(prevSession1.pid);
							xview_con_name.add(prevSession1.con_name);
							xview_machine.add(prevSession1.machine);
							xview_module.add(prevSession1.module);
							xview_program.add(prevSession1.program);
							xview_sql_id.add(prevSession1.sql_id);
							xview_schemaname.add(prevSession1.schemaname);
							xview_sql_hash.add(prevSession1.sql_hash_value);
							xview_elapse_time.add(prevSession1.last_call_et);
							xview_serial.add(prevSession1.serial);
						}
						else if (prevSession1.last_call_et <= intervalTime && lastCallEt <= intervalTime) {
							bExec = true;
							
							xview_sid.add(prevSession1.pid);
							xview_con_name.add(prevSession1.con_name);
							xview_machine.add(prevSession1.machine);
							xview_module.add(prevSession1.module);
							xview_program.add(prevSession1.program);
							xview_sql_id.add(prevSession1.sql_id);
							xview_schemaname.add(prevSession1.schemaname);
							xview_sql_hash.add(prevSession1.sql_hash_value);
							xview_elapse_time.add(prevSession1.last_call_et);
							xview_serial.add(prevSession1.serial);
						}
						else bExec = false;
						
						final boolean bWait = waitEvent != null;
						
						Session2 ses2 = new Session2();
						ses2.sid = sid;
						ses2.nInterval = nInterval;
						ses2.bExec = bExec;
						ses2.bWait = bWait;
						ses2.sqlHash = 0;
						ses2.sql_hash_value = sqlHashValue;
						
						session2Map.put(sid, ses2);
						
						
					}
					
					// Plan hashes are cached by sql_id so the columns filled after the text lookup
					// can find them.
					sqlIdPlanHashMap.put(sql_id, plan_hash_value);
					sqlIdPlanHashMap.put(prev_sql_id, prev_plan_hash_value);
				}
		
				actPack.add(dbname, row);
			}
		});
		
		
		// If the agent's session was not seen in this result set, it is forgotten so it can be
		// found again by module next time.
		if(!skipped) {
			skip_sid = 0;
			DbInfo.skip_sid = 0;
		}
		
		
		// The module is set again on the agent's connection whenever its session is not known, so
		// the next query can recognize it.
		if(skip_valvadex && skip_sid == 0) {
			DaoProxy.execute(sqlSetModule);
		}
		
		
		// With bit 2 of ora_opt, SQL text is not read in the main query. The sql_ids missing from
		// the cache are fetched from v$sqlarea in one IN query, with one placeholder per collected
		// id.
		if((ora_opt & 2) != 0) {
		
			if(debugbeginend) timeElapse2 = System.currentTimeMillis();
			
			int paramSize = sqlIdParam.size(); 
			if (paramSize > 0) {
				String strBind = "";
				for(int i=0;i<paramSize;i++) {
					if(!strBind.isEmpty()) strBind += ',';
					strBind += '?';
				}
				String sqlText = sqlActiveSession_S2 + strBind + ')';
				
			
				DaoProxy.read1Param(sqlText, sqlIdParam, new H2<String, ResultSet> () {

					@Override
					public void process(String dummydbname, ResultSet rs)
							throws Exception {
						String sql_id = rs.getString(1);
						if(sql_id == null) sql_id = "";
						String sql_text = rs.getString(2);
						if(sql_text == null) sql_text = "";
						long sql_hash_value = rs.getLong(3);
					
						ParsedSql psql = TraceSQL.escapeLiteral(sql_text);
						// Text is registered under Oracle's hash_value. The normalized hash from
						// escapeLiteral is cached per sql_id for later rows.
						DataTextAgentV2.SQL.add(sql_hash_value, sql_text);
						sqlIdHashMap.put(sql_id, psql.sqlHash);
						if((ora_opt & 4) != 0) {
							sqlIdParamMap.put(sql_id, psql.param);
						}
					}
				});
			}
			
			
			// These lists are filled in tc_sql_id order, so they stay index-aligned with the other
			// per-session columns.
			for(int i=0;i<tc_sql_id.size();i++) {
				String sql_id = tc_sql_id.getString(i);
				int sqlHash;
				try {
					sqlHash = sqlIdHashMap.get(sql_id);
				}catch(Exception e) {
					sqlHash = 0;
				}
				long plan_hash_value;
				try {
					plan_hash_value = sqlIdPlanHashMap.get(sql_id);
				}catch(Exception e) {
					plan_hash_value = 0;
				}
				
				tc_plan_hash_value.add(plan_hash_value);
				
				String prev_sql_id = tc_prev_sql_id.getString(i);
				int prev_sqlHash;
				try {
					prev_sqlHash = sqlIdHashMap.get(prev_sql_id);
				}catch(Exception e) {
					prev_sqlHash = 0;
				}
				tc_prev_sql_hash.add(prev_sqlHash);
				
				long prev_plan_hash_value;
				try {
					prev_plan_hash_value = sqlIdPlanHashMap.get(prev_sql_id);
				}catch(Exception e) {
					prev_plan_hash_value = 0;
				}
				tc_prev_plan_hash_value.add(prev_plan_hash_value);				
			}
			
			// The rows were built before the text lookup, so the sql hash, plan hash and optional
			// params are filled in now. The hash is also copied into Session2 so the sesstat pass
			// can record per-SQL sums.
			final String[] dbnames = actPack.getDBNames();
			for(int i=0; i<dbnames.length; i++) {
				List<IntMapValue> m = actPack.get(dbnames[i]);
				for(int j=0;j<m.size();j++) {
					IntMapValue row = m.get(j);
					int sid = row.getInt(DbActiveSessionPack.Oracle.sid);					
					String sql_id = row.getText(DbActiveSessionPack.Oracle.sql_id);
					if(sql_id != null && !sql_id.isEmpty()) {
						int sqlHash;
						try {
							sqlHash = sqlIdHashMap.get(sql_id);
						}catch(Exception e) {
							sqlHash = 0;
						}
						row.put(DbActiveSessionPack.Oracle.sql_hash, sqlHash);
						
						long plan_hash_value = 0;
						try {
							plan_hash_value = sqlIdPlanHashMap.get(sql_id);
						}catch(Exception e) {
							plan_hash_value = 0;
						}
						
						if((ora_opt & 4) != 0) {
							try {
								String sqlParamFromMap = sqlIdParamMap.get(sql_id);
								row.put(DbActiveSessionPack.Oracle.sql_param, sqlParamFromMap);
							} catch(Exception e) {}
						}
						
						Session2 ses2 = session2Map.get(sid);
						if(ses2 != null)
							ses2.sqlHash = sqlHash;
					}
					
					String prev_sql_id = row.getText(DbActiveSessionPack.Oracle.prev_sql_id);
					if(prev_sql_id != null && !prev_sql_id.isEmpty()) {					
						int sqlHash;
						try {
							sqlHash = sqlIdHashMap.get(prev_sql_id);
						}catch(Exception e) {
							sqlHash = 0;
						}
						row.put(DbActiveSessionPack.Oracle.prev_sql_hash, sqlHash);
						
						long prev_plan_hash_value;
						try {
							prev_plan_hash_value = sqlIdPlanHashMap.get(prev_sql_id);
						}catch(Exception e) {
							prev_plan_hash_value = 0;
						}
						
						if((ora_opt & 4) != 0) {
							try {
								String sqlParamFromMap = sqlIdParamMap.get(prev_sql_id);
								row.put(DbActiveSessionPack.Oracle.prev_sql_param, sqlParamFromMap);
							} catch(Exception e) {}
						}
					}
				}
			}
			
			// At most 20 of the first entries are removed per map per call. A cache can therefore
			// stay above sqlIdCacheMax for several calls before shrinking back.
			int n = sqlIdHashMap.size();
			int m = sqlIdPlanHashMap.size();
			int i = 0, i2 = 0, i3 = 0;
			
			for(i=0;i<20;i++) {
				if(n > sqlIdCacheMax) {
					sqlIdHashMap.removeFirst();
					n--;
				}
				else
					break;
			}
			if((ora_opt & 4) != 0) {
				n =	sqlIdParamMap.size();
				for(i2=0;i2<20;i2++) {
					if(n > sqlIdCacheMax) {
						sqlIdParamMap.removeFirst();
						n--;
					}
					else
						break;
				}
			}
			for(i3=0;i3<20;i3++) {
				if(m > sqlIdCacheMax) {
					sqlIdPlanHashMap.removeFirst();
					m--;
				}
				else
					break;
			}
			// i and i2 are the counts removed from each cache by the loops above.
			if((i | i2) > 0) {
				Logger.sysout("sqlIdHashMap remove: " + i + "  sqlIdParamMap remove: " + i2);
			}
			
			if(debugtiming) {
				timeElapse2 = System.currentTimeMillis() - timeElapse2;	
				Logger.printlnf("WA907a", "OraAcitve Session sql text elapse: " + timeElapse2);
			}
		}
				
		
		// Without bit 1 of ora_opt, session statistics come from a second query. It uses an IN
		// list with one bind per sid collected above. For example, three sids give prefix +
		// "?,?,?" + ")". With no sids the query is skipped.
		if((ora_opt & 1) == 0) {
			final IntKeyMap<long[]> sesStats = new IntKeyMap<long[]>();
			if(use_sesstat) {

				if(debugbeginend) timeElapse2 = System.currentTimeMillis();
								
				String sqlSesStat = sqlActiveSession_sesstat;
				
				Iterator<Integer> it = activeSessionSidList.iterator();
				sidParam.clear();
				if(it.hasNext()) {
					while(true) {					
						sqlSesStat += sqlActiveSession_sesstat_Param;
						
					    final DaoProxy.sqlParam param = new DaoProxy.sqlParam();
					    param.type = 2;
					    param.n = it.next();
					    sidParam.add(param);
					    if(!it.hasNext())
					    	break;
						
						sqlSesStat += sqlActiveSession_sesstat_connect;
					}
				}
				sqlSesStat += sqlActiveSession_sesstat_2;
				if(debugdetail) Logger.sysout("SesStat sql: " + sqlSesStat);
				if(!sidParam.isEmpty()) {				
				DaoProxy.read1Param(sqlSesStat, sidParam, new H2<String, ResultSet> () {
	
					@Override
					public void process(String dummydbname, ResultSet rs)
						throws Exception {
						int sid = rs.getInt(1);
						int statno = rs.getInt(2);
						long value = rs.getLong(3);					
						long[] lvalues = sesStats.get(sid);
						// Rows come back as (sid, statistic#, value). Each statistic# equal to one
						// of idxStat1..8 fills the matching slot. Other numbers are ignored, and
						// slots with no row stay 0.
						if(lvalues == null) {
							lvalues = new long[8];
							sesStats.put(sid, lvalues);
						}
						
						if(statno == idxStat1) { 
							lvalues[0] = value;
						}
						else if(statno == idxStat2) {
							lvalues[1] = value;
						}
						else if(statno == idxStat3) {
							lvalues[2] = value;
						}
						else if(statno == idxStat4) {
							lvalues[3] = value;
						}
						else if(statno == idxStat5) {
							lvalues[4] = value;
						}
						else if(statno == idxStat6) {
							lvalues[5] = value;
						}
						else if(statno == idxStat7) {
							lvalues[6] = value;
						}
						else if(statno == idxStat8) {
							lvalues[7] = value;
						}
					}
				});
				}
				if(debugtiming) {
					timeElapse2 = System.currentTimeMillis() - timeElapse2;
					Logger.printlnf("WA907b", "OraAcitve Session sesstat elapse: " + timeElapse2);
				}
			}
			
			final String[] dbnames = actPack.getDBNames();
			long delta1 = 0, delta2 = 0, delta3 = 0, delta4 = 0, delta5 = 0,
				delta6 = 0, delta7 = 0, delta8 = 0;
			
			for(int i=0; i<dbnames.length; i++) {
				List<IntMapValue> m = actPack.get(dbnames[i]);
		

				for(int j=0;j<m.size();j++) {
					IntMapValue row = m.get(j);					
					int sid = row.getInt(DbActiveSessionPack.Oracle.sid);
					String sql_id = row.getText(DbActiveSessionPack.Oracle.sql_id);
					int serial = row.getInt(DbActiveSessionPack.Oracle.serial);
					
					// Rows with sid 0 are not diffed or stored.
					if(sid != 0) {
						long[] lvalues = null;
						if(use_sesstat) {
							lvalues = sesStats.get(sid); 
							if(lvalues != null) {
								
								row.put(DbActiveSessionPack.Oracle.stat1_sigma, lvalues[0]);
								row.put(DbActiveSessionPack.Oracle.stat2_sigma, lvalues[1]);
								row.put(DbActiveSessionPack.Oracle.stat3_sigma, lvalues[2]);
								row.put(DbActiveSessionPack.Oracle.stat4_sigma, lvalues[3]);
								row.put(DbActiveSessionPack.Oracle.stat5_sigma, lvalues[4]);
								row.put(DbActiveSessionPack.Oracle.stat6_sigma, lvalues[5]);
								row.put(DbActiveSessionPack.Oracle.stat7_sigma, lvalues[6]);
								row.put(DbActiveSessionPack.Oracle.stat8_sigma, lvalues[7]);
								
								final Session1 prevSession1;
						
							
								if(bPeriod || (prevSessionTime > reqPrevSessionTime)) {
									prevSession1 = prevSessionsMap.get(sid);
								}
								else {
									prevSession1 = reqPrevSessionsMap.get(sid);
								}
								
								// With no previous snapshot all deltas are 0. This keeps a first
								// sighting from reporting cumulative totals.
								if (prevSession1 == null) {
									delta1 = 0; delta2 = 0; delta3 = 0; delta4 = 0; delta5 = 0;
									delta6 = 0; delta7 = 0; delta8 = 0;
								}
								else {
									delta1 = (lvalues[0] - prevSession1.stat1);
									if (delta1 < 0) delta1 = 0;
									delta2 = (lvalues[1] - prevSession1.stat2);
									if (delta2 < 0) delta2 = 0;
									delta3 = (lvalues[2] - prevSession1.stat3);
									if (delta3 < 0) delta3 = 0;
									delta4 = (lvalues[3] - prevSession1.stat4);
									if (delta4 < 0) delta4 = 0;
									delta5 = (lvalues[4] - prevSession1.stat5);
									if (delta5 < 0) delta5 = 0;
									
									delta6 = lvalues[5];
									
									delta7 = (lvalues[6] - prevSession1.stat7);
									if (delta7 < 0) delta7 = 0;
									
									delta8 = lvalues[7];					
								}

								row.put(DbActiveSessionPack.Oracle.stat1, delta1);
								row.put(DbActiveSessionPack.Oracle.stat2, delta2);
								row.put(DbActiveSessionPack.Oracle.stat3, delta3);
								row.put(DbActiveSessionPack.Oracle.stat4, delta4);
								row.put(DbActiveSessionPack.Oracle.stat5, delta5);
								row.put(DbActiveSessionPack.Oracle.stat6, delta6);
								row.put(DbActiveSessionPack.Oracle.stat7, delta7);
								row.put(DbActiveSessionPack.Oracle.stat8, delta8);
							
							
								TagCountPack tc_ses = new TagCountPack();
								tc_ses.time = ptime;
								tc_ses.category = "db_oracle_sesstat";
								tc_ses.putTag("oname", DbInfo.oname);
								
								tc_ses.put("session logical reads",	delta1);
								tc_ses.put("physical reads",	delta2);
								tc_ses.put("execute count",	delta3);
								tc_ses.put("parse count (hard)",	delta4);
								tc_ses.put("parse count (total)",	delta5);
								tc_ses.put("opened cursors current",			delta6);
								tc_ses.put("db block changes",	delta7);
								tc_ses.put("session pga memory",	delta8);
								tc_ses.put("sid",sid);
								DataPackSender.send(tc_ses);
							}
						}
						
						final Session2 ses2 = session2Map.get(sid);
						final int last_call_et = row.getInt(DbActiveSessionPack.Oracle.last_call_et);
						int sql_et;
						Integer sqlStartEt = sqlStartEtMap.get(sid);
						if(sqlStartEt == null) {									
							if(debugdetail) Logger.sysout("================================ sqlStartEt null 2. sid: " + sid);
							sql_et = last_call_et;
						}
						else {
							// Same sql_et rule as in the row loop. The offset stored when the SQL
							// hash changed is subtracted, and it is dropped once last_call_et
							// falls below it.
							if(sqlStartEt <= last_call_et) {
								sql_et = last_call_et - sqlStartEt;
							}
							else {
								sql_et = last_call_et;
								sqlStartEtMap.remove(sid);
							}
						}
						
						long sql_hash_value = 0;
									
						// Per-SQL sums are recorded only once the SQL hash is known. Without bit 2
						// it comes from the row loop; with bit 2 it comes from the sql_id text
						// lookup.
						if(ses2 != null && ses2.sqlHash != 0) {
							long plan_hash_value;
							try {
								plan_hash_value = sqlIdPlanHashMap.get(sql_id);
							}catch(Exception e) {
								plan_hash_value = 0;
							}
						
							sqlStatSum('B', row.getText(DbActiveSessionPack.Oracle.db), 
									ses2.sqlHash, sql_id, ses2.nInterval, sql_et, ses2.bWait, ses2.bExec,
									delta1, delta2, delta4, delta5, delta7);
							sqlStatSum('U', row.getText(DbActiveSessionPack.Oracle.schemaname), 
									ses2.sqlHash, sql_id, ses2.nInterval, sql_et, ses2.bWait, ses2.bExec,
									delta1, delta2, delta4, delta5, delta7);
							sqlStatSum('H', row.getText(DbActiveSessionPack.Oracle.machine), 
									ses2.sqlHash, sql_id, ses2.nInterval, sql_et, ses2.bWait, ses2.bExec,
									delta1, delta2, delta4, delta5, delta7);
							sqlStatSum('P', row.getText(DbActiveSessionPack.Oracle.program), 
									ses2.sqlHash, sql_id, ses2.nInterval, sql_et, ses2.bWait, ses2.bExec,
									delta1, delta2, delta4, delta5, delta7);
							sqlStatSum('M', row.getText(DbActiveSessionPack.Oracle.module), 
									ses2.sqlHash, sql_id, ses2.nInterval, sql_et, ses2.bWait, ses2.bExec,
									delta1, delta2, delta4, delta5, delta7);
							sqlStatSum('O', row.getText(DbActiveSessionPack.Oracle.osuser), 
									ses2.sqlHash, sql_id, ses2.nInterval, sql_et, ses2.bWait, ses2.bExec,
									delta1, delta2, delta4, delta5, delta7);
							
							sqlStatSum_TC(ses2.sql_hash_value, row.getText(DbActiveSessionPack.Oracle.db), 
									row.getText(DbActiveSessionPack.Oracle.schemaname),
									row.getText(DbActiveSessionPack.Oracle.machine),
									row.getText(DbActiveSessionPack.Oracle.program),
									row.getText(DbActiveSessionPack.Oracle.module),
									row.getText(DbActiveSessionPack.Oracle.osuser),
									ses2.nInterval, sql_et, ses2.bWait, ses2.bExec,
									delta1, delta2, delta4, delta5, delta7,
									row.getText(DbActiveSessionPack.Oracle.sql_id), plan_hash_value);
							
							sql_hash_value = ses2.sql_hash_value;
						 
						}
						// The stored snapshot uses the sesstat totals when they were read, and
						// zeros otherwise.
						if(use_sesstat && lvalues != null) {
							if(bPeriod) {
								currSessionsMap.put(sid, new Session1(sid, sql_hash_value, last_call_et, 
										lvalues[0], lvalues[1], lvalues[2], lvalues[3], lvalues[4], lvalues[5], lvalues[6], lvalues[7], serial,
										row.getText(DbActiveSessionPack.Oracle.db),
										row.getText(DbActiveSessionPack.Oracle.machine),
										row.getText(DbActiveSessionPack.Oracle.module),
										row.getText(DbActiveSessionPack.Oracle.program),
										row.getText(DbActiveSessionPack.Oracle.sql_id),
										row.getText(DbActiveSessionPack.Oracle.schemaname),
										row.getInt(DbActiveSessionPack.Oracle.sql_hash),
										row.getText(DbActiveSessionPack.Oracle.sql_param)));
							}
							else {
								reqCurrSessionsMap.put(sid, new Session1(sid, sql_hash_value, last_call_et, 
										lvalues[0], lvalues[1], lvalues[2], lvalues[3], lvalues[4], lvalues[5], lvalues[6], lvalues[7], serial,
										"", "","",
										"","","", 0,
										""));
							}
						}
						else {
							if(bPeriod) {
								currSessionsMap.put(sid, new Session1(sid, sql_hash_value, last_call_et, 
										0, 0, 0, 0, 0, 0, 0, 0, serial,
										row.getText(DbActiveSessionPack.Oracle.db),
										row.getText(DbActiveSessionPack.Oracle.machine),
										row.getText(DbActiveSessionPack.Oracle.module),
										row.getText(DbActiveSessionPack.Oracle.program),
										row.getText(DbActiveSessionPack.Oracle.sql_id),
										row.getText(DbActiveSessionPack.Oracle.schemaname),
										row.getInt(DbActiveSessionPack.Oracle.sql_hash),
										row.getText(DbActiveSessionPack.Oracle.sql_param)));
							}
							else {
								reqCurrSessionsMap.put(sid, new Session1(sid, sql_hash_value, last_call_et, 
										0, 0, 0, 0, 0, 0, 0, 0, serial,
										"", "","",
										"","","", 0,
										""));
							}
						}
					}
					// Every session seen again is removed from the previous snapshot. When the
					// loop ends, prevSessionsMap holds only sessions that were present last time
					// and are gone now.
					prevSessionsMap.remove(sid);					
				}
			}
		}
				
		tc.put("con_id", tc_con_id);
		tc.put("con_name", tc_db);
		tc.put("saddr", tc_saddr);
		tc.put("sid", tc_sid);
		// The sid list is also sent as the row id column.
		tc.put("@id", tc_sid);
		tc.put("serial#", tc_serial);
		tc.put("username", tc_username);
		tc.put("command", tc_command);
		tc.put("taddr", tc_taddr);
		tc.put("lockwait", tc_lockwait);
		tc.put("status", tc_status);
		tc.put("schemaname", tc_schemaname);
		tc.put("osuser", tc_osuser);
		tc.put("spid", tc_spid);
		tc.put("cpu_used", tc_cpu_used);
		tc.put("cpu_usage", tc_cpu_usage);
		tc.put("process", tc_process);
		tc.put("machine", tc_machine);
		tc.put("port", tc_port);
		tc.put("terminal", tc_terminal);
		tc.put("program", tc_program);
		tc.put("type", tc_type);
		tc.put("sql_address", tc_sql_address);
		tc.put("sql_hash_value", tc_sql_hash_value);
		tc.put("sql_id", tc_sql_id);
		tc.put("sql_child_number", tc_sql_child_number);
		tc.put("sql_exec_start", tc_sql_exec_start);
		tc.put("sql_exec_id", tc_sql_exec_id);
		tc.put("prev_sql_addr", tc_prev_sql_addr);
		tc.put("prev_hash_value", tc_prev_hash_value);
		tc.put("prev_sql_id", tc_prev_sql_id);
		tc.put("prev_child_number", tc_prev_child_number);
		tc.put("prev_exec_start", tc_prev_exec_start);
		tc.put("prev_exec_id", tc_prev_exec_id);
		tc.put("plsql_entry_object_id", tc_plsql_entry_object_id);
		tc.put("plsql_entry_subprogram_id", tc_plsql_entry_subprogram_id);
		tc.put("plsql_object_id", tc_plsql_object_id);
		tc.put("plsql_subprogram_id", tc_plsql_subprogram_id);
		tc.put("module", tc_module);
		tc.put("action", tc_action);
		tc.put("client_info", tc_client_info);
		tc.put("row_wait_obj#", tc_row_wait_obj);
		tc.put("row_wait_file#", tc_row_wait_file);
		tc.put("row_wait_block#", tc_row_wait_block);
		tc.put("row_wait_row#", tc_row_wait_row);
		tc.put("logon_time", tc_logon_time);
		tc.put("last_call_et", tc_last_call_et);
		tc.put("pdml_status", tc_pdml_status);
		tc.put("pddl_status", tc_pddl_status);
		tc.put("pq_status", tc_pq_status);
		tc.put("client_identifier", tc_client_identifier);
		tc.put("blocking_session_status", tc_blocking_session_status);
		tc.put("blocking_instance", tc_blocking_instance);
		tc.put("blocking_session", tc_blocking_session);
		tc.put("final_blocking_session_status", tc_final_blocking_session_status);
		tc.put("final_blocking_instance", tc_final_blocking_instance);
		tc.put("final_blocking_session", tc_final_blocking_session);
		tc.put("seq#", tc_seq);
		tc.put("event#", tc_event_no);
		tc.put("event", tc_event);
		tc.put("p1", tc_p1);
		tc.put("p2", tc_p2);
		tc.put("p3", tc_p3);
		tc.put("wait_class#", tc_wait_class);
		tc.put("wait_time", tc_wait_time);
		tc.put("seconds_in_wait", tc_seconds_in_wait);
		tc.put("state", tc_state);
		tc.put("service_name", tc_service_name);
		tc.put("inst_id", tc_inst_id);
		
		tc.put("undo_segid", tc_undo_segid);
		tc.put("undo_blk", tc_undo_blk);
		tc.put("undo_rec", tc_undo_rec);
		tc.put("sql_hash", tc_sql_hash);
		tc.put("prev_sql_hash", tc_prev_hash_value);
		tc.put("plan_hash_value", tc_plan_hash_value);
		tc.put("prev_plan_hash_value", tc_prev_plan_hash_value);
		
		// Whatever is left in prevSessionsMap is reported as a finished session. A session is
		// reported only if its last recorded last_call_et is at least xviewSkipSession_time, so
		// short calls are dropped.
		int[] pidKey = prevSessionsMap.keyArray();        
        for(int i = 0; i< pidKey.length; i++) {

        	if (prevSessionsMap.get(pidKey[i]).last_call_et >= xviewSkipSession_time) {
                xview_sid.add(prevSessionsMap.get(pidKey[i]).pid);
                xview_con_name.add(prevSessionsMap.get(pidKey[i]).con_name);
                xview_machine.add(prevSessionsMap.get(pidKey[i]).machine);
                xview_module.add(prevSessionsMap.get(pidKey[i]).module);
                xview_program.add(prevSessionsMap.get(pidKey[i]).program);
                xview_sql_hash.add(prevSessionsMap.get(pidKey[i]).sql_hash_value);
                xview_sql_id.add(prevSessionsMap.get(pidKey[i]).sql_id);
                xview_schemaname.add(prevSessionsMap.get(pidKey[i]).schemaname);
                xview_elapse_time.add(prevSessionsMap.get(pidKey[i]).last_call_et);
                xview_serial.add(prevSessionsMap.get(pidKey[i]).serial);    
            }
		}
        
        TagCountPack tc_xview = new TagCountPack();
        tc_xview.time = ptime;
        tc_xview.category = "db_oracle_xview";
        tc_xview.putTag("oname", DbInfo.oname);
        tc_xview.putTag("_no_5m_hour_", 0L);        
        
        tc_xview.put("sid", xview_sid);
        tc_xview.put("con_name", xview_con_name);
        tc_xview.put("machine", xview_machine);
        tc_xview.put("module", xview_module);
        tc_xview.put("program", xview_program);
        tc_xview.put("sql_hash", xview_sql_hash);
        tc_xview.put("sql_id", xview_sql_id);
        tc_xview.put("schemaname", xview_schemaname);
        tc_xview.put("elapsed_time", xview_elapse_time);
        tc_xview.put("serial_no", xview_serial);
        
        // The xview pack is sent only when it has content.
        if(tc_xview.size() > 0)
        	DataPackSender.send(tc_xview);
		
		// Clearing the previous map leaves it empty for its turn as the current map after the next
		// swap. The time is kept for the throttle and for the snapshot choice.
		if(bPeriod) {
			prevSessionsMap.clear();			
			prevSessionTime = ptime;
		}
		else {
			reqPrevSessionsMap.clear();
			reqPrevSessionTime = ptime;		
		}

    }
}
