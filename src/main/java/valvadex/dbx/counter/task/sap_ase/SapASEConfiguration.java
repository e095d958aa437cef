/*
 * Periodic task that sends SAP ASE server configuration values and the database name list as
 * tag-count packs. Callers run init, then call process with a millisecond timestamp; process does
 * real work at most once every two hours. The configuration shot is sent once per calendar day,
 * and the day of the last shot is kept in last_shot and persisted to a file. The constructor reads
 * that file back, so a restart on the same day does not resend. The database list is sent on every
 * third two-hour run and right after each daily configuration shot.
 */
package valvadex.dbx.counter.task.sap_ase;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.time.format.DateTimeFormatter;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.SystemX;
import valvadex.dbx.counter.IDBTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.data.DataPackSender;
import valvadex.dbx.data.DataTextAgent;
import valvadex.lang.H2;
import valvadex.lang.H3;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbSettingsPack;
import valvadex.lang.value.ListValue;

public class SapASEConfiguration implements IDBTask {
    /**
     * The marker comment inside each query is part of the SQL text sent to the server.
     */
    final static String sqlConfiguration = "select /* ValvaDex10C#1 */ name,value from master.dbo.sysconfigures";
    final static String sqlDatabase = "select /* ValvaDex10C#1 */ name,dbid from master.dbo.sysdatabases";
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private String fileLast;
    /**
     * Millisecond time of the last run that passed the two-hour gate; zero lets the first call
     * with a time of at least two hours run.
     */
    private long last_check = 0;
    /**
     * Time of the last daily configuration shot, restored from fileLast by the constructor.
     */
    private long last_shot = 0;
    /**
     * Counts two-hour runs modulo 3; the database list is sent only when it is zero.
     */
    private int dbname_timer = 0;
    /**
     * Kept as a field because the anonymous row handler cannot change a local variable.
     */
    private int dbnameCount;
    private String uptime = "";
    private long day;
    private long hour;
    private long minute;
    private long second;
    private long mssecond;

    private static boolean debugbeginend = false;
    private static long timeElapse;
    private static ListValue tc_nameLv = null;
    private static ListValue tc_valueLv = null;

    @Override
    public void init() {
        // With last_shot at zero its date formats near the epoch and never matches a current date,
        // so the next passing run sends the configuration.
        last_check = 0;
        last_shot = 0;
    }

    @Override
    public void process(long time) {
        // 2시간 마다
        if (time - last_check < 7200000L)
            return;
        // 7200000 ms is two hours, e.g. calls at 0, 3600000 and 7200000 give runs at 0 and 7200000
        // only.
        last_check = time;

        // Two-digit year, month and day in the default time zone, so the comparison below is one
        // shot per local calendar day.
        String dateCheck = String.format("%1$ty%1$tm%1$td", time);
        String dateLast = String.format("%1$ty%1$tm%1$td", last_shot);

        Logger.sysout("SapASEConfiguration date check : " + dateCheck + " , " + dateLast);

        if (!dateCheck.equals(dateLast)) {
            last_shot = time;

            // The callback stores each counter key's name, and its unit when not null, in the text
            // dictionaries.
            DbSettingsPack.send(new H3<Integer, String, String>() {
                @Override
                public void process(Integer key, String name, String unit) {
                    DataTextAgent.DB_COUNTER_NAME.add(key, name);
                    if (unit != null)
                        DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
                }
            });

            FileOutputStream fout = null;
            DataOutputStream dout = null;

            try {
                // last_shot is persisted before the configuration is read, so a failed query still
                // counts as the day's shot after a restart.
                fout = new FileOutputStream(fileLast);
                dout = new DataOutputStream(fout);

                dout.writeLong(last_shot);

            } catch (Exception ex) {
                Logger.printStackTrace(ex);
            } finally {
                try {
                    if (dout != null)
                        dout.close();
                    if (fout != null)
                        fout.close();
                } catch (IOException e) {
                    Logger.printStackTrace(e);
                }
            }

            DbSettingsPack settingsPack = new DbSettingsPack();
            settingsPack.time = time;

            Logger.sysout("MsConfiguration: " + time + "   last check: " + last_check);

            if (debugbeginend)
                timeElapse = System.currentTimeMillis();

            // Fresh lists for every shot; the row handler below appends one name and its integer
            // value per sysconfigures row.
            tc_nameLv = null;
            tc_valueLv = null;
            tc_nameLv = new ListValue();
            tc_valueLv = new ListValue();

            DaoProxy.read1(sqlConfiguration, new H2<String, ResultSet>() {
                @Override
                public void process(String dummydbname, ResultSet rs) throws Exception {
                    tc_nameLv.add(rs.getString(1));
                    tc_valueLv.add(rs.getInt(2));
                }
            });

            TagCountPack tc_configure = new TagCountPack();
            tc_configure.time = time;
            tc_configure.category = "db_sap_ase_parameter";
            tc_configure.putTag("_no_5m_hour_", "");
            tc_configure.putTag("oname", DbInfo.oname);
            tc_configure.put("name", tc_nameLv);
            tc_configure.put("value", tc_valueLv);

            DataPackSender.send(tc_configure);

            if (debugbeginend) {
                timeElapse = System.currentTimeMillis() - timeElapse;
                Logger.printlnf("WA913", "SapASE configuration end.  elapse: " + timeElapse);
            }

            // Forces the database list to be sent in this same run, after the new configuration.
            dbname_timer = 0;
        }

        // Trace: shot run sends with timer 0 and leaves 1; the next two runs skip and move it to
        // 2, then 3 which wraps to 0; the fourth run sends again.
        if (dbname_timer == 0) {
            dbnameCount = 0;
            ListValue dbnameLv = new ListValue();
            ListValue dbidLv = new ListValue();

            DaoProxy.read1(sqlDatabase, new H2<String, ResultSet>() {
                @Override
                public void process(String dummydbname, ResultSet rs) throws Exception {
                    String dbname = rs.getString(1);
                    dbnameLv.add(dbname);
                    int dbid = rs.getInt(2);
                    dbidLv.add(dbid);
                    Logger.printlnf("WA551", " ***** DBNamePack dbname: " + dbname);
                    dbnameCount++;
                }
            });
            // An empty result sends nothing, so a failed or empty query leaves the previous list
            // in place on the receiving side.
            if (dbnameCount > 0) {
                TagCountPack tc_dbname = new TagCountPack();
                tc_dbname.time = time;
                tc_dbname.category = "db_dbname";
                tc_dbname.putTag("_no_5m_hour_", "");
                tc_dbname.putTag("oname", DbInfo.oname);

                tc_dbname.put("name", dbnameLv);
                tc_dbname.put("dbid", dbidLv);

                DataPackSender.send(tc_dbname);
            }
        }
        dbname_timer++;
        if (dbname_timer == 3) {
            dbname_timer = 0;
        }
    }

    public SapASEConfiguration() {
        // Uses the valvadex.home property, or the working directory when it is not set.
        fileLast = SystemX.getProperty("valvadex.home", ".") + "/" + "SettingsLast.dat";

        FileInputStream fin = null;
        DataInputStream din = null;

        try {
            fin = new FileInputStream(fileLast);
            din = new DataInputStream(fin);

            last_shot = din.readLong();

        } catch (FileNotFoundException e) {
            Logger.sysout(fileLast + " created.");
        } catch (Exception ex) {
            Logger.printStackTrace(ex);
        } finally {
            try {
                if (din != null)
                    din.close();
                if (fin != null)
                    fin.close();
            } catch (IOException e) {
                Logger.printStackTrace(e);
            }
        }

        Logger.sysout("SapASEConfiguration load last time ( " + fileLast + " ) : " + last_shot);

        // Any of the three debug bits turns on elapsed-time logging around the configuration shot.
        if ((Configure.getInstance().debug & (Configure.debugBeginEnd | Configure.debugTiming | Configure.debugTimingLongTerm)) != 0) {
            debugbeginend = true;
        }
    }
}
