package valvadex.dbx.dao;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Test-side JDBC fake, not a database: the statements of its connections answer each SQL text with
 * the rows the test gave for the longest fragment that the text contains, ignoring case (an empty
 * result when none does). Values convert as a driver would (a text that is not a number fails
 * getInt) and an unknown column throws. Every statement run is logged with its bound parameters.
 * pool() hands connections to ConnectionMaker as released ones, so DaoProxy takes them from there.
 */
public class RowsConnection {

	/** Rows with named columns, in order. */
	public static class Table {
		final String[] columns;
		final List<Object[]> rows = new ArrayList<Object[]>();

		Table(String columns) {
			this.columns = columns.split("\\s*,\\s*");
		}

		/** Adds a row by position. */
		public Table add(Object... values) {
			rows.add(Arrays.copyOf(values, columns.length));
			return this;
		}

		/** Adds a row by name: name, value, name, value...; columns not named are null. */
		public Table row(Object... nameValues) {
			Object[] r = new Object[columns.length];
			for (int i = 0; i < nameValues.length; i += 2)
				r[index((String) nameValues[i])] = nameValues[i + 1];
			rows.add(r);
			return this;
		}

		public List<Object[]> rows() {
			return rows;
		}

		int index(String name) {
			for (int i = 0; i < columns.length; i++)
				if (columns[i].equalsIgnoreCase(name))
					return i;
			throw new IllegalArgumentException("no column " + name);
		}
	}

	/** Rows made when the statement runs, from its text and bound parameters. */
	public interface Answer {
		Table rows(String sql, List<Object> params);
	}

	/** One statement run. */
	public static class Query {
		public final String sql;
		public final List<Object> params;

		Query(String sql, List<Object> params) {
			this.sql = sql;
			this.params = params;
		}
	}

	public static Table table(String columns, Object[]... rows) {
		Table t = new Table(columns);
		for (Object[] r : rows)
			t.add(r);
		return t;
	}

	private final Map<String, Answer> answers = Collections.synchronizedMap(new LinkedHashMap<String, Answer>());
	public final List<Query> log = Collections.synchronizedList(new ArrayList<Query>());

	/**
	 * Answers SQL containing fragment with these rows, replacing an earlier answer for it; given
	 * more tables, the first run gets the first, the next run the next, and the last one stays.
	 */
	public RowsConnection on(String fragment, final Table... turns) {
		return on(fragment, new Answer() {
			int run;

			public synchronized Table rows(String sql, List<Object> params) {
				return turns[Math.min(run++, turns.length - 1)];
			}
		});
	}

	public RowsConnection on(String fragment, Answer answer) {
		answers.put(fragment, answer);
		return this;
	}

	/** The statements run so far whose text contains fragment, ignoring case. */
	public List<Query> ran(String fragment) {
		List<Query> out = new ArrayList<Query>();
		synchronized (log) {
			for (Query q : log)
				if (q.sql.toLowerCase().contains(fragment.toLowerCase()))
					out.add(q);
		}
		return out;
	}

	/** A new connection answering from this set of rows. */
	public Connection connection() {
		return (Connection) proxy(Connection.class, new Handler() {
			boolean closed;

			Object call(String m, Object[] a) throws SQLException {
				if (m.equals("prepareStatement") || m.equals("prepareCall"))
					return statement((String) a[0]);
				if (m.equals("createStatement"))
					return statement(null);
				if (m.equals("close"))
					closed = true;
				if (m.equals("isClosed"))
					return closed;
				if (m.equals("isValid"))
					return !closed;
				if (m.equals("getAutoCommit"))
					return true;
				return NONE;
			}
		});
	}

	/** Adds n new connections to ConnectionMaker's pool for dbname, as released ones. */
	public RowsConnection pool(String dbname, int n) {
		for (int i = 0; i < n; i++)
			ConnectionMaker.release(dbname, connection());
		return this;
	}

	Answer answerFor(String sql) {
		Answer best = null;
		int len = -1;
		String text = sql.toLowerCase();
		synchronized (answers) {
			for (Map.Entry<String, Answer> e : answers.entrySet()) {
				if (text.contains(e.getKey().toLowerCase()) && e.getKey().length() > len) {
					best = e.getValue();
					len = e.getKey().length();
				}
			}
		}
		return best;
	}

	private Object statement(final String prepared) {
		return proxy(CallableStatement.class, new Handler() {
			final Map<Integer, Object> params = new LinkedHashMap<Integer, Object>();
			Object result;

			Object call(String m, Object[] a) throws SQLException {
				if (m.startsWith("set") && a != null && a.length == 2 && a[0] instanceof Integer) {
					params.put((Integer) a[0], m.equals("setNull") ? null : a[1]);
					return NONE;
				}
				if (m.equals("executeQuery") || m.equals("execute") || m.equals("executeUpdate")) {
					String sql = a != null && a.length > 0 ? (String) a[0] : prepared;
					List<Object> p = new ArrayList<Object>(params.values());
					log.add(new Query(sql, p));
					Answer ans = answerFor(sql);
					Table t = ans == null ? null : ans.rows(sql, p);
					if (m.equals("executeUpdate"))
						return t == null ? 0 : t.rows.size();
					result = resultSet(t == null ? table("") : t);
					return m.equals("execute") ? Boolean.TRUE : result;
				}
				if (m.equals("getResultSet")) {
					Object r = result;
					result = null;
					return r;
				}
				if (m.equals("getUpdateCount"))
					return -1;
				if (m.equals("getMoreResults"))
					return false;
				if (m.equals("clearParameters"))
					params.clear();
				return NONE;
			}
		});
	}

	private static Object resultSet(final Table t) {
		final ResultSetMetaData md = (ResultSetMetaData) proxy(ResultSetMetaData.class, new Handler() {
			Object call(String m, Object[] a) {
				if (m.equals("getColumnCount"))
					return t.columns.length;
				if (m.equals("getColumnName") || m.equals("getColumnLabel"))
					return t.columns[(Integer) a[0] - 1];
				if (m.equals("getColumnType"))
					return Types.VARCHAR;
				return NONE;
			}
		});
		return proxy(ResultSet.class, new Handler() {
			int at = -1;
			boolean wasNull;

			Object call(String m, Object[] a) throws SQLException {
				if (m.equals("next"))
					return ++at < t.rows.size();
				if (m.equals("getMetaData"))
					return md;
				if (m.equals("wasNull"))
					return wasNull;
				if (m.equals("findColumn"))
					return column(a[0]) + 1;
				if (m.startsWith("get") && a != null && a.length >= 1) {
					if (at < 0 || at >= t.rows.size())
						throw new SQLException("no current row");
					Object v = t.rows.get(at)[column(a[0])];
					wasNull = v == null;
					return convert(v, m.substring(3));
				}
				return NONE;
			}

			int column(Object c) throws SQLException {
				if (c instanceof Integer) {
					int i = (Integer) c;
					if (i < 1 || i > t.columns.length)
						throw new SQLException("Invalid column index: " + i, "99999", 17003);
					return i - 1;
				}
				for (int i = 0; i < t.columns.length; i++)
					if (t.columns[i].equalsIgnoreCase((String) c))
						return i;
				throw new SQLException("Invalid column name: " + c, "99999", 17006);
			}
		});
	}

	static Object convert(Object v, String type) throws SQLException {
		if (type.equals("Object") || type.equals("Bytes"))
			return v;
		if (type.equals("String"))
			return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
		if (type.equals("Timestamp") || type.equals("Date")) {
			if (v == null)
				return null;
			long ms = v instanceof java.util.Date ? ((java.util.Date) v).getTime()
					: v instanceof Number ? ((Number) v).longValue() : Timestamp.valueOf(v.toString()).getTime();
			return type.equals("Date") ? new java.sql.Date(ms) : new Timestamp(ms);
		}
		BigDecimal n;
		if (v == null)
			n = BigDecimal.ZERO;
		else if (v instanceof Boolean)
			n = ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
		else {
			try {
				n = new BigDecimal(v.toString().trim());
			} catch (NumberFormatException e) {
				throw new SQLException("Fail to convert to internal representation: " + v, "99999", 17059);
			}
		}
		if (type.equals("BigDecimal"))
			return v == null ? null : n;
		if (type.equals("Int"))
			return n.intValue();
		if (type.equals("Long"))
			return n.longValue();
		if (type.equals("Short"))
			return n.shortValue();
		if (type.equals("Byte"))
			return n.byteValue();
		if (type.equals("Float"))
			return n.floatValue();
		if (type.equals("Double"))
			return n.doubleValue();
		if (type.equals("Boolean"))
			return n.signum() != 0;
		throw new SQLException("get" + type + " not answered");
	}

	static final Object NONE = new Object();

	/** Handles what call answers; Object's methods by identity; other void methods do nothing. */
	abstract static class Handler implements InvocationHandler {
		abstract Object call(String method, Object[] args) throws SQLException;

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String m = method.getName();
			if (m.equals("hashCode") && args == null)
				return System.identityHashCode(proxy);
			if (m.equals("equals") && args != null && args.length == 1)
				return proxy == args[0];
			if (m.equals("toString") && args == null)
				return "RowsConnection." + method.getDeclaringClass().getSimpleName();
			Object r = call(m, args);
			if (r != NONE)
				return r;
			if (method.getReturnType() == void.class || m.equals("close"))
				return null;
			if (m.equals("getWarnings") || m.equals("clearWarnings"))
				return null;
			throw new SQLException(method.getDeclaringClass().getSimpleName() + "." + m + " not answered");
		}
	}

	static Object proxy(Class<?> type, InvocationHandler h) {
		return Proxy.newProxyInstance(RowsConnection.class.getClassLoader(), new Class<?>[] { type }, h);
	}
}
