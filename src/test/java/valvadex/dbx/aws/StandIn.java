package valvadex.dbx.aws;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import valvadex.stub.Aws;

/**
 * The AWS stand-in for the tests: one per test JVM on its port, its settings in DIR/aws.properties
 * (the keys below, the role, log files under DIR/logs, then the given lines), which a test may write
 * again while it runs. The SDK takes the stand-in's endpoints from the test class path.
 */
public class StandIn {
	public static final String KEY = "AKIDSTANDIN000000001", SECRET = "standin-secret", ROLE = "arn:aws:iam::000000000000:role/valvadex";
	/** The agent's settings for the stand-in's region and keys. */
	public static final String AGENT = "aws_region=local-1\naws_access_key=" + KEY + "\naws_secret_key=" + SECRET + "\n";
	static Aws aws;

	public static synchronized Aws start(File dir, String... lines) throws Exception {
		System.setProperty("com.amazonaws.sdk.disableCertChecking", "true");
		settings(dir, lines);
		if (aws == null) {
			aws = new Aws(new File(dir, "aws.properties"));
			aws.start();
			// the sampler's second reading gives the rates
			Thread.sleep(1500);
		}
		return aws;
	}

	public static void settings(File dir, String... lines) throws IOException {
		File f = new File(dir, "aws.properties");
		long before = f.lastModified();
		FileWriter w = new FileWriter(f);
		w.write("access_key=" + KEY + "\nsecret_key=" + SECRET + "\nrole=" + ROLE + "\nlogs=" + new File(dir, "logs") + "\n");
		for (String line : lines)
			w.write(line + "\n");
		w.close();
		if (f.lastModified() == before)
			f.setLastModified(before + 1000);
	}
}
