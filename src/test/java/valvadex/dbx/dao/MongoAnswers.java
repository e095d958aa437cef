package valvadex.dbx.dao;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bson.Document;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;

/**
 * What a MongoDB server answers to the agent's commands, made by the tests: idle entries in
 * MongoConnection's pool whose client and database (the driver's interfaces) answer runCommand by
 * the command's name: each task that asks gets the answers in turn, the last one repeated.
 */
public class MongoAnswers {
	final Map<String, List<Document>> answers = new HashMap<String, List<Document>>();
	final Map<String, Integer> turn = new HashMap<String, Integer>();
	public final List<String> ran = Collections.synchronizedList(new ArrayList<String>());
	List<?> databases = new ArrayList<Object>();

	public MongoAnswers on(String command, Document... turns) {
		answers.put(command, new ArrayList<Document>(java.util.Arrays.asList(turns)));
		return this;
	}

	/** The names listDatabaseNames gives. */
	public MongoAnswers databases(String... names) {
		databases = java.util.Arrays.asList(names);
		return this;
	}

	synchronized Document answer(Document cmd) {
		String name = cmd.keySet().iterator().next();
		ran.add(name);
		List<Document> l = answers.get(name);
		if (l == null)
			throw new IllegalStateException("no answer made for " + name);
		String key = name;
		for (StackTraceElement e : new Throwable().getStackTrace())
			if (e.getClassName().startsWith("valvadex.dbx.counter.")) {
				key = name + "@" + e.getClassName().replaceAll("\\$.*", "");
				break;
			}
		Integer n = turn.get(key);
		int i = n == null ? 0 : n;
		turn.put(key, i + 1);
		return l.get(Math.min(i, l.size() - 1));
	}

	/** Puts n idle entries into MongoConnection's pool. */
	public MongoAnswers pool(int n) {
		for (int i = 0; i < n; i++) {
			MongoDatabase db = database("admin");
			MongoClient client = (MongoClient) proxy(MongoClient.class, new InvocationHandler() {
				public Object invoke(Object p, Method m, Object[] a) {
					if (m.getName().equals("getDatabase"))
						return database((String) a[0]);
					if (m.getName().equals("listDatabaseNames"))
						return iterable(m.getReturnType(), databases);
					return other(p, m, a);
				}
			});
			synchronized (MongoConnection.class) {
				MongoConnection.connTable.put(System.identityHashCode(db),
						new MongoConnInfo(System.currentTimeMillis(), client, db));
			}
		}
		return this;
	}

	/** A database of a pooled client: the commands answered as above. */
	MongoDatabase database(final String name) {
		return (MongoDatabase) proxy(MongoDatabase.class, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) {
				if (m.getName().equals("runCommand"))
					return answer((Document) a[0]);
				return other(p, m, a);
			}
		});
	}

	static Object iterable(Class<?> type, final List<?> items) {
		return proxy(type, new InvocationHandler() {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			public Object invoke(Object p, Method m, Object[] a) {
				if (m.getName().equals("iterator") || m.getName().equals("cursor"))
					return cursor(items.iterator());
				if (m.getName().equals("into")) {
					((Collection) a[0]).addAll(items);
					return a[0];
				}
				if (m.getName().equals("first"))
					return items.isEmpty() ? null : items.get(0);
				return m.getReturnType().isInstance(p) ? p : other(p, m, a);
			}
		});
	}

	static Object cursor(final Iterator<?> it) {
		return proxy(MongoCursor.class, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) {
				if (m.getName().equals("hasNext"))
					return it.hasNext();
				if (m.getName().equals("next"))
					return it.next();
				if (m.getName().equals("tryNext"))
					return it.hasNext() ? it.next() : null;
				return other(p, m, a);
			}
		});
	}

	static Object other(Object p, Method m, Object[] a) {
		if (m.getName().equals("close") || m.getReturnType() == void.class)
			return null;
		if (m.getName().equals("hashCode"))
			return System.identityHashCode(p);
		if (m.getName().equals("equals"))
			return p == a[0];
		if (m.getName().equals("toString"))
			return m.getDeclaringClass().getSimpleName() + "@test";
		throw new UnsupportedOperationException(m.getName());
	}

	static Object proxy(Class<?> type, InvocationHandler h) {
		return Proxy.newProxyInstance(MongoAnswers.class.getClassLoader(), new Class<?>[] { type }, h);
	}
}
