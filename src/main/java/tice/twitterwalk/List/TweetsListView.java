/*
 * Shows a timeline of tweets from a database cursor in a pull-to-refresh list, and turns touches
 * on its rows into loading, navigation and quick actions. The constructor loads stored tweets
 * through ReQuery, which also records the oldest tweet's id and time on the AbstractTweet for
 * paging. It then adds the footer and optional header before attaching the adapter. A tap on the
 * footer asks for older tweets, and pulling down calls the activity's Refresh. Row taps and long
 * presses first convert the list position to an adapter index, then either fill a gap or open
 * details or the quick-action bar. Idle scrolling marks off-screen unread tweets as read.
 */
package tice.twitterwalk.List;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import tice.twitterwalk.Activities.BaseActivity;
import tice.twitterwalk.Activities.TrendActivity;
import tice.twitterwalk.Activities.TweetDetailActivity;
import tice.twitterwalk.Activities.UserInfoActivity;
import tice.twitterwalk.DB.DBTweetsHelper;
import tice.twitterwalk.R;
import tice.twitterwalk.Tweets.AbstractTweet;
import tice.twitterwalk.UI.ActionItem;
import tice.twitterwalk.UI.QuickAction;
import tice.twitterwalk.Utils.CONSTANTS;
import tice.twitterwalk.Utils.TwitterItem;

/**
 * The Tweet Display.
 * 
 * Now include a new View which provide Pulling action to update the List.
 * 
 */
public class TweetsListView extends PullToRefreshListView {

	// QuickAction
	private final static int QUICKACTION_ID_REPLY		=1001;
	/**
	 * Action ids for the quick-action bar; the click listener in InitQuickActionsBar switches on
	 * these values, so each must stay distinct.
	 */
	private final static int QUICKACTION_ID_RT			=1002;
	private final static int QUICKACTION_ID_QUOTE		=1003;
	private final static int QUICKACTION_ID_FAV			=1004;
	private final static int QUICKACTION_ID_THREAD		=1005;
	private final static int QUICKACTION_ID_SHARE		=1006;
	private final static int QUICKACTION_ID_USER		=1007;
	private final static int QUICKACTION_ID_DETAIL		=1008;
	
	/**
	 * The context cast to BaseActivity, so a non-BaseActivity context fails in the constructor
	 * with ClassCastException.
	 */
	private BaseActivity mContext;
	public AbstractTweet mTweets;
	public TweetsCursorAdapter mTweetsCursorAdapter;
	private ListView mListView;
	
	private View mFootView=null;
	private View mHeaderView=null;
	/**
	 * True only when the first ReQuery in the constructor found at least one row.
	 */
	public boolean hasTweets=false;
	/**
	 * When false, the footer is hidden at construction and the footer loading methods and
	 * SetFooterViewVisibility do nothing, so it stays hidden.
	 */
	public boolean mDisplayFooterView=true;
	/**
	 * Guards the footer click so a second tap cannot start another GetTimeLineMore while this flag
	 * is true.
	 */
	public boolean mLoading=false;
	
	public TweetsListView(Context context, AbstractTweet tweett, int header_layout_id, boolean AddFooter, boolean showColors) {
		super(context);
		
		mTweets=tweett;
		mContext=(BaseActivity)context;
		
		// The inner ListView that the pull-to-refresh wrapper hosts; headers, footers, adapter and
		// listeners all go on it.
		mListView = getRefreshableView();
		
		// The adapter starts with no cursor; ReQuery below hands it the stored rows when
		// LoadFromDB returns any.
		mTweetsCursorAdapter=new TweetsCursorAdapter(context, null, tweett, showColors);
		
		Cursor cur=tweett.LoadFromDB();
		if(cur!=null)
			hasTweets=ReQuery(cur);
				
		// Append FooterView
		setFooterView(context, AddFooter);
		// A zero layout id means no header, so hasHeaderView stays false and position offsets drop
		// by one.
		if(header_layout_id!=0)
			SetHeaderView(context, header_layout_id);
		
		// Set Scroll Listener
		setOnScrollListener(onScrollListener);
		
		// Add Adapter to List
		mListView.setAdapter(mTweetsCursorAdapter);
		
		// The second setFadingEdgeLength call, with 0, is the value that stays in effect.
		mListView.setFadingEdgeLength(2);
		mListView.setClickable(true);
		mListView.setFocusable(true);
		mListView.setFadingEdgeLength(0);
		// this selector can change color between different android version
		mListView.setSelector(R.drawable.abs__list_selector_holo_light);
		mListView.setDrawSelectorOnTop(true);
		mListView.setAlwaysDrawnWithCacheEnabled(false);
		mListView.setScrollingCacheEnabled(false);
		mListView.setHapticFeedbackEnabled(true);
		mListView.setFocusableInTouchMode(true);
		
		// Set Listener
		mListView.setOnItemClickListener(onItemClickListener);
		mListView.setOnItemLongClickListener(onItemLongClickListener);
		
		// Software rendering is requested only where the API level supports setLayerType.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		// Set Pull Down Refresh Listener
		setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            public void onRefresh() {
            	mContext.Refresh();
            }
        });
	}
	
	/**
	 * Hands a cursor to the adapter and sets the paging markers from its last row. For example, if
	 * the last row holds id 500 and time 1200, mPreviousID becomes 500 and mPreviousTime becomes
	 * 1200. An empty cursor resets them to Long.MAX_VALUE and 0 and returns false. A null cursor
	 * changes nothing and returns false.
	 */
	public boolean ReQuery(Cursor c){
		if(c!=null)
		{
			if(c.moveToLast())
			{
				mTweets.mPreviousID=c.getLong(DBTweetsHelper.COL_ID); // get status_id from Cursor
				mTweets.mPreviousTime=c.getLong(DBTweetsHelper.COL_TIME); // get CreatedAt from Cursor
				mTweetsCursorAdapter.ReQuery(c);
				return true;
			}			
			else
			{
				mTweets.mPreviousID=Long.MAX_VALUE;
				mTweets.mPreviousTime=0;
				mTweetsCursorAdapter.ReQuery(c);
				c.close();
				return false;
			}
		}
		else
			return false;
	}
	
	/**
	 * Builds the "load more" footer and adds it as a non-selectable list footer. It is set to its
	 * idle text before being shown, then hidden and disabled when addView is false.
	 */
	private void setFooterView(Context context, boolean addView){
		mFootView = LayoutInflater.from(context).inflate(
				R.layout.loading_item, null);
		mDisplayFooterView=addView;
		
		TextView loadingText=(TextView)mFootView.findViewById(R.id.loadingtext);
		loadingText.setTextColor(getResources().getColor(R.color.tweet_item_text_color));
		
		loadingText.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) { 
				// Only one load runs at a time: the click switches the footer text to its loading
				// string, asks the tweet source for older tweets and shows the activity's progress
				// bar.
				if(!mLoading&&mDisplayFooterView)
				{
					mLoading=true;
					SetBeginLoading();
					mTweets.GetTimeLineMore();
					mContext.setMyProgressBarVisibility(true);
				}
			}
		});
		
		SetEndLoading();
		
		mListView.addFooterView(mFootView, null, false);
		if(!addView)
		{
			mFootView.setEnabled(false);
			mFootView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Adds the inflated layout as a non-selectable header. hasHeaderView then turns true, which
	 * shifts every adapter index by one more in the click and scroll handlers.
	 */
	public void SetHeaderView(Context context, int resid)
	{
		LayoutInflater inflater  = LayoutInflater.from(context);
        mHeaderView  = inflater.inflate(resid, null); 
        mListView.addHeaderView(mHeaderView, null, false);
	}
	
	private boolean hasHeaderView()
	{
		return mHeaderView!=null;
	}
	
	public void SetHeadViewEndoading()
	{
	    // Call PullToRefreshListView's onRefreshComplete callback to hide the progress spinner
	    onRefreshComplete();
	}
	
	/**
	 * Restores the "click here to load more" text; it does nothing when the footer is not
	 * displayed.
	 */
	public void SetEndLoading(){	
		if(mFootView!=null&&mDisplayFooterView)
		{
			((TextView)mFootView.findViewById(R.id.loadingtext)).setText(R.string.clickhereloadmoretweets);
		}
	}
	
	public void SetBeginLoading(){
		if(mFootView!=null&&mDisplayFooterView)
		{
			((TextView)mFootView.findViewById(R.id.loadingtext)).setText(R.string.loadingmoretweets);
		}
	}
	
	/**
	 * Reports VISIBLE when no footer was inflated, so callers treat that case as shown.
	 */
	public int GetFooterViewVisibility(){
		if(mFootView==null)
			return View.VISIBLE;
		return mFootView.getVisibility();
	}
	
	/**
	 * Enables the footer only when it is visible, so a hidden footer cannot take clicks.
	 */
	public void SetFooterViewVisibility(int visibility){
		if(mFootView!=null&&mDisplayFooterView)
		{
			mFootView.setVisibility(visibility);
			mFootView.setEnabled(visibility==View.VISIBLE);
		}
	}
	
	public void SetHeaderViewVisibility(int visibility){
		if(mHeaderView!=null)
			mHeaderView.setVisibility(visibility);
	}
	
	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

    	@Override
    	public void onScroll(AbsListView view, int firstVisibleItem,
    			int visibleItemCount, int totalItemCount) {
    	}

    	@Override
    	public void onScrollStateChanged(AbsListView view, int scrollState) {
    		// The adapter receives every scroll state before the idle handling below.
    		mTweetsCursorAdapter.SetScrollState(scrollState);
    		
    		switch (scrollState) {
    		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
    			mTweetsCursorAdapter.notifyDataSetChanged();
    			// List positions count the leading row, and a header when there is one, ahead
    			// of the adapter's rows, as in onItemClick below.
    			int offset = hasHeaderView() ? 2 : 1;
    			// For example, with a header and list positions 5 to 9 on screen, visible_first is
    			// 3 and visible_last is 7, so adapter rows 0 to 2 and 8 onward are checked.
    			int visible_first = view.getFirstVisiblePosition() - offset;
    			int visible_last = view.getLastVisiblePosition() - offset;
    			long id;
    			int read;
    			
    			// unread tweets outside the visible range (status 1) are marked as read (status 2)
    			for(int i_pos=0; i_pos<mTweetsCursorAdapter.getCount(); i_pos++)
    			{
    				id=mTweetsCursorAdapter.GetID(i_pos);
    				// GetID returning -1 marks a row with no id, which is skipped.
    				if(id!=-1)
    				{
	    				read=mTweetsCursorAdapter.GetReadStatus(id);
	    				
	    				if((i_pos<visible_first||i_pos>visible_last)&&read==CONSTANTS.READ_STATE_UNREAD)
	    				{
	    					// this Tweets has read
		    				read=CONSTANTS.READ_STATE_READ;
		    				mTweetsCursorAdapter.SetReadStatus(id, read);
	    				}
    				}
    			}
    			break;

    		default:
    			break;
    		}		
    	}
    };
    
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
    	public void onItemClick(AdapterView<?> parent, View v, int pos,
    			long id) {
    		
    		// Turns the ListView position into an adapter index by removing the leading row and
    		// any header. With a header, a tap at position 2 reads adapter row 0.
    		int position=pos-1;
    		if(hasHeaderView())
    			position--;
    		
    		TwitterItem t = mTweetsCursorAdapter.Get(position);
    		if (t != null) {
    			// A gap row fetches the missing tweets after the gap's id. It is skipped while the
    			// current list is already loading, so two gap requests cannot overlap. The loading
    			// flag is set before the gap indicator is changed and the list re-queried.
    			if (t.mIsGap) {
    				if (mContext._ListMgr.GetCurrentListViewLoadingStatus())
    					return;

    				mContext.setMyProgressBarVisibility(true);

    				mTweets.GetTimeLineGap(t.mID);

    				mContext._ListMgr.SetCurrentListViewLoadingStatus(true);

    				// reinit list with the Gap ID
    				mContext.ChangeGapIndicatorTweet(mTweets, t.mID);
    				mContext._ListMgr.ReQuery();

    				// last step would be delete the old gap_tweet
    				// in case we could not get the specific Gap Tweet when pull it from server,
    				// we need a Gap Indicator on the tweet list 
    				mContext.DeleteGapIndicatorTweet(mTweets, t.mID);
    			} 
    			else {
    				
    				//disable trending tweets
    				if(mContext instanceof TrendActivity)
    					return;
    				
    				// Records the tapped index on the tweet source before opening details. Marking
    				// the row read, resetting the scroll state and notifying the adapter redraws
    				// it as read.
    				mTweets.mCurrentThread = position;
    				Intent intent = new Intent(mContext, TweetDetailActivity.class);
    				intent.putExtra("TweetDetailType",
    						mContext._ListMgr.GetCurrentListViewType());
    				intent.putExtra("TweetItem", t);
    				// mark as read
    				mTweetsCursorAdapter.SetReadStatus(t.mID, CONSTANTS.READ_STATE_READ);
    				mTweetsCursorAdapter.SetScrollState(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    				mTweetsCursorAdapter.notifyDataSetChanged();
    				// goto detailActvity
    				mContext.startActivity(intent);    				
    			}
    		}
    	}
    };
    
    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener()
    {
    	@Override
    	public boolean onItemLongClick(AdapterView<?> parent, View v,
    			int pos, long id) {
    		
    		// Same position-to-index conversion as onItemClick.
    		int position=pos-1;
    		if(hasHeaderView())
    			position--;
    		
    		TwitterItem t = mTweetsCursorAdapter.Get(position);
    		if(t!=null)
    		{
	    		// Gap rows get the same handling as a tap. Returning false while loading lets the
	    		// long press fall through unconsumed.
	    		if(t.mIsGap)
	    		{
					if (mContext._ListMgr.GetCurrentListViewLoadingStatus())
						return false;

					mContext.setMyProgressBarVisibility(true);

					mTweets.GetTimeLineGap(t.mID);

					mContext._ListMgr.SetCurrentListViewLoadingStatus(true);

					// reinit list with the Gap ID
					mContext.ChangeGapIndicatorTweet(mTweets, t.mID);
					mContext._ListMgr.ReQuery();

					// last step would be delete the old gap_tweet
					// in case we could not get the specific Gap Tweet when pull it from server,
					// we need a Gap Indicator on the tweet list 
					mContext.DeleteGapIndicatorTweet(mTweets, t.mID);
	    		}
	    		else
	    		{
	    			// The current index is set before InitQuickActionsBar, which reads the tweet
	    			// back through the list manager rather than from the pressed row.
	    			mTweets.mCurrentThread=position;
	    			InitQuickActionsBar(v);
	    			mTweetsCursorAdapter.SetScrollState(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    				mTweetsCursorAdapter.notifyDataSetChanged();
	    		}
				return true;	    		
    		}
    		else
    			return false;
    	}
    };
    
    /**
     * Builds and shows a quick-action popup anchored at v for the list manager's current tweet.
     * The favorite item's label and icon switch on t.mFavorite, and the user item is labelled with
     * "@" plus the screen name.
     */
    public void InitQuickActionsBar(View v){	
		
		int type=mContext._ListMgr.GetCurrentListViewType();
		
		// init action item
		ActionItem retweet 	= new ActionItem(QUICKACTION_ID_RT, mContext.getString(R.string.quickaction_retweet), mContext.getResources().getDrawable(R.drawable.ic_menu_retweet));
		TwitterItem t=mContext._ListMgr.GetCurrentTweetData();
		String replyId=t.mReplyID;
		
		ActionItem quote 		= new ActionItem(QUICKACTION_ID_QUOTE, mContext.getString(R.string.quickaction_quote), mContext.getResources().getDrawable(R.drawable.ic_menu_quote));
		ActionItem reply		= new ActionItem(QUICKACTION_ID_REPLY, mContext.getString(R.string.quickaction_reply), mContext.getResources().getDrawable(R.drawable.ic_menu_reply));
	
		ActionItem fav = new ActionItem(QUICKACTION_ID_FAV, t.mFavorite?mContext.getString(R.string.quickaction_unfavorite):mContext.getString(R.string.quickaction_favorite), t.mFavorite?mContext.getResources().getDrawable(R.drawable.ic_menu_favorited):mContext.getResources().getDrawable(R.drawable.ic_menu_favorite));

		ActionItem detail = new ActionItem(QUICKACTION_ID_DETAIL, mContext.getString(R.string.quickaction_detail), mContext.getResources().getDrawable(R.drawable.ic_menu_view));
		ActionItem thread = new ActionItem(QUICKACTION_ID_THREAD, mContext.getString(R.string.quickaction_thread), mContext.getResources().getDrawable(R.drawable.ic_menu_thread));
		ActionItem share=new ActionItem(QUICKACTION_ID_SHARE, mContext.getString(R.string.quickaction_share), mContext.getResources().getDrawable(R.drawable.ic_menu_share));
		ActionItem user=new ActionItem(QUICKACTION_ID_USER, "@"+t.mScreenname, mContext.getResources().getDrawable(R.drawable.ic_menu_profile));
		
		//create QuickAction 
		final QuickAction quickAction 	= new QuickAction(mContext);
				
		//add action items into QuickAction
		quickAction.addActionItem(reply);
		// list types 2 and 3 get no retweet, quote or favorite actions
		if(type!=CONSTANTS.TIMELINE_DIRECT&&type!=CONSTANTS.TIMELINE_DIRECT_SENT){
			quickAction.addActionItem(retweet);
			quickAction.addActionItem(quote);
			quickAction.addActionItem(fav);
		}			
		// The thread action appears only when the reply id is non-empty and is not the text
		// "null".
		if(replyId.length()!=0&&!replyId.matches("null"))
			quickAction.addActionItem(thread);
		quickAction.addActionItem(share);
		quickAction.addActionItem(user);
		quickAction.addActionItem(detail);
		
		//Set listener for action item clicked
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {				
				// Each case dismisses the popup before acting; all but the user and detail cases
				// hand the work to the activity's UI manager.
				switch(actionId) {
				case QUICKACTION_ID_REPLY:
					quickAction.dismiss();
					
					mContext._UIMgr.doReply();
					break;
					
				case QUICKACTION_ID_RT:
					quickAction.dismiss();
					
					mContext._UIMgr.doNativeRT();
					break;
					
				case QUICKACTION_ID_QUOTE:
					quickAction.dismiss();
					
					mContext._UIMgr.doQuoteRT();
					break;
					
				case QUICKACTION_ID_FAV:
					quickAction.dismiss();					
					
					mContext._UIMgr.doFavorite();
					break;
					
				case QUICKACTION_ID_THREAD:
					quickAction.dismiss();
					
					mContext._UIMgr.doThread();
					break;
					
					
				case QUICKACTION_ID_SHARE:
					quickAction.dismiss();
					
					mContext._UIMgr.doShare();
					break;
					
				case QUICKACTION_ID_USER:
					quickAction.dismiss();
					
					TwitterItem t=mContext._ListMgr.GetCurrentTweetData();
					Intent intent=new Intent(mContext.getApplicationContext(),UserInfoActivity.class);
					intent.putExtra("user", t.mScreenname);
					// The user screen is started for a result with request code APP_CHAINCLOSE.
					mContext.startMyActivityForResult(intent, BaseActivity.APP_CHAINCLOSE);
					break;
					
				case QUICKACTION_ID_DETAIL:
					quickAction.dismiss();					
					
					Intent detailIntent = new Intent(mContext, TweetDetailActivity.class);
					detailIntent.putExtra("TweetDetailType",
							mContext._ListMgr.GetCurrentListViewType());
					// The tweet is read again from the list manager when the item is clicked, not
					// taken from when the popup was built.
					t = mContext._ListMgr.GetCurrentTweetData();
					detailIntent.putExtra("TweetItem", t);
					mTweetsCursorAdapter.SetScrollState(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
					mTweetsCursorAdapter.notifyDataSetChanged();
					mContext.startActivity(detailIntent);
					break;
				}
			}
		});
		
		quickAction.show(v);
	}
    
	public void scrollToListTop()
	{
		mListView.setSelection(0);
	}
	
	/**
	 * Counts rows of the inner ListView, which includes the header and footer rows as well as the
	 * adapter's rows.
	 */
	public int getCount(){
		return mListView.getCount();
	}
	
	public void setSelection(int pos){
		mListView.setSelection(pos);
	}
}
