/*
 * On each TagCountPack, this task sends a keep-alive pack, runs AutoScale.doAutoScale with the
 * pack's time, and once per check interval sends an autoscale pack with state 4 and the message
 * "Check". The constructor registers HANDLER with AutoScale and reads the check interval from
 * configuration in seconds. HANDLER turns each state change into an autoscale counter pack and an
 * event. The DbRealCounterPack overloads do nothing.
 */
package valvadex.dbx.counter.task;

import valvadex.dbx.Configure;
import valvadex.dbx.SecurityMaster;
import valvadex.dbx.autoscale.AU3;
import valvadex.dbx.autoscale.AutoScale;
import valvadex.dbx.counter.IDBCounterTask;
import valvadex.dbx.data.DataPackSender;
import valvadex.lang.pack.EventPack;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.util.DateUtil;

public class AutoScaleTsk implements IDBCounterTask {

    long lastTime = 0;
    long lastCheckTime = 0;
    long interval = 3600*1000;
    long check_interval = 12*3600*1000;

    @Override
    public void init() {

    }

    @Override
    public void process(TagCountPack p) {
        // The keep-alive pack is sent on every call, before auto scaling runs, whatever the check
        // timing.
        TagCountPack tc_dummy = new TagCountPack();
        tc_dummy.category = "db_keep_alive";
        DataPackSender.send(tc_dummy);

        AutoScale.doAutoScale(p.time);

        // lastCheckTime starts at construction time, so the first Check pack comes only after a
        // full interval of pack time. With the default 43200 s that is 43200000 ms.
        if(p.time - lastCheckTime >= check_interval ){
            lastCheckTime = p.time;
            TagCountPack tc = new TagCountPack();
            tc.category = "autoscale";
            tc.time = p.time;
            tc.putTag("node", "none");
            tc.put("state", 4);
            tc.put("msg", "Check");

            DataPackSender.send(tc);
        }
    }

    @Override
    public void process(DbRealCounterPack p) {

    }

    // AutoScale and RedisClusterAutoScale call this for each state change. Every call sends a counter pack and an
    // event, but only states 1 to 3 set an event title.
    public static final AU3<Integer, String, String> HANDLER = new AU3<Integer, String, String>() {
        @Override
        public void process(long time, Integer state, String node, String msg) {

            TagCountPack tc = new TagCountPack();
            tc.category = "autoscale";
            tc.time = time;
            tc.putTag("node", node);
            tc.put("state", state.intValue());
            tc.put("msg", msg);
            DataPackSender.send(tc);

            EventPack evtPack = new EventPack();
            evtPack.status = 1;
            evtPack.level = 10;
            // 1: node created, 2: node deleted, 3: no usable endpoint
            if(state.intValue() == 1)
                evtPack.title = "Auto Scaling Event - node created";
            else if(state.intValue() == 2)
                evtPack.title = "Auto Scaling Event - node deleted";
            else if(state.intValue() == 3)
                evtPack.title = "Auto Scaling Event - Not available status or No endpoint info";
            // The node and message are joined into one line. For example, node "n1" and msg
            // "added" give "[n1] : added".
            evtPack.message = "[" + node + "] : " + msg;
            SecurityMaster secu = SecurityMaster.getInstance();
            evtPack.attr.put("oname", secu.ONAME);
            DataPackSender.send(evtPack);
        }
    };

    public AutoScaleTsk() {
        lastCheckTime = DateUtil.currentTime();

        // HANDLER is registered here, so AutoScale state changes reach it for the life of the
        // task.
        AutoScale.doAutoScaleInit(HANDLER);

        interval = AutoScale.interval*1000;

        // The value is in seconds. A non-numeric value makes Integer.parseInt throw, and
        // construction fails.
        String str_check_interval = Configure.getInstance().getValue("autoscale_check_interval", "43200");
        check_interval = Integer.parseInt(str_check_interval);
        check_interval *= 1000; // sec to msec
    }

    @Override
    public void process(DbRealCounterPack p, TagCountPack[] tcList) {

    }


}
