/*
 * Timeline page of type TIMELINE_MENTION. Fetches go through the shared _twitter client with
 * mHandler, each saved item is stamped with this account and type, and LoadFromDB reads them back
 * newest first. Replies reach defaulthandleMessage by msg.what and go to the activity's list
 * update; code 34 refetches when the app's refresh-after-post flag is on.
 */
package tice.twitterwalk.Tweets;

import android.content.Context;
import android.database.Cursor;
import android.os.Message;

import tice.twitterwalk.App;
import tice.twitterwalk.Utils.CONSTANTS;
import tice.twitterwalk.Utils.TwitterItem;

public class MentionTweet extends AbstractTweet {

    public MentionTweet(int depth, int index, Context context, String account, String password, int tweetscount) {
        super(depth, index, context, account, password, CONSTANTS.TIMELINE_MENTION, tweetscount);

        mTypeName = "Mention";
    }

    public void GetTimeLine(){
        App app = (App) mContext.getApplicationContext();
        // FetchMaxID returns the highest stored ID for this user and type, and 0 means nothing is
        // stored, so the whole timeline is fetched. Otherwise the request starts from lastid - 1;
        // for example, a stored maximum of 1000 sends 999.
        long lastid = app._DBHelper.FetchMaxID(app._Username, mType);
        if (lastid == 0)
            app._twitter.Get_timeline(mHandler, mType);
        else
            app._twitter.Get_timeline_since(mHandler, lastid - 1, mType);
    }

    public void GetTimeLineGap(long GapID) {
        App app = (App) mContext.getApplicationContext();
        app._twitter.Get_timeline_gap(mHandler, mType, GapID - 1);
    }

    public void GetTimeLineMore() {
        App app = (App) mContext.getApplicationContext();
        // Sends one below the oldest loaded ID; for example, mPreviousID 700 sends 699.
        app._twitter.Get_timeline_max(mHandler, mType, mPreviousID - 1);
    }

    public Cursor LoadFromDB(){
        return LoadFromDB(mTweetsCount);
    }

    public Cursor LoadFromDB(int maxcount){
        App app = (App) mContext.getApplicationContext();
        return app._DBHelper.fetchAll(mAccount, mType, null, "time DESC", maxcount, null);
    }

    public void defaulthandleMessage(Message msg){

        switch(msg.what){
            // Codes 6 and 8 update the list with the third argument false, and code 7 with it
            // true.
            case 6:
            case 8:
                mContext.defaultUpdateListViewThread(msg.getData(), mIndex, false, false);
                break;
            case 7:
                mContext.defaultUpdateListViewThread( msg.getData(), mIndex, true, false);
                break;
            // Code 34 refetches only when _Refreshafterpost is set, and shows the progress bar
            // first.
            case 34:
                App app = (App) mContext.getApplicationContext();
                if (app._Refreshafterpost){
                    mContext.setMyProgressBarVisibility(true);
                    GetTimeLine();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The type and account must be stamped here so that LoadFromDB's filter finds the row; mQuery
     * stays as the item carried it.
     */
    public void SaveToDB(TwitterItem item){
        App app = (App) mContext.getApplicationContext();
        item.mType          = mType;
        item.mAccount       = mAccount;
        app._DBHelper.createtweet(mType, item);
    }
}
