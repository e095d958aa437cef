/*
 * Prompt helpers shared by the per-DBMS setups: each asks one question through AgentConfig's
 * readers, using the current property as default, and writes the answer back into the same
 * PropertyX. Subclasses call them in their own order; readUser should come before readPassword,
 * whose prompt shows the db_user value.
 */
package valvadex.setup;

import java.io.File;
import java.io.IOException;

import jline.console.ConsoleReader;

import valvadex.util.AnsiPrint;
import valvadex.util.CastUtil;
import valvadex.util.PropertyX;
import valvadex.util.StringUtil;

public class CommonSetup {


	protected void readUser(ConsoleReader reader, PropertyX prop) throws IOException {
		String db_user = AgentConfig.read(reader, prop.getProperty("db_user"), "Monitoring User ID");
		prop.setProperty("db_user", db_user);
	}

	/**
	 * The default is taken from getCipherValue of db_pwd and the answer is stored back through
	 * setCipherProperty rather than setProperty.
	 */
	protected void readPassword(ConsoleReader reader, PropertyX prop) throws IOException {
		String db_password = AgentConfig.readHide(reader, prop.getCipherValue("db_pwd"),
				"Monitoring User " + prop.getProperty("db_user") + "'s Password");
		prop.setCipherProperty("db_pwd", db_password);
	}

	protected void readSSL(ConsoleReader reader, PropertyX prop) throws IOException {
		String db_ssl = AgentConfig.read(reader, prop.getProperty("db_ssl", "false"), "Connecting DBMS Server with SSL");
		prop.setProperty("db_ssl", String.valueOf(CastUtil.cboolean(db_ssl)));
	}

	/**
	 * Unlike the server address there is no port default; the pair is re-asked until a TCP connect
	 * succeeds, followed by the two-second dot pause.
	 */
	protected void readDBAddress(ConsoleReader reader, PropertyX prop) throws Exception {
		String host = AgentConfig.read(reader, prop.getProperty("db_ip"), "Monitoring DBMS Server Ip");
		String port = AgentConfig.read(reader, prop.getProperty("db_port"), "Monitoring DBMS Server Port");
		while (!AgentConfig.isAddrOk(host, CastUtil.cint(port))) {
			host = AgentConfig.read(reader, host, "Monitoring DBMS Server Ip");
			port = AgentConfig.read(reader, port, "Monitoring DBMS Server Port");
		}
		AgentConfig.consoleloading();
		System.out.println(AnsiPrint.yellow("\nMonitoring Database Address is " + host + ":" + port + "\n"));
		prop.setProperty("db_ip", host);
		prop.setProperty("db_port", port);
	}

	/**
	 * Only a positive number is kept; the default 0, or any non-positive value, removes
	 * connect_timeout from the file.
	 */
	protected void readConnectTimeout(ConsoleReader reader, PropertyX prop) throws IOException {
		String connect_timeout = AgentConfig.read(reader, prop.getProperty("connect_timeout", "0"), "Connection Timeout(sec)");
		if(CastUtil.cint(connect_timeout)>0) {
			prop.setProperty("connect_timeout", connect_timeout);
		}else {
			prop.removeProperty("connect_timeout");
		}
	}

	protected void readSocketTimeout(ConsoleReader reader, PropertyX prop) throws IOException {
		String socket_timeout = AgentConfig.read(reader, prop.getProperty("socket_timeout", "0"), "Socket Timeout(sec)");
		if(CastUtil.cint(socket_timeout)>0) {
			prop.setProperty("socket_timeout", socket_timeout);
		}else {
			prop.removeProperty("socket_timeout");
		}
	}

	/**
	 * A single space is the default so a blank answer returns it through readOrNull; that space,
	 * or an empty answer, then removes connect_option.
	 */
	protected void readConnectionOption(ConsoleReader reader, PropertyX prop) throws IOException {
		String connect_option = AgentConfig.readOrNull(reader, prop.getProperty("connect_option", " "),
				"Additional JDBC connection string options");
		if(!" ".equals(connect_option) && StringUtil.isNotEmpty(connect_option)) {
			prop.setProperty("connect_option", connect_option);
		}else {
			prop.removeProperty("connect_option");
		}
	}

	protected void readDBName(ConsoleReader reader, PropertyX prop, String def) throws IOException {
		String dbname = AgentConfig.read(reader, prop.getProperty("db", def), "Monitoring Database Name");
		prop.setProperty("db", dbname);
	}

	/**
	 * The driver is saved under libpath/jdbc, and the returned File comes straight from
	 * AgentConfig.download.
	 */
	protected File downloadDriver(ConsoleReader reader, String dbms, String libpath, String url) throws IOException {
		System.out.println();
		return AgentConfig.download(new File(libpath), url);
	}

}
