/*
 * Tests of the tweet detail screen and the long-press quick actions of a tweet list. Each test
 * signs a seed account in, launches Home so its launch fetch fills the list, then opens a row by
 * status id. Effects are checked in the local database through col and on the server through http.
 * tap and quick turn a status id into a list position, while menu builds the platform's real menu
 * so that group items and titles can be read. send drives the compose screen a menu item opens.
 */
package tice.twitterwalk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.MapView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import droidfu.http.BetterHttp;
import tice.twitterwalk.Activities.*;
import tice.twitterwalk.List.TweetsCursorAdapter;
import tice.twitterwalk.UI.Itemization;

/** Tweet detail and the quick actions of any tweet list, started from a Home row after the launch fetch. */
public class TweetDetailTest extends AppTestCase {
	/** GET (form null) or POST to the stand-in as a seed user. */
	private String http(String user, String path, String form) {
		// The password is chosen by user name; any name other than the first two gets the third.
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(host() + "/1/" + path).openConnection();
			String pass = user.equals("alice") ? "wonderland" : user.equals("bob") ? "builder" : "diver";
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes()));
			// A null form makes this a GET; otherwise the form is written as a POST body.
			if (form != null) {
				c.setDoOutput(true);
				c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
			}
			// getInputStream throws on an error status, which ends up as the AssertionError below.
			try (InputStream in = c.getInputStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
		} catch (Exception e) {
			// Wrapping the checked exception lets waitUntil lambdas call this method.
			throw new AssertionError(e);
		}
	}

	private HomeActivity home(String user, String pass, String userid) {
		// signIn takes the user id before the password, unlike this method.
		signIn(user, userid, pass);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Waits for more than three rows from the launch fetch.
		waitUntil(() -> rows(home).getCount() > 3);
		return home;
	}

	/**
	 * The adapter of the page now shown.
	 */
	private static TweetsCursorAdapter rows(BaseActivity a) {
		return a._ListMgr.GetCurrentListView().mTweetsCursorAdapter;
	}

	/** The list position of the row showing status id (the list has one leading row). */
	private static int pos(BaseActivity a, long id) {
		// A linear scan over the adapter; adapter row i sits at list position i + 1, so row 0 is
		// position 1.
		for (int i = 0; i < rows(a).getCount(); i++)
			if (rows(a).Get(i).mID == id) return i + 1;
		throw new AssertionError("no row " + id);
	}

	private static TweetDetailActivity tap(BaseActivity a, long id) {
		// A click with no view starts the detail activity for that row.
		a._ListMgr.GetCurrentListView().getRefreshableView().performItemClick(null, pos(a, id), 0);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(TweetDetailActivity.class.getName(), next.getComponent().getClassName());
		// The started intent is only recorded, so the detail screen is built from it here.
		return Robolectric.buildActivity(TweetDetailActivity.class, next).setup().get();
	}

	/** Long-presses the row and clicks the QuickAction item with that title. */
	private void quick(BaseActivity a, long id, String action) {
		ListView lv = a._ListMgr.GetCurrentListView().getRefreshableView();
		int p = pos(a, id);
		// Running pending main-thread work first lets the list lay out its rows before a child is
		// looked up.
		shadowOf(Looper.getMainLooper()).idle();
		// List children exist only for visible rows, hence the offset by the first visible
		// position. The listener returns true when it handles the press.
		assertTrue(lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(p - lv.getFirstVisiblePosition()), p, 0));
		ViewGroup bar = (ViewGroup) ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(0);
		for (int i = 0; i < bar.getChildCount(); i++)
			if (((TextView) bar.getChildAt(i)).getText().toString().equals(action)) {
				bar.getChildAt(i).performClick();
				return;
			}
		throw new AssertionError("no action " + action);
	}

	/** The options menu as the platform builds it (RoboMenu has no real sub-menus). */
	private static Menu menu(Activity a) {
		// The platform MenuBuilder, loaded by reflection and built with the activity as its
		// context.
		Menu m = (Menu) ReflectionHelpers.callConstructor((Class<?>) ReflectionHelpers.loadClass(a.getClassLoader(),
			"com.android.internal.view.menu.MenuBuilder"), ClassParameter.from(Context.class, a));
		// Prepare runs after create, so titles and visibility set there are applied.
		a.onCreateOptionsMenu(m);
		a.onPrepareOptionsMenu(m);
		return m;
	}

	private static String title(Activity a, int item) {
		// A fresh menu is built on every call, so polling with waitUntil sees the latest state.
		return menu(a).findItem(item).getTitle().toString();
	}

	/** A column of the stored row (account, type, status id), or null when there is none. */
	private String col(String account, int type, long id, String name) {
		// The id is passed as a string; the finally block closes the cursor even when no row
		// matched.
		Cursor c = app._DBHelper.QueryTweet(account, type, String.valueOf(id));
		try { return c.moveToFirst() ? c.getString(c.getColumnIndex(name)) : null; } finally { c.close(); }
	}

	/** Types into the compose screen the intent opens, sends, and waits for the post to finish. */
	private void send(Intent compose, String more) {
		ComposeTweetActivity c = Robolectric.buildActivity(ComposeTweetActivity.class, compose).setup().get();
		((EditText) c.findViewById(R.id.compose_content)).append(more);
		c.findViewById(R.id.compose_send).performClick();
		// Finishing marks the end of the post.
		waitUntil(c::isFinishing);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void homeRowOpensDetailWithLinkifiedText() {
		HomeActivity home = home("alice", "wonderland", "1");
		TweetDetailActivity d = tap(home, 111);
		assertEquals("Carol Singer", text(d, R.id.tweet_detail_title));
		assertEquals("@carol", text(d, R.id.tweet_detail_name));
		assertEquals("Coffee time with @bob #coffee", text(d, R.id.tweet_detail_text));
		// The time part is relative, so only its form is checked.
		assertTrue(text(d, R.id.tweet_detail_timesource).matches("\\d+ mins ago from web"));
		// A range up to 99 covers the whole tweet text.
		URLSpan[] spans = ((Spanned) ((TextView) d.findViewById(R.id.tweet_detail_text)).getText()).getSpans(0, 99, URLSpan.class);
		// Mentions and hashtags become links in the app's own schemes.
		assertEquals("twigee_user://@bob", spans[0].getURL());
		assertEquals("twigee_search://#coffee", spans[1].getURL());
		spans[0].onClick(d.findViewById(R.id.tweet_detail_text));
		Intent user = shadowOf(d).getNextStartedActivity();
		// These intents have no component, so the test resolves them the way the system would to
		// find the target screen.
		assertEquals(UserInfoActivity.class.getName(), app.getPackageManager().resolveActivity(user, 0).activityInfo.name);
		spans[1].onClick(d.findViewById(R.id.tweet_detail_text));
		Intent search = shadowOf(d).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), app.getPackageManager().resolveActivity(search, 0).activityInfo.name);
	}

	@Test
	public void favoriteAndUnfavoriteFromDetailMenu() {
		TweetDetailActivity d = tap(home("alice", "wonderland", "1"), 102);
		assertEquals("Favorite", title(d, R.id.tweet_detail_favgroup));
		shadowOf(d).clickMenuItem(R.id.tweet_detail_favgroup);
		// The title flips once the server call completes.
		waitUntil(() -> title(d, R.id.tweet_detail_favgroup).equals("Unfavorite"));
		assertTrue(http("alice", "favorites.json", null).contains("Good morning everyone"));
		shadowOf(d).clickMenuItem(R.id.tweet_detail_favgroup);
		waitUntil(() -> title(d, R.id.tweet_detail_favgroup).equals("Favorite"));
		assertFalse(http("alice", "favorites.json", null).contains("Good morning everyone"));
	}

	@Test
	public void quoteFromDetailMenuPostsTheQuote() {
		TweetDetailActivity d = tap(home("alice", "wonderland", "1"), 102);
		shadowOf(d).clickMenuItem(R.id.tweet_detail_quote);
		Intent compose = shadowOf(d).getNextStartedActivity();
		// 4 is the compose type the quote item sends.
		assertEquals(4, compose.getIntExtra("COMPOSE_TYPE", 0));
		send(compose, "nice");
		// The appended "nice" follows "#coffee" after a space, so the prefilled quote ends with
		// one.
		assertTrue(http("alice", "statuses/user_timeline.json?screen_name=alice", null).contains("RT @bob: Good morning everyone #coffee nice"));
	}

	@Test
	public void deleteMyOwnTweetFromDetail() {
		TweetDetailActivity d = tap(home("alice", "wonderland", "1"), 110);
		// Tweet 110 was written by the signed-in account, and the delete item is visible for it.
		assertTrue(menu(d).findItem(R.id.tweet_detail_delete).isVisible());
		shadowOf(d).clickMenuItem(R.id.tweet_detail_delete);
		waitUntil(d::isFinishing);
		// Deleting removes the stored row as well as the server copy.
		assertNull(col("alice", 0, 110, "text"));
		assertFalse(http("alice", "statuses/user_timeline.json?screen_name=alice", null).contains("Trying the walk app"));
	}

	@Test
	public void markShareAndCopyFromQuickActionBar() {
		HomeActivity home = home("alice", "wonderland", "1");
		quick(home, 111, "Share");
		// Dialog item 0 stores read state 3 on the row.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("3", col("alice", 0, 111, "read"));
		quick(home, 111, "Share");
		// Dialog item 1 shares the text through a chooser around an ACTION_SEND intent.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Coffee time with @bob #coffee", send.getStringExtra(Intent.EXTRA_TEXT));
		quick(home, 111, "Share");
		// Dialog item 2 copies the text to the clipboard.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Coffee time with @bob #coffee", clip.getText().toString());
	}

	@Test
	public void threadWalksLocalRowsAndFetchesTheMissingOnes() {
		// dave follows alice only: 105 is a Home row, the carol tweet it answers (104) is not
		HomeActivity home = home("dave", "diver", "4");
		assertNull(col("dave", 0, 104, "text"));
		TweetDetailActivity d = tap(home, 105);
		shadowOf(d).clickMenuItem(R.id.tweet_detail_thread);
		// The thread screen is started for a result.
		Intent i = shadowOf(d).getNextStartedActivityForResult().intent;
		ThreadActivity t = Robolectric.buildActivity(ThreadActivity.class, i).setup().get();
		// Two rows: the tapped tweet and the fetched one it answers.
		waitUntil(() -> rows(t).getCount() == 2);
		assertEquals("@alice did you see the new build? #android", rows(t).Get(1).mText);
		// The fetched tweet is stored under type 10.
		assertNotNull(col("dave", 10, 104, "text"));
	}

	@Test
	public void followAndUnfollowTheAuthorFromDetailMenu() {
		// A post mentioning dave gives the mentions page a row by bob.
		http("bob", "statuses/update.json", "status=%40dave+welcome+aboard");
		HomeActivity home = home("dave", "diver", "4");
		TweetDetailActivity alice = tap(home, 105);
		assertEquals("Unfollow", title(alice, R.id.tweet_detail_followgroup));
		shadowOf(alice).clickMenuItem(R.id.tweet_detail_followgroup);
		// Unfollowing asks for confirmation first.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The unfollowed author's row leaves dave's stored home timeline.
		waitUntil(() -> col("dave", 0, 105, "text") == null);
		assertTrue(http("dave", "friendships/show.json?source_screen_name=dave&target_screen_name=alice", null).contains("\"screen_name\":\"dave\",\"following\":false"));
		assertEquals("Follow", title(alice, R.id.tweet_detail_followgroup));
		// Page 1 is the mentions page, whose first row is bob's post.
		home._ListMgr.setSelectedPagerItem(1);
		waitUntil(() -> rows(home).getCount() > 0);
		TweetDetailActivity bob = tap(home, rows(home).Get(0).mID);
		assertEquals("Follow", title(bob, R.id.tweet_detail_followgroup));
		shadowOf(bob).clickMenuItem(R.id.tweet_detail_followgroup);
		// After the follow, the server's home timeline includes bob's tweets.
		waitUntil(() -> http("dave", "statuses/home_timeline.json", null).contains("Good morning everyone"));
		waitUntil(() -> title(bob, R.id.tweet_detail_followgroup).equals("Unfollow"));
	}

	@Test
	public void geoTweetShowsMapAndOpensMaps() {
		TweetDetailActivity d = tap(home("alice", "wonderland", "1"), 107);
		View load = d.findViewById(R.id.tweet_detail_loadcontent);
		assertEquals(View.VISIBLE, load.getVisibility());
		load.performClick();
		MapView map = (MapView) d.findViewById(R.id.tweet_detail_map);
		assertEquals(View.VISIBLE, map.getVisibility());
		// 51.5074 and -0.1278 in millionths of a degree, within 10 either way.
		assertEquals(51507400, map.getMapCenter().getLatitudeE6(), 10);
		assertEquals(-127800, map.getMapCenter().getLongitudeE6(), 10);
		// The map view uses zoom 16 while the maps link asks for z=18.
		assertEquals(16, map.getZoomLevel());
		// One marker for the tweet's place.
		assertEquals(1, ((Itemization) map.getOverlays().get(0)).size());
		shadowOf(d).clickMenuItem(R.id.tweet_detail_geo);
		Intent maps = shadowOf(d).getNextStartedActivity();
		assertEquals("http://maps.google.com/maps?q=51.5074,-0.1278(bob)&z=18", maps.getDataString());
	}

	@Test
	public void linkPreviewLoadsAndOpensTheBrowser() {
		// The picture hosts are reached through the device's HTTP proxy, here the stand-in.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		try {
			// Sent after the proxy properties are set. The finally block restores the proxy by
			// clearing them and calling updateProxySettings.
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			// The posted link is form-encoded, so the tweet text holds the plain URL.
			http("bob", "statuses/update.json", "status=Look+http%3A%2F%2Ftwitrp.com%2Favatars%2Fbob");
			HomeActivity home = home("alice", "wonderland", "1");
			// Row 0 is the newest, the tweet just posted.
			TweetDetailActivity d = tap(home, rows(home).Get(0).mID);
			View load = d.findViewById(R.id.tweet_detail_loadcontent);
			assertEquals(View.VISIBLE, load.getVisibility());
			load.performClick();
			ViewGroup preview = (ViewGroup) d.findViewById(R.id.tweet_detail_webimagepreview);
			// The preview's second child becomes visible once the picture has loaded.
			waitUntil(() -> preview.getChildAt(1).getVisibility() == View.VISIBLE);
			assertNotNull(((ImageView) preview.getChildAt(1)).getDrawable());
			preview.performClick();
			Intent web = shadowOf(d).getNextStartedActivity();
			assertEquals(MiniWebBrowser.class.getName(), web.getComponent().getClassName());
			// The browser gets the full-size address with the app's web scheme in front.
			assertEquals("twigee_web://http://full.twitrp.com/avatars/bob", web.getDataString());
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			// Clearing the properties and updating sends later requests direct again.
			BetterHttp.updateProxySettings();
		}
	}

	private MiniWebBrowser browse(String url) {
		// The URL is wrapped in the app's web scheme, as links from tweets are.
		return Robolectric.buildActivity(MiniWebBrowser.class, new Intent(Intent.ACTION_VIEW, Uri.parse("twigee_web://" + url))).setup().get();
	}

	@Test
	public void miniWebBrowserLoadsPagesAndHandsOtherLinksOn() {
		String page = host() + "/page/hello";
		MiniWebBrowser b = browse(page);
		// The WebView is read from a private field by reflection.
		assertEquals(page, shadowOf((WebView) ReflectionHelpers.getField(b, "webview")).getLastLoadedUrl());
		shadowOf(b).clickMenuItem(R.id.back);
		assertTrue(b.isFinishing());
		b = browse(page);
		shadowOf(b).clickMenuItem(R.id.exit);
		assertTrue(b.isFinishing());
		// a short YouTube link goes to the YouTube app when one is installed
		Intent yt = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:abc123"));
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "com.google.android.youtube";
		ri.activityInfo.name = "Player";
		// Without a matching activity this intent would not resolve; the resolve info makes one
		// present.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(yt, ri);
		b = browse("http://youtu.be/abc123");
		// The browser hands the short link on and finishes without loading it.
		assertTrue(b.isFinishing());
		assertEquals("vnd.youtube:abc123", shadowOf(b).getNextStartedActivity().getDataString());
		// with the in-house browser off, the link goes to the system
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("inhouse_webview", false).commit();
		app.LoadSettings(app);
		b = browse(page);
		assertTrue(b.isFinishing());
		Intent sys = shadowOf(b).getNextStartedActivity();
		// No component means an implicit view intent left to the system.
		assertNull(sys.getComponent());
		assertEquals(page, sys.getDataString());
	}
}
