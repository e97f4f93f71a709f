package tice.twitterwalk.Trace;

import android.content.Context;

/**
 * Shared state for the crash reporter. App sets mContext and URL; DefaultExceptionHandler fills
 * the package fields when a crash is reported.
 */
public class G {
	public static Context mContext = null;
	public static String APP_VERSION = "unknown";
	public static String APP_PACKAGE = "unknown";
	public static String FILES_PATH = null;
	// Crash-report POST target (setting crash_report_url); empty means no report is sent.
	public static String URL = "";
}
