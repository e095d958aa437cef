package valvadex.setup.jdbc;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;

import valvadex.util.AnsiPrint;
import valvadex.util.PropertyX;
import valvadex.util.StringUtil;

public class MySqlCon extends AbstractCon {

    public MySqlCon(PropertyX prop) {
        super(prop);
        this.db = prop.setProperty("db", "");
    }

    public static String MYSQL_DRIVER = "com.mysql.jdbc.Driver";
    public static String MYSQL8_DRIVER = "com.mysql.cj.jdbc.Driver";
    public static String RDSMYSQL_DRIVER = "software.aws.rds.jdbc.mysql.Driver";
    public int connect_timeout;
    public int socket_timeout;
    public boolean rds_driver;
    public static boolean mysql8 = false;  // hardcoding

    // classloader 생성 시 static 으로 생성
    private static URLClassLoader loader;

    @Override
    public Connection open(File driver) throws Exception {
        loadJarIndDir(driver.getParent());
        String urlPrefix = "jdbc:mysql://";
        if (rds_driver) {
            urlPrefix = "jdbc:mysql:aws//";
        }
        // No database selected when it is unset or still the placeholder
        if (StringUtil.isEmpty(db) || db.equals("[DB_NAME]")) {
            db = "";
        }
        String url = urlPrefix + db_ip + ':' + db_port + '/' + db;
        if (StringUtil.isNotEmpty(connect_option)) {
            url += connect_option;
        }

        // mysql8 wins over rds_driver.
        Class<?> drv;
        if (mysql8) {
            drv = Class.forName(MYSQL8_DRIVER, true, loader);
        }
        else if (rds_driver) {
            drv = Class.forName(RDSMYSQL_DRIVER, true, loader);
        }
        else {
            drv = Class.forName(MYSQL_DRIVER, true, loader);
        }
        Properties props = new Properties();
        props.setProperty("user", user);
        props.setProperty("password", password);
        props.setProperty("ssl", "" + db_ssl);
        if (connect_timeout != 0) {
            // Timeouts are held in seconds and sent in milliseconds, so 5 becomes 5000. Zero
            // leaves the driver default.
            props.setProperty("connectTimeout", String.valueOf(connect_timeout *1000));
        }
        if (socket_timeout != 0) {
            props.setProperty("socketTimeout", String.valueOf(socket_timeout *1000));
        }
        try {
            // DriverManager refuses a driver from a child loader, so the driver itself connects.
            return ((Driver) drv.newInstance()).connect(url, props);
        } catch (SQLException e) {
            System.err.println(AnsiPrint.red("Connection failed: " + e.getMessage()));
            if (e.getMessage().contains("Access denied for user")) {
                System.out.println(AnsiPrint.red("===== Check your DB password and ID ====="));
            }
            if (e.getMessage().contains("Communications link failure")) {
                System.out.println(AnsiPrint.red("===== Check the connection to the db server. ====="));
            }
            // Callers get null rather than an exception when the login or link fails.
            return null;
        }
    }

    /**
     * Builds the loader over only the last jar in name order, taken as the newest, with MySqlCon's
     * own loader as parent (on Java 9+ the system class loader is no URLClassLoader). A missing or
     * empty directory adds nothing. The directory is the one the setup saved the driver to
     * (<home>/jdbc), so the setup runs from any folder.
     */
    public static void loadJarIndDir(String dir) {
        try
        {
            URL[] jar = new URL[0];
            File directory = new File(dir);
            File[] files = directory.listFiles((dirFile, name) -> name.toLowerCase().endsWith(".jar"));
            if(files != null && files.length > 0){
                Arrays.sort(files);
                final File lastJar = files[files.length - 1]; //가장 최신버전

                try {
                    jar = new URL[] { lastJar.toURI().toURL() }; // jar 파일을 ClassLoader(Loader) 변수에 삽입
                    System.out.println(lastJar.getName()+ " is loaded.");
                } catch (Exception e) {
                    // A jar that can't be named as a URL is only reported, so open carries on and
                    // Class.forName decides.
                    System.out.println(lastJar.getName()+ " can't load.");
                }
            }
            // ClassLoader 생성 시 static 변수로 갖음
            if (loader != null && Arrays.equals(loader.getURLs(), jar)) {
                return;
            }
            if (loader != null) {
                try {
                    loader.close();
                } catch (Exception e) {
                    System.out.println("previous loader can't close.");
                }
            }
            loader = new URLClassLoader(jar, MySqlCon.class.getClassLoader());
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

}
