/*
 * Periodically reports MongoDB storage sizes per database and, once a day, per collection. Each
 * process call first checks, at most every 30 seconds, whether the interval-aligned due time has
 * passed; if it has, it lists the databases, runs dbStats on each, and sends the sizes as "dbsize"
 * and "db_dbsize" packs. The database names gathered there are kept in the static dbList. When
 * collection reporting is enabled, a second stage checks the local hour at most every 30 minutes
 * and, once in the configured hour, runs collStats on every user collection of those databases.
 * Because that stage reads dbList, it sees only databases found by an earlier or same-call size
 * shot.
 */
package valvadex.dbx.counter.task.mongo;

import com.mongodb.client.ListCollectionsIterable;
import com.mongodb.client.ListDatabasesIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.bson.Document;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.MongoConnection;
import valvadex.dbx.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;

public class MongoDbSize implements IDBTask {
	
	/**
	 * These are static and shared by every instance: last_dbcheck limits the due-time test to once
	 * per 30 seconds, and last_dbtime is the next aligned time at which a size shot is due.
	 */
	private static long last_dbcheck=0;
	private static long last_dbtime=0;
	/**
	 * Reset at the start of each process call, so it is true only in the call that takes the size
	 * shot.
	 */
	private static boolean doshot = false;
	private static boolean doshot_collection = false;
	// Filled by the dbsize shot and kept for the collection check of later calls.
	private static List<String> dbList = new ArrayList<String>();
	private String fileLast;
	private long last_shot = 0;
	private long last_check = 0;
	/**
	 * The constructor overwrites this from dbsize_interval in minutes; for example, 60 gives
	 * 3,600,000 ms.
	 */
	private static int interval = 1 * 60 * 60 * 1000; //default db size check interval: one hour

	private long last_check_collection = 0;
	private int collection_min_size = 10;
	private int collection_count ;
	private static int tables_hour = 5;
	/**
	 * Holds the hour seen by the previous collection check, so the report runs once per matching
	 * hour; 25 lies outside 0–23, so the first check in the target hour always matches.
	 */
	private static int last_hour = 25;
	private static boolean debugbeginend = false;
	private static boolean debugtiming = false;
	private static long timeElapse;
	/**
	 * When above zero, counts timed begin logs shared by both stages: values 1 to 7 pass
	 * `debugtimingperiod++ > 7` and are incremented, and at 8 the test is true, so seven timed
	 * runs are logged and the eighth turns logging off.
	 */
	private static int debugtimingperiod = 0;
	
	@Override
	public void init() {
		// Only per-instance and hour state is reset; the static last_dbcheck and last_dbtime keep
		// their values across init calls.
		last_check = 0;
		last_shot = 0;
		last_check_collection = 0;
		last_hour = 25;
	}

	@Override
	public void process(long time) {
		doshot = false;

		TagCountPack tc;
		
		if(time - last_dbcheck > 30 * 1000) {
			last_dbcheck = time;

			// last_dbtime starts at 0, so the first check always takes a shot.
			if(time >= last_dbtime){
				// The next due time rounds down to the interval and adds one interval. With the
				// default one-hour interval, a call at 10:20 sets the next shot for 11:00.
				last_dbtime = ((time/interval)*interval) + interval;
				doshot = true;
			}
		}
		if(doshot) {
			if(debugbeginend) {
				if(debugtiming) {
					if(debugtimingperiod>0 && debugtimingperiod++ > 7) {
						debugbeginend = false;
						debugtiming = false;
					} else {
						timeElapse = System.currentTimeMillis();
						Logger.printlnf("WA912", "Mongo DBSize begin");
					}
				} else {
					Logger.printlnf("WA912", "Mongo DBSize begin");
				}
			}
			// This client is used only to list database names; each database then gets its own
			// connection from open(), which is closed after its packs are sent.
			MongoClient client = MongoConnection.openClient("");
			ListDatabasesIterable<Document> databases = client.listDatabases();
			MongoConnection.close(client, false);
			// Cleared before refilling, so databases that no longer exist drop out of the
			// collection stage.
			dbList.clear();
			Object sizeType;
			
			
			Iterator it = databases.iterator();
			while(it.hasNext()) {
				Document doc = (Document)it.next();

				long sizeOnDisk=0 , totalSize=0, indexSize=0, storageSize=0, collections=0, indexes=0;

				String name = doc.getString("name");
				dbList.add(name);
				MongoClient c = MongoConnection.open();
				MongoDatabase database = c.getDatabase(name);
				doc = database.runCommand(new Document("dbStats",1));
				
				// dbStats fields can arrive as Double, Integer or Long; each is widened to long,
				// and a missing or other-typed field leaves 0.
				sizeType = doc.get("storageSize");
				if(sizeType instanceof Double) {
					storageSize = doc.getDouble("storageSize").longValue();
				} else if(sizeType instanceof Integer) {
					storageSize = doc.getInteger("storageSize").longValue();
				} else if(sizeType instanceof Long) {
					storageSize = doc.getLong("storageSize").longValue();
				}
	
				sizeType = doc.get("indexSize");
				if(sizeType instanceof Double) {
					indexSize = doc.getDouble("indexSize").longValue();
				} else if(sizeType instanceof Integer) {
					indexSize = doc.getInteger("indexSize").longValue();
				} else if(sizeType instanceof Long) {
					indexSize = doc.getLong("indexSize").longValue();
				}
	
				sizeType = doc.get("collections");
				if(sizeType instanceof Double) {
					collections = doc.getDouble("collections").longValue();
				} else if(sizeType instanceof Integer) {
					collections = doc.getInteger("collections").longValue();
				} else if(sizeType instanceof Long) {
					collections = doc.getLong("collections").longValue();
				}
	
				sizeType = doc.get("indexes");
				if(sizeType instanceof Double) {
					indexes = doc.getDouble("indexes").longValue();
				} else if(sizeType instanceof Integer) {
					indexes = doc.getInteger("indexes").longValue();
				} else if(sizeType instanceof Long) {
					indexes = doc.getLong("indexes").longValue();
				}

				sizeType = doc.get("sizeOnDisk");
				if(sizeType instanceof Double) {
					sizeOnDisk = doc.getDouble("sizeOnDisk").longValue();
				} else if(sizeType instanceof Long) {
					sizeOnDisk = doc.getLong("sizeOnDisk").longValue();
				} else if(sizeType instanceof Integer) {
					sizeOnDisk = doc.getInteger("sizeOnDisk").longValue();
				}
				
				// On DocumentDB, or when MongoInfo.version is below 4400, the total is computed,
				// for example indexSize 300 + storageSize 700 = 1000; otherwise dbStats totalSize
				// is used, which stays 0 if absent.
				if(DbInfo.dbLoc == DbInfo.DB_DOCUMENTDB) { //calculate by myself totalSize
					totalSize = indexSize + storageSize;
				} else if(MongoInfo.version >=4400){
					sizeType = doc.get("totalSize");
					if(sizeType instanceof Double) {
						totalSize = doc.getDouble("totalSize").longValue();
					} else if(sizeType instanceof Integer) {
						totalSize = doc.getInteger("totalSize").longValue();
					} else if(sizeType instanceof Long) {
						totalSize = doc.getLong("totalSize").longValue();
					}
				} else {
					totalSize = indexSize + storageSize;
				}
				tc = new TagCountPack();
				tc.category = "dbsize";
				tc.time = time;
				tc.putTag("oname", DbInfo.oname);
				tc.putTag("_no_5m_hour_", "");
				tc.putTag("name", name);
				tc.put("size", totalSize);
				
				tc.put("collections", collections);
				tc.put("storageSize", storageSize);
				tc.put("indexes",indexes);
				tc.put("indexSize",indexSize);
				DataPackSender.send(tc);
				
				// Copies the time, tagHash, tags and fields of tc, so the same measurements go out
				// under a second category.
				TagCountPack tc2 = new TagCountPack();
				tc2.category = "db_dbsize";
				tc2.putTag("_no_5m_hour_", "");
				tc2.time = tc.time;
				tc2.tagHash = tc.tagHash;
				tc2.tags.putAll(tc.tags);
				tc2.fields.putAll(tc.fields);
				DataPackSender.send(tc2);
				
				c.close();
				
				Logger.sysout("MongoDBSize: " + name + "  size: " + totalSize );
			}
			
			if(debugbeginend) {
				if(debugtiming) {
					timeElapse = System.currentTimeMillis() - timeElapse;
				}
				Logger.printlnf("WA913", "Mongo DBSize end." + (debugtiming?"  elapse: " + timeElapse : ""));
			}
		}
		
		// check collection info.
		if(Configure.getInstance().collections && time - last_check_collection > 30 * 60 * 1000 ) {
			// Advanced on every check whether or not the hour matches, so the hour test runs at
			// most every 30 minutes.
			last_check_collection = time;
			// Re-read on each check so a changed configured hour takes effect without a new
			// instance.
			tables_hour = Configure.getInstance().collections_hour;
			int hour_now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			// With checks 30 minutes apart, the target hour is usually seen twice; the second
			// check finds hour_now equal to last_hour and skips.
			if(hour_now == tables_hour && hour_now != last_hour) {

				if(debugbeginend) {
					if(debugtiming) {
						if(debugtimingperiod>0 && debugtimingperiod++ > 7) {
							debugbeginend = false;
							debugtiming = false;
						} else {
							timeElapse = System.currentTimeMillis();
							Logger.printlnf("WA912", "Mongo Collections begin");
						}
					} else {
						Logger.printlnf("WA912", "Mongo Collections begin");
					}
				}
				
				// Counts reported collections for the end log only.
				collection_count = 0;
				for (String db: dbList) {
					MongoClient c = MongoConnection.open();
					MongoDatabase database = c.getDatabase(db);
					ListCollectionsIterable<Document> listCollections = database.listCollections();
					Iterator it = listCollections.iterator();

					while(it.hasNext()) {
						Document doc = (Document)it.next();
	
						long totalSize=0, storageSize=0, indexSize=0;
						
						String collectionName = doc.getString("name");
						String type = doc.getString("type");
						// Names containing "system." or "replset." are skipped, and the type test
						// below skips entries that are not plain collections, such as views.
						if(collectionName.contains("system.") || collectionName.contains("replset."))
							continue;
						if(type.equals("collection")) {
							Document collStats = database.runCommand(new Document("collStats", collectionName));
							Object sizeType = collStats.get("storageSize");
							if(sizeType instanceof Double) {
								storageSize = collStats.getDouble("storageSize").longValue();
							} else if(sizeType instanceof Integer) {
								storageSize = collStats.getInteger("storageSize").longValue();
							} else if(sizeType instanceof Long) {
								storageSize = collStats.getLong("storageSize").longValue();
							}
							sizeType = collStats.get("totalIndexSize");
							if(sizeType instanceof Double) {
								indexSize = collStats.getDouble("totalIndexSize").longValue();
							} else if(sizeType instanceof Integer) {
								indexSize = collStats.getInteger("totalIndexSize").longValue();
							} else if(sizeType instanceof Long) {
								indexSize = collStats.getLong("totalIndexSize").longValue();
							}
							// Same total rule as for databases: computed on DocumentDB or below
							// version 4400, otherwise read from collStats totalSize.
							if(DbInfo.dbLoc == DbInfo.DB_DOCUMENTDB) { //calculate by myself totalSize
								totalSize = storageSize + indexSize;
							} else if(MongoInfo.version >=4400){
								sizeType = collStats.get("totalSize");
								if(sizeType instanceof Double) {
									totalSize = collStats.getDouble("totalSize").longValue();
								} else if(sizeType instanceof Integer) {
									totalSize = collStats.getInteger("totalSize").longValue();
								} else if(sizeType instanceof Long) {
									totalSize = collStats.getLong("totalSize").longValue();
								}

							} else {
								totalSize = storageSize + indexSize;
							}
							tc = new TagCountPack();
							tc.category = "db_mongodb_collections";
							tc.putTag("_no_5m_hour_", "");
							tc.time = time;
							tc.putTag("oname", DbInfo.oname);
							tc.putTag("db", db);
							// The collection name is a field, not a tag, while db is a tag.
							tc.put("collection", collectionName);
							tc.put("storageSize", storageSize);
							tc.put("indexSize",indexSize);
							tc.put("totalSize", totalSize);
							DataPackSender.send(tc);
							
							collection_count++;
						}
					}
					c.close();
				}
				if(debugbeginend) {
					if(debugtiming) {
						timeElapse = System.currentTimeMillis() - timeElapse;
					}
					Logger.printlnf("WA559", "Mongo Collections info. count: " +collection_count  + (debugtiming?"  elapse: " + timeElapse : ""));
				}
			}
			// Recorded on every check, so leaving the target hour makes the next day's first
			// matching check differ.
			last_hour = hour_now;
		}	
	}
	
	
	/**
	 * Loads configuration into static fields, so each new instance overwrites settings for all
	 * instances. debugBeginEnd turns on begin/end logs; debugTiming and debugTimingLongTerm also
	 * turn on elapsed timing; debugTiming1Min, honored only when LongTerm is not set, additionally
	 * starts debugtimingperiod at 1, so timing stops after seven runs.
	 */
	public MongoDbSize() {
		
		Configure conf = Configure.getInstance();
		interval = conf.dbsize_interval * 60 * 1000;
		if((conf.debug & Configure.debugBeginEnd) != 0) {
			debugbeginend = true;
		}
		
		if((conf.debug & Configure.debugTiming) != 0) {
			debugbeginend = true;
			debugtiming = true;
		}
		if((conf.debug & Configure.debugTimingLongTerm) != 0) {
			debugbeginend = true;
			debugtiming = true;
		} else if((conf.debug & Configure.debugTiming1Min) != 0) {
			debugbeginend = true;
			debugtiming = true;
			debugtimingperiod=1;
		}
		tables_hour = conf.collections_hour;
		// Makes last_hour differ from the target hour, though init later sets it to 25.
		last_hour = tables_hour+1;
	}
}
