/*
 * Runs SQL over JDBC and either streams each row to a caller-supplied handler or gathers whole
 * results into MapValue column lists, including execution-plan text for several database engines.
 * Most read helpers obtain a connection from ConnectionMaker, run one statement, count the rows
 * handed to the handler, and in finally either hand the connection back through
 * ConnectionMaker.release or, after an error that closed it, skip that step via the local conned
 * flag. All settings and diagnostics are static and shared by every caller: queryTimeout is
 * applied to each statement, lastErrorCode and the counters and feature flags record failures, and
 * last_log throttles stack traces to one per minute.
 */
package valvadex.dbx.dao;

import cubrid.jdbc.driver.CUBRIDStatement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.Script;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.lang.H1;
import valvadex.lang.H2;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.CastUtil;
import valvadex.util.StringEnumer;

public class DaoProxy {
	
	/**
	 * One positional bind value for readParam and readConnParam; type selects the field that is
	 * bound: 1 binds str with setString, 2 binds the int n and 3 binds the long l, both through
	 * setLong, and any other type leaves that position unbound.
	 */
	public static class sqlParam {
		public int type;
		public String str;
		public int n;
		public long l;
	}

	/**
	 * Epoch milliseconds of the last printed stack trace; the generic exception handlers print a
	 * trace only when more than 60 seconds have passed since it (120 seconds in open), so a query
	 * failing on every cycle prints its trace at most once a minute.
	 */
	static long last_log = 0;
	/**
	 * Seconds passed to setQueryTimeout on each statement created here; every call site skips
	 * setQueryTimeout when this is 0, so 0 leaves the driver default in place. A change affects
	 * only statements created afterwards.
	 */
	static int queryTimeout = 0;
	/**
	 * Set from SQLException.getErrorCode by several read paths and by open, and reset to 0 after a
	 * successful read in those paths; being static, it reflects the most recent such call from any
	 * thread.
	 */
	public static int lastErrorCode;
	public static String lastError;

	/**
	 * Counters of specific permission failures seen by the private read; when one passes 2, that
	 * is on the third matching failure, its flag below is switched to false. Nothing in this class
	 * resets them.
	 */
	public static int NoAuthCnt = 0, noAuthCnt_walCount = 0;
	public static int stopSlaveCount = 0;
	/**
	 * These flags start true and this class only ever sets them to false, from the matching error
	 * counters in the private read.
	 */
	public static boolean pg_cache_M = true, pg_walCount = true, my_showSlave = true;
	/**
	 * Counts every SQLException whose text contains "imeout", which matches both "Timeout" and
	 * "timeout"; most methods here increment it.
	 */
	public static int timeoutCnt = 0;
	/**
	 * Shared across all calls rather than local: each SQLException handler that uses it first sets
	 * it to true, then clears it for the error kinds that leave the connection usable.
	 */
	public static boolean doClose = true;

	public static void setQueryTimeout(int query_timeout) {
		queryTimeout = query_timeout;
	}

	/**
	 * Runs the same SQL once per name in DbInfo.dbNames, each on its own connection, and returns
	 * the sum of rows handed to the handler; for example three databases yielding 4, 0 and 2 rows
	 * give 6. A failing database contributes only the rows read before its error and does not stop
	 * the others. Null names return 0 without touching any database.
	 */
	public static int read(String sql, H2<String, ResultSet> handler) {
		String[] dbnames = DbInfo.dbNames;
		if (dbnames == null) {
			return 0;
		}
		int row = 0;
		for (int i = 0; i < dbnames.length; i++) {
			row += read(sql, dbnames[i], handler);
		}
		return row;
	}

	//multi resultset 처리를 위한 read (no resultset 로그 제외)
	public static int read_no_result(String sql, H2<String, ResultSet> handler) {

		// Uses the current database name from ConnectionMaker; a null name returns 0 without
		// running anything, otherwise read2's value is returned as is, including -1 when the
		// statement yields no result set.
		String dbname = ConnectionMaker.getDBName();

		if (dbname == null) {
			return 0;
		}
			
		return read2(sql, dbname, handler);

	}

	/**
	 * Single-database form of the multi-database read: a null current name returns 0, otherwise
	 * the count from the private read.
	 */
	public static int read1(String sql, H2<String, ResultSet> handler) {

		String dbname = ConnectionMaker.getDBName();

		if (dbname == null) {
			return 0;
		}
		
		return read(sql, dbname, handler);

	}

	/**
	 * Same as read1 except that an SQLException's text is also added to result under "[Error]";
	 * result must therefore be non-null whenever the query can fail.
	 */
	public static int read1_error_result(String sql, H2<String, ResultSet> handler, MapValue result) {

		String dbname = ConnectionMaker.getDBName();
		if (dbname == null) {
			return 0;
		}
		
		return read_error_result(sql, dbname, handler, result);
	}

	/**
	 * The database name is fixed to "msdb" rather than taken from ConnectionMaker.
	 */
	public static int read1_msdb(String sql, H2<String, ResultSet> handler) {
		String dbname = "msdb";

		return read(sql, dbname, handler);
	}
	
	//multi resultset 처리를 위한 read
	public static int multi_reseultset_read1(Connection conn, String sql, String dbname, H2<Integer, ResultSet> handler) {

		// Only a null dbname is rejected here; the caller's connection is passed through unchanged
		// and is closed by multi_reseultset_read only on its error paths.
		if (dbname == null) {
			return 0;
		}
		
		return multi_reseultset_read(conn, sql, dbname, handler);

	}
	
	//sp_MSforeachdb 로 전체db table 체크시 중첩루프로 조회 구현
	public static int sp_MSforeachdb_read1(String sql, H2<String, ResultSet> handler) {
		// A null current database name returns 0 without calling the procedure.
		String dbname = ConnectionMaker.getDBName();
		
		if (dbname == null) {
			return 0;
		}

		return sp_MSforeachdb_read(sql, dbname, handler);
	}
	
	//autoCommit 처리
	public static int read1_AutoCommit(String sql, H2<String, ResultSet> handler) {
		// A null current database name returns 0; otherwise rows are read with autocommit disabled
		// and periodic pauses.
		String dbname = ConnectionMaker.getDBName();
		
		if (dbname == null) {
			return 0;
		}

		return read_AutoCommit(sql, dbname, handler);
	}
	
	/**
	 * Binds the positional values in param before running the query on the current database; a
	 * null name returns 0.
	 */
	public static int read1Param(String sql, LinkedList<sqlParam> param, H2<String, ResultSet> handler) {
		String dbname = ConnectionMaker.getDBName();

		if (dbname == null) {
			return 0;
		}

		return readParam(sql, dbname, param, handler);
	}
	
	/**
	 * Parameterised read against the fixed "msdb" database.
	 */
	public static int read1Param_msdb(String sql, LinkedList<sqlParam> param, H2<String, ResultSet> handler) {
		String dbname = "msdb";

		return readParam(sql, dbname, param, handler);
	}
	
	//autoCommit 처리
	private static int read_AutoCommit(String sql, String dbname, H2<String, ResultSet> handler) {
		// Streams rows like the private read, but with autocommit off, a fetch size of 100 and a
		// short pause every 500 rows. Returns the count of rows handed to the handler, 0 when no
		// connection is available, and the partial count after any failure.
		PreparedStatement ps = null;
		ResultSet rs = null;
		int row = 0;

		boolean conned = true;
		Connection conn = null;
		try {
			conn = ConnectionMaker.openConnection(dbname);
			if (conn == null) {
				return 0;
			}
			
			// Autocommit is switched back on both after the loop and in finally, so an early
			// return through Stop or a SQL error that keeps the connection still leaves it in
			// autocommit mode.
			conn.setAutoCommit(false);
			
			ps = conn.prepareStatement(sql);
			
			// Rows are requested from the driver in batches of 100 rather than the driver default.
			ps.setFetchSize(100);

			if (queryTimeout != 0) {
				ps.setQueryTimeout(queryTimeout);
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				row++;

				// The row is counted before the check, so the pause happens on rows 500, 1000 and
				// so on; 1,200 rows produce two pauses, 400 ms in total.
				if (row % 500 == 0) {
					Thread.sleep(200);
				}

				try {
					handler.process(dbname, rs);
				} catch (Stop e) {
					return row;
				}
			}
			conn.setAutoCommit(true);
			lastErrorCode = 0;
			return row;
		} catch (SQLException e) {
			// Errors are classified from the message text: timeouts are counted and close the
			// connection, messages containing "Column" or error code 1227 keep it, and every other
			// error closes it.
			lastErrorCode = e.getErrorCode();
			Logger.println("WA310", "DaoProxy.read H2 [" + lastErrorCode + "]: " + e + ": "
					+ (sql.length() > 100 && !Configure.getInstance().debug_sql
							? (sql.substring(0, 100) + " ...")
							: sql));
			String eStr = e.toString();
			doClose = true;
			
			if (eStr.contains("imeout")) {
				timeoutCnt++;
				Logger.sysout("Timeout. cnt: " + timeoutCnt);
			} else if (eStr.contains("Column") || lastErrorCode == 1227) {
				doClose = false;				
			}
			
			// Clearing conned after Close keeps finally from also releasing a connection that is
			// already closed.
			if (doClose) {
				Logger.println("WA310a", "Connection closed!");
				ConnectionMaker.Close(conn);
				conn = null;
				conned = false;
			}
			return row;
		} catch (Exception e) {
			// Any non-SQL failure, including an interrupted sleep or a runtime exception from the
			// handler, always closes the connection.
			long now = System.currentTimeMillis();
			Logger.sysout(Logger.exception + "PgDaoProxy.read H2: " + e + ": "
					+ (sql.length() > 100 && !Configure.getInstance().debug_sql
							? (sql.substring(0, 100) + " ...")
							: sql));
			if (now - last_log > 60 * 1000L) {
				last_log = now;
				Logger.printStackTrace(e);
			}
			ConnectionMaker.Close(conn);
			conn = null;
			conned = false;
			return row;
		} finally {
			JdbcUtil.close(rs);
			JdbcUtil.close(ps);
			// The restore is attempted only while the connection is still held; a failure here is
			// ignored so that release still runs.
			if (conned && conn != null) {
				try {
					conn.setAutoCommit(true);
				} catch (SQLException e) {
				}
			}
			if (conned)
				ConnectionMaker.release(dbname, conn);
		}

	}
	
	/**
	 * Core single-database reader: opens a connection for dbname, runs the query, and passes each
	 * row with the database name to the handler. On top of the shared error classification it
	 * counts specific permission and replication-status failures and turns off the matching
	 * feature flag after the third one.
	 */
	private static int read(String sql, String dbname, H2<String, ResultSet> handler) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		int row = 0;

		boolean conned = true;
		Connection conn = null;
		try {
			conn = ConnectionMaker.openConnection(dbname);
			if (conn == null) {
				return 0;
			}
			ps = conn.prepareStatement(sql);

			if (queryTimeout != 0) {
				ps.setQueryTimeout(queryTimeout);
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				row++;
				try {
					handler.process(dbname, rs);
				} catch (Stop e) {
					return row;
				}
			}
			
			// A fully read result clears the previous error code; the Stop and failure paths leave
			// it unchanged or set it.
			lastErrorCode = 0;
			return row;
		} catch (SQLException e) {
			lastErrorCode = e.getErrorCode();
			Logger.println("WA310", "DaoProxy.read H2 [" + lastErrorCode + "]: " + e + ": "
					+ (sql.length() > 100 && !Configure.getInstance().debug_sql
							? (sql.substring(0, 100) + " ...")
							: sql));
			String eStr = e.toString();
			doClose = true;
			
			// Third failure of this permission check (counter above 2) sets pg_cache_M to false;
			// the error still falls through to the close decision below.
			if (eStr.contains("permission denied for view pg_backend_memory_contexts")) {
				NoAuthCnt++;
				Logger.sysout("NoAuth. cnt: " + NoAuthCnt);
				if (NoAuthCnt > 2) {
					pg_cache_M = false;
				}
			} else if (eStr.contains("permission denied for function pg_ls") || eStr.contains("must be superuser to get directory listings")){
				noAuthCnt_walCount++;
				Logger.sysout("no Permission_walCount. cnt: " + noAuthCnt_walCount);
				if (noAuthCnt_walCount > 2) {
					pg_walCount = false;
				}
			}
			
			// This message also contains "timeout", so the same error increments timeoutCnt below
			// as well and the connection is closed; on the third one my_showSlave becomes false.
			if(eStr.contains("Statement cancelled due to timeout or client request: show slave status")) {
				stopSlaveCount ++;
				Logger.sysout("show slave status time out. cnt : " + stopSlaveCount);
				if(stopSlaveCount > 2) {
					my_showSlave = false;
				}
				
			}
			
			if (eStr.contains("imeout")) {
				timeoutCnt++;
				Logger.sysout("Timeout. cnt: " + timeoutCnt);
			} else if (eStr.contains("Column") || lastErrorCode == 1227) {
				doClose = false;				
			}
			
			if (doClose) {
				Logger.println("WA310a", "Connection closed!");
				ConnectionMaker.Close(conn);
				conn = null;
				conned = false;
			}
			return row;
		} catch (Exception e) {
			long now = System.currentTimeMillis();
			Logger.sysout(Logger.exception + "PgDaoProxy.read H2: " + e + ": "
					+ (sql.length() > 100 && !Configure.getInstance().debug_sql
							? (sql.substring(0, 100) + " ...")
							: sql));
			if (now - last_log > 60 * 1000L) {
				last_log = now;
				Logger.printStackTrace(e);
			}
			ConnectionMaker.Close(conn);
			conn = null;
			conned = false;
			return row;
		} finally {
			JdbcUtil.close(rs);
			JdbcUtil.close(ps);
			if (conned)
				ConnectionMaker.release(dbname, conn);
		}

	}
	
	//multi resultset 처리를 위한 read2(no resultset 로그 제외)
	public static int read2(String sql, String dbname, H2<String, ResultSet> handler) {
		// Reads only the first result of a statement that may not start with a result set. Returns
		// the number of rows handed to the handler, -1 when the first result is an update count or
		// absent, 0 when no connection could be opened, and the partial count after a failure.
		PreparedStatement ps = null;
		int row = 0;
		
		boolean conned = true;
		boolean hasResults = true;
		boolean lastResult = false;

		ResultSet rs = null;
		Connection conn = null;
		
		try {
			// A ClassNotFoundException from openConnection is printed and swallowed; conn stays
			// null, so the method returns 0.
			try {
				conn = ConnectionMaker.openConnection(dbname);
			} catch (ClassNotFoundException e1) {
				e1.printStackTrace();
			}
			if (conn == null) {
				return 0;
			}
			ps = conn.prepareStatement(sql);

			if (queryTimeout != 0) {
				ps.setQueryTimeout(queryTimeout);
			}
			
			// execute is used instead of executeQuery so that statements whose first result is not
			// a ResultSet do not throw; true means getResultSet returns that first result.
			hasResults = ps.execute();
						
			
			// Any further results after the first are never read.
			if (hasResults) {
				rs = ps.getResultSet();
	
				if (rs != null) {
					while (rs.next()) {
						row++;
						try {
							handler.process(dbname, rs);
						} catch (Stop e) {
							return row;
						}
					}
 				}
				lastErrorCode = 0;
				return row;
			}else{
				return -1;
			}
		} catch (SQLException e) {
			lastErrorCode = e.getErrorCode();
			Logger.println("WA310", "DaoProxy.read H2 [" + lastErrorCode + "]: " + e + ": "
					+ (sql.length() > 100 && !Configure.getInstance().debug_sql
							? (sql.substring(0, 100) + " ...")
							: sql));
			String eStr = e.toString();
			doClose = true;
			
			if (eStr.contains("imeout")) {
				timeoutCnt++;
				Logger.sysout("Timeout. cnt: " + timeoutCnt);
			} else if (eStr.contains("Column") || lastErrorCode == 1227) {
				doClose = false;				
			}
			
			if (doClose) {
				Logger.println("WA310a", "Connection closed!");
				ConnectionMaker.Close(conn);
				conn = null;
				conned = false;
			}
			return row;
		} catch (Exception e) {
			long now = System.currentTimeMillis();
			Logger.sysout(Logger.exception + "PgDaoProxy.read H2: " + e + ": "
					+ (sql.length() > 100 && !Configure.getInstance().debug_sql
							? (sql.substring(0, 100) + " ...")
							: sql));
			if (now - last_log > 60 * 1000L) {
				last_log = now;
				Logger.printStackTrace(e);
			}
			ConnectionMaker.Close(conn);
			conn = null;
			conned = false;
			return row;
		} finally {
			JdbcUtil.close(rs);
			JdbcUtil.close(ps);
			if (conned)
				ConnectionMaker.release(dbname, conn);
		}

	}
	
	/**
	 * Same flow as the private read, but a SQL error is also reported to the caller through result
	 * instead of only being logged.
	 */
	private static int read_error_result(String sql, String dbname, H2<String, ResultSet> handler, MapValue result) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		int row = 0;

		boolean conned = true;
		Connection conn = null;
		try {
			conn = ConnectionMaker.openConnection(dbname);
			if (conn == null) {
				return 0;
			}
			ps = conn.prepareStatement(sql);

			if (queryTimeout != 0) {
				ps.setQueryTimeout(queryTimeout);
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				row++;
				try {
					handler.process(dbname, rs);
				} catch (Stop e) {
					return row;
				}
			}
			lastErrorCode = 0;
			return row;
		} catch (SQLException e) {
			lastErrorCode = e.getErrorCode();
			Logger.println("WA310", "DaoProxy.read H2 [" + lastErrorCode + "]: " + e + ": "
					+ (sql.length() > 100 && !Configure.getInstance().debug_sql
							? (sql.substring(0, 100) + " ...")
							: sql));

			// Each failing call adds a new "[Error]" list holding the exception text.
			ListValue lvError = result.newList("[Error]");
			lvError.add("" + e);
			String eStr = e.toString();
			doClose = true;
			
			if (eStr.contains("imeout")) {
				timeoutCnt++;
				Logger.sysout("Timeout. cnt: " + timeoutCnt);
			} else if (eStr.contains("Column") || lastErrorCode == 1227) {
				doClose = false;				
			}
			
			if (doClose) {
				Logger.println("WA310a", "Connection closed!");
				ConnectionMaker.Close(conn);
				conn = null;
				conned = false;
			}
			return row;
		} catch (Exception e) {
			long now = System.currentTimeMillis();
			Logger.sysout(Logger.exception + "PgDaoProxy.read H2: " + e + ": "
					+ (sql.length() > 100 && !Configure.getInstance().debug_sql
							? (sql.substring(0, 100) + " ...")
							: sql));
			if (now - last_log > 60 * 1000L) {
				last_log = now;
				Logger.printStackTrace(e);
			}
			ConnectionMaker.Close(conn);
			conn = null;
			conned = false;
			return row;
		} finally {
			JdbcUtil.close(rs);
			JdbcUtil.close(ps);
			if (conned)
				ConnectionMaker.release(dbname, conn);
		}

	}

	/**
	 * Reads on a connection the caller owns and passes only the row to the handler. The connection
	 * is never closed or released here, even after an error, so its lifecycle stays with the
	 * caller; the return value is the count of rows handed to the handler.
	 */
	public static int readConn(Connection conn, String sql, H1<ResultSet> handler) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		int row = 0;

		try {
			if (conn == null) {
				return 0;
			}
			ps = conn.prepareStatement(sql);

			if (queryTimeout != 0) {
				ps.setQueryTimeout(queryTimeout);
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				row++;
				try {
					handler.process(rs);
				} catch (Stop e) {
					return row;
				}
			}
			lastErrorCode = 0;
			return row;
		} catch (SQLException e) {
			lastErrorCode = e.getErrorCode();
			Logger.println("WA310", "DaoProxy.readConn H1 [" + lastErrorCode + "]: " + e + ": "
					+ (sql.length() > 100 && !Configure.getInstance().debug_sql
							? (sql.substring(0, 100) + " ...")
							: sql));
			String eStr = e.toString();
			doClose = true;
			
			if (eStr.contains("imeout")) {
				timeoutCnt++;
				Logger.sysout("Timeout. cnt: " + timeoutCnt);
			} else if (eStr.contains("Column") || lastErrorCode == 1227) {
				doClose = false;				
			} else if (eStr.contains("permission denied")) {
				Logger.sysout("Permission denied");
			}
			return row;
		} catch (Exception e) {
			long now = System.currentTimeMillis();
			Logger.sysout(Logger.exception + "PgDaoProxy.readConn H1: " + e + ": "
					+ (sql.length() > 100 && !Configure.getInstance().debug_sql
							? (sql.substring(0, 100) + " ...")
							: sql));
			if (now - last_log > 60 * 1000L) {
				last_log = now;
				Logger.printStackTrace(e);
			}
			return row;
		} finally {
			JdbcUtil.close(rs);
			JdbcUtil.close(ps);
		}
	}

	/**
	 * Binds param by position, then streams rows like the private read. Only a timeout or error
	 * code 17026 is recognised specially: 17026 keeps the connection, while timeouts and all other
	 * SQL errors close it. lastErrorCode is not changed by this method.
	 */
	private static int readParam(String sql, String dbname, LinkedList<sqlParam> param, H2<String, ResultSet> handler) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		int row = 0;

		boolean conned = true;
		Connection conn = null;
		try {
			conn = ConnectionMaker.openConnection(dbname);
			if (conn == null) {
				return 0;
			}

			ps = conn.prepareStatement(sql);

			// Position in the list is the JDBC parameter index plus one; for example [type 1
			// "abc", type 3 42] binds "abc" to the first ? and 42 to the second. A null list
			// executes the statement without binding.
			if (param != null) {
				int nsize = param.size();
				for (int i = 0; i < nsize; i++) {
					sqlParam sp = param.get(i);
					if (sp.type == 1) {
						ps.setString(i + 1, sp.str);
					} else if (sp.type == 2) {
						// The int field n is widened and bound as a long.
						ps.setLong(i + 1, sp.n);
					} else if (sp.type == 3) {
						ps.setLong(i + 1, sp.l);
					} 
				}
			}

			if (queryTimeout != 0) {
				ps.setQueryTimeout(queryTimeout);
			}

			rs = ps.executeQuery();
			while (rs.next()) {
				row++;
				try {
					handler.process(dbname, rs);
				} catch (Stop e) {
					return row;
				}
			}
			return row;
		} catch (SQLException e) {
			int errorCode = e.getErrorCode();
			String eStr = e.toString();
			Logger.println("WA318", "DaoProxy.readParam [" + errorCode + "]: " + eStr + ": "
					+ (sql.length() > 100 && !Configure.getInstance().debug_sql
							? (sql.substring(0, 100) + " ...")
							: sql));
			
			doClose = true;
			
			if (eStr.contains("imeout")) {
				timeoutCnt++;
				Logger.sysout("Timeout. cnt: " + timeoutCnt);
			} else if (errorCode == 17026) {
				try {
					ResultSetMetaData md = rs.getMetaData();
					int n = md.getColumnCount();
					for(int i = 0; i < n; i ++) {
						Logger.sysout("  Row: " + row +"  Column " + (i+1) +" of " + n + " : " + rs.getString(i+1));
					}
				} catch(Exception e1){
					Logger.println("WA318b", "get column error: " + e1);
				}
				doClose = false;
			}
			
			if (doClose) {
				Logger.println("WA318a", "Connection closed!");
				ConnectionMaker.Close(conn);
				conn = null;
				conned = false;
			}
			return row;
		} catch (Exception e) {
			long now = System.currentTimeMillis();
			Logger.sysout(Logger.exception + "PgDaoProxy.readParam: " + e + ": "
					+ (sql.length() > 100 && !Configure.getInstance().debug_sql
							? (sql.substring(0, 100) + " ...")
							: sql));
			if (now - last_log > 60 * 1000L) {
				last_log = now;
				Logger.printStackTrace(e);
			}
			ConnectionMaker.Close(conn);
			conn = null;
			conned = false;
			return row;
		} finally {
			JdbcUtil.close(rs);
			JdbcUtil.close(ps);
			if (conned)
				ConnectionMaker.release(dbname, conn);
		}
	}

	/**
	 * Parameterised read on a caller-owned connection, binding param exactly as readParam does.
	 * Unlike readConn, every SQL error other than code 17026, timeouts included, closes the
	 * caller's connection through ConnectionMaker.Close, while non-SQL failures leave it open.
	 */
	public static int readConnParam(Connection conn, String sql, LinkedList<sqlParam> param, H1<ResultSet> handler) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		int row = 0;

		try {
			if (conn == null) {
				return 0;
			}

			ps = conn.prepareStatement(sql);

			if (param != null) {
				int nsize = param.size();
				for (int i = 0; i < nsize; i++) {
					sqlParam sp = param.get(i);
					if (sp.type == 1) {
						ps.setString(i + 1, sp.str);
					} else if (sp.type == 2) {
						ps.setLong(i + 1, sp.n);
					} else if (sp.type == 3) {
						ps.setLong(i + 1, sp.l);
					}
				}
			}
			if (queryTimeout != 0) {
				ps.setQueryTimeout(queryTimeout);
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				row++;
				try {
					handler.process(rs);
				} catch (Stop e) {
					return row;
				}
			}
			return row;
		} catch (SQLException e) {
			int errorCode = e.getErrorCode();
			String eStr = e.toString();
			Logger.println("WA318", "DaoProxy.readParam [" + errorCode + "]: " + eStr + ": "
					+ (sql.length() > 100 && !Configure.getInstance().debug_sql
							? (sql.substring(0, 100) + " ...")
							: sql));
			
			doClose = true;
			
			if (eStr.contains("imeout")) {
				timeoutCnt++;
				Logger.sysout("Timeout. cnt: " + timeoutCnt);
			} else if (errorCode == 17026) {
				try {
					ResultSetMetaData md = rs.getMetaData();
					int n = md.getColumnCount();
					for(int i = 0; i < n; i ++) {
						Logger.sysout("  Row: " + row +"  Column " + (i+1) +" of " + n + " : " + rs.getString(i+1));
					}
				} catch(Exception e1){
					Logger.println("WA318b", "get column error: " + e1);
				}
				doClose = false;
			}
			
			if (doClose) {
				Logger.println("WA318a", "Connection closed!");
				ConnectionMaker.Close(conn);
				conn = null;
			}
			return row;
		} catch (Exception e) {
			long now = System.currentTimeMillis();
			Logger.sysout(Logger.exception + "PgDaoProxy.readParam: " + e + ": "
					+ (sql.length() > 100 && !Configure.getInstance().debug_sql
							? (sql.substring(0, 100) + " ...")
							: sql));
			if (now - last_log > 60 * 1000L) {
				last_log = now;
				Logger.printStackTrace(e);
			}
			return row;
		} finally {
			JdbcUtil.close(rs);
			JdbcUtil.close(ps);
		}
	}

	/**
	 * Reads with its own connection for dbname and passes only the row to the handler. Every
	 * SQLException closes the connection without classification, and lastErrorCode is not touched.
	 */
	public static int read(String sql, String dbname, H1<ResultSet> handler) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		int row = 0;

		boolean conned = true;
		Connection conn = null;
		try {
			conn = ConnectionMaker.openConnection(dbname);
			if (conn == null) {
				return 0;
			}
			ps = conn.prepareStatement(sql);

			if (queryTimeout != 0) {
				ps.setQueryTimeout(queryTimeout);
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				row++;
				try {
					handler.process(rs);
				} catch (Stop e) {
					return row;
				}
			}
			return row;
		} catch (SQLException e) {
			Logger.println("WA311", "DaoProxy.read H1 [" + e.getErrorCode() + "]: " + e + ": "
					+ (sql.length() > 100 && !Configure.getInstance().debug_sql
							? (sql.substring(0, 100) + " ...")
							: sql));
			if (e.toString().contains("imeout")) {
				timeoutCnt++;
				Logger.sysout("Timeout. cnt: " + timeoutCnt);
			}
			Logger.println("WA311a", "Connection closed!");
			ConnectionMaker.Close(conn);
			conn = null;
			conned = false;
			return row;
		} catch (Exception e) {
			long now = System.currentTimeMillis();
			Logger.sysout(Logger.exception + "PgDaoProxy.read H1: " + e + ": "
					+ (sql.length() > 100 && !Configure.getInstance().debug_sql
							? (sql.substring(0, 100) + " ...")
							: sql));
			if (now - last_log > 60 * 1000L) {
				last_log = now;
				Logger.printStackTrace(e);
			}
			ConnectionMaker.Close(conn);
			conned = false;
			return row;
		} finally {
			JdbcUtil.close(rs);
			JdbcUtil.close(ps);
			if (conned)
				ConnectionMaker.release(dbname, conn);
		}
	}
	
	//multi resultset 처리를 위한 read
	public static int multi_reseultset_read(Connection conn, String sql, String dbname, H2<Integer, ResultSet> handler) {
		// Walks every result produced by one execute on the caller's connection, in the standard
		// JDBC order. resultset_count numbers only result sets, starting at 1; for example a batch
		// returning a result set, an update count and another result set gives the handler indexes
		// 1 and 2. The loop ends when there is no result set and getUpdateCount returns -1, and
		// the total row count is returned.
		PreparedStatement ps = null;
		ResultSet rs = null;
		int row = 0;

		try {
			if (conn == null) {
				return 0;
			}
			ps = conn.prepareStatement(sql);

			if (queryTimeout != 0) {
				ps.setQueryTimeout(queryTimeout);
			}
			
			boolean hasResultSet = ps.execute();
			
			int resultset_count = 0;
			
			while (true) {
				if (hasResultSet) {
					resultset_count++;
					rs = ps.getResultSet();
					while (rs.next()) {
						row++;
						try {
							handler.process(resultset_count, rs);
						} catch (Stop e) {
							return row;
						}
					}			
					// Each result set is closed before getMoreResults advances to the next result.
					JdbcUtil.close(rs);
				} else {
					int updateCount = ps.getUpdateCount();
					if (updateCount == -1) {
						return row;
					}
				}
				hasResultSet = ps.getMoreResults();
			}	
			
		} catch (SQLException e) {
			Logger.println("WA311", "DaoProxy.read H1 [" + e.getErrorCode() + "]: " + e + ": "
					+ (sql.length() > 100 && !Configure.getInstance().debug_sql
							? (sql.substring(0, 100) + " ...")
							: sql));
			if (e.toString().contains("imeout")) {
				timeoutCnt++;
				Logger.sysout("Timeout. cnt: " + timeoutCnt);
			}
			Logger.println("WA311a", "Connection closed!");
			// On any failure, SQL or not, the caller's connection is closed here, so it must not
			// be reused afterwards.
			ConnectionMaker.Close(conn);
			conn = null;
			return row;
		} catch (Exception e) {
			long now = System.currentTimeMillis();
			Logger.sysout(Logger.exception + "PgDaoProxy.read H3: " + e + ": "
					+ (sql.length() > 100 && !Configure.getInstance().debug_sql
							? (sql.substring(0, 100) + " ...")
							: sql));
			if (now - last_log > 60 * 1000L) {
				last_log = now;
				Logger.printStackTrace(e);
			}
			ConnectionMaker.Close(conn);
			return row;
		} finally {
			JdbcUtil.close(rs);
			JdbcUtil.close(ps);
		}
	}
	
	//sp_MSforeachdb 로 전체db table 체크시 중첩루프로 조회 구현
	public static int sp_MSforeachdb_read(String sql2, String dbname, H2<String, ResultSet> handler) {
		// Calls sp_MSforeachdb so that sql2 runs once in every database, and passes each row to
		// the handler tagged with the database it came from. The count of all such rows is
		// returned, or 0 when no connection is available.
		PreparedStatement ps = null;
		ResultSet rs = null;
		int row = 0;

		boolean conned = true;
		String db = "";
		Connection conn = null;
		try {
			conn = ConnectionMaker.openConnection(dbname);
			if (conn == null) {
				return 0;
			}
			// prepareCall returns a CallableStatement, which is also a PreparedStatement, so the
			// shared variable and cleanup work unchanged.
			ps = conn.prepareCall("{call sp_MSforeachdb(?)}");
			// The procedure replaces ? with each database name, so each database first switches
			// context and emits a one-column result named db_name, followed by sql2's own results.
			ps.setString(1, "Use ? select db_name() as db_name;" + sql2);

			if (queryTimeout != 0) {
				ps.setQueryTimeout(queryTimeout);
			}

			boolean hasResultSet = ps.execute();
			
			while (true) {
				if (hasResultSet) {
					rs = ps.getResultSet();
					ResultSetMetaData md = rs.getMetaData();
					// A one-column result named db_name is treated as the database marker and
					// updates db; every other result set is passed to the handler with the latest
					// marker value. Rows before the first marker are tagged with an empty string,
					// and a result of sql2 that itself has a single db_name column would be taken
					// as a marker.
					if(md.getColumnCount() == 1 && md.getColumnName(1).equals("db_name")) {
						while(rs.next()) {
							db = rs.getString(1);
						}
					} else {
						while (rs.next()) {
							row++;
							try {
								handler.process(db, rs);
								} catch (Stop e) {
									return row;
								}
						}			
					}
						JdbcUtil.close(rs);
					} else {
						// No result set and an update count of -1 means all results are consumed.
						int updateCount = ps.getUpdateCount();
						if (updateCount == -1) {
							return row;
						}
					}
					hasResultSet = ps.getMoreResults();
				}
		} catch (SQLException e) {
			Logger.println("WA311", "DaoProxy.read H1 [" + e.getErrorCode() + "]: " + e + ": "
					+ (sql2.length() > 100 && !Configure.getInstance().debug_sql
							? (sql2.substring(0, 100) + " ...")
							: sql2));
			if (e.toString().contains("imeout")) {
				timeoutCnt++;
				Logger.sysout("Timeout. cnt: " + timeoutCnt);
			}
			Logger.println("WA311a", "Connection closed!");
			ConnectionMaker.Close(conn);
			conn = null;
			conned = false;
			return row;
		} catch (Exception e) {
			long now = System.currentTimeMillis();
			Logger.sysout(Logger.exception + "PgDaoProxy.read H3: " + e + ": "
					+ (sql2.length() > 100 && !Configure.getInstance().debug_sql
							? (sql2.substring(0, 100) + " ...")
							: sql2));
			if (now - last_log > 60 * 1000L) {
				last_log = now;
				Logger.printStackTrace(e);
			}
			ConnectionMaker.Close(conn);
			conned = false;
			return row;
		} finally {
			JdbcUtil.close(ps);
			if (conned)
				ConnectionMaker.release(dbname, conn);
		}
	}
	
	/**
	 * Runs a data-changing statement on the connection ConnectionMaker opens for a null name.
	 * Returns the executeUpdate count, 0 when no connection is available, and -1 after any
	 * exception, which also closes the connection.
	 */
	public static int update(String sql) {
		PreparedStatement ps = null;
		int rowcnt = -1;

		boolean conned = true;
		Connection conn = null;
		try {
			conn = ConnectionMaker.openConnection(null);
			
			if (conn == null) {
				return 0;
			}

			ps = conn.prepareStatement(sql);

			if (queryTimeout != 0) {
				ps.setQueryTimeout(queryTimeout);
			}

			rowcnt = ps.executeUpdate();

			return rowcnt;
		} catch (SQLException e) {
			Logger.println("WA312", "DaoProxy.update [" + e.getErrorCode() + "]: " + e + ": "
					+ (sql.length() > 100 && !Configure.getInstance().debug_sql
							? (sql.substring(0, 100) + " ...")
							: sql));
			if (e.toString().contains("imeout")) {
				timeoutCnt++;
				Logger.sysout("Timeout. cnt: " + timeoutCnt);
			}
			Logger.println("WA312a", "Connection closed!");
			ConnectionMaker.Close(conn);
			conn = null;
			conned = false;
			return rowcnt;
		} catch (Exception e) {
			long now = System.currentTimeMillis();
			Logger.sysout(Logger.exception + "PgDaoProxy.update: " + e + ": "
					+ (sql.length() > 100 && !Configure.getInstance().debug_sql
							? (sql.substring(0, 100) + " ...")
							: sql));
			if (now - last_log > 60 * 1000L) {
				last_log = now;
				Logger.printStackTrace(e);
			}
			ConnectionMaker.Close(conn);
			conn = null;
			conned = false;
			return rowcnt;
		} finally {
			JdbcUtil.close(ps);
			if (conned)
				ConnectionMaker.release(null, conn);
		}
	}
	
	/**
	 * Returns 1 whenever executeUpdate gives a count other than -1, including 0 rows, and also
	 * after any exception. -1 is returned only when the count is -1 and the first warning's
	 * message contains "SQLCODE=1230"; a null warning at that point throws, which the generic
	 * handler turns into 1 and a closed connection.
	 */
	public static int update_warning(String sql) {
		PreparedStatement ps = null;
		int rowcnt = -1;

		boolean conned = true;
		Connection conn = null;
		try {
			conn = ConnectionMaker.openConnection(null);
			
			if (conn == null) {
				return 0;
			}

			ps = conn.prepareStatement(sql);
 
			if (queryTimeout != 0) {
				ps.setQueryTimeout(queryTimeout);
			}

			rowcnt = ps.executeUpdate();
			
			if(rowcnt != -1){
				return 1;
			} else {
				SQLWarning warning = ps.getWarnings();
				
				if(!warning.getMessage().contains("SQLCODE=1230")){
					return 1;
				}
				return -1;
			}
		
		} catch (SQLException e) {
			Logger.println("WA312", "DaoProxy.update [" + e.getErrorCode() + "]: " + e + ": "
					+ (sql.length() > 100 && !Configure.getInstance().debug_sql
							? (sql.substring(0, 100) + " ...")
							: sql));
			if (e.toString().contains("imeout")) {
				timeoutCnt++;
				Logger.sysout("Timeout. cnt: " + timeoutCnt);
			}
			Logger.println("WA312a", "Connection closed!");
			ConnectionMaker.Close(conn);
			conn = null;
			conned = false;
			return 1;
		} catch (Exception e) {
			long now = System.currentTimeMillis();
			Logger.sysout(Logger.exception + "PgDaoProxy.update: " + e + ": "
					+ (sql.length() > 100 && !Configure.getInstance().debug_sql
							? (sql.substring(0, 100) + " ...")
							: sql));
			if (now - last_log > 60 * 1000L) {
				last_log = now;
				Logger.printStackTrace(e);
			}
			ConnectionMaker.Close(conn);
			conn = null;
			conned = false;
			return 1;
		} finally {
			JdbcUtil.close(ps);
			if (conned)
				ConnectionMaker.release(null, conn);
		}
	}
	
	/**
	 * Returns 1 on success, because errorCode starts at 1 and the try block ends without
	 * returning. Returns the driver's error code after an SQLException, 0 when no connection could
	 * be opened, and 1 after any other exception, so a non-SQL failure returns the same value as
	 * success.
	 */
	public static int execute(String sql) {
		PreparedStatement ps = null;
		boolean conned = true;
		int errorCode = 1;

		Connection conn = null;
		try {
			conn = ConnectionMaker.openConnection(null);
			if (conn == null) {
				return 0;
			}

			ps = conn.prepareStatement(sql);

			if (queryTimeout != 0) {
				ps.setQueryTimeout(queryTimeout);
			}
			ps.execute();
		} catch (SQLException e) {
			errorCode = e.getErrorCode();
			Logger.println("WA315", "DaoProxy.execute [" + errorCode + "]: " + e + ": "
					+ (sql.length() > 100 && !Configure.getInstance().debug_sql
							? (sql.substring(0, 100) + " ...")
							: sql));
			if (e.toString().contains("imeout")) {
				timeoutCnt++;
				Logger.sysout("Timeout. cnt: " + timeoutCnt);
			}
			Logger.println("WA315a", "Connection closed!");
			ConnectionMaker.Close(conn);
			conn = null;
			conned = false;
			return errorCode;
		} catch (Exception e) {
			long now = System.currentTimeMillis();
			Logger.sysout(Logger.exception + "PgDaoProxy.execute: " + e + ": "
					+ (sql.length() > 100 && !Configure.getInstance().debug_sql
							? (sql.substring(0, 100) + " ...")
							: sql));
			if (now - last_log > 60 * 1000L) {
				last_log = now;
				Logger.printStackTrace(e);
			}
			ConnectionMaker.Close(conn);
			conn = null;
			conned = false;
			return errorCode;
		} finally {
			JdbcUtil.close(ps);
			if (conned)
				ConnectionMaker.release(null, conn);
		}

		return errorCode;
	}

	/**
	 * Opens the default connection when user is null, otherwise a dedicated one with the given
	 * credentials, then selects db as the catalog when it is non-empty. Returns null when no
	 * connection could be obtained, recording the error in lastErrorCode and lastError; if only
	 * setCatalog fails, the opened connection is still returned.
	 */
	public static synchronized Connection open(String db, String user, String password) {

		Connection conn = null;
		try {
			if (user == null) {
				conn = ConnectionMaker.openConnection(null);
			} else {
				conn = ConnectionMaker.Connect(db, user, password);
			}

			if (db != null && !"".equals(db)) {
				conn.setCatalog(db);
			}
		} catch (SQLException e) {
			Logger.println("WA314", "DaoProxy.open [" + e.getErrorCode() + "]: " + e);
			lastErrorCode = e.getErrorCode();
			lastError = "" + e;
		} catch (Exception e) {
			lastErrorCode = 0;
			lastError = "" + e;
			long now = System.currentTimeMillis();
			Logger.sysout(Logger.exception + "PgDaoProxy.open: " + e);
			if (now - last_log > 120 * 1000L) {
				last_log = now;
				Logger.printStackTrace(e);
			}
		}
		return conn;
	}

	/**
	 * user must match how open obtained the connection: true closes it outright, false hands it
	 * back through release with a null name. getSqlResult passes user != null for this reason.
	 */
	public static synchronized void close(Connection conn, boolean user) {
		if (user) {
			ConnectionMaker.Close(conn);
		} else {
			ConnectionMaker.release(null, conn);
		}
	}

	
	/**
	 * Fills result with one list per column and returns 1 on success or on most failures, -1 for a
	 * null connection, and 0 only when an SQL error leaves the connection closed, which is the
	 * signal the credential overload uses to retry.
	 */
	public static synchronized int getSqlResult(Connection conn, String sql, int max, MapValue result) {
		int ret = 1;
		PreparedStatement ps = null;
		ResultSet rs = null;

		if (conn == null) {
			return -1;
		}

		try {
			ps = conn.prepareStatement(sql);
			
			
			if (queryTimeout != 0) {
				ps.setQueryTimeout(queryTimeout);
			}

			// max of -1 only executes the statement; result stays empty and the method returns 1
			// at the end.
			if (max == -1) {
				ps.execute();

			} else {
				rs = ps.executeQuery();

				ResultSetMetaData md = rs.getMetaData();
				int n = md.getColumnCount();
				if (n >= 1) {
					ListValue[] lv = new ListValue[n];
					for (int i = 0; i < n; i++) {
						String name = md.getColumnName(i + 1);
						lv[i] = result.newList(name);
					}

					// 0 means no row limit and a positive max caps the rows; for example max 2
					// over 5 rows puts 2 values in each column list. Any other negative value
					// creates the column lists but reads no rows.
					max = max == 0 ? Integer.MAX_VALUE : max;
					for (int row = 0; row < max; row++) {
						if (rs.next() == false) {
							break;
						}
						for (int col = 0; col < n; col++) {
							String v = rs.getString(col + 1);
							// A NULL in a column named parent_id, in any letter case, is stored as
							// "-1"; NULLs in other columns are stored as the null that getString
							// returns.
							if (md.getColumnName(col+1).equalsIgnoreCase("parent_id")
									&& rs.wasNull()){
								v = "-1";
							}
							lv[col].add(v);
						}
					}
				}
				return ret;

			}
		} catch (SQLException e) {
			Logger.println("WA313",
					"DaoProxy.getSqlResult [" + e.getErrorCode() + "] : " + e + " : "
							+ (sql.length() > 100 && !Configure.getInstance().debug_sql
									? (sql.substring(0, 100) + " ...")
									: sql));
			
			// Error details go into result under "[Code]", "[Error]" and "[SQL]", the SQL
			// shortened to 100 characters unless debug_sql is set.
			ListValue lvCode = result.newList("[Code]");
			lvCode.add(e.getErrorCode());

			ListValue lvError = result.newList("[Error]");
			lvError.add("" + e);

			ListValue lvSql = result.newList("[SQL]");
			lvSql.add((sql.length() > 100 && !Configure.getInstance().debug_sql
					? (sql.substring(0, 100) + " ...")
					: sql));
			
			// Only a connection that reports itself closed turns the return value into 0; a
			// failure of the check itself is ignored.
			try {
				if(conn.isClosed()) {
					Logger.sysout("[getSqlResult] connection is closed.");
					ret = 0;
				}
			} catch (Exception e2) {
			}
			return ret;
		} catch (Exception e) {
			long now = System.currentTimeMillis();
			Logger.sysout(Logger.exception + "PgDaoProxy.readParam : " + e);
			if (now - last_log > 60 * 1000L) {
				last_log = now;
				Logger.printStackTrace(e);
			}
			return ret;
		} finally {
			if(result != null) {
				JdbcUtil.close(rs);
				JdbcUtil.close(ps);
			}
		}
		return ret;
	}

	/**
	 * Opens a connection, runs the query, and retries once when the core call reports a closed
	 * connection. Trace: first attempt returns 0, so the connection is closed and retrycnt becomes
	 * 1; a second 0 closes again and stops. Any other value closes the connection as open obtained
	 * it and stops.
	 */
	public static synchronized MapValue getSqlResult(String db, String sql, int max, String user, String password) {
		MapValue result = new MapValue();
		Connection conn = null;
		
		int retrycnt = 0;
		int ret = 0;

		while (true) {
			conn = open(db, user, password);
			ret = getSqlResult(conn, sql, max, result);
			
			if(ret != 0){
				close(conn, user != null);
				break;
			} else {
				ConnectionMaker.Close(conn);
				if(retrycnt >= 1){
					conn = null;
					break;
				}
				Logger.sysout("[getSqlResult] connection retry.");
				retrycnt++;
			} 
		}
		// -1 means open returned null, so a connection-failure message is added under the same
		// three keys an SQL error uses, with empty code and SQL.
		if(ret == -1) {
			ListValue lvCode = result.newList("[Code]");
			lvCode.add("");
	
			ListValue lvError = result.newList("[Error]");
			lvError.add("DB Connection Failed. Please check the information you entered again.");
			
			ListValue lvSql = result.newList("[SQL]");
			lvSql.add("");
		}
		return result;
	}

	/**
	 * Runs on the caller's connection into a fresh MapValue; the status code is discarded and the
	 * connection is not closed.
	 */
	public static synchronized  MapValue getSqlResult(Connection conn, String sql, int max) {
		MapValue m = new MapValue();

		getSqlResult(conn, sql, max, m);

		return m;
	}
	
	/**
	 * Null credentials make open use the default connection.
	 */
	public static synchronized  MapValue getSqlResult(String db, String sql, int max) {
		return getSqlResult(db, sql, max, null, null);
	}
	
	/**
	 * Builds the SQL from the script registered for the configured dbms and sqlKey, with every
	 * parameter value converted to a string, then runs it on the default connection.
	 */
	public static synchronized  MapValue getScriptResult(String sqlKey, MapValue param, int max) {

		String dbms = Configure.getInstance().dbms;
		String sql = Script.getInstance().getSql(dbms, sqlKey, toMap(param));

		return getSqlResult((String) null, sql, max);
	}

	/**
	 * Returns the value of execute: true only when the first result is a result set, false for an
	 * update count, for a null connection and after any error. The caller's connection is never
	 * closed here.
	 */
	public static synchronized boolean execSql(Connection conn, String sql, int max) {
		PreparedStatement ps = null;

		boolean result = false;

		if (conn == null) {
			return result;
		}

		try {
			ps = conn.prepareStatement(sql);
			if (queryTimeout != 0) {
				ps.setQueryTimeout(queryTimeout);
			}

			result = ps.execute();

		} catch (SQLException e) {
			Logger.println("WA316",
					"DaoProxy.execSql [" + e.getErrorCode() + "]: " + e + ": "
							+ (sql.length() > 100 && !Configure.getInstance().debug_sql
									? (sql.substring(0, 100) + " ...")
									: sql));
			
			if (e.toString().contains("imeout")) {
				timeoutCnt++;
				Logger.sysout("Timeout. cnt: " + timeoutCnt);
			}
			return result;
		} catch (Exception e) {
			long now = System.currentTimeMillis();
			Logger.sysout(Logger.exception + "PgDaoProxy.execSql: " + e + ": "
					+ (sql.length() > 100 && !Configure.getInstance().debug_sql
							? (sql.substring(0, 100) + " ...")
							: sql));
			if (now - last_log > 60 * 1000L) {
				last_log = now;
				Logger.printStackTrace(e);
			}
			return result;
		} finally {
			JdbcUtil.close(ps);
		}

		return result;
	}

	/**
	 * Fetches a SQL Server text plan on the caller's connection by enabling showplan_text and then
	 * running the statement. Only the second result is read into column lists; SQL errors are
	 * reported under "[Code]", "[Error]" and "[SQL]", and other failures return an empty or partly
	 * filled map.
	 */
	public static MapValue planMsSql(Connection conn, String sql, int max) {
		Statement st = null;
		MapValue result = new MapValue();

		ResultSet rs = null;

		int loop =  0;

		if (conn == null) {
			return result;
		}

		try {
			st = conn.createStatement();
			if (queryTimeout != 0) {
				st.setQueryTimeout(queryTimeout);
			}

			st.execute("set showplan_text on");
			
			boolean hasResult = st.execute(sql);
			
			// The loop runs at most twice and reads only when loop is 1: the first result is
			// skipped, getMoreResults moves to the second, and that second result is the one
			// collected if it is a result set.
			do{
				if(hasResult && loop == 1){
					rs = st.getResultSet();
					ResultSetMetaData md = rs.getMetaData();
					int n = md.getColumnCount();
					if (n >= 1) {
						ListValue[] lv = new ListValue[n];
						for (int i = 0; i < n; i++) {
							String name = md.getColumnName(i+1);
							lv[i] = result.newList(name);
						}
								
						// Unlike getSqlResult, any max of 0 or below means no row limit.
						max = max <= 0 ? Integer.MAX_VALUE : max;
						for (int row = 0; row < max; row++) {
							if (rs.next() == false) {
								break;
							}
							for (int col = 0; col < n; col++) {
								String v = rs.getString(col + 1);
								lv[col].add(v);
							}
						}
					}
				}
				hasResult = st.getMoreResults();
				loop++;
			} while(hasResult && loop < 2);
			return result;
					
		} catch (SQLException e) {
			Logger.println("WA317",
					"DaoProxy.planMsSql [" + e.getErrorCode() + "]: " + e + ": "
							+ (sql.length() > 100 && !Configure.getInstance().debug_sql
									? (sql.substring(0, 100) + " ...")
									: sql));
			ListValue lvCode = result.newList("[Code]");
			lvCode.add(e.getErrorCode());

			ListValue lvError = result.newList("[Error]");
			lvError.add("" + e);

			ListValue lvSql = result.newList("[SQL]");
			lvSql.add((sql.length() > 100 && !Configure.getInstance().debug_sql
					? (sql.substring(0, 100) + " ...")
					: sql));

			return result;
		} catch (Exception e) {
			long now = System.currentTimeMillis();
			Logger.sysout(Logger.exception + "PgDaoProxy.planMsSql: " + e + ": "
					+ (sql.length() > 100 && !Configure.getInstance().debug_sql
							? (sql.substring(0, 100) + " ...")
							: sql));
			if (now - last_log > 60 * 1000L) {
				last_log = now;
				Logger.printStackTrace(e);
			}
			return result;
		} finally {
			JdbcUtil.close(st);
		}
	}

	/**
	 * Same two-result loop as planMsSql, after switching the session to return explain plans only.
	 * Each column name and plan value is also written to sysout, and SQL errors are only logged,
	 * so the caller may receive an empty map.
	 */
	public static MapValue planAltiSql(Connection conn, String sql, int max) {
		Statement st = null;
		MapValue result = new MapValue();

		ResultSet rs = null;

		int loop =  0; 

		if (conn == null) {
			return result;
		}

		try {
			st = conn.createStatement();
			if (queryTimeout != 0) {
				st.setQueryTimeout(queryTimeout);
			}

			st.execute("alter session set explain plan = only;");
			
			boolean hasResult = st.execute(sql);
			
			do{
				if(hasResult && loop == 1){
					rs = st.getResultSet();
					ResultSetMetaData md = rs.getMetaData();
					int n = md.getColumnCount();
					if (n >= 1) {
						ListValue[] lv = new ListValue[n];
						for (int i = 0; i < n; i++) {
							String name = md.getColumnName(i+1);
							lv[i] = result.newList(name);
							Logger.sysout("column ["+i+"]: " + name);
						}
								
						max = max <= 0 ? Integer.MAX_VALUE : max;
						for (int row = 0; row < max; row++) {
							if (rs.next() == false) {
								break;
							}
							for (int col = 0; col < n; col++) {
								String v = rs.getString(col + 1);
								lv[col].add(v);
								Logger.sysout("PLAN: ["+col+"]" + v);
							}
						}
					}
				}
				hasResult = st.getMoreResults();
				loop++;
			} while(hasResult && loop < 2);
			return result;
					
		} catch (SQLException e) {
			Logger.println("WA317",
					"DaoProxy.planAltiSql [" + e.getErrorCode() + "]: " + e + ": "
							+ (sql.length() > 100 && !Configure.getInstance().debug_sql
									? (sql.substring(0, 100) + " ...")
									: sql));
									
			return result;
		} catch (Exception e) {
			long now = System.currentTimeMillis();
			Logger.sysout(Logger.exception + "PgDaoProxy.planAltiSql: " + e + ": "
					+ (sql.length() > 100 && !Configure.getInstance().debug_sql
							? (sql.substring(0, 100) + " ...")
							: sql));
			if (now - last_log > 60 * 1000L) {
				last_log = now;
				Logger.printStackTrace(e);
			}
			return result;
		} finally {
			JdbcUtil.close(st);
		}
	}

	/**
	 * Asks the CUBRID driver for the statement's query plan text and keeps only the plan sections
	 * as one "QUERY PLAN" list. The cast requires a CUBRID statement; with any other driver the
	 * resulting exception is logged and an empty map is returned.
	 */
	public static MapValue planCubSql(Connection conn, String sql, int max) {
		Statement st = null;
		MapValue result = new MapValue();

		if (conn == null) {
			return result;
		}

		try {
			st = conn.createStatement();
			if (queryTimeout != 0) {
				st.setQueryTimeout(queryTimeout);
			}
			String get_plan = ((CUBRIDStatement) st).getQueryplan(sql); 
			
			if (!get_plan.isEmpty()) {
				ListValue [] lv = new ListValue[1];
				lv[0] = result.newList("QUERY PLAN");
				
		        // Lines after a "Query plan:" header are kept with a trailing newline until a
		        // "Query stmt:" line, and empty lines are skipped; a further header inside a plan
		        // adds a "\n" separator entry. For example "Query plan:", " scan t", "", "Query
		        // stmt:", "select" yields the single entry " scan t\n".
		        boolean inQueryPlan = false;
		        String[] lines = get_plan.split("\n");

		        for (String line : lines) {
		            if (line.startsWith("Query plan:")) {
		                if(inQueryPlan){
		                	lv[0].add("\n");
		                }
		                inQueryPlan = true;
		            } else if (line.startsWith("Query stmt:")) {
		                if (inQueryPlan) {
		                    inQueryPlan = false;
		                }
		            } else if (inQueryPlan && !line.isEmpty()) {
		                lv[0].add(line + "\n");
		            }
		        }

			}

		} catch (SQLException e) {
			Logger.println("WA317",
					"DaoProxy.planCubSql [" + e.getErrorCode() + "]: " + e + ": "
							+ (sql.length() > 100 && !Configure.getInstance().debug_sql
									? (sql.substring(0, 100) + " ...")
									: sql));
			// A closed connection is only logged here; the caller still receives whatever was
			// collected.
			try {
				if(conn.isClosed()) {
					Logger.sysout("[getSqlResult] connection is closed.");
				}
			} catch (Exception e1) {
			}
			return result;
		} catch (Exception e) {
			long now = System.currentTimeMillis();
			Logger.sysout(Logger.exception + "PgDaoProxy.planCubSql: " + e + ": "
					+ (sql.length() > 100 && !Configure.getInstance().debug_sql
							? (sql.substring(0, 100) + " ...")
							: sql));
			if (now - last_log > 60 * 1000L) {
				last_log = now;
				Logger.printStackTrace(e);
			}
			return result;
		} finally {
			JdbcUtil.close(st);
		}
		return result;
	}
	
	/**
	 * Enables showplan and noexec so the statement is compiled but not run, then collects the
	 * warning chain as the plan, one message per entry in order under "QUERY PLAN". SQL errors are
	 * reported under "[Code]", "[Error]" and "[SQL]" instead.
	 */
	public static synchronized MapValue planSapASESql(Connection conn, String sql) {
		Statement st = null;
		MapValue result = new MapValue();

		if (conn == null) {
			return result;
		}

		try {
			st = conn.createStatement();
			if (queryTimeout != 0) {
				st.setQueryTimeout(queryTimeout);
			}
			
			st.execute("set showplan on set noexec on");
			
			st.execute(sql);
			int count = 0;
			
			SQLWarning warning = st.getWarnings();

			// the plan text arrives as warnings on the statement
			if (warning != null) {
				ListValue [] lv = new ListValue[1];
				lv[0] = result.newList("QUERY PLAN");
				for( ; warning != null; warning = warning.getNextWarning() ) {
					lv[0].add(warning.getMessage());
				}
			}

		} catch (SQLException e) {
			Logger.println("WA317",
					"DaoProxy.planSapASESql [" + e.getErrorCode() + "]: " + e + ": "
							+ (sql.length() > 100 && !Configure.getInstance().debug_sql
									? (sql.substring(0, 100) + " ...")
									: sql));
			ListValue lvCode = result.newList("[Code]");
			lvCode.add(e.getErrorCode());

			ListValue lvError = result.newList("[Error]");
			lvError.add("" + e);

			ListValue lvSql = result.newList("[SQL]");
			lvSql.add((sql.length() > 100 && !Configure.getInstance().debug_sql
					? (sql.substring(0, 100) + " ...")
					: sql));

			return result;
		} catch (Exception e) {
			long now = System.currentTimeMillis();
			Logger.sysout(Logger.exception + "PgDaoProxy.planSapASESql: " + e + ": "
					+ (sql.length() > 100 && !Configure.getInstance().debug_sql
							? (sql.substring(0, 100) + " ...")
							: sql));
			if (now - last_log > 60 * 1000L) {
				last_log = now;
				Logger.printStackTrace(e);
			}
			return result;
		} finally {
			JdbcUtil.close(st);
		}
		return result;
	}
	


	/**
	 * A null param gives an empty map; otherwise each key is copied with its value converted by
	 * CastUtil.cString.
	 */
	private static Map<String, String> toMap(MapValue param) {

		Map<String, String> p = new HashMap<String, String>();
		if (param != null) {
			StringEnumer en = param.keys();
			while (en.hasMoreElements()) {
				String key = en.nextString();
				String value = CastUtil.cString(param.get(key));
				p.put(key, value);
			}
		}
		return p;
	}
}
