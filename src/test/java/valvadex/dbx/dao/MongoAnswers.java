/*
 * Plays the MongoDB server for the agent's tasks. on() stores reply documents per command name,
 * and answer() hands them out in turn, with a separate count for each calling task class. pool()
 * puts entries into MongoConnection.connTable whose client and database are dynamic proxies, so
 * pooled commands go through answer(). listen() serves the same answers over a loopback socket to
 * clients the agent opens itself, reading and writing the wire protocol by hand. Any proxy method
 * not handled falls to other(), which throws for everything but close, void methods and Object's
 * methods.
 */
package valvadex.dbx.dao;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.RawBsonDocument;
import org.bson.codecs.DocumentCodec;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;

/**
 * What a MongoDB server answers to the agent's commands, made by the tests: idle entries in
 * MongoConnection's pool whose client and database (the driver's interfaces) answer runCommand by
 * the command's name: each task that asks gets the answers in turn, the last one repeated.
 */
public class MongoAnswers {
	/**
	 * Maps a command name to its replies, in turn order.
	 */
	final Map<String, List<Document>> answers = new HashMap<String, List<Document>>();
	/**
	 * The next turn per command and calling class, keyed as name@class.
	 */
	final Map<String, Integer> turn = new HashMap<String, Integer>();
	/**
	 * Every command name asked, in order; synchronized because the pooled proxies and the server
	 * threads both add to it.
	 */
	public final List<String> ran = Collections.synchronizedList(new ArrayList<String>());
	List<?> databases = new ArrayList<Object>();

	/**
	 * Replaces any turns set before for the command; given no documents, every ask of it fails in
	 * answer with IndexOutOfBoundsException.
	 */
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
		// A command document's first key is its name: {serverStatus: 1} gives serverStatus.
		String name = cmd.keySet().iterator().next();
		ran.add(name);
		List<Document> l = answers.get(name);
		// Over the wire, serve turns this exception into an error reply.
		if (l == null)
			throw new IllegalStateException("no answer made for " + name);
		String key = name;
		// The first stack frame in valvadex.dbx.counter. names the asking task, with any $inner
		// part cut off, so each task class keeps its own count. With turns [a, b], one task gets
		// a, b, b, and so on, while another starts again at a; callers outside that package share
		// the bare name's count.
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
		// Each entry gets its own admin database and its own client proxy.
		for (int i = 0; i < n; i++) {
			MongoDatabase db = database("admin");
			MongoClient client = (MongoClient) proxy(MongoClient.class, new InvocationHandler() {
				public Object invoke(Object p, Method m, Object[] a) {
					if (m.getName().equals("getDatabase"))
						return database((String) a[0]);
					if (m.getName().equals("listDatabaseNames"))
						return iterable(m.getReturnType(), databases);
					if (m.getName().equals("listDatabases")) {
						List<Document> docs = new ArrayList<Document>();
						for (Object name : databases)
							docs.add(new Document("name", name));
						return iterable(m.getReturnType(), docs);
					}
					return other(p, m, a);
				}
			});
			// The entry is keyed by the database's identity hash and put into connTable while
			// holding the MongoConnection.class monitor.
			synchronized (MongoConnection.class) {
				MongoConnection.connTable.put(System.identityHashCode(db),
						new MongoConnInfo(System.currentTimeMillis(), client, db));
			}
		}
		return this;
	}

	/**
	 * The same answers over the wire, on a port of this machine, for the clients the agent opens
	 * itself: a standalone server that takes no sessions. Returns the port.
	 */
	public int listen() throws IOException {
		// Port 0 lets the system choose a free port; the socket is bound to loopback with a
		// backlog of 50.
		final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// Each accepted socket is served on its own thread. An IOException, as when a client
		// closes and readInt reaches end of stream, ends that thread quietly. All these threads
		// are daemons, so they do not keep the JVM alive.
		Thread accept = new Thread() {
			public void run() {
				try {
					while (true) {
						final Socket s = server.accept();
						Thread t = new Thread() {
							public void run() {
								try {
									serve(s);
								} catch (IOException e) {
								}
							}
						};
						t.setDaemon(true);
						t.start();
					}
				} catch (IOException e) {
				}
			}
		};
		accept.setDaemon(true);
		accept.start();
		return server.getLocalPort();
	}

	/** Reads OP_QUERY (the handshake) and OP_MSG commands; answers each by OP_REPLY or OP_MSG. */
	void serve(Socket s) throws IOException {
		DataInputStream in = new DataInputStream(s.getInputStream());
		while (true) {
			// messageLength is little-endian and counts its own 4 bytes, while readInt reads
			// big-endian, hence reverseBytes; the rest is read in from offset 4, so header offsets
			// index the buffer directly.
			byte[] m = new byte[Integer.reverseBytes(in.readInt())];
			in.readFully(m, 4, m.length - 4);
			ByteBuffer b = ByteBuffer.wrap(m).order(ByteOrder.LITTLE_ENDIAN);
			// requestID sits at offset 4 and opCode at 12 of the 16-byte header.
			int id = b.getInt(4), op = b.getInt(12);
			// OP_MSG (2013) has 4 flag bytes and a 1-byte section kind after the header, which
			// puts the document at 21; OP_QUERY (2004) has 4 flag bytes, which puts it at 20.
			b.position(op == 2013 ? 21 : 20);
			if (op == 2004) { // collection name, skip and limit before the command
				while (b.get() != 0)
					;
				b.position(b.position() + 8);
			}
			// A BSON document starts with its int32 length; the absolute getInt reads it without
			// moving the position, so get copies the whole document.
			byte[] doc = new byte[b.getInt(b.position())];
			b.get(doc);
			Document cmd = new RawBsonDocument(doc).decode(new DocumentCodec());
			String name = cmd.keySet().iterator().next();
			Document r;
			// Handshakes get a fixed reply from a writable primary; they use no turn and are not
			// added to ran.
			if (name.equalsIgnoreCase("isMaster") || name.equals("hello")) {
				r = new Document("ismaster", true).append("isWritablePrimary", true).append("helloOk", true)
						.append("maxWireVersion", 17).append("minWireVersion", 0).append("maxBsonObjectSize", 16777216)
						.append("maxMessageSizeBytes", 48000000).append("maxWriteBatchSize", 100000).append("ok", 1.0);
			} else {
				try {
					// The copy keeps the stored document unchanged when ok is appended, so the
					// tests' documents need no ok field.
					r = new Document(answer(cmd));
					if (!r.containsKey("ok"))
						r.append("ok", 1.0);
				} catch (IllegalStateException e) {
					// An unanswered command gets an ok 0 reply with the message, and the
					// connection stays open.
					r = new Document("ok", 0.0).append("errmsg", e.getMessage()).append("code", 59);
				}
			}
			ByteBuffer body = new RawBsonDocument(r, new DocumentCodec()).getByteBuffer().asNIO();
			// The reply is 16 header bytes, then 5 for OP_MSG (flags and section kind) or 20 for
			// OP_REPLY (responseFlags, cursorID, startingFrom, numberReturned); a 100-byte body
			// sent as OP_MSG makes 121 bytes.
			ByteBuffer o = ByteBuffer.allocate(16 + (op == 2013 ? 5 : 20) + body.remaining()).order(ByteOrder.LITTLE_ENDIAN);
			// The header holds the length, requestID 0, responseTo set to the request's id, and
			// opCode 2013 or 1, OP_REPLY.
			o.putInt(o.capacity()).putInt(0).putInt(id).putInt(op == 2013 ? 2013 : 1);
			// OP_REPLY ends its fixed fields with numberReturned 1, for the one document.
			if (op == 2013)
				o.putInt(0).put((byte) 0);
			else
				o.putInt(0).putLong(0).putInt(0).putInt(1);
			o.put(body);
			s.getOutputStream().write(o.array());
		}
	}

	/** A database of a pooled client: the commands answered as above. */
	MongoDatabase database(final String name) {
		// Only runCommand is answered, with a Document as its first argument; every other method
		// falls to other().
		return (MongoDatabase) proxy(MongoDatabase.class, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) {
				if (m.getName().equals("runCommand"))
					return answer((Document) a[0]);
				return other(p, m, a);
			}
		});
	}

	/**
	 * Serves the driver's iterable types by the return type asked. iterator and cursor open a
	 * fresh pass over items on each call, into fills the given collection, and first gives null
	 * when there are no items. A method whose return type the proxy itself satisfies gives the
	 * proxy back, so chained settings keep working.
	 */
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

	/**
	 * next past the end throws as the underlying iterator does, while tryNext gives null.
	 */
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

	/**
	 * close and void methods do nothing, and hashCode and equals go by identity. Any other method
	 * throws UnsupportedOperationException named after it, so an unanswered driver call shows
	 * which method was missing.
	 */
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

	/**
	 * Makes a proxy of the one interface, from this class's loader.
	 */
	static Object proxy(Class<?> type, InvocationHandler h) {
		return Proxy.newProxyInstance(MongoAnswers.class.getClassLoader(), new Class<?>[] { type }, h);
	}
}
