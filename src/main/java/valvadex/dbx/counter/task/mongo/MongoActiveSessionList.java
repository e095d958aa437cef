/*
 * Runs the currentOp command on each TagCountPack call and sends every operation listed under
 * inprog as its own "session" TagCountPack, flattening nested documents into '$'-joined keys.
 * While flattening, printDocument also appends each value to a per-key list in map, which
 * getActiveSession then sends as one db_mongodb_active_session pack and clears. getActiveSessionRR
 * runs the same command but builds MapValue rows for a caller and sends nothing. The debug flags
 * and debugStr are static, so all instances share them, and opid values are appended to debugStr
 * for the closing log line.
 */
package valvadex.dbx.counter.task.mongo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.bson.Document;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBCounterTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.MongoConnection;
import valvadex.dbx.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;

public class MongoActiveSessionList implements IDBCounterTask{
	private static String debugStr;
	private static boolean debugbeginend = false;
	private static boolean debugdetail = false;
	private static boolean debugtiming = false;
	private static long timeElapse;
	private static int debugtimingperiod = 0;
	

	/**
	 * Column-style buffer mapping each key to the values seen for it across this call's
	 * operations. An operation that lacks a key adds nothing to that key's list, so the lists can
	 * differ in length.
	 */
	Map<String, ListValue> map = new HashMap<String, ListValue>();

	/**
	 * With debugTiming1Min, debugtimingperiod starts at 1, so process times 20 calls and switches
	 * timing and begin/end logging off on the 21st. Plain debugTiming leaves it at 0, and the
	 * timing never stops.
	 */
	public MongoActiveSessionList() {
		Configure conf = Configure.getInstance();
		if ((conf.debug & Configure.debugBeginEnd) != 0) {
			debugbeginend = true;
		}
		if ((conf.debug & Configure.debugDetail) != 0) {
			debugdetail = true;
		}
		if ((conf.debug & Configure.debugTiming) != 0) {
			debugbeginend = true;
			debugtiming = true;
		} else if ((conf.debug & Configure.debugTiming1Min) != 0) {
			debugbeginend = true;
			debugtiming = true;
			debugtimingperiod = 1;
		}
	}
	
	@Override
	public void init() {
	}

	@Override
	public void process(DbRealCounterPack p) {
	}

	@Override
	public void process(TagCountPack p) {
		String strTime = "";
		// debugStr must be reset before getActiveSession, which appends opids to it. Without
		// begin/end debug it is prefixed with the pack time as HH:mm:ss and printed with sysout at
		// the end.
		if (debugbeginend) {
			debugStr = "Session: ";
			if (debugtiming) {
				if (debugtimingperiod > 0 && debugtimingperiod++ > 20) {
					debugbeginend = false;
					debugtiming = false;
				} else {
					timeElapse = System.currentTimeMillis();
					Logger.printlnf("WA904", "MongoActive Session begin");
				}
			} else {
				Logger.printlnf("WA904", "MongoActive Session begin");
			}
		} 
		else {
			SimpleDateFormat sdfDate = new SimpleDateFormat("HH:mm:ss");
			strTime = sdfDate.format(p.time);
			debugStr =  "["+strTime+"] Session: ";	
		}
				
		getActiveSession(p);
		
		if (debugbeginend) {
			if (debugtiming) {
				timeElapse = System.currentTimeMillis() - timeElapse;
			}
			Logger.printlnf("WA907", "MongoActive Session list end : " + debugStr + (debugtiming ? ("  elapse: " + timeElapse) : ""));
		}
		else {
			Logger.sysout(debugStr);
		}
	}
	
	
	public void getActiveSession(TagCountPack p) {
		Document currOp = MongoConnection.runCommand("currentOp","");
		
		if (currOp != null) {
			Object obj = currOp.get("ok");
			// The ok field is compared as text, so a Double 1.0 passes while an Integer 1 (text
			// "1") does not. When this fails no session packs go out, but the summary pack below
			// is still sent.
			if ((obj != null) && obj.toString().equals("1.0")) {
				obj = currOp.get("inprog");
				if (obj.getClass().getSimpleName().equals("ArrayList")){
		
					ArrayList<Document> lst =  (ArrayList<Document>)obj;
					int ncnt = lst.size();
					for(int i=0; i<ncnt; i++) {	        

						Document sess = lst.get(i);
						if (debugdetail) Logger.sysout("---- session["+i+"]");
						// One pack per operation, stamped with the trigger pack's time and onode;
						// printDocument fills its fields and feeds map in the same pass.
						TagCountPack tc = new TagCountPack();
						tc.putTag("oname", DbInfo.oname);
						tc.putTag("_no_5m_hour_", "");
						tc.category = "session";
						tc.time = p.time;
						tc.onode = p.onode;
						printDocument(sess, "", tc, map);
						DataPackSender.send(tc);
					}
				}
			}
		}
		// The summary pack carries the same time and onode and is tagged !rectype 2; every map key
		// becomes one ListValue field.
		TagCountPack tc_t = new TagCountPack();
		tc_t.time = p.time;
		tc_t.category = "db_mongodb_active_session";
		tc_t.putTag("oname", DbInfo.oname);
		tc_t.putTag("_no_5m_hour_", "");
		tc_t.putTag("!rectype", 2L);
		tc_t.onode = p.onode;
		Iterator<String> keys = map.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			tc_t.put(key,map.get(key));
		}
		DataPackSender.send(tc_t);
		map.clear();

	}

	/**
	 * Static variant that returns rows: each operation becomes a MapValue holding "time" = time1
	 * plus its flattened fields, and the row list is stored in m under the empty key. m is left
	 * untouched when runCommand returns null, ok is not 1.0 or inprog is not an ArrayList.
	 */
	public static void getActiveSessionRR(long time1, MapValue m) {
			Document currOp = MongoConnection.runCommand("currentOp","");
		
		if (currOp != null) {
			ListValue rows = new ListValue();
			Object obj = currOp.get("ok");
			if ((obj != null) && obj.toString().equals("1.0")) {
				obj = currOp.get("inprog");
				if (obj.getClass().getSimpleName().equals("ArrayList")){
		
					ArrayList<Document> lst =  (ArrayList<Document>)obj;
					int ncnt = lst.size();
					for(int i=0; i<ncnt; i++) {	        

						Document sess = lst.get(i);
						if (debugdetail) Logger.sysout("---- session["+i+"]");
						MapValue row = new MapValue();
						row.put("time", time1);
						printDocumentRR(sess, "", row);
						rows.add(row);
					}
					m.put("",rows);					
				}
			}
		}
	}
	
	/**
	 * Walks the keys in document order. A nested Document recurses with pre extended by key+'$',
	 * except clientMetadata, whose fields are written with an empty prefix. Example: {command:
	 * {find: "c", $db: "test"}} puts command$find="c" and $db="test" into both tc and map. Lists,
	 * booleans and other scalars are all stored as their toString text, and null becomes "".
	 */
	public void printDocument(Document doc ,String pre, TagCountPack tc, Map<String, ListValue> map) {
		Set<String> keys = doc.keySet();
		Iterator<String> iter = keys.iterator();
		String type;
		String value ="";
		while (iter.hasNext()) {
			String key = iter.next();
			Object obj = doc.get(key);
			if (obj == null) {
				type = "";
				value = "";
			} else {
				type = obj.getClass().getSimpleName();
				if ("ArrayList".equals(type)) {
					value= obj.toString();				
				}
				else if ("Boolean".equals(type)) {
					value= obj.toString();				
				}
				else if ("Document".equals(type)) {
					if (key.equals("clientMetadata")) {
						printDocument((Document) obj, "", tc, map);
						continue;
					}
					
					printDocument((Document) obj, pre + key + '$', tc, map);
					continue;
				}
				else {
					value= obj.toString();
				}				
			}
			
			if (pre.equals("command$")) {
				if (key.equals("$db")) {
					if (debugdetail) Logger.sysout("$db: " + key + " (" + type + ") : " + value);
					addListToMap(map, key, value);
					tc.put(key, value);
				} else {			
					if (debugdetail) Logger.sysout("command: " + key + ", " + value);
					addListToMap(map, pre+key, value);
					tc.put(pre+key, value);
				}
			}
			else {
				if (debugdetail) Logger.sysout(pre + key + " (" + type + ") : " + value);
				addListToMap(map, pre + key, value);
				tc.put(pre+key, value);
				// Matches opid at any depth, since pre is not checked here; it also adds an @id
				// list entry and extends debugStr.
				if (key.equals("opid")) {
					addListToMap(map, "@id", value);
					debugStr += value + ' ';
				}
			}
		}
	}

	public static void addListToMap(Map<String, ListValue> map, String key, String value) {
		map.putIfAbsent(key, new ListValue());
		ListValue valueList = map.get(key);
		value = value.isEmpty() ? "" : value;
		valueList.add(value);
	}
	/**
	 * Same walk as printDocument, but into one MapValue. Under command$, every field other than
	 * $db is written to the single key "command" as "key, value", so only the last one survives:
	 * {find: "c", limit: 5} leaves command="limit, 5".
	 */
	public static void printDocumentRR(Document doc ,String pre, MapValue m) {
		Set<String> keys = doc.keySet();
		Iterator<String> iter = keys.iterator();
		String type;
		String value ="";
		while (iter.hasNext()) {
			String key = iter.next();
			Object obj = doc.get(key);
			if (obj == null) {
				type = "";
				value = "";
			} else {
				type = obj.getClass().getSimpleName();
				if ("ArrayList".equals(type)) {
					value= obj.toString();				
				}
				else if ("Boolean".equals(type)) {
					value= obj.toString();				
				}
				else if ("Document".equals(type)) {
					if (key.equals("clientMetadata")) {
						printDocumentRR((Document) obj, "", m);
						continue;
					}
					
					printDocumentRR((Document) obj, pre + key + '$', m);
					continue;
				}
				else {
					value= obj.toString();
				}				
			}

			if (pre.equals("command$")) {
				if (key.equals("$db")) {
					if (debugdetail) Logger.sysout("$db: " + key + " (" + type + ") : " + value);
					m.put(key, value);
				} else {			
					if (debugdetail) Logger.sysout("command: " + key + ", " + value);
					m.put("command",key + ", " + value);
				}
			}
			else {
				if (debugdetail) Logger.sysout(pre + key + " (" + type + ") : " + value );
				m.put(pre+key, value );
				if (key.equals("opid")) {
					debugStr += value + ' ';
				}
			}
		}	
	}	

	@Override
	public void process(DbRealCounterPack p, TagCountPack[] tcList) {
		
	}
}
