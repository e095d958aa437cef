/*
 * Turns the cumulative Tibero wait time per wait class from v$system_event into per-call
 * increments and sends them as a DbWaitClassPack on each process(DbRealCounterPack) call. A static
 * map keeps each class's last cumulative value between calls. The first call therefore reports 0
 * for every class, and later calls report the growth since the previous call. The pack copies
 * time, oid and pcode from the incoming counter pack, and counter names are registered once per
 * day on the ten-minute check.
 */
package valvadex.dbx.counter.task.tibero;

import java.sql.ResultSet;
import java.util.HashMap;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBCounterTask;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataPackSender;
import valvadex.dbx.data.DataTextAgent;
import valvadex.lang.H2;
import valvadex.lang.H3;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.pack.db.DbWaitClassPack;
import valvadex.lang.value.IntMapValue;
import valvadex.util.DateUtil;

public class TibWaitClass implements IDBCounterTask {
    static String sql = "select class,sum(time_waited) from v$system_event group by class";

    private static long last_check = 0;
    private static long last_date = 0;
    /**
     * Last cumulative time_waited per class name after prefix stripping; it is static, so all
     * instances share it, and init does not clear it.
     */
    private static HashMap<String, Long> waitClassMap = new HashMap<String, Long>();
    private static boolean debugbeginend = false;
    private static boolean debugdetail = false;
    private static boolean debugtiming = false;
    private static long timeElapse;
    private static int debugtimingperiod = 0;

    public TibWaitClass() {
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

    /**
     * Registers one counter name, plus its unit when the unit is not null.
     */
    public void sendCounter(int key, String name, String unit) {
        DataTextAgent.DB_COUNTER_NAME.add(key, name);
        if (unit != null) {
            DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
        }
    }

    public void init() {
        last_check = 0;
        last_date = 0;
    }

    /**
     * Empty; this task works only from DbRealCounterPack.
     */
    public void process(TagCountPack p) {

    }


    public void process(DbRealCounterPack p) {
        if (p.time - last_check > 10 * 60000) {
            last_check = p.time;
            // There is no offset here: the day number changes when DateUtil.now() crosses a
            // multiple of MILLIS_PER_DAY, and names are sent once per new day.
            long today = DateUtil.now() / DateUtil.MILLIS_PER_DAY;
            if (last_date != today) {
                last_date = today;
                DbWaitClassPack.send(new H3<Integer, String, String>() {
                    public void process(Integer key, String name, String unit) {
                        DataTextAgent.DB_COUNTER_NAME.add(key, name);
                        if (unit != null) {
                            DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
                        }
                    }
                });
            }
        }

        if (debugbeginend) {
            if (debugtiming) {
                // Values 1 to 20 pass; the 21st run turns off timing, begin/end and detail logging
                // together.
                if (debugtimingperiod > 0 && debugtimingperiod++ > 20) {
                    debugbeginend = false;
                    debugtiming = false;
                    debugdetail = false;
                } else {
                    timeElapse = System.currentTimeMillis();
                    Logger.printlnf("WA912", "TibWaitClass query begin");
                }
            } else {
                Logger.printlnf("WA912", "TibWaitClass query begin");
            }
        }

        final DbWaitClassPack waitClassPack = new DbWaitClassPack();
        waitClassPack.time = p.time;
        waitClassPack.oid = p.oid;
        waitClassPack.pcode = p.pcode;

        DaoProxy.read1(sql, new H2<String, ResultSet>() {
            public void process(String dummydbname, ResultSet rs) throws Exception {
                String waitClassName = rs.getString(1);
                // A name beginning with STAT_CLASS_ keeps only the part after the prefix, so map
                // keys and pack names use the short form.
                if (waitClassName.startsWith("STAT_CLASS_")) {
                    waitClassName = waitClassName.substring("STAT_CLASS_".length());
                }
                long value = rs.getLong(2);
                Long prevValue;
                long delta;

                prevValue = waitClassMap.get(waitClassName);
                // The IDLE class is neither reported nor stored in the map.
                if (!waitClassName.equals("IDLE")) {
                    IntMapValue row = new IntMapValue();
                    // Example: a previous 1200 and a current 1500 give 300. A current 900 gives 0
                    // and stores 900, so the next delta is measured from the lower value.
                    if (prevValue == null) {
                        delta = 0;
                    } else {
                        delta = value - prevValue.longValue();
                        if (delta < 0) delta = 0;
                    }
                    waitClassMap.put(waitClassName, value);

                    row.put(DbWaitClassPack.name, waitClassName);
                    row.put(DbWaitClassPack.value, delta);

                    if (debugdetail) Logger.sysout("WAIT CLASS: " + waitClassName + " : " + delta);
                    waitClassPack.add("", row);
                }
            }
        });

        DataPackSender.send(waitClassPack);

        if (debugbeginend) {
            if (debugtiming) {
                timeElapse = System.currentTimeMillis() - timeElapse;
            }
            Logger.printlnf("WA913", "TibWaitClass query end." + (debugtiming ? ("  elapse: " + timeElapse) : ""));
        }
    }

    @Override
    public void process(DbRealCounterPack p, TagCountPack[] tcList) {

    }
}
