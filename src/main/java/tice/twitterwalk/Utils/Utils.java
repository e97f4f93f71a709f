/*
 * Utility methods for the rest of the app, all static and independent of one another. They turn
 * tweet timestamps into relative age strings and join them with a source and a retweeter. They
 * also prepare HTTP requests (a Basic auth header, a response body read as a string, the "error"
 * field taken from a JSON reply) and filter text with patterns held on App. The rest cover UI and
 * device tasks: a status bar notification controlled by an app setting, an error dialog, the
 * choice of icon cache directory, a device list check, an MD5 hex string of a number and a Wi-Fi
 * check. Only CreateTime and both CreateTimeSource overloads share logic, by delegating to
 * GetSmartTimeString(long).
 */
package tice.twitterwalk.Utils;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import tice.twitterwalk.Activities.HomeActivity;
import tice.twitterwalk.App;
import tice.twitterwalk.R;

public class Utils {
	
    /**
     * A time of 0 means no timestamp and gives an empty string; any other value is formatted as a
     * relative age.
     */
    public static String CreateTime(long time) {
    	// Build UI source string
    	StringBuilder timesource = new StringBuilder();
    	if(time != 0){
    		timesource.append(Utils.GetSmartTimeString(time));
    	}
    	return timesource.toString();
    }
    
    /**
     * " from " is inserted only when both parts are present, so time 0 with source "web" gives
     * just "web". Source must not be null, because its length() is called.
     */
    public static String CreateTimeSource(long time, String source) {
    	// Build UI source string
    	StringBuilder timesource = new StringBuilder();
    	if(time != 0){
    		// Convert the date of Tweet to smart readable date
        	timesource.append(Utils.GetSmartTimeString(time));
    	}
    	if(source.length() != 0){
    		if(time != 0)
    			timesource.append(" from ");
    		timesource.append(source);
    	}
    	return timesource.toString();
    }
    
    public static String CreateTimeSource(long time, String source, String user) {

    	// Build UI source string
    	StringBuilder timesource = new StringBuilder();
    	if(time != 0){
    		// Convert the date of Tweet to smart readable date
        	timesource.append(Utils.GetSmartTimeString(time));
    	}
    	if(source.length() != 0){
    		if(time != 0)
    			timesource.append(" from ");
    		timesource.append(source);
    	}
		timesource.append("\nRetweeted by ");
		timesource.append("@");
		timesource.append(user);
    	return timesource.toString();
    }
    
    /**
     * Date.parse gives epoch milliseconds for the text. If parsing or formatting throws, the
     * exception is dropped and s keeps its initial "".
     */
    public static String GetSmartTimeString(String date) {
    	String s = ""; 
    	try { 
    		s = GetSmartTimeString(Date.parse(date)); 
    	} catch (Exception ex) { 
    	} 
    	return s;
    }
    
    /** 
     * Return something like "5 secs ago", "3 mins ago", "23 hours ago", 
     *   "6 days ago", "3 weeks ago", 
     *   or "2009-05-07" (when over 4 weeks) 
     */ 
    public static String GetSmartTimeString(long d) { 
        StringBuilder ret = new StringBuilder(); 
        long now = System.currentTimeMillis(); 
        // The offset is in whole seconds. Timestamps at or after now are clamped to 1, so they
        // read "1 secs ago".
        long offset = (now - d) / 1000; 
        if (offset <= 0) 
            offset = 1; 
        // Every branch divides with integer arithmetic, so values truncate and there is no
        // singular form. For example, offset 7199 gives 7199/3600 = 1, "1 hours ago", and offset
        // 90000 gives 90000/86400 = 1, "1 days ago".
        if (offset <= 60) {// 1 min 
            ret.append(offset).append(" secs ago"); 
        } else if (offset > 60 && offset <= 3600) {// 1 min upto 60 mins 
        	ret.append(offset / 60).append(" mins ago"); 
        } else if (offset > 3600 && offset <= 24 * 3600) {// 1 hour upto 24 hours 
        	ret.append(offset / 3600).append(" hours ago"); 
        } else if (offset > 24 * 3600 && offset <= 7 * 24 * 3600) {// 1 day upto 7 days 
        	ret.append(offset / (24 * 3600)).append(" days ago"); 
        } else if (offset > 7 * 24 * 3600 && offset <= 4 * 7 * 24 * 3600) {// 1 week upto 4 weeks 
        	ret.append(offset / (7 * 24 * 3600)).append(" weeks ago"); 
        } else { 
            // Past 4 weeks (2,419,200 s) an absolute date is shown, formatted with the device's
            // default locale and time zone.
            SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd"); 
            ret.append(df2.format(new Date(d))); 
        } 
        return ret.toString(); 
    } 
    
    public static void SetCredentials(HttpRequestBase request, String username, String password) {
    	// The header is skipped only when both values are empty. If just one is empty the header
    	// is still sent, for example encoding "user:".
    	if(username.length() == 0 && password.length() == 0){
    		return;
    	}
    	request.addHeader("Authorization", "Basic " + Base64.encode((username + ":" + password).getBytes()));
    }

    public static String inputStreamToString(HttpEntity entity) throws IOException {
    	// The whole entity is read into memory and decoded with the platform default charset,
    	// since no charset is given.
    	byte[] bytes = EntityUtils.toByteArray(entity);
        return new String(bytes);
    }
    
    /**
     * Returns the "error" field when data is a JSON object that has one. If data is not JSON, or
     * the key is absent (getString throws JSONException), the input is returned unchanged.
     */
    public static String DecodeJSON(String data) {
    	String ret = data;
    	try {
    		JSONObject json = new JSONObject(data);
    		ret = json.getString("error");
    	}
    	catch (JSONException e) {
    	}
    	return ret;
    }
    
    public static int containPicture(String input) {
		// Only reports whether App.pPicAll matches anywhere in the input, mapping that to one of
		// two CONSTANTS codes.
		Matcher matcher = App.pPicAll.matcher(input);
		return matcher.find()?CONSTANTS.MIME_TYPE_PICTURE:CONSTANTS.MIME_TYPE_UNKNOW;
    }

    public static String filterCharactersFromText(String input) {
		// replaceAll takes a regex, but these entities contain no metacharacters. Only &lt; and
		// &gt; are converted.
		input = input.replaceAll("&lt;", "<");
		input = input.replaceAll("&gt;", ">");
		return input;
    }
    
    public static String filterLinkFromSource(String input) {
		String ret = input;
		// Scans every match of App.phref, and the last match's group 2 wins. With no match the
		// input is returned unchanged.
		Matcher m = App.phref.matcher(input);
		while(m.find()){
			if(m.groupCount() >= 2){
				ret = m.group(2);
			}
		}		
		return ret;
    }
    
	public static void SetStatusBarIcon(Context context, boolean show){
    	App app = (App)context.getApplicationContext();
    	// When the app's _ShowStatusbarIcon flag is false, nothing happens, and that includes the
    	// cancel branch.
    	if(app._ShowStatusbarIcon){
    		NotificationManager _NotificationMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        	if(show){        		
				Intent newintent = new Intent(context, HomeActivity.class);
				// Tapping the notification opens HomeActivity. FLAG_UPDATE_CURRENT reuses any
				// existing PendingIntent for this intent.
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0, newintent, PendingIntent.FLAG_UPDATE_CURRENT);  
				Notification notification = new Notification(R.drawable.icon_small, "Twigee", System.currentTimeMillis());
				notification.setLatestEventInfo(context, "Twigee", "Click to open", contentIntent);
				notification.defaults = 0;		// Do not ring or vibrate
				notification.flags = Notification.FLAG_NO_CLEAR;
				// R.layout.main serves as the notification id, and the cancel below must use the
				// same id.
				_NotificationMgr.notify(R.layout.main, notification);
        	}
        	else{
       			_NotificationMgr.cancel(R.layout.main);
        	}
    	}
    }
    
	public static void showErrorMessage(Context c, String message) {
        // The dialog has only an OK button, whose null listener just dismisses it.
        createErrorDialog(c, message).show();
    }
	
    private static AlertDialog createErrorDialog(Context c, String message) {
        AlertDialog.Builder b = new AlertDialog.Builder(c)
                .setTitle(android.R.string.dialog_alert_title)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(message);
        b.setPositiveButton(android.R.string.ok, null);
        return b.create();
    }
    
    public static File GetFileIconDir(Context context){
    	return new File(GetStringIconDir(context));
    }
    
    /**
     * Prefers "Twigee/icons" on external storage and creates it if missing. It falls back to the
     * internal cache directory when storage is not mounted or mkdirs fails. GetFileIconDir wraps
     * this path in a File.
     */
    public static String GetStringIconDir(Context context){
    	String retdir, cachedir;
    	cachedir = context.getCacheDir().toString();
    	if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
        	String tmpdir = String.format("%s/%s", Environment.getExternalStorageDirectory().toString(), "Twigee/icons");
        	File twigeeDirectory = new File(tmpdir);
        	// If the path exists but is a file, mkdirs returns false and the cache directory is
        	// used.
        	if(!twigeeDirectory.isDirectory()){
        		if(twigeeDirectory.mkdirs()){
        			retdir = tmpdir;
        		}
        		else{
	    			retdir = cachedir;
        		}
        	}
    		else{
    			retdir = tmpdir;
    		}
    	}
    	else{
			retdir = cachedir;
    	}
    	return retdir;
    }
    
    public static boolean hasImageCaptureBug() {

        // list of known devices that have the bug
        ArrayList<String> devices = new ArrayList<String>();
        // Entries must match BRAND/PRODUCT/DEVICE joined by slashes exactly, case-sensitively.
        devices.add("android-devphone1/dream_devphone/dream");
        devices.add("generic/sdk/generic");
        devices.add("vodafone/vfpioneer/sapphire");
        devices.add("tmobile/kila/dream");
        devices.add("verizon/voles/sholes");
        devices.add("google_ion/google_ion/sapphire");

        return devices.contains(android.os.Build.BRAND + "/" + android.os.Build.PRODUCT + "/"
                + android.os.Build.DEVICE);

    }
    
	public static String md5(long t) {
		try {
			// The decimal text of t is hashed, so t = 5 hashes the one-byte string "5".
			String s = String.valueOf(t);
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			// 0xFF & turns each signed byte into 0..255 and %02x pads it to two digits, so the
			// 16-byte digest yields 32 lowercase hex chars. "" is returned only if MD5 is
			// unavailable.
			for (int i = 0; i < messageDigest.length; i++)
				hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}
	
    public static boolean isInWifi(Context mContext) {
    	// With no active network, getActiveNetworkInfo returns null and the result is false. Only
    	// TYPE_WIFI counts as Wi-Fi.
    	ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
    	if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) return true;
    	return false;
    }
    
}
