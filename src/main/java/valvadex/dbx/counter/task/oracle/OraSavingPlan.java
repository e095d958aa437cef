/*
 * Reads the execution plan of each statement queued in OraActiveSessionList.savingPlanList and
 * sends it as a TagCountPack. Each queue entry gives a plan hash, a statement hash and a child
 * cursor number, which are bound in that order to a v$sql_plan query. In multi-container mode the
 * query also joins v$containers to add the container name. The plan rows are gathered into one
 * parallel list per column, and a pack is sent only for entries that return rows. After every
 * entry has been read the shared queue is cleared while holding its lock.
 */
package valvadex.dbx.counter.task.oracle;

import java.sql.ResultSet;
import java.util.LinkedList;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataPackSender;
import valvadex.lang.H2;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.ListValue;

public class OraSavingPlan implements IDBTask {
	private static boolean debugbeginend = false;
	private static boolean debugtiming = false;
	private static long timeElapse;
	private static int debugtimingperiod = 0;

	/**
	 * The three values that pick out one cached plan: statement hash, plan hash and child cursor
	 * number.
	 */
	static class SavingPlan {
		long sql_hash_value;
		long plan_hash_value;
		int child_number;
	}

	/**
	 * Reused for every entry: filled with three binds, then cleared after the query, so binds
	 * never pile up across entries.
	 */
	private static LinkedList<DaoProxy.sqlParam> savingPlanParam = new LinkedList<>();

	/**
	 * The %s is replaced in process by two columns, either the predicate columns or two empty
	 * literals, before any query runs.
	 */
	private String sqlPlan = "select /* ValvaDexAL#3 */ '',sql_id,id,parent_id,depth,position,operation,options,object_name,cardinality,cost,%s,object_owner,plan_hash_value from v$sql_plan where plan_hash_value=? and hash_value=? and child_number=?";
	
	private String sqlPlan_pdb = "select /* ValvaDexAR#3 */ c.name,sql_id,id,parent_id,depth,position,operation,options,object_name,cardinality,cost,%s,object_owner,plan_hash_value from v$sql_plan p,v$containers c where p.con_id=c.con_id and plan_hash_value=? and hash_value=? and child_number=?";

	/**
	 * This field and sql_id are written by the row callback, so after a query they hold the last
	 * row's values; the plan hash always equals the bound one.
	 */
	private long plan_hash_value;
	private String sql_id;
	
	private int sp_count;
	
	private boolean plan_include_predicates=true;

	public OraSavingPlan() {
		Configure conf = Configure.getInstance();
		if ((conf.debug & Configure.debugBeginEnd) != 0)
			debugbeginend = true;
		if ((conf.debug & Configure.debugTiming) != 0) {
			debugbeginend = true;
			debugtiming = true;
		}
		// Long-term timing takes precedence over one-minute timing, leaving debugtimingperiod at
		// 0, so logging never switches itself off.
		if ((conf.debug & Configure.debugTimingLongTerm) != 0) {
			debugbeginend = true;
			debugtiming = true;
		} else if ((conf.debug & Configure.debugTiming1Min) != 0) {
			debugbeginend = true;
			debugtiming = true;
			debugtimingperiod = 1;
		}
		plan_include_predicates= conf.plan_include_predicates;
	}

	public void init() {

	}

	public void process(long t) {

		if (debugbeginend) {
			if (debugtiming) {
				// With the period starting at 1, the check is false for the values 1 through 7, so
				// seven calls log; on the eighth the value 8 turns debug output off.
				if (debugtimingperiod > 0 && debugtimingperiod++ > 7) {
					debugbeginend = false;
					debugtiming = false;
				} else {
					timeElapse = System.currentTimeMillis();
					Logger.printlnf("WA912", "Ora SavingPlan begin");
				}
			} else
				Logger.printlnf("WA912", "Ora SavingPlan begin");
		}

		

		sp_count = 0;

		sql_id = "";
		plan_hash_value = 0;
		
		String sql = "";
		if(DbInfo.dbMulti){
			sql=sqlPlan_pdb;
		}else{
			sql=sqlPlan;
		}
		
		if(plan_include_predicates){
			sql = String.format(sql,"access_predicates,filter_predicates");
		}else{
			sql = String.format(sql,"'',''");
		}
		for (int i = 0; i < OraActiveSessionList.savingPlanList.size(); i++) {
			ListValue con_nameLv =new ListValue();
			ListValue idLv =new ListValue();
			ListValue parent_idLv =new ListValue();
			ListValue depthLv =new ListValue();
			ListValue positionLv =new ListValue();
			ListValue cardinalityLv =new ListValue();
			ListValue costLv =new ListValue();
			
			ListValue operationLv =new ListValue();
			ListValue optionsLv =new ListValue();
			ListValue object_nameLv =new ListValue();
			ListValue access_predicatesLv =new ListValue();
			ListValue filter_predicatesLv =new ListValue();
			ListValue object_ownerLv =new ListValue();
			
			// bind types: 3 = long, 2 = int
			DaoProxy.sqlParam plan_hash_value_param = new DaoProxy.sqlParam();
			plan_hash_value_param.type = 3;
			plan_hash_value_param.l = OraActiveSessionList.savingPlanList.get(i).plan_hash_value;
			savingPlanParam.add(plan_hash_value_param);
			
			DaoProxy.sqlParam sql_hash_value_param = new DaoProxy.sqlParam();
			sql_hash_value_param.type = 3;
			sql_hash_value_param.l = OraActiveSessionList.savingPlanList.get(i).sql_hash_value;
			savingPlanParam.add(sql_hash_value_param);
			
			DaoProxy.sqlParam sql_child_number_param = new DaoProxy.sqlParam();
			sql_child_number_param.type = 2;
			sql_child_number_param.n = OraActiveSessionList.savingPlanList.get(i).child_number;
			savingPlanParam.add(sql_child_number_param);
			
			// Counts queue entries, including those whose query returns no rows.
			sp_count++;
			
			DaoProxy.read1Param(sql, savingPlanParam, new H2<String, ResultSet>() {
				public void process(String dummydbname, ResultSet rs) throws Exception {
					String con_name =  rs.getString(1);
					if(con_name==null)con_name="";
					sql_id = rs.getString("sql_id");
					int id = rs.getInt("id");
					int parent_id = rs.getInt("parent_id");
					// A null parent_id, which getInt returns as 0, is stored as -1 so it is not
					// mistaken for a parent with id 0.
					if(rs.wasNull())parent_id=-1;
					int depth = rs.getInt("depth");
					long position = rs.getLong("position");
					String operation = rs.getString("operation");
					String options = rs.getString("options");
					String object_name = rs.getString("object_name");
					String cardinality = rs.getString("cardinality");
					String cost = rs.getString("cost");
					
					String access_predicates =  rs.getString("access_predicates");
					if(access_predicates==null)access_predicates="";
					String filter_predicates =  rs.getString("filter_predicates");
					if(filter_predicates==null)filter_predicates="";
					String object_owner =  rs.getString("object_owner");
					
					plan_hash_value = rs.getLong("plan_hash_value");
					
					// Every list gains one element per row, so index k in each list describes the
					// same plan row.
					con_nameLv.add(con_name);
					idLv.add(id);
					parent_idLv.add(parent_id);
					depthLv.add(depth);
					positionLv.add(position);
					cardinalityLv.add(cardinality);
					costLv.add(cost);
					
					operationLv.add(operation);
					optionsLv.add(options);
					object_nameLv.add(object_name);
					access_predicatesLv.add(access_predicates);
					filter_predicatesLv.add(filter_predicates);
					object_ownerLv.add(object_owner);
				
				}
			});
			
			// An entry with no plan rows sends nothing, and its binds are still cleared below.
			if(idLv.size()>0){
				TagCountPack tc = new TagCountPack();
				tc.time = t;
				tc.putTag("oname", DbInfo.oname);
				tc.category = "db_oracle_plan_save";
				tc.putTag("_no_5m_hour_",0L);
				tc.putTag("plan_hash_value", plan_hash_value);
				tc.put("sql_id", sql_id);
				tc.put("id",idLv);
				tc.put("parent_id",parent_idLv);
				tc.put("depth",depthLv);
				tc.put("position",positionLv);
				
				tc.put("operation",operationLv);
				tc.put("options",optionsLv);
				tc.put("object_name",object_nameLv);
				tc.put("cardinality",cardinalityLv);
				tc.put("cost",costLv);
				tc.put("access_predicates",access_predicatesLv);
				tc.put("filter_predicates",filter_predicatesLv);
				tc.put("object_owner",object_ownerLv);
				
				DataPackSender.send(tc);
			}
			savingPlanParam.clear();
		}
		// Clearing the shared queue under its own lock means each queued plan is read in one pass
		// only.
		synchronized (OraActiveSessionList.savingPlanList) {
			OraActiveSessionList.savingPlanList.clear();
		}

		if (debugbeginend) {
			Logger.printlnf("WA913", "Ora SavingPlan end. count : " + sp_count );
		}

	}

}
