/*
 * Every 120 s of counter-pack time, this task stops the whole agent if the CPU core count is zero
 * or came from no source or only from the cpc file.
 */
package valvadex.dbx.counter.task;

import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBCounterTask;
import valvadex.exec.ShutdownManager;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;

public class CPUCoresCheck implements IDBCounterTask {
	/**
	 * lastCheck starts at wall-clock time, so the first check runs at least 120 s after
	 * construction.
	 */
	private long lastCheck = System.currentTimeMillis();
	
	public void init() {
		
	}
	public void process(TagCountPack p) {
		
	}

	public void process(DbRealCounterPack p) {
		if (p.time - lastCheck >= 120000) {
			lastCheck = p.time;
			if (DbInfo.cpuCoresBy <= 1 || DbInfo.cpuCores == 0) {
				Logger.sysout("CPU cores not set! Terminate DBX agent! " + DbInfo.cpuCoresBy + ", " + DbInfo.cpuCores);
				// Shutdown hooks run through ShutdownManager before the JVM exits with status 0.
				ShutdownManager.shutdown();
				System.exit(0);
			}
		}
		
	}

	@Override
	public void process(DbRealCounterPack p, TagCountPack[] tcList) {

	}

}
