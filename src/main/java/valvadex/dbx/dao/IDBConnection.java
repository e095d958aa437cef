/*
 * Gives a connection's error count and a reconnect attempt.
 */
package valvadex.dbx.dao;

public interface IDBConnection {
	int getErrCnt();
	boolean retryConnection();
}
