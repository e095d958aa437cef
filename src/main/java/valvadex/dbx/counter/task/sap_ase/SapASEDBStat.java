/*
 * Samples SAP ASE monitoring tables once per collection cycle and fills the caller's counter packs
 * through process(DbRealCounterPack, TagCountPack[]). Cumulative server totals become per-cycle
 * deltas by comparing each reading with the one kept in the static prevValueMap. Server-wide
 * values go into tcList[0]. Per-database activity goes into any pack whose dbName tag matches, and
 * its sums across databases also go into tcList[0]. On the first call, and then once every
 * check_suspect_db_interval calls, one extra pack per database is sent on its own with a suspect
 * flag. The constructor sets that cycle count from the configured intervals.
 */
package valvadex.dbx.counter.task.sap_ase;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import valvadex.dbx.Configure;
import valvadex.dbx.counter.IDBCounterTask;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataPackSender;
import valvadex.lang.H2;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.value.MapValue;

public class SapASEDBStat implements IDBCounterTask {

	/**
	 * The sums collapse all devices into one row, and the callback reads its three columns by
	 * position, so the select order must stay Reads, Writes, IOTime.
	 */
	static String sqlmonDeviceIO = "select /* ValvaDex10D#1 */ sum(Reads),sum(Writes),sum(IOTime) From master..monDeviceIO";
	static String sqlmonNetworkIO = "select /* ValvaDex10D#2 */ sum(PacketsSent), sum(PacketsReceived), sum(BytesSent), sum(BytesReceived) From master..monNetworkIO";
	/**
	 * Grouping by DBID gives one row per database: the name is column 1 and the eleven sums are
	 * columns 2 to 12, in the same order as the getLong indices in the activity callback.
	 */
	static String sqlmonOpenDatabaseActivity = "select db_name(DBID),sum(LogicalReads), "
			+ "sum(PhysicalReads), sum(PagesRead), sum(PhysicalWrites), sum(PagesWritten)\r\n"
			+ ",sum(UsedCount), sum(RowsInserted), sum(RowsDeleted), sum(RowsUpdated), "
			+ "sum(Operations), sum(LockRequests)\r\n" + "from master..monOpenObjectActivity group by DBID";
	static String sqlmonState = "select /* ValvaDex10D#3 */ Connections from master..monState";
	/**
	 * The status column is a bitmask that the suspect-check callback tests.
	 */
	static String sqlSuspectCheck = "select /* ValvaDex10D#4 */ name, status from master.dbo.sysdatabases";
	
	/**
	 * Holds the last cumulative reading of each counter and is static, so it outlives instances
	 * and init calls. Its keys are read, write and iotime; ps, pr, bs and br for network; and a
	 * letter a to k followed by the database name for per-database activity.
	 */
	static MapValue prevValueMap = new MapValue();
	/**
	 * Scratch values shared by every callback; currL and prevL are overwritten for each counter in
	 * turn.
	 */
	static int currI, prevI, deltaI;
	static long currL, prevL, deltaL;
	static long tempL;
	static long read_deltaL;
	static long write_deltaL;
	static long iotime_deltaL;
	static long packetsSent_deltaL;
	static long packetsReceived_deltaL;
	static long bytesSent_deltaL;
	static long bytesReceived_deltaL;

	private static int first = 0;
	private static boolean firstLoad = true;
	private static long last_check = 0;
	private static long last_date = 0;
	private static boolean debugbeginend = false, debugtiming = false;
	private static long timeElapse;
	private static int debugtimingperiod = 0;
	private static boolean debugdetail = false;
	private static boolean debugInfo = false;
	private static boolean useMultiDbStat = false;
	private static int check_suspect_db_interval = 60;
	
	@Override
	public void init() {
		last_check = 0L;
		last_date = 0L;
		firstLoad = true;
	}

	@Override
	public void process(TagCountPack pack) { }

	@Override
	public void process(DbRealCounterPack pack) { }

	@Override
	public void process(DbRealCounterPack pack, TagCountPack[] tcList) {

		DaoProxy.read1(sqlmonState, new H2<String, ResultSet>() {
			@Override
			public void process(String dummydbname, ResultSet rs) throws Exception {
				// Column 1 of monState is written as-is, as a current session count rather than a
				// delta.
				tcList[0].put("total_sessions", rs.getLong(1));
			}
		});

		read_deltaL = 0;
		write_deltaL = 0;
		iotime_deltaL = 0;
		DaoProxy.read1(sqlmonDeviceIO, new H2<String, ResultSet>() {
			@Override
			public void process(String dummydbname, ResultSet rs) throws Exception {

				currL = rs.getLong(1);
				prevL = prevValueMap.getLong("read");
				// With no stored previous value there is no baseline yet, so the first
				// sample reports 0 instead of the whole cumulative total. A current value below
				// the previous one, e.g. 200 after 1000, would give -800 and is clamped to 0.
				read_deltaL = prevValueMap.containsKey("read") ? currL - prevL : 0;
				if (read_deltaL < 0)
					read_deltaL = 0;

				// The current reading is stored only after the delta is taken. Storing it first
				// would make every delta 0.
				prevValueMap.put("read", currL);

				currL = rs.getLong(2);
				prevL = prevValueMap.getLong("write");
				write_deltaL = prevValueMap.containsKey("write") ? currL - prevL : 0;
				if (write_deltaL < 0)
					write_deltaL = 0;

				prevValueMap.put("write", currL);

				currL = rs.getLong(3);
				prevL = prevValueMap.getLong("iotime");
				iotime_deltaL = prevValueMap.containsKey("iotime") ? currL - prevL : 0;
				if (iotime_deltaL < 0)
					iotime_deltaL = 0;

				prevValueMap.put("iotime", currL);

				tcList[0].put("Reads", read_deltaL);
				tcList[0].put("Writes", write_deltaL);
				tcList[0].put("IOTime", iotime_deltaL);
			}
		});

		// Counts the calls since the last suspect check.
		n++;

		// Runs on the first call and then whenever n reaches the cycle count. For example, with a
		// count of 60, n goes 1 on the first call (check, reset to 0), then 1 to 60, and the next
		// check runs on call 61.
		if (first_check || (n == check_suspect_db_interval)) {

			first_check = false;
			DaoProxy.read1(sqlSuspectCheck, new H2<String, ResultSet>() {
				@Override
				public void process(String dummydbname, ResultSet rs) throws Exception {

					String dbname = rs.getString(1);
					int status = rs.getInt(2);
					// status bit 0x100 flags a suspect database
					status = ((status & 0x100) == 0x100) ? 1 : 0;

					TagCountPack tc = new TagCountPack();
					tc.putTag("_no_5m_hour_", "");
					tc.category = "db_sap_ase_suspect_db";
					// Uses the cycle's time from tcList[0], so suspect packs line up with the
					// counters of the same cycle even though they are sent separately.
					tc.time = tcList[0].time;
					tc.putTag("name", dbname);
					tc.put("status", status);
					
					DataPackSender.send(tc);
				}
			});

			// Reset after every check, including the first, so the next check waits a full count
			// of cycles.
			n = 0;
		}

		packetsSent_deltaL = 0;
		packetsReceived_deltaL = 0;
		bytesSent_deltaL = 0;
		bytesReceived_deltaL = 0;
		DaoProxy.read1(sqlmonNetworkIO, new H2<String, ResultSet>() {
			@Override
			public void process(String dummydbname, ResultSet rs) throws Exception {

				currL = rs.getLong(1);
				prevL = prevValueMap.getLong("ps");
				packetsSent_deltaL = prevValueMap.containsKey("ps") ? currL - prevL : 0;
				if (packetsSent_deltaL < 0)
					packetsSent_deltaL = 0;

				prevValueMap.put("ps", currL);

				currL = rs.getLong(2);
				prevL = prevValueMap.getLong("pr");
				packetsReceived_deltaL = prevValueMap.containsKey("pr") ? currL - prevL : 0;
				if (packetsReceived_deltaL < 0)
					packetsReceived_deltaL = 0;

				prevValueMap.put("pr", currL);

				currL = rs.getLong(3);
				prevL = prevValueMap.getLong("bs");
				bytesSent_deltaL = prevValueMap.containsKey("bs") ? currL - prevL : 0;
				if (bytesSent_deltaL < 0)
					bytesSent_deltaL = 0;

				prevValueMap.put("bs", currL);

				currL = rs.getLong(4);
				prevL = prevValueMap.getLong("br");
				bytesReceived_deltaL = prevValueMap.containsKey("br") ? currL - prevL : 0;
				if (bytesReceived_deltaL < 0)
					bytesReceived_deltaL = 0;

				prevValueMap.put("br", currL);

				tcList[0].put("PacketsSent", packetsSent_deltaL);
				tcList[0].put("PacketsReceived", packetsReceived_deltaL);
				tcList[0].put("BytesSent", bytesSent_deltaL);
				tcList[0].put("BytesReceived", bytesReceived_deltaL);
			}
		});

		// The sums are built with += across database rows, so they must start at 0 each cycle or
		// they would carry the previous cycle's totals.
		logicalRead_delta = 0;
		physicalRead_delta = 0;
		pagesRead_delta = 0;
		physicalWrites_delta = 0;
		pagesWritten_delta = 0;
		usedCount_delta = 0;
		rowsInserted_delta = 0;
		rowsDeleted_delta = 0;
		rowsUpdated_delta = 0;
		operations_delta = 0;
		lockRequests_delta = 0;

		logicalRead_sum = 0;
		physicalRead_sum = 0;
		pagesRead_sum = 0;
		physicalWrites_sum = 0;
		pagesWritten_sum = 0;
		usedCount_sum = 0;
		rowsInserted_sum = 0;
		rowsDeleted_sum = 0;
		rowsUpdated_sum = 0;
		operations_sum = 0;
		lockRequests_sum = 0;
		DaoProxy.read1(sqlmonOpenDatabaseActivity, new H2<String, ResultSet>() {
			@Override
			public void process(String dummydbname, ResultSet rs) throws Exception {

				// The database name is appended to each letter prefix, giving every counter of
				// every database its own baseline in prevValueMap.
				String dbname = rs.getString(1);

				currL = rs.getLong(2);
				prevL = prevValueMap.getLong("a" + dbname);
				logicalRead_delta = prevValueMap.containsKey("a" + dbname) ? currL - prevL : 0;
				if (logicalRead_delta < 0)
					logicalRead_delta = 0;

				prevValueMap.put("a" + dbname, currL);
				// obaMap keeps the latest delta under the same key used in prevValueMap.
				obaMap.put("a" + dbname, logicalRead_delta);
				logicalRead_sum += logicalRead_delta;

				currL = rs.getLong(3);
				prevL = prevValueMap.getLong("b" + dbname);
				physicalRead_delta = prevValueMap.containsKey("b" + dbname) ? currL - prevL : 0;
				if (physicalRead_delta < 0)
					physicalRead_delta = 0;

				prevValueMap.put("b" + dbname, currL);
				obaMap.put("b" + dbname, physicalRead_delta);
				physicalRead_sum += physicalRead_delta;

				currL = rs.getLong(4);
				prevL = prevValueMap.getLong("c" + dbname);
				pagesRead_delta = prevValueMap.containsKey("c" + dbname) ? currL - prevL : 0;
				if (pagesRead_delta < 0)
					pagesRead_delta = 0;

				prevValueMap.put("c" + dbname, currL);
				obaMap.put("c" + dbname, pagesRead_delta);
				pagesRead_sum += pagesRead_delta;

				currL = rs.getLong(5);
				prevL = prevValueMap.getLong("d" + dbname);
				physicalWrites_delta = prevValueMap.containsKey("d" + dbname) ? currL - prevL : 0;
				if (physicalWrites_delta < 0)
					physicalWrites_delta = 0;

				prevValueMap.put("d" + dbname, currL);
				obaMap.put("d" + dbname, physicalWrites_delta);
				physicalWrites_sum += physicalWrites_delta;

				currL = rs.getLong(6);
				prevL = prevValueMap.getLong("e" + dbname);
				pagesWritten_delta = prevValueMap.containsKey("e" + dbname) ? currL - prevL : 0;
				if (pagesWritten_delta < 0)
					pagesWritten_delta = 0;

				prevValueMap.put("e" + dbname, currL);
				obaMap.put("e" + dbname, pagesWritten_delta);
				pagesWritten_sum += pagesWritten_delta;

				currL = rs.getLong(7);
				prevL = prevValueMap.getLong("f" + dbname);
				usedCount_delta = prevValueMap.containsKey("f" + dbname) ? currL - prevL : 0;
				if (usedCount_delta < 0)
					usedCount_delta = 0;

				prevValueMap.put("f" + dbname, currL);
				obaMap.put("f" + dbname, usedCount_delta);
				usedCount_sum += usedCount_delta;

				currL = rs.getLong(8);
				prevL = prevValueMap.getLong("g" + dbname);
				rowsInserted_delta = prevValueMap.containsKey("g" + dbname) ? currL - prevL : 0;
				if (rowsInserted_delta < 0)
					rowsInserted_delta = 0;

				prevValueMap.put("g" + dbname, currL);
				obaMap.put("g" + dbname, rowsInserted_delta);
				rowsInserted_sum += rowsInserted_delta;

				currL = rs.getLong(9);
				prevL = prevValueMap.getLong("h" + dbname);
				rowsDeleted_delta = prevValueMap.containsKey("h" + dbname) ? currL - prevL : 0;
				if (rowsDeleted_delta < 0)
					rowsDeleted_delta = 0;

				prevValueMap.put("h" + dbname, currL);
				obaMap.put("h" + dbname, rowsDeleted_delta);
				rowsDeleted_sum += rowsDeleted_delta;

				currL = rs.getLong(10);
				prevL = prevValueMap.getLong("i" + dbname);
				rowsUpdated_delta = prevValueMap.containsKey("i" + dbname) ? currL - prevL : 0;
				if (rowsUpdated_delta < 0)
					rowsUpdated_delta = 0;

				prevValueMap.put("i" + dbname, currL);
				obaMap.put("i" + dbname, rowsUpdated_delta);
				rowsUpdated_sum += rowsUpdated_delta;

				currL = rs.getLong(11);
				prevL = prevValueMap.getLong("j" + dbname);
				operations_delta = prevValueMap.containsKey("j" + dbname) ? currL - prevL : 0;
				if (operations_delta < 0)
					operations_delta = 0;

				prevValueMap.put("j" + dbname, currL);
				obaMap.put("j" + dbname, operations_delta);
				operations_sum += operations_delta;

				currL = rs.getLong(12);
				prevL = prevValueMap.getLong("k" + dbname);
				lockRequests_delta = prevValueMap.containsKey("k" + dbname) ? currL - prevL : 0;
				if (lockRequests_delta < 0)
					lockRequests_delta = 0;

				prevValueMap.put("k" + dbname, currL);
				obaMap.put("k" + dbname, lockRequests_delta);
				lockRequests_sum += lockRequests_delta;

				// Every pack is scanned, and each one whose dbName tag equals this row's name gets
				// the deltas. Databases with no matching pack only contribute to the sums.
				for (int i = 0; i < tcList.length; i++) {
					if (dbname.equals(tcList[i].getTagString("dbName"))) {
						tcList[i].put("LogicalReads", logicalRead_delta);
						tcList[i].put("PhysicalReads", physicalRead_delta);
						tcList[i].put("PagesRead", pagesRead_delta);
						tcList[i].put("PhysicalWrites", physicalWrites_delta);
						tcList[i].put("PagesWritten", pagesWritten_delta);
						tcList[i].put("UsedCount", usedCount_delta);
						tcList[i].put("RowsInserted", rowsInserted_delta);
						tcList[i].put("RowsDeleted", rowsDeleted_delta);
						tcList[i].put("RowsUpdated", rowsUpdated_delta);
						tcList[i].put("Operations", operations_delta);
						tcList[i].put("LockRequests", lockRequests_delta);
					}
				}
			}
		});

		// Totals across all databases of this cycle's deltas. For example, if LogicalReads deltas
		// are 100 for one database and 50 for another, 150 is written here.
		tcList[0].put("LogicalReads", logicalRead_sum);
		tcList[0].put("PhysicalReads", physicalRead_sum);
		tcList[0].put("PagesRead", pagesRead_sum);
		tcList[0].put("PhysicalWrites", physicalWrites_sum);
		tcList[0].put("PagesWritten", pagesWritten_sum);
		tcList[0].put("UsedCount", usedCount_sum);
		tcList[0].put("RowsInserted", rowsInserted_sum);
		tcList[0].put("RowsDeleted", rowsDeleted_sum);
		tcList[0].put("RowsUpdated", rowsUpdated_sum);
		tcList[0].put("Operations", operations_sum);
		tcList[0].put("LockRequests", lockRequests_sum);
		// Copied from SapASEInfo as it stands, with no delta.
		tcList[0].put("max_connections", SapASEInfo.maxConnections);
	}

	Map<String, Long> obaMap = new HashMap<String, Long>();

	long logicalRead_delta;
	long physicalRead_delta;
	long pagesRead_delta;
	long physicalWrites_delta;
	long pagesWritten_delta;
	long usedCount_delta;
	long rowsInserted_delta;
	long rowsDeleted_delta;
	long rowsUpdated_delta;
	long operations_delta;
	long lockRequests_delta;

	long logicalRead_sum;
	long physicalRead_sum;
	long pagesRead_sum;
	long physicalWrites_sum;
	long pagesWritten_sum;
	long usedCount_sum;
	long rowsInserted_sum;
	long rowsDeleted_sum;
	long rowsUpdated_sum;
	long operations_sum;
	long lockRequests_sum;

	/**
	 * n and first_check are per instance, so each instance schedules its own suspect checks, while
	 * the delta baselines in prevValueMap are shared.
	 */
	int n = 0;
	int interval;
	boolean first_check = true;
	
	/**
	 * Turns the conf.debug bitmask into debug flags. debugTiming takes precedence over
	 * debugTiming1Min through the else-if, and both also enable debugbeginend.
	 */
	public SapASEDBStat() {
		Configure conf = Configure.getInstance();
		if ((conf.debug & Configure.debugBeginEnd) != 0) {
			debugbeginend = true;
		}

		if ((conf.debug & Configure.debugTiming) != 0) {
			debugbeginend = true;
			debugtiming = true;
		} else if ((conf.debug & Configure.debugTiming1Min) != 0) {
			debugbeginend = true;
			debugtiming = true;
			debugtimingperiod = 1;
		}

		if ((conf.debug & Configure.debugDetail) != 0) {
			debugdetail = true;
		}

		if ((conf.debug & Configure.debugInfo) != 0) {
			debugInfo = true;
		}

		if (SapASEInfo.dbMulti == true) {
			useMultiDbStat = true;
		}
		
		// A nonzero forced interval is used unchanged. Otherwise the configured interval is used
		// with a floor of 5000 ms, so 3000 becomes 5000.
		if (conf._counter_interval_force == 0) {
			interval = (conf._counter_interval < 5000) ? 5000 : conf._counter_interval;
		} else {
			interval = conf._counter_interval_force;
		}
		
		// Treats the configured check interval as seconds and converts it to a number of cycles.
		// For example, 300 with a 5000 ms interval gives 300 / 5 = 60, while 3 gives 0, which
		// Math.max raises to 1.
		check_suspect_db_interval = Math.max(1, conf.check_suspect_db_interval / (interval / 1000));
	}
}
