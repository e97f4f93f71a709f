package tice.twitterwalk.DB;

import android.content.Context;

/**
 * Public entry to the tweets database ("data"): App and the widget service both build one, so
 * they read and write the same tables.
 */
public class DbAdapter extends DBTweetsHelper {

	public DbAdapter(Context context) {
		super(context);
	}

	/**
	 * The writable database is already opened by the constructor; kept for the callers' idiom.
	 */
	public DbAdapter open() {
		return this;
	}
}
