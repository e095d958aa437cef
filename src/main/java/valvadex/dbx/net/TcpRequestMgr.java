/*
 * Holds a two-part request queue shared by two Sender threads, and starts those senders plus one
 * Receiver when the singleton is created. add fills the first part and addProfile the second; a
 * rejected put increments sendDropped. Queue capacities follow the configuration through a
 * ConfObserver callback.
 */
package valvadex.dbx.net;

import valvadex.dbx.Configure;
import valvadex.dbx.conf.ConfThread;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.AbstractPack;
import valvadex.util.RequestDoubleQueue;

public class TcpRequestMgr {
	private static TcpRequestMgr instance;

	public synchronized static  TcpRequestMgr getInstance(){
		if(instance == null){
			instance = new TcpRequestMgr();
		}
		return instance;
	}
	static class Data {
		byte flag;
		AbstractPack pack;
		public boolean flush;

		public Data(byte flag, boolean flush, AbstractPack pack) {
			this.flag = flag;
			this.pack = pack;
			this.flush = flush;
		}
	}

	protected Configure conf = Configure.getInstance();
	protected RequestDoubleQueue<Data> queue = new RequestDoubleQueue<Data>(conf.net_send_queue1_size,
			conf.net_send_queue2_size);

	
	public long sendDropped;
	public long sendBytes;
	/**
	 * sendBytes and sendPack are incremented by Sender only for frames within
	 * conf.net_send_max_bytes.
	 */
	public long sendPack;

	public void add(int flag, boolean flush, AbstractPack p) {
		boolean ok = queue.put1(new Data((byte) flag, flush, p));
		if (!ok)
			sendDropped++;
	}

	public void addProfile(int flag, boolean flush, AbstractPack p) {
		boolean ok = queue.put2(new Data((byte) flag, flush, p));
		if (!ok)
			sendDropped++;
	}

	/**
	 * Java runs field initializers, including the three threads declared below, before this body,
	 * so the threads exist when they are started here.
	 */
	public TcpRequestMgr() {
		receiver.start();

		sender.start();
		sender2.start();

		ConfThread.valvadex(receiver) ; 
		ConfThread.valvadex(sender) ;  
		ConfThread.valvadex(sender2) ;  
		
		queue.setCapacity(conf.net_send_queue1_size, conf.net_send_queue2_size);
		// Re-applies both capacities whenever the configuration changes.
		ConfObserver.add("TcpRequestMgr", new Runnable() {
			public void run() {
				queue.setCapacity(conf.net_send_queue1_size, conf.net_send_queue2_size);
			}
		});

	}

	final Thread sender = new Sender();
	final Thread sender2 = new Sender();
	final Thread receiver = new Receiver();

}
