/*
 * Shows and edits the signed-in account's profile. The profile is cached on the App object in
 * _mMyProfile. When it is absent, onCreate asks the Twitter helper to verify credentials, and the
 * reply arrives on mHandler, which stores the user and fills the views. Editing posts an update
 * through the same handler. mProgressdialog is shown before each request and dismissed when a
 * reply code comes in. The following and followers buttons open list screens for the cached screen
 * name.
 */
package tice.twitterwalk.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import tice.twitterwalk.App;
import tice.twitterwalk.R;
import tice.twitterwalk.Utils.TweetsData;
import tice.twitterwalk.Utils.TwitterAPI;
import tice.twitterwalk.Utils.UserData;

public class MyProfileActivity extends SherlockActivity {
	
	public App _App = null;
	/**
	 * Built anew each time a request is sent; each handled reply code dismisses it if it is still
	 * showing.
	 */
	public ProgressDialog mProgressdialog = null;
	
	/**
	 * Dispatches replies by msg.what: 1 carries an error text under "value", 2 carries a
	 * serialized TweetsData from credential verification, and 94 reports a finished profile
	 * update. Other codes are ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case 1:
				{
					// The error text goes through Html.fromHtml, so markup in it is rendered in
					// the toast.
					String ErrorMsg = String.format("%s %s", getString(R.string.error), msg.getData().getString("value"));
					Toast.makeText(MyProfileActivity.this, Html.fromHtml(ErrorMsg), Toast.LENGTH_LONG).show();
					if(mProgressdialog.isShowing()) {
	    				mProgressdialog.dismiss();
	    			}
				}
				break;
			
				case 2:
				{
	    			if(mProgressdialog.isShowing()) {
	    				mProgressdialog.dismiss();
	    			}
	    			
	    			Bundle bundle = msg.getData();
	    			// A missing bundle, missing data or data without a user is turned into a code
	    			// 1 message carrying the generic verify-error text.
	    			if(bundle == null || bundle.isEmpty()) {
	    				SendErrorMessage();
	    			}
	    			else {
		    			TweetsData data = (TweetsData)bundle.getSerializable("value");
		    			if(data == null || data.user == null)
		    				SendErrorMessage();
		    			else {
		    				// Cached app-wide, so later visits to this screen skip the request and
		    				// draw straight from this object.
		    				_App._mMyProfile = new UserData(data.user);
		    				
	    					UpdateAllViews();
		    			}
	    			}
				}
	    		break;
				
				case 94:
				{
					if(mProgressdialog.isShowing()) {
	    				mProgressdialog.dismiss();
	    			}
					
					// Only a toast follows a successful update; the cached profile is left as it
					// was.
					Toast.makeText(MyProfileActivity.this, getString(R.string.myprofile_update_sucess), Toast.LENGTH_LONG).show();
				}
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		_App = (App)getApplicationContext();
		
		setContentView(R.layout.myprofile);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Listeners are set before the profile is known; the list buttons fall back to the account
		// name until a profile is cached.
		InitButtons();
		
		// With no cached profile, the views stay empty until a code 2 reply calls UpdateAllViews.
		if(_App._mMyProfile == null) {
			_App._twitter.Get_verify_credentials(mHandler, _App._Username, _App._Password);
			
			mProgressdialog = new ProgressDialog(MyProfileActivity.this);
			mProgressdialog.setMessage(getString(R.string.account_verifyaccount_1));
			mProgressdialog.setIndeterminate(false);
			mProgressdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressdialog.setCancelable(true);
			mProgressdialog.show();
			
		}
	    else
	    {
	    	UpdateAllViews();
	    }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch(item.getItemId())
		{
		case android.R.id.home:
			onBackPressed();
			break;
		}
		
		// Every item is reported as handled, including ones this switch ignores.
		return true;
	}
	
	private void InitButtons() {
		_App = (App)getApplicationContext();
		
		Button update = (Button)findViewById(R.id.myprofile_Update);
		View followingbtn = findViewById(R.id.following_btn);
		View followersbtn = findViewById(R.id.followers_btn);
		
		if(update != null) {
			update.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					EditText name = (EditText)findViewById(R.id.myprofile_name);
					EditText url = (EditText)findViewById(R.id.myprofile_url);
					EditText location = (EditText)findViewById(R.id.myprofile_location);
					EditText bio = (EditText)findViewById(R.id.myprofile_description);
					
					// Field texts are sent as typed, empty strings included; success is shown by
					// the code 94 branch of mHandler.
					_App._twitter.Post_update_profile(mHandler, name.getText().toString(), url.getText().toString(), location.getText().toString(), bio.getText().toString());
					
					mProgressdialog = new ProgressDialog(MyProfileActivity.this);
					mProgressdialog.setMessage(getString(R.string.account_verifyaccount_1));
					mProgressdialog.setIndeterminate(false);
					mProgressdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					mProgressdialog.setCancelable(true);
					mProgressdialog.show();
				}
			});
		}
		
		if(followingbtn != null) {
			followingbtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(MyProfileActivity.this, FollowingActivity.class);
					i.setAction(Intent.ACTION_VIEW);
					// Both list buttons use the cached profile's screen name, or the account's
					// name while no profile is cached, and share request code APP_CHAINCLOSE.
					i.putExtra("user", _App._mMyProfile != null ? _App._mMyProfile.mScreenname : _App._Username);
					startActivityForResult(i, BaseActivity.APP_CHAINCLOSE);
				}
			});
		}
		
		if(followersbtn != null) {
			followersbtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(MyProfileActivity.this, FollowersActivity.class);
					i.setAction(Intent.ACTION_VIEW);
					i.putExtra("user", _App._mMyProfile != null ? _App._mMyProfile.mScreenname : _App._Username);
					startActivityForResult(i, BaseActivity.APP_CHAINCLOSE);
				}
			});
		}
	}
	
	
	/**
	 * Posts through mHandler instead of showing a toast directly, so every error path ends in the
	 * code 1 branch.
	 */
	private void SendErrorMessage() {
		Bundle err = new Bundle();
		err.putString("value", getResources().getString(R.string.account_verifyerror));
		TwitterAPI.SendMessage(mHandler, 1, err);
	}
	
	private void UpdateAllViews() {
		UserData user = _App._mMyProfile;
		
		ImageView icon = (ImageView)findViewById(R.id.myprofile_icon);
		if(_App._twitter != null) {
			// The icon helper gets mHandler as well as the screen name and image URL, and the
			// bitmap it returns is shown at once.
			icon.setImageBitmap(_App._twitter.LoadAndRefreshIcon(mHandler, user.mScreenname, user.mProfile_image_url));
		}
		
		TextView screennameview = (TextView)findViewById(R.id.myprofile_screenname);
		TextView tweet = (TextView)findViewById(R.id.myprofile_tweet);
		TextView following = (TextView)findViewById(R.id.myprofile_following);
		TextView followers = (TextView)findViewById(R.id.myprofile_followers);
		
		EditText name = (EditText)findViewById(R.id.myprofile_name);
		EditText url = (EditText)findViewById(R.id.myprofile_url);
		EditText location = (EditText)findViewById(R.id.myprofile_location);
		EditText bio = (EditText)findViewById(R.id.myprofile_description);
		
		screennameview.setText(user.mScreenname);
		tweet.setText(user.mStatuses_count);
		following.setText(user.mFriends_count);
		followers.setText(user.mFollowers_count);
		
		name.setText(user.mTitle);
		url.setText(user.mUrl);
		location.setText(user.mLocation);
		bio.setText(user.mDescription);
	}
}
