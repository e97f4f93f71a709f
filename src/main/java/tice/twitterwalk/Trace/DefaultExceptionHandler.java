/*
 * Replaces uncaught-exception handling with a crash report, then passes the crash on. The
 * throwable's stack trace is rendered to text and a device summary is built from Build fields.
 * Both are posted with the app version as a UTF-8 form to G.URL. The same thread and throwable are
 * then handed to the handler that was wrapped at construction, so that handler must be supplied up
 * front.
 */
package tice.twitterwalk.Trace;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * The handler that was active before this one; every exception reaches it once reporting is
	 * done.
	 */
	private Thread.UncaughtExceptionHandler defaultExceptionHandler;

	// constructor
	public DefaultExceptionHandler(Thread.UncaughtExceptionHandler pDefaultExceptionHandler) {
		defaultExceptionHandler = pDefaultExceptionHandler;
	}

	// collect the stack trace and device info, report them, then pass on to the previous handler
	@Override
	public void uncaughtException(Thread t, Throwable e) {
		// The stack trace is captured into memory so it can travel as a form field.
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		String sOutput = "";

		final PackageManager pm = G.mContext.getPackageManager();
		PackageInfo pi = null;
		// If the package lookup fails, sOutput stays empty and the G fields keep their earlier
		// values, yet the report is still sent.
		try {
			pi = pm.getPackageInfo(G.mContext.getPackageName(), 0);

			G.APP_VERSION = pi.versionName;
			G.APP_PACKAGE = pi.packageName;
			G.FILES_PATH = G.mContext.getFilesDir().getAbsolutePath();

			sOutput = "Board:" + Build.BOARD + "\n";
			sOutput = sOutput + "BRAND:" + Build.BRAND + "\n";
			sOutput = sOutput + "Device:" + Build.DEVICE + "\n";
			sOutput = sOutput + "Display:" + Build.DISPLAY + "\n";
			sOutput = sOutput + "FingerPrint:" + Build.FINGERPRINT + "\n";
			sOutput = sOutput + "Host:" + Build.HOST + "\n";
			sOutput = sOutput + "ID:" + Build.ID + "\n";
			sOutput = sOutput + "Model:" + Build.MODEL + "\n";
			sOutput = sOutput + "Product:" + Build.PRODUCT + "\n";
			sOutput = sOutput + "TAGS:" + Build.TAGS + "\n";
			sOutput = sOutput + "TYPE:" + Build.TYPE + "\n";
			sOutput = sOutput + "USER:" + Build.USER + "\n";
			sOutput = sOutput + "USER:" + Build.VERSION.RELEASE + "\n";
		} catch (PackageManager.NameNotFoundException e1) {
			// Ignore
		}

		// try to send to server
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(G.URL);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("package_version", G.APP_VERSION));
			// The device summary built above travels in this second field.
			nvps.add(new BasicNameValuePair("package_name", sOutput));
			nvps.add(new BasicNameValuePair("stacktrace", result.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			httpClient.execute(httpPost);
		} catch (Exception ex) {
			// Ignore
		}

		// Runs after the report attempt whether or not either try block failed.
		defaultExceptionHandler.uncaughtException(t, e);
	}
}
