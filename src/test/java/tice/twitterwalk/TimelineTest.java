/*
 * Robolectric tests that drive the Home, Favorite and Direct screens against the local HTTP server
 * at host(), checking both what each page's adapter shows and which rows the database helper
 * stored. post adds tweets on the server side, pull fakes a downward drag that triggers a refresh,
 * and waitShown polls until enough rows are shown and loading has finished. ids reads the stored
 * rows back with gap rows negated, so one array shows both order and gaps. batch skips the network
 * and feeds a fetched batch straight into Home's back end. Tests that fill lists themselves start
 * Home with the noFetch intent.
 */
package tice.twitterwalk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.hardware.*;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;

import tice.twitterwalk.Activities.*;
import tice.twitterwalk.List.TweetsListView;
import tice.twitterwalk.Utils.TweetsData;
import tice.twitterwalk.Utils.TwitterItem;

/** Timelines: tabs, pages, refresh, load more, gaps, read marks, notifications, shake. */
public class TimelineTest extends AppTestCase {
	/**
	 * Sends a form body as the given "user:password" pair in a Basic Authorization header, written
	 * as UTF-8.
	 */
	void post(String auth, String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(host() + "/1/" + path).openConnection();
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes()));
		// getOutputStream throws a ProtocolException unless output is enabled first.
		c.setDoOutput(true);
		try (OutputStream o = c.getOutputStream()) {
			o.write(body.getBytes("UTF-8"));
		}
		// getResponseCode sends the request; asserting 200 here makes a rejected post fail at once
		// rather than as a later wait that times out.
		assertEquals(200, c.getResponseCode());
	}

	/** Stored ids of a type, newest first; a gap row as -id. */
	long[] ids(int type, String where) {
		// Reads the signed-in account's rows of the given type, ordered by time, with an optional
		// SQL condition. A nonzero column 18 marks a gap row, and its column 5 id is then negated:
		// a gap stored under 113 comes back as -113. The cursor position, counted from 0, indexes
		// the result.
		Cursor c = app._DBHelper.fetchAll("alice", type, null, "time DESC", -1, where);
		long[] r = new long[c.getCount()];
		while (c.moveToNext())
			r[c.getPosition()] = c.getInt(18) != 0 ? -c.getLong(5) : c.getLong(5);
		c.close();
		return r;
	}

	/** A downward drag on the current page. */
	static TweetsListView pull(BaseActivity a) {
		// A DOWN at y 10 followed by two MOVEs at y 400 makes a 390 px downward drag, all at one
		// timestamp. No UP is sent.
		TweetsListView v = a._ListMgr.GetCurrentListView();
		long t = SystemClock.uptimeMillis();
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 400 }, { MotionEvent.ACTION_MOVE, 400 } })
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 10, e[1], 0));
		return v;
	}

	/**
	 * The number of rows the page's adapter currently holds.
	 */
	static int shown(TweetsListView v) {
		return v.mTweetsCursorAdapter.getCount();
	}

	/**
	 * Checking mLoading as well as the count keeps the wait going until the fetch has fully
	 * finished, not just until enough rows appeared.
	 */
	static void waitShown(TweetsListView v, int n) {
		waitUntil(() -> shown(v) >= n && !v.mLoading);
	}

	/**
	 * Takes alternating key and value arguments and stores each value as its toString, so
	 * cv("filtertype", 2) stores "2". An odd argument count throws on the missing value.
	 */
	static ContentValues cv(Object... kv) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < kv.length; i += 2)
			v.put((String) kv[i], kv[i + 1].toString());
		return v;
	}

	@Test
	public void homeTabsFillOnLaunchAndOnPull() {
		signInAlice();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Page 0 is the home timeline and page 1 the mentions page; both fill from the fetch that
		// starts on launch.
		TweetsListView h = home._ListMgr.GetListViewListView(0), m = home._ListMgr.GetListViewListView(1);
		waitUntil(() -> shown(h) == 9 && shown(m) == 2);
		// Type 1 rows are the stored mentions, newest first.
		assertArrayEquals(new long[] { 106, 104 }, ids(1, null));
		// Every user object carries an entities object: the fields after it are still read.
		TwitterItem rt = h.mTweetsCursorAdapter.Get(2);
		// Row 2 is the retweet: its id, author, retweeting user and the avatar URL must all come
		// through.
		assertEquals("105 alice bob " + host() + "/avatars/alice_bigger.png", rt.mID + " " + rt.mScreenname + " " + rt.mReTweetByUser + " " + rt.mImageurl);
		// Waits until the title_api view shows a whole percentage.
		waitUntil(() -> ((TextView) home.findViewById(R.id.title_api)).getText().toString().matches("\\d+%"));
		home.getSupportActionBar().setSelectedNavigationItem(2);
		// Tab 2 starts empty, so the drag is what fetches its single row.
		waitShown(pull(home), 1);
		assertEquals("Hi Alice, lunch tomorrow?", home._ListMgr.GetCurrentListView().mTweetsCursorAdapter.Get(0).mText);
	}

	@Test
	public void loadMoreAppendsOlderRowsAndTappingTheGapFillsIt() throws Exception {
		signInAlice();
		// A count of 3 makes each fetch ask for three rows, so gaps and "load more" can be reached
		// with few tweets.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("tweets_count", "3").commit();
		// Saving the preference alone does not change the app; LoadSettings reads it back in.
		app.LoadSettings(app);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		TweetsListView h = home._ListMgr.GetListViewListView(0);
		waitUntil(() -> shown(h) == 3);
		// The footer shows while a fetch returned a full page, meaning older rows may exist.
		assertEquals(View.VISIBLE, h.GetFooterViewVisibility());
		h.findViewById(R.id.loadingtext).performClick();
		waitShown(h, 6);
		// The older three rows are appended below the first three, so ids 105 to 102 follow 111
		// and 110.
		assertArrayEquals(new long[] { 111, 110, 105, 104, 103, 102 }, ids(0, null));

		for (int i = 1; i <= 4; i++)
			post("bob:builder", "statuses/update.json", "status=news+" + i);
		pull(home);
		// Three new rows, one gap row and the six older rows make 10.
		waitShown(h, 10);
		// 115-113 share a created_at second; the gap row sorts 1 ms below them, above 111
		assertArrayEquals(new long[] { -113, 111, 110 }, java.util.Arrays.copyOfRange(ids(0, null), 3, 6));
		assertEquals("--- Gap ---", h.mTweetsCursorAdapter.Get(3).mText);
		// The list has one leading row, so position 4 is adapter row 3, the gap shown above.
		h.getRefreshableView().performItemClick(null, 4, 0);
		// Filling the gap swaps the gap row for tweet 112, so the stored count stays at 10.
		waitUntil(() -> !h.mLoading && ids(0, null).length == 10);
		assertEquals(0, ids(0, "isgap=1").length);
		assertArrayEquals(new long[] { 112 }, ids(0, "id=112"));
	}

	@Test
	public void openingMarksReadAndMarkSurvivesTheReadSweep() {
		signInAlice();
		ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = c.get();
		TweetsListView h = home._ListMgr.GetListViewListView(0);
		waitShown(h, 9);
		ListView lv = h.getRefreshableView();
		// Child 0 is the leading row, so child 1 is the first tweet.
		View row = lv.getChildAt(1);
		assertEquals(View.VISIBLE, row.findViewById(R.id.unreadimage).getVisibility());
		lv.performItemClick(row, 1, 0);
		Intent detail = shadowOf(home).getNextStartedActivity();
		assertEquals(TweetDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(111, ((TwitterItem) detail.getParcelableExtra("TweetItem")).mID);
		// Opening a tweet stores read state 2.
		assertEquals(2, h.mTweetsCursorAdapter.GetReadStatus(111));

		// Each pass toggles the mark on row 110 through Share and dialog item 0: first to 3, back
		// to 2, then to 3 again.
		for (int expect : new int[] { 3, 2, 3 }) {
			lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(2), 2, 0);
			// The popup's content holds the action bar as its first child, with one text view per
			// action.
			ViewGroup bar = (ViewGroup) ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(0);
			for (int i = 0; i < bar.getChildCount(); i++)
				if (((TextView) bar.getChildAt(i)).getText().toString().equals(home.getString(R.string.quickaction_share)))
					bar.getChildAt(i).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			assertArrayEquals(new long[] { 110 }, ids(0, "read=" + expect));
		}
		// Tearing Home down runs the read sweep over the stored rows.
		c.pause().stop().destroy();
		// Eight of the nine rows end as read 2, while the marked row keeps read 3.
		assertEquals(8, ids(0, "read=2").length);
		assertArrayEquals(new long[] { 110 }, ids(0, "read=3"));
	}

	@Test
	public void favoriteAndDirectScreensShowTheirTimelines() {
		signInAlice();
		FavoriteActivity fav = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
		waitShown(pull(fav), 1);
		// Type 4 rows are the stored favorites.
		assertArrayEquals(new long[] { 104 }, ids(4, null));
		DirectActivity dm = Robolectric.buildActivity(DirectActivity.class).setup().get();
		waitShown(pull(dm), 1);
		dm.getSupportActionBar().setSelectedNavigationItem(1); // a tap on the OutBox tab
		// The tab and the pager stay in step.
		assertEquals(1, ((ViewPager) dm.findViewById(R.id.pager)).getCurrentItem());
		waitShown(pull(dm), 1);
		// Page 0 shows received direct messages and page 1 the sent ones.
		assertEquals("Hi Alice, lunch tomorrow?", dm._ListMgr.GetListViewListView(0).mTweetsCursorAdapter.Get(0).mText);
		assertEquals("Sure, noon works.", dm._ListMgr.GetListViewListView(1).mTweetsCursorAdapter.Get(0).mText);
	}

	@Test
	public void everyPageTypeShowsItsRows() throws Exception {
		signInAlice();
		// The retweet gives the retweets page a row to show.
		post("alice:wonderland", "statuses/retweet/102.json", "");
		// Each round lists (pagetype, extras) pairs to insert as extra pages.
		String[][] rounds = { { "3", "", "4", "", "5", "alice", "6", "alice", "7", "", "8", "" }, { "9", "", "12", "bob", "17", "alice/friends" } };
		for (String[] pages : rounds) {
			// Clearing the Pages table leaves only the pages this round inserts.
			app._DBHelper.getWritableDatabase().delete("Pages", null, null);
			for (int i = 0; i < pages.length; i += 2)
				app._DBHelper.updatePage("alice", -1, cv("username", "alice", "pagetype", pages[i], "extras", pages[i + 1]));
			ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class, noFetch()).setup();
			HomeActivity home = c.get();
			// The loop takes the inserted pages to sit at tab 3 onward, one tab per pair.
			for (int tab = 3; tab < 3 + pages.length / 2; tab++) {
				home.getSupportActionBar().setSelectedNavigationItem(tab);
				waitShown(pull(home), 1);
			}
			// Each round's Home is torn down before the Pages table is rewritten.
			c.pause().stop().destroy();
		}
	}

	/** A tap on a notification while Home is in front, routed as the system does: onNewIntent for a single-top start. */
	static void tap(Notification n, ActivityController<HomeActivity> front) throws Exception {
		// The intent the notification's pending intent would start.
		Intent i = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(HomeActivity.class.getName(), i.getComponent().getClassName());
		// A non-standard launch mode or a SINGLE_TOP flag delivers the tap to the running Home
		// through onNewIntent. Otherwise a new Home is built from the intent.
		if (front.get().getPackageManager().getActivityInfo(i.getComponent(), 0).launchMode != ActivityInfo.LAUNCH_MULTIPLE
				|| (i.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)
			front.newIntent(i);
		else
			Robolectric.buildActivity(HomeActivity.class, i).setup();
	}

	@Test
	public void notificationAnnouncesNewTweetsAndOpeningHomeResetsTheCounters() throws Exception {
		signInAlice();
		// Turns on the ongoing status bar icon checked at the end.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_statusbar_icon", true).commit();
		ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
		TweetsListView h = c.get()._ListMgr.GetListViewListView(0);
		waitUntil(() -> shown(h) == 9 && shown(c.get()._ListMgr.GetListViewListView(1)) == 2);
		// Launching Home starts NotiService, and the started intent is reused to build it.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(NotiService.class.getName(), service.getComponent().getClassName());
		// With Home paused, new tweets are counted and announced rather than shown.
		c.pause();
		post("bob:builder", "statuses/update.json", "status=hey+@alice");
		// startCommand(0, 1) runs the service's start code once with no flags and start id 1.
		ServiceController<NotiService> s = Robolectric.buildService(NotiService.class, service).create().startCommand(0, 1);
		waitUntil(() -> app._NewHomeTweets == 1 && app._NewMentionTweets == 1 && app._NewDirectTweets == 1);
		Notification n = shadowOf(app._NotificationMgr).getNotification(R.id.notification_home);
		// The text is built from the three counters, each 1 here.
		assertEquals(app.getString(R.string.noti_text, 1, 1, 1), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Resuming Home clears all three counters, cancels the notification and shows the new
		// tweet, 10 rows in all.
		c.resume();
		assertEquals(0, app._NewHomeTweets + app._NewMentionTweets + app._NewDirectTweets);
		assertNull(shadowOf(app._NotificationMgr).getNotification(R.id.notification_home));
		assertEquals(10, shown(h));
		tap(n, c);
		// The status bar icon setting: an ongoing icon while the service runs, gone when Home's exit stops it
		tap(shadowOf(app._NotificationMgr).getNotification(R.layout.main), c);
		// Exit stops NotiService, and destroying it removes the ongoing icon.
		shadowOf(c.get()).clickMenuItem(R.id.exit);
		assertEquals(NotiService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		s.destroy();
		assertNull(shadowOf(app._NotificationMgr).getNotification(R.layout.main));
	}

	@Test
	public void shakingTheDeviceRefreshesHome() throws Exception {
		signInAlice();
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Home can only listen for shakes when an accelerometer is registered.
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(acc);
		ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
		TweetsListView h = c.get()._ListMgr.GetListViewListView(0);
		waitShown(h, 9);
		post("bob:builder", "statuses/update.json", "status=shake");
		for (float x : new float[] { 12, 0, 12 }) { // three jolts of 12 reach 35
			// Spaces the three readings 110 ms apart.
			Thread.sleep(110);
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[] { x, 0, 0 }).build());
		}
		// The shake shows the refreshing toast, and the new tweet arrives as the tenth row.
		assertEquals(app.getString(R.string.home_refreshing), ShadowToast.getTextOfLatestToast());
		waitShown(h, 10);
		c.pause();
		// Pausing Home unregisters its sensor listener.
		assertTrue(shadowOf(sm).getListeners().isEmpty());
	}

	/**
	 * The nextlaunch extra set to 1 starts Home without its launch fetch, so the lists start
	 * empty.
	 */
	Intent noFetch() {
		return new Intent(app, HomeActivity.class).putExtra("nextlaunch", 1);
	}

	/**
	 * A tweet for the signed-in account with the given id, screen name, text and source. Its time
	 * is id * 1000, so tweet 207 has time 207000, which orders rows by id. Other fields are empty,
	 * false or 0.
	 */
	static TwitterItem item(long id, String name, String text, String source) {
		return new TwitterItem(0, name, "", text, id * 1000, source, id, "", false, false, "", 0, "alice", "", "", false, "", false, 0);
	}

	private void batch(HomeActivity home, boolean append, TwitterItem... items) {
		// Wraps the items as one fetch result for page 0. The append flag tells the back end that
		// the batch holds older rows.
		TweetsData d = new TweetsData();
		d.items.addAll(java.util.Arrays.asList(items));
		Bundle b = new Bundle();
		b.putSerializable("value", d);
		b.putInt("listsource", 0);
		b.putBoolean("append", append);
		// Runs the store step of a fetch directly, without any network call.
		home.defaultUpdateListViewProcessBackEnd(b);
		// Requerying makes the adapters show what was just stored.
		home._ListMgr.ReQueryAll();
	}

	@Test
	public void fetchedRowsAreFilteredWhenSwitchedOnDeduplicatedAndGapped() {
		signInAlice();
		String[] f = { "dave", "spoiler", "spamapp" }; // filter types 0 screen name, 1 text, 2 source
		for (int i = 0; i < 3; i++)
			app._DBHelper.insertFilter("alice", cv("username", "alice", "filtercontent", f[i], "filtertype", i));
		ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class, noFetch()).setup();
		HomeActivity home = c.get();
		batch(home, false, item(201, "dave", "x", "web")); // switch off: kept, and no gap on an empty list
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("filter_switch", true).commit();
		app._ReloadSettings = true; // as Setting does
		c.pause().resume();
		// With filters on, 205, 204 and 203 are dropped by screen name, text and source. 201 is
		// already stored and is kept once. Since 201 overlaps the stored rows, no gap is added.
		batch(home, false, item(205, "dave", "x", "web"), item(204, "bob", "a spoiler", "web"), item(203, "bob", "y", "spamapp"),
				item(202, "carol", "hi", "web"), item(201, "dave", "x", "web"));
		assertArrayEquals(new long[] { 202, 201 }, ids(0, null));
		// 207 does not reach the stored 202, so a gap row follows it.
		batch(home, false, item(208, "bob", "a", "web"), item(207, "bob", "b", "web"));
		assertArrayEquals(new long[] { 208, 207, -207, 202, 201 }, ids(0, null));
		// Appended older rows add no gap.
		batch(home, true, item(200, "bob", "c", "web"), item(199, "bob", "d", "web"));
		assertArrayEquals(new long[] { 208, 207, -207, 202, 201, 200, 199 }, ids(0, null));
		assertArrayEquals(new long[] { -207 }, ids(0, "read=2 AND time=206999")); // the gap: 207 one ms older
	}

	@Test
	public void cleanDbKeepsTheNewestThirdAndMarkedRows() {
		// One transaction holds the thousand inserts.
		app._DBHelper.beginTransaction();
		for (int i = 0; i < 1000; i++) {
			TwitterItem t = item(i, "bob", "t", "web");
			t.mType = 4;
			// Only row 0 carries mark 3.
			t.mRead = i == 0 ? 3 : 0;
			app._DBHelper.createtweet(4, t);
		}
		app._DBHelper.setTransactionSuccessful();
		app._DBHelper.endTransaction();
		app._DBHelper.CleanDB();
		long[] kept = ids(4, null);
		// Ids 999 down to 666 are the 334 newest rows, and the marked row 0 is kept besides,
		// making 335.
		assertEquals(335, kept.length);
		assertEquals(666, kept[333]);
		// The marked row is the oldest, so it comes last.
		assertEquals(0, kept[334]);
	}

	@Test
	public void refreshAfterHalfAnHourGoesBackToTheLaunchCountAfterALaunchWithoutFetch() throws Exception {
		signInAlice();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("tweets_count", "200").commit();
		app.LoadSettings(app);
		// With 200 as the count, this launch fetches nothing.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, noFetch()).setup().get();
		TweetsListView h = pull(home);
		waitShown(h, 9);
		// Nine rows fall short of 200, so the footer is hidden.
		assertEquals(View.GONE, h.GetFooterViewVisibility()); // 209 rows counted: the next pull resets the count
		post("bob:builder", "statuses/update.json", "status=later");
		pull(home);
		// The later tweet joins the nine stored rows, giving 10 in the database and on screen.
		waitUntil(() -> !h.mLoading && ids(0, null).length == 10);
		assertEquals(10, shown(h));
	}

	@Test
	public void homeRowMentioningTheUserIsAlsoStoredAsAMention() {
		signInAlice();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, noFetch()).setup().get();
		// The mention is written with a capital A and still counts as one.
		batch(home, false, item(301, "bob", "hi @Alice", "web"), item(300, "bob", "hi all", "web"));
		// Only the mentioning row is also stored as type 1; both rows are stored as home rows.
		assertArrayEquals(new long[] { 301 }, ids(1, null));
		assertArrayEquals(new long[] { 301, 300 }, ids(0, null));
	}
}
