/*
 * Gives each pack class a numeric type and builds an empty pack from that number. A writer sends
 * getPackType() ahead of the pack body. The reader calls create with that number, and the new
 * pack's own read then fills it. For that round trip to work, the constant a class returns from
 * getPackType must be the one whose case here builds that class. The codes in use are 1 to 7, 10
 * to 30, 40 to 44 and 256; any other number throws.
 */
package valvadex.lang.pack;

import valvadex.lang.pack.db.DbAWRSqlStatPack;
import valvadex.lang.pack.db.DbAWRSysEventPack;
import valvadex.lang.pack.db.DbAWRSysStatPack;
import valvadex.lang.pack.db.DbActiveSessionPack;
import valvadex.lang.pack.db.DbAgentInfoPack;
import valvadex.lang.pack.db.DbCloudWatchPack;
import valvadex.lang.pack.db.DbDeadLockInfoPack;
import valvadex.lang.pack.db.DbIndex2Pack;
import valvadex.lang.pack.db.DbIndexPack;
import valvadex.lang.pack.db.DbLockInfoPack;
import valvadex.lang.pack.db.DbNamePack;
import valvadex.lang.pack.db.DbPqInfoPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.pack.db.DbSettingsPack;
import valvadex.lang.pack.db.DbSgaPack;
import valvadex.lang.pack.db.DbSqlStatPack;
import valvadex.lang.pack.db.DbStatementsPack;
import valvadex.lang.pack.db.DbTablesPack;
import valvadex.lang.pack.db.DbTablespacePack;
import valvadex.lang.pack.db.DbVacuumRunningPack;
import valvadex.lang.pack.db.DbWaitClassPack;
import valvadex.lang.pack.os.XosCounterPack;
import valvadex.lang.pack.os.XosDiskUsagePack;
import valvadex.lang.pack.os.XosFilePack;
import valvadex.lang.pack.os.XosMySlowQueryPack;
import valvadex.lang.pack.os.XosProcessListPack;
import valvadex.io.DataIOException;

/**
 * The pack type of each pack class, and the factory that DataInputX.readPack uses.
 */
public class PackEnum {
	/**
	 * Kept well apart from the small codes the other packs use. The switch in create would not
	 * compile if two of these constants shared a value, because case labels must be distinct.
	 */
	public static final int PARAM_PACK = 256;
	public static final int TAG_COUNT_PACK = 1;
	public static final int EVENT_PACK = 2;
	public static final int TEXT_PACK = 3;
	public static final int HV_TEXT_PACK = 4;
	public static final int STAT_GENERAL_PACK = 5;
	public static final int LOG_SINK_PACK = 6;
	public static final int ACTIVE_STACK_PACK1 = 7;
	/**
	 * The XOS_ codes take 40 to 44 and the DB_ codes below take 10 to 30. That leaves 8, 9 and 31
	 * to 39 unused, and create rejects them.
	 */
	public static final int XOS_COUNTER_PACK = 40;
	public static final int XOS_PROCESS_LIST_PACK = 41;
	public static final int XOS_DISK_USAGE_PACK = 42;
	public static final int XOS_FILE_PACK = 43;
	public static final int XOS_MY_SLOW_QUERY_PACK = 44;
	public static final int DB_REAL_COUNTER_PACK = 10;
	public static final int DB_ACTIVE_SESSION_PACK = 11;
	public static final int DB_LOCK_INFO_PACK = 12;
	public static final int DB_SQL_STAT_PACK = 13;
	public static final int DB_SETTINGS_PACK = 14;
	public static final int DB_NAME_PACK = 15;
	public static final int DB_INDEX2_PACK = 16;
	public static final int DB_INDEX_PACK = 17;
	public static final int DB_WAIT_CLASS_PACK = 18;
	public static final int DB_TABLESPACE_PACK = 19;
	public static final int DB_TABLES_PACK = 20;
	public static final int DB_SGA_PACK = 21;
	public static final int DB_PQ_INFO_PACK = 22;
	public static final int DB_AGENT_INFO_PACK = 23;
	public static final int DB_VACUUM_RUNNING_PACK = 24;
	public static final int DB_DEAD_LOCK_INFO_PACK = 25;
	public static final int DB_CLOUD_WATCH_PACK = 26;
	public static final int DB_AWRSYS_STAT_PACK = 27;
	public static final int DB_AWRSYS_EVENT_PACK = 28;
	public static final int DB_AWRSQL_STAT_PACK = 29;
	public static final int DB_STATEMENTS_PACK = 30;

	/**
	 * Returns a new, empty instance on every call and caches nothing, so each pack read gets its
	 * own object. Example: create(6) returns a LogSinkPack, create(27) returns a DbAWRSysStatPack,
	 * and create(8) throws. Adding a pack type takes a new constant, a matching case here, and a
	 * getPackType that returns that constant.
	 */
	public static Pack create(int type) {
		switch (type) {
		case PARAM_PACK:
			return new ParamPack();
		case TAG_COUNT_PACK:
			return new TagCountPack();
		case EVENT_PACK:
			return new EventPack();
		case TEXT_PACK:
			return new TextPack();
		case HV_TEXT_PACK:
			return new HvTextPack();
		case STAT_GENERAL_PACK:
			return new StatGeneralPack();
		case LOG_SINK_PACK:
			return new LogSinkPack();
		case ACTIVE_STACK_PACK1:
			return new ActiveStackPack1();
		case XOS_COUNTER_PACK:
			return new XosCounterPack();
		case XOS_PROCESS_LIST_PACK:
			return new XosProcessListPack();
		case XOS_DISK_USAGE_PACK:
			return new XosDiskUsagePack();
		case XOS_FILE_PACK:
			return new XosFilePack();
		case XOS_MY_SLOW_QUERY_PACK:
			return new XosMySlowQueryPack();
		case DB_REAL_COUNTER_PACK:
			return new DbRealCounterPack();
		case DB_ACTIVE_SESSION_PACK:
			return new DbActiveSessionPack();
		case DB_LOCK_INFO_PACK:
			return new DbLockInfoPack();
		case DB_SQL_STAT_PACK:
			return new DbSqlStatPack();
		case DB_SETTINGS_PACK:
			return new DbSettingsPack();
		case DB_NAME_PACK:
			return new DbNamePack();
		case DB_INDEX2_PACK:
			return new DbIndex2Pack();
		case DB_INDEX_PACK:
			return new DbIndexPack();
		case DB_WAIT_CLASS_PACK:
			return new DbWaitClassPack();
		case DB_TABLESPACE_PACK:
			return new DbTablespacePack();
		case DB_TABLES_PACK:
			return new DbTablesPack();
		case DB_SGA_PACK:
			return new DbSgaPack();
		case DB_PQ_INFO_PACK:
			return new DbPqInfoPack();
		case DB_AGENT_INFO_PACK:
			return new DbAgentInfoPack();
		case DB_VACUUM_RUNNING_PACK:
			return new DbVacuumRunningPack();
		case DB_DEAD_LOCK_INFO_PACK:
			return new DbDeadLockInfoPack();
		case DB_CLOUD_WATCH_PACK:
			return new DbCloudWatchPack();
		case DB_AWRSYS_STAT_PACK:
			return new DbAWRSysStatPack();
		case DB_AWRSYS_EVENT_PACK:
			return new DbAWRSysEventPack();
		case DB_AWRSQL_STAT_PACK:
			return new DbAWRSqlStatPack();
		case DB_STATEMENTS_PACK:
			return new DbStatementsPack();
		default:
			// An unknown code fails with DataIOException instead of returning null, so the caller
			// gets an exception rather than a null to check. For example, create(31) ends here.
			throw new DataIOException("unknown pack type " + type);
		}
	}
}
