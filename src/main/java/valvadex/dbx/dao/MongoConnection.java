/*
 * Pools Mongo clients and tracks connection failures. openDatabase and openClient take the oldest
 * idle MongoConnInfo from connTable or open a new client, and reopen an entry that has expired.
 * They record the borrowed entry in connInUse under the identity hash of the handle they return,
 * and the matching close removes it and either pools it again or closes its client. runCommand and
 * retryConnection follow this borrow-then-close order and raise errCnt on failure. retryConnection
 * also sends one failure event and, after recovery, one success event.
 */
package valvadex.dbx.dao;

import com.mongodb.ConnectionString;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.MongoIterable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

import org.bson.Document;

import valvadex.dbx.Configure;
import valvadex.dbx.DbUser;
import valvadex.dbx.Logger;
import valvadex.dbx.SecurityMaster;
import valvadex.dbx.data.DataPackSender;
import valvadex.lang.pack.EventPack;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.Pair;

public class MongoConnection  implements IDBConnection {
	private static Configure conf = Configure.getInstance();
	
	/**
	 * conn_life_time is in seconds; 600 becomes 600000 ms.
	 */
	private static int MAX_CONN_LIFE_TIME = conf.conn_life_time * 1000;	// milliseconds
	private static int MAX_CONN_LIFE_COUNT = conf.conn_life_count;	
	private static int CONNECTION_FAIL_COUNT = conf.conn_fail_count;
	
	/**
	 * Raised by open, runCommand and failed retries; only a successful retryConnection sets it
	 * back to 0.
	 */
	public static int errCnt = 0;
	private static boolean failEventSent = false;

	static IntKeyLinkedMap<MongoConnInfo> connTable = new IntKeyLinkedMap<>();
	/**
	 * Borrowed entries, keyed by the identity hash of the handle given out, so close must receive
	 * that same object.
	 */
	static IntKeyLinkedMap<MongoConnInfo> connInUse = new IntKeyLinkedMap<>();

	/**
	 * Turned off once a command fails with NoReplicationEnabled.
	 */
	public static boolean repl = true;
	
	MongoConnection() {		
	}

	static IDBConnection instance = null;
	public static final synchronized IDBConnection getInstance() {
		if (instance == null)
			instance = new MongoConnection();
		return instance;
	}
	
	@Override
	public int getErrCnt() {
		return errCnt;
	}
	
	/**
	 * The failure event is sent once when errCnt first reaches CONNECTION_FAIL_COUNT, not on later
	 * failures. The recovery event is sent only after a failure event.
	 */
	@Override
	public boolean retryConnection() {
		
		Logger.sysout("Mongo retryConnection begin");

		MongoClient mongoClient = openClient("");
		if (mongoClient == null) {
			Logger.sysout("Mongo retryConnection openClient failed.");
			return false;
		}

		boolean success = true;
			
		try {
		    MongoIterable<String> dbNames = mongoClient.listDatabaseNames();
		    int n = 0;
		    // Iterating the names is what makes the request reach the server; each name only
		    // increments the counter.
		    for (String dbName : dbNames) {
				    n++;
		    }
			Logger.sysout("retryConnection() databaseName count: " + n);
		}
		catch (Exception e) {
			Logger.sysout("retryConnection (listDatabaseNames) failed: " + e);
			success = false;
			
			synchronized (MongoConnection.class) {
				errCnt++;
			}

			// Example: with conn_fail_count 3, the event goes out on the third failure and not on
			// the fourth or later ones.
			if (errCnt >= CONNECTION_FAIL_COUNT && !failEventSent) {
				failEventSent = true;
				EventPack evtPack = new EventPack();
				evtPack.status = 1;
				evtPack.level = 30;
				evtPack.title = "DB Connection FAILED.";
				evtPack.message = "DB Connection Failed. The connection between DB and Agent was lost. Check your connection.";
				Logger.sysout("CRITICAL! : " + evtPack.message);

				evtPack.attr.put("oname", SecurityMaster.getInstance().ONAME);
				evtPack.attr.put("dbname", conf.db);
				
				DataPackSender.send(evtPack);
			}
		}
		
		// A failing client is closed rather than returned to the pool.
		close(mongoClient, !success);
		
		// errCnt can also have been raised by runCommand, so any nonzero count is cleared on
		// success.
		if (success && errCnt > 0) {

			if (failEventSent) {
				EventPack evtPack = new EventPack();
				evtPack.status = 1;
				evtPack.level = 10;
				evtPack.title = "DB Connection Success";
				evtPack.message = "DB Connection Success (reconnected).";
				Logger.sysout("INFO : " + evtPack.message);

				evtPack.attr.put("oname", SecurityMaster.getInstance().ONAME);
				evtPack.attr.put("dbname", conf.db);
				
				DataPackSender.send(evtPack);
			}
			
			synchronized (MongoConnection.class) {
				errCnt = 0;
			}
			failEventSent = false;
			Logger.sysout("CONNECTION ERROR CLEAR!");
		}

		Logger.sysout("Mongo retryConnection end." + (success ? "" : " connection failed."));

		return success;
	}
	
	/**
	 * Runs {cmd: 1} on a borrowed handle. A NoReplicationEnabled error clears repl without
	 * counting as an error. A null result closes the client instead of pooling it.
	 */
	public static Document runCommand(String cmd, String db) {
		MongoDatabase database = openDatabase(db);

		Document doc = null;
		try {
		    doc = database.runCommand(new Document(cmd, 1));
		}
		catch (Exception e) {
			String eStr = e.toString();
			if (eStr.contains("NoReplicationEnabled")) {
				repl = false;
			}
			else {
				synchronized (MongoConnection.class) {
					errCnt++;
				}
			}
			Logger.sysout("runCommand (" + cmd + ") failed: " + e);
		}

		close(database, doc == null);
		
		return doc;
	}
	
	/**
	 * Runs {cmd: opt}; every failure raises errCnt.
	 */
	public static Document runCommand(String cmd, String opt, String db) {
		MongoDatabase database = openDatabase(db);

		Document doc = null;
		try {
		    doc = database.runCommand(new Document(cmd, opt));
		}
		catch (Exception e) {
			Logger.sysout("runCommand (" + cmd + ", " + opt + ") failed: " + e);
			synchronized (MongoConnection.class) {
				errCnt++;
			}
		}

		close(database, doc == null);

		return doc;
	}
	
	/**
	 * Borrows the oldest idle entry or opens a new one; an empty db means admin. A reused entry
	 * returns the requested database from its client.
	 */
	public static synchronized MongoDatabase openDatabase(String db) {
		MongoClient mongoClient = null;
		MongoDatabase mongoDatabase = null;

		if (db.isEmpty())
			db = "admin";

		MongoConnInfo c;
		
		long currentTime = System.currentTimeMillis();

		c = connTable.removeFirst();
		if (c == null) {		
			try {
				mongoClient = open();
			}
			catch (Exception e) {
				Logger.sysout("Mongo open database failed: " + e);
			}
			try {
				mongoDatabase = mongoClient.getDatabase(db);
			}
			catch (Exception e) {
				Logger.sysout("Mongo getDatabase failed: " + e);
			}
			
			c = new MongoConnInfo(currentTime, mongoClient, mongoDatabase);
		}
		else {
			// Expiry uses strict comparisons. Example: life time 600000, connTime 0, now 700000
			// gives 700000 > 600000, so the client is reopened and the count restarts.
			if (currentTime - c.connTime > MAX_CONN_LIFE_TIME || c.count > MAX_CONN_LIFE_COUNT) {
				c.client.close();
				Logger.println("WA355", "reconnect old connection. conn time: "
						+ new Date(c.connTime) + " , use count: " + c.count);
				Logger.sysout("connTable: " + connTable);
				Logger.sysout("connInUse: " + connInUse);

				try {
					c.client = open();
				}
				catch (Exception e) {
					c.client = null;
					Logger.sysout("Mongo open database failed: " + e);
				}
				// Cleared so that the fresh client supplies the database handle below.
				c.database = null;
				c.count = 0;
				c.connTime = currentTime;
			}
			try {
				if (c.client != null)
					c.database = c.client.getDatabase(db);
			}
			catch (Exception e) {
				c.database = null;
				Logger.sysout("Mongo getDatabase failed: " + e);
			}
			mongoDatabase = c.database;
		}
		
		c.lastTime = currentTime;
		c.count++;

		// The key must match the handle that close receives later.
		int connHash = System.identityHashCode(mongoDatabase);
		connInUse.put(connHash, c);

		// Only idle entries are counted; when connTable already holds db_max_conn, its oldest
		// entry is closed.
		if (connTable.size() >= conf.db_max_conn) {
			c = connTable.removeFirst();
			c.client.close();

			Logger.printlnf("WA306", "remove connection over db_max_conn: " 
					+ conf.db_max_conn + "  after count connTable: "
					+ connTable.size() + "  InUse: " + connInUse.size());
		}
		
		return mongoDatabase;
	}
	

	/**
	 * Works like openDatabase but returns the client and keys connInUse by the client's hash; a
	 * reopened entry's database becomes admin.
	 */
	public static synchronized MongoClient openClient(String db) {		
		MongoClient mongoClient = null;
		MongoDatabase mongoDatabase = null;

		if (db.isEmpty())
			db = "admin";
		
		MongoConnInfo c;
		
		long currentTime = System.currentTimeMillis();

		c = connTable.removeFirst();
		if (c == null) {		
			try {
				mongoClient = open();
			}
			catch (Exception e) {
				Logger.sysout("Mongo open client failed: " + e);
			}
			try {
				mongoDatabase = mongoClient.getDatabase(db);
			}
			catch (Exception e) {
				Logger.sysout("Mongo getDatabase error: " + e);
			}
			
			c = new MongoConnInfo(currentTime, mongoClient, mongoDatabase);
		}
		else {
			if (currentTime - c.connTime > MAX_CONN_LIFE_TIME || c.count > MAX_CONN_LIFE_COUNT) {
				c.client.close();
				Logger.println("WA355", "reconnect old connection. conn time: "
						+ new Date(c.connTime) + " , use count: " + c.count);
				Logger.sysout("connTable: " + connTable);
				Logger.sysout("connInUse: " + connInUse);

				try {
					c.client = open();
				}
				catch (Exception e) {
					c.client = null;
					Logger.sysout("Mongo open client failed: " + e);
				}
				c.database = c.client == null ? null : c.client.getDatabase("admin");
				c.count = 0;
				c.connTime = currentTime;
			}
			mongoClient = c.client;
			mongoDatabase = c.database;
		}
		
		c.lastTime = currentTime;
		c.count++;

		int connHash = System.identityHashCode(mongoClient);
		connInUse.put(connHash, c);

		if (connTable.size() >= conf.db_max_conn) {
			c = connTable.removeFirst();
			c.client.close();

			Logger.printlnf("WA306", "remove connection over db_max_conn: " 
					+ conf.db_max_conn + "  after count connTable: "
					+ connTable.size() + "  InUse: " + connInUse.size());
		}
		
		return mongoClient;
	}
	
	/**
	 * With doDel the client is closed; otherwise the entry returns to connTable under the same
	 * database hash.
	 */
	public static synchronized void close(MongoDatabase mongoDatabase, boolean doDel) {
		int connHash = System.identityHashCode(mongoDatabase);
		MongoConnInfo c = connInUse.remove(connHash);
		if (c == null) {
			Logger.sysout("[close]mongoDatabase hash: " + connHash + "  client close failed. client == null");
		}
		else {
			if (doDel) {
				if (c.client != null)
					c.client.close();
			}
			else
				connTable.put(connHash, c);
		}
	}

	/**
	 * Re-keys by the entry's database hash before pooling, matching the keys that
	 * close(MongoDatabase) uses.
	 */
	public static synchronized void close(MongoClient mongoClient, boolean doDel) {
		int connHash = System.identityHashCode(mongoClient);
		MongoConnInfo c = connInUse.remove(connHash);
		if (c == null) {
			Logger.sysout("[close]mongoClient hash: " + connHash + "  client close failed. client == null");
		}
		else {
			if (doDel) {
				if (c.client != null)
					c.client.close();
			}
			else {
				// pooled connections are keyed by their database hash
				connHash = System.identityHashCode(c.database);
				connTable.put(connHash, c);
			}
		}
	}

	
	/**
	 * Builds a connection URI from the configuration and creates a client. A failure raises errCnt
	 * and returns null.
	 */
	public static MongoClient open() {
		
		String user = "";
		String password = "";
				
		user = conf.db_user;
		if (user.equals("")) {
			Pair<String, String> p = null; 
			p = DbUser.getUserPassword(conf.db_uid, null);
			if (p != null) {
				user = p.getLeft();
				password = p.getRight();
			}
		}
		else {
			password = conf.db_pwd;
		}
		
		// Example: connect_timeout 5 with db_ssl gives "?serverSelectionTimeoutMS=5000&ssl=true";
		// connect_option is appended as is, so it needs its own leading "&".
		String options = "?serverSelectionTimeoutMS=" + conf.connect_timeout * 1000;
		if (conf.db_ssl) {
			options += "&ssl=true";
		}
		if (!conf.connect_option.isEmpty()) {
			Logger.sysout("connect_option: " + conf.connect_option);

			options += conf.connect_option;
		}
		
		try {
			// URLEncoder writes a space as "+", which is replaced by %20; "a b&c" becomes
			// "a%20b%26c".
			password = URLEncoder.encode(password, "UTF-8").replace("+", "%20");
		}
		catch (UnsupportedEncodingException e) {
			Logger.sysout("password encoding failed: " + e);
		}

		String uri;
		
		// The mongodb+srv form takes no port, because the hosts come from a DNS SRV lookup.
		if (conf.atlas) {
			if (user.equals(""))
				uri = "mongodb+srv://" + conf.db_ip + "/" + conf.db + options;
			else
				uri = "mongodb+srv://" + user + ":" + password + "@" + conf.db_ip + "/" + conf.db + options;
		}
		else {
			if (user.equals(""))
				uri = "mongodb://" + conf.db_ip + ":" + conf.db_port + "/" + conf.db + options;
			else
				uri = "mongodb://" + user + ":" + password + "@" + conf.db_ip + ":" + conf.db_port + "/" + conf.db + options;
		}

		ConnectionString connString = new ConnectionString(
				uri
		);
		
		
		Logger.sysout("BEGIN OPEN");
		MongoClient client = null;
		try {
			client = MongoClients.create(connString);
		}
		catch (Exception e) {
			Logger.sysout("Mongo client failed: " + e);
			errCnt++;
		}
		
		if (client == null)
			Logger.sysout("client is NULL!");
		
		Logger.sysout("END OPEN");
		return client;
	}


}
