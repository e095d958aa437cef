/*
 * Holds one error report as public fields: the throwable, the dbc and service ints, a Step profile
 * and a stack-trace flag. AsyncRunner sends these reports to its alert path.
 */
package valvadex.dbx.util;

import valvadex.lang.step.Step;

public class ErrorData {
	public Throwable error;
	public int dbc;
	public int service;
	public Step[] profile;
	public boolean isStackTrace;
	
	public ErrorData(Throwable error, int dbc, int service, Step[] profile,boolean isStackTrace) {
		super();
		this.error = error;
		this.dbc = dbc;
		this.service = service;
		this.profile = profile;
		this.isStackTrace = isStackTrace;
	}

	@Override
	public String toString() {
		return "LeakData [error=" + error + ", dbc=" + dbc + ", service=" + service + ", profile=" + profile + "]";
	}
	
	
}
