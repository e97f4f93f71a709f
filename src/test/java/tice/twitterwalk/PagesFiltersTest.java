/*
 * Drives user pages, filters and the about screen through the app's own controls: taps on
 * preference rows, choices in list dialogs, menu items, and context items built by hand. After
 * each step the main looper is drained so that posted dialogs and updates take effect. Pages are
 * checked in the database as "type:extra" pairs and then as Home tabs. Filters are checked in
 * their list and then by which tweets Home's fetch stores. A PageEditor result reaches
 * PagesActivity only through receiveResult, so save() passes it on explicitly.
 */
package tice.twitterwalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import tice.twitterwalk.Activities.AboutActivity;
import tice.twitterwalk.Activities.FilterActivity;
import tice.twitterwalk.Activities.HomeActivity;
import tice.twitterwalk.Activities.PageEditor;
import tice.twitterwalk.Activities.PagesActivity;
import tice.twitterwalk.Activities.Setting;

/** User pages, filters and about, through the app's own screens. */
public class PagesFiltersTest extends AppTestCase {

	private static void idle() {
		// Runs the tasks queued on the main thread. Dialogs, list refreshes and click results are
		// posted there, so they exist only after this call.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the preference row at position (or, for a key, the row holding that key). */
	private static void tap(PreferenceActivity a, Object keyOrPosition) {
		idle();
		ListView lv = a.getListView();
		// A row matches either its Integer position or its preference key. Rows with no key can
		// match only by position. If no row matches, the test fails.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (Integer.valueOf(i).equals(keyOrPosition) || ((Preference) lv.getAdapter().getItem(i)).getKey() != null
					&& ((Preference) lv.getAdapter().getItem(i)).getKey().equals(keyOrPosition)) {
				lv.performItemClick(null, i, 0);
				idle();
				return;
			}
		fail("no row " + keyOrPosition);
	}

	private static <T extends Activity> T open(Class<T> c, Intent i) {
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Builds a context menu item carrying the position and row id that onContextItemSelected reads
	 * from AdapterContextMenuInfo. The target view is left null.
	 */
	private static android.view.MenuItem contextItem(int id, int position, long rowId) {
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, rowId);
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}

	/** In the open PageEditor: picks the page type (row of page_type, or -1 to keep) and the user/list text (null to keep). */
	private static void edit(PageEditor e, int typeRow, String extra) {
		if (typeRow >= 0) {
			// Row 0 of the editor is the page type, picked from a list dialog by row. Row 1 is the
			// user or list text, which is set through its edit dialog.
			tap(e, 0);
			shadowOf(dialog()).clickOnItem(typeRow);
			idle();
		}
		if (extra != null) {
			tap(e, 1);
			((EditTextPreference) e.getPreferenceScreen().getPreference(1)).getEditText().setText(extra);
			dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
		}
	}

	private static void saveExpecting(PageEditor e, int message) {
		// Menu item 1 saves. When input is missing or invalid, the editor stays open and shows a
		// message dialog, whose text is checked against the expected string.
		assertTrue(shadowOf(e).clickMenuItem(1));
		idle();
		assertFalse(e.isFinishing());
		assertEquals(e.getString(message), shadowOf(dialog()).getMessage().toString());
		dialog().dismiss();
	}

	/** Saves the editor and hands its result back to the pages screen. */
	private static void save(PagesActivity pages, Intent started, PageEditor e) {
		assertTrue(shadowOf(e).clickMenuItem(1));
		// A valid save finishes the editor; its result code and intent are then delivered to the
		// pages screen, which stores the page.
		assertTrue(e.isFinishing());
		shadowOf(pages).receiveResult(started, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
	}

	private String pagesInDb() {
		Cursor c = app._DBHelper.QueryAllPages("alice");
		StringBuilder b = new StringBuilder();
		while (c.moveToNext())
			b.append(c.getInt(2)).append(':').append(c.getString(3)).append(' ');
		c.close();
		return b.toString().trim();
	}

	@Test
	public void pagesAddEditDeleteAndTheyBecomeHomeTabs() {
		signInAlice();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertTrue(shadowOf(home).clickMenuItem(R.id.pagesetting));
		PagesActivity pages = open(PagesActivity.class, shadowOf(home).getNextStartedActivity());

		// A user timeline page: the messages show on missing input.
		tap(pages, "add_new_page");
		Intent started = shadowOf(pages).getNextStartedActivity();
		PageEditor e = open(PageEditor.class, started);
		saveExpecting(e, R.string.page_you_must_input_page_type);
		// As the database check below shows, type row 7 is stored as type 12, a user page, and row
		// 8 as type 17, a list page.
		edit(e, 7, null);
		saveExpecting(e, R.string.page_you_must_input_page_username);
		edit(e, -1, "bob");
		save(pages, started, e);

		// A list page needs "owner/list".
		tap(pages, "add_new_page");
		started = shadowOf(pages).getNextStartedActivity();
		e = open(PageEditor.class, started);
		edit(e, 8, null);
		saveExpecting(e, R.string.page_you_must_input_page_listname);
		edit(e, -1, "carol");
		// "carol" alone is refused with its own message, because a list page needs "owner/list".
		saveExpecting(e, R.string.page_you_must_input_page_right_listname);
		edit(e, -1, "carol/devs");
		save(pages, started, e);
		assertEquals("12:bob 17:carol/devs", pagesInDb());

		// Edit the first page from the context menu, then delete the second.
		assertTrue(pages.onContextItemSelected(contextItem(1, 2, 0)));
		started = shadowOf(pages).getNextStartedActivity();
		e = open(PageEditor.class, started);
		edit(e, -1, "carol");
		save(pages, started, e);
		assertTrue(pages.onContextItemSelected(contextItem(2, 3, 0)));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("12:carol", pagesInDb());

		// At most 6 pages: the add row turns off at 6.
		for (int i = 0; i < 5; i++) {
			assertTrue(pages.findPreference("add_new_page").isEnabled());
			tap(pages, "add_new_page");
			started = shadowOf(pages).getNextStartedActivity();
			e = open(PageEditor.class, started);
			edit(e, 1, null);
			save(pages, started, e);
		}
		assertFalse(pages.findPreference("add_new_page").isEnabled());

		// Leaving asks for the restart; the new Home has the pages as tabs.
		assertTrue(pages.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(pages.getString(R.string.page_need_restart), shadowOf(dialog()).getMessage().toString());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(pages.isFinishing());
		HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Nine tabs means three built-in tabs followed by the six pages: the carol user page sits
		// at tab 3, and the last page, type row 1, at tab 8.
		assertEquals(9, again.getSupportActionBar().getTabCount());
		assertEquals("User", again.getSupportActionBar().getTabAt(3).getText().toString());
		assertEquals("Favorites", again.getSupportActionBar().getTabAt(8).getText().toString());
	}

	private static void filterDialog(String text) {
		EditText t = (EditText) dialog().findViewById(R.id.filter_dialog_edittext);
		t.setText(text);
		// The dialog's positive button saves the text, whether it is adding a new filter or
		// editing the selected one.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static String shown(FilterActivity f) {
		ListView lv = f.getListView();
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			b.append(((Cursor) lv.getAdapter().getItem(i)).getString(2)).append(' ');
		return b.toString().trim();
	}

	/** Robolectric's showDialog prepares a new dialog before its onCreate; Android creates it first (Activity.createDialog). */
	private static void createDialogsAsAndroidDoes(Activity a, int... ids) {
		java.util.Map<Integer, android.app.Dialog> shown = ReflectionHelpers.getField(shadowOf(a), "dialogForId");
		// Each dialog is created before it is stored, so a later showDialog reuses an already
		// built dialog, in the order Android uses.
		for (int id : ids) {
			android.app.Dialog d = ReflectionHelpers.callInstanceMethod(a, "onCreateDialog", ClassParameter.from(int.class, id));
			d.create();
			shown.put(id, d);
		}
	}

	private static void pick(FilterActivity f, int kind) {
		// The navigation index picks which kind of filter the list and the add dialog work on. The
		// assertion confirms the switch took.
		f.getSupportActionBar().setSelectedNavigationItem(kind);
		idle();
		assertEquals(kind, f.getSupportActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void filtersAddEditDeleteAndSwitchKeepMatchingTweetsOut() {
		signInAlice();
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		tap(setting, "filter_switch");
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("filter_switch", false));
		tap(setting, "filters");
		FilterActivity f = open(FilterActivity.class, shadowOf(setting).getNextStartedActivity());
		createDialogsAsAndroidDoes(f, 1, 2);

		pick(f, 0);
		assertTrue(shadowOf(f).clickMenuItem(R.id.add_filter));
		filterDialog("dave");
		// Editing reuses the add dialog for row 0, so the filter "dave" becomes "bob" and "bob" is
		// then the only user filter.
		assertTrue(f.onContextItemSelected(contextItem(R.id.edit_filter, 0, f.getListView().getAdapter().getItemId(0))));
		idle();
		filterDialog("bob");
		assertEquals("bob", shown(f));

		pick(f, 1);
		assertTrue(shadowOf(f).clickMenuItem(R.id.add_filter));
		filterDialog("coffee");
		assertEquals("coffee", shown(f));

		pick(f, 2);
		assertTrue(shadowOf(f).clickMenuItem(R.id.add_filter));
		filterDialog("web");
		assertEquals("web", shown(f));
		// Deleting the only filter of kind 2 leaves that kind's list empty.
		assertTrue(f.onContextItemSelected(contextItem(R.id.delete_filter, 0, f.getListView().getAdapter().getItemId(0))));
		assertEquals("", shown(f));

		// Home's fetch keeps bob's tweets and "coffee" out, and the rest in.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		waitUntil(() -> home._ListMgr.GetCurrentListViewCursor().getCount() > 0 && !home._ListMgr.GetCurrentListViewLoadingStatus());
		Cursor c = app._DBHelper.fetchAll("alice", 0, null, "id DESC", 100, null);
		StringBuilder ids = new StringBuilder();
		while (c.moveToNext())
			ids.append(c.getLong(5)).append(' ');
		c.close();
		// Column 5 holds the tweet id. Fetching by id DESC lists what was stored after filtering,
		// and tweets from bob or containing "coffee" are absent.
		assertEquals("110 106 105 104 103", ids.toString().trim());
	}

	@Test
	public void withTheSwitchOffStoredFiltersAreNotApplied() {
		signInAlice();
		android.content.ContentValues v = new android.content.ContentValues();
		v.put("username", "alice");
		v.put("filtertype", 0);
		v.put("filtercontent", "bob");
		// The filter is stored directly while the switch keeps its default of false, so Home's
		// fetch must still keep bob's tweets.
		app._DBHelper.insertFilter("alice", v);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		waitUntil(() -> home._ListMgr.GetCurrentListViewCursor().getCount() > 0 && !home._ListMgr.GetCurrentListViewLoadingStatus());
		Cursor c = app._DBHelper.fetchAll("alice", 0, null, "time DESC", 100, "screenname='bob'");
		assertTrue(c.getCount() > 0);
		c.close();
	}

	@Test
	public void aboutShowsVersionAndLinkedThanks() {
		signInAlice();
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		tap(setting, "about");
		AboutActivity about = open(AboutActivity.class, shadowOf(setting).getNextStartedActivity());
		assertEquals("1.0", ((TextView) about.findViewById(R.id.version)).getText().toString());
		TextView thanks = (TextView) about.findViewById(R.id.thanks);
		assertEquals(about.getString(R.string.thanks), thanks.getText().toString());
		// The thanks text carries exactly one link, and its URL must resolve to an activity of the
		// app.
		URLSpan[] links = ((Spanned) thanks.getText()).getSpans(0, thanks.length(), URLSpan.class);
		assertEquals(1, links.length);
		assertEquals("twigee_user://@twitterwalk", links[0].getURL());
		assertNotNull(app.getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(links[0].getURL())), 0));
	}

	@Test
	public void editsSurviveRotationAndUpSavesLikeBack() {
		signInAlice();
		PagesActivity pages = Robolectric.buildActivity(PagesActivity.class).setup().get();
		tap(pages, "add_new_page");
		Intent started = shadowOf(pages).getNextStartedActivity();
		org.robolectric.android.controller.ActivityController<PageEditor> c = Robolectric.buildActivity(PageEditor.class, started).setup();
		edit(c.get(), 7, "bob");
		// recreate() rebuilds the editor as a rotation would, so the picked type and the "bob"
		// text must survive for the save to pass.
		save(pages, started, c.recreate().get());
		assertEquals("12:bob", pagesInDb());
		// Up after editing saves as well
		assertTrue(pages.onContextItemSelected(contextItem(1, 2, 0)));
		started = shadowOf(pages).getNextStartedActivity();
		PageEditor e = open(PageEditor.class, started);
		edit(e, -1, "carol");
		// Up (android.R.id.home) after an edit finishes the editor with a result, just as Back
		// does, and the page is updated.
		assertTrue(shadowOf(e).clickMenuItem(android.R.id.home));
		assertTrue(e.isFinishing());
		shadowOf(pages).receiveResult(started, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
		assertEquals("12:carol", pagesInDb());
	}
}
