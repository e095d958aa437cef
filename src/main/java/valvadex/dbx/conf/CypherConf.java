/*
 * Unpacks the network key material sent to the agent and builds the shared Cypher from it.
 * updateNetCypherKey first decrypts the payload when cypher_level is positive, then reads it in a
 * fixed order of int, blob and int. An optional trailing int sets PUBLIC_IP.
 */
package valvadex.dbx.conf;

import valvadex.dbx.Configure;
import valvadex.dbx.Cypher;
import valvadex.dbx.Logger;
import valvadex.dbx.SecurityMaster;
import valvadex.io.DataInputX;

public class CypherConf {

	public static int TRANSFER_KEY;

	public static byte[] SECURE_KEY;

	public static int HIDE_KEY;

	public static int PUBLIC_IP;
	
	public static Cypher cypher = Cypher.dummy;
	
	public static void updateNetCypherKey(byte[] data) {

        try {
	        Configure conf = Configure.getInstance();
            if (conf.cypher_level > 0) {
                data = SecurityMaster.getInstance().cypher.decrypt(data, 0, data.length);
            }
            DataInputX in = new DataInputX(data);

            TRANSFER_KEY = in.readInt();
            SECURE_KEY = in.readBlob();
            HIDE_KEY = in.readInt();

            // PUBLIC_IP is read only when bytes remain, so a payload without it leaves the
            // previous value in place.
            if (in.available() > 0) {
                PUBLIC_IP = in.readInt();
            }
            cypher = new Cypher(SECURE_KEY, HIDE_KEY);
        } catch (Exception e) {
            // On any failure the cypher falls back to Cypher.dummy rather than keeping the
            // previous one.
            cypher = Cypher.dummy;
            Logger.println("WA114", e.getMessage());
        }

    }
}
