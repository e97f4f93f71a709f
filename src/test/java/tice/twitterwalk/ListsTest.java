/*
 * Exercises lists: the profile's Listed choices, adding a user to one's own lists, paging through
 * lists, a list's own screen, following, editing, deleting, creating, and a Home page of list
 * type. Server state is set up directly with http() as a seed user, and is checked again the same
 * way after the UI acts. Screens are built with start() and next(), which replays the intent the
 * previous screen launched. Loading runs in the background, so most checks poll with waitUntil.
 * names() reads list rows from ListsCursorAdapter, and shown() reads a tab's stored tweets back
 * through its AbstractTweet loader.
 */
package tice.twitterwalk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tice.twitterwalk.Activities.*;
import tice.twitterwalk.List.ListsCursorAdapter;
import tice.twitterwalk.Tweets.AbstractTweet;

/** Lists, from a profile's Listed button, a list's own screen, Home's menu and a Home page. */
public class ListsTest extends AppTestCase {
	/**
	 * Each entry is a "user:password" pair indexed by seed user id, so LOGIN[1] is user 1 and
	 * LOGIN[2] is user 2. Index 0 holds no login.
	 */
	private static final String[] LOGIN = { "", "alice:wonderland", "bob:builder" };
	/**
	 * Holds the response body of the last http() call, so a test can assert the status first and
	 * then inspect the body.
	 */
	private String body;

	/** As seed user 1 (alice) or 2 (bob); a POST when a form is given. Returns the HTTP status. */
	private int http(int who, String path, String... form) throws Exception {
		// Every path is placed under /1/. For example, "bob/lists.json" becomes host() +
		// "/1/bob/lists.json".
		HttpURLConnection c = (HttpURLConnection) new URL(host() + "/1/" + path).openConnection();
		// Basic authentication: the Base64 of the "user:password" pair.
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(LOGIN[who].getBytes()));
		// Any form at all makes this a POST, because setDoOutput switches HttpURLConnection from
		// GET to POST. For this reason a test passes a dummy "x" field when it only needs a POST.
		if (form.length > 0) {
			String b = "";
			// The form holds name/value pairs. Each pair adds "&name=value" with the value
			// URL-encoded, and substring(1) drops the leading "&". For example, ("name", "Work")
			// sends name=Work.
			for (int i = 0; i < form.length; i += 2)
				b += "&" + form[i] + "=" + URLEncoder.encode(form[i + 1], "UTF-8");
			c.setDoOutput(true);
			c.getOutputStream().write(b.substring(1).getBytes("UTF-8"));
		}
		int code = c.getResponseCode();
		// Statuses of 400 and up are read from the error stream, because the input stream throws
		// for them. This way a 404 still returns its code and keeps its body.
		body = new String((code < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), "UTF-8");
		return code;
	}

	private static <T extends Activity> T start(Class<T> cls, Intent i) {
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> T next(Activity from) throws Exception {
		Intent i = shadowOf(from).getNextStartedActivity();
		// Builds whatever screen `from` launched by loading the class named in its intent. If
		// nothing was started, the intent is null and this throws.
		return start((Class<T>) Class.forName(i.getComponent().getClassName()), i);
	}

	private static UserInfoActivity profile(String user) {
		UserInfoActivity u = start(UserInfoActivity.class, new Intent().putExtra("user", user));
		// The follow button turning visible is the sign that the profile has finished loading from
		// the server.
		waitUntil(() -> u.findViewById(R.id.userinfo_btnfollow).getVisibility() == View.VISIBLE);
		return u;
	}

	/** Taps choice `which` of the profile's Listed dialog and opens the screen it starts. */
	private static <T extends Activity> T listed(UserInfoActivity u, int which) throws Exception {
		u.findViewById(R.id.listed_btn).performClick();
		// As the tests use them, the choices are: 0, lists that include the user; 1, lists the
		// user follows; 2, the user's own lists; 3, add the user to my lists.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		return next(u);
	}

	/** The names of the first n lists a lists screen shows, once it shows them. */
	private static List<String> names(ListDefaultActivity a, int n) {
		ListsCursorAdapter ad = (ListsCursorAdapter) a.getListAdapter();
		// This waits only for at least n rows, then returns every row present. A caller comparing
		// against an exact list therefore also checks that no extra rows arrived.
		waitUntil(() -> ad.getCount() >= n);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < ad.getCount(); i++)
			out.add(ad.Get(i).mName);
		return out;
	}

	/** Opens `owner`'s lists screen and taps list `pos`. */
	private ListStatusesActivity openList(String owner, int pos, int lists) throws Exception {
		ListUserListsActivity a = start(ListUserListsActivity.class, new Intent().putExtra("user", owner));
		names(a, lists);
		// Taps row `pos`, which starts the list's statuses screen; next(a) builds that screen from
		// the started intent.
		shadowOf(a.getListView()).performItemClick(pos);
		return next(a);
	}

	/** The texts a tab shows, newest first, read as the tab reads them. */
	private static List<String> shown(BaseActivity a, int tab) {
		AbstractTweet t = a._ListMgr.GetListViewTweet(tab);
		List<String> out = new ArrayList<>();
		// The cursor is opened the same way the tab loads its rows and is closed by the try.
		// Column 3 holds the status text that the assertions compare against.
		try (Cursor c = t.LoadFromDB()) {
			while (c.moveToNext())
				out.add(c.getString(3));
		}
		return out;
	}

	private static int readState(ListsCursorAdapter ad, int i) { // 1 checking, 2 ticked, 3 not
		// getItem moves the adapter's cursor to row i, and the state is then read from column 12.
		return ((Cursor) ad.getItem(i)).getInt(12);
	}

	@Test
	public void listedButtonShowsListsFollowingTheUserListsTheUserFollowsAndTheUsersLists() throws Exception {
		// Bob first follows carol's devs list and creates his own Mates list, so choices 1 and 2
		// each have a single, distinct expected list.
		assertEquals(200, http(2, "carol/devs/subscribers.json", "x", ""));
		assertEquals(200, http(2, "bob/lists.json", "name", "Mates"));
		signInAlice();
		UserInfoActivity u = profile("bob");
		ListDefaultActivity a = listed(u, 0);
		assertEquals("TwitterWalk | bob | lists", a.getTitle().toString());
		assertEquals(List.of("Friends", "Developers"), names(a, 2));
		assertEquals(List.of("Developers"), names(listed(u, 1), 1));
		assertEquals(List.of("Mates"), names(listed(u, 2), 1));
	}

	@Test
	public void addToMyListsTicksFromTheMemberCheckAndTickingAddsOrRemoves() throws Exception {
		assertEquals(200, http(1, "alice/lists.json", "name", "Work"));
		signInAlice();
		ListMyListsActivity my = listed(profile("bob"), 3);
		assertEquals(List.of("Friends", "Work"), names(my, 2));
		ListsCursorAdapter ad = (ListsCursorAdapter) my.getListAdapter();
		// Each list's membership state is filled in by a background check. Bob is user 2, so
		// Friends reaches 2 (ticked) and Work reaches 3 (not ticked).
		waitUntil(() -> readState(ad, 0) == 2 && readState(ad, 1) == 3); // bob is on Friends, not on Work
		CheckBox work = (CheckBox) ad.getView(1, null, my.getListView()).findViewById(R.id.listscheckbox);
		assertFalse(work.isChecked());
		work.performClick();
		waitUntil(() -> readState(ad, 1) == 2);
		// The server confirms the tick: bob, id 2, now answers 200 as a member of Work. After
		// Friends is unticked, the same kind of query gives 404.
		assertEquals(200, http(1, "alice/work/members/2.json"));
		CheckBox friends = (CheckBox) ad.getView(0, null, my.getListView()).findViewById(R.id.listscheckbox);
		assertTrue(friends.isChecked());
		friends.performClick();
		waitUntil(() -> readState(ad, 0) == 3);
		assertEquals(404, http(1, "alice/friends/members/2.json"));
	}

	@Test
	public void moreLoadsTheNextCursorPageOfLists() throws Exception {
		// Twenty-one lists fill one page of 20 and leave one list for the next cursor page.
		for (int i = 1; i <= 21; i++)
			http(2, "bob/lists.json", "name", "L" + i);
		signInAlice();
		ListUserListsActivity a = start(ListUserListsActivity.class, new Intent().putExtra("user", "bob"));
		assertEquals(20, names(a, 20).size());
		TextView more = (TextView) a.findViewById(R.id.loadingtext);
		waitUntil(() -> more.getVisibility() == View.VISIBLE);
		http(1, "account/rate_limit_status.json");
		// Remaining hits are read before and after the taps. The size of the drop counts the
		// requests made, so a duplicate page request would show up as a larger difference.
		int left = new org.json.JSONObject(body).getInt("remaining_hits");
		more.performClick();
		more.performClick(); // a second tap before the page arrives asks for nothing more
		assertEquals("L21", names(a, 21).get(20));
		// The footer is hidden once the last page has arrived.
		waitUntil(() -> more.getVisibility() == View.GONE);
		http(1, "account/rate_limit_status.json");
		assertEquals(left - 2, new org.json.JSONObject(body).getInt("remaining_hits"));
	}

	@Test
	public void listScreenShowsHeaderAndMembersStatusesWithMoreAndGap() throws Exception {
		signInAlice();
		// A count of 3 makes each page three statuses long, so older statuses need More and four
		// new posts overflow one refresh. LoadSettings applies the stored preference to the app.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("tweets_count", "3").commit();
		app.LoadSettings(app);
		profile("bob"); // bob's statuses are now stored for his profile too
		ListStatusesActivity ls = openList("carol", 0, 1);
		View header = ls._ListMgr.GetListViewListView(0);
		// The header fills in from the list's details, and the tweets fill in from the members'
		// timelines. These arrive separately, so both are awaited.
		waitUntil(() -> shown(ls, 0).size() == 3 && ((TextView) header.findViewById(R.id.userinfo_name)).getText().toString().equals("Developers"));
		assertEquals("People who build things\n", ((TextView) header.findViewById(R.id.userinfo_info)).getText().toString());
		assertEquals("2", ((TextView) header.findViewById(R.id.userinfo_following)).getText().toString());
		assertEquals("Trying the walk app today #twitterwalk #android", shown(ls, 0).get(0));
		assertTrue(shown(ls, 0).contains("Lunch by the river in London #twitterwalk")); // bob's, also on his profile

		TextView more = (TextView) ls.findViewById(R.id.loadingtext);
		waitUntil(() -> more.getVisibility() == View.VISIBLE);
		String idle = more.getText().toString();
		more.performClick();
		// More is done only when the footer text returns to its idle wording, so waiting for that
		// text keeps the next step from overlapping the load.
		waitUntil(() -> shown(ls, 0).contains("Good morning everyone #coffee") && more.getText().toString().equals(idle));

		// With a page size of 3, a refresh after four new posts gets new 4, new 3 and new 2, and
		// places a gap row where new 1 is missing.
		for (int i = 1; i <= 4; i++)
			assertEquals(200, http(2, "statuses/update.json", "status", "new " + i));
		ls.Refresh();
		waitUntil(() -> shown(ls, 0).contains("--- Gap ---") && !ls._ListMgr.GetCurrentListViewLoadingStatus());
		assertEquals(List.of("new 4", "new 3", "new 2", "--- Gap ---"), shown(ls, 0).subList(0, 4));
		ListView lv = ls._ListMgr.GetListViewListView(0).getRefreshableView();
		// The gap is tweet 3. The ListView puts the pull-to-refresh header and the list header
		// above the tweets, which adds 2 to its position.
		shadowOf(lv).performItemClick(3 + 2); // under the pull and list headers
		waitUntil(() -> shown(ls, 0).contains("new 1"));
		assertEquals(List.of("new 4", "new 3", "new 2", "new 1"), shown(ls, 0).subList(0, 4));
	}

	@Test
	public void followAndUnfollowAListFromTheSubscriberCheck() throws Exception {
		signInAlice();
		ListStatusesActivity ls = openList("carol", 0, 1);
		TextView follow = (TextView) ls.findViewById(R.id.userinfo_btnfollow);
		// Carol owns this list, not alice, so the edit button stays hidden and the follow button
		// is shown. Its text switches between "Follow list" and "Unfollow list".
		waitUntil(() -> follow.getVisibility() == View.VISIBLE && follow.getText().toString().equals("Follow list"));
		assertEquals(View.GONE, ls.findViewById(R.id.userinfo_list_edit).getVisibility());
		follow.performClick();
		waitUntil(() -> follow.isEnabled() && follow.getText().toString().equals("Unfollow list"));
		assertEquals(200, http(1, "carol/devs/subscribers/1.json"));
		follow.performClick();
		// Unfollowing asks for confirmation first, and the positive button confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> follow.isEnabled() && follow.getText().toString().equals("Follow list"));
		assertEquals(404, http(1, "carol/devs/subscribers/1.json"));
	}

	@Test
	public void ownerEditsThenDeletesTheirList() throws Exception {
		signInAlice();
		ListStatusesActivity ls = openList("alice", 0, 1);
		View edit = ls.findViewById(R.id.userinfo_list_edit);
		waitUntil(() -> edit.getVisibility() == View.VISIBLE);
		edit.performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = (EditText) d.findViewById(R.id.list_namee_dit);
		assertEquals("Friends", name.getText().toString());
		name.setText("Close friends");
		((RadioGroup) d.findViewById(R.id.list_RadioGroup)).check(R.id.list_mode_private);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(ls::isFinishing);
		// The screen finishes with result code 99999 after an edit or a delete, so the screen that
		// opened it knows the list changed.
		assertEquals(99999, shadowOf(ls).getResultCode());
		assertEquals(200, http(1, "alice/lists/1.json"));
		// The server now has the new name and private mode, which shows that both changes were
		// sent.
		assertTrue(body.contains("Close friends") && body.contains("private"));

		ListStatusesActivity again = openList("alice", 0, 1);
		View delete = again.findViewById(R.id.userinfo_list_delete);
		waitUntil(() -> delete.getVisibility() == View.VISIBLE);
		delete.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(again::isFinishing);
		assertEquals(99999, shadowOf(again).getResultCode());
		assertEquals(404, http(1, "alice/lists/1.json"));
	}

	@Test
	public void homeMenuCreatesAList() throws Exception {
		signInAlice();
		HomeActivity home = start(HomeActivity.class, new Intent());
		// setup() has already built the options menu, but the window holds it only in its panel
		// state, so it is reached by reflection.
		Object panel = ReflectionHelpers.callInstanceMethod(home.getWindow(), "getPanelState", // the menu setup() built
			ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
		Menu menu = ReflectionHelpers.getField(panel, "menu");
		assertEquals("New list", menu.findItem(R.id.createlist).getTitle().toString());
		assertTrue(shadowOf(home).clickMenuItem(R.id.createlist));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.list_namee_dit)).setText("Reading");
		((EditText) d.findViewById(R.id.list_desc_edit)).setText("Books");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The save runs in the background, and the toast is the sign that it has finished.
		waitUntil(() -> "The list has been saved.".equals(ShadowToast.getTextOfLatestToast()));
		// The list named "Reading" is fetched by the slug "reading". Its body shows the
		// description and public mode, because the mode was left unchanged.
		assertEquals(200, http(1, "alice/lists/reading.json"));
		assertTrue(body.contains("\"Books\"") && body.contains("public"));
	}

	@Test
	public void homePageOfTypeListShowsThatList() throws Exception {
		signInAlice();
		ContentValues page = new ContentValues();
		page.put("username", "alice");
		// Page type 17 with "owner/list" extras is what the page editor stores for a list page, as
		// in PagesFiltersTest.
		page.put("pagetype", 17);
		page.put("extras", "carol/devs");
		app._DBHelper.updatePage("alice", -1, page);
		HomeActivity home = start(HomeActivity.class, new Intent());
		// Tab 3 is the first user page after the built-in tabs, so this selects the page just
		// stored.
		home.getSupportActionBar().setSelectedNavigationItem(3);
		home.Refresh();
		View header = home._ListMgr.GetListViewListView(3);
		waitUntil(() -> shown(home, 3).size() > 0 && ((TextView) header.findViewById(R.id.userinfo_name)).getText().toString().equals("Developers"));
		assertEquals("Trying the walk app today #twitterwalk #android", shown(home, 3).get(0));
	}
}
