package valvadex.dbx.dao;

import redis.clients.jedis.Jedis;
import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.SecurityMaster;
import valvadex.dbx.data.DataPackSender;
import valvadex.lang.pack.EventPack;

/**
 * Opens one Jedis connection per call from db_ip, db_port, db_user, db_pwd, db_ssl and the
 * connect/socket timeouts (seconds). Failed opens are counted in errCnt, which a successful open
 * clears; the failure event is sent when errCnt reaches conn_fail_count, the recovery event when a
 * connection succeeds after errCnt reached it.
 */
public class RedisConnection implements IDBConnection {
	private static Configure conf = Configure.getInstance();

	public static int errCnt = 0;

	private static IDBConnection instance = null;

	public static final synchronized IDBConnection getInstance() {
		if (instance == null)
			instance = new RedisConnection();
		return instance;
	}

	@Override
	public int getErrCnt() {
		return errCnt;
	}

	@Override
	public boolean retryConnection() {
		Jedis jedis = open();
		if (jedis == null)
			return false;
		try {
			jedis.ping();
			return true;
		} catch (Exception e) {
			failed("Redis retryConnection (ping) failed: " + e);
			return false;
		} finally {
			close(jedis);
		}
	}

	/**
	 * Returns a connected and authenticated Jedis, or null on failure.
	 */
	public static synchronized Jedis open() {
		Jedis jedis = null;
		try {
			jedis = new Jedis(conf.db_ip, conf.db_port, conf.connect_timeout * 1000, conf.socket_timeout * 1000,
					conf.db_ssl);
			jedis.connect();
			if (!conf.db_pwd.isEmpty()) {
				if (conf.db_user.isEmpty())
					jedis.auth(conf.db_pwd);
				else
					jedis.auth(conf.db_user, conf.db_pwd);
			}
		} catch (Exception e) {
			close(jedis);
			failed("Redis open failed (" + conf.db_ip + ":" + conf.db_port + "): " + e);
			return null;
		}
		if (errCnt > 0) {
			if (errCnt >= conf.conn_fail_count)
				event(10, "DB Connection Success", "DB Connection Success (reconnected).");
			errCnt = 0;
			Logger.sysout("CONNECTION ERROR CLEAR!");
		}
		return jedis;
	}

	public static void close(Jedis jedis) {
		if (jedis == null)
			return;
		try {
			jedis.close();
		} catch (Exception e) {
		}
	}

	private static synchronized void failed(String msg) {
		errCnt++;
		Logger.println("WA301", msg);
		Logger.sysout("CONNECTION ERROR ++ : " + errCnt);
		if (errCnt == conf.conn_fail_count)
			event(30, "DB Connection FAILED.",
					"DB Connection Failed. The connection between DB and Agent was lost. Check your connection.");
	}

	private static void event(int level, String title, String message) {
		EventPack evtPack = new EventPack();
		evtPack.status = 1;
		evtPack.level = level;
		evtPack.title = title;
		evtPack.message = message;
		Logger.sysout((level >= 30 ? "CRITICAL! : " : "INFO : ") + message);
		evtPack.attr.put("oname", SecurityMaster.getInstance().ONAME);
		evtPack.attr.put("dbname", conf.db);
		DataPackSender.send(evtPack);
	}
}
