/*
 * Starts Redis cluster auto-scaling from the counter stream. Each TagCountPack's time is compared
 * with the time of the last run, and RedisClusterAutoScale.doAutoScale is called once more than
 * interval milliseconds have passed. The constructor initialises the auto-scaler and reads both
 * intervals from configuration, and every other callback does nothing.
 */
package valvadex.dbx.counter.task.redis;

import valvadex.dbx.Configure;
import valvadex.dbx.autoscale.RedisClusterAutoScale;
import valvadex.dbx.counter.IDBCounterTask;
import valvadex.dbx.counter.task.AutoScaleTsk;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.util.DateUtil;

public class RedisClusterAutoScaleTsk implements IDBCounterTask {

    long lastTime = 0;
    long lastCheckTime = 0;
    /**
     * Defaults in milliseconds (1 h and 12 h); the constructor replaces both.
     */
    long interval = 3600000;
    long check_interval = 43200000;

    public RedisClusterAutoScaleTsk() {
        lastCheckTime = DateUtil.currentTime();
        RedisClusterAutoScale.doAutoScaleInit(AutoScaleTsk.HANDLER);
        // RedisClusterAutoScale.interval is in seconds and is read after doAutoScaleInit, which
        // may set it.
        interval = RedisClusterAutoScale.interval * 1000;
        // The setting is in seconds, with a default of 43200, which becomes 43,200,000 ms.
        String str_check_interval = Configure.getInstance().getValue("autoscale_check_interval","43200");
        this.check_interval = Integer.parseInt(str_check_interval);
        this.check_interval = this.check_interval * 1000;
    }

    @Override
    public void init() {

    }

    @Override
    public void process(DbRealCounterPack p) {

    }

    @Override
    public void process(TagCountPack p) {
        // Uses the pack's own time, not the wall clock. With lastTime at 0 the first pack triggers
        // a run once p.time exceeds interval.
        if(p.time - lastTime > interval){
            lastTime =p.time;
            RedisClusterAutoScale.doAutoScale(p.time);
        }
    }

    @Override
    public void process(DbRealCounterPack p, TagCountPack[] tcList) {

    }
}
