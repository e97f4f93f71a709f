/*
 * Home timeline that also drives the mentions timeline. Each refresh fetches both through the same
 * handler. Saving a home tweet that names this account stores a second copy typed as a mention.
 * Several result codes update the list after this one with a progress indicator. The handler also
 * receives a version string and shows an alert when it differs from the installed version.
 */
package tice.twitterwalk.Tweets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Message;

import java.util.regex.Matcher;

import tice.twitterwalk.App;
import tice.twitterwalk.Utils.CONSTANTS;
import tice.twitterwalk.Utils.TweetsData;
import tice.twitterwalk.Utils.TwitterItem;

public class HomeTweet extends AbstractTweet {
	
	public HomeTweet(int total,int index,Context context,String account, String password,int tweetscount)
	{
		super(total,index,context,account,password,CONSTANTS.TIMELINE_HOME,tweetscount);
		mTypeName="Home";
	}
	public void GetTimeLine() {
		App _app = (App) mContext.getApplicationContext();

		// The home and mention fetches are issued back to back and answer independently; each uses
		// a max ID of 0 for a full fetch, else since maxid-1.
		long maxid=_app._DBHelper.FetchMaxID(_app._Username, mType);
		if (maxid==0)
		{
			_app._twitter.Get_timeline(mHandler,mType);
		}
		else
		{
			_app._twitter.Get_timeline_since(mHandler,maxid-1,mType);
		}
		
		maxid=_app._DBHelper.FetchMaxID(_app._Username, CONSTANTS.TIMELINE_MENTION);
		if (maxid==0)
		{
			_app._twitter.Get_timeline(mHandler,CONSTANTS.TIMELINE_MENTION);
		} 
		else
		{
			_app._twitter.Get_timeline_since(mHandler,maxid-1,CONSTANTS.TIMELINE_MENTION);			
		}

	}
	public void GetTimeLineGap(long gap) {
		App _app = (App) mContext.getApplicationContext();
		_app._twitter.Get_timeline_gap(mHandler,mType,gap-1);
	}
	public void GetTimeLineMore() {
		App _app = (App) mContext.getApplicationContext();
		_app._twitter.Get_timeline_max(mHandler,mType,mPreviousID-1);
	}
	public Cursor LoadFromDB() {
		return LoadFromDB(mTweetsCount);
	}
	public Cursor LoadFromDB(int tweetscount) {
		
		App _app = (App) mContext.getApplicationContext();

		return _app._DBHelper.fetchAll(mAccount,mType, null, "time DESC",tweetscount, null);
		
	}
	
	public void defaulthandleMessage(Message msg)
	{
		TweetsData data;
		PackageInfo pi;
		String appVersion,newVersion;
		switch(msg.what)
		{
			case 4:
				mContext.defaultUpdateListViewThread(msg.getData(),mIndex,true,false);
				break;
			case 3:
			case 5:
				mContext.defaultUpdateListViewThread(msg.getData(),mIndex,false,false);
				break;
			case 6:
			case 8:
				// Codes 6, 7 and 8 update the list at mIndex+1 rather than this one, with the
				// progress-indicator flag set; code 7 also sets the third flag.
				mContext.defaultUpdateListViewThreadWithProgressIndicator(msg.getData(),mIndex+1,false,false,true);
				break;
			case 7:
				mContext.defaultUpdateListViewThreadWithProgressIndicator(msg.getData(),mIndex+1,true,false,true);
				break;

			case 34:
				App app = (App) mContext.getApplicationContext();
				
				if (app._Refreshafterpost)
				{
					mContext.setMyProgressBarVisibility(true);
					this.GetTimeLine();
				}
				break;
			case 70:   
				// we will check whether new version of app has been released.
				try{
					// The expected version is the mData of a TweetsData under the key "value"; any
					// exception, such as a missing entry or a failed package lookup, silently
					// skips the check.
					data = (TweetsData)msg.getData().getSerializable("value");
					newVersion=data.mData;
					
					final PackageManager pm = mContext.getPackageManager();
					pi = pm.getPackageInfo(mContext.getPackageName(), 0);
					appVersion=pi.versionName;
					
						// Any difference ignoring case shows the dialog, not only a higher
						// version.
						if (!newVersion.equalsIgnoreCase(appVersion)){
							new AlertDialog.Builder(mContext).setTitle("Version Check").setMessage("New version is on the market!").setNegativeButton("OK", new DialogInterface.OnClickListener(){
								// The OK button only closes the dialog.
								public void onClick(DialogInterface dialog, int whichButton){
									return ;
								}}).show();
						}
				}catch(Exception e){
					// Ignore it
				} 
				break;
		}	
	}
	public void SaveToDB(TwitterItem item) {
		App _app = (App) mContext.getApplicationContext();
		item.mType=mType;
		item.mAccount=mAccount;
		_app._DBHelper.createtweet(mType, item); 
		
		// we will put member mentions into Dbhelper. the type is Mentions if current user mentioned by others
		Matcher m = mSelfMentionPattern.matcher(item.mText);
		// Only the first match is considered. The tweet is stored again as type 1 only if the
		// matched name after the at-sign equals _Username ignoring case and it is not already
		// stored as type 1.
		if (m.find()) {
			// substring(1) drops the single at-sign character, whichever form matched, leaving the
			// account as spelled in the tweet.
			String findedaccount = m.group().substring(1);
			// Example: with _Username "bob", the text "hi @Bobby" matches "@Bob", which yields
			// "Bob", equal ignoring case, so the tweet goes on to be stored as a mention.
			if (!(_app._Username.equalsIgnoreCase(findedaccount)))
				return ;
			if (_app._DBHelper.FindTweet(_app._Username, CONSTANTS.TIMELINE_MENTION, item.mID))
				return ;

			// The item is changed in place, so the caller's object ends with the mention type.
			item.mType=CONSTANTS.TIMELINE_MENTION;
			_app._DBHelper.createtweet(mType, item);
		}
	}
}
