package tice.twitterwalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import tice.twitterwalk.Activities.AccountsActivity;
import tice.twitterwalk.Activities.HomeActivity;

public class FirstStartTest extends AppTestCase {
	@Test
	public void launcherOpensTheAccountsScreenOnFirstStart() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(AccountsActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(app._Username.isEmpty());
	}
}
