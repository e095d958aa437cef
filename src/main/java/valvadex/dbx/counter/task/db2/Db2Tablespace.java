/*
 * Collects tablespace and container usage from DB2 on a schedule aligned to tablespace_interval
 * minutes. Every ten minutes process refreshes the interval and the daily counters. Every 30
 * seconds it checks whether the next interval boundary has been reached. On a collection, each
 * result row is sent as its own pack tagged with its container. The rows are also summed per
 * bufferpool and tablespace in the static mapSumSize, which is then sent as one pack per pair with
 * datfile "ALL" and cleared. All schedule and debug state is static, so every instance shares it.
 */
package valvadex.dbx.counter.task.db2;

import java.sql.ResultSet;
import java.util.ArrayList;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataPackSender;
import valvadex.lang.H2;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.DateUtil;
import valvadex.util.StringKeyLinkedMap;

public class Db2Tablespace implements IDBTask {

	/**
	 * Running total for one bufferpool and tablespace pair. size, used and usable are summed
	 * across rows; every other field is copied from the first row seen.
	 */
	class Data {
		String type;
		String bpname;
		String tablespace;
		long usable;
		long used;
		int pagesize;
		int extentsize;
		Long increasesize;
		Long maxsize;
		long size;
		String state;
		String autoextensible;
	}

	/**
	 * Joins per-tablespace monitor figures with bufferpool names and containers; the byte columns
	 * are pages times page size. Both joins are outer, so a tablespace with no matching bufferpool
	 * or container still returns a row, with a null BPNAME or CONTAINER_NAME. A tablespace with
	 * several containers returns one row per container.
	 */
	static String sqlTableSpace = "SELECT\n" +
		"tbs.TBSP_NAME,\n" +
		"con.container_name,\n" +
		"tbs.TBSP_TYPE,\n" +
		"tbs.TBSP_PAGE_SIZE,\n" +
		"tbs.TBSP_EXTENT_SIZE,\n" +
		"tbs.TBSP_STATE,\n" +
		"(tbs.TBSP_USABLE_PAGES * tbs.TBSP_PAGE_SIZE) AS TBSP_USABLE,\n" +
		"(tbs.TBSP_TOTAL_PAGES * tbs.TBSP_PAGE_SIZE) AS TBSP_SIZE,\n" +
		"(tbs.TBSP_USED_PAGES * tbs.TBSP_PAGE_SIZE) AS TBSP_USED,\n" +
		"bp.BPNAME,\n" +
		"tbs.TBSP_MAX_SIZE,\n" +		
		"tbs.TBSP_INCREASE_SIZE\n" +
		"FROM TABLE(MON_GET_TABLESPACE('', -2)) AS tbs\n" +
		"LEFT OUTER JOIN SYSCAT.BUFFERPOOLS AS bp\n" +
		" ON tbs.TBSP_CUR_POOL_ID = bp.BUFFERPOOLID\n" +
		"LEFT OUTER JOIN TABLE(MON_GET_CONTAINER('', -2)) AS con\n" +
		" ON con.TBSP_ID = tbs.TBSP_ID";

	static ArrayList<String> bpList = new ArrayList<String>();
	/**
	 * Emptied after each collection, so it only holds rows from the collection in progress.
	 */
	static StringKeyLinkedMap<Data> mapSumSize = new StringKeyLinkedMap<Data>();

	int pagesize;

	private static int first = 0;
	private static boolean firstLoad = true;
	private static long last_check = 0;
	private static long last_date = 0;
	private static long last_tblcheck = 0;
	private static long last_tbltime = 0;
	/**
	 * Starts at one hour. The first ten-minute check replaces it with tablespace_interval minutes,
	 * which must be positive because the schedule divides by it. Values above 35791 minutes
	 * overflow the int product.
	 */
	private static int interval = 60 * 60 * 1000;
	private static boolean doshot = false;
	private static boolean split_sql = false;

	private static boolean debugbeginend = false;
	private static boolean debugtiming = false;
	private static long timeElapse;
	private static int debugtimingperiod = 0;
	private static int tablespaceCount;
	private static String debugStr;

	/**
	 * debugTiming and debugTimingLongTerm both turn on unlimited timing. debugTiming1Min is
	 * honoured only when the long-term bit is absent; it sets debugtimingperiod to 1 so timing
	 * stops after a few collections.
	 */
	public Db2Tablespace() {
		Configure conf = Configure.getInstance();
		if ((conf.debug & Configure.debugBeginEnd) != 0) {
			debugbeginend = true;
		}
		if ((conf.debug & Configure.debugTiming) != 0) {
			debugbeginend = true;
			debugtiming = true;
		}
		if ((conf.debug & Configure.debugTimingLongTerm) != 0) {
			debugbeginend = true;
			debugtiming = true;
		}
		else if ((conf.debug & Configure.debugTiming1Min) != 0) {
			debugbeginend = true;
			debugtiming = true;
			debugtimingperiod = 1;
		}
		split_sql = conf.tablespace_split;
	}

	/**
	 * Resets only the ten-minute and daily counters. last_tbltime survives, so the next collection
	 * still waits for the current interval boundary.
	 */
	public void init() {
		last_check = 0;
		last_date = 0;
		firstLoad = true;
	}

	public void process(final long time) {
		if (time - last_check > 600000L) {
			last_check = time;
			interval = Configure.getInstance().tablespace_interval * 60000;

			// Adding 15 minutes before dividing by a day in milliseconds moves the day boundary 15
			// minutes earlier. first restarts from 0 on each new day and counts up to 3.
			long today = (DateUtil.now() + 900000L) / 86400000L;

			if (last_date != today) {
				last_date = today;
				first = 0;
			}
			if (first < 3)
				first++;

			if (firstLoad)
				firstLoad = false;
		}

		// Cleared on every call, so a collection runs only on the call that crosses a boundary.
		doshot = false;

		if (time - last_tblcheck > 30000) {
			last_tblcheck = time;

			if (time >= last_tbltime) {
				// The next boundary is the time rounded down to the interval, plus one interval.
				// With interval 3600000 and time 7500000, that gives 7200000 + 3600000 = 10800000.
				// last_tbltime starts at 0, so the first check always collects.
				last_tbltime = time / interval * interval + interval;
				doshot = true;
			}
		}

		if (doshot) {

			if (debugbeginend) {
				if (debugtiming) {
					// limited timing debug stops after a few collections
					if (debugtimingperiod > 0 && debugtimingperiod++ > 7) {
						debugbeginend = false;
						debugtiming = false;
					} else {
						timeElapse = System.currentTimeMillis();
						Logger.printlnf("WA912", "Db2 Tablespace begin");
					}
				} else {
					Logger.printlnf("WA912", "Db2 Tablespace begin");
				}
			}
			tablespaceCount = 0;
			// This local hides the static timeElapse for the rest of the method, so the elapsed
			// time logged at the end is measured from here.
			long timeElapse = System.currentTimeMillis();
	

			DaoProxy.read1(sqlTableSpace, new H2<String, ResultSet>() {
				public void process(String dbname, ResultSet rs) throws Exception {

					// One pack per result row, that is, per tablespace and container.
					TagCountPack tc = new TagCountPack();
					tc.category = "db_db2_tablespace";
					tc.time = time;
					tc.putTag("oname", DbInfo.oname);

						String type = rs.getString("TBSP_TYPE");
						String bpname = rs.getString("BPNAME");
						String container = rs.getString("CONTAINER_NAME");
						String name = rs.getString("TBSP_NAME");
						int pagesize = rs.getInt("TBSP_PAGE_SIZE");
						long totalBytes = rs.getLong("TBSP_SIZE");
						long usableBytes = rs.getLong("TBSP_USABLE");
						long usedBytes = rs.getLong("TBSP_USED");
						int extentsize = rs.getInt("TBSP_EXTENT_SIZE");
						String state = rs.getString("TBSP_STATE");
						// getLong returns 0 for SQL NULL, so these Longs are never null; the == -1
						// tests below unbox them.
						Long maxsize = rs.getLong("TBSP_MAX_SIZE");
						Long increasesize = rs.getLong("TBSP_INCREASE_SIZE");

						String autoextensible;

						// Only when both limits are -1 is the tablespace reported as
						// autoextensible ON; any other combination gives OFF.
						if (maxsize == -1 && increasesize == -1) {
							autoextensible = "ON";
						} else {
							autoextensible = "OFF";
						}

						tc.putTag("bpname", bpname);
						tc.putTag("tablespace", name);
						tc.putTag("datfile", container);
						tc.put("type", type);
						tc.put("pagesize", pagesize);
						tc.put("size", totalBytes);
						tc.put("usable", usableBytes);
						tc.put("used", usedBytes);
						tc.put("extentsize", extentsize);
						tc.put("state", state);
						tc.put("maxsize", maxsize.longValue());
						tc.put("increasesize", increasesize.longValue());
						tc.put("autoextensible", autoextensible);

						{
							// sum all containers of the same tablespace
							String key = bpname + "," + name;
							if (!mapSumSize.containsKey(key)) {
								Data lastValue = new Data();
								lastValue.type = type;
								lastValue.bpname = bpname;
								lastValue.tablespace = name;
								lastValue.usable = usableBytes;
								lastValue.used = usedBytes;
								lastValue.pagesize = pagesize;
								lastValue.extentsize = extentsize;
								lastValue.increasesize = increasesize;
								lastValue.maxsize = maxsize;
								lastValue.size = totalBytes;
								lastValue.state = state;
								lastValue.autoextensible = autoextensible;
								mapSumSize.put(key, lastValue);
							} else {
								// Only the byte totals accumulate: rows with size 100 and 50 leave
								// 150 in the summary.
								mapSumSize.get(key).size += totalBytes;
								mapSumSize.get(key).used += usedBytes;
								mapSumSize.get(key).usable += usableBytes;
							}
						}

						tablespaceCount++;

					Logger.sysout("type : " + type + ", bpname : " + bpname + ", dat : " + container
							+ ", tablespace : " + name + ", pagesize : " + pagesize + ", extentsize : "
							+ extentsize + ", state : " + state + ", size : " + totalBytes + ", usable : "
							+ usableBytes + ", maxsize : " + maxsize + ", used : " + usedBytes
							+ ", increasessize : " + increasesize + ", autoextensible : " + autoextensible);
					DataPackSender.send(tc);
					}
			});

			// Summary packs carry datfile "ALL", which sets them apart from the per-container
			// packs sent above.
			for (String key : mapSumSize.keyArray()) {
				TagCountPack tc = new TagCountPack();
				tc.category = "db_db2_tablespace";
				tc.time = time;
				tc.putTag("oname", DbInfo.oname);
				tc.putTag("bpname", mapSumSize.get(key).bpname);
				tc.putTag("tablespace", mapSumSize.get(key).tablespace);
				tc.putTag("datfile", "ALL");
				tc.put("type", mapSumSize.get(key).type);
				tc.put("pagesize", mapSumSize.get(key).pagesize);
				tc.put("size", mapSumSize.get(key).size);
				tc.put("usable", mapSumSize.get(key).usable);
				tc.put("used", mapSumSize.get(key).used);
				tc.put("extentsize", mapSumSize.get(key).extentsize);
				tc.put("state", mapSumSize.get(key).state);
				tc.put("maxsize", mapSumSize.get(key).maxsize.longValue());
				tc.put("increasesize", mapSumSize.get(key).increasesize.longValue());
				tc.put("autoextensible", mapSumSize.get(key).autoextensible);
				DataPackSender.send(tc);
			}
			// Clearing here keeps the totals from one collection out of the next.
			mapSumSize.clear();

			if (debugbeginend) {
				if (debugtiming) {
					timeElapse = System.currentTimeMillis() - timeElapse;
				}
				Logger.printlnf("WA913", "Db2 Tablespace end. count: " + tablespaceCount
						+ (debugtiming ? "  elapse: " + timeElapse : ""));
			}

		}
	}
}
