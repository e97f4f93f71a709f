/*
 * Runs online search, trends and local search from Home, and compares what each screen loads with
 * what the server returns for the same query. Server content is added as bob through http().
 * serverHits() counts results by counting "from_user" keys in the search JSON. The helpers read
 * the current tab's TweetsCursorAdapter through _ListMgr. loaded() requires both the expected
 * count and no load in progress, so a check cannot pass halfway through a fetch.
 */
package tice.twitterwalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;

import tice.twitterwalk.Activities.BaseActivity;
import tice.twitterwalk.Activities.HomeActivity;
import tice.twitterwalk.Activities.LocalSearchActivity;
import tice.twitterwalk.Activities.SearchActivity;
import tice.twitterwalk.Activities.TrendActivity;
import tice.twitterwalk.List.TweetsCursorAdapter;
import tice.twitterwalk.List.TweetsListView;
import tice.twitterwalk.UI.MyEditText;
import tice.twitterwalk.Utils.TwitterItem;

/** Online search, trends and local search, driven from Home against the stand-in. */
public class SearchTest extends AppTestCase {

	private String http(String method, String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(host() + path).openConnection();
		c.setRequestMethod(method);
		// Every call is authenticated as bob, so the posts below appear as his.
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("bob:builder".getBytes()));
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream o = c.getOutputStream()) {
				o.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		// getInputStream throws on an error status, so a failed call fails the test instead of
		// returning an error body.
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The number of results the stand-in's search gives for q. */
	private int serverHits(String q) throws Exception {
		// rpp=100 asks for up to 100 results. Each result has one "from_user" key, so the number
		// of matches is the number of results.
		Matcher m = Pattern.compile("\"from_user\"").matcher(http("GET", "/search.json?rpp=100&q=" + URLEncoder.encode(q, "UTF-8"), null));
		int n = 0;
		while (m.find())
			n++;
		return n;
	}

	private void bobPosts(String prefix, int n) throws Exception {
		for (int i = 0; i < n; i++)
			http("POST", "/1/statuses/update.json", "status=" + URLEncoder.encode(prefix + " " + i + " #twitterwalk", "UTF-8"));
	}

	private HomeActivity home() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Home is returned only after its first fetch has stored rows and finished loading.
		waitUntil(() -> home._ListMgr.GetCurrentListViewCursor().getCount() > 0 && !home._ListMgr.GetCurrentListViewLoadingStatus());
		return home;
	}

	private static <T extends BaseActivity> T open(Class<T> c, Intent i) {
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	private static TweetsCursorAdapter rows(BaseActivity a) {
		return a._ListMgr.GetCurrentListViewCursor();
	}

	private static boolean loaded(BaseActivity a, int n) {
		return rows(a).getCount() == n && !a._ListMgr.GetCurrentListViewLoadingStatus();
	}

	private static int gaps(BaseActivity a) {
		int n = 0;
		for (int i = 0; i < rows(a).getCount(); i++)
			if (rows(a).Get(i).mIsGap)
				n++;
		return n;
	}

	@Test
	public void onlineSearchFromHomeWithMoreAndGap() throws Exception {
		// A count of 10 makes each page ten results long. It is stored before sign-in so the app
		// loads it with the account.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("tweets_count", "10").commit();
		signInAlice();
		bobPosts("walk note", 8);
		HomeActivity home = home();
		assertTrue(shadowOf(home).clickMenuItem(R.id.onlinesearch));
		SearchActivity s = open(SearchActivity.class, shadowOf(home).getNextStartedActivity());
		MyEditText box = (MyEditText) s.findViewById(R.id.search_content);
		View send = s.findViewById(R.id.Send);

		// An empty box sends nothing.
		send.performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(0, rows(s).getCount());
		assertTrue(send.isEnabled());

		box.setText("twitterwalk");
		send.performClick();
		int all = serverHits("twitterwalk");
		// The 14 results are the 8 new posts plus the 6 that already matched.
		assertEquals(14, all);
		waitUntil(() -> loaded(s, 10));
		assertEquals(0, gaps(s));

		// "More": the footer loads the older results.
		TweetsListView list = s._ListMgr.GetCurrentListView();
		View footer = list.getRefreshableView().findViewById(R.id.loadingtext);
		footer.performClick();
		waitUntil(() -> loaded(s, all));

		// New results beyond one page leave a gap row; tapping it fills the gap.
		bobPosts("walk later", 12);
		send.performClick();
		// Twelve new posts with a page size of 10: the search gets the newest 10 and adds one gap
		// row for the 2 it skipped, giving all + 11.
		waitUntil(() -> loaded(s, all + 11));
		assertEquals(1, gaps(s));
		int gapAt = 0;
		while (!rows(s).Get(gapAt).mIsGap)
			gapAt++;
		ListView lv = list.getRefreshableView();
		// The ListView position is the row index plus 1 for the header above it. Filling the gap
		// replaces the gap row with the 2 missing results, giving all + 12.
		lv.getOnItemClickListener().onItemClick(lv, null, gapAt + 1, 0);
		waitUntil(() -> loaded(s, all + 12));
		assertEquals(0, gaps(s));
		assertEquals(serverHits("twitterwalk"), rows(s).getCount());
	}

	@Test
	public void hashtagLinkSearchesTheTag() throws Exception {
		signInAlice();
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("twigee_search://#android"));
		// The package manager finds the activity registered for the link's scheme, and the intent
		// is made explicit to it, as the system would deliver it.
		android.content.pm.ActivityInfo target = app.getPackageManager().resolveActivity(link, 0).activityInfo;
		link.setClassName(target.packageName, target.name);
		SearchActivity s = open(SearchActivity.class, link);
		assertEquals("#android", ((TextView) s.findViewById(R.id.search_content)).getText().toString());
		int hits = serverHits("#android");
		assertTrue(hits > 0);
		waitUntil(() -> loaded(s, hits));
	}

	private static String[] trendNames(TrendActivity t) {
		String[] names = new String[rows(t).getCount()];
		for (int i = 0; i < names.length; i++)
			names[i] = rows(t).Get(i).mText;
		return names;
	}

	@Test
	public void trendsDailyWeeklyCurrentAndTheThreadActionSearchesATrend() throws Exception {
		signInAlice();
		HomeActivity home = home();
		assertTrue(shadowOf(home).clickMenuItem(R.id.trends_weekly));
		TrendActivity weekly = open(TrendActivity.class, shadowOf(home).getNextStartedActivity());
		waitUntil(() -> loaded(weekly, 4));
		assertEquals("#twitterwalk,#android,#coffee,#retro", String.join(",", trendNames(weekly)));

		assertTrue(shadowOf(home).clickMenuItem(R.id.trends_daily));
		TrendActivity daily = open(TrendActivity.class, shadowOf(home).getNextStartedActivity());
		waitUntil(() -> loaded(daily, 3));
		assertEquals("#twitterwalk,#android,#coffee", String.join(",", trendNames(daily)));

		// An intent with no trend kind opens the current trends.
		TrendActivity current = open(TrendActivity.class, new Intent(app, TrendActivity.class));
		waitUntil(() -> loaded(current, 3));

		// Long-press the top trend and pick "Thread": it searches the trend.
		ListView lv = current._ListMgr.GetCurrentListView().getRefreshableView();
		// Position 1 is the first trend, sitting below the list header.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv, 1, 0);
		PopupWindow bar = shadowOf(app).getLatestPopupWindow();
		assertNotNull(bar);
		// The popup's first child holds the action views. The Thread action is found by its label
		// text.
		ViewGroup track = (ViewGroup) ((ViewGroup) bar.getContentView()).getChildAt(0);
		View thread = null;
		for (int i = 0; i < track.getChildCount(); i++)
			if (((TextView) track.getChildAt(i)).getText().toString().equals(app.getString(R.string.quickaction_thread)))
				thread = track.getChildAt(i);
		assertNotNull("no Thread action on a trend", thread);
		thread.performClick();
		Intent i = shadowOf(current).getNextStartedActivity();
		assertEquals("\"#twitterwalk\"", i.getStringExtra("search"));
		SearchActivity s = open(SearchActivity.class, i);
		int hits = serverHits("\"#twitterwalk\"");
		// The quoted search gives the server the same count as the unquoted one, so either count
		// serves as the expected number of rows.
		assertEquals(serverHits("#twitterwalk"), hits);
		waitUntil(() -> loaded(s, hits));
	}

	@Test
	public void localSearchFindsStoredRowsAndViewOpensOne() {
		signInAlice();
		HomeActivity home = home();
		assertTrue(shadowOf(home).clickMenuItem(R.id.localsearch));
		Intent search = new Intent(Intent.ACTION_SEARCH).setClass(app, LocalSearchActivity.class)
			.putExtra(SearchManager.QUERY, "carol");
		LocalSearchActivity l = open(LocalSearchActivity.class, search);
		// The same condition, run against the stored rows with a limit of 200, gives the number of
		// rows the screen should show.
		Cursor c = app._DBHelper.searchAll("alice", "time DESC", 200,
			"text like '%carol%' OR screenname like '%carol%' OR title like '%carol%'");
		int expected = c.getCount();
		c.close();
		assertTrue(expected > 0);
		assertEquals(expected, rows(l).getCount());
		for (int i = 0; i < expected; i++) {
			TwitterItem t = rows(l).Get(i);
			assertTrue((t.mText + t.mScreenname + t.mTitle).toLowerCase().contains("carol"));
		}

		// A VIEW intent whose URI ends in the stored tweet id 102 opens that single tweet.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("content://tice.twitterwalk/tweets/102"))
			.setClass(app, LocalSearchActivity.class);
		// Checked right after onCreate: onResume requeries the list as a text search of the id.
		LocalSearchActivity one = Robolectric.buildActivity(LocalSearchActivity.class, view).create().get();
		assertEquals(1, rows(one).getCount());
		assertEquals("Good morning everyone #coffee", rows(one).Get(0).mText);
	}
}
