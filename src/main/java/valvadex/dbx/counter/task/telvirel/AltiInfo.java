/*
 * Init sets the database type to DB_ALTI and reads the product version and the database name. It
 * splits the dotted version into versionMajor, versionMinor and a packed version number, and
 * stores the name as the only entry of dbNames. encodeClientType and decodeClientType convert a
 * client type text such as UNIX_ODBC-64LE to and from one byte. The high nibble holds the client
 * kind, 0x08 or 0x04 the 64 or 32 bit size, and 0x02 the LE byte order.
 */
package valvadex.dbx.counter.task.telvirel;

import java.sql.ResultSet;
import java.util.StringTokenizer;

import valvadex.dbx.Logger;
import valvadex.dbx.counter.task.DbInfo;
import valvadex.dbx.dao.DaoProxy;
import valvadex.lang.H2;

public class AltiInfo extends DbInfo {
	public AltiInfo() {
		Logger.sysout("AltiInfo");
	}
	public static String statDefault = "ALL";
	public static String eventDefault = "ALL";
	
    static String sqlVersion = "select product_version from v$version";
    static String sqlDb="select db_name from v$database";
    
    /**
     * Packed as major*10000 + minor*100 + patch, and stays 0 until Init has read a version.
     */
    public static int version = 0;
    public static int versionMajor = 0;
    public static int versionMinor = 0;
	
	public static void Init() {
		dbType = DB_ALTI;
        DaoProxy.read1(sqlVersion, new H2<String, ResultSet>() {
            public void process(String dummydbname, ResultSet rs) throws Exception {
            	dbVersion = rs.getString(1);
            	Logger.sysout("[AltiInfo] version: " + dbVersion );
            	
            	StringTokenizer tok = new StringTokenizer(dbVersion, ".", false);
            	int i = 0;
            	version = 0;
            	while(tok.hasMoreElements()) {
            		if (i == 0) {
            			versionMajor = Integer.parseInt(tok.nextToken());
            			version += (versionMajor * 10000);
            		} else if (i == 1) {
            			versionMinor = Integer.parseInt(tok.nextToken());
            			version += (versionMinor * 100);
            		} else if (i == 2) {
            			version += Integer.parseInt(tok.nextToken());
            		} else {
            			break;
            		}
            		i++;
            	}
            }
        });
        Logger.sysout("Telvirel version: (" + version + ") : " + versionMajor + "." +versionMinor);
        
        DaoProxy.read1(sqlDb, new H2<String, ResultSet>() {
            public void process(String dummydbname, ResultSet rs) throws Exception {
            	String dbName = rs.getString(1);
            	// Each call puts a fresh one-element array in dbNames, so only the last name read
            	// is kept.
            	dbNames = new String[1];
            	dbNames[0] = dbName;
           	}
        });
	}
	
	/**
	 * The text is split at the first dash: the two characters after it are the size and the next
	 * two the byte order, and each is left empty when the text is too short. UNIX_ODBC-64LE gives
	 * 0x30 + 0x08 + 0x02 = 0x3A. CLI-6 has no full size part, so both parts are empty and the
	 * result is 0x10. Unknown parts add nothing, so an unknown text gives 0.
	 */
	public static byte encodeClientType(String client_type)
	{
		byte ret = 0;

		String typeFront;
		String typeSize;
		String typeEnd;

		int n = client_type.indexOf('-');
		if (n == -1) {
			typeFront = client_type;
			typeSize = "";
			typeEnd = "";
		}
		else {
			typeFront = client_type.substring(0, n);
			try {
				typeSize = client_type.substring(n + 1, n + 3);
			} catch (IndexOutOfBoundsException e) {
				typeSize = "";
			}
			try {
				typeEnd = client_type.substring(n + 3, n + 5);
			} catch (IndexOutOfBoundsException e) {
				typeEnd = "";
			}
		}

		if ("CLI".equals(typeFront))
			ret += 0x10;
		else if ("WIN_ODBC".equals(typeFront))
			ret += 0x20;
		else if ("UNIX_ODBC".equals(typeFront))
			ret += 0x30;
		else if ("NEW_JDBC".equals(typeFront))
			ret += 0x40;

		if ("64".equals(typeSize))
			ret += 0x08;
		else if ("32".equals(typeSize))
			ret += 0x04;

		if ("LE".equals(typeEnd))
			ret += 0x02;
		return ret;
	}

	/**
	 * Reverses encodeClientType: 0x3A gives UNIX_ODBC-64LE and 0x12 gives CLI-LE, because a dash
	 * is added before LE or BE only when no size bits are set. Bit 0x01 maps to BE only when 0x02
	 * is clear, and an unknown high nibble leaves the kind part empty.
	 */
	public static String decodeClientType(byte code)
	{
		String client_type = "";

		switch (code & 0xF0) {
			case 0x10:
				client_type += "CLI";
				break;

			case 0x20:
				client_type += "WIN_ODBC";
				break;

			case 0x30:
				client_type += "UNIX_ODBC";
				break;

			case 0x40:
				client_type += "NEW_JDBC";
				break;

			default:
				// error
		}

		switch (code & 0x0C) {
			case 0x04:
				client_type += "-32";
				break;
			case 0x08:
				client_type += "-64";
				break;
		}

		if ((code & 0x03) != 0) {
			if ((code & 0x0C) == 0) {
				client_type += "-";
			}

			if ((code & 0x02) == 0x02) {
				client_type += "LE";
			}
			else if ((code & 0x01) == 0x01) {
				client_type += "BE";
			}
		}

		return client_type;
	}
}
