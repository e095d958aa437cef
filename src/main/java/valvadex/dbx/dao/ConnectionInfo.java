/*
 * Usage record for one pooled connection: creation time, last handout time and handout count.
 */
package valvadex.dbx.dao;

class ConnectionInfo {
	long connTime;
	long lastTime;
	long count;

	public ConnectionInfo(long currentTime) {
		this.connTime = currentTime;
		this.lastTime = 0;
		this.count = 0;
	}
}
