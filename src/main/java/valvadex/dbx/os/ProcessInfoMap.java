/*
 * Keeps per-process CPU, memory and I/O figures in two maps that swap roles: set writes into
 * prcMapSetter while get reads prcMap. revolve makes the freshly filled map readable and clears
 * the other for the next round, so readers see the last whole round. All three methods lock the
 * class.
 */
package valvadex.dbx.os;

import valvadex.util.IntKeyMap;

public class ProcessInfoMap {
	
	public static class ProcessInfo {
		public int cpu;
		public int rss;
		public int pss;
		public int ioread;
		public int iowrite;
	}
	
	static IntKeyMap<ProcessInfo> prcMap0 = new IntKeyMap<ProcessInfo>();
	static IntKeyMap<ProcessInfo> prcMap1 = new IntKeyMap<ProcessInfo>();
	static IntKeyMap<ProcessInfo> prcMap = prcMap0;
	static IntKeyMap<ProcessInfo> prcMapSetter = prcMap1;
	static int prcMapIdx = 0;
	
	public synchronized static void set(int id, int cpu, int rss, int pss, int ioread, int iowrite) {
		ProcessInfo pi = new ProcessInfo();
		pi.cpu = cpu;
		pi.rss = rss;
		pi.pss = pss;
		pi.ioread = ioread;
		pi.iowrite = iowrite;
		prcMapSetter.put(id, pi);
	}
	
	public synchronized static ProcessInfo get(int id) {
		return prcMap.get(id);
	}
	
	/**
	 * After a swap, the map just taken from readers becomes the setter and is emptied, so ids not
	 * set again this round return null from get after the next revolve.
	 */
	public synchronized static void revolve() {
		if (prcMapIdx == 0) {
			prcMapIdx = 1;
			prcMap = prcMap1;
			prcMapSetter = prcMap0;
		}
		else {
			prcMapIdx = 0;
			prcMap = prcMap0;
			prcMapSetter = prcMap1;
		}
		prcMapSetter.clear();
	}

}
