/*
 * Prints a banner resource named after the dbms, looked up beside this class, one line at a time
 * in yellow. Each line is first passed through ParamText with the server's full version. A missing
 * resource prints nothing, and any exception ends printing without output.
 */
package valvadex.setup.logo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import valvadex.Version;
import valvadex.util.AnsiPrint;
import valvadex.util.FileUtil;
import valvadex.util.ParamText;

public class DBLogo {
    public static void print(String dbms) {
        InputStream in = null;
        try {
            in = DBLogo.class.getResourceAsStream(dbms + ".logo");
            if (in == null) {
                return;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                line = new ParamText(line).getText(Version.getServerFullVersion());
                System.out.println(AnsiPrint.yellow(line));
            }
        } catch (Exception e) {
        } finally {
            // Runs on every path, including the early return.
            FileUtil.close(in);
        }
    }
}
