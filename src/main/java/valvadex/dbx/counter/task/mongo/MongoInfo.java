/*
 * Detects facts about the connected MongoDB-compatible server and keeps them in static fields for
 * other collectors to read. Init runs three commands in order: hostInfo, then buildinfo, then
 * serverStatus. hostInfo supplies the hostname and core count and decides whether the target is
 * DocumentDB, and that decision gates the serverStatus call that sets isMongos. The key tables
 * hold flattened document paths joined by '$'; the two flagged tables start each entry with a
 * single flag digit.
 */
package valvadex.dbx.counter.task.mongo;

import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bson.Document;

import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.MongoConnection;

public class MongoInfo extends DbInfo {
	/**
	 * Each entry is a flag digit followed by a path that runs from the top-level field down to the
	 * leaf, as in "3connections$current".
	 */
	public static String[] currIndex_ = { "1ok", "1extra_info$note", "1tcmalloc$tcmalloc$formattedString", "1repl$executor$backupCursorOpen", "1repl$executor$networkInterface", "2host", "2version", "2process", "2pid", "2uptime", "2uptimeMillis", "2uptimeEstimate", "2localTime", "2flowControl$enabled", "2flowControl$targetRateLimit", "2freeMonitoring$state", "2storageEngine$name", "2storageEngine$supportsCommittedReads", "2storageEngine$supportsPendingDrops", "2storageEngine$readOnly", "2storageEngine$persistent", "2storageEngine$backupCursorOpen", "2trafficRecording$running", "2freeMonitoring$state", "2network$serviceExecutorTaskStats$executor", "2uri", "2flowControl$isLagged", "2logicalSessionRecordCache$lastSessionsCollectionJobTimestamp", "2logicalSessionRecordCache$lastTransactionReaperJobTimestamp", "2storageEngine$oldestRequiredTimestampForCrashRecovery", "2storageEngine$supportsSnapshotReadConcern", "2snapshot-window-settings$latest majority snapshot timestamp available", "2snapshot-window-settings$oldest majority snapshot timestamp available", "2oplog$visibility timestamp", "2mem$supported", "2repl$executor$shuttingDown", "2repl$stateTransition$lastStateTransition", "3connections$current", "3connections$available", "3connections$active", "3electionMetrics$averageCatchUpOps", "3flowControl$locksPerOp",
			"3tcmalloc$tcmalloc$release_rate" };

	/**
	 * Uses the same flag-digit format, but each path is written leaf first, which is how
	 * MongoParameter names flattened keys: field current inside connections becomes
	 * current$connections. MongoParameter's constructor loads these entries into mapCurr, and its
	 * serverStatus walkers copy only keys whose flag is 2. An entry listed twice, such as
	 * state$freeMonitoring, just sets the same flag again.
	 */
	public static String[] currIndexR = { "1ok", "1note$extra_info", "1formattedString$tcmalloc$tcmalloc", "1backupCursorOpen$executor$repl", "1networkInterface$executor$repl", "2host", "2version", "2process", "2pid", "2uptime", "2uptimeMillis", "2uptimeEstimate", "2localTime", "2enabled$flowControl", "2targetRateLimit$flowControl", "2state$freeMonitoring", "2name$storageEngine", "2supportsCommittedReads$storageEngine", "2supportsPendingDrops$storageEngine", "2readOnly$storageEngine", "2persistent$storageEngine", "2backupCursorOpen$storageEngine", "2running$trafficRecording", "2state$freeMonitoring", "2executor$serviceExecutorTaskStats$network", "2uri", "2isLagged$flowControl", "2lastSessionsCollectionJobTimestamp$logicalSessionRecordCache",
			"2lastTransactionReaperJobTimestamp$logicalSessionRecordCache", "2oldestRequiredTimestampForCrashRecovery$storageEngine", "2supportsSnapshotReadConcern$storageEngine", "2latest majority snapshot timestamp available$snapshot-window-settings", "2oldest majority snapshot timestamp available$snapshot-window-settings", "2visibility timestamp$oplog", "2bits$mem", "2supported$mem", "2shuttingDown$executor$repl", "2lastStateTransition$stateTransition$repl",
			"2serverSupported$tcpFastOpen$network", "2clientSupported$tcpFastOpen$network", "2supportsTwoPhaseIndexBuild$storageEngine", "3current$connections", "3available$connections", "3active$connections", "3averageCatchUpOps$electionMetrics", "3locksPerOp$flowControl", "3release_rate$tcmalloc$tcmalloc", "3pageheap_free_bytes$tcmalloc$tcmalloc", "3pageheap_unmapped_bytes$tcmalloc$tcmalloc",
			"3max_total_thread_cache_bytes$tcmalloc$tcmalloc", "3current_total_thread_cache_bytes$tcmalloc$tcmalloc", "3total_free_bytes$tcmalloc$tcmalloc", "3central_cache_free_bytes$tcmalloc$tcmalloc", "3transfer_cache_free_bytes$tcmalloc$tcmalloc", "3thread_cache_free_bytes$tcmalloc$tcmalloc", "3currentActive$transactions", "3currentInactive$transactions", "3currentOpen$transactions", "3currentPrepared$transactions", "3files currently open$connection",
			"3connection data handles currently active$data-handle", "3out$write$concurrentTransactions", "3available$write$concurrentTransactions", "3totalTickets$write$concurrentTransactions", "3out$read$concurrentTransactions", "3available$read$concurrentTransactions", "3totalTickets$read$concurrentTransactions", "3resident$mem", "3virtual$mem" };

	/**
	 * Leaf-first paths in the same '$' naming, without a flag digit.
	 */
	public static String[] weightIndex = { "active$connections", "current$connections", "used_cpu", "input_blocks$extra_info", "output_blocks$extra_info", "bytesIn$network", "bytesOut$network", "numRequests$network", "latency$reads$opLatencies", "latency$writes$opLatencies", "latency$commands$opLatencies", "insert$opcounters", "query$opcounters", "update$opcounters",
			"delete$opcounters", "command$opcounters", "current_allocated_bytes$generic$tcmalloc", "current_total_thread_cache_bytes$tcmalloc$tcmalloc", "currentActive$transactions", "bytes read$block-manager", "bytes written$block-manager", "application threads page read from disk to cache count$cache", "application threads page write from cache to disk count$cache", "bytes read into cache$cache", "bytes written from cache$cache",
			"bytes read$capacity", "bytes written total$capacity", "files currently open$connection", "memory allocations$connection", "metadata lock acquisitions$lock", "schema lock acquisitions$lock", "table read lock acquisitions$lock", "table write lock acquisitions$lock", "txn global read lock acquisitions$lock", "txn global write lock acquisitions$lock", "transaction begins$transaction", "transactions committed$transaction", "transactions rolled back$transaction", "out$write$concurrentTransactions",
			"out$read$concurrentTransactions" };
	
	/**
	 * Packed as major*1000 + minor*100 + patch, so "4.4.6" gives 4406; it stays 0 until Init
	 * parses a version.
	 */
	public static int version = 0;
	public static int versionMajor = 0;
	public static int versionMinor = 0;
	static String hostname = "";
	/**
	 * Only ever set to true, by Init, when serverStatus reports process "mongos"; DocumentDB
	 * targets keep false because serverStatus is not run for them.
	 */
	public static boolean isMongos = false;

	/**
	 * Must run before anything reads the static fields above. The hostInfo step has to come first
	 * because dbLoc, which it may set, decides whether serverStatus is queried.
	 */
	public static void Init() {
		dbType = DB_MONGO;

		// Raises the driver logger's threshold so its INFO-level messages are not printed.
		Logger mlogger = Logger.getLogger("org.mongodb");
		mlogger.setLevel(Level.WARNING);

		Document hostInfo;
		hostInfo = MongoConnection.runCommand("hostInfo", "");
		if (hostInfo != null) {
			Document system = (Document) hostInfo.get("system");
			// A missing system document or hostname throws here, before the DocumentDB check; the
			// catch then resets cpuCores to 0.
			try {
				hostname = system.getString("hostname");
				if(hostname.contains("docdb")) {
					dbLoc = DB_DOCUMENTDB;
					dbLocStr = "DOCUMENTDB";
				}
				cpuCores = system.getInteger("numCores");
				cpuCoresBy = 2;
				valvadex.dbx.Logger.sysout("[MongoInfo]numCores: " + cpuCores);
			} catch (Exception e) {
				cpuCores = 0;
				valvadex.dbx.Logger.sysout("[MongoInfo]numCores not found.");
			}
		}

		Document buildInfo = MongoConnection.runCommand("buildinfo", "");
		if (buildInfo != null) {
			dbVersion = buildInfo.getString("version");
			if (dbVersion != null) {
				// Only the first three dot-separated tokens count. Major and minor must be numeric
				// for Integer.parseInt; a suffix after the patch digits is ignored. A two-part "5.0" gives 5000.
				StringTokenizer tok = new StringTokenizer(dbVersion, ".", false);
				int i = 0;
				version = 0;
				// Example: "6.0.3-rc1" splits into 6, 0 and "3-rc1"; the regex strips "-rc1", so
				// version is 6000 + 0 + 3 = 6003. A non-numeric major or minor makes parseInt
				// throw out of Init.
				while (tok.hasMoreElements()) {
					if (i == 0) {
						versionMajor = Integer.parseInt(tok.nextToken());
						version += 1000 * versionMajor;
					} else if (i == 1) {
						versionMinor = Integer.parseInt(tok.nextToken());
						version += 100 * versionMinor;
					} else if (i == 2) {
						version += Integer.parseInt(tok.nextToken().replaceAll("[^0-9].*$", ""));
					} else {
						break;
					}
					i++;
				}
				valvadex.dbx.Logger.sysout("[MongoInfo]version: " + dbVersion + " " + version + ' ' + versionMajor + '.' + versionMinor);
			}
		}
		
		// Reads dbLoc as set above, so serverStatus is skipped whenever the hostname contained
		// "docdb".
		if(DbInfo.dbLoc != DbInfo.DB_DOCUMENTDB) {
			Document svrStatus = MongoConnection.runCommand("serverStatus", "");
			if (svrStatus != null) {
				String process = svrStatus.getString("process");
				if(process.equals("mongos")) isMongos = true;
			}
		}

	}
}
