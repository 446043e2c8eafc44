/*
 * Holds fixed strings for the SDK: a version label, the server base URL with the API paths that
 * follow it, a DMP JSON version, a conversion tracker URL and log tag names. Code should read the
 * base URL through serverUrl(), so a system property can override it at runtime.
 */
package com.bravotra.android.core;

public class Constants {
	
	public final static String BRAVOTRA_SDK_VERSION = "Core_4.1.1";
	
	public final static String SERVER_URL = "https://sdk.example/";
	/**
	 * SERVER_URL ends in a slash and these paths start without one.
	 */
	public final static String LOGS_AND_ERRORS_PATH = "api/logs/errors/native";
	public final static String CONFIG_PATH = "api/init";
	public final static String PUBLICATIONS_PATH = "api/publications";
	public final static String SCRIPTS_PATH = "api/scripts";
	
	// The system property bravotra.server_url, when set, replaces SERVER_URL (e.g. a server on this machine)
	public static String serverUrl() {
		return System.getProperty("bravotra.server_url", SERVER_URL);
	}
	
	// DMP
	public final static double DMP_JSON_VERSION = 1.006;
	public final static String BRAVOTRA_CONVERSION_URL = "https://tracker.example/tracker/conversion";
	
	// Graylog
	public final static String BRAVOTRA_DMP = "BravoTraDMP";
	public final static String BRAVOTRA_ANALYTICS = "BravoTraAnalytics";
	public final static String BRAVOTRA_GRAYLOG = "BravoTraGraylog";
	public final static String BRAVOTRA_NETWORK = "BravoTraNetwork";
	
}
