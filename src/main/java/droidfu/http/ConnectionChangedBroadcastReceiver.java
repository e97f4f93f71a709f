/*
 * On each broadcast, gives BetterHttp the receiving Context first and then asks it to update its
 * proxy settings.
 */
package droidfu.http;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectionChangedBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		BetterHttp.setContext(context);
		BetterHttp.updateProxySettings();
	}
}
