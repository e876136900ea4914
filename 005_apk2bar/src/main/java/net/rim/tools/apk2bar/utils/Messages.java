/*
 * Returns localized strings by key from a resource bundle loaded once at class initialization.
 */
package net.rim.tools.apk2bar.utils;

import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "Messages";
	static ResourceBundle res;
	static {
		res = ResourceBundle.getBundle(BUNDLE_NAME);
	}

	public static String getMessage(String key) {
		return res.getString(key);
	}

}
