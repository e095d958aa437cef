/*
 * Holds a Mongo client and its last database handle, plus open time, last-use time and use count
 * for the pool's expiry checks.
 */
package valvadex.dbx.dao;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoDatabase;

class MongoConnInfo {
	MongoClient client;
	MongoDatabase database;
	
	long connTime;
	long lastTime;
	long count;
	
	public MongoConnInfo(long currentTime, MongoClient c, MongoDatabase d) {
		this.client = c;
		this.database = d;
		this.connTime = currentTime;
		this.lastTime = 0;
		this.count = 0;
	}

}
