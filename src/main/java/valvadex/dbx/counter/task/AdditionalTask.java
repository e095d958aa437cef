/*
 * Adds extra metrics to each counter pack before it leaves the agent. OS figures come from the
 * most recent external OS pack when the xos setting is not "0". Cloud monitoring values are added
 * when cloud_watch is on, and the connection error count from ConnectionMaker is always added. The
 * three process overloads follow the same flow. The constructor reads Configure once to decide
 * which sources apply, so later configuration changes are not seen by an existing task.
 */
package valvadex.dbx.counter.task;

import valvadex.dbx.Configure;
import valvadex.dbx.counter.IDBCounterTask;
import valvadex.dbx.dao.ConnectionMaker;
import valvadex.dbx.os.RecvOSInfo;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.pack.os.XosCounterPack;

public class AdditionalTask implements IDBCounterTask {

	private boolean xosSet;
	private boolean cloudWatchSet;
	/**
	 * Last core count seen from DbInfo. It starts at 0, so the first pass calls setCpuCoresXos
	 * whenever the reported count is nonzero, and later passes call it only when the count
	 * changes.
	 */
	private int prevXosCpuCores;
	private int xos_name_set;
	
	public AdditionalTask() {
		this.xosSet = false;
		this.cloudWatchSet = false;

		this.prevXosCpuCores = 0;
		this.xos_name_set = 0;
		
		Configure conf = Configure.getInstance();
		if (conf.cloud_watch == true) {
			this.cloudWatchSet = true;
		}
		if ("0".equals(conf.xos) == false) {
			this.xosSet = true;
		}
		this.xos_name_set = conf.xos_name_set;
	}

	@Override
	public void init() {
	}
	
	@Override
	public void process(TagCountPack p) {
		if(this.xosSet) {
			if(this.prevXosCpuCores!=DbInfo.cpuCoresXos) {
				this.prevXosCpuCores = DbInfo.cpuCoresXos;
				DbInfo.setCpuCoresXos();
			}
			// The OS pack is looked up by the counter pack's own time. When none is found, no OS
			// values are copied and the rest of the pass still runs.
			XosCounterPack osPack = RecvOSInfo.getRecentOsPack(p.time);
			if(osPack != null) {
				RecvOSInfo.osPack2TagCountPack(osPack, p, xos_name_set);
			} 			
		}
		if(this.cloudWatchSet) {
			CloudWatch.addToTagCountPack(p);
		}
		p.put("connect_error", ConnectionMaker.errCnt);
	}

	@Override
	public void process(DbRealCounterPack p) {
		if(this.xosSet) {
			if(this.prevXosCpuCores!=DbInfo.cpuCoresXos) {
				this.prevXosCpuCores = DbInfo.cpuCoresXos;
				DbInfo.setCpuCoresXos();
			}
			XosCounterPack osPack = RecvOSInfo.getRecentOsPack(p.time);
			if(osPack != null) {
				RecvOSInfo.osPack2RealCounterPack(osPack, p);
			}
		}
		if(this.cloudWatchSet) {
			CloudWatch.addToRealCounterPack(p);
		}
	  	p.put("",DbRealCounterPack.connect_error,ConnectionMaker.errCnt);
		
	}

	@Override
	public void process(DbRealCounterPack p, TagCountPack[] tcList) {
		if(this.xosSet) {
			if(this.prevXosCpuCores!=DbInfo.cpuCoresXos) {
				this.prevXosCpuCores = DbInfo.cpuCoresXos;
				DbInfo.setCpuCoresXos();
			}
			XosCounterPack osPack = RecvOSInfo.getRecentOsPack(p.time);
			if(osPack != null) {
				RecvOSInfo.osPack2RealCounterPack(osPack, p);
				// Only the first TagCountPack of tcList receives OS, cloud and connect_error
				// values, so tcList must hold at least one element.
				RecvOSInfo.osPack2TagCountPack(osPack, tcList[0], xos_name_set);
			} 			
		}
		if(this.cloudWatchSet) {
			CloudWatch.addToRealCounterPack(p);
			CloudWatch.addToTagCountPack(tcList[0]);
		}
		p.put("",DbRealCounterPack.connect_error,ConnectionMaker.errCnt);
		tcList[0].put("connect_error", ConnectionMaker.errCnt);
	}

}
