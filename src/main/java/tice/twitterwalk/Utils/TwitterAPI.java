package tice.twitterwalk.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;

import tice.twitterwalk.App;
import tice.twitterwalk.Threads.DownloadPool;
import tice.twitterwalk.Threads.GetThread;
import tice.twitterwalk.Threads.PostThread;
import tice.twitterwalk.Threads.VerifyThread;

/**
 * Every call the app makes to the API. Each request runs on its own thread and answers the given
 * handler with a Message whose what names the request (see each method) and whose Bundle holds
 * "value" (TweetsData, or the body text of a POST) and "httpstatus"; errors answer 1 with the text
 * in "value". Paths are relative to the API base B (SetApiAddress), search to the search base.
 */
public class TwitterAPI {

	private Context mContext;
	private String mBaseURL;
	private String mBaseSearchURL;
	private DefaultHttpClient mHttpClient;
	private boolean mVersionAsked = false;

	/** Timeline paths by list type: 0 home, 1 mentions, 2 DMs in, 3 DMs sent, 4 favorites, 7-9 retweets. */
	private static final String[] TIMELINES = { "statuses/home_timeline.json", "statuses/mentions.json",
			"direct_messages.json", "direct_messages/sent.json", "favorites.json", null, null,
			"statuses/retweeted_by_me.json", "statuses/retweeted_to_me.json", "statuses/retweets_of_me.json" };
	private static final String[] TRENDS = { "trends/current.json", "trends/daily.json", "trends/weekly.json" };

	/**
	 * host and port are those of baseURL; the requests take them from the URLs. The threads share
	 * one client with a connection pool.
	 */
	public TwitterAPI(Context context, String host, int port, String baseURL, String baseSearchURL) {
		mContext = context;
		mBaseURL = GetApp().normalizeURL(baseURL);
		mBaseSearchURL = GetApp().normalizeURL(baseSearchURL);
		PoolingClientConnectionManager manager = new PoolingClientConnectionManager();
		manager.setMaxTotal(20);
		manager.setDefaultMaxPerRoute(10);
		mHttpClient = new DefaultHttpClient(manager);
		HttpConnectionParams.setConnectionTimeout(mHttpClient.getParams(), 20000);
		HttpConnectionParams.setSoTimeout(mHttpClient.getParams(), 30000);
	}

	public static void SendMessage(Handler h, int what, Bundle data) {
		if (h == null)
			return;
		Message msg = h.obtainMessage(what);
		if (data != null)
			msg.setData(data);
		h.sendMessage(msg);
	}

	/** Takes the address as typed or saved ("127.0.0.1:8080/1") and keeps it normalized. */
	public void SetApiAddress(String address) {
		mBaseURL = GetApp().normalizeURL(address);
	}

	public String GetApiAddress() {
		return mBaseURL;
	}

	/** null when url is not a valid URI. */
	public URI TestURI(String url) {
		try {
			return new URI(url);
		} catch (Exception e) {
			return null;
		}
	}

	// ------------------------------------------------------------------------------------
	// Icons: files named by screen name in Utils.GetStringIconDir, fetched by the DownloadPool,
	// which answers 33 once a file is stored.

	public void FrechImg(Handler h, String url, String name) {
		PushIcon(h, url, name, DownloadPool.DEFAULT_EXPIRATION);
	}

	/** The stored icon, or the blank one; a missing or expired icon is fetched from url. */
	public Bitmap LoadIcon(Handler h, String name, String url) {
		if (TextUtils.isEmpty(name))
			return GetApp()._bitmapBlank;
		File file = IconFile(name);
		if (!file.isFile() || System.currentTimeMillis() - file.lastModified() >= DownloadPool.DEFAULT_EXPIRATION)
			FrechImg(h, url, name);
		return LoadStaticIcon(name);
	}

	/** Like LoadIcon, but fetches the icon again whatever its age. */
	public Bitmap LoadAndRefreshIcon(Handler h, String name, String url) {
		PushIcon(h, url, name, 0);
		return LoadStaticIcon(name);
	}

	/** The stored icon only, or the blank one. */
	public Bitmap LoadStaticIcon(String name) {
		Bitmap bitmap = null;
		if (!TextUtils.isEmpty(name)) {
			File file = IconFile(name);
			if (file.isFile())
				bitmap = BitmapFactory.decodeFile(file.getPath());
		}
		return bitmap != null ? bitmap : GetApp()._bitmapBlank;
	}

	// ------------------------------------------------------------------------------------
	// Timelines. Replies: 3 + 3*type for the first page and newer ones, + 1 for older ones
	// (max), + 2 for a gap.

	public void Get_timeline(Handler h, int type) {
		Timeline(h, type, 3 * type + 3, null, 0);
		if (type == CONSTANTS.TIMELINE_HOME) {
			RateLimit(h);
			// The first Home fetch also asks for the current version (70).
			if (!mVersionAsked) {
				mVersionAsked = true;
				StartQuiet(NewGet(h, TweetsDataDecoder.FORMAT_TEXT, 70, Api("version.txt")));
			}
		}
	}

	public void Get_timeline_since(Handler h, long sinceId, int type) {
		Timeline(h, type, 3 * type + 3, "since_id", sinceId);
		if (type == CONSTANTS.TIMELINE_HOME)
			RateLimit(h);
	}

	public void Get_timeline_gap(Handler h, int type, long maxId) {
		Timeline(h, type, 3 * type + 5, "max_id", maxId);
	}

	public void Get_timeline_max(Handler h, int type, long maxId) {
		Timeline(h, type, 3 * type + 4, "max_id", maxId);
	}

	/** For the widget: the newest page only, no rate limit or version check. */
	public void Get_timeline_single(Handler h, int type) {
		Timeline(h, type, 3 * type + 3, null, 0);
	}

	public void Get_user_timeline(Handler h, String user) {
		UserTimeline(h, user, 58, null, 0);
	}

	public void Get_user_timeline_since(Handler h, String user, long sinceId) {
		UserTimeline(h, user, 58, "since_id", sinceId);
	}

	public void Get_user_timeline_gap(Handler h, String user, long maxId) {
		UserTimeline(h, user, 60, "max_id", maxId);
	}

	public void Get_user_timeline_max(Handler h, String user, long maxId) {
		UserTimeline(h, user, 59, "max_id", maxId);
	}

	/** type 5 friends (18, more 19), 6 followers (21, more 22). */
	public void Get_friendsfollowers_timeline(Handler h, int type, String user) {
		Get_friendsfollowers_max(h, type, "-1", user, 3 * type + 3);
	}

	public void Get_friendsfollowers_max(Handler h, int type, String cursor, String user) {
		Get_friendsfollowers_max(h, type, cursor, user, 3 * type + 4);
	}

	private void Get_friendsfollowers_max(Handler h, int type, String cursor, String user, int id) {
		String path = type == CONSTANTS.TIMELINE_FOLLOWERS ? "statuses/followers.json" : "statuses/friends.json";
		Start(NewGet(h, TweetsDataDecoder.FORMAT_USERS, id, Api(path, "screen_name", user, "cursor",
				TextUtils.isEmpty(cursor) ? "-1" : cursor, "count", Count())));
	}

	/** 54 */
	public void Get_statuses_show(Handler h, String id) {
		Start(NewGet(h, TweetsDataDecoder.FORMAT_STATUSES, 54, Api("statuses/show/" + Seg(id) + ".json")));
	}

	// ------------------------------------------------------------------------------------
	// Search (56, older page 57) and trends (64 current, 65 daily, 66 weekly).

	public void Get_search(Handler h, String q) {
		Search(h, q, 56, 0);
	}

	public void Get_search_gap(Handler h, String q, long maxId) {
		Search(h, q, 56, maxId);
	}

	public void Get_search_next(Handler h, String q, long maxId) {
		Search(h, q, 57, maxId);
	}

	/** type 0 current, 1 daily, 2 weekly. */
	public void Get_trends(Handler h, int type) {
		if (type < 0 || type >= TRENDS.length)
			type = 0;
		Start(NewGet(h, TweetsDataDecoder.FORMAT_TRENDS, 64 + type, Api(TRENDS[type])));
	}

	// ------------------------------------------------------------------------------------
	// Users and friendships

	/** 2, with TweetsData.user. Signed by OAuth when a token is held, else Basic with user:pass. */
	public void Get_verify_credentials(Handler h, String user, String pass) {
		HttpGet get = (HttpGet) NewRequest(h, false, Api("account/verify_credentials.json"));
		if (get != null)
			new VerifyThread(mContext, TweetsDataDecoder.FORMAT_USER, h, mHttpClient, get, 2,
					user == null ? "" : user, pass == null ? "" : pass).start();
	}

	/** 61: TweetsData.mJSONObject {relationship:{source, target}}; source.followed_by = me follows user. */
	public void Get_friendships_show(Handler h, String user, String me) {
		Start(NewGet(h, TweetsDataDecoder.FORMAT_JSON, 61, Api("friendships/show.json",
				"source_screen_name", user, "target_screen_name", me)));
	}

	/** 62, the user JSON as text. */
	public void Get_friendships_create(Handler h, String user) {
		Post(h, 62, Api("friendships/create.json"), false, "screen_name", user);
	}

	/** 63, the user JSON as text. */
	public void Get_friendships_destory(Handler h, String user) {
		Post(h, 63, Api("friendships/destroy.json"), false, "screen_name", user);
	}

	/** 91 */
	public void Post_block_create(Handler h, String user) {
		Post(h, 91, Api("blocks/create.json"), false, "screen_name", user);
	}

	/** 93 */
	public void Post_reportspam(Handler h, String user) {
		Post(h, 93, Api("report_spam.json"), false, "screen_name", user);
	}

	/** 94 */
	public void Post_update_profile(Handler h, String name, String url, String location, String description) {
		Post(h, 94, Api("account/update_profile.json"), false, "name", name, "url", url, "location", location,
				"description", description);
	}

	// ------------------------------------------------------------------------------------
	// Statuses and messages: the reply is the JSON text of the status or message.

	/** 34. A reply when replyId is not 0; lat/long while geotagging with a known position. */
	public void Post_statuses_post(Handler h, long replyId, String text) {
		App app = GetApp();
		Location location = app._Location;
		boolean geo = app._Geotagging && location != null;
		Post(h, 34, Api("statuses/update.json"), false, "status", text,
				"in_reply_to_status_id", replyId != 0 ? String.valueOf(replyId) : null,
				"lat", geo ? String.valueOf(location.getLatitude()) : null,
				"long", geo ? String.valueOf(location.getLongitude()) : null);
	}

	/** 35 */
	public void Post_direct_messages_new(Handler h, String user, String text) {
		Post(h, 35, Api("direct_messages/new.json"), false, "screen_name", user, "text", text);
	}

	/** 72, the new status with retweeted_status. */
	public void Post_statuses_retweet(Handler h, long id) {
		Post(h, 72, Api("statuses/retweet/" + id + ".json"), false);
	}

	/** 55 */
	public void Post_favorites_create(Handler h, long id) {
		Post(h, 55, Api("favorites/create/" + id + ".json"), false);
	}

	/** 36 + type: type 2 and 3 destroy a message, 4 a favorite (40), any other a status. */
	public void Post_destory(Handler h, int type, long id) {
		String path;
		if (type == CONSTANTS.TIMELINE_DIRECT || type == CONSTANTS.TIMELINE_DIRECT_SENT)
			path = "direct_messages/destroy/";
		else if (type == CONSTANTS.TIMELINE_FAVORITES)
			path = "favorites/destroy/";
		else
			path = "statuses/destroy/";
		Post(h, 36 + type, Api(path + id + ".json"), false);
	}

	// ------------------------------------------------------------------------------------
	// Lists: pages and lists come back as TweetsData.lists (mNext_cursor for pages).

	/** 73 */
	public void Get_list_memberships(Handler h, String user, String cursor) {
		ListsPage(h, 73, Seg(user) + "/lists/memberships.json", cursor);
	}

	/** 75 */
	public void Get_list_subscriptions(Handler h, String user, String cursor) {
		ListsPage(h, 75, Seg(user) + "/lists/subscriptions.json", cursor);
	}

	/** 77 */
	public void Get_list_userlists(Handler h, String user, String cursor) {
		ListsPage(h, 77, Seg(user) + "/lists.json", cursor);
	}

	/** 90 */
	public void Get_list_information(Handler h, String owner, String listId) {
		Start(NewGet(h, TweetsDataDecoder.FORMAT_LISTS, 90, Api(ListPath(owner, listId) + ".json")));
	}

	/** 79 */
	public void Get_list_statuses(Handler h, String owner, String listId) {
		ListStatuses(h, owner, listId, 79, 0);
	}

	/** 79 */
	public void Get_list_statuses_gap(Handler h, String owner, String listId, long maxId) {
		ListStatuses(h, owner, listId, 79, maxId);
	}

	/** 80 */
	public void Get_list_statuses_next(Handler h, String owner, String listId, long maxId) {
		ListStatuses(h, owner, listId, 80, maxId);
	}

	/** 81: only "httpstatus" counts, 200 subscribed, 404 not. */
	public void Get_list_check_subscribers(Handler h, String owner, String listId, String userId) {
		StartQuiet(NewGet(h, TweetsDataDecoder.FORMAT_USER, 81,
				Api(Seg(owner) + "/" + Seg(listId) + "/subscribers/" + Seg(userId) + ".json")));
	}

	/** 82: "httpstatus" 200 member, 404 not; "data" = listId. */
	public void Get_list_check_members_join(Handler h, String owner, String listId, String userId) {
		GetThread t = NewGet(h, TweetsDataDecoder.FORMAT_USER, 82,
				Api(Seg(owner) + "/" + Seg(listId) + "/members/" + Seg(userId) + ".json"));
		if (t != null) {
			t.SetReportError(false);
			t.SetReturnData(listId);
			t.start();
		}
	}

	/** 83 */
	public void Post_list_subscribers_create(Handler h, String owner, String listId) {
		Post(h, 83, Api(Seg(owner) + "/" + Seg(listId) + "/subscribers.json"), true);
	}

	/** 84 */
	public void Post_list_subscribers_destory(Handler h, String owner, String listId) {
		Post(h, 84, Api(Seg(owner) + "/" + Seg(listId) + "/subscribers.json"), true, "_method", "DELETE");
	}

	/** 85 */
	public void Post_list_members_create(Handler h, String owner, String listId, String userId) {
		Post(h, 85, Api(Seg(owner) + "/" + Seg(listId) + "/members.json"), true, "id", userId);
	}

	/** 86 */
	public void Post_list_members_destory(Handler h, String owner, String listId, String userId) {
		Post(h, 86, Api(Seg(owner) + "/" + Seg(listId) + "/members.json"), true, "id", userId, "_method", "DELETE");
	}

	/** 87 */
	public void Post_list_destory(Handler h, String owner, String listId) {
		Post(h, 87, Api(ListPath(owner, listId) + ".json"), true, "_method", "DELETE");
	}

	/** 88 */
	public void Post_list_update(Handler h, String owner, String listId, String name, String mode, String description) {
		Post(h, 88, Api(ListPath(owner, listId) + ".json"), true, "name", name, "mode", mode, "description", description);
	}

	/** 89 */
	public void Post_list_create(Handler h, String owner, String name, String mode, String description) {
		Post(h, 89, Api(Seg(owner) + "/lists.json"), true, "name", name, "mode", mode, "description", description);
	}

	// ------------------------------------------------------------------------------------
	// Picture upload

	/**
	 * A multipart/form-data POST of values to url, where a value "$pic$" stands for the file
	 * under that field name. Replies 69 while sending ("progress_max", "progress_cur" in bytes),
	 * then 68 with the body text in "value" on 200, else 67 with the error in "value".
	 */
	public void Post_image(final Handler h, final String url, final List<NameValuePair> values, final Uri file) {
		new Thread() {
			@Override
			public void run() {
				UploadImage(h, url, values, file);
			}
		}.start();
	}

	private void UploadImage(Handler h, String url, List<NameValuePair> values, Uri file) {
		HttpURLConnection connection = null;
		Bundle b = new Bundle();
		try {
			String boundary = "----TwitterWalk" + System.currentTimeMillis();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (NameValuePair pair : values) {
				if (pair == null)
					continue;
				String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + pair.getName() + "\"";
				if ("$pic$".equals(pair.getValue())) {
					String filename = file.getLastPathSegment() == null ? "image.jpg" : file.getLastPathSegment();
					String type = mContext.getContentResolver().getType(file);
					body.write((head + "; filename=\"" + filename + "\"\r\nContent-Type: "
							+ (type == null ? "image/jpeg" : type) + "\r\n\r\n").getBytes("UTF-8"));
					InputStream in = file.getScheme() == null || "file".equals(file.getScheme())
							? new FileInputStream(file.getPath()) : mContext.getContentResolver().openInputStream(file);
					try {
						CopyAll(in, body);
					} finally {
						in.close();
					}
				} else {
					body.write((head + "\r\n\r\n" + (pair.getValue() == null ? "" : pair.getValue())).getBytes("UTF-8"));
				}
				body.write("\r\n".getBytes("UTF-8"));
			}
			body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
			byte[] data = body.toByteArray();

			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setFixedLengthStreamingMode(data.length);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = connection.getOutputStream();
			for (int done = 0; done < data.length;) {
				int n = Math.min(32768, data.length - done);
				out.write(data, done, n);
				done += n;
				Bundle progress = new Bundle();
				progress.putInt("progress_max", data.length);
				progress.putInt("progress_cur", done);
				SendMessage(h, 69, progress);
			}
			out.close();

			int status = connection.getResponseCode();
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			if (in != null) {
				CopyAll(in, reply);
				in.close();
			}
			String text = reply.toString("UTF-8");
			b.putInt("httpstatus", status);
			if (status == 200) {
				b.putString("value", text);
				SendMessage(h, 68, b);
			} else {
				b.putString("value", connection.getResponseMessage() + ":" + Utils.DecodeJSON(text));
				SendMessage(h, 67, b);
			}
		} catch (Exception e) {
			b.putString("value", e.getLocalizedMessage() == null ? e.toString() : e.getLocalizedMessage());
			SendMessage(h, 67, b);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	private static void CopyAll(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
	}

	// ------------------------------------------------------------------------------------
	// Helpers

	private App GetApp() {
		return (App) (mContext instanceof App ? mContext : mContext.getApplicationContext());
	}

	/** Has the DownloadPool fetch url as the icon name unless it holds one younger than expiration. */
	private void PushIcon(Handler h, String url, String name, int expiration) {
		DownloadPool pool = GetApp().mDownloadPool;
		if (pool != null && !TextUtils.isEmpty(url) && !TextUtils.isEmpty(name))
			pool.Push(h, url, name, expiration);
	}

	private File IconFile(String name) {
		return new File(Utils.GetStringIconDir(mContext), name);
	}

	private String Count() {
		return String.valueOf(GetApp()._Tweetscount);
	}

	/** One path segment, percent-encoded ("" for null). */
	private static String Seg(String s) {
		return Uri.encode(s == null ? "" : s);
	}

	private static String ListPath(String owner, String listId) {
		return Seg(owner) + "/lists/" + Seg(listId);
	}

	/** B/path with the query of the name/value pairs whose value is not null. */
	private String Api(String path, String... query) {
		return Url(mBaseURL, path, query);
	}

	private static String Url(String base, String path, String... query) {
		List<NameValuePair> pairs = Pairs(query);
		String url = base + "/" + path;
		return pairs.isEmpty() ? url : url + "?" + URLEncodedUtils.format(pairs, "UTF-8");
	}

	private static List<NameValuePair> Pairs(String... namesAndValues) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
			if (namesAndValues[i + 1] != null)
				pairs.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
		}
		return pairs;
	}

	private void Timeline(Handler h, int type, int id, String idName, long idValue) {
		String path = type >= 0 && type < TIMELINES.length ? TIMELINES[type] : null;
		if (path == null) {
			Bundle b = new Bundle();
			b.putString("value", "No timeline of type " + type);
			SendMessage(h, 1, b);
			return;
		}
		Start(NewGet(h, TweetsDataDecoder.FORMAT_STATUSES, id, Api(path, "count", Count(),
				idName, idName == null ? null : String.valueOf(idValue))));
	}

	private void UserTimeline(Handler h, String user, int id, String idName, long idValue) {
		Start(NewGet(h, TweetsDataDecoder.FORMAT_STATUSES, id, Api("statuses/user_timeline.json",
				"screen_name", user, "count", Count(),
				idName, idName == null ? null : String.valueOf(idValue))));
	}

	private void ListsPage(Handler h, int id, String path, String cursor) {
		Start(NewGet(h, TweetsDataDecoder.FORMAT_LISTS, id, Api(path, "cursor", TextUtils.isEmpty(cursor) ? "-1" : cursor)));
	}

	private void ListStatuses(Handler h, String owner, String listId, int id, long maxId) {
		Start(NewGet(h, TweetsDataDecoder.FORMAT_STATUSES, id, Api(ListPath(owner, listId) + "/statuses.json",
				"per_page", Count(), "max_id", maxId != 0 ? String.valueOf(maxId) : null)));
	}

	private void Search(Handler h, String q, int id, long maxId) {
		Start(NewGet(h, TweetsDataDecoder.FORMAT_SEARCH, id, Url(mBaseSearchURL, "search.json",
				"q", q, "rpp", Count(), "max_id", maxId != 0 ? String.valueOf(maxId) : null)));
	}

	/** 71: TweetsData.mJSONObject with remaining_hits and hourly_limit; quiet if absent. */
	private void RateLimit(Handler h) {
		StartQuiet(NewGet(h, TweetsDataDecoder.FORMAT_JSON, 71, Api("account/rate_limit_status.json")));
	}

	/** A GET or POST of url, or null after answering 1 when url is not a valid URL. */
	private HttpRequestBase NewRequest(Handler h, boolean post, String url) {
		try {
			return post ? new HttpPost(url) : new HttpGet(url);
		} catch (IllegalArgumentException e) {
			Bundle b = new Bundle();
			b.putString("value", "Bad URL " + url);
			SendMessage(h, 1, b);
			return null;
		}
	}

	private GetThread NewGet(Handler h, int format, int id, String url) {
		HttpGet get = (HttpGet) NewRequest(h, false, url);
		return get == null ? null : new GetThread(mContext, format, h, mHttpClient, get, id);
	}

	/** A form POST; with decode the reply is TweetsData (format 1, lists), else the body text. */
	private void Post(Handler h, int id, String url, boolean decode, String... namesAndValues) {
		HttpPost post = (HttpPost) NewRequest(h, true, url);
		if (post == null)
			return;
		PostThread t = new PostThread(mContext, h, mHttpClient, post, Pairs(namesAndValues), id);
		t.SetDecodeReply(decode);
		t.start();
	}

	private static void Start(Thread t) {
		if (t != null)
			t.start();
	}

	/** Starts t with error reporting off: a 404 or an undecodable reply answers under t's id, not 1. */
	private static void StartQuiet(GetThread t) {
		if (t != null) {
			t.SetReportError(false);
			t.start();
		}
	}
}
