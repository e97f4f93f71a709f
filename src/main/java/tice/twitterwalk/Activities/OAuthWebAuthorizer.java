package tice.twitterwalk.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Shows the OAuth authorize page (data "twigee_web://" + URL, from AccountsActivity, request 1000) and
 * returns RESULT_OK with the String extra "pinCode". The PIN is read from the page's first &lt;code&gt;
 * element once a page finishes loading, or typed into the box under the page. Back or Cancel returns
 * RESULT_CANCELED.
 */
public class OAuthWebAuthorizer extends SherlockActivity {

	private static final String PREFIX = "twigee_web://";

	private WebView mWebView;
	private EditText mPinEdit;
	private boolean mDone = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);

		Uri data = getIntent().getData();
		String url = data == null ? "" : data.toString();
		if (url.startsWith(PREFIX))
			url = url.substring(PREFIX.length());
		if (TextUtils.isEmpty(url)) {
			finish();
			return;
		}

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		mWebView = new WebView(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.addJavascriptInterface(new PinReader(), "PinReader");
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String pageUrl) {
				view.loadUrl("javascript:(function(){var c=document.getElementsByTagName('code');"
						+ "if(c.length>0)window.PinReader.onPin(c[0].textContent||c[0].innerText||'');})()");
			}
		});
		root.addView(mWebView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

		LinearLayout bar = new LinearLayout(this);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		mPinEdit = new EditText(this);
		mPinEdit.setHint("PIN");
		mPinEdit.setSingleLine(true);
		bar.addView(mPinEdit, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		Button ok = new Button(this);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				deliverPin(mPinEdit.getText().toString());
			}
		});
		bar.addView(ok);
		Button cancel = new Button(this);
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		bar.addView(cancel);
		root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		setContentView(root);
		mWebView.loadUrl(url);
	}

	/** Returns the PIN to the caller; empty text is ignored. Runs on the UI thread. */
	private void deliverPin(String pin) {
		if (pin == null || mDone)
			return;
		pin = pin.trim();
		if (pin.length() == 0)
			return;
		mDone = true;
		Intent result = new Intent();
		result.putExtra("pinCode", pin);
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	protected void onDestroy() {
		if (mWebView != null)
			mWebView.destroy();
		super.onDestroy();
	}

	/** Called from the page's JavaScript (on a binder thread). */
	public class PinReader {
		@JavascriptInterface
		public void onPin(final String pin) {
			runOnUiThread(new Runnable() {
				public void run() {
					deliverPin(pin);
				}
			});
		}
	}
}
