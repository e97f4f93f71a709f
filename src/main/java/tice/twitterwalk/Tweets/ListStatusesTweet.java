/*
 * Drives one list's timeline page. Fetch requests go out through the app's shared _twitter client
 * with this object's mHandler, and replies come back into defaulthandleMessage, chosen by
 * msg.what. Status replies go to the activity's list-view update. List-management replies either
 * set the follow button or rewrite the stored row and close the activity. The first GetTimeLine
 * also asks for the list's details; reply 90 sets mLoadList and starts UpdateListAsyncTask, which
 * swaps in the fetched ListData on a worker thread and then redraws the header. mList must be set
 * before any fetch, load or save, because each one reads its mUsername or mID.
 */
package tice.twitterwalk.Tweets;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tice.twitterwalk.Activities.ListStatusesActivity;
import tice.twitterwalk.App;
import tice.twitterwalk.List.TweetsListView;
import tice.twitterwalk.R;
import tice.twitterwalk.Utils.CONSTANTS;
import tice.twitterwalk.Utils.ListData;
import tice.twitterwalk.Utils.TweetsData;
import tice.twitterwalk.Utils.TwitterItem;

/**
 * Timeline of one list's statuses, stored as type 17. Rows carry the list ID in their query
 * column, so several lists can share the type without mixing.
 */
public class ListStatusesTweet extends AbstractTweet {

    /**
     * The list being shown. Its mUsername and mID address every request, and its mID filters and
     * tags the stored rows. The details reply replaces it but keeps the old mID.
     */
    public ListData mList = null;
    public boolean mFollow = false;
    /**
     * Set when the details reply (90) arrives. After that, GetTimeLine fetches only statuses and
     * no longer asks for the details again.
     */
    private boolean mLoadList = false;

    public ListStatusesTweet(int depth, int index, Context context, String account, String password, int tweetscount) {
        super(depth, index, context, account, password, CONSTANTS.TIMELINE_LIST_STATUSES, tweetscount);

        mTypeName = "list";
    }

    /**
     * Fetches the newest statuses. The details request is added on every call until reply 90 sets
     * mLoadList, so two refreshes made before that reply both ask for the details.
     */
    public void GetTimeLine(){
        App app = (App) mContext.getApplicationContext();
        app._twitter.Get_list_statuses(mHandler, mList.mUsername, mList.mID);
        if (!mLoadList){
            app._twitter.Get_list_information(mHandler, mList.mUsername, mList.mID);
        }
    }

    /**
     * Sends GetTimeLineGap's argument one below the gap row's ID; for example, GapID 500 sends
     * 499.
     */
    public void GetTimeLineGap(long GapID) {
        App app = (App) mContext.getApplicationContext();
        app._twitter.Get_list_statuses_gap(mHandler, mList.mUsername, mList.mID, GapID - 1);
    }

    public void GetTimeLineMore() {
        App app = (App) mContext.getApplicationContext();
        // Continues past the oldest loaded status by sending mPreviousID - 1; for example, 1200
        // sends 1199.
        app._twitter.Get_list_statuses_next(mHandler, mList.mUsername, mList.mID, mPreviousID - 1);
    }

    public void Check_subscribers(){
        App app = (App) mContext.getApplicationContext();
        // Asks whether the signed-in user, identified by app._Userid, subscribes to this list.
        app._twitter.Get_list_check_subscribers(mHandler, mList.mUsername, mList.mID, app._Userid);
    }

    public void Post_list_subscribers_create(){
        App app = (App) mContext.getApplicationContext();
        app._twitter.Post_list_subscribers_create(mHandler, mList.mUsername, mList.mID);
    }

    public void Post_list_subscribers_destory(){
        App app = (App) mContext.getApplicationContext();
        app._twitter.Post_list_subscribers_destory(mHandler, mList.mUsername, mList.mID);
    }

    public void Post_list_destory() {
        App app = (App) mContext.getApplicationContext();
        app._twitter.Post_list_destory(mHandler, mList.mUsername, mList.mID);
    }

    public void Post_list_update(String name, String mode, String description) {
        App app = (App) mContext.getApplicationContext();
        app._twitter.Post_list_update(mHandler, mList.mUsername, mList.mID, name, mode, description);
    }

    public Cursor LoadFromDB(){
        return LoadFromDB(mTweetsCount);
    }

    public Cursor LoadFromDB(int maxcount){
        App app = (App) mContext.getApplicationContext();
        // Returns only rows for this account and type whose query column equals mList.mID, newest
        // first, capped at maxcount. The ID is placed between double quotes as it stands.
        return app._DBHelper.fetchAll(mAccount, mType, null, "time DESC", maxcount, "query=\"" + mList.mID + "\"");
    }

    private void UpdateListFollowButton(boolean follow){
        ((ListStatusesActivity)mContext).InitFollowbutton(follow);
    }

    private void UpdateListFollowButton(Bundle bundle){
        // A missing httpstatus counts as 404. A 404 shows the list as not followed and a 200 shows
        // it as followed; any other status leaves the button unchanged.
        int httpstatus = bundle.getInt("httpstatus", 404);
        if (httpstatus == 404) {
            ((ListStatusesActivity)mContext).InitFollowbutton(false);
        }
        else if (httpstatus == 200) {
            ((ListStatusesActivity)mContext).InitFollowbutton(true);
        }
    }

    /**
     * Fills this page's header panel from mList with the icon, name, description and member and
     * subscriber counts. It returns early when the page's list view has no header panel.
     */
    public void UpdateListInforView(){
        TweetsListView listview = mContext._ListMgr.GetListViewListView(mIndex);

        LinearLayout panel = (LinearLayout) listview.findViewById(R.id.userinfo_toppanel);
        if (panel == null)
            return;
        panel.setVisibility(View.VISIBLE);

        App app = (App) mContext.getApplicationContext();
        Handler handler = mContext._ListMgr.GetCurrentListViewHandler();

        ImageView iconview = (ImageView) listview.findViewById(R.id.userinfo_icon);
        // The icon is skipped when the client is not set up. LoadAndRefreshIcon gets the current
        // list view's handler rather than mHandler.
        if (app._twitter != null)
            iconview.setImageBitmap(app._twitter.LoadAndRefreshIcon(handler, mList.mUsername, mList.mUri));

        TextView nameview = (TextView) listview.findViewById(R.id.userinfo_name);
        TextView followingview = (TextView) listview.findViewById(R.id.userinfo_following);
        TextView followersview = (TextView) listview.findViewById(R.id.userinfo_followers);
        TextView infoview = (TextView) listview.findViewById(R.id.userinfo_info);

        String userinfo = String.format("%s", mList.mName);

        // An empty or null description hides the info line instead of leaving it blank.
        if (!TextUtils.isEmpty(mList.mDescription)){
            String description = String.format("%s\n", mList.mDescription);
            infoview.setText(description);
        }
        else{
            infoview.setVisibility(View.GONE);
        }

        int textcolor = mContext.getResources().getColor(R.color.tweet_item_text_color);
        nameview.setTextColor(textcolor);
        infoview.setTextColor(textcolor);
        followingview.setTextColor(textcolor);
        followersview.setTextColor(textcolor);

        nameview.setText(userinfo);
        // The member count fills the "following" slot and the subscriber count fills the
        // "followers" slot.
        followingview.setText(mList.mMember_count);
        followersview.setText(mList.mSubscriber_count);
        infoview.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
        infoview.setLinksClickable(true);
    }

    public void defaulthandleMessage(Message msg){
        Bundle bundle;
        App app = (App) mContext.getApplicationContext();

        // Codes 79 and 80 both go to the activity's list update and differ only in the third
        // argument. Code 81 sets the follow button from an HTTP status.
        switch(msg.what){
            case 79:
                bundle = msg.getData();
                mContext.defaultUpdateListViewThread(bundle, mIndex, false, false);
                break;
            case 80:
                bundle = msg.getData();
                mContext.defaultUpdateListViewThread(bundle, mIndex, true, false);
                break;
            case 33:
                // Looks the icon up in this page's header (the page may not be attached to the
                // activity yet), and loads it through this tweet's own handler.
                ImageView iconview = (ImageView) mContext._ListMgr.GetListViewListView(mIndex).findViewById(R.id.userinfo_icon);
                if (app._twitter != null)
                    iconview.setImageBitmap(app._twitter.LoadIcon(mHandler, mList.mUsername, mList.mUri));
                break;
            case 81:
                UpdateListFollowButton(msg.getData());
                break;
            case 83:
                mContext.setMyProgressBarVisibility(false);
                bundle = msg.getData();

                // Every outcome hides the progress bar, but the button changes only when the reply
                // holds at least one list. An empty, missing or list-less reply leaves it as it
                // was.
                if (bundle != null &&  (!bundle.isEmpty()))
                {
                    TweetsData tweets = (TweetsData) bundle.getSerializable("value");
                    if (tweets != null && tweets.lists != null && tweets.lists.size() != 0){
                        // A reply to code 83 that holds a list shows the list as followed; code 84
                        // below shows it as not followed.
                        UpdateListFollowButton(true);
                    }
                }
                break;
            case 84:
                mContext.setMyProgressBarVisibility(false);
                bundle = msg.getData();

                if (bundle != null &&  (!bundle.isEmpty()))
                {
                    TweetsData tweets = (TweetsData) bundle.getSerializable("value");
                    if (tweets != null && tweets.lists != null && tweets.lists.size() != 0){
                        UpdateListFollowButton(false);
                    }
                }
                break;
            // Deletes the stored row keyed by the returned list's ID, then closes the activity
            // with result APP_CHAINCLOSE_FINISH.
            case 87:
                mContext.setMyProgressBarVisibility(false);

                bundle = msg.getData();
                if (bundle != null &&  (!bundle.isEmpty()))
                {
                    TweetsData tweets = (TweetsData) bundle.getSerializable("value");
                    if (tweets != null && tweets.lists != null && tweets.lists.size() != 0){
                        // Only the first returned list is used. Its mID must parse as a long, or
                        // Long.valueOf throws NumberFormatException and the activity stays open.
                        app._DBHelper.delete( Long.valueOf(tweets.lists.get(0).mID));
                        mContext.setResult(CONSTANTS.APP_CHAINCLOSE_FINISH);
                        mContext.finish();
                    }
                }
                break;
            case 88:
                mContext.setMyProgressBarVisibility(false);

                bundle = msg.getData();
                if (bundle != null &&  (!bundle.isEmpty()))
                {
                    TweetsData tweets = (TweetsData) bundle.getSerializable("value");
                    if (tweets != null && tweets.lists != null && tweets.lists.size() != 0){
                        // Writes the edited list back into the generic tweet columns, keyed by the
                        // list's numeric ID: name goes to title, full name to screenname,
                        // description to text and mode to geopoint. The activity then closes with
                        // the same result code as after a delete.
                        ListData list = tweets.lists.get(0);
                        ContentValues values = new ContentValues();
                        values.put("title", list.mName);
                        values.put("screenname", list.mFullname);
                        values.put("text", list.mDescription);
                        values.put("geopoint", list.mMode);

                        app._DBHelper.updatetweet(  Long.valueOf(list.mID), values);

                        mContext.setResult(CONSTANTS.APP_CHAINCLOSE_FINISH);
                        mContext.finish();
                    }
                }
                break;
            case 90:
                // Set before the task starts, so a GetTimeLine made while it runs no longer asks
                // for details.
                mLoadList = true;
                new UpdateListAsyncTask().execute( msg.getData());
                break;
            default:
                break;
        }
    }

    public void SaveToDB(TwitterItem item){
        App app = (App) mContext.getApplicationContext();
        item.mType          = mType;
        item.mAccount       = mAccount;
        // This value must match LoadFromDB's filter character for character. A row saved under
        // another form of the ID is never loaded.
        item.mQuery         = mList.mID;
        app._DBHelper.createtweet(mType, item);
    }

    /**
     * Runs on the UI thread through onProgressUpdate. It ignores the bundle and redraws the header
     * from mList, which the back end has just replaced.
     */
    public void UpdateListViewProcessFrontEnd(Bundle result){
        UpdateListInforView();
    }

    /**
     * Takes the first non-null list in the reply as mList, under the current ID. An empty, missing
     * or all-null reply keeps the current mList.
     */
    public void UpdateListViewProcessBackEnd(Bundle result){
        if (result != null &&  (!result.isEmpty()))
        {
            TweetsData tweets = (TweetsData) result.getSerializable("value");
            if (tweets != null && tweets.lists != null){
                int count = tweets.lists == null ? 0 : tweets.lists.size();
                ListData list;
                // Getlist may return null entries, and these are skipped; for example, lists
                // [null, A, B] gives A.
                for ( int i = 0;  i < count;  i++){
                    list = tweets.Getlist(i);
                    if (list != null){
                        // Keeps the ID the rows are stored under: a page's slug stays a slug.
                        list.mID = mList.mID;
                        mList = list;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Runs the back end on a worker thread, then publishes the same bundle so the header redraw
     * happens on the UI thread. Any exception from the back end is caught and ends the task
     * without a redraw. The task's result is always null.
     */
    private class UpdateListAsyncTask extends AsyncTask<Bundle, Bundle, Long> {

        @Override
        protected void onProgressUpdate(Bundle... result ) {
            UpdateListViewProcessFrontEnd(result[0]);
        }

        @Override
        protected Long doInBackground(Bundle... params ) {
            try{
                UpdateListViewProcessBackEnd(params[0]);
                publishProgress(params[0]);
            }
            catch (Exception e){
            }
            return null;
        }
   }
}
