/*
 * Measures table size in MB per owner and table once a day at the configured hour and sends the
 * rows as a DbTablesPack; a table's size includes the segments of its indexes. process(long) acts
 * only when more than 30 minutes have passed since the last check. On those checks it registers
 * counter names during the first three checks after init and compares the local hour of day with
 * tables_hour. Each collection builds its SQL from the template, the optional system-owner filter
 * and the optional minimum size.
 */
package valvadex.dbx.counter.task.tibero;

import java.sql.ResultSet;
import java.util.Calendar;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBTask;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataPackSender;
import valvadex.dbx.data.DataTextAgent;
import valvadex.lang.H2;
import valvadex.lang.H3;
import valvadex.lang.pack.db.DbTablesPack;
import valvadex.lang.value.IntMapValue;

public class TibTables implements IDBTask{

    /**
     * Both %s slots take the same owner filter, which refers to alias s; both branches give
     * dba_segments that alias. Index segments are joined to dba_indexes so they are summed under
     * their table's name.
     */
    String sqlTables="SELECT owner,table_name,sum(bytes)/1024/1024 Mbytes\n"+
            "FROM\n"+
            "(SELECT segment_name table_name,owner,bytes\n"+
            "FROM dba_segments s\n"+
            "WHERE segment_type IN ('TABLE','TABLE PARTITION','TABLE SUBPARTITION')\n"+
            "%sUNION ALL\n"+
            "SELECT i.table_name,i.owner,s.bytes\n"+
            "FROM dba_indexes i,dba_segments s\n"+
            "WHERE s.segment_name=i.index_name\n"+
            "AND s.owner=i.owner\n"+
            "AND s.segment_type IN ('INDEX','INDEX PARTITION','INDEX SUBPARTITION')\n"+
            "%s) A\n"+
            "GROUP BY owner,table_name";

    String sqlWhereNotSys="and s.owner not in ('SYS','OUTLN','SYSGIS','SYSCAT')\n";
    /**
     * Appended after GROUP BY; tables_min_size 100 yields HAVING SUM(bytes)/1024/1024>100, keeping
     * only tables above 100 MB.
     */
    String sqlMinSize="\nHAVING SUM(bytes)/1024/1024>%d";

    private static long last_check = 0;
    private static int first = 0;
    private static int tables_hour=5;
    /**
     * 25 is not a valid hour, so after init the first check that falls in the tables_hour hour
     * always collects.
     */
    private static int last_hour=25;
    private static int tableCount;

    private static boolean debugbeginend = false;
    private static boolean debugtiming = false;
    private static long timeElapse;
    private static int debugtimingperiod = 0;

    public TibTables(){
        Configure conf=Configure.getInstance();
        if ((conf.debug & Configure.debugBeginEnd) != 0) {
            debugbeginend = true;
        }
        if ((conf.debug & (Configure.debugTiming | Configure.debugTimingLongTerm)) != 0) {
            debugbeginend = true;
            debugtiming = true;
        } else if ((conf.debug & Configure.debugTiming1Min) != 0) {
            debugbeginend = true;
            debugtiming = true;
            debugtimingperiod = 1;
        }
    }

    public void init(){
        last_check = 0;
        last_hour=25;
        first = 0;
    }

    public void process(long time){
        if (time - last_check > 30*60000) {
            last_check = time;
            // first is reset only by init, not by day, so names are registered on just the first
            // three checks.
            if (first < 3) {
                first++;
                DbTablesPack.send(new H3<Integer, String, String>() {
                    public void process(Integer key, String name, String unit) {
                        DataTextAgent.DB_COUNTER_NAME.add(key, name);
                        if (unit != null) {
                            DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
                        }
                    }
                });
            }

            Configure conf = Configure.getInstance();
            tables_hour = conf.tables_hour;
            // Calendar.getInstance uses the default time zone. Checks are 30 minutes apart, so one
            // hour can see two of them; last_hour blocks the second. With tables_hour 5, a check
            // at 5:10 collects and one at 5:40 does not.
            int hour_now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            if (hour_now == tables_hour && hour_now != last_hour) {
                final DbTablesPack tblPack = new DbTablesPack();
                tblPack.time = time;

                //table size query
                String sql="";
                if(Configure.getInstance().tables_exclude_sys)
                    sql=String.format(sqlTables,sqlWhereNotSys,sqlWhereNotSys);
                else
                    sql=String.format(sqlTables,"","");

                if(conf.tables_min_size>0){
                    sql+=String.format(sqlMinSize,conf.tables_min_size);
                }

                Logger.sysout("tib tables sql: "+sql);

                if (debugbeginend) {
                    if (debugtiming) {
                        // The limit here is 7: values 1 to 7 pass, so 7 runs are timed before
                        // logging turns off.
                        if (debugtimingperiod > 0 && debugtimingperiod++ > 7) {
                            debugbeginend = false;
                            debugtiming = false;
                        } else {
                            timeElapse = System.currentTimeMillis();
                            Logger.printlnf("WA559", "Tib Table info begin");
                        }
                    } else {
                        Logger.printlnf("WA559", "Tib Table info begin");
                    }
                }

                tableCount = 0;
                DaoProxy.read1(sql, new H2<String, ResultSet>() {
                    @Override
                    public void process(String dummydbname, ResultSet rs) throws Exception {
                        IntMapValue row = new IntMapValue();

                        // Columns are read by position: owner, table name, then MB.
                        String owner=rs.getString(1);
                        String table=rs.getString(2);
                        int mb=rs.getInt(3);
                        row.put(DbTablesPack.owner, owner);
                        row.put(DbTablesPack.table, table);
                        row.put(DbTablesPack.mb, mb);
                        tblPack.add("", row);

                        // The count is incremented before the test, so only the first nine rows
                        // are echoed.
                        tableCount++;
                        if(tableCount<10)
                            Logger.sysout(" ###### Tables: "+owner+"."+table+" , "+mb);
                    }
                });

                if (debugbeginend) {
                    if (debugtiming) {
                        timeElapse = System.currentTimeMillis() - timeElapse;
                    }
                    Logger.printlnf("WA559", "Tib Table info. count: " + tableCount + (debugtiming ? ("  elapse: " + timeElapse) : ""));
                }

                DataPackSender.send(tblPack);
            }

            // Updated on every 30-minute check, not only after a collection, so that leaving the
            // hour re-arms the next day's run.
            last_hour = hour_now;
        }
    }

}
