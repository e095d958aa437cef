/*
 * Opens an Oracle thin-driver connection, loading the driver class from the given jar when one is
 * passed, or else from this class's own loader, and connecting through the driver instance itself.
 */
package valvadex.setup.jdbc;

import java.io.File;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Properties;

import valvadex.util.PropertyX;
import valvadex.util.StringUtil;

public class OracleCon extends AbstractCon {

    public OracleCon(PropertyX prop) {
        super(prop);
    }

    public static String ORA_DRIVER = "oracle.jdbc.driver.OracleDriver";
    
    @Override
    public Connection open(File driver) throws Exception {
        ClassLoader classLoader;
        if (driver != null) {
            classLoader = new URLClassLoader(toURL(driver), this.getClass().getClassLoader());
        } else {
            classLoader = this.getClass().getClassLoader();
        }
        String url = "";
        // A leading slash marks a service name, giving host:1521/ORCL; otherwise the name is
        // joined with a colon as a SID, giving host:1521:ORCL.
        if(db.startsWith("/")) {
            url = "jdbc:oracle:thin:@" + db_ip + ':' + db_port + db;
        }else {
            url = "jdbc:oracle:thin:@" + db_ip + ':' + db_port + ':' + db;
        }
        // The option text is appended as is, so it must carry its own separator.
        if (StringUtil.isNotEmpty(connect_option)) {
            url += connect_option;
        }
        Driver oraDriver = (Driver) Class.forName(ORA_DRIVER, true, classLoader).getDeclaredConstructor().newInstance();
        Properties props = new Properties();
        props.setProperty("user", user);
        props.setProperty("password", password);
        props.setProperty("ssl", "" + db_ssl);
        return oraDriver.connect(url, props);
    }
}
