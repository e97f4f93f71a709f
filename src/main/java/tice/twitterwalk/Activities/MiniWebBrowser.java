/*
 * Opens a link from a view intent, either in an outside app or in an in-app WebView. When
 * _InhouseWebview is off, the URL goes to whatever activity handles it. Otherwise, or if that
 * launch throws, short YouTube links go to an installed YouTube app and non-http(s) links just end
 * the activity. Web links load in a WebView whose back key and menu walk its history before
 * closing.
 */
package tice.twitterwalk.Activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import tice.twitterwalk.App;
import tice.twitterwalk.R;

public class MiniWebBrowser extends SherlockActivity {
	WebView webview = null;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		// The progress feature is requested before super.onCreate and before any content is set;
		// otherwise setProgress below has no bar to draw.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		super.onCreate(icicle);
		
		final SherlockActivity browser = this;
		
		String urlstring = "";
		Intent intent = getIntent();
		String action = intent.getAction();
		if (!TextUtils.isEmpty(action) && action.equalsIgnoreCase(Intent.ACTION_VIEW))
		{
			Uri url = intent.getData();
			// The first 13 characters of the data URI string are dropped and the rest is used as
			// the URL. With no view action urlstring stays empty, which isWebUrl later rejects.
			urlstring = url.toString().substring(13);
		}
		
		App app = (App)getApplicationContext();
		if(!app._InhouseWebview) {
			Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(urlstring));
			// If no activity can open the link, startActivity throws, and control falls through to
			// the in-app handling below.
			try {
				startActivity(it);
				finish();
				return;
			} catch (Exception e) {
			}
		}
		
		
		if( startEmbedVideo(urlstring)) {
			finish();
		}
		else if(!isWebUrl(urlstring)) {
			finish();
		}
		else {
			webview = new WebView(this);
			setContentView(webview);
			
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
			webview.getSettings().setPluginsEnabled(true);
			webview.getSettings().setJavaScriptEnabled(true);
			webview.getSettings().setAllowFileAccess(false);
			webview.getSettings().setUseWideViewPort(true);
			webview.getSettings().setSupportZoom(true);
			webview.getSettings().setBuiltInZoomControls(true);
			
			WebChromeClient wvcc = new WebChromeClient() {
				// WebView reports 0 to 100, while the window progress bar spans 0 to 10000, so 45
				// percent becomes 4500.
				@Override
				public void onProgressChanged(WebView view, int progress) {
					// update the progress bar with page loading progress
					browser.setProgress(progress * 100);
				}
			};
			
			webview.setWebChromeClient(wvcc);
			
			WebViewClient wvc = new WebViewClient() {
				@Override
				public void onReceivedError(WebView view, int errorCode, String description,String failingUrl) {
					// Handle the error
					Toast.makeText(browser, "Oops! " + description,Toast.LENGTH_LONG).show();
				}
				// Links are loaded inside this WebView instead of launching another browser
				@Override
			    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			        return super.shouldOverrideUrlLoading(view, url);
			    }
			};
			
			webview.setWebViewClient(wvc);
			webview.loadUrl(urlstring);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK))
		{
			// Back first steps through WebView history; with none left, the key falls to the
			// default handling, which closes the activity.
			if(webview != null && webview.canGoBack()) {
				webview.goBack();
				return true;
			}
			
			webview.stopLoading();
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.minibrowser_menu, menu);
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch(item.getItemId())
		{
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.exit:
			webview.stopLoading();
			finish();
			break;
		// Mirrors the back key: go back in history, or stop loading and close when there is none.
		case R.id.back:
			if(webview.canGoBack()) {
				webview.goBack();
			}
			else {
				webview.stopLoading();
				finish();
			}
			break;
		}
		return true;
	}
	
	private static boolean isWebUrl(String urlstring) {
		// Only http and https count; an empty or schemeless string has a null scheme and fails
		// both checks.
		String scheme = Uri.parse(urlstring).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}
	
	private boolean startEmbedVideo(String urlstring) {
		boolean ret = false;
		try {
			URI uri = new URI(urlstring);
			String host = uri.getHost();
			String path = uri.getPath();
			if("youtu.be".equalsIgnoreCase(host) || "y2u.be".equalsIgnoreCase(host) ) {
				// Short YouTube links are handed to an installed YouTube app if there is one
				String lVideoIdStr = path.substring(1);
				Uri youtubeurl = Uri.parse("vnd.youtube:" + lVideoIdStr);
				Intent i = new Intent(Intent.ACTION_VIEW, youtubeurl);
				List<ResolveInfo> list = getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
				// If no installed activity resolves the vnd.youtube URI, false is returned and
				// onCreate goes on to the web check.
				if(list.size() != 0) {
					startActivity(i);
					ret = true;
				}
			}
			
		} catch (URISyntaxException e) {
			
		}
		return ret;
	}
}
