/*
 * Collects host CPU and memory usage for a SQL Server database on each counter tick and writes it
 * into a DbRealCounterPack, and in one overload also into a TagCountPack. The constructor reads
 * the configuration once and picks one of three sources: OLE automation calls to WMI raw
 * performance counters, the sys.dm_os_sys_info and sys.dm_os_sys_memory views, or the Azure
 * sys.dm_db_resource_stats view. Each process call first runs a check, at most every ten minutes
 * and acting once per day, that registers counter names and reads CPU count and total memory, then
 * queries the chosen source. Raw counter values are kept in static fields between calls, so each
 * percentage comes from the difference to the previous call, and every instance shares that state.
 */
package valvadex.dbx.counter.task.mssql;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.counter.IDBCounterTask;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.dbx.dao.Stop;
import valvadex.dbx.data.DataTextAgent;
import valvadex.lang.H2;
import valvadex.lang.H3;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.pack.db.DbRealCounterPack;
import valvadex.lang.value.IntMapValue;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;

/**
 * Most of the state is static, so several instances read and advance the same previous-sample
 * values; only the Azure column metadata and firstLoad belong to an instance.
 */
public class MsOSStat implements IDBCounterTask {

	/**
	 * One batch that creates a WMI locator through sp_OACreate, reads the _Total processor raw
	 * counters and the memory AvailableBytes, then returns one row of five columns in the order
	 * the OA callbacks read them: timestamp in 100 ns units, processor time, privileged time, user
	 * time, available bytes.
	 */
	static String sqlStat = "DECLARE @SWbemLocator INT;\n"
			+ "DECLARE @SWbemServices INT;\n"
			+ "EXEC sp_OACreate 'WbemScripting.SWbemLocator',@SWbemLocator OUTPUT\n"
			+ "EXEC sp_OAMethod @SWbemLocator,'ConnectServer',@SWbemServices OUTPUT,'.','root\\CIMV2'\n"
			+ "declare @SWBemObjectSet INT;\n"
			+ "declare @SWBemObject INT;\n"
			+ "EXEC sp_OAMethod @SWbemServices,'ExecQuery',@SWbemObjectSet OUTPUT,'SELECT * FROM Win32_PerfRawData_PerfOS_Processor WHERE Name=''_Total'''\n"
			+ "EXEC sp_OAMethod @SWbemObjectSet,'Item',@SWbemObject OUTPUT,'Win32_PerfRawData_PerfOS_Processor.Name=''_Total'''\n"
			+ "declare @Timestamp decimal;\n" + "declare @ProcessorTime decimal(27);\n"
			+ "declare @PrivilegedTime decimal(27);\n" + "declare @UserTime decimal(27);\n"
			+ "EXEC sp_OAGetProperty @SWbemObject,'Timestamp_Sys100NS',@Timestamp OUTPUT;\n"
			+ "exec sp_OAGetProperty @SWBemObject,'PercentProcessorTime',@ProcessorTime OUTPUT;\n"
			+ "EXEC sp_OAGetProperty @SWbemObject,'PercentPrivilegedTime',@PrivilegedTime OUTPUT;\n"
			+ "EXEC sp_OAGetProperty @SWbemObject,'PercentUserTime',@UserTime OUTPUT;\n"
			+ "EXEC sp_OADestroy @SWbemObject; SET @SWbemObject = NULL\n"
			+ "EXEC sp_OADestroy @SWbemObjectSet; SET @SWbemObjectSet = NULL\n"
			+ "EXEC sp_OAMethod @SWbemServices,'ExecQuery',@SWbemObjectSet OUTPUT,'SELECT * FROM Win32_PerfRawData_PerfOS_Memory'\n"
			+ "EXEC sp_OAMethod @SWbemObjectSet,'Item',@SWbemObject OUTPUT,'Win32_PerfRawData_PerfOS_Memory=@'\n"
			+ "declare @AvailableMemory decimal;\n"
			+ "EXEC sp_OAGetProperty @SWbemObject,'AvailableBytes',@AvailableMemory OUTPUT\n"
			+ "select @Timestamp,@ProcessorTime,@PrivilegedTime,@UserTime,@AvailableMemory";

	/**
	 * Both total-memory queries return the CPU count and total memory in KB, so
	 * physicalMemoryTotal has the same unit whichever is chosen by MsInfo.versionMajor.
	 */
	static String sqlTotalMemory = "select cpu_count,physical_memory_kb from sys.dm_os_sys_info";
	static String sqlTotalMemory_1 = "select cpu_count,physical_memory_in_bytes/1024 from sys.dm_os_sys_info";// versionMajor 10 이하
	/**
	 * Ticks and the process kernel and user times are all in milliseconds, which lets the DMV
	 * branch divide one delta by the other directly.
	 */
	static String sqlStatCpu = "select ms_ticks,process_kernel_time_ms,process_user_time_ms,max_workers_count from sys.dm_os_sys_info";
	static String sqlStatMem = "select available_physical_memory_kb from sys.dm_os_sys_memory";
	/**
	 * Used only when useOAJm is 2: the full view for new rows, the top row for advancing lastDate,
	 * and the latest end_time as the starting mark.
	 */
	static String sqlAzure = "select * from sys.dm_db_resource_stats";
	static String sqlAzureTop = "select top 1 * from sys.dm_db_resource_stats";
	static String sqlAzureLast = "select max(end_time) from sys.dm_db_resource_stats";


	static String sql = null;
	static String[] currentValueIndex = { "User Connections", "Buffer cache hit ratio" };

	/**
	 * The constructor fills this with the hash of each name in currentValueIndex mapped to 1.
	 */
	static IntMapValue statCurrMap = new IntMapValue();
	static IntMapValue prevStatValue = new IntMapValue();

	/**
	 * last_check holds the pack time of the last ten-minute check, last_date the day number
	 * (milliseconds divided by 86400000) of the last daily registration.
	 */
	private static long last_check = 0;
	private static long last_date = 0;
	
	/**
	 * Previous WMI raw values; prevTime also gates the total-memory read, which only happens while
	 * it is still 0.
	 */
	private static long prevTime = 0;
	private static long prevProc = 0;
	private static long prevPriv = 0;

	/**
	 * Previous DMV values; prevUser is written by both the DMV and the OA branch.
	 */
	private static long prevTick = 0;
	private static long prevKernel = 0;
	private static long prevUser = 0;
	
	/**
	 * Starts at 1 so the memory percentage has a nonzero divisor before the total has been read.
	 */
	private static long physicalMemoryTotal = 1;
	private static long availableMemory = 0;
	/**
	 * Kept at least 1 because every DMV CPU percentage is divided by it.
	 */
	private static int cpuCount = 1;
	private static float processorUsage = 0;
	private static float sysUsage = 0;
	private static float userUsage = 0;
	private static float memUsage = 0;
	private static boolean azureJm = false;
	/**
	 * useOA and useOAJm together select the source: OA when useOA is true or useOAJm is 1, Azure
	 * when useOAJm is 2, the DMV views otherwise.
	 */
	private static boolean useOA = false;
	private static int useOAJm = 0;
	/**
	 * Per instance, so each new instance reads the Azure starting mark and column metadata again.
	 */
	boolean firstLoad = true;

	private static boolean debugbeginend = false;
	private static boolean debugtiming = false;
	private static long timeElapse;
	/**
	 * Set to 1 for the one-minute timing mode and counted up by process until timing logs switch
	 * themselves off.
	 */
	private static int debugtimingperiod = 0;
	
	/**
	 * Latest Azure averages, overwritten by each row read, so after a query they hold the last
	 * row's values.
	 */
	private static float avg_cpu_percent = 0;
	private static float avg_memory_usage_percent = 0;

	String lastDate;
	String end_time;
	int nColumnCnt = 0;
	/**
	 * Parallel arrays indexed by zero-based column position of the Azure view: column-name hash,
	 * JDBC type, and, in the two-argument overload, the column name.
	 */
	int[] name_hash = null;
	int[] column_type = null;
	String[] name = null;
	
	int idx_avg_cpu_percent = 0;
	int idx_avg_memory_usage_percent = 0;

	/**
	 * Registers one counter name and, when a unit is given, its unit under the same key.
	 */
	public void sendCounter(int key, String name, String unit) {
		DataTextAgent.DB_COUNTER_NAME.add(key, name);
		if (unit != null) {
			DataTextAgent.DB_COUNTER_UNIT.add(key, unit);
		}
	}

	public MsOSStat() {
		// Marks each name listed in currentValueIndex by its hash in statCurrMap.
		for (int i = 0; i < currentValueIndex.length; i++) {
			int currHash = HashUtil.hash(currentValueIndex[i]);
			statCurrMap.put(currHash, 1);
		}

		Configure conf = Configure.getInstance();

		if ((conf.debug & Configure.debugBeginEnd) != 0) {
			debugbeginend = true;
		}
		// Either timing flag also turns on begin/end logging; the one-minute variant additionally
		// starts the period counter so logging stops later.
		if ((conf.debug & Configure.debugTiming) != 0) {
			debugbeginend = true;
			debugtiming = true;
		} else if ((conf.debug & Configure.debugTiming1Min) != 0) {
			debugbeginend = true;
			debugtiming = true;
			debugtimingperiod = 1;
		}

		if ("azure".equals(conf.getValue("jm",""))) {
			azureJm = true;
		}

		// use_oa of 1 forces the OA source and 0 disables it; any other value enables OA only for
		// versionMajor 10 or lower.
		if (conf.use_oa == 1) {
			useOA = true;
		}
		else if (conf.use_oa == 0) {
			useOA = false;
		}
		else if (conf.use_oa == 0) {
			useOA = false;
		}
		else {
			if (MsInfo.versionMajor <= 10) {
				useOA = true;
			} 
		}

		// With "jmkim" set to "on", useOAJm follows use_oa; for other use_oa values it becomes 2
		// only for an Azure database on version above 10, stays 0 for other databases on newer
		// versions, and becomes 1 on older versions. With "jmkim" off it stays 0 and useOA alone
		// decides.
		String strJm = Configure.getInstance().getValue("jmkim", "off");
		if ("on".equals(strJm)) {
			if (conf.use_oa == 0) {
				useOAJm = 0;
			} else if (conf.use_oa == 1) {
				useOAJm = 1;
			} else {
				if (MsInfo.versionMajor > 10) {
					if (DbInfo.dbLoc == DbInfo.DB_AZURE) {
						useOAJm = 2;
					}
				} else {
					useOAJm = 1;
				}
			}
		}
	 
	}

	/**
	 * Clearing both marks makes the next process call rerun the daily registration block at once.
	 */
	@Override
	public void init() {
		last_check = 0;
		last_date = 0;
	}

	/**
	 * Tag-only packs carry nothing this task reads, so they are ignored.
	 */
	@Override
	public void process(TagCountPack p) {
	}

	/**
	 * Runs once per tick: daily setup, one source query, then the percentages are put into the
	 * pack under the standard counter keys.
	 */
	@Override
	public void process(DbRealCounterPack p) {

		// At most every 600000 ms (ten minutes) the day number is checked; only a new day
		// registers counters again, e.g. two checks ten minutes apart within the same day skip the
		// block.
		if ((p.time - last_check) > 600000) {
			last_check = p.time;

			long today = DateUtil.now() / 86400000L;
			if (last_date != today) {
				last_date = today;

				if (prevTime == 0) {
					DaoProxy.read1(MsInfo.versionMajor > 10 ? sqlTotalMemory: sqlTotalMemory_1, new H2<String, ResultSet>() {

						@Override
						public void process(String dummydbname, ResultSet rs) throws Exception {
							cpuCount = rs.getInt(1);
							physicalMemoryTotal = rs.getLong(2);
							Logger.sysout("CPU count: " + cpuCount + "  Total memory : " + physicalMemoryTotal / 1024 + " Mb");
							// The clamp runs after logging, so the log can show 0 while later
							// divisions use 1.
							if (cpuCount <= 0) cpuCount = 1;
						}
					});
				}

				// Registers the name and unit of every counter defined by DbRealCounterPack.Mssql.
				DbRealCounterPack.Mssql.send(new H3<Integer, String, String>() {

					@Override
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
				// With debugtimingperiod starting at 1, it is counted up on each call and the test
				// first passes when it reaches 21, so exactly 20 calls are timed before both flags
				// are cleared; when it is 0 the && stops the increment and timing never ends.
				if (debugtimingperiod > 0 && debugtimingperiod++ > 20) {
					debugbeginend = false;
					debugtiming = false;
				}
				else {
					timeElapse = System.currentTimeMillis();
					Logger.printlnf("WA902", "MsOSStat query begin");
				}
			}
			else {
				Logger.printlnf("WA902", "MsOSStat query begin");
			}
		}

		// Enters here for the Azure or DMV source; only useOA true or useOAJm 1 take the OA branch
		// below.
		if (useOA == false && useOAJm != 1) {
			if (useOA == false && useOAJm != 0) {
				
				if (useOAJm == 2 ) {
					
					// The first Azure call reads the latest end_time as lastDate, then runs the
					// view query only to record column positions, hashes and types from its
					// metadata; Stop.inst is thrown from the first row since no values are needed.
					if (firstLoad) {
						firstLoad = false;
						DaoProxy.read1(sqlAzureLast, new H2<String, ResultSet>() {
							public void process(String dummydbname, ResultSet rs) throws Exception {
								lastDate = rs.getString(1);
							}
						});
						
						String sqlAzureCpu = sqlAzure + " where end_time > '" + lastDate + "'";
						DaoProxy.read1(sqlAzureCpu, new H2<String, ResultSet>() {
							public void process(String dummydbname, ResultSet rs) throws Exception {
								ResultSetMetaData md = rs.getMetaData();
								nColumnCnt = md.getColumnCount();
								if(name_hash == null)
									name_hash = new int[nColumnCnt];
								if(column_type == null)
									column_type = new int[nColumnCnt];
								
								for (int i = 0; i < nColumnCnt; i++) {
									String columnName = md.getColumnName(i+1);
									name_hash[i] = HashUtil.hash(columnName);
									column_type[i] = md.getColumnType(i+1);
									if(columnName.equals("avg_cpu_percent")) 
										idx_avg_cpu_percent = i;
									if(columnName.equals("avg_memory_usage_percent")) 
										idx_avg_memory_usage_percent = i;
								}
								throw Stop.inst;
							}
						});
					}
					
					// The query text is built from lastDate before the top-row read can advance
					// it, so it selects rows newer than the previous mark.
					String sqlAzureCpu = sqlAzure + " where end_time > '" + lastDate + "'";
					DaoProxy.read1(sqlAzureTop, new H2<String, ResultSet>() {

						@Override
						public void process(String dummydbname, ResultSet rs) throws Exception {
							end_time = rs.getString(1);
							// end_time strings are compared lexicographically, and lastDate only
							// moves forward.
							if (lastDate.compareTo(end_time) < 0) {
								lastDate = end_time;
							}
						}
					});
					
					DaoProxy.read1(sqlAzureCpu, new H2<String, ResultSet>() {
						public void process(String dummydbname, ResultSet rs) throws Exception {
							// Starts at column index 1, so the first column of the view is never
							// put; only DECIMAL and INTEGER columns are put, keyed by the hash of
							// their column name.
							for (int i = 1; i < nColumnCnt; i++) {
								if(column_type[i] == Types.DECIMAL) {
									p.put("",name_hash[i], rs.getFloat(i+1));
									Logger.sysout("==============" + name_hash[i] + " : " + rs.getFloat(i + 1));
								} else if(column_type[i] == Types.INTEGER) {
									p.put("",name_hash[i], rs.getInt(i+1));
									Logger.sysout("==============" + name_hash[i] + " : " + rs.getInt(i + 1));
								}
								if(i == idx_avg_cpu_percent) avg_cpu_percent = rs.getFloat(i+1);
								if(i == idx_avg_memory_usage_percent) avg_memory_usage_percent = rs.getFloat(i+1);
							}
						}
					});
				}
			} 
			else {
				// DMV source: CPU is the kernel plus user time consumed between calls, divided by
				// elapsed ticks and by CPU count. Example: deltaTick 60000, deltaKernel 12000,
				// deltaUser 36000, cpuCount 4 gives processor 20 %, sys 5 %, user 15 %. On the
				// first call the previous values are 0, so the deltas cover everything since the
				// counters started.
				DaoProxy.read1(sqlStatCpu, new H2<String, ResultSet>() {

					@Override
					public void process(String dummydbname, ResultSet rs) throws Exception {

						long timeTick = rs.getLong(1);
						long kernelTime = rs.getLong(2);
						long userTime = rs.getLong(3);
						
						long deltaTick = timeTick - prevTick;
						long deltaKernel = kernelTime - prevKernel;
						long deltaUser = userTime - prevUser;

						processorUsage = (float) ((deltaKernel + deltaUser) * 100.0 / deltaTick / cpuCount);
						sysUsage = (float) (deltaKernel * 100.0 / deltaTick / cpuCount);
						userUsage = (float) (deltaUser * 100.0 / deltaTick / cpuCount);

						prevTick = timeTick;
						prevKernel = kernelTime;
						prevUser = userTime;
						
					}
				});
				
				// Both values are in KB, e.g. total 16000000 and available 4000000 gives 75 %
				// used.
				DaoProxy.read1(sqlStatMem, new H2<String, ResultSet>() {

					@Override
					public void process(String dummydbname, ResultSet rs) throws Exception {

						availableMemory = rs.getLong(1);
						memUsage = (physicalMemoryTotal - availableMemory) * 100.0f/ physicalMemoryTotal;
					}
				});
			}
		} else {
			// OA source: the processor-time delta is treated as idle time, so busy time is the
			// elapsed delta minus it. Example: deltaTime 600000000 and deltaProc 450000000 give 25
			// %.
			DaoProxy.read1(sqlStat, new H2<String, ResultSet>() {

				@Override
				public void process(String dummydbname, ResultSet rs) throws Exception {

					long timeStamp = rs.getLong(1);
					long processorTime = rs.getLong(2);
					long privilegedTime = rs.getLong(3);
					long userTime = rs.getLong(4);
					availableMemory = rs.getLong(5);

					long deltaTime = timeStamp - prevTime;
					long deltaProc = processorTime - prevProc;
					long deltaPriv = privilegedTime - prevPriv;
					long deltaUser = userTime - prevUser;
					
					if (debugbeginend) {
						Logger.sysout("dtime: " + deltaTime + "  dproc time: " + deltaProc + " ("
								+  (deltaTime - deltaProc) + ")  dpriv time: "+ deltaPriv + "  user time: "+ deltaUser);
					}
					
					processorUsage = (float) ((deltaTime - deltaProc) * 100.0 / deltaTime);
					sysUsage = (float) ((deltaPriv) * 100.0 / deltaTime);
					userUsage = (float) ((deltaUser) * 100.0 / deltaTime);
					

					prevTime = timeStamp;
					prevProc = processorTime;
					prevPriv = privilegedTime;
					prevUser = userTime;
					
					// AvailableBytes is divided by 1024 to match the KB total; e.g. total 8388608
					// KB and 2147483648 available bytes (2097152 KB) give 75 %.
					memUsage = (physicalMemoryTotal - availableMemory / 1024)  * 100.0f / physicalMemoryTotal;
				}
			});
		}

		// The Azure view supplies only CPU and memory averages, so the sys and user CPU keys are
		// not put for that source.
		if (useOAJm == 2) {
			p.put("",DbRealCounterPack.cpu, avg_cpu_percent);
			p.put("",DbRealCounterPack.memory_usage, avg_memory_usage_percent);
		} 
		else {
			p.put("",DbRealCounterPack.cpu, processorUsage);
			p.put("",DbRealCounterPack.sys_cpu, sysUsage);
			p.put("",DbRealCounterPack.user_cpu, userUsage);
			p.put("",DbRealCounterPack.memory_usage, memUsage);
		}
		
		// The log divides available memory by 1024 only when useOA is true, to show KB for the OA
		// byte value.
		if (debugbeginend) {
			if (debugtiming) {
				timeElapse = System.currentTimeMillis() - timeElapse;
			}
			Logger.printlnf("WA903", "MsOSStat query end : Processor: " + processorUsage + " % ,  sys: "+sysUsage
					+ " %  , user: "+userUsage + " % ,  Mem: " + memUsage + " % (" +  (useOA ? availableMemory / 1024: availableMemory )+ "/"  + physicalMemoryTotal + ")"
					+ (debugtiming ? "  elapse: " +  timeElapse : ""));
		}
	}

	/**
	 * Same flow as the single-pack overload, but every value put into the pack is also added to
	 * the first TagCountPack by a readable name, and the Azure metadata also records column names
	 * for those tags.
	 */
	@Override
	public void process(DbRealCounterPack p, TagCountPack[] tcList) {
		if ((p.time - last_check) > 600000) {
			last_check = p.time;

			long today = DateUtil.now() / 86400000L;
			if (last_date != today) {
				last_date = today;

				if (prevTime == 0) {
					DaoProxy.read1(MsInfo.versionMajor > 10 ? sqlTotalMemory: sqlTotalMemory_1, new H2<String, ResultSet>() {

						@Override
						public void process(String dummydbname, ResultSet rs) throws Exception {
							cpuCount = rs.getInt(1);
							physicalMemoryTotal = rs.getLong(2);
							Logger.sysout("CPU count: " + cpuCount + "  Total memory : " + physicalMemoryTotal / 1024 + " Mb");
							if (cpuCount <= 0) cpuCount = 1;
						}
					});
				}

				DbRealCounterPack.Mssql.send(new H3<Integer, String, String>() {

					@Override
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
				if (debugtimingperiod > 0 && debugtimingperiod++ > 20) {
					debugbeginend = false;
					debugtiming = false;
				}
				else {
					timeElapse = System.currentTimeMillis();
					Logger.printlnf("WA902", "MsOSStat query begin");
				}
			}
			else {
				Logger.printlnf("WA902", "MsOSStat query begin");
			}
		}

		if (useOA == false && useOAJm != 1) {
			if (useOA == false && useOAJm != 0) {
				
				if (useOAJm == 2 ) {
					
					if (firstLoad) {
						firstLoad = false;
						DaoProxy.read1(sqlAzureLast, new H2<String, ResultSet>() {
							public void process(String dummydbname, ResultSet rs) throws Exception {
								lastDate = rs.getString(1);
							}
						});
						
						String sqlAzureCpu = sqlAzure + " where end_time > '" + lastDate + "'";
						DaoProxy.read1(sqlAzureCpu, new H2<String, ResultSet>() {
							public void process(String dummydbname, ResultSet rs) throws Exception {
								ResultSetMetaData md = rs.getMetaData();
								nColumnCnt = md.getColumnCount();
								if(name_hash == null) {
									name_hash = new int[nColumnCnt];
									name = new String[nColumnCnt];
								}
								if(column_type == null)
									column_type = new int[nColumnCnt];
								
								for (int i = 0; i < nColumnCnt; i++) {
									String columnName = md.getColumnName(i+1);
									name_hash[i] = HashUtil.hash(columnName);
									name[i] = columnName;
									column_type[i] = md.getColumnType(i+1);
									if(columnName.equals("avg_cpu_percent")) 
										idx_avg_cpu_percent = i;
									if(columnName.equals("avg_memory_usage_percent")) 
										idx_avg_memory_usage_percent = i;
								}
								throw Stop.inst;
							}
						});
					}
					
					String sqlAzureCpu = sqlAzure + " where end_time > '" + lastDate + "'";
					DaoProxy.read1(sqlAzureTop, new H2<String, ResultSet>() {

						@Override
						public void process(String dummydbname, ResultSet rs) throws Exception {
							end_time = rs.getString(1);
							if (lastDate.compareTo(end_time) < 0) {
								lastDate = end_time;
							}
						}
					});
					
					DaoProxy.read1(sqlAzureCpu, new H2<String, ResultSet>() {
						public void process(String dummydbname, ResultSet rs) throws Exception {
							for (int i = 1; i < nColumnCnt; i++) {
								if(column_type[i] == Types.DECIMAL) {
									float value = rs.getFloat(i + 1); 
									p.put("" ,name_hash[i], value);
									// Tags use the raw column name while the pack uses its hash.
									tcList[0].add(name[i], value);
									Logger.sysout("==============" + name_hash[i] + " : " + rs.getFloat(i+1));
								} else if(column_type[i] == Types.INTEGER) {
									int value = rs.getInt(i + 1);
									p.put("" ,name_hash[i], value);
									tcList[0].add(name[i], value);
									Logger.sysout("==============" + name_hash[i] + " : " + rs.getInt(i+1));
								}
								
								// These averages are taken from each row regardless of column
								// type, so they reflect the last row returned.
								if(i == idx_avg_cpu_percent) avg_cpu_percent = rs.getFloat(i+1);
								if(i == idx_avg_memory_usage_percent) avg_memory_usage_percent = rs.getFloat(i+1);
							}
						}
					});
				}
			} 
			else {
				DaoProxy.read1(sqlStatCpu, new H2<String, ResultSet>() {

					@Override
					public void process(String dummydbname, ResultSet rs) throws Exception {

						long timeTick = rs.getLong(1);
						long kernelTime = rs.getLong(2);
						long userTime = rs.getLong(3);
						
						// Same tick-based arithmetic as the single-pack overload; the two branches
						// must stay in step because they share prevTick, prevKernel and prevUser.
						long deltaTick = timeTick - prevTick;
						long deltaKernel = kernelTime - prevKernel;
						long deltaUser = userTime - prevUser;

						processorUsage = (float) ((deltaKernel + deltaUser) * 100.0 / deltaTick / cpuCount);
						sysUsage = (float) (deltaKernel * 100.0 / deltaTick / cpuCount);
						userUsage = (float) (deltaUser * 100.0 / deltaTick / cpuCount);

						prevTick = timeTick;
						prevKernel = kernelTime;
						prevUser = userTime;
						
					}
				});
				
				DaoProxy.read1(sqlStatMem, new H2<String, ResultSet>() {

					@Override
					public void process(String dummydbname, ResultSet rs) throws Exception {

						availableMemory = rs.getLong(1);
						// physicalMemoryTotal and the available value are both KB here, unlike the
						// OA branch below.
						memUsage = (physicalMemoryTotal - availableMemory) * 100.0f/ physicalMemoryTotal;
					}
				});
			}
		} else {
			DaoProxy.read1(sqlStat, new H2<String, ResultSet>() {

				@Override
				public void process(String dummydbname, ResultSet rs) throws Exception {

					long timeStamp = rs.getLong(1);
					long processorTime = rs.getLong(2);
					long privilegedTime = rs.getLong(3);
					long userTime = rs.getLong(4);
					availableMemory = rs.getLong(5);

					long deltaTime = timeStamp - prevTime;
					long deltaProc = processorTime - prevProc;
					long deltaPriv = privilegedTime - prevPriv;
					long deltaUser = userTime - prevUser;
					
					if (debugbeginend) {
						Logger.sysout("dtime: " + deltaTime + "  dproc time: " + deltaProc + " ("
								+  (deltaTime - deltaProc) + ")  dpriv time: "+ deltaPriv + "  user time: "+ deltaUser);
					}
					
					processorUsage = (float) ((deltaTime - deltaProc) * 100.0 / deltaTime);
					sysUsage = (float) ((deltaPriv) * 100.0 / deltaTime);
					userUsage = (float) ((deltaUser) * 100.0 / deltaTime);
					

					prevTime = timeStamp;
					prevProc = processorTime;
					prevPriv = privilegedTime;
					prevUser = userTime;
					
					// Converts bytes to KB before subtracting, as in the single-pack overload.
					memUsage = (physicalMemoryTotal - availableMemory / 1024)  * 100.0f / physicalMemoryTotal;
				}
			});
		}

		if (useOAJm == 2) {
			p.put("",DbRealCounterPack.cpu, avg_cpu_percent);
			p.put("",DbRealCounterPack.memory_usage, avg_memory_usage_percent);
			// Tag names "cpu" and "memory" are shared by the Azure and non-Azure cases, so both
			// sources feed the same tags.
			tcList[0].add("cpu", avg_cpu_percent);
			tcList[0].add("memory", avg_memory_usage_percent);
		} 
		else {
			p.put("",DbRealCounterPack.cpu, processorUsage);
			p.put("",DbRealCounterPack.sys_cpu, sysUsage);
			p.put("",DbRealCounterPack.user_cpu, userUsage);
			p.put("",DbRealCounterPack.memory_usage, memUsage);
			// Adds the four non-Azure values to the first TagCountPack under fixed tag names, next
			// to the pack keys put just above.
			tcList[0].add("cpu", processorUsage);
			tcList[0].add("sys cpu", sysUsage);
			tcList[0].add("user cpu", userUsage);
			tcList[0].add("memory", memUsage);
		}
		
		// Timing is measured from the begin mark set earlier in this call, so elapse covers the
		// setup, the source query and the puts.
		if (debugbeginend) {
			if (debugtiming) {
				timeElapse = System.currentTimeMillis() - timeElapse;
			}
			Logger.printlnf("WA903", "MsOSStat query end : Processor: " + processorUsage + " % ,  sys: "+sysUsage
					+ " %  , user: "+userUsage + " % ,  Mem: " + memUsage + " % (" +  (useOA ? availableMemory / 1024: availableMemory )+ "/"  + physicalMemoryTotal + ")"
					+ (debugtiming ? "  elapse: " +  timeElapse : ""));
		}
	}
}
