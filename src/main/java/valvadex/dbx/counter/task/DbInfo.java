/*
 * DbInfo holds, in static fields, the detected database type and location, versions, names,
 * addresses and CPU core count for the whole process. The core count can come from an encoded
 * valvadex.cpc file, from the database, or from xos. setCpuCoresXos reconciles these sources and
 * records which one won in cpuCoresBy. writeCpuCores and decodeCpuCores form an encoding pair, and
 * main writes the file from the command line.
 */
package valvadex.dbx.counter.task;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import valvadex.dbx.Logger;
import valvadex.dbx.SystemX;
import valvadex.util.ShellArg;

public class DbInfo {
	
	/**
	 * These are the codes stored in dbType.
	 */
	public static final int DB_NONE = 0;
	public static final int DB_ORA = 1;
	public static final int DB_PG = 2;
	public static final int DB_MYSQL = 3;
	public static final int DB_MSSQL = 4;
	public static final int DB_TIB = 5;
	public static final int DB_CUB = 6;
	public static final int DB_ALTI = 7;
	public static final int DB_DB2 = 8;
	public static final int DB_SAP_ASE = 9;
	public static final int DB_MONGO = 16;
	public static final int DB_REDIS = 17;
	public static final int DB_CLOUDWATCH = 256;

	public static final String DB_NORMAL_STR = "";	
	public static final String DB_AWSRDS_STR = "AWSRDS";
	public static final String DB_AURORA_STR = "AURORA";
	public static final String DB_AZURE_STR = "AZURE";
	public static final String DB_ELASTICACHE_STR = "ELASTICACHE";
	public static final String DB_DOCUMENTDB_STR = "DOCUMENTDB";
	/**
	 * These location codes pair by name with the *_STR constants above.
	 */
	public static final int DB_NORMAL = 0;
	public static final int DB_AWSRDS = 1;
	public static final int DB_AURORA = 2;
	public static final int DB_AZURE = 3;
	public static final int DB_ELASTICACHE = 4;
	public static final int DB_DOCUMENTDB = 5;

	public static int dbType = DbInfo.DB_NONE;
	public static int dbLoc = 0;
	public static boolean dbRDS = false;
	public static String dbLocStr = "";
	public static boolean dbMulti = false;
	public static String[] dbNames;
	public static String dbVersion;
	public static String xosVersion = "";
	public static String[] db_ips;
	public static int cpuCores = 0;
	/**
	 * Source of cpuCores: 0 none, 1 valvadex.cpc file, 2 db, 3 xos. CPUCoresCheck stops the agent
	 * while this is 0 or 1.
	 */
	public static int cpuCoresBy = 0;
	public static int cpuCoresXos = 0;
	public static int skip_sid = 0;
	public static long skip_sidL = 0;
	
	/**
	 * These two constants are shared by writeCpuCores and decodeCpuCores, so changing either one
	 * breaks files that are already written.
	 */
	private static long lMagic = 303755911569490994L;
	private static long lMagic2 = 21264993921997L;

	public static int pagesize;
	public static String oname;

	public static int decodeCpuCores(long lCores) {
		// Values below this fixed bound return 0, so readCpuCores leaves cpuCores and cpuCoresBy
		// unchanged.
		if (lCores < 64227020032116786L) {
			Logger.sysout("decodeCpuCores invalid value: " + lCores);
			return 0;
		}
		// These steps undo writeCpuCores in reverse order. Because the file holds lMagic2 * (1024
		// - 3n) + lMagic, they give back exactly n.
		lCores -= lMagic;
		lCores /= lMagic2;
		lCores = (1024L - lCores) / 3;
		return (int)lCores;
	}
	
	/**
	 * How the xos count is taken: an unset count takes it; a count from the file that differs
	 * takes it and rewrites the file; a smaller count takes it. Otherwise the count is kept. For
	 * example, db 8 and xos 4 keep 8 with source db, while db 4 and xos 8 give 8 with source xos.
	 */
	public static void setCpuCoresXos() {
		int prevCores = cpuCores;
		if (cpuCores == 0) {
			cpuCores = cpuCoresXos;
			Logger.sysout("Set cpu cores from xos: " + cpuCoresXos);
			cpuCoresBy = 3;
		} else if (cpuCoresBy == 1 && cpuCores != cpuCoresXos) {
			cpuCores = cpuCoresXos;
			writeCpuCores(cpuCores);
			Logger.sysout("Set cpu cores from xos: " + cpuCoresXos + "  prev value (from file): " + prevCores);
			cpuCoresBy = 3;
		} else if (cpuCores < cpuCoresXos) {
			cpuCores = cpuCoresXos;
			Logger.sysout("Set cpu cores from xos: " + cpuCoresXos + "  prev value (from db): " + prevCores);
			cpuCoresBy = 3;
		} else {
			// When the counts are equal, the source is marked as xos, so CPUCoresCheck no longer
			// treats a file-sourced count as missing.
			if (cpuCores == cpuCoresXos)
				cpuCoresBy = 3;
			Logger.sysout("cpuCores(from: " + (cpuCoresBy == 1 ? "file" : (cpuCoresBy == 2 ? "db" : (cpuCoresBy == 3 ? "xos" : "none"))) + "): " + cpuCores + "  cpuCoresXos: " + cpuCoresXos);
		}
	}
	
	/**
	 * Reads a single 8-byte long from valvadex.home/valvadex.cpc. A missing file is only logged and
	 * yields 0. cpuCores and cpuCoresBy change only on a positive result.
	 */
	public static int readCpuCores() {
		String fileLast = SystemX.getProperty("valvadex.home", ".") + "/valvadex.cpc";
		int nCores = 0;
		FileInputStream fin = null;
		DataInputStream din = null;
		try {
			fin = new FileInputStream(fileLast);
			din = new DataInputStream(fin);
			long lCores = din.readLong();
			nCores = decodeCpuCores(lCores);
		} catch (FileNotFoundException e) {
			Logger.sysout(fileLast + " created.");
		} catch (Exception e) {
			Logger.printStackTrace(e);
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
		if (nCores > 0) {
			cpuCores = nCores;
			Logger.sysout("DbInfo cpu cores : " + nCores);
			cpuCoresBy = 1;
		}
		return nCores;
	}
	
	public static void writeCpuCores(int nCores) {
		String fileLast = SystemX.getProperty("valvadex.home", ".") + "/valvadex.cpc";
		// cpuCores is set before the write, even if the write then fails. cpuCoresBy is not
		// touched here.
		cpuCores = nCores;
		long lCores = lMagic2 * (1024-nCores*3);
		lCores += lMagic;
		FileOutputStream fout = null;
		DataOutputStream dout = null;
		try {
			fout = new FileOutputStream(fileLast);
			dout = new DataOutputStream(fout);
			dout.writeLong(lCores);
		} catch (Exception e) {
			Logger.printStackTrace(e);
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
	}
	
	/**
	 * Command-line entry for writing valvadex.cpc. It needs the -whatapdaone key and a numeric -cpu
	 * value.
	 */
	public static void main(String[] args) throws Exception {
		ShellArg sa = new ShellArg(args);
		boolean doInfo = sa.hasKey("-whatapdaone");
		if (doInfo) {
			String cpu = sa.get("-cpu");
			// A non-numeric -cpu value makes parseInt throw out of main.
			int ncpu = Integer.parseInt(cpu);
			Logger.sysout("Set cpu count: " + ncpu);
			
			writeCpuCores(ncpu);
		} else {
			Logger.sysout("Invalid key.");
		}
	}

}
