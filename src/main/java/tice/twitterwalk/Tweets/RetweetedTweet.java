/*
 * A single class serves the three retweet timelines. The type given to the constructor sets the
 * title and is the type used for every fetch, save and load. Fetching starts from the highest
 * stored ID when one exists, and gap and older-page requests send one below the given ID. Replies
 * reach defaulthandleMessage by msg.what and go to the activity's list update, and code 34
 * refetches when refresh-after-post is on.
 */
package tice.twitterwalk.Tweets;

import android.content.Context;
import android.database.Cursor;
import android.os.Message;

import tice.twitterwalk.App;
import tice.twitterwalk.Utils.CONSTANTS;
import tice.twitterwalk.Utils.TwitterItem;

public class RetweetedTweet extends AbstractTweet {

    public RetweetedTweet(int depth, int index, Context context, String account, String password, int type, int tweetscount) {
        super(depth, index, context, account, password, type, tweetscount);

        // A type outside the three cases keeps whatever mTypeName the superclass set.
        switch (type){
            case CONSTANTS.TIMELINE_RETWEETED_BY_ME:
                mTypeName = "Retweets by me";
                break;
            case CONSTANTS.TIMELINE_RETWEETED_TO_ME:
                mTypeName = "Retweets by others";
                break;
            case CONSTANTS.TIMELINE_RETWEETED_OF_ME:
                mTypeName = "My tweets, retweeted";
                break;
        }
    }

    public void GetTimeLine(){
        App app = (App) mContext.getApplicationContext();
        // A stored maximum of 0 means nothing is stored yet, so the full timeline is requested.
        // Otherwise lastid - 1 is sent; for example, 1000 sends 999.
        long lastid = app._DBHelper.FetchMaxID(app._Username, mType);
        if (lastid == 0)
            app._twitter.Get_timeline(mHandler, mType);
        else
            app._twitter.Get_timeline_since(mHandler, lastid - 1, mType);
    }

    public void GetTimeLineGap(long GapID) {
        App app = (App) mContext.getApplicationContext();
        // Sends the gap row's ID minus one; for example, GapID 500 sends 499.
        app._twitter.Get_timeline_gap(mHandler, mType, GapID - 1);
    }

    public void GetTimeLineMore() {
        App app = (App) mContext.getApplicationContext();
        // Sends the oldest loaded ID minus one, so the next page starts below it.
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

        // Codes 24 to 32 cover all three types' replies. Codes 25, 28 and 31 call the update with
        // the third argument true, and the other codes call it with false.
        switch(msg.what){
            case 24:
            case 26:
            case 27:
            case 29:
            case 30:
            case 32:
                mContext.defaultUpdateListViewThread(msg.getData(), mIndex, false, false);
                break;
            case 25:
            case 28:
            case 31:
                mContext.defaultUpdateListViewThread(msg.getData(), mIndex, true, false);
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
     * The stamped type is the constructor's type, so each of the three timelines keeps its rows
     * apart.
     */
    public void SaveToDB(TwitterItem item){
        App app = (App) mContext.getApplicationContext();
        item.mType          = mType;
        item.mAccount       = mAccount;
        app._DBHelper.createtweet(mType, item);
    }
}
