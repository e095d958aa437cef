/*
 * Command-line tool that stores a uid, user and password record, DES-encrypted with
 * SecurityMaster.SECURE_KEY, in a file under valvadex.home, and reads it back. main waits for
 * Configure and SecurityMaster to finish initialising before it parses flags. -update serialises a
 * USER with toBytes, pads and encrypts it, then saves it. -print and getUserPassword read the same
 * file, decrypt it and deserialise one record with toUser.
 */
package valvadex.dbx;

import java.io.File;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.util.FileUtil;
import valvadex.util.Pair;
import valvadex.util.ShellArg;
import valvadex.util.StringUtil;

public class DbUser {
	/**
	 * One record; toBytes writes and toUser reads the fields in the order uid, user, passwd.
	 */
	public static class USER {
		String uid;
		String user;
		String passwd;
	}

	//-update -uid [uid] -user [user] -password [password] [-filename filename]
	//-print -uid [uid] [-filename filename]
	
	public static void main(String[] args) throws Exception {
		Configure conf = Configure.getInstance();
		// Blocks until configuration is loaded, so that conf.license is read only after loading.
		conf.waitForInit();
		if( StringUtil.isEmpty(conf.license) ){
			System.out.println("No license available");
			System.exit(1);
		}
		SecurityMaster.getInstance().waitForInit();
		
		ShellArg sa = new ShellArg(args);
		// When both flags are given, -update is used and -print is ignored.
		boolean update = sa.hasKey("-update");
		boolean print = sa.hasKey("-print");
		String filename = null;
		if(sa.hasKey("-filename"))
			filename = sa.get("-filename");
		if (update) {
			update(sa, filename);
		} else if(print){
			print(sa, filename);
		} else {
			usage();
		}
		System.exit(0);
	}
		
	private static void usage() {
		System.out.println("Usage: ");
		System.out.println("\t create: -update -uid [uid] -user [user] -password [password] [-filename filename]");
		System.out.println("\t check : -print -uid [uid] [-filename filename]");
	}
	
	private static void print(ShellArg sa, String filename) {
		String uid = sa.get("-uid");
		Pair<String, String> user = getUserPassword(uid, filename);
		if( user != null) {
			System.out.println("The uid(" + uid + ") is existed [" + user.getLeft()+"/*****]" + " : " + filename);
		} else {
			System.out.println("File not exist or Invalid file: " + filename + "  uid: " + uid);
		}
	}
	
	private static void update(ShellArg sa, String filename) throws Exception {
		USER u = new USER();
		u.uid = sa.get("-uid");
		u.user = sa.get("-user");
		u.passwd = sa.get("-password");
		
		System.out.println("user: " + u.user + "  password: *****");
		
		// All three values are required; a missing one only prints usage, and main still exits
		// with status 0.
		if( u.uid == null || u.user == null || u.passwd==null) {
			usage();	
		} else { 
			byte[] SECURE_KEY = SecurityMaster.getInstance().SECURE_KEY;
			if ( (SECURE_KEY==null) || (SECURE_KEY.length == 0) )  {
				System.out.println("There is no license");
				return;
			} else {
				byte[] plain = toBytes(u);
				byte[] cypher = encryptBytes(plain, SECURE_KEY);
				// FileUtil.save reports failure as -1, the only result treated as an error here.
				if (save(cypher, filename) != -1) {
					System.out.println("The uid(" + u.uid+") is updated!!");
				} else {
					System.out.println("The uid update is failed!!");
				}
			}
		}
	}

	
	/**
	 * Returns (user, password) only when the stored uid equals the requested one; a missing file,
	 * a different uid or any exception, which is logged, gives null. A null filename means
	 * db.user.
	 */
	public static Pair<String, String> getUserPassword(String uid, String filename) {
		try {
			byte[] cypher = read(filename);
			if (cypher == null) {
				System.out.println("File not exist or Invalid file: " + (filename==null ? "db.user" : filename ));
				return null;
			}
			byte[] SECURE_KEY = SecurityMaster.getInstance().SECURE_KEY;
			byte[] plain = decryptBytes(cypher, SECURE_KEY);
			// The zero bytes added by padding sit after the third text and are left unread.
			USER u = toUser(plain);
			if( u.uid.equals(uid) ) {
				return new Pair<String, String>(u.user, u.passwd);
			} else {
				System.out.println("unknown uid " + u.uid);
			}
		} catch (Exception e) {
			Logger.printStackTrace(e);
		}
		return null;
	}

	private static int save(byte[] cypher, String filename) {
		// Builds home + '/' + name, with the current directory as the default home and db.user as
		// the default name; read uses the same rule, so both reach one file.
		String file = SystemX.getProperty("valvadex.home", ".") + (filename==null ? "/db.user" : '/' + filename );
		return FileUtil.save(file, cypher);
	}

	private static byte[] read(String filename) {
		String file = SystemX.getProperty("valvadex.home", ".") + (filename==null ? "/db.user" : '/' + filename );
		return FileUtil.readAll(new File(file));
	}

	private static byte[] toBytes(USER u) {
		DataOutputX out = new DataOutputX();
		out.writeObfusText(u.uid);
		out.writeObfusText(u.user);
		out.writeObfusText(u.passwd);
		return out.toByteArray();
	}

	private static USER toUser(byte[] b) {
		DataInputX in = new DataInputX(b);
		USER u = new USER();
		u.uid = in.readObfusText();
		u.user = in.readObfusText();
		u.passwd = in.readObfusText();
		return u;
	}

	/**
	 * DES in ECB mode without cipher padding, so padding() must first bring the input to a
	 * multiple of 8 bytes.
	 */
	private static byte[] encryptBytes(byte[] plain, byte[] ckey) throws Exception {
		SecretKey key = genKey(ckey);
		Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] plainBytes = padding(plain);
		return cipher.doFinal(plainBytes);
	}

	/**
	 * Expects a length that is a multiple of 8, as encryptBytes produces; other lengths make
	 * doFinal throw.
	 */
	private static byte[] decryptBytes(byte[] cyper, byte[] ckey) throws Exception {
		SecretKey key = genKey(ckey);
		Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher.doFinal(cyper);
	}

	/**
	 * DESKeySpec needs 8 bytes: a longer key is cut to its first 8, and a shorter one is
	 * zero-filled at the end.
	 */
	private static SecretKey genKey(byte[] ckey) throws GeneralSecurityException {
		byte[] key = new byte[8];
		System.arraycopy(ckey, 0, key, 0, Math.min(8, ckey.length));
		return SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key));
	}
	
	
	private static byte[] padding(byte[] src) {
		// Always adds 1 to 8 zero bytes, even for aligned input: 13 bytes become 16 and 16 bytes
		// become 24.
		int destlen = (src.length / 8 + 1) * 8;
		byte[] dest = new byte[destlen];
		System.arraycopy(src, 0, dest, 0, src.length);
		return dest;
	}

}
