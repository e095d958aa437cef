/*
 * Listens on the port from Configure and serves each accepted socket on a new thread. Each thread
 * parses the request, picks a processor from the path, lets it write the reply, and then closes
 * the socket.
 */
package shttp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import shttp.process.HttpRouteProcessor;
import shttp.process.HttpVersionProcessor;

import valvadex.dbx.Configure;

public class Httpd implements Runnable {

   
    protected Socket client;
    private static int port=0;
    

    public Httpd(Socket client)  {
        this.client = client;
    }
  
    
    public void run() {
        try {
            InputStream in = client.getInputStream();
            HttpInputStream httpIn = new HttpInputStream(in);
            // The client address is stored before processing so handlers can check where the
            // request came from.
            httpIn.remoteIp = ((InetSocketAddress) client.getRemoteSocketAddress()).getAddress().getHostAddress();
            HttpProcessor processor = getProcessor(httpIn);
            OutputStream out = client.getOutputStream();
            // The input stream is handed over so the output side can use the parsed request.
            HttpOutputStream httpOut = new HttpOutputStream(out, httpIn);
            processor.processRequest(httpOut);
            httpOut.flush();
        } catch (IOException ex) {
        	ex.printStackTrace();
            
        }finally {
           
            try {
                // The socket is closed even when parsing or processing throws.
                client.close();
            } catch (IOException ex) {
            }
        }
    }

    protected  HttpProcessor getProcessor(HttpInputStream httpIn) {
        // HttpException is itself a processor, so a parse error becomes an error reply and no
        // separate error path is needed.
        try {
            httpIn.readRequest();
            // Only the exact path "/version" is special; every other path goes through the route
            // table.
            if(httpIn.path.equals("/version")){
            	return new HttpVersionProcessor(httpIn);
            }
            return new HttpRouteProcessor(httpIn);
        } catch (HttpException ex) {
            return ex;
        } catch (Exception ex) {
            // Any other failure becomes a 500 reply whose body holds the stack trace inside a PRE
            // block.
            StringWriter trace = new StringWriter();
            ex.printStackTrace(new PrintWriter(trace, true));
            return new HttpException(500, "<PRE>" + trace + "</PRE>");
        }
    }
    
    public static void startup() {
    	ServerSocket server = null;
    	Configure conf = Configure.getInstance();
    	port = conf.valvadex_managed_port;
        try {
            server = new ServerSocket(port);
            System.out.println("Simple Web Server Start ");
            
            // Runs until accept throws; the server socket is then closed and startup returns.
            while(true) {
                Socket client = server.accept();
                Httpd httpd = new Httpd(client);
                new Thread(httpd).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (server != null) {
                try {
                    server.close();
                } catch (IOException ex) {
                }
            }
        }
    }
}
