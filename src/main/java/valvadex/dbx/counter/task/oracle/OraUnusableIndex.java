/*
 * Reports Oracle indexes whose status is UNUSABLE, checking every `ora_unusable_index_interval`
 * minutes. Only the three-argument `process` does anything. It is gated by the sample time in the
 * `DbRealCounterPack`. On its first gated call it chooses the container or non-container query and
 * fixes the SQL in the instance field `sql`. Each result row becomes one `TagCountPack` sent
 * straight away: the location of the index (container, owner, table, index) goes into tags and its
 * attributes into values. Scheduling and debug flags are static and are reset by `init`, apart
 * from the values read from the configuration.
 */
package valvadex.dbx.counter.task.oracle;

import java.sql.ResultSet;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBCounterTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataPackSender;
import valvadex.lang.H2;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;

public class OraUnusableIndex implements IDBCounterTask {
	private static boolean debugbeginend = false;
	private static boolean debugtiming = false;
	private static long	   timeElapse;
	private static int 	   debugtimingperiod = 0;
	private static boolean debugdetail = false;

	private static long last_check = 0;
	private static long last_date  = 0;
	private static long index_check = 0;
	private static int indexCount;
	private static boolean firstLoad = true;
	/**
	 * Minutes. The constructor reads it from the configuration.
	 */
	private static int unusable_index_interval = 1;
	private static boolean tables_exclude_sys = true;
	
	/**
	 * Non-container query with a blank name column, so both queries return the same nine columns
	 * in the same order. Each query has a single %s slot for the owner filter.
	 */
	static String sql1 ="select '' name, owner, table_name, index_name, uniqueness, status, partitioned, temporary, last_analyzed\n"
			    + "from dba_indexes x where status = 'UNUSABLE' %s order by owner, table_name, index_name";
	
	static String sqlPdb = "select c.name, owner, table_name, index_name, uniqueness, status, partitioned, temporary, last_analyzed\n"
				+ "from cdb_indexes i, v$containers c where i.con_id=c.con_id %s and status = 'UNUSABLE' order by owner, table_name, index_name";
	
	String sqlWhereNotSys = "and owner not in ('SYS','OUTLN','SYSTEM','AUDSYS','DBSNMP','GSMADMIN_INTERNAL','XDB','WMSYS','OJVMSYS','CTXSYS','ORDSYS','ORDDATA','MDSYS','LBACSYS','DVSYS','DBSFWUSER','APPQOSSYS','OLAPSYS')\n";
	String sql = "";
	public OraUnusableIndex() {
		Configure conf = Configure.getInstance();
		if ((conf.debug & Configure.debugBeginEnd) != 0)
			debugbeginend = true;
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
		unusable_index_interval = conf.ora_unusable_index_interval;
		tables_exclude_sys = conf.tables_exclude_sys;
	}
	@Override
	public void init() {
		last_check = 0;
		last_date  = 0;
		index_check = 0;
		firstLoad = true;
	}

	@Override
	public void process(DbRealCounterPack p) {
	}

	@Override
	public void process(TagCountPack p) {
	}
	@Override
	public void process(DbRealCounterPack p, TagCountPack[] tcList) {

		// With an interval of 1, a new check needs more than 60000 ms of pack time since the
		// previous one. The long literal keeps the multiplication in long arithmetic.
		if (p.time - index_check > unusable_index_interval * 60 * 1000L) {
			index_check = p.time;
			// The SQL is fixed on the first check, so `OraInfo.dbMulti` must already be set by
			// then. It is not re-evaluated until `init` sets `firstLoad` again.
			if (firstLoad) {
				firstLoad = false;
				if(tables_exclude_sys)
					sql = String.format(OraInfo.dbMulti?sqlPdb:sql1, sqlWhereNotSys, sqlWhereNotSys);
				else
					sql = String.format(OraInfo.dbMulti?sqlPdb:sql1, "", "");
			}
			if (debugbeginend) {
				if (debugtiming) {
					// Counting from 1, the first 20 checks are timed, and on the 21st all debug
					// flags are switched off.
					if (debugtimingperiod > 0 && debugtimingperiod++ > 20) {
						debugbeginend   = false;
						debugtiming     = false;
						debugdetail     = false;
					} else {
						timeElapse = System.currentTimeMillis();
						Logger.printlnf("WA912", "Ora Unusable Index query begin");
					}
				} else Logger.printlnf("WA912", "Ora Unusable Index query begin");
			}

			indexCount = 0;

			DaoProxy.read1(sql, new H2<String, ResultSet>() {
				@Override
				public void process(String dummydbname, ResultSet rs) throws Exception {

					String con_name = rs.getString(1);
					String owner = rs.getString(2);
					String table_name = rs.getString(3);
					String index_name = rs.getString(4);

					String uniqueness = rs.getString(5);
					String status = rs.getString(6);
					String partitioned = rs.getString(7);
					String temporary = rs.getString(8);
					String last_analyzed = rs.getString(9);
					// `last_analyzed` is read as text, and null, for an index that has never been
					// analysed, becomes an empty string before it is sent.
					if ( last_analyzed == null ) {
						last_analyzed = "";
					}

					TagCountPack tc = new TagCountPack();
					tc.time = p.time;
					tc.putTag("oname", DbInfo.oname);
					tc.category = "db_oracle_unusable_index";
					tc.putTag("_no_5m_hour_", "");

					// Container, owner, table and index identify the index and are tags. The
					// attributes below are plain values.
					tc.putTag("con_name", con_name);
					tc.putTag("owner", owner);
					tc.putTag("table_name", table_name);
					tc.putTag("index_name", index_name);
					tc.put("uniqueness", uniqueness);
					tc.put("status", status);
					tc.put("partitioned", partitioned);
					tc.put("temporary", temporary);
					tc.put("last_analyzed", last_analyzed);

					DataPackSender.send(tc);
					indexCount++;
				}
			});
			// The end log shows either elapsed milliseconds or the row count, never both.
			if (debugbeginend) {
				if (debugtiming) {
					 timeElapse = System.currentTimeMillis() - timeElapse;
				}
				Logger.printlnf("WA913", "Ora Unusable Index end." + (debugtiming ? "  elapse: " + timeElapse : ", count : " + indexCount));
			}
		}
	}

}
