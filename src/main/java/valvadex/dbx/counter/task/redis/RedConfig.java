/*
 * Collects Redis configuration values and sends them as one "config" pack on the first check of
 * each calendar day, checking at most every two hours. process compares the yymmdd of the given
 * time with that of last_shot. The constructor loads last_shot from a file and process rewrites
 * it, so a day's send is not repeated after a restart. getConfig merges CONFIG GET * (skipped on
 * ElastiCache) with the values from RedDBStat.doDBParam. getConfigRR does the same into a MapValue
 * and always passes refresh true.
 */
package valvadex.dbx.counter.task.redis;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.SystemX;
import valvadex.dbx.counter.IDBTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.RedisConnection;
import valvadex.dbx.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.MapValue;

/**** 
config 정보 : 2시간에 한번, 그리고 날이 바뀌는 시간
 */

public class RedConfig implements IDBTask {

	/**
	 * Holds last_shot as one 8-byte long under valvadex.home so the once-a-day send survives
	 * restarts.
	 */
	private String fileLast;
	/**
	 * Kept only in memory, so the first process call after construction always runs the date
	 * check.
	 */
	private long last_check = 0;
	private long last_shot = 0;
	private static boolean needRefresh = true;
	private static boolean debugbeginend = false;
	private static boolean debugdetail = false;
	private long timeElapse = 0;

	@Override
	public void init() {

	}

	public void process(long time) {
		if (time - last_check < 7200000) // 2시간
			return;

		last_check = time;
		// %ty%tm%td gives a two-digit year, month and day; a time on the same calendar day as
		// last_shot gives an equal string, and nothing is sent.
		String dateCheck = String.format("%1$ty%1$tm%1$td", time);
		String dateLast = String.format("%1$ty%1$tm%1$td", last_shot);
		Logger.sysout("RedConfig date check : " + dateCheck + " , " + dateLast);
		if (!dateCheck.equals(dateLast)) {
			// A last_shot of 0 means no saved send, so doDBParam gets false; any later change of
			// day passes true.
			if (last_shot == 0) 
				needRefresh = false;
			else
				needRefresh = true;

			// last_shot is saved before collecting, so a failed collection still counts as that
			// day's send.
			last_shot = time;
			FileOutputStream fout = null;
			DataOutputStream dout = null;
			try {
				// Overwrites the file with the single long that the constructor reads back.
				fout = new FileOutputStream(fileLast);
				dout = new DataOutputStream(fout);
				dout.writeLong(last_shot);
			} catch (Exception e) {
				Logger.printStackTrace(e);
			} finally {
				try {
					if (dout != null)
						dout.close();
					if (fout != null)
						fout.close();
				} catch (IOException e) {
					Logger.printStackTrace(e);
				}
			}

			if (debugbeginend)
				timeElapse = System.currentTimeMillis();
			TagCountPack tc = new TagCountPack();
			tc.category = "config";
			tc.time = time;
			tc.putTag("oname", DbInfo.oname);
			getConfig(tc, needRefresh);
			DataPackSender.send(tc);
			if (debugbeginend) {
				timeElapse = System.currentTimeMillis() - timeElapse;
				Logger.printlnf("WA913", "Redis config end.  elapse: " + timeElapse);
			}
		}
	}

	public void getConfig(TagCountPack tc, boolean refresh) {
		// On ElastiCache only the doDBParam values end up in the pack.
		if (DbInfo.dbLoc != DbInfo.DB_ELASTICACHE) {
			Jedis jedis = RedisConnection.open();
			if (jedis == null) {
				Logger.sysout("getConfig: connection failed.");
				return;
			}
			List<String> listConf = null;
			try {
				listConf = jedis.configGet("*");
			} catch (JedisConnectionException e) {
				Logger.sysout("configGet error : " + e);
			} finally {
				RedisConnection.close(jedis);
			}

			// CONFIG GET returns name and value alternately
			int idx = 0;
			String key = "";
			if (listConf != null) {
				for (String conf : listConf) {
					if (idx % 2 == 0) {
						key = conf;
					} else {
						// For the reply ["maxmemory","0","timeout","300"], this puts maxmemory=0
						// and timeout=300.
						tc.put(key, conf);
						if (debugdetail)
							Logger.sysout("config: " + key + " : " + conf);
					}
					idx++;
				}
			}
		}
		// doDBParam values are added whether or not CONFIG GET succeeded.
		HashMap<String, String> map = RedDBStat.doDBParam(refresh);
		Set<String> keys = map.keySet();
		Iterator<String> it = keys.iterator();

		while (it.hasNext()) {
			String key = it.next();
			String value = map.get(key);

			tc.put(key, value);
			if (debugdetail)
				Logger.sysout("config (in info): " + key + " : " + value);
		}

	}

	/**
	 * Fills m directly rather than a pack, always passes refresh true, and does not touch
	 * last_shot.
	 */
	public static void getConfigRR(MapValue m) {

		if (DbInfo.dbLoc != DbInfo.DB_ELASTICACHE) {
			Jedis jedis = RedisConnection.open();
			if (jedis == null) {
				Logger.sysout("getConfigRR: connection failed.");
				return;
			}
			List<String> listConf = null;
			try {
				listConf = jedis.configGet("*");
			} catch (JedisConnectionException e) {
				Logger.sysout("getConfigRR error : " + e);
			} finally {
				RedisConnection.close(jedis);
			}

			int idx = 0;
			String key = "";
			if (listConf != null) {
				for (String conf : listConf) {
					if (idx % 2 == 0) {
						key = conf;
					} else {
						m.put(key, conf);
						if (debugdetail)
							Logger.sysout("configRR: " + key + " : " + conf);
					}
					idx++;
				}
			}
		}
		HashMap<String, String> map = RedDBStat.doDBParam(true);
		Set<String> keys = map.keySet();
		Iterator<String> it = keys.iterator();

		while (it.hasNext()) {
			String key = it.next();
			String value = map.get(key);

			m.put(key, value);
			if (debugdetail)
				Logger.sysout("configRR (in info): " + key + " : " + value);
		}

	}

	public RedConfig() {
		// The path is under the valvadex.home property, or under the current directory when the
		// property is unset.
		fileLast = SystemX.getProperty("valvadex.home", ".") + "/SettingsLast.dat";
		FileInputStream fin = null;
		DataInputStream din = null;
		try {
			fin = new FileInputStream(fileLast);
			din = new DataInputStream(fin);
			last_shot = din.readLong();
		} catch (FileNotFoundException e) {
			Logger.sysout((fileLast + " created."));
		} catch (Exception e) {
			Logger.sysout("SettingsLast.dat read error: " + e);
		} finally {
			try {
				if (din != null)
					din.close();
				if (fin != null)
					fin.close();
			} catch (IOException e) {
				Logger.printStackTrace(e);
			}
		}
		Logger.sysout("RedConfig load last time ( " + fileLast + " ) : " + last_shot);
		
		Configure c = Configure.getInstance();
		// The one-minute timing bit also turns on the elapsed-time logging around the config send.
		if ((c.debug & (Configure.debugBeginEnd | Configure.debugTiming1Min)) != 0) 
			debugbeginend = true;
		if ((c.debug & Configure.debugDetail) != 0) 
			debugdetail = true;

	}
}
