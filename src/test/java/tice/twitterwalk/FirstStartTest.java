/*
 * Drives a first launch with nobody signed in and prints what each screen shows, so the run's
 * output reads like a walk through the app. Home is built, at once starts the accounts screen, and
 * that screen is then built from the very intent Home started. The text of both screens and the
 * titles of the accounts menu go to standard output. print(Activity) writes the title and hands
 * the window's decor view to print(View), which walks the visible views depth first.
 */
package tice.twitterwalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

import tice.twitterwalk.Activities.AccountsActivity;
import tice.twitterwalk.Activities.HomeActivity;

/** The README's start: a new user's first launch, printing what the screens show. */
public class FirstStartTest extends AppTestCase {
	@Test
	public void launcherOpensTheAccountsScreenOnFirstStart() {
		// The printed API address is the one a user would enter when adding an account by hand.
		System.out.println("API stand-in on " + host() + " (add an account with API address " + api() + ")");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		print("HomeActivity", home);
		// Home starts the accounts screen on its own; the started intent is reused below so that
		// screen gets whatever extras Home put in it.
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(AccountsActivity.class.getName(), next.getComponent().getClassName());
		// An empty _Username shows that no account is signed in yet.
		assertTrue(app._Username.isEmpty());

		AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class, next).setup().get();
		print("AccountsActivity", accounts);
		// RoboMenu gives onCreateOptionsMenu a menu to fill without a real action bar, so the item
		// titles can be read back.
		RoboMenu menu = new RoboMenu(accounts);
		accounts.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			System.out.println("  menu: " + menu.getItem(i).getTitle());
		// A first start has no stored accounts, so the account list has no rows.
		assertEquals(0, ((android.widget.ListView) accounts.findViewById(android.R.id.list)).getCount());
	}

	private static void print(String name, Activity a) {
		System.out.println(name + " (title \"" + a.getTitle() + "\"):");
		print(a.getWindow().getDecorView(), "  ");
	}

	private static void print(View v, String indent) {
		// A hidden view ends the walk for its whole subtree, since children of a hidden group are
		// not seen either.
		if (v.getVisibility() != View.VISIBLE)
			return;
		// Only text views with some text are printed. Groups recurse with the same indent, so the
		// output is flat rather than nested.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent);
	}
}
