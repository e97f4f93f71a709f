/*
 * Shows one user's profile in a single list built from the userinfo layout. The user name comes
 * from a VIEW intent's data URI, or from the "user" extra otherwise. onCreate then attaches the
 * profile buttons, hides the footer and starts loading the timeline with the spinner on. Refresh
 * reloads unless a load is already flagged.
 */
package tice.twitterwalk.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import com.actionbarsherlock.view.MenuItem;

import tice.twitterwalk.App;
import tice.twitterwalk.List.TweetsListView;
import tice.twitterwalk.R;
import tice.twitterwalk.Tweets.AbstractTweet;
import tice.twitterwalk.Tweets.UserInfoTweet;

public class UserInfoActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);

		App app = (App)getApplicationContext();
		UserInfoTweet userinfotweet = new UserInfoTweet(1, 0, this, app._Username, app._Password, app._Tweetscount);
	     Intent intent = getIntent();
	     String action = intent.getAction();
	     // isEmpty guards against a null action. The case-insensitive compare matches the standard
	     // VIEW action string.
	     if (!TextUtils.isEmpty(action) && action.equalsIgnoreCase("android.intent.action.VIEW"))
	     {
			 Uri url = intent.getData();
			 // Everything after the first 15 characters of the URI string is taken as the user
			 // name; a 20-character URI leaves 5. A URI shorter than 15 characters makes substring
			 // throw.
			 userinfotweet.mUser = url.toString().substring(15);
	     }
	     else
	     {
	    	userinfotweet.mUser = getIntent().getStringExtra("user");
	     }
		AddListView(userinfotweet, R.layout.userinfo, true, false);
		InitButtons();


		_ListMgr.SetCurrentFooterViewVisibility(View.GONE);
		setMyProgressBarVisibility(true);
		userinfotweet.GetTimeLine();
		return ;
	}
	@Override
	public void setWindowFeature() {
		super.setWindowFeature();
		super.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	}
	@Override
	public void initActionBar() {
		super.initActionBar();
    	mActionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
	    switch (item.getItemId()) {  
	        case android.R.id.home:  
				onBackPressed();
	        	ret = true;
	        	break;
	  		default:
	  			ret = super.onOptionsItemSelected(item);	  			
	  			break;
	    }  
	    return ret;
	}

	
	/**
	 * Loops over every list view index the manager reports and attaches the profile buttons to
	 * each one that exists, skipping null entries.
	 */
	protected void InitButtons()
	{
		int size = _ListMgr.GetCurrentListViewCount();
		for(int i = 0; i < size; i++)
		{
			TweetsListView listview = _ListMgr.GetListViewListView(i);
			if (listview != null)
				InitUserInfoButtons(listview);
		}
	}
	
	
	@Override
	public void Refresh()
	{
		// Same guard as the other screens: the flag is set before GetTimeLine, so repeated calls
		// start no second load.
		if (_ListMgr.GetCurrentListViewLoadingStatus() == false)
		{
			setMyProgressBarVisibility(true);
			_ListMgr.SetCurrentListViewLoadingStatus(true);
			AbstractTweet tweet = _ListMgr.GetCurrentListViewTweet();
			tweet.GetTimeLine();
		}
	}
	
}
