package tice.twitterwalk;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.net.URI;
import java.util.ArrayList;
import java.util.regex.Pattern;

import droidfu.contentloader.ContentLoader;
import oauth.signpost.basic.HttpClientOAuthConsumer;

import tice.twitterwalk.DB.DbAdapter;
import tice.twitterwalk.Threads.DownloadPool;
import tice.twitterwalk.Trace.DefaultExceptionHandler;
import tice.twitterwalk.Trace.G;
import tice.twitterwalk.Utils.CONSTANTS;
import tice.twitterwalk.Utils.TwitterAPI;
import tice.twitterwalk.Utils.UserData;

/**
 * Process-wide state: the current account, the settings, the database, the API client and the
 * workers. Activities reach it through (App)getApplicationContext().
 */
public class App extends Application {

	// Links in tweet text (http/https); trailing punctuation such as ".,)" is not taken.
	public static Pattern pLink = Pattern.compile(
			"https?://[-_.!~*'()a-zA-Z0-9;/?:@&=+$,%#]*[-_~*a-zA-Z0-9/=+$%#&]");
	// @mention: each match starts with exactly one '@' (or the full-width '＠').
	public static Pattern pMention = Pattern.compile(
			"(?<![A-Za-z0-9_@\uFF20])[@\uFF20][A-Za-z0-9_]+");
	// #hashtag (or the full-width '＃').
	public static Pattern pHashtag = Pattern.compile(
			"(?<![\\p{L}\\p{N}_&/#\uFF03])[#\uFF03][\\p{L}\\p{N}_]+");
	// Picture and media pages that are previewed through an oEmbed service.
	public static Pattern pPic = Pattern.compile(
			"https?://(?:www\\.|m\\.)?(?:flickr\\.com/photos|imgur\\.com|i\\.imgur\\.com|pic\\.twitter\\.com"
			+ "|twitter\\.com/\\w+/status/\\d+/photo|dribbble\\.com/shots|deviantart\\.com"
			+ "|photobucket\\.com|youtube\\.com/watch|youtu\\.be|vimeo\\.com)/?\\S*",
			Pattern.CASE_INSENSITIVE);
	// Any picture link: picture services or a direct image file.
	public static Pattern pPicAll = Pattern.compile(
			"https?://(?:[\\w-]+\\.)*(?:twitpic\\.com|yfrog\\.com|twitgoo\\.com|twitrp\\.com|img\\.ly"
			+ "|instagr\\.am|instagram\\.com/p|picplz\\.com|flic\\.kr/p|flickr\\.com/photos"
			+ "|pic\\.twitter\\.com|imgur\\.com)/\\S+"
			+ "|https?://\\S+?\\.(?:jpe?g|png|gif)(?![\\w.])",
			Pattern.CASE_INSENSITIVE);
	// <a href="url">text</a> (the status "source"): group 1 = url, group 2 = text.
	public static Pattern phref = Pattern.compile(
			"<a\\s+href=[\"']([^\"']*)[\"'][^>]*>(.*?)</a>", Pattern.CASE_INSENSITIVE);

	// Account
	public String _Username = "";
	public String _Userid = "";
	public String _Password = "";
	public String _Token = "";
	public String _TokenSecret = "";
	public String _Baseapi = "api.twitter.com/1";
	public String _BaseSearchapi = "search.twitter.com";
	public boolean _Https = false;
	public HttpClientOAuthConsumer _Consumer = null;
	public UserData _mMyProfile = null;

	// Settings
	public boolean _ReloadSettings = false;
	public int _Tweetscount = 20;
	public int _Fontsize = 14;
	public boolean _Displayicon = true;
	public boolean _DisplayScreenname = true;
	public boolean _ShowStatusbar = true;
	public boolean _ShowStatusbarIcon = false;
	public boolean _Refreshafterpost = true;
	public boolean _Refreshonlaunch = false;
	public boolean _AutoLoadContent = false;
	public boolean _FullThumbnailedImage = false;
	public boolean _InhouseWebview = true;
	public boolean _RemoveAD = false;
	public String _Shortenlinkapi = "";
	public String _Pictureapi = "";
	public boolean _PictureHostingCustomize = false;
	public String _PictureHostingEndpoint = "";
	public String _PictureHostingParameters = "";
	public boolean mEnterToSend = false;
	public boolean _Geotagging = false;
	// Last known location while geotagging is on (read by TwitterAPI for lat/long).
	public Location _Location = null;

	// Database, network, workers
	public DbAdapter _DBHelper = null;
	public TwitterAPI _twitter = null;
	public DownloadPool mDownloadPool = null;

	// Caches, UI state, notifications
	public Bitmap _bitmapBlank = null;
	public String _TitleString = "";
	public boolean _InApp = false;
	public int _NewHomeTweets = 0;
	public int _NewMentionTweets = 0;
	public int _NewDirectTweets = 0;
	public Intent _NotiServices = null;
	public NotificationManager _NotificationMgr = null;
	public GoogleAnalyticsTracker _tracker = null;

	// Tweet filters: 0 = screen names, 1 = text substrings, 2 = sources.
	private boolean mFilterSwitch = false;
	private final ArrayList<String>[] mFilters = newFilters();

	private LocationManager mLocationMgr = null;
	private final LocationListener mLocationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			_Location = location;
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		G.mContext = this;
		Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
		if (!(prev instanceof DefaultExceptionHandler)) {
			if (prev == null) {
				// DefaultExceptionHandler always hands on to the handler it wraps.
				prev = new Thread.UncaughtExceptionHandler() {
					public void uncaughtException(Thread t, Throwable e) {
						e.printStackTrace();
					}
				};
			}
			Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(prev));
		}

		_DBHelper = new DbAdapter(this);
		_DBHelper.open();

		mDownloadPool = new DownloadPool(this);
		mDownloadPool.setDaemon(true);
		mDownloadPool.start();

		ContentLoader.initialize(this);

		_NotificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		_NotiServices = new Intent(this, NotiService.class);
		_bitmapBlank = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);

		LoadSettings(this);
		InitTwitterAPI();
		InitLocation();
		// The first resumed activity then loads the filters and starts the notification service.
		_ReloadSettings = true;
	}

	@SuppressWarnings("unchecked")
	private static ArrayList<String>[] newFilters() {
		ArrayList<String>[] f = new ArrayList[3];
		for (int i = 0; i < f.length; i++)
			f[i] = new ArrayList<String>();
		return f;
	}

	/**
	 * Reads the account and every setting from the default SharedPreferences. The filters are
	 * cleared; the caller reloads them from the database (BaseActivity.loadTweetsFilters).
	 */
	public void LoadSettings(Context context) {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);

		_Username = p.getString("username", "");
		_Userid = p.getString("userid", "");
		_Password = p.getString("password", "");
		_Baseapi = p.getString("apiaddress", "api.twitter.com/1");
		_Token = p.getString("token", "");
		_TokenSecret = p.getString("tokensecret", "");
		_Https = p.getBoolean("https", false);

		_Tweetscount = parseInt(p.getString("tweets_count", "20"), 20);
		_Refreshafterpost = p.getBoolean("refresh_after_post", true);
		_Refreshonlaunch = p.getBoolean("refresh_on_launch", false);
		_ShowStatusbar = p.getBoolean("show_statusbar", true);
		_ShowStatusbarIcon = p.getBoolean("show_statusbar_icon", false);
		_Fontsize = parseInt(p.getString("font_size", "14"), 14);
		_Displayicon = p.getBoolean("display_icon", true);
		_DisplayScreenname = p.getBoolean("display_screenname", true);
		_AutoLoadContent = p.getBoolean("auto_load_content", false);
		_FullThumbnailedImage = p.getBoolean("full_thumbnail", false);
		_InhouseWebview = p.getBoolean("inhouse_webview", true);
		_RemoveAD = p.getBoolean("remove_ad", false);
		mEnterToSend = p.getBoolean("enter_to_send", false);
		_Shortenlinkapi = p.getString("shorten_link_api", "").trim();
		_Pictureapi = p.getString("picture_api", "").trim();
		_PictureHostingCustomize = p.getBoolean("picture_hosting_customize", false);
		_PictureHostingEndpoint = p.getString("picture_hosting_endpoint", "").trim();
		_PictureHostingParameters = p.getString("picture_hosting_parameters", "").trim();
		_BaseSearchapi = p.getString("search_api", "search.twitter.com");
		G.URL = p.getString("crash_report_url", "").trim();
		mFilterSwitch = p.getBoolean("filter_switch", false);

		String key = p.getString("consumer_key", "twitterwalk-key");
		String secret = p.getString("consumer_secret", "twitterwalk-secret");
		if (_Consumer == null || !key.equals(_Consumer.getConsumerKey())
				|| !secret.equals(_Consumer.getConsumerSecret())) {
			_Consumer = new HttpClientOAuthConsumer(key, secret);
		}
		_Consumer.setTokenWithSecret(_Token, _TokenSecret);

		for (ArrayList<String> f : mFilters)
			f.clear();
	}

	private static int parseInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * Trims, drops a trailing '/', keeps an http:// or https:// scheme and otherwise prefixes
	 * one per _Https: "127.0.0.1:8080/1" becomes "http://127.0.0.1:8080/1".
	 */
	public String normalizeURL(String s) {
		if (s == null)
			return "";
		s = s.trim();
		if (s.endsWith("/"))
			s = s.substring(0, s.length() - 1);
		if (s.length() == 0)
			return s;
		String lower = s.toLowerCase();
		if (lower.startsWith("http://") || lower.startsWith("https://"))
			return s;
		return (_Https ? "https://" : "http://") + s;
	}

	/**
	 * (Re)builds the API client from _Baseapi, _BaseSearchapi and _Https.
	 */
	public void InitTwitterAPI() {
		String baseURL = normalizeURL(_Baseapi);
		String baseSearchURL = normalizeURL(_BaseSearchapi);
		String host = "";
		try {
			String h = new URI(baseURL).getHost();
			if (h != null)
				host = h;
		} catch (Exception e) {
		}
		_twitter = new TwitterAPI(this, host, _Https ? CONSTANTS.PORTSSL : CONSTANTS.PORT, baseURL, baseSearchURL);
	}

	/**
	 * Stops location updates, then, while geotagging is on, starts them again on whichever of
	 * the network and GPS providers is enabled. _Location keeps the last fix.
	 */
	public void InitLocation() {
		if (mLocationMgr == null)
			mLocationMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (mLocationMgr == null)
			return;
		try {
			mLocationMgr.removeUpdates(mLocationListener);
			if (!_Geotagging) {
				// A position is kept only while geotagging is on.
				_Location = null;
				return;
			}
			for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
				if (mLocationMgr.isProviderEnabled(provider)) {
					Location last = mLocationMgr.getLastKnownLocation(provider);
					if (last != null)
						_Location = last;
					mLocationMgr.requestLocationUpdates(provider, 60000, 50, mLocationListener);
					break;
				}
			}
		} catch (SecurityException e) {
			// No location permission: geotagged posts go out without a position.
		} catch (IllegalArgumentException e) {
			// Provider not present on this device.
		}
	}

	public boolean getFilterSwitch() {
		return mFilterSwitch;
	}

	/**
	 * Never null; an unknown type gives an empty list.
	 */
	public ArrayList<String> getTweetsFilter(int type) {
		if (type < 0 || type >= mFilters.length)
			return new ArrayList<String>();
		return mFilters[type];
	}

	public void addFilter(int type, String keyword) {
		if (type < 0 || type >= mFilters.length || keyword == null || keyword.length() == 0)
			return;
		if (!mFilters[type].contains(keyword))
			mFilters[type].add(keyword);
	}

	public void clearTweetsFilter(int type) {
		if (type >= 0 && type < mFilters.length)
			mFilters[type].clear();
	}
}
