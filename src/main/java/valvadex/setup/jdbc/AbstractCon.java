/*
 * Holds the database connection settings read from a PropertyX and leaves opening the connection
 * to subclasses, whose open methods build a JDBC URL and driver properties from these protected
 * fields. toURL turns a driver jar into the single-entry URL array that a URLClassLoader takes.
 */
package valvadex.setup.jdbc;

import java.io.File;
import java.net.URL;
import java.sql.Connection;

import valvadex.util.PropertyX;

public abstract class AbstractCon {
	public AbstractCon(PropertyX prop) {
		this.dbms = prop.getProperty("dbms");
		this.db_ip = prop.getProperty("db_ip");
		this.db_port = prop.getInt("db_port");
		this.user = prop.getProperty("db_user");
		this.password = prop.getCipherValue("db_pwd");
		this.db = prop.getProperty("db");
		// Falls back to false when no db_ssl value is configured.
		this.db_ssl = prop.getBoolean("db_ssl", false);
		this.connect_option = prop.getProperty("connect_option");
	}

	protected String dbms;
	protected String db_ip;
	protected int db_port;
	protected String user;
	protected String password;
	protected String db;
	protected boolean db_ssl;
	protected String connect_option;

	public abstract Connection open(File driver) throws Exception;

	protected URL[] toURL(File driver) throws Exception {
		URL[] u = new URL[1];
		u[0] = driver.toURI().toURL();
		return u;
	} 
}
