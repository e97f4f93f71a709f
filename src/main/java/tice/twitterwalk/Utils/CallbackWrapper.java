/*
 * Runnable that hands a stored HTTP response to a listener when run; setResponse must come before
 * run, or the listener receives null.
 */
package tice.twitterwalk.Utils;

import org.apache.http.HttpResponse;

public class CallbackWrapper implements Runnable {

	private HttpResponse response;
	private ResponseListener callbackActivity;
	
	public interface ResponseListener {
		 void onResponseReceived(HttpResponse resp);
	}
	
	public CallbackWrapper(ResponseListener callback) {
		callbackActivity = callback;
	}

	@Override
	public void run() {
		callbackActivity.onResponseReceived(response);
	}

	public void setResponse(HttpResponse resp) {
		response = resp;
	}
}
