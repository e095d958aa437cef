/*
 * Decides whether the agent runs in KIC by fetching a zone string over HTTP and looking for
 * "kr-central-1" in it. isKic caches a positive answer in a static flag, while a negative or
 * failed answer allows more attempts until a countdown runs out. read performs the GET and sets
 * CloudPlatformHelper.HAS_CHECKED once a body has been read.
 */
package valvadex.dbx.counter.task.csp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import valvadex.dbx.Configure;
import valvadex.dbx.Logger;
import valvadex.dbx.boot.CloudPlatformHelper;

public class KicCheck {

    static boolean KIC_CHECK_RESULT = false;
    static String meta_uri = "http://169.254.169.254/latest/meta-data/placement/availability-zone";
    static int maxTestCount = 5;

    public static boolean isKic() {
        // Once the answer is true, or the countdown has gone below zero, no request is made.
        // Starting at 5, the values 5, 4, 3, 2, 1 and 0 pass this check, so at most six fetches
        // happen.
        if (KIC_CHECK_RESULT || maxTestCount < 0) {
            return KIC_CHECK_RESULT;
        }
        maxTestCount--;
        try {
            // The configuration key kic_meta_uri overrides the default URL, and both the connect
            // and the read timeout are 3000 ms.
            String zone = read(new URL(Configure.getInstance().getValue("kic_meta_uri", meta_uri)), 3000);
            if (zone == null) {
                return KIC_CHECK_RESULT;
            }
            if (zone.indexOf("kr-central-1") >= 0) {
                Logger.sysout("This agent is working in KIC");
                KIC_CHECK_RESULT = true;
            }
        } catch (Throwable e) {
            Logger.println(KicCheck.class.getSimpleName(), e);
        }

        return KIC_CHECK_RESULT;
    }

    private static String read(URL u, int timeout) {

        HttpURLConnection uc = null;
        try {
            uc = (HttpURLConnection) u.openConnection();

            if (timeout > 0) {
                uc.setConnectTimeout(timeout);
                uc.setReadTimeout(timeout);
            }

            uc.connect();
            InputStream in = uc.getInputStream();

            ByteArrayOutputStream out = new ByteArrayOutputStream();

            byte[] buf = new byte[8192];

            int length = 0;
            while ((length = in.read(buf)) >= 0) {
                out.write(buf, 0, length);
            }

            // Reached only after the whole body has been read, so a failed fetch leaves this flag
            // unchanged.
            CloudPlatformHelper.HAS_CHECKED = true;

            return new String(out.toByteArray());
        } catch (SocketTimeoutException e) {
            Logger.sysout("KIC check fail : " + e);
        } catch (Exception e) {
            Logger.sysout("KIC check fail : " + e);
        } finally {
            if (uc != null) {
                uc.disconnect();
            }
        }

        // Reached only after an exception, and the caller then treats the null as a negative
        // answer for that attempt.
        Logger.sysout("KIC check fail : unknown");
        return null;
    }
}
