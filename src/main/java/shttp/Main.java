/*
 * Sets the server location to the working directory and the HTML root to its "html" subdirectory,
 * then runs the accept loop on the calling thread.
 */
package shttp;

import java.io.File;
import java.io.IOException;

public class Main {
	
	public static void main(String[] args) throws IOException{
			HTTP.PORT = 8888;
            HTTP.SERVER_LOCATION = new File(".");
            HTTP.HTML_ROOT = new File(HTTP.SERVER_LOCATION ,"html");
            Httpd.startup();
	}

}
