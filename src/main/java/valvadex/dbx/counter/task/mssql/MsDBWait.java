/*
 * Polls SQL Server's sys.dm_os_wait_stats and turns its cumulative per-wait-type counts and times
 * into per-cycle differences. Each call adds those differences to the given DbRealCounterPack and
 * sends a DbWaitClassPack with one "wait" total. About once per day, checked at most every ten
 * minutes, it first registers "(count)" and "(time)" counter names, and the time unit, with
 * DataTextAgent. The static prevWaitValue map keeps the last raw readings between calls. Because
 * this map and the schedule fields are static, every instance in the process shares them.
 */
package valvadex.dbx.counter.task.mssql;

import java.sql.ResultSet;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBCounterTask;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataPackSender;
import valvadex.dbx.data.DataTextAgent;
import valvadex.lang.H2;
import valvadex.lang.H3;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.pack.db.DbWaitClassPack;
import valvadex.lang.value.IntMapValue;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;

public class MsDBWait implements IDBCounterTask {

	/**
	 * Lists the wait types that get name registration. It uses the same exclusion list as sql_wait
	 * but has no wait_time_ms filter, so types that have never waited are also registered.
	 */
	public static final String sql_wait_list = "SELECT wait_type\n" +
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
			",'XE_DISPATCHER_JOIN','XE_DISPATCHER_WAIT','XE_TIMER_EVENT')";

	/**
	 * Only rows with wait_time_ms above 0 come back, so a wait type gets no baseline until its
	 * time first becomes non-zero.
	 */
	static String sql_wait = "SELECT wait_type,waiting_tasks_count,wait_time_ms\n" +
			"FROM sys.dm_os_wait_stats\n" +
			"WHERE wait_time_ms>0\n" +
			"AND wait_type NOT IN ('BROKER_EVENTHANDLER','BROKER_RECEIVE_WAITFOR','BROKER_TASK_STOP','BROKER_TO_FLUSH','BROKER_TRANSMITTER'\n" +
			",'CHECKPOINT_QUEUE','CHKPT','CLR_AUTO_EVENT','CLR_MANUAL_EVENT','CLR_SEMAPHORE','DBMIRROR_DBM_EVENT','DBMIRROR_EVENTS_QUEUE'\n" +
			",'DBMIRROR_WORKER_QUEUE','DBMIRRORING_CMD','DIRTY_PAGE_POLL','DISPATCHER_QUEUE_SEMAPHORE','EXECSYNC','FSAGENT','FT_IFTS_SCHEDULER_IDLE_WAIT'\n" +
			",'FT_IFTSHC_MUTEX','HADR_CLUSAPI_CALL','HADR_FILESTREAM_IOMGR_IOCOMPLETION','HADR_LOGCAPTURE_WAIT','HADR_NOTIFICATION_DEQUEUE'\n" +
			",'HADR_TIMER_TASK','HADR_WORK_QUEUE','KSOURCE_WAKEUP','LAZYWRITER_SLEEP','LOGMGR_QUEUE','ONDEMAND_TASK_QUEUE','PWAIT_ALL_COMPONENTS_INITIALIZED'\n" +
			",'QDS_CLEANUP_STALE_QUERIES_TASK_MAIN_LOOP_SLEEP','QDS_PERSIST_TASK_MAIN_LOOP_SLEEP','REQUEST_FOR_DEADLOCK_SEARCH','RESOURCE_QUEUE'\n" +
			",'SERVER_IDLE_CHECK','SLEEP_BPOOL_FLUSH','SLEEP_DBSTARTUP','SLEEP_DCOMSTARTUP','SLEEP_MASTERDBREADY','SLEEP_MASTERMDREADY'\n" +
			",'SLEEP_MASTERUPGRADED','SLEEP_MSDBSTARTUP','SLEEP_SYSTEMTASK','SLEEP_TASK','SLEEP_TEMPDBSTARTUP','SNI_HTTP_ACCEPT'\n" +
			",'SP_SERVER_DIAGNOSTICS_SLEEP','SQLTRACE_BUFFER_FLUSH','SQLTRACE_INCREMENTAL_FLUSH_SLEEP','SQLTRACE_WAIT_ENTRIES','TRACEWRITE'\n" +
			",'WAIT_FOR_RESULTS','WAIT_XTP_CKPT_CLOSE','WAIT_XTP_HOST_WAIT','WAIT_XTP_OFFLINE_CKPT_NEW_LOG','WAITFOR','WAITFOR_TASKSHUTDOWN'\n" +
			",'XE_DISPATCHER_JOIN','XE_DISPATCHER_WAIT','XE_TIMER_EVENT')";

	/**
	 * Holds each wait type's raw cumulative count and time from the previous poll. The keys are
	 * the hashes of name+"(count)" and name+"(time)", the same keys used for registration, and the
	 * differences are computed against these values.
	 */
	static IntMapValue prevWaitValue = new IntMapValue();
	/**
	 * Kept as a field so the row callback can add to it. It is reset at the start of each poll.
	 */
	private static long waitTotal = 0;
	
	/**
	 * p.time of the last schedule check. While it is 0, the next call always runs the check.
	 */
	private static long last_check = 0;
	/**
	 * Day number of the last name registration. While it is 0, registration runs on the next
	 * check.
	 */
	private static long last_date = 0;

	// debug
	private static boolean debugbeginend = false;
	private static boolean debugtiming = false;
	private static long timeElapse = 0;
	/**
	 * When set to 1, the value counts up on each timed call and stops timing after 20 calls.
	 */
	private static int debugtimingperiod = 0;
	
	 /**
	  * Registers a counter name under its hash key. The unit is stored only when it is non-null,
	  * which is why count counters, passed null, get a name only.
	  */
	 public void sendCounter(int key, String name, String unit) {
		 DataTextAgent.DB_COUNTER_NAME.add(key, name);
		if (unit != null)
			DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
	 }
	 
	 /**
	  * Sets the static debug flags from the Configure bitmask. debugTiming wins over
	  * debugTiming1Min through the else-if. The flags are only ever set to true here, so a later
	  * instance never clears them.
	  */
	 public MsDBWait () {
	 	Configure conf = Configure.getInstance();
	 	if ((conf.debug & Configure.debugBeginEnd) != 0) {
	 		debugbeginend = true;
	 	}
	 	if ((conf.debug & Configure.debugTiming) != 0) {
	 		debugbeginend = true;
	 		debugtiming = true;
	 	} else	if ((conf.debug & Configure.debugTiming1Min) != 0) {
	 		debugbeginend = true;
	 		debugtiming = true;
	 		debugtimingperiod = 1;
	 	}
	 }

	/**
	 * Clears the schedule so the next process call registers names again. prevWaitValue is left as
	 * it is, so differences continue from the old baselines.
	 */
	public void init() {
		last_check = 0;
		last_date = 0;
	}

	public void process(TagCountPack p) {
		// not need, get counter value on process(DbRealCounterPack p) method
	}

	/**
	 * First comes the schedule gate: the check runs when more than 600000 ms (10 min) of pack time
	 * has passed, and registration runs when the day number also changed. Then comes an optional
	 * begin log, then the per-row difference pass, and finally the DbWaitClassPack send.
	 */
	public void process(final DbRealCounterPack p) {
		if (p.time - last_check > 10 * 60 * 1000) {
			last_check = p.time;
			// Dividing the millisecond clock by 86400000 gives a whole day number, so registration
			// repeats only when that number changes.
			long today = DateUtil.now() / 86400000L;
			if (last_date != today) {
				last_date = today;
				
				// 하루에 한 번 수행 (wait type list --> TXTAGENT 에 name 을 전송)
				Logger.sysout("MSSQL DBWait sql: " + sql_wait);
				
				// Each returned wait type registers two counters: a count with no unit and a time
				// in "ms".
				DaoProxy.read1(sql_wait_list, new H2<String, ResultSet>() {
					public void process(String dummydbname, ResultSet rs) throws Exception {
						String wait_type = rs.getString(1);
						
						int waitHash = HashUtil.hash(wait_type + "(count)");
						sendCounter(waitHash, wait_type + "(count)", null);
						
						waitHash = HashUtil.hash(wait_type + "(time)");
						sendCounter(waitHash, wait_type + "(time)", "ms");
					}
				});
				
				// Applies the same name and unit registration to the counters that
				// DbRealCounterPack.Mssql supplies.
				DbRealCounterPack.Mssql.send( new H3<Integer, String, String>() {
					public void process(Integer key, String name, String unit) {
						DataTextAgent.DB_COUNTER_NAME.add(key, name);
						if (unit != null)
							DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
					}
				});
			}
		}

		if ( debugbeginend ) {
			if ( debugtiming ) {
				// Short-circuit: the counter is only advanced in one-minute mode. Starting from 1,
				// the calls that see 1 through 20 are timed, and the call that sees 21 turns both
				// flags off. That call therefore skips the begin log, and the end log as well.
				if ( debugtimingperiod > 0 && debugtimingperiod++ > 20 ) {
					debugbeginend = false;
					debugtiming = false;
				} else {
					timeElapse = System.currentTimeMillis();
					Logger.printlnf("WA902", "MsDBWait query begin");
				}
			} else
				Logger.printlnf("WA902", "MsDBWait query begin");
		}
		waitTotal = 0;
		
		// Runs once per returned row. Each row reads the previous count and time, puts only
		// positive differences into p, adds to waitTotal, and then stores the new raw values.
		DaoProxy.read1(sql_wait, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs) throws Exception {
				String wait_type = rs.getString(1);
				long wait_count = rs.getLong(2);
				long wait_time = rs.getLong(3);
				
				// Starts at 0, so a row with no baselines adds nothing to waitTotal.
				long delta = 0;

				// count
				int waitCountHash = HashUtil.hash(wait_type+"(count)");
				// time
				int waitTimeHash = HashUtil.hash(wait_type+"(time)");

				// 이전 주기 값
				long prevCountValue = prevWaitValue.getLong(waitCountHash);
				long prevTimeValue = prevWaitValue.getLong(waitTimeHash);

				// 첫주기 안보냄.
				if ( prevCountValue != 0 ) {
					delta = wait_count - prevCountValue;
					if (delta < 0) {
						// If the server counter drops, the new reading becomes the baseline. For
						// example, with prev 500 and now 20, nothing is sent this cycle and 20 is
						// stored, so later increases are sent from 20.
						delta = 0;
					} else if ( delta > 0) {
						// 변화가 있는 counter 값만 보냄.
						p.put("",  waitCountHash,  delta);
					}
				}
				
				// Example: a stored time of 1000 and a current time of 1250 put 250 ms under
				// waitTimeHash and add 250 to waitTotal.
				if ( prevTimeValue != 0 ) {
					delta = wait_time - prevTimeValue;
					if (delta <0) {
						delta = 0;
					} else if ( delta > 0) {
						p.put("",  waitTimeHash,  delta);
					}
				}
				
				// delta holds the time difference when a time baseline exists, otherwise the count
				// difference. A negative difference is counted as 0.
				waitTotal += delta;
				// The raw values are stored even when the difference was negative or zero. This
				// storing is what makes a dropped counter the new baseline.
				prevWaitValue.put(waitCountHash, wait_count);
				prevWaitValue.put(waitTimeHash, wait_time);
			}
		});
		
		// Copies time, oid and pcode from p so the total lines up with the counters of the same
		// cycle.
		DbWaitClassPack waitClassPack = new DbWaitClassPack();
		waitClassPack.time = p.time;
		waitClassPack.oid = p.oid;
		waitClassPack.pcode = p.pcode;
		IntMapValue row = new IntMapValue();
		row.put(DbWaitClassPack.name, "wait");
		row.put(DbWaitClassPack.value, waitTotal);
		// Sends a single row named "wait" whose value is the summed differences, 0 on the first
		// cycle or when no row changed.
		waitClassPack.add("", row);
		DataPackSender.send(waitClassPack);

		if ( debugbeginend ) {
			if ( debugtiming ) {
				// Elapsed milliseconds since the begin stamp taken earlier in the same call.
				timeElapse = System.currentTimeMillis() - timeElapse;
			}
			Logger.printlnf("WA903", "MsDBWait query end" + ((debugtiming) ? "  elapse: " + timeElapse : ""));
		}
	}

	/**
	 * Does the same work as process(DbRealCounterPack), and also records each positive difference
	 * by its readable name in tcList[0], so tcList must have at least one element.
	 */
	@Override
	public void process(final DbRealCounterPack p, TagCountPack[] tcList) {
		if (p.time - last_check > 10 * 60 * 1000) {
			last_check = p.time;
			long today = DateUtil.now() / 86400000L;
			if (last_date != today) {
				last_date = today;
				
				// 하루에 한 번 수행 (wait type list --> TXTAGENT 에 name 을 전송)
				Logger.sysout("MSSQL DBWait sql: " + sql_wait);
				
				DaoProxy.read1(sql_wait_list, new H2<String, ResultSet>() {
					public void process(String dummydbname, ResultSet rs) throws Exception {
						String wait_type = rs.getString(1);
						
						int waitHash = HashUtil.hash(wait_type + "(count)");
						sendCounter(waitHash, wait_type + "(count)", null);
						
						waitHash = HashUtil.hash(wait_type + "(time)");
						sendCounter(waitHash, wait_type + "(time)", "ms");
					}
				});
				
				DbRealCounterPack.Mssql.send( new H3<Integer, String, String>() {
					public void process(Integer key, String name, String unit) {
						DataTextAgent.DB_COUNTER_NAME.add(key, name);
						if (unit != null)
							DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
					}
				});
			}
		}

		if ( debugbeginend ) {
			if ( debugtiming ) {
				if ( debugtimingperiod > 0 && debugtimingperiod++ > 20 ) {
					debugbeginend = false;
					debugtiming = false;
				} else {
					timeElapse = System.currentTimeMillis();
					Logger.printlnf("WA902", "MsDBWait query begin");
				}
			} else
				Logger.printlnf("WA902", "MsDBWait query begin");
		}
		waitTotal = 0;
		
		DaoProxy.read1(sql_wait, new H2<String, ResultSet>() {
			public void process(String dummydbname, ResultSet rs) throws Exception {
				String wait_type = rs.getString(1);
				long wait_count = rs.getLong(2);
				long wait_time = rs.getLong(3);
				
				long delta = 0;

				// count
				int waitCountHash = HashUtil.hash(wait_type+"(count)");
				// The readable name that tcList[0] uses, where p is keyed by the hash instead.
				String waitCountName = wait_type+"(count)";
				// time
				int waitTimeHash = HashUtil.hash(wait_type+"(time)");
				String waitTimeName = wait_type+"(time)";

				// 이전 주기 값
				long prevCountValue = prevWaitValue.getLong(waitCountHash);
				long prevTimeValue = prevWaitValue.getLong(waitTimeHash);

				// 첫주기 안보냄.
				if ( prevCountValue != 0 ) {
					delta = wait_count - prevCountValue;
					if (delta < 0) {
						delta = 0;
					} else if ( delta > 0) {
						// 변화가 있는 counter 값만 보냄.
						p.put("",  waitCountHash,  delta);
						// Written only when the difference is positive, in step with p, so the two
						// packs carry the same set of changes.
						tcList[0].put(waitCountName, delta);						
					}
				}
				
				if ( prevTimeValue != 0 ) {
					delta = wait_time - prevTimeValue;
					if (delta <0) {
						delta = 0;
					} else if ( delta > 0) {
						p.put("",  waitTimeHash,  delta);
						tcList[0].put(waitTimeName, delta);
					}
				}
				
				// After both blocks, delta holds the time difference if a time baseline existed,
				// and otherwise the count difference.
				waitTotal += delta;
				prevWaitValue.put(waitCountHash, wait_count);
				prevWaitValue.put(waitTimeHash, wait_time);
			}
		});
		
		DbWaitClassPack waitClassPack = new DbWaitClassPack();
		waitClassPack.time = p.time;
		waitClassPack.oid = p.oid;
		waitClassPack.pcode = p.pcode;
		IntMapValue row = new IntMapValue();
		row.put(DbWaitClassPack.name, "wait");
		row.put(DbWaitClassPack.value, waitTotal);
		waitClassPack.add("", row);
		// The total is sent on every call, even when no row produced a difference.
		DataPackSender.send(waitClassPack);
		
		if ( debugbeginend ) {
			if ( debugtiming ) {
				timeElapse = System.currentTimeMillis() - timeElapse;
			}
			Logger.printlnf("WA903", "MsDBWait query end" + ((debugtiming) ? "  elapse: " + timeElapse : ""));
		}
	}
}
