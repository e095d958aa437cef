/*
 * Starts the accept loop once, on a named daemon thread that will not keep the JVM alive; because
 * getInstance is synchronized, concurrent first callers share that one thread.
 */
package shttp;

public class Server extends Thread {

	private static Server instance;

	public final static synchronized Server getInstance() {
		if (instance == null) {
			instance = new Server();
			instance.setName("Agentless-Server");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	public void run() {
		Httpd.startup();
	}
}
