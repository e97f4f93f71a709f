/*
 * Robolectric tests for the user-profile screen, the followers list it opens and the own-profile
 * screen, run against the HTTP server that host() names. Each test signs in first, drives the
 * activities through their views and uses waitUntil to wait for background loads. It then checks
 * the result on the server: get and follows call the API as alice with Basic credentials. open
 * brings a UserInfoActivity to a ready state, confirm accepts its confirmation dialog, and
 * fromHome reaches the profile through a quick action on a Home row.
 */
package tice.twitterwalk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tice.twitterwalk.Activities.FollowersActivity;
import tice.twitterwalk.Activities.HomeActivity;
import tice.twitterwalk.Activities.FollowingActivity;
import tice.twitterwalk.Activities.MyProfileActivity;
import tice.twitterwalk.Activities.Setting;
import tice.twitterwalk.Activities.UserInfoActivity;
import tice.twitterwalk.List.TweetsListView;
import tice.twitterwalk.Utils.TwitterItem;

public class UserInfoTest extends AppTestCase {
	/**
	 * Prefixes the path with host() and "/1/", sends alice's Basic credentials and reads the whole
	 * body as UTF-8; a status of 400 or above makes getInputStream throw, so a failed API call
	 * fails the test.
	 */
	private String get(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(host() + "/1/" + path).openConnection();
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:wonderland".getBytes()));
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private boolean follows(String who, String whom) throws Exception {
		// The names go into the query unencoded, so only plain screen names work; the result is
		// relationship.source.following, true when who follows whom.
		String r = get("friendships/show.json?source_screen_name=" + who + "&target_screen_name=" + whom);
		return new JSONObject(r).getJSONObject("relationship").getJSONObject("source").getBoolean("following");
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void linkOpensProfileAndFollowUnfollowChangesServer() throws Exception {
		signInAlice();
		// The twigee_user link must resolve to UserInfoActivity through the package manager before
		// the activity is built from the same intent.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("twigee_user://@dave"));
		assertEquals(UserInfoActivity.class.getName(), app.getPackageManager().resolveActivity(i, 0).activityInfo.name);
		UserInfoActivity a = Robolectric.buildActivity(UserInfoActivity.class, i).setup().get();
		Button follow = (Button) a.findViewById(R.id.userinfo_btnfollow);
		// The profile has loaded once the button is visible, enabled and labelled Follow, which
		// also shows that alice does not follow dave at the start.
		waitUntil(() -> follow.getVisibility() == View.VISIBLE && follow.isEnabled() && follow.getText().toString().equals("Follow"));
		assertEquals("Dave Diver", text(a, R.id.userinfo_name));
		assertTrue(text(a, R.id.userinfo_info).contains("Location: Brighton"));
		assertTrue(text(a, R.id.userinfo_info).contains("Deep water only."));
		assertEquals("1", text(a, R.id.userinfo_tweet));
		assertEquals("1", text(a, R.id.userinfo_following));
		ImageView icon = (ImageView) a.findViewById(R.id.userinfo_icon);
		// The icon starts as the app's shared blank bitmap; the wait compares by reference and
		// ends when any other bitmap has been set.
		waitUntil(() -> ((BitmapDrawable) icon.getDrawable()).getBitmap() != app._bitmapBlank);

		follow.performClick();
		// Follow needs no dialog: the label flips to Unfollow once the request is done, and only
		// then is the server asked.
		waitUntil(() -> follow.isEnabled() && follow.getText().toString().equals("Unfollow"));
		assertTrue(follows("alice", "dave"));

		follow.performClick();
		// Unfollow asks first; accepting finishes the activity with result 99999, the same code
		// confirm() checks, and the server then shows no follow.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> a.isFinishing());
		assertEquals(99999, shadowOf(a).getResultCode());
		assertFalse(follows("alice", "dave"));
	}

	private UserInfoActivity open(Intent i) {
		UserInfoActivity a = Robolectric.buildActivity(UserInfoActivity.class, i).setup().get();
		// Ready means the follow button is enabled and the block button is visible; confirm()
		// clicks the block or spam button, so both must have loaded.
		waitUntil(() -> ((Button) a.findViewById(R.id.userinfo_btnfollow)).isEnabled()
			&& a.findViewById(R.id.userinfo_btnblock).getVisibility() == View.VISIBLE);
		return a;
	}

	private void confirm(UserInfoActivity a, int button) {
		// The click must raise a dialog: getLatestAlertDialog returns the newest one shown, and
		// its positive button runs the action.
		a.findViewById(button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> a.isFinishing());
		assertEquals(99999, shadowOf(a).getResultCode());
	}

	/** Long-presses the first row by that user in Home and clicks its "@user" quick action. */
	private UserInfoActivity fromHome(String user) {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Waits for more than three rows in the current list, so the users searched for below have
		// been loaded.
		waitUntil(() -> home._ListMgr.GetCurrentListView().mTweetsCursorAdapter.getCount() > 3);
		TweetsListView tl = home._ListMgr.GetCurrentListView();
		ListView lv = tl.getRefreshableView();
		// ListView position p maps to adapter row p - 1, so one row comes before the adapter's
		// rows; the loop relies on the user having a loaded row.
		int p = 1;
		while (!tl.mTweetsCursorAdapter.Get(p - 1).mScreenname.equals(user)) p++;
		// Idling the main looper lets the list lay out its children, so getChildAt finds the row's
		// view.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(p - lv.getFirstVisiblePosition()), p, 0));
		// The popup's first child holds the quick actions as TextViews; the one reading @user is
		// clicked, and that click starts the next activity.
		ViewGroup track = (ViewGroup) ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(0);
		for (int i = 0; i < track.getChildCount(); i++)
			if (((TextView) track.getChildAt(i)).getText().toString().equals("@" + user))
				track.getChildAt(i).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(UserInfoActivity.class.getName(), next.getComponent().getClassName());
		return open(next);
	}

	@Test
	public void blockAndReportSpamHideTheUserAndDropItsRows() throws Exception {
		signInAlice();
		UserInfoActivity a = fromHome("carol");
		// Home stored rows for carol under type 12 before the block; afterwards neither type 12
		// nor type 0 holds any, and the server reports no follow.
		assertTrue(app._DBHelper.FetchMaxID("alice", 12, "screenname='carol'") > 0);
		confirm(a, R.id.userinfo_btnblock);
		assertEquals(0, app._DBHelper.FetchMaxID("alice", 12, "screenname='carol'"));
		assertEquals(0, app._DBHelper.FetchMaxID("alice", 0, "screenname='carol'"));
		assertFalse(follows("alice", "carol"));

		// Bob's profile is opened by a user extra rather than a link, and reporting spam goes
		// through the same confirm flow.
		confirm(open(new Intent().putExtra("user", "bob")), R.id.userinfo_btnspam);
		assertEquals(0, app._DBHelper.FetchMaxID("alice", 12, "screenname='bob'"));
		// Alice's home timeline on the server must now leave out both hidden users while still
		// showing her own statuses.
		String home = get("statuses/home_timeline.json");
		assertFalse(home.contains("\"screen_name\":\"carol\""));
		assertFalse(home.contains("\"screen_name\":\"bob\""));
		assertTrue(home.contains("\"screen_name\":\"alice\""));
	}

	@Test
	public void followersButtonListsUsersAndMoreFollowsTheCursor() throws Exception {
		signInAlice();
		// A tweets_count of 2 sets the page size once LoadSettings rereads the preferences; three
		// followers then need a second page, fetched by tapping the loading row.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("tweets_count", "2").commit();
		app.LoadSettings(app);
		UserInfoActivity a = open(new Intent().putExtra("user", "alice"));
		a.findViewById(R.id.followers_btn).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(FollowersActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("alice", next.getStringExtra("user"));
		FollowersActivity f = Robolectric.buildActivity(FollowersActivity.class, next).setup().get();
		waitUntil(() -> f._ListMgr.GetCurrentListViewCursor().getCount() == 2);
		TextView more = (TextView) f.findViewById(R.id.loadingtext);
		more.performClick();
		waitUntil(() -> f._ListMgr.GetCurrentListViewCursor().getCount() == 3);
		// A TreeSet sorts the entries, so the assertion does not depend on row order; each entry
		// joins the screen name, the display name and whether the avatar URL ends in that user's
		// _bigger.png.
		java.util.Set<String> rows = new java.util.TreeSet<String>();
		for (int i = 0; i < 3; i++) { // bob's latest status retweets alice's: his row still names him
			TwitterItem row = f._ListMgr.GetCurrentListViewCursor().Get(i);
			rows.add(row.mScreenname + "/" + row.mTitle + "/" + row.mImageurl.endsWith("/" + row.mScreenname + "_bigger.png"));
		}
		assertEquals("[bob/Bob Builder/true, carol/Carol Singer/true, dave/Dave Diver/true]", rows.toString());
	}

	@Test
	public void settingOpensMyProfileWhichUpdatesItAndOpensFollowing() throws Exception {
		signInAlice();
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		Intent i = setting.findPreference("my_profile").getIntent();
		assertEquals(MyProfileActivity.class.getName(), i.getComponent().getClassName());
		MyProfileActivity p = Robolectric.buildActivity(MyProfileActivity.class, i).setup().get();
		// The screen-name field filling in marks the end of the profile load.
		waitUntil(() -> text(p, R.id.myprofile_screenname).equals("alice"));
		assertEquals("Alice Liddell", text(p, R.id.myprofile_name));
		assertEquals("Oxford", text(p, R.id.myprofile_location));
		assertEquals("2", text(p, R.id.myprofile_following));
		assertEquals("3", text(p, R.id.myprofile_followers));

		((TextView) p.findViewById(R.id.myprofile_name)).setText("Alice L.");
		((TextView) p.findViewById(R.id.myprofile_url)).setText("http://alice.example/new");
		((TextView) p.findViewById(R.id.myprofile_location)).setText("Wonderland");
		((TextView) p.findViewById(R.id.myprofile_description)).setText("Down the hole.");
		// The update runs in the background; the success toast is the signal to wait for, after
		// which verify_credentials shows all four edited fields on the server.
		p.findViewById(R.id.myprofile_Update).performClick();
		String done = p.getString(R.string.myprofile_update_sucess);
		waitUntil(() -> done.equals(ShadowToast.getTextOfLatestToast()));
		JSONObject me = new JSONObject(get("account/verify_credentials.json"));
		assertEquals("Alice L.", me.getString("name"));
		assertEquals("http://alice.example/new", me.getString("url"));
		assertEquals("Wonderland", me.getString("location"));
		assertEquals("Down the hole.", me.getString("description"));

		// The following button passes the signed-in screen name on to FollowingActivity.
		p.findViewById(R.id.following_btn).performClick();
		Intent next = shadowOf(p).getNextStartedActivity();
		assertEquals(FollowingActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("alice", next.getStringExtra("user"));
	}

	@Test
	public void myProfileListButtonsOpenTheAccountsListsWhenVerificationFails() {
		// Signing in with "wrong" as the last argument makes verification fail, as the test name
		// says; the screen shows an error toast, and its followers button still passes alice.
		signIn("alice", "1", "wrong");
		MyProfileActivity p = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
		String error = p.getString(R.string.error);
		// String.valueOf turns a missing toast into "null", so the wait keeps polling instead of
		// failing on null.
		waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(error));
		p.findViewById(R.id.followers_btn).performClick();
		assertEquals("alice", shadowOf(p).getNextStartedActivity().getStringExtra("user"));
	}
}
