/*
 * Shows a conversation stored under mReplyID. The fetch hooks do nothing, rows are saved and
 * loaded tagged with mReplyID, and reply 54 goes straight to the ThreadActivity's update.
 */
package tice.twitterwalk.Tweets;

import android.content.Context;
import android.database.Cursor;
import android.os.Message;

import tice.twitterwalk.Activities.ThreadActivity;
import tice.twitterwalk.App;
import tice.twitterwalk.Utils.CONSTANTS;
import tice.twitterwalk.Utils.TwitterItem;

public class ThreadTweet extends AbstractTweet {

    /**
     * Key for this thread's rows. It must be set before saving or loading, because it is written
     * into the query column and matched against it.
     */
    public String mReplyID = null;

    public ThreadTweet(int depth, int index, Context context, String account, String password, int tweetscount) {
        super(depth, index, context, account, password, CONSTANTS.TIMELINE_STATUSES_SHOW, tweetscount);

        mTypeName = "Thread";
    }

    public void GetTimeLine(){
    }

    public void GetTimeLineGap(long GapID) {

    }

    public void GetTimeLineMore() {

    }

    public Cursor LoadFromDB(){

        return LoadFromDB(mTweetsCount);
    }

    public Cursor LoadFromDB(int maxcount){
        App app = (App) mContext.getApplicationContext();
        return app._DBHelper.fetchAll(mAccount, mType, null, "time DESC", maxcount, "query=\"" + mReplyID + "\"");
    }

    /**
     * Casts mContext to ThreadActivity, so a page hosted by any other activity throws
     * ClassCastException on code 54.
     */
    public void defaulthandleMessage(Message msg){

        switch(msg.what){
            case 54:
                ((ThreadActivity)mContext).UpdateListViewProcess(msg.getData(), mIndex, false);
                break;
            default:
                break;
        }
    }

    public void SaveToDB(TwitterItem item){
        App app = (App) mContext.getApplicationContext();
        item.mType          = mType;
        item.mAccount       = mAccount;
        item.mQuery         = mReplyID;
        app._DBHelper.createtweet(mType, item);
    }
}
