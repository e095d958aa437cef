/*
 * Reports the Redis clients that count as active, using the output of CLIENT LIST.
 * process(TagCountPack) wraps getActiveSession with begin and end logging. getActiveSession sends
 * one "session" pack for each kept client, then one "db_redis_active_session" pack whose fields
 * are lists built up in the instance map, which it clears after sending. getActiveSessionRR
 * applies the same idle filter but returns the rows in a MapValue instead of sending them. The
 * debug flags and idle_as_active are static, so every instance shares them, and the constructor
 * sets them from Configure.
 */
package valvadex.dbx.counter.task.redis;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBCounterTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.RedisConnection;
import valvadex.dbx.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.DateUtil;

public class RedActiveSessionList implements IDBCounterTask {

	private static int first = 0;
	/**
	 * Pack time of the last ten-minute check, plus the day number seen at that check; init zeroes
	 * both.
	 */
	private static long last_check = 0;
	private static long last_date = 0;
	private static String debugStr;
	private static boolean debugbeginend = false;
	private static boolean debugtiming = false;
	private static long timeElapse;
	private static int debugtimingperiod = 0;
	/**
	 * Largest CLIENT LIST idle value, in seconds, that still counts as active; with 1, a client
	 * showing idle=2 is dropped.
	 */
	private static int idle_as_active = 1;

	/**
	 * Maps each column name to one value per kept client, in line order; it only lives for one
	 * getActiveSession call.
	 */
	Map<String, ListValue> map = new HashMap<>();

	@Override
	public void init() {
		last_check = 0;
		last_date = 0;
	}

	public RedActiveSessionList() {
		Configure c = Configure.getInstance();
		// Both timing modes also turn on begin/end logging, and the one-minute mode starts the run
		// counter at 1 so the self-limit below applies.
		if ((c.debug & Configure.debugBeginEnd) != 0) {
			debugbeginend = true;
		}
		if ((c.debug & Configure.debugTiming) != 0) {
			debugbeginend = true;
			debugtiming = true;
		} else if ((c.debug & Configure.debugTiming1Min) != 0) {
			debugbeginend = true;
			debugtiming = true;
			debugtimingperiod = 1;
		}

		idle_as_active = c.idle_as_active;
		Logger.sysout("redis idle_as_active : " + idle_as_active);
	}

	public void process(DbRealCounterPack p) {
	}

	public void process(TagCountPack p) {
		// The day check runs at most once per 600000 ms (ten minutes) of pack time.
		if (p.time - last_check > 600000) {
			last_check = p.time;
			// Day number since the epoch of the current time moved 900000 ms ahead; when it
			// changes, first is reset.
			long today = (DateUtil.now() + 900000) / (60 * 60 * 24 * 1000);
			if (last_date != today) {
				last_date = today;
				first = 0;
			}
			if (first == 0) {
				first++;
			}
		}

		String strTime="";
		if (debugbeginend) {
			debugStr = "Session: ";
			if (debugtiming) {
				// one-minute timing mode turns itself off after about 20 runs
				if (debugtimingperiod > 0 && debugtimingperiod++ > 20) {
					debugbeginend = false;
					debugtiming = false;
				}
				else {
					timeElapse = System.currentTimeMillis();
					Logger.printlnf("WA904", "RedActive Session begin");					
				}
			} else {
				Logger.printlnf("WA904", "RedActive Session begin");
			}
		} else {
			// Without debug logging, each run still logs the kept client ids, prefixed with the
			// pack's HH:mm:ss time.
			SimpleDateFormat sdfDate = new SimpleDateFormat("HH:mm:ss");
			strTime = sdfDate.format(p.time);
			debugStr = "[" + strTime + "] Session: ";
		}

		getActiveSession(p);

		if (debugbeginend) {
			if (debugtiming) {
				timeElapse = System.currentTimeMillis() - timeElapse;
			}
			// By now debugStr holds the ids that getActiveSession appended.
			Logger.printlnf("WA907", "RedActive Session list end : " + debugStr + (debugtiming ? "  elapse: " + timeElapse : ""));
		}
		else {
			Logger.sysout(debugStr);
		}
	}

	public void getActiveSession(TagCountPack p) {
		// The connection is released in finally right after CLIENT LIST, before any parsing.
		Jedis jedis = RedisConnection.open();
		if (jedis == null) {
			Logger.sysout("getActiveSession: connection failed.");
			return;
		}

		String info = null;
		try {
			info = jedis.clientList();
		} catch (JedisConnectionException e) {
			Logger.sysout("clientList error : " + e);
		} finally {
			RedisConnection.close(jedis);
		}
		// A connection error leaves info null, so neither the per-client packs nor the summary
		// pack are sent.
		if (info == null) {
			return;
		}

		// one client per line, columns are "key=value" pairs separated by spaces
		String[] infoline = info.split("[\r\n]+");
		for (String line : infoline) {
			String[] infocol = line.split(" ");

			int idx = 0;
			// Each client line gets its own pack stamped with the triggering pack's time.
			TagCountPack tc = new TagCountPack();
			tc.category = "session";
			tc.time = p.time;
			tc.putTag("oname", DbInfo.oname);
			tc.putTag("_no_5m_hour_", "");

			boolean ok = true;
			String id = "";
			// The client's columns go to the list map only once it is kept, so each index is one client.
			Map<String, String> cols = new LinkedHashMap<>();
			for (String col : infocol) {
				// Splits at the first '=' only: an empty value ("name=") is kept as "".
				String[] keyvalue = col.split("=", 2);

				if (keyvalue.length == 2) {
					if (keyvalue[0].equals("idle")) {
						int idle = Integer.parseInt(keyvalue[1]);
						// An idle value above the threshold drops the whole client; the break
						// skips the columns after idle, and neither the pack nor its columns are
						// kept.
						if (idle > idle_as_active) {
							ok = false;
							break;
						}
					}
					tc.put(keyvalue[0], keyvalue[1]);
					cols.put(keyvalue[0], keyvalue[1]);
				}
				// The first column's value is used as the id written to the log string.
				if (idx == 0) {
					id = keyvalue[1];
				}
				idx++;
			}

			if (ok) {
				for (Map.Entry<String, String> col : cols.entrySet()) {
					addListToMap(map, col.getKey(), col.getValue());
					// The id value is also collected a second time under "@id".
					if (col.getKey().equals("id")) {
						addListToMap(map, "@id", col.getValue());
					}
				}
				debugStr += id + " ";
				DataPackSender.send(tc);
			}
		}

		TagCountPack tc_t = new TagCountPack();
		tc_t.time = p.time;
		tc_t.category = "db_redis_active_session";
		tc_t.putTag("oname", DbInfo.oname);
		tc_t.putTag("_no_5m_hour_", "");
		tc_t.putTag("!rectype", 2L);
		tc_t.onode = p.onode;

		// Each column becomes one list field of the summary pack; with two kept clients, "id"
		// holds a two-element list in line order.
		Iterator<String> keys = map.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			tc_t.put(key, map.get(key));
		}

		DataPackSender.send(tc_t);
		// Clearing after the send stops the next call from appending to this call's lists.
		map.clear();
	}

	/**
	 * Uses the same parse and idle filter but sends nothing; each kept client becomes a row
	 * MapValue, and the list of rows is stored in m under an empty-string key.
	 */
	public static void getActiveSessionRR(MapValue m) {
		Jedis jedis = RedisConnection.open();
		if (jedis == null) {
			Logger.sysout("getActiveSessionRR: connection failed.");
			return;
		}

		String info = null;
		try {
			info = jedis.clientList();
		} catch (JedisConnectionException e) {
			Logger.sysout("clientListRR error : " + e);
		} finally {
			RedisConnection.close(jedis);
		}
		if (info == null) {
			return;
		}

		String[] infoline = info.split("[\r\n]+");
		ListValue rows = new ListValue();
		for (String line : infoline) {
			String[] infocol = line.split(" ");

			boolean ok = true;
			MapValue row = new MapValue();
			for (String col : infocol) {
				String[] keyvalue = col.split("=", 2);
				if (keyvalue.length == 2) {
					if (keyvalue[0].equals("idle")) {
						int idle = Integer.parseInt(keyvalue[1]);
						if (idle > idle_as_active) {
							ok = false;
							break;
						}
					}
					row.put(keyvalue[0], keyvalue[1]);
				}
			}
			if (ok) {
				rows.add(row);
			}
		}
		m.put("", rows);

	}

	public void process(DbRealCounterPack p, TagCountPack[] tcList) {
		
	}

	/**
	 * Creates the list the first time a key is seen, then appends, so values for one key gather in
	 * call order.
	 */
	public static void addListToMap(Map<String, ListValue> map, String key, String value) {
		map.putIfAbsent(key, new ListValue());
		ListValue valueList = map.get(key);

		if (value.isEmpty()) {
			value = "";
		}

		valueList.add(value);
	}

}
