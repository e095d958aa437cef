/*
 * Declares operations on one database object identified by an OID: reading and writing attributes
 * by name, deleting it, checking that it is an instance, taking read or write locks, and adding,
 * replacing or removing elements of set and sequence attributes, the sequence ones at a given
 * position.
 */
package cubrid.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public interface CUBRIDOID {
	public ResultSet getValues(String[] attributes) throws SQLException;
	public void setValues(String[] attributes, Object[] values) throws SQLException;
	public void remove() throws SQLException;
	public boolean isInstance() throws SQLException;
	public void setReadLock() throws SQLException;
	public void setWriteLock() throws SQLException;
	public void addToSet(String sql, Object values) throws SQLException;
	public void removeFromSet(String sql, Object values) throws SQLException;
	public void addToSequence(String sql, int position, Object values) throws SQLException;
	public void putIntoSequence(String sql, int position, Object values) throws SQLException;
	public void removeFromSequence(String sql, int position) throws SQLException;
	public String getOidString() throws SQLException;
	public String getTableName() throws SQLException;
	/**
	 * Returns the raw identifier bytes, and unlike the other data accessors declares no
	 * SQLException.
	 */
	public byte[] getOID();
	public Connection getConnection();
}
