/*
 * Drives one user's profile page: it requests that user's timeline, caches the tweets in the
 * database under the user's screen name, fetches the profile and follow relationship, and fills a
 * top panel view with them. Requests go out through the app's shared Twitter client with mHandler
 * as the reply target, and defaulthandleMessage dispatches the replies by message code. SaveToDB
 * stamps each stored tweet with the same screenname that UserWhereClause filters on, so the max-ID
 * lookup and timeline loads see only this user's rows. Every request and query is keyed on mUser.
 */
package tice.twitterwalk.Tweets;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

import tice.twitterwalk.App;
import tice.twitterwalk.List.TweetsListView;
import tice.twitterwalk.R;
import tice.twitterwalk.Utils.CONSTANTS;
import tice.twitterwalk.Utils.TweetsData;
import tice.twitterwalk.Utils.TwitterAPI;
import tice.twitterwalk.Utils.TwitterItem;
import tice.twitterwalk.Utils.UserData;
import tice.twitterwalk.Utils.Utils;

public class UserInfoTweet extends AbstractTweet {
	/**
	 * Screen name whose timeline, profile and relationship are requested; it is also the
	 * screenname value written to and filtered from the database.
	 */
	public String mUser = null;
	/**
	 * Filled from the loaded profile in UpdateUserInforView; nothing in this class reads it.
	 */
	public String mUserID = null;
	/**
	 * Whether the relationship reply reports followed_by for the source side; it sets the follow
	 * button's label.
	 */
	public boolean mFollow = false;
	
	/**
	 * Link transform that ignores the matched text, so every link it is applied to resolves to
	 * mUser.
	 */
	public class userTransformFilter  implements Linkify.TransformFilter
	{
		@Override
		public String transformUrl(Matcher match, String url) 
		{		
			return mUser;
		}		
	}
	
	/**
	 * Accepts every match, so no candidate link is filtered out.
	 */
	public class userMatchFilter  implements Linkify.MatchFilter
	{
		@Override
		public boolean acceptMatch(CharSequence s, int start, int end) 
		{		
			return true;
		}	
	}
	
	/**
	 * Fixes the timeline type to TIMELINE_USERINFO; account, password and fetch count pass
	 * straight to the base class.
	 */
	public UserInfoTweet(int total, int index, Context context, String account, String password
			, int fetchcount)
	{
		super(total, index, context, account, password, CONSTANTS.TIMELINE_USERINFO, fetchcount);
		mTypeName = "User";
	}
	
	// Builds the screenname filter; double quotes in the name are escaped for SQL.
	private String UserWhereClause()
	{
		// Example: a name containing a"b yields screenname="a""b", which keeps the quoted literal
		// intact.
		String user = (mUser == null) ? null : mUser.replace("\"", "\"\"");
		return "screenname=\"" + user + "\"";
	}
	
	/**
	 * Fetches everything when the cache has no row for this user (max ID 0); otherwise it fetches
	 * from one below the newest cached ID, e.g. a stored max of 500 requests since 499.
	 */
	@Override
	public void GetTimeLine() 
	{	
		App twitterwalk = (App)mContext.getApplicationContext();
		long previousid=twitterwalk._DBHelper.FetchMaxID(twitterwalk._Username, mType, UserWhereClause());
		if (previousid == 0)
			twitterwalk._twitter.Get_user_timeline(mHandler, mUser);
		else {
			twitterwalk._twitter.Get_user_timeline_since(mHandler, mUser, previousid-1);
		}
	}
	
	/**
	 * Fills a hole in the timeline below a previously fetched ID, again offset by one, e.g. 1200
	 * becomes 1199.
	 */
	@Override
	public void GetTimeLineGap(long previousgetid) {
		App twitterwalk = (App)mContext.getApplicationContext();
		twitterwalk._twitter.Get_user_timeline_gap(mHandler, mUser, previousgetid-1);
	}
	
	/**
	 * Pages older tweets using the base class's mPreviousID minus one as the upper bound.
	 */
	@Override
	public void GetTimeLineMore() 
	{	
		App twitterwalk = (App)mContext.getApplicationContext();
		twitterwalk._twitter.Get_user_timeline_max(mHandler, mUser, mPreviousID-1);	
	
	}
	
	/**
	 * This and the next three calls send a single request about mUser, with mHandler as the reply
	 * handler.
	 */
	public void Get_friendships_create()
	{
		App twitterwalk = (App)mContext.getApplicationContext();
		twitterwalk._twitter.Get_friendships_create(mHandler, mUser);
	}
	
	public void Get_friendships_destory()
	{
		App twitterwalk = (App)mContext.getApplicationContext();
		twitterwalk._twitter.Get_friendships_destory(mHandler, mUser);
	}
	
	public void Post_block_create()
	{
		App twitterwalk = (App)mContext.getApplicationContext();
		twitterwalk._twitter.Post_block_create(mHandler, mUser);
	}
	
	public void Post_reportspam()
	{
		App twitterwalk = (App)mContext.getApplicationContext();
		twitterwalk._twitter.Post_reportspam(mHandler, mUser);
	}
	
	/**
	 * Uses the base class's default count mTweetsCount.
	 */
	@Override
	public Cursor LoadFromDB() {
		return LoadFromDB(mTweetsCount);
	}
	
	/**
	 * Returns this account's rows of this timeline type for this user only, newest first by time
	 * and capped at fetchcount.
	 */
	@Override
	public Cursor LoadFromDB(int fetchcount)
	{
		App twitterwalk = (App)mContext.getApplicationContext();
		String where = UserWhereClause();
		return twitterwalk._DBHelper.fetchAll(mAccount, mType, 
				"id",  "time DESC", fetchcount,  
				where);
	}
	
	/**
	 * Handles the relationship reply. It stops when the bundle is empty, when the list view at
	 * mIndex or its top panel is not found, or when the JSON is null. The flag is written to the
	 * UserInfoTweet that the list manager holds at mIndex.
	 */
	private void UpdateUserInforFollowButton(Bundle data)
	{
		if (data ==null || data.isEmpty()) return;
		LinearLayout TopPanel = null;
		
		TweetsListView listView = mContext._ListMgr.GetListViewListView(mIndex);
		if (listView != null) 
			TopPanel = (LinearLayout)listView.findViewById(R.id.userinfo_toppanel);
		
		if (TopPanel == null)
			return;
		
		UserInfoTweet userInfo = (UserInfoTweet)mContext._ListMgr.GetListViewTweet(mIndex);
		TweetsData twitterData = (TweetsData)data.getSerializable("value");
		JSONObject jsonObject = twitterData.mJSONObject;
		if (jsonObject==null) return;
		
		try {
			userInfo.mFollow = jsonObject.getJSONObject("relationship").getJSONObject("source").getBoolean("followed_by");
			Button btnFollow = (Button)TopPanel.findViewById(R.id.userinfo_btnfollow);
			btnFollow.setEnabled(true);
			if (userInfo.mFollow) 
				btnFollow.setText("Unfollow");
			else
				btnFollow.setText("Follow");
				
		} catch (JSONException e) {
			Bundle subdata = new Bundle();
			subdata.putString("value", e.getLocalizedMessage());
			TwitterAPI.SendMessage(userInfo.mHandler, 1, subdata);
		}
		
	}

	
	/**
	 * Fills the top panel from the UserData stored under "value". Example: a location of Paris, an
	 * empty description and a non-empty URL give "Created at: …\nLocation: Paris\n\n" followed by
	 * the URL. A description or URL equal to the text "null", in any case, is treated as absent.
	 */
	private void UpdateUserInforView(View userInforTopPanel, Bundle root) {
		if (root == null || root.isEmpty()) return;
		UserData userdata = (UserData) root.getSerializable("value");
		if (userdata == null) return;
		
		mUserID = userdata.mID;
		App twitterwalk = (App)mContext.getApplicationContext();
		// The icon loader is given the current list view's handler, so any later refresh notice
		// goes to that handler and not to mHandler.
		Handler handler = mContext._ListMgr.GetCurrentListViewHandler();
		ImageView userIcon = (ImageView)userInforTopPanel.findViewById(R.id.userinfo_icon);
		if (twitterwalk._twitter != null)
			userIcon.setImageBitmap(twitterwalk._twitter.LoadAndRefreshIcon(handler, 
					userdata.mScreenname, userdata.mProfile_image_url));
		String title = String.format("%s", userdata.mTitle);
		
		String description = "";
		String contents = String.format("Created at: %s", Utils.GetSmartTimeString(userdata.mCreated_at));
		if (!TextUtils.isEmpty(userdata.mLocation)) {
			contents += String.format("\nLocation: %s", userdata.mLocation);
		}
		
		if (!TextUtils.isEmpty(userdata.mDescription) 
				&& !"null".equalsIgnoreCase(userdata.mDescription))
			description = String.format("\n\n%s", userdata.mDescription);
		if (!TextUtils.isEmpty(userdata.mUrl) 
				&& !"null".equalsIgnoreCase(userdata.mUrl))
			description += String.format("\n\n%s", userdata.mUrl);
		contents += description;
		TextView text = (TextView)userInforTopPanel.findViewById(R.id.userinfo_name);
		TextView stateText = (TextView)userInforTopPanel.findViewById(R.id.userinfo_tweet);
		TextView followingText = (TextView)userInforTopPanel.findViewById(R.id.userinfo_following);
		TextView followerText = (TextView)userInforTopPanel.findViewById(R.id.userinfo_followers);
		TextView infoText = (TextView)userInforTopPanel.findViewById(R.id.userinfo_info);
		TextView listText = (TextView)userInforTopPanel.findViewById(R.id.userinfo_listed);
		
		int textColor = mContext.getResources().getColor(R.color.tweet_item_text_color);
		text.setTextColor(textColor);
		infoText.setTextColor(textColor);
		stateText.setTextColor(textColor);
		followingText.setTextColor(textColor);
		followerText.setTextColor(textColor);
		listText.setTextColor(textColor);
		
		text.setText(title);
		stateText.setText(userdata.mStatuses_count);
		followingText.setText(userdata.mFriends_count);
		followerText.setText(userdata.mFollowers_count);
		listText.setText(userdata.mListed_count);
		infoText.setText(contents);
		
		// Android applies the auto-link mask when text is set, which is why contents are set again
		// after the mask.
		infoText.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
		infoText.setLinksClickable(true);
		infoText.setText(contents);
		
	}

	
	/**
	 * Dispatches replies by msg.what. Codes 58 and 60 refresh the list with a false first flag and
	 * code 59 with a true one; 63, 91 and 93 delete the matched account's rows and finish the
	 * activity; 62 asks for the relationship; 33 reloads the icon; 101 fills the profile panel;
	 * and 61 updates the follow button.
	 */
	@Override
	public void defaulthandleMessage(Message msg) 
	{
		App twitterwalk = (App)mContext.getApplicationContext();
		switch(msg.what)
		{
			case 58:
			case 60:
				mContext.defaultUpdateListViewThread(msg.getData(), mIndex, false, false);
				break;
			case 59:
				mContext.defaultUpdateListViewThread(msg.getData(), mIndex, true, false);
				break;
			case 63:
			case 91:
			case 93:
				String account = mContext.findUserFromUser(msg);
				if (null != account) 
					twitterwalk._DBHelper.delete(account);
				mContext.setMyProgressBarVisibility(false);
				// APP_CHAINCLOSE_FINISH is the result code handed back to the caller before finishing.
				mContext.setResult(CONSTANTS.APP_CHAINCLOSE_FINISH);
				mContext.finish();
				//falls through
			case 62:
				mContext.setMyProgressBarVisibility(false);
				if (twitterwalk._twitter != null)
					twitterwalk._twitter.Get_friendships_show(mHandler, mUser, twitterwalk._Username);
				break;
			case 33:
				LinearLayout TopPanel = null;
				TweetsListView listView = mContext._ListMgr.GetListViewListView(mIndex);
				if (listView != null) 
					TopPanel = (LinearLayout)listView.findViewById(R.id.userinfo_toppanel);
				if (TopPanel != null) {
					ImageView userIcon = (ImageView)TopPanel.findViewById(R.id.userinfo_icon);
					if (twitterwalk._twitter != null && userIcon != null)
						userIcon.setImageBitmap(twitterwalk._twitter.LoadIcon(mHandler, mUser, ""));
				}
				break;
			// Panel and buttons are shown only when "ret" is true; on false nothing changes here.
			// After filling, the relationship is requested so the follow button can be set.
			case 101:
				boolean ret = msg.getData().getBoolean("ret");
				if (ret) {
					mContext.setMyProgressBarVisibility(false);
					LinearLayout TopPanelSub = null;
					TweetsListView listViewsub = mContext._ListMgr.GetListViewListView(mIndex);
					if (listViewsub != null) 
						TopPanelSub = (LinearLayout)listViewsub.findViewById(R.id.userinfo_toppanel);
					if (TopPanelSub != null) {
						UpdateUserInforView(TopPanelSub, msg.getData());
						Button btnFollow = (Button)TopPanelSub.findViewById(R.id.userinfo_btnfollow);
						Button btnBlock = (Button)TopPanelSub.findViewById(R.id.userinfo_btnblock);
						Button btnReportSpam = (Button)TopPanelSub.findViewById(R.id.userinfo_btnspam);
						btnFollow.setVisibility(View.VISIBLE);
						btnBlock.setVisibility(View.VISIBLE);
						btnReportSpam.setVisibility(View.VISIBLE);		
						TopPanelSub.setVisibility(View.VISIBLE);
						
						if (twitterwalk._twitter != null)
							twitterwalk._twitter.Get_friendships_show(mHandler, mUser, twitterwalk._Username);
					}
				}
				break;
			case 61:
				UpdateUserInforFollowButton(msg.getData());
				break;
				
		}
	}
	
	/**
	 * Writing mUser into mScreenname is what lets UserWhereClause find this row later.
	 */
	@Override
	public void SaveToDB(TwitterItem item) {
		App twitterwalk = (App)mContext.getApplicationContext();
		item.mType = mType;
		item.mAccount = mAccount;
		item.mScreenname = mUser;
		twitterwalk._DBHelper.createtweet(mType, item);
	}

}
