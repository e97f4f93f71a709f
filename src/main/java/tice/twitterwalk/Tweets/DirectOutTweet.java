/*
 * Outbox variant that reuses all inbox behaviour; only the display name differs, and the type
 * passed in selects its stored rows.
 */
package tice.twitterwalk.Tweets;

import android.content.Context;

public class DirectOutTweet extends DirectInTweet {
	public DirectOutTweet(int total, int index, Context context,
			String account, String password, int type, int tweetscount) {
		super(total, index, context, account, password, type, tweetscount);
		mTypeName="OutBox";
	}
	
}
