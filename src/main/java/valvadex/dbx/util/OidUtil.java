/*
 * Builds an object name from a pattern of {key} placeholders, filled from a shared map. The
 * setters load the map with IP parts, a hex hash of the IP, host name, port, pid, type and command
 * tokens. mkOname then adds a default name under DEF1 and fills any other key from SystemX
 * properties, then the environment, or else the key itself. Setters must run before mkOname for
 * their values to count.
 */
package valvadex.dbx.util;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import valvadex.dbx.Logger;
import valvadex.dbx.SystemX;
import valvadex.util.HashUtil;
import valvadex.util.ParamText;
import valvadex.util.StringUtil;

public class OidUtil {
	public static int mkOid(String oname) {
		return HashUtil.hash(oname);
	}

	public void setIp(String ip) {
		String[] IPs = StringUtil.split(ip, '.');
		oidParam.put("IP", ip);
		// Masking with 0xffff keeps the low 16 bits, so the hash has at most four hex digits.
		oidParam.put("HASH", Integer.toHexString(HashUtil.hash(ip) & 0xffff));
		// Dotted parts go under IP0, IP1 and so on. The dashed form below gives the same parts as
		// ip0, ip1 and so on.
		for (int x = 0; x < IPs.length; x++) {
			oidParam.put("IP" + x, IPs[x]);
		}
		ip = ip.replace('.', '-');
		String[] ips = StringUtil.split(ip, '-');
		oidParam.put("ip", ip);
		for (int x = 0; x < ips.length; x++) {
			oidParam.put("ip" + x, ips[x]);
		}
	}

	public void setHostName(String hostName) {
		oidParam.put("hostname", hostName);
	}

	public void setPort(int port) {
		oidParam.put("port", Integer.toString(port));
	}

	public void setPid(int pid) {
		oidParam.put("pid", Integer.toString(pid));

	}

	public void setType(String type) {
		oidParam.put("type", type);

	}

	public Map<String, String> oidParam = new TreeMap<String, String>();

	public String mkOname(String pattern) {
		boolean numIp = true;
		for (int x = 0; x < 4; x++) {
			String ipn = oidParam.get("IP" + x);
			if (ipn == null) {
				numIp = false;
				break;
			}
			boolean nOk = true;
			try {
				Integer.parseInt(ipn);
			} catch (NumberFormatException e) {
				nOk = false;
			}
			if (nOk == false) {
				numIp = false;
				break;
			}
		}
		String defOname1;
		if (numIp) {
			defOname1 = oidParam.get("type") + '-' + oidParam.get("ip2") + '-' + oidParam.get("ip3") + '-'
					+ oidParam.get("port");
		} else {
			defOname1 = oidParam.get("type") + '-' + oidParam.get("IP0") + '-' + oidParam.get("HASH") + '-'
					+ oidParam.get("port");
		}
		oidParam.put("DEF1", defOname1);

		ParamText p = new ParamText(pattern, "{", "}");
		List<String> keyList = p.getKeyList();
		for (String key : keyList) {
			if (!oidParam.containsKey(key)) {
				if (SystemX.getProperty(key) != null) {
					oidParam.put(key, SystemX.getProperty(key));
				} else if (System.getenv(key) != null) {
					oidParam.put(key, System.getenv(key));
				} else {
					// A key found nowhere is stored as its own name.
					oidParam.put(key, key);
				}
			}
		}
		return p.getText(oidParam);
	}

	public static void main(String[] args) {
		OidUtil ou = new OidUtil();
		ou.setIp("db-replica-01.sample-cluster.example");
		ou.setHostName("myHost");
		ou.setPort(8080);
		ou.setType("DBX");

		Logger.sysout("{ip}: " + ou.mkOname("{ip}"));
		Logger.sysout("{IP}: " + ou.mkOname("{IP}"));
		Logger.sysout(ou.mkOname("{type}-{ip2}-{ip3}-{port}"));

		Logger.sysout("" + ou.oidParam);
		Logger.sysout("{DEF1}" + ou.mkOname("{DEF1}"));
	}

	public String toString(int oid) {
		return Integer.toString(oid);
	}

	public void setSysProperties() {
	}

	public void setCmd(String cmd) {
		String[] cmds;
		if (StringUtil.isEmpty(cmd))
			cmds = new String[0];
		else
			cmds = StringUtil.tokenizer(cmd, " ");
		// cmd0 to cmd9 are always set, and unused ones are blanked so no token from an earlier
		// call lingers.
		for (int i = 0; i < 10; i++) {
			if (i < cmds.length) {
				oidParam.put("cmd" + i, cmds[i]);
			} else {
				oidParam.put("cmd" + i, "");
			}
		}
	}

}
