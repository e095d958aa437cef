/*
 * Reads Tibero server metadata once at startup into static fields that other counter tasks read.
 * It loads the version rows and the instance name and number. Then, by major version, it loads
 * either the licensee and CPU core count (6 and up) or the stat numbers of eight block-read
 * statistics (below 6). Init must run before those fields are used, because until then they hold
 * defaults such as version 0, instanceNumber 1 and a null statDefault. Each query goes through
 * DaoProxy.read1 with a per-row callback, and the code after each call reads the fields its
 * callback set.
 */
package valvadex.dbx.counter.task.tibero;

import java.sql.ResultSet;

import valvadex.dbx.Logger;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.lang.H2;

public class TibInfo extends DbInfo
{
	
	public TibInfo() {
		Logger.sysout("TibInfo construct");
	}

	/**
	 * Init joins statDefault6 or statDefault5 with statDefault1, whose leading comma keeps the
	 * joined string one comma-separated list.
	 */
	static String statDefault5 = "block disk read,multi block disk read - blocks,consistent block gets,consistent multi gets - blocks,block gets (CRX),block gets (CRX for uhdrblk) ,current block gets,current block gets - no wait";
	static String statDefault6 = "physical reads,logical reads";
	static String statDefault1 = ",parse count (total),parse count (hard),execute count,DB CPU,DB CPU time,the number of user commits performed,sorts (memory),dbwr write - OS,block updates";
	public static String statDefault;
	public static String eventDefault = "WE_SEQ_WRITEBACK,WE_SEQ_FREESLOT,WE_SEQ_NEXTVAL,WE_BUF_WAIT,WE_BUF_WRITE,WE_BUF_FREE,WE_MBR_WAIT,WE_SEQ_FLUSH,WE_WTHR_READY,WE_LGWR_ARCHIVE,WE_LGWR_LNW,WE_LOG_FLUSH,WE_LOG_FLUSH_SPACE,WE_LOG_FLUSH_REQ,WE_CKPT_WAIT,WE_PROC_DOWN,WE_WTHR_START,WE_WTHR_MSG,WE_ACF_SCVR,WE_ACF_AST,WE_WLOCK_TX,WE_WLOCK_DML";
	
	static String sqlVersion = "select name,value from v$version";
	static String sqlInstance = "select version,instance_name,instance_number from v$instance";
	static String sqlCpuCount = "select value from v$osstat2 where stat_name='NUM_CPU_CORES'";
	static String sqlLicense = "select licensee from v$license";
	/**
	 * Stat numbers filled only on the below-6 path of Init; a name the query does not return
	 * leaves its index at 0.
	 */
	public static int pr1idx = 0;
	public static int pr2idx = 0;
	public static int lr1idx = 0;
	public static int lr2idx = 0;
	public static int lr3idx = 0;
	public static int lr4idx = 0;
	public static int lr5idx = 0;
	public static int lr6idx = 0;
	public static int instanceNumber = 1;
	public static int version = 0;
	public static int versionMajor = 0;
	public static int versionMinor = 0;
	static String licensee = "";
	
	private static String product_major = "", product_minor = "0", build_number = "", stable_version = "";
	/**
	 * Returns the first run of decimal digits in str as an int, or 0 for null, empty or digit-free
	 * input. state turns 1 at the first digit and the loop stops at the next non-digit, so
	 * "FS07_x" gives 7 and "6.0" gives 6. A run beyond the int range makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public static int getFirstNum(String str) {
		if (str == null || str.length() == 0) return 0;
		String strNum = "";
		int state = 0;
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c >= '0' && c <= '9') {
				if (state == 0)
					state = 1;
			} else {
				if (state == 1)
					break;
			}
			if (state == 1)
				strNum += c;
		}
		if (strNum.length() > 0) {
			return Integer.parseInt(strNum);
		} else
			 return 0;
	}
	
	public static void Init()
	{
		
	
	DbInfo.dbType = DbInfo.DB_TIB;
	
	DaoProxy.read1(sqlVersion, new H2<String, ResultSet>() {
		@Override
		public void process(String dummydbname, ResultSet rs) throws Exception {
			String name = rs.getString(1);
			String value = rs.getString(2);
			
			if ("PRODUCT_MAJOR".equals(name))
				product_major = value;
			else if ("PRODUCT_MINOR".equals(name)) {
				if (value != null && !value.isEmpty() && !value.equals(" "))		//null, NULL, "" 등 공백 이외의 값일 경우에만 적용
					product_minor = value;
			} else if ("BUILD_NUMBER".equals(name))
				build_number = value;
			else if ("STABLE_VERSION".equals(name))
				stable_version = value;
		}
	});

	// Builds major.minor.build, adding -stable only when a STABLE_VERSION value was read;
	// product_minor stays "0" when its row is missing or blank.
	DbInfo.dbVersion = product_major + '.' + product_minor + '.' + build_number
			+ (stable_version.isEmpty() ? "" : '-' + stable_version);
		
	// An empty product_major (no PRODUCT_MAJOR row read) gives 0.
	versionMajor = getFirstNum(product_major);
	versionMinor = getFirstNum(product_minor);
	int versionStable = getFirstNum(stable_version);
	
	// Packs the parts into one comparable number: major 6, minor 0 and stable "FS07" give 6000 + 0
	// + 7 = 6007, which TibOSStat compares against 6006.
	version = versionMajor * 1000;
	version += versionMinor * 100;
	version += versionStable;
	Logger.sysout("[TibInfo]Tibero version : " + version + " (" + DbInfo.dbVersion + ")");
	
	DaoProxy.read1(sqlInstance, new H2<String, ResultSet>() {
		@Override
		public void process(String dummydbname, ResultSet rs) throws Exception {
			String instanceName = rs.getString(2);
			instanceNumber = rs.getInt(3);
			Logger.sysout("[TibInfo]Instance name : "+instanceName);
			// A fresh one-element array is made per row, so if the query returns several rows the
			// last instance name is kept.
			DbInfo.dbNames = new String[1];
			DbInfo.dbNames[0] = instanceName;
		}
	});
	
	if (versionMajor >= 6) {
		statDefault = statDefault6 + statDefault1;
	} else {
		statDefault = statDefault5 + statDefault1;
	}
		
	if (versionMajor >= 6 ) {	//cpu count
		DaoProxy.read1(sqlLicense, new H2<String, ResultSet>() {
			@Override
			public void process(String dummydbname, ResultSet rs) throws Exception {
				licensee = rs.getString(1);
				Logger.sysout("licensee: " + licensee);
			}
		});
		// licensee starts as "", so when the license query returns no row the core count is still
		// read.
		if (licensee.contains("valid for NHN")) {
			//do nothing
		} else {
			DaoProxy.read1(sqlCpuCount, new H2<String, ResultSet>() {
				@Override
				public void process(String dummydbname, ResultSet rs) throws Exception {
					int value = rs.getInt(1);
					Logger.sysout("cpu count: " + value);
					DbInfo.cpuCores = value;
					DbInfo.cpuCoresBy = 2;
				}
			});	
		}
	} else {
		// regexp_substr with connect by level<=8 splits statDefault5 at its commas into one row
		// per name. 8 equals the number of names in that list, so adding a name needs a larger
		// bound.
		String sql = "select stat#,name from v$statname where name in (select regexp_substr('" 
				+ statDefault5 + "','[^,]+',1,level) from dual connect by level<=8)";
		DaoProxy.read1(sql, new H2<String, ResultSet>() {
			@Override
			public void process(String dummydbname, ResultSet rs) throws Exception {
				int statNo = rs.getInt(1);
				String statName = rs.getString(2);
				// Names must match exactly, including the trailing space in the CRX for uhdrblk
				// name, which statDefault5 keeps too.
				if (statName.equals("block disk read"))
					pr1idx = statNo;
				else if (statName.equals("multi block disk read - blocks"))
					pr2idx = statNo;
				else if (statName.equals("consistent block gets"))
					lr1idx = statNo;
				else if (statName.equals("consistent multi gets - blocks"))
					lr2idx = statNo;
				else if (statName.equals("block gets (CRX)"))
					lr3idx = statNo;
				else if (statName.equals("block gets (CRX for uhdrblk) "))
					lr4idx = statNo;
				else if (statName.equals("current block gets"))
					lr5idx = statNo;
				else if (statName.equals("current block gets - no wait"))
					lr6idx = statNo;
			}
		});
		Logger.sysout("Tibero5 idxes: " + pr1idx + ", " + pr2idx + ", " + lr1idx + ", " + lr2idx + ", " + lr3idx
				+ ", " + lr4idx + ", " + lr5idx + ", " + lr6idx);
	}
	// end of cpu count
	
}	//end of Init();

	public static int conCnt=0;
	
}
