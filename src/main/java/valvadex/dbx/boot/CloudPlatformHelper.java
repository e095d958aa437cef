/*
 * Detects the cloud platform: "aws" when ECS_CONTAINER_METADATA_URI is set, else "kic" when
 * enabled and KicCheck confirms it. update records the result in a ParamPack as CLOUD_PLATFORM.
 */
package valvadex.dbx.boot;

import valvadex.dbx.Configure;
import valvadex.dbx.counter.task.csp.KicCheck;
import valvadex.lang.pack.ParamPack;
import valvadex.util.StringUtil;

public class CloudPlatformHelper {
	public static boolean HAS_CHECKED = false;

	static String check(){
		String v = System.getenv("ECS_CONTAINER_METADATA_URI");
		if (v != null) {
			HAS_CHECKED = true;
			return "aws";
		}
		if (Configure.getInstance().kic_enabled && KicCheck.isKic()) {
			HAS_CHECKED = true;
			return "kic";
		}
		return null;
	}
	
	public static void update(ParamPack param) {
		String csp = check();
		if (StringUtil.isNotEmpty(csp)) {
			param.put("CLOUD_PLATFORM", csp);
		}
	}
	
}
