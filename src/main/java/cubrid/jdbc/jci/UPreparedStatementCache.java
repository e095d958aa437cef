/*
 * A size-bounded map kept in access order, so each get moves its entry to the newest end and any
 * put that lifts size past maxCacheSize evicts the least recently used entry; get, put and remove
 * each lock on the map itself.
 */
package cubrid.jdbc.jci;

import java.util.LinkedHashMap;
import java.util.Map;

public class UPreparedStatementCache<K,V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;
	protected int maxCacheSize;

    public UPreparedStatementCache(int maxCacheSize) {
        super(maxCacheSize, 0.75f, true);
        this.maxCacheSize = maxCacheSize;
    }

    @Override
	public V get(Object key) {
    	synchronized(this){
    		return super.get(key);
    	}
	}

	@Override
	public V put(K key, V value) {
    	synchronized(this){
    		return super.put(key, value);
    	}
	}
	
    @Override
	public V remove(Object key) {
    	synchronized(this){
    		return super.remove(key);
    	}
	}

	@Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxCacheSize;
    }
}
