/*
 * Downloads a JSON document from a service URL on a shared fixed-size thread pool and reports the
 * result to an Android Handler as a Message. initialize must run before start or
 * setThreadPoolSize, because both use the static executor that initialize creates; initialize also
 * turns on BetterHttp's response cache. Each start queues a new loader. Its run reads the
 * document's "type" field and sends map coordinates, photo URLs or a failure message. A "rich"
 * document without a center parameter sends nothing.
 */
package droidfu.contentloader;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import droidfu.http.BetterHttp;
import droidfu.http.BetterHttpResponse;

import java.io.IOException;
import java.net.ConnectException;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentLoader implements Runnable {

	private static final int DEFAULT_POOL_SIZE = 3;
	private static final int DEFAULT_TTL_MINUTES = 1440;

	public static final int HANDLER_MESSAGE_ID_SUCCESSFUL = 0;
	public static final int HANDLER_MESSAGE_ID_FAILED = 1;
    public static final int HANDLER_MESSAGE_ID_MAP = 2;

    public static final String SERVICE_THUMB_URL_EXTRA = "droidfu:extra_thumburl";
    public static final String SERVICE_FULL_URL_EXTRA = "droidfu:extra_fullurl";
    public static final String SERVICE_FULL_GEO_EXTRA = "droidfu:extra_geo";

	/**
	 * Shared by every loader and null until initialize creates it.
	 */
	private static ThreadPoolExecutor executor;

	private String servicesUrl;
	private Handler handler;

	public static void setThreadPoolSize(int numThreads) {
		// A fixed pool runs only its core threads, so the core size changes with the maximum; the
		// core may never exceed the maximum.
		if (numThreads < executor.getCorePoolSize())
			executor.setCorePoolSize(numThreads);
		executor.setMaximumPoolSize(numThreads);
		executor.setCorePoolSize(numThreads);
	}

	/**
	 * Synchronized so that concurrent first calls create only one pool; the response cache is
	 * enabled again on every call, even when the pool already exists.
	 */
	public static synchronized void initialize(Context context) {
		if (executor == null) {
			executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(DEFAULT_POOL_SIZE);
		}

		BetterHttp.enableResponseCache(context, 25, DEFAULT_TTL_MINUTES, 3, 1);
	}

	private ContentLoader(String servicesUrl, Handler handler) {
		this.servicesUrl = servicesUrl;
		this.handler = handler;
	}

	/**
	 * Throws NullPointerException if initialize has not run yet, since the executor is still null.
	 */
	public static void start(String servicesUrl, Handler handler) {
        executor.execute(new ContentLoader(servicesUrl, handler));
	}

	public void run(){
		try {
			// Sets a process-wide default header again on every run, so it affects other
			// BetterHttp requests too.
			BetterHttp.setDefaultHeader("User-Agent", "Mozilla/5.0 (compatible; Twigee/1.7; +http://useragent.example/)");

            // Get JSON txt
			BetterHttpResponse resp = BetterHttp.get(servicesUrl, true).send();
            String retJSON = resp.getResponseBodyAsString();

            // Convert JSON String to JSON Object
            JSONObject json = new JSONObject(retJSON);
            // A missing "type" key throws JSONException, which the catch below reports as a
            // failure.
            String type = json.getString("type");

            // check if the JSON passed is of type rich
            if(type.equalsIgnoreCase("rich")){
                // Searches the raw response text rather than a parsed field. For example, text
                // containing "center=52.5,13.4&zoom=9" yields group "52.5,13.4", which is sent as
                // "52.5 13.4".
                Pattern pattern = Pattern.compile("center=([-0-9.,]+)", Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(retJSON);
                // When no center parameter is found, no message at all reaches the handler.
                if (matcher.find()) {
                    String geopoint  = matcher.group(1);

                    Message message = new Message();
                    message.what = HANDLER_MESSAGE_ID_MAP;

                    Bundle data = new Bundle();
                    data.putString(SERVICE_FULL_GEO_EXTRA, geopoint.replace(",", " "));
                    message.setData(data);

                    handler.sendMessage(message);  // send map location to handler
                }
            }
            // check if the JSON is of type photo
            else if(type.equalsIgnoreCase("photo")){
                String fullurl = json.getString("url");
                String previewurl = json.getString("thumbnail_url");

                // check to make sure neither of the URLs are null/empty
                if(TextUtils.isEmpty(fullurl) || TextUtils.isEmpty(previewurl)){
                    sendErrorMessage();
                }
                else{
                    Message message = new Message();
                    message.what = HANDLER_MESSAGE_ID_SUCCESSFUL;

                    Bundle data = new Bundle();
                    data.putString(SERVICE_THUMB_URL_EXTRA, previewurl);
                    data.putString(SERVICE_FULL_URL_EXTRA, fullurl);
                    message.setData(data);

                    handler.sendMessage(message);  // send photo URLs to handler
                }
            }
            else{
                sendErrorMessage();
            }
		} catch (ConnectException e) {
			sendErrorMessage();
		} catch (IOException e) {
			sendErrorMessage();
		} catch (JSONException e) {
			sendErrorMessage();
		}
	}

	/**
	 * The failure message carries only what = 1 and no data bundle, so handlers must not read
	 * extras from it.
	 */
	private void sendErrorMessage() {
		Message message = new Message();
		message.what = HANDLER_MESSAGE_ID_FAILED;
		handler.sendMessage(message);
	}
}
