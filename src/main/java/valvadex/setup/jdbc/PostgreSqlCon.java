/*
 * Opens a PostgreSQL or Redshift connection, chosen by the redshift setting, and loads the driver
 * from the given jar or else from this class's loader. It builds the URL, adds timeouts, and adds
 * allowEncodingChanges when a client encoding is set. It then connects through the driver instance
 * and applies that encoding with a SET statement. A failed connect prints hints and returns null
 * instead of throwing.
 */
package valvadex.setup.jdbc;

import java.io.File;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

import valvadex.dbx.dao.JdbcUtil;
import valvadex.util.AnsiPrint;
import valvadex.util.PropertyX;
import valvadex.util.StringUtil;

public class PostgreSqlCon extends AbstractCon {

    public PostgreSqlCon(PropertyX prop) {
        super(prop);
        // Redshift mode is on only when the value is exactly 1.
        isRedshift = prop.getInt("redshift") == 1;
        // Timeouts are passed to the driver unscaled, and 0 means the setting is left out.
        this.connect_timeout = prop.getInt("connect_timeout");
        this.socket_timeout = prop.getInt("socket_timeout");
        
        this.client_encoding = prop.getProperty("client_encoding");
    }
    public static String PG_DRIVER = "org.postgresql.Driver";
    public static String REDSHIFT_DRIVER = "com.amazon.redshift.jdbc42.Driver";
    public boolean isRedshift;
    public int connect_timeout;
    public int socket_timeout;
    
    public String client_encoding;

    @Override
    public Connection open(File driver) throws Exception {
        ClassLoader classLoader;
        if (driver != null) {
            classLoader = new URLClassLoader(toURL(driver), this.getClass().getClassLoader());
        } else {
            classLoader = this.getClass().getClassLoader();
        }
        String url;
        Class<?> drv;
        // The Redshift branch keeps db as configured, even when empty, while the PostgreSQL branch
        // falls back to the postgres database.
        if (isRedshift) {
            drv = Class.forName(REDSHIFT_DRIVER, true, classLoader);
            url = "jdbc:redshift://" + db_ip + ':' + db_port + '/' + db;
        }
        else {
            if (StringUtil.isEmpty(db)) {
                db = "postgres";
            }
            drv = Class.forName(PG_DRIVER, true, classLoader);
            url = "jdbc:postgresql://" + db_ip + ':' + db_port + '/' + db;
        }
        if (StringUtil.isNotEmpty(connect_option)) {
            url += connect_option;
        }
        Properties props = new Properties();
        props.setProperty("user", user);
        props.setProperty("password", password);
        props.setProperty("ssl", "" + db_ssl);
        if (connect_timeout != 0) {
            props.setProperty("connectTimeout", "" + connect_timeout);
        }
        if (socket_timeout != 0) {
            props.setProperty("socketTimeout", "" + socket_timeout);
        }

        // Only when client_encoding is configured: let the driver accept encoding changes
        if (StringUtil.isNotEmpty(client_encoding)) {
	        // Uses ? when the URL has no query yet, or & otherwise: /db gives
	        // /db?allowEncodingChanges=true, and with option ?sslmode=require it gives
	        // ...&allowEncodingChanges=true. This is skipped if the options already name the flag.
	        if (connect_option == null || !connect_option.contains("allowEncodingChanges")) {
	            url += (url.indexOf('?') < 0 ? "?" : "&") + "allowEncodingChanges=true";
	        }        
        }

        try {

            // DriverManager refuses a driver from a child loader, so the driver itself connects.
            Connection conn = ((Driver) drv.newInstance()).connect(url, props);
            
	        // The encoding can only be set once a live connection exists, so this runs after
	        // connect.
	        if (StringUtil.isNotEmpty(client_encoding)) {
	            setClientEncoding(conn);    	
	        }

            return conn;
        } catch (SQLException e) {
            System.err.println(AnsiPrint.red("Connection failed: " + e.getMessage()));
            if (e.getMessage().contains("password authentication failed")) {
                System.out.println(AnsiPrint.red("===== Check your DB password and ID ====="));
            }
            // Only a loader created here is closed; on success it stays open because the
            // connection's classes come from it.
            if (driver != null)
                ((URLClassLoader) classLoader).close();
            // Callers must check for null, since SQL failures are not rethrown.
            return null;
        }
    }
    
    // Applies the configured client_encoding to the session; failures are only reported
    private void setClientEncoding(Connection conn) {
    	PreparedStatement ps = null; 
    	
    	try {
    		ps = conn.prepareStatement("set client_encoding=" + client_encoding); 
    		ps.execute();
    	} catch (Exception e) {
    		System.out.println("set client_encoding error: " + e);
    	} finally {
    		// Closing in finally releases the statement whether the SET succeeded or failed.
    		JdbcUtil.close(ps); 
    	}
    }

}
