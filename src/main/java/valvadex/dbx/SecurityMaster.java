/*
 * Singleton holding this agent's license-derived PCODE, SECURE_KEY and Cypher, plus its OID,
 * ONAME, IP and MAC_HASH. The constructor applies the configured license and registers a
 * ConfObserver callback, so later configuration changes re-run update(). waitForInit blocks until
 * a non-empty license has produced a cypher. decideAgentOnameOid computes the agent's identity and
 * publishes it through SystemX properties.
 */
package valvadex.dbx;

import valvadex.dbx.util.OidUtil;
import valvadex.io.DataInputX;
import valvadex.lang.License;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.AnsiPrint;
import valvadex.util.IPUtil;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;

public class SecurityMaster {
	public long PCODE;
	public int OID;
	public String ONAME;
	public int IP;
	public int MAC_HASH;
	public byte[] SECURE_KEY;
	public Cypher cypher;

	private static SecurityMaster instance = null;

	public static final synchronized SecurityMaster getInstance() {
		if (instance == null) {
			instance = new SecurityMaster();
		}
		return instance;
	}

	String last_license = null;

	private SecurityMaster() {
		update();
		ConfObserver.add("SecurityMaster", new Runnable() {
			public void run() {
				update();
			}
		});
	}

	private void update() {
		Configure conf = Configure.getInstance();

		String license = conf.license;
		if (StringUtil.isNotEmpty(license)) {
			// An empty license keeps the current key; a cypher is built for the first license and
			// rebuilt only when the license text changes.
			if (cypher == null || license.equals(last_license) == false) {
				last_license = license;
				resetLicense(license);
			}
		}
	}

	private void resetLicense(String lic) {
		License.Key key = License.getKey(lic);
		this.PCODE = key.pcode;
		this.SECURE_KEY = key.security_key;
		this.cypher = new Cypher(SECURE_KEY, 0);
	}

	private long lastOid = 0;

	public void decideAgentOnameOid(String myIp, int mac) {
		SystemX.setProperty("valvadex.ip", myIp);

		this.IP = DataInputX.toInt(IPUtil.toBytes(myIp), 0);
		this.MAC_HASH = mac;

		String oname = StringUtil.trim(SystemX.getProperty("valvadex.oname"));
		// An explicit valvadex.oname takes precedence; otherwise a name is built from the database
		// address and port, the pid, the host name and the command.
		if (StringUtil.isNotEmpty(oname)) {
			this.OID = OidUtil.mkOid(oname);
			this.ONAME = oname;
			SystemX.setProperty("valvadex.oid", Integer.toString(this.OID));
		} else {
			OidUtil ou = new OidUtil();
			ou.setIp(Configure.getInstance().db_ip);
			ou.setPort(Integer.valueOf(Configure.getInstance().db_port));
			ou.setPid(SysJMX.getProcessPID());
			ou.setHostName(SysJMX.getHostName());
			ou.setType("DBX");
			ou.setCmd(SystemX.getProperty("sun.java.command"));

			String name = SystemX.getProperty("valvadex.name", "{DEF1}");

			oname = ou.mkOname(name);
			this.OID = OidUtil.mkOid(oname);
			this.ONAME = oname;
			SystemX.setProperty("valvadex.oid", Integer.toString(this.OID));

			// Storing the generated name means later calls take the branch above and reuse it.
			SystemX.setProperty("valvadex.oname", this.ONAME);
			if (lastOid != this.OID) {
				lastOid = this.OID;
				Logger.println("WA168",
						AnsiPrint.red("OID: " + this.OID + " NAME: " + name + " ONAME: " + this.ONAME + " IP: "
								+ IPUtil.toString(this.IP)));
			}
		}
	}

	public void waitForInit() {
		// Spins in 10 ms steps, swallowing interrupts, and has no timeout.
		while (this.cypher == null) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
	}

}
