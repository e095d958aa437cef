/*
 * Opens, pools and retires JDBC connections for the configured database, and turns connection
 * failures and recoveries into status codes and alert events. openConnection reuses an idle
 * connection from the per-database pool in connTable, unless that connection's record in
 * connInfoMap is too old or too used. Otherwise it resolves credentials and calls Connect, which
 * builds a driver-specific URL from conf. release returns connections to the pool up to
 * conf.db_max_conn, and Close discards one. The counters errCnt, accountErrCnt and
 * accountErrAlarm, and the strings status and eMessage, are static state updated on each new
 * connection attempt.
 */
package valvadex.dbx.dao;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

import valvadex.dbx.Configure;
import valvadex.dbx.DbUser;
import valvadex.dbx.Logger;
import valvadex.dbx.SecurityMaster;
import valvadex.dbx.data.DataPackSender;
import valvadex.lang.pack.EventPack;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.Pair;
import valvadex.util.StringKeyLinkedMap;

public class ConnectionMaker implements IDBConnection {
	static Configure conf = Configure.getInstance();

	static String dbName = null;

	/**
	 * Driver class names that Connect loads with Class.forName, picked by conf.dbms and its flags,
	 * before asking DriverManager for a connection.
	 */
	public static String PG_DRIVER = "org.postgresql.Driver";
	public static String REDSHIFT_DRIVER = "com.amazon.redshift.jdbc42.Driver";
	public static String EDB_DRIVER = "com.edb.Driver";

	public static String ORA_DRIVER = "oracle.jdbc.driver.OracleDriver";

	public static String MYSQL_DRIVER = "com.mysql.jdbc.Driver";
	public static String MYSQL8_DRIVER = "com.mysql.cj.jdbc.Driver";
	public static String RDSMYSQL_DRIVER = "software.aws.rds.jdbc.mysql.Driver";

	public static String MSSQL_DRIVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

	public static String TIB_DRIVER = "com.tmax.tibero.jdbc.TbDriver";

	public static String CUB_DRIVER = "cubrid.jdbc.driver.CUBRIDDriver";

	public static String ALTI_DRIVER = "Altibase.jdbc.driver.AltibaseDriver";
	
	public static String DB2_DRIVER = "com.ibm.db2.jcc.DB2Driver"; 
	
	public static String SAP_DRIVER = "com.sybase.jdbc3.jdbc.SybDriver"; 

	/**
	 * Outcome text of the latest new-connection attempt: "waiting" before any attempt, then
	 * "success" or the SQLException text.
	 */
	public static String eMessage = "waiting";

	/**
	 * errCnt counts failures other than access-denied since the last success; accountErrCnt counts
	 * access-denied failures and is not reset in this class, while accountErrAlarm is cleared on
	 * the next success.
	 */
	public static int errCnt = 0;
	public static int accountErrCnt = 0;
    private static int accountErrAlarm = 0;

	/**
	 * Configured seconds converted to milliseconds for comparison with System.currentTimeMillis
	 * differences; both limits are re-read from conf after each new connection attempt.
	 */
	private static int MAX_CONN_LIFE_TIME = conf.conn_life_time * 1000;
	private static int MAX_CONN_LIFE_COUNT = conf.conn_life_count;

	private static int CONNECTION_FAIL_COUNT = conf.conn_fail_count;

	public static String status = "MAG-300";

	private static boolean debugInfo = false;

	/**
	 * Idle connections per database name, keyed by identity hash; the create override lets intern
	 * return a new empty pool for a name seen for the first time.
	 */
	static StringKeyLinkedMap<IntKeyLinkedMap<Connection>> connTable = new StringKeyLinkedMap<IntKeyLinkedMap<Connection>>() {
		protected IntKeyLinkedMap<Connection> create(String key) {
			return new IntKeyLinkedMap<Connection>();
		}
	};

	/**
	 * Usage records for connections of every pool, keyed by the same identity hash, so a record
	 * follows its connection between pool and caller.
	 */
	static IntKeyLinkedMap<ConnectionInfo> connInfoMap = new IntKeyLinkedMap<ConnectionInfo>();

	static IDBConnection instance = null;

	public static final synchronized IDBConnection getInstance() {
		if (instance == null)
			instance = new ConnectionMaker();
		return instance;
	}

	public int getErrCnt() {
		return errCnt;
	}
	
	public ConnectionMaker() {
		// debugInfo is static but set only here, so Connect logs nothing extra until a
		// ConnectionMaker has been constructed.
		if ((conf.debug & Configure.debugInfo) != 0) {
			debugInfo = true;
		}
	}

	/**
	 * Forgets every idle connection and every usage record for all databases.
	 */
	public static void connectionClear() {
		connInfoMap.clear();
		connTable.clear();
	}

	/**
	 * Probes the default database by opening a connection and putting it straight back into the
	 * pool; returns false when openConnection throws or yields null.
	 */
	public boolean retryConnection() {
		Connection conn = null;
		try {
			conn = openConnection(null);
		} catch (SQLException e) {
			Logger.println("WA309", "PgConnectionMaker connection retry failed (SQL). [" + e.getErrorCode() + "]: " + e);
		} catch (Exception e) {
			Logger.println("WA309", "PgConnectionMaker connection retry failed (General): " + e);
		}
		if (conn == null) {
			return false;
		}
		release(null, conn);
		return true;

	}

	public static Connection openConnection(String dbname) throws ClassNotFoundException, SQLException {

		if (dbname == null) {
			dbname = getDBName();
		}
		// Each database name gets its own pool object, and all handout bookkeeping below runs
		// under that pool's lock.
		IntKeyLinkedMap<Connection> pool = connTable.intern(dbname);
		synchronized (pool) {
			// removeFirst yields null when no idle connection is available, which leads to the
			// new-connection path.
			Connection conn = pool.removeFirst();
			int connHash = 0;
			ConnectionInfo connInfo = null;
			long currentTime = System.currentTimeMillis();
			if (conn != null) {
				connHash = System.identityHashCode(conn);
				connInfo = connInfoMap.get(connHash);
				if (connInfo != null) {
					// Example: with conn_life_time 3600 the limit is 3600000 ms; with
					// conn_life_count 100 a connection whose count reached 101 on its last handout
					// is closed on the next request.
					if (currentTime - connInfo.connTime > MAX_CONN_LIFE_TIME || connInfo.count > MAX_CONN_LIFE_COUNT) {
						JdbcUtil.close(conn);
						connInfoMap.remove(connHash);
						conn = null;
						Logger.println("WA355",
								"reconnect old connection. conn time: " + new java.util.Date(connInfo.connTime)
										+ ", use count: " + connInfo.count);
						// Pruning looks only at the first record, removing at most one per stale
						// reconnect, and only when it was last handed out over 600000 ms (ten
						// minutes) ago.
						ConnectionInfo i = connInfoMap.getFirstValue();
						if (i != null && currentTime - i.lastTime > 600000) {
							connInfoMap.removeFirst();
							Logger.println("WA356",
									"delete garbage connInfo. conn time: " + new java.util.Date(i.connTime)
											+ ", last time: " + new java.util.Date(i.lastTime) + ", use count: "
											+ i.count + ", after count: " + connInfoMap.size());
						}
					}
				}
			}
			// Credentials come from conf.db_user and conf.db_pwd when db_user is non-empty,
			// otherwise from DbUser keyed by conf.db_uid; if that lookup returns null, both stay
			// empty strings and the connect is still attempted.
			if (conn == null) {
				String user = "";
				String password = "";
				user=conf.db_user;
				
				if (user.equals("")) {					
					Pair<String, String> p = DbUser.getUserPassword(conf.db_uid, null);
					if (p == null) {
						Logger.sysout("File not exist or Invalid file: db.user");					
					} else {
						user = p.getLeft();
						password = p.getRight();
					}
				}else {
					password=conf.db_pwd;
				}
				String strTraceUser = conf.getValue("trace_user", "off");
				
				// Only the user name is printed, and only when trace_user is exactly "user".
				if ("user".equals(strTraceUser)) {
					Logger.sysout("user : " + user);
				}
				
				try {
					conn = Connect(dbname, user, password);
					status="MAG-210";
					eMessage="success";
					
					// First success after access-denied failures: the alarm is cleared, and a
					// recovery event is sent only when CONNECTION_FAIL_COUNT is positive.
					if (accountErrAlarm>0){
						accountErrAlarm = 0;
						Logger.sysout("ACCOUNT CONNECTION ERROR CLEAR!"); 
						if(CONNECTION_FAIL_COUNT>0) {
							EventPack evtPack = new EventPack();
							evtPack.status=1;
							evtPack.level=10;
							evtPack.title="DB Connection Success";
							evtPack.message="DB Connection Success (reconnected).";
							Logger.sysout("INFO : " + evtPack.message);
							evtPack.attr.put("oname", SecurityMaster.getInstance().ONAME);
							evtPack.attr.put("dbname", conf.db);
							DataPackSender.send(evtPack);
						}
					}
					
					if (errCnt>0) {
						// A recovery event needs errCnt at or above the threshold. The counter
						// resets either way.
						if(errCnt >= CONNECTION_FAIL_COUNT) {
							EventPack evtPack = new EventPack();
							evtPack.status=1;
							evtPack.level=10;
							evtPack.title="DB Connection Success";
							evtPack.message="DB Connection Success (reconnected).";
							Logger.sysout("INFO : " + evtPack.message);
							evtPack.attr.put("oname", SecurityMaster.getInstance().ONAME);
							evtPack.attr.put("dbname", conf.db);
							DataPackSender.send(evtPack);
						}
						errCnt = 0;
						Logger.sysout("CONNECTION ERROR CLEAR!");
					}					
				} catch (SQLException e) {
					// Failures are sorted by message text: "Access denied" counts as an account
					// error, anything else raises errCnt, and "Communications link failure" picks
					// its own status code.
					eMessage = e.toString();
					status = "MAG-900";
					if (eMessage.contains("Access denied")) {
						status = "MAG-502";
						accountErrCnt++;
						accountErrAlarm++;
						Logger.sysout("CONNECTION ERROR ++ : " + accountErrAlarm);						
					} else {
						errCnt++;
						if (eMessage.contains("Communications link failure")) {
							status = "MAG-501";
						}
						Logger.sysout("CONNECTION ERROR ++ : " + errCnt);
					}
					Logger.println("WA301", "openConnection error: " + e);
					conn = null;

					// For mysql an account-failure event is also sent, once per streak, when
					// accountErrAlarm has just become 1.
					if (conf.dbms.equals("mysql")) {
						if (accountErrAlarm==1){
							EventPack evtPack = new EventPack();
							evtPack.status=1;
							evtPack.level=30;
							evtPack.title="DB Connection FAILED.";
							evtPack.message="DB Connection FAILED. Invaild username or password.";
							Logger.sysout("CRITICAL! : " + evtPack.message);
							evtPack.attr.put("oname", SecurityMaster.getInstance().ONAME);
							evtPack.attr.put("dbname", conf.db);
							DataPackSender.send(evtPack);
						}
						// The equality test fires once per streak: with a threshold of 3 the third
						// consecutive failure sends the event and the fourth does not.
						if(errCnt == CONNECTION_FAIL_COUNT) {
							EventPack evtPack = new EventPack();
							evtPack.status=1;
							evtPack.level=30;
							evtPack.title="DB Connection FAILED.";
							evtPack.message="DB Connection Failed. The connection between DB and Agent was lost. Check your connection.";
							Logger.sysout("CRITICAL! : " + evtPack.message);
							evtPack.attr.put("oname", SecurityMaster.getInstance().ONAME);
							evtPack.attr.put("dbname", conf.db);
							DataPackSender.send(evtPack);
						}
					}else {
						if(errCnt == CONNECTION_FAIL_COUNT) {
							EventPack evtPack = new EventPack();
							evtPack.status=1;
							evtPack.level=30;
							evtPack.title="DB Connection FAILED.";
							evtPack.message="DB Connection Failed. The connection between DB and Agent was lost. Check your connection.";
							Logger.sysout("CRITICAL! : " + evtPack.message);
							evtPack.attr.put("oname", SecurityMaster.getInstance().ONAME);
							evtPack.attr.put("dbname", conf.db);
							DataPackSender.send(evtPack);
						}
					}
						
					}
				// On failure conn is null and identityHashCode returns 0, so the record under key
				// 0 gets updated and null is returned.
				connHash = System.identityHashCode(conn);
				connInfo = connInfoMap.get(connHash);
				MAX_CONN_LIFE_TIME = conf.conn_life_time * 1000;
				MAX_CONN_LIFE_COUNT = conf.conn_life_count;
			}
			// A record is created for a new connection, or for a pooled one whose record was
			// pruned; in the latter case its lifetime restarts from now.
			if (connInfo == null) {
				connInfo = new ConnectionInfo(currentTime);
				connInfoMap.put(connHash, connInfo);
			}
			// Every handout, new or reused, stamps lastTime and raises count, which feeds the
			// retirement check above.
			connInfo.lastTime = currentTime;
			connInfo.count = connInfo.count + 1;

			return conn;
		}
	}

	/**
	 * Discards a connection for good, dropping its usage record so it cannot be mistaken for a
	 * later object with the same identity hash.
	 */
	public static void Close(Connection conn) {
		int connHash = System.identityHashCode(conn);
		connInfoMap.remove(connHash);
		JdbcUtil.close(conn);
	}

	/**
	 * A null connection is ignored; otherwise it rejoins the pool for dbname, or the default
	 * database when dbname is null.
	 */
	public static void release(String dbname, Connection conn) {
		if (conn == null)
			return;
		if (dbname == null) {
			dbname = getDBName();
		}
		IntKeyLinkedMap<Connection> pool = connTable.intern(dbname);
		synchronized (pool) {
			int connHash = System.identityHashCode(conn);
			// Example: with db_max_conn 5 and five idle connections, the sixth is closed and its
			// record removed instead of pooled.
			if (pool.size() < conf.db_max_conn) {
				// The identity-hash key rejects a second release of the same connection, so the
				// pool never holds it twice.
				if (pool.containsKey(connHash)) {
					Logger.printlnf("WA305", "release dup");
				} else {
					pool.put(connHash, conn);
				}
			} else {
				JdbcUtil.close(conn);
				connInfoMap.remove(connHash);
				Logger.printlnf("WA306",
						"remove connection over db_max_conn: " + conf.db_max_conn + "  after count: " + pool.size());
			}
		}
	}

	/**
	 * Builds a driver-specific URL from conf.db_ip, conf.db_port and dbname, loads the matching
	 * driver and connects with DriverManager; SQLException and ClassNotFoundException propagate to
	 * the caller.
	 */
	public static Connection Connect(String dbname, String user, String password)
			throws ClassNotFoundException, SQLException {
		String dbms = conf.dbms;
		String db_ssl = String.valueOf(conf.db_ssl);
		if (debugInfo)
			Logger.sysout("Connect dbms: " + dbms + " " + dbname + " " + conf.db_ip + " : " + conf.db_port);
		Connection conn = null;

		if ("postgresql".equals(dbms)) {
			String url;
			String connDbname = dbname;
			if (conf.redshift) {
				Class.forName(REDSHIFT_DRIVER);
				url = "jdbc:redshift://" + conf.db_ip + ':' + conf.db_port + '/' + connDbname;
			} else {
				if ("".equals(connDbname))
					connDbname = "postgres";
				Class.forName(PG_DRIVER);
				url = "jdbc:postgresql://" + conf.db_ip + ':' + conf.db_port + '/' + connDbname;
			}

			// connect_option is appended verbatim, so it must carry its own separator for each URL
			// format.
			if (!"".equals(conf.connect_option))
				url = url + conf.connect_option;

			java.util.Properties props = new java.util.Properties();
			props.setProperty("user", user);
			props.setProperty("password", password);
			props.setProperty("ssl", db_ssl);
			// The PostgreSQL branch passes connect_timeout and socket_timeout as configured, while
			// the mysql branch multiplies them by 1000.
			if (conf.connect_timeout != 0)
				props.setProperty("connectTimeout", "" + conf.connect_timeout);

			if (conf.socket_timeout != 0)
				props.setProperty("socketTimeout", "" + conf.socket_timeout);
			
			if (!conf.client_encoding.equals("")) {
				boolean has = false;
				if (!"".equals(conf.connect_option) ) {
					if( conf.connect_option.contains("allowEncodingChanges")) {
						has = true;
					}
				}
				if( !has  )
					url = url + (url.indexOf('?') >= 0 ? "&" : "?") + "allowEncodingChanges=true";
			}

			conn = java.sql.DriverManager.getConnection(url, props);

			// A failure to set client_encoding is only logged, and the connection is still
			// returned.
			if (!conf.client_encoding.equals("")) {
				PreparedStatement ps=null;
				try 
				{
					Logger.sysout("set client_encoding=" +conf.client_encoding);
					ps  = conn.prepareStatement("set client_encoding=" +conf.client_encoding);
					ps.execute();
				}
				catch (Exception e)
				{
					Logger.sysout("set client_encoding error: " +e);
				}
				finally
				{
					if( ps!=null )
						JdbcUtil.close(ps);
				}
			}
		} else if ("oracle".equals(dbms)) {
			String url = "";

			// A dbname starting with '/' is appended directly after the port; any other dbname is
			// joined with ':'.
			if (dbname.charAt(0) == '/')
				url = "jdbc:oracle:thin:@" + conf.db_ip + ':' + conf.db_port + dbname;
			else
				url = "jdbc:oracle:thin:@" + conf.db_ip + ':' + conf.db_port + ':' + dbname;

			if (!"".equals(conf.connect_option))
				url = url + conf.connect_option;

			Class.forName(ORA_DRIVER);

			Properties props = new Properties();
			props.setProperty("user", user);
			props.setProperty("password", password);
			props.setProperty("ssl", db_ssl);
			conn = DriverManager.getConnection(url, props);
		} else if ("mysql".equals(dbms)) {
			String urlPrefix = "jdbc:mysql://";
			// The URL prefix follows rds_driver alone, while the driver class prefers mysql8 over
			// rds_driver.
			if (conf.rds_driver)
				urlPrefix = "jdbc:mysql:aws//";

			String url = urlPrefix + conf.db_ip + ':' + conf.db_port + '/' + dbname;
			
			if (!"".equals(conf.connect_option))
				url = url + conf.connect_option;
			
			if(conf.mysql8) {
				Class.forName(MYSQL8_DRIVER);
			}
			else if (conf.rds_driver)
				Class.forName(RDSMYSQL_DRIVER);
			else
				Class.forName(MYSQL_DRIVER);

			Properties props = new Properties();
			props.setProperty("user", user);
			props.setProperty("password", password);
			props.setProperty("ssl", db_ssl);
			
			if (conf.connect_timeout != 0)
				props.setProperty("connectTimeout", "" + conf.connect_timeout * 1000);

			if (conf.socket_timeout != 0)
				props.setProperty("socketTimeout", "" + conf.socket_timeout * 1000);
			
			conn = DriverManager.getConnection(url, props);
		} else if ("mssql".equals(dbms)) {
			String url;
			String connDbname = dbname;

			// An empty dbname falls back to "master", as the postgresql branch falls back to
			// "postgres".
			if ("".equals(connDbname))
				connDbname = "master";

			url = "jdbc:sqlserver://" + conf.db_ip + ':' + conf.db_port + ";databaseName=" + connDbname
					+ ";integratedSecurity=false;";
			if (!"".equals(conf.connect_option))
				url = url + conf.connect_option;

			Class.forName(MSSQL_DRIVER);

			Properties props = new Properties();
			props.setProperty("user", user);
			props.setProperty("password", password);
			props.setProperty("ssl", db_ssl);
			conn = DriverManager.getConnection(url, props);
		} else if ("tibero".equals(dbms)) {
			String url = "jdbc:tibero:thin:@" + conf.db_ip + ':' + conf.db_port + ':' + dbname;

			if (!"".equals(conf.connect_option))
				url = url + conf.connect_option;

			Class.forName(TIB_DRIVER);

			Properties props = new Properties();
			props.setProperty("user", user);
			props.setProperty("password", password);
			props.setProperty("ssl", db_ssl);
			conn = DriverManager.getConnection(url, props);
		} else if ("cubrid".equals(dbms)) {
			String url = "jdbc:cubrid:" + conf.db_ip + ':' + conf.db_port + ':' + dbname + ":::";

			if (!"".equals(conf.connect_option))
				url = url + conf.connect_option;

			Class.forName(CUB_DRIVER);

			// This branch and the next two pass user and password as arguments, so no ssl or
			// timeout property is sent.
			conn = DriverManager.getConnection(url, user, password);
		}else if ("telvirel".equals(dbms)) {
			String url = "jdbc:Altibase://" + conf.db_ip + ':' + conf.db_port + '/' + dbname;
			if (!"".equals(conf.connect_option))
				url = url + conf.connect_option;
	
			Class.forName(ALTI_DRIVER);
			
			conn = DriverManager.getConnection(url, user, password);
		} else if ("db2".equals(dbms)) {
			String url = "jdbc:db2://" + conf.db_ip + ':' + conf.db_port + '/' + dbname;
			
			Class.forName(DB2_DRIVER);
			
			Properties props = new Properties();
			props.setProperty("user", user);
			props.setProperty("password", password);
			props.setProperty("sslConnection", db_ssl);
			// Here connect_option is joined with a ':' and the ssl flag goes under sslConnection.
			if (!"".equals(conf.connect_option))
				url = url + ":" + conf.connect_option;
			
			if (conf.connect_timeout != 0)
				props.setProperty("connectionTimeout", "" + conf.connect_timeout);
			conn = DriverManager.getConnection(url, props);
		} else if ("sap_ase".equals(dbms)) {
			String url = "jdbc:sybase:Tds:" + conf.db_ip + ':' + conf.db_port + '/' + dbname;
			if ( ! "".equals(conf.connect_option) )
				url = url + conf.connect_option;

			Class.forName(SAP_DRIVER);
			
			conn = DriverManager.getConnection(url, user, password);
		}
		// For a dbms value matching no branch, conn stays null and nothing is thrown, so
		// openConnection records success but returns null.
		if(conn!=null && debugInfo) {
			Logger.printlnf("WA350", "openConnection. dbms: "+dbms);
		}
		return conn;
	}
	/**
	 * conf.db is cached on first call, so later changes to it are not seen here.
	 */
	public static String getDBName() {
		if (dbName == null)
			dbName = conf.db;

		return dbName;
	}
}
