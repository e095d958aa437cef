package valvadex.dbx.logo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import valvadex.Version;
import valvadex.dbx.SystemX;
import valvadex.util.AnsiPrint;
import valvadex.util.FileUtil;
import valvadex.util.ParamText;

public class Logo {
	/**
	 * Prints the agent's start banner: the resource named by the property valvadex.logo,
	 * beside this class, in yellow with the agent version filled into each line. A missing
	 * resource or a read error stops the printing quietly.
	 */
	public static void print() {
		InputStream in = null;
		try {
			in = Logo.class.getResourceAsStream(SystemX.getProperty("valvadex.logo", "valvadex.logo"));
			if (in == null) {
				return;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				line = new ParamText(line).getText(Version.getAgentFullVersion());
				System.out.println(AnsiPrint.yellow(line));
			}
		} catch (Exception e) {
		} finally {
			FileUtil.close(in);
		}
	}
}
