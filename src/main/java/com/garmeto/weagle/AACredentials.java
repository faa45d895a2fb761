package com.garmeto.weagle;

/**
 * The Parse application id and client key; they must match the Parse server's config.
 */
public class AACredentials {

	/**
	 * BootReciever and the tests initialize Parse with these values too.
	 */
	public static String getAppKey() {
		return "weagle-app";
	}

	public static String getClientKey() {
		return "weagle-client-key";
	}
}
