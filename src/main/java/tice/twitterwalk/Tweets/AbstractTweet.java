/*
 * Base for each timeline category shown as a list. Subclasses supply fetching, database loading
 * and message handling. The constructor builds a Handler that routes each network result first to
 * the owning activity's defaultHandleMessage with this list's index, then to the subclass's
 * defaulthandleMessage. Paging state for subclasses, an ID bound and a cursor, lives here.
 */
package tice.twitterwalk.Tweets;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import java.util.regex.Pattern;

import tice.twitterwalk.Activities.BaseActivity;
import tice.twitterwalk.Utils.TwitterItem;

public abstract class AbstractTweet {
	public int mCurrentThread=-1;
	public String mTypeName;
	public int mType;
	public String mAccount;
	public String mATAccount;
	public String mPassword;
	public int mTotal;
	public int mIndex;
	public int mTweetsCount;
	protected BaseActivity mContext; 
	public String mNextcursor="-1";
	public Handler mHandler;
	public Pattern mSelfMentionPattern; 
	public long mPreviousID;
	public long mPreviousTime;
	
	public AbstractTweet(int total,int index,Context context,String account, String password, int type,int tweetscount)
	{
		mTotal = total;
		mIndex = index;
		// The context must be a BaseActivity, or this cast throws ClassCastException.
		mContext = (BaseActivity)context;
		mAccount = account;
		mATAccount="@"+account;
		mPassword = password;
		mType = type;
		// Long.MAX_VALUE stands for no older page loaded yet; GetTimeLineMore requests items up to
		// mPreviousID-1.
		mPreviousID=Long.MAX_VALUE;
		mTweetsCount=tweetscount;
		// Matches an ASCII or fullwidth at-sign followed by the account, ignoring case.
		mSelfMentionPattern = Pattern.compile("[@＠]" + account, Pattern.CASE_INSENSITIVE);
		
		// A no-argument Handler binds to the looper of the thread running the constructor, so
		// instances must be built on a looper thread, and messages are handled there.
		mHandler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				mContext.defaultHandleMessage(msg,mIndex);
				defaulthandleMessage(msg);
				
			}
			
		}; 	
		
	}
	public abstract void SaveToDB(TwitterItem item);
	public abstract void GetTimeLine();
	public abstract void GetTimeLineGap(long id);
	public abstract void GetTimeLineMore();
	public abstract Cursor LoadFromDB();
	public abstract Cursor LoadFromDB(int tweetscount);
	public abstract void defaulthandleMessage(Message msg);
}
