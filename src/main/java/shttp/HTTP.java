package shttp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HTTP {
	public static int PORT;
	public static File SERVER_LOCATION;
	public static File HTML_ROOT;

	/**
	 * Resolves "." and ".." segments and repeated slashes of a request path; ".." never climbs
	 * above the root. The result starts with "/" and has no trailing slash (except "/" itself).
	 */
	public static String canonicalizePath(String path) {
		List<String> parts = new ArrayList<String>();
		for (String seg : path.split("/")) {
			if (seg.length() == 0 || seg.equals(".")) {
				continue;
			}
			if (seg.equals("..")) {
				if (parts.size() > 0) {
					parts.remove(parts.size() - 1);
				}
			} else {
				parts.add(seg);
			}
		}
		if (parts.isEmpty()) {
			return "/";
		}
		StringBuilder sb = new StringBuilder();
		for (String p : parts) {
			sb.append('/').append(p);
		}
		return sb.toString();
	}

	static String reason(int code) {
		switch (code) {
		case 200:
			return "OK";
		case 400:
			return "Bad Request";
		case 404:
			return "Not Found";
		case 405:
			return "Method Not Allowed";
		case 500:
			return "Internal Server Error";
		case 501:
			return "Not Implemented";
		default:
			return "Error";
		}
	}
}
