/*
 * Binds to a BaseActivity and carries out per-tweet actions on whichever tweet the activity's list
 * manager reports as current: reply, direct message, retweet, quote, thread or search, favorite,
 * read-mark toggle, share and copy. It also slides the status panel in and out. Each action reads
 * the current tweet when it runs and returns early when there is none. Compose, search and thread
 * screens are opened for a result, and network actions post through the shared Twitter client to
 * the current list view's handler.
 */
package tice.twitterwalk.UI;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.ClipboardManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.regex.Matcher;

import tice.twitterwalk.Activities.BaseActivity;
import tice.twitterwalk.Activities.ComposeTweetActivity;
import tice.twitterwalk.Activities.HomeActivity;
import tice.twitterwalk.Activities.SearchActivity;
import tice.twitterwalk.Activities.ThreadActivity;
import tice.twitterwalk.App;
import tice.twitterwalk.R;
import tice.twitterwalk.Tweets.AbstractTweet;
import tice.twitterwalk.Tweets.SearchTweet;
import tice.twitterwalk.Utils.CONSTANTS;
import tice.twitterwalk.Utils.TwitterItem;

public class UIManager{
	private BaseActivity mContext = null;
	/**
	 * The context must be a BaseActivity or the cast throws. The status panel starts INVISIBLE
	 * because the slide-in runs only from that state.
	 */
	public UIManager(Context context)
	{
		mContext = (BaseActivity)context;

		mContext.findViewById(R.id.StatusLayout).setVisibility(View.INVISIBLE);
	}

	
	/**
	 * Slides the panel in from one panel-height away, upward for a top panel, over 200 ms.
	 * Example: height 80 with Top false starts 80 px below. The 1→1 alpha leaves opacity
	 * unchanged. A GONE or already visible panel is left untouched.
	 */
	private void PanelAnimationOn(boolean Top, ViewGroup panel){
		if (panel.getVisibility() == View.INVISIBLE) {
			int height = panel.getHeight();
			if (Top) height *= -1;
	        AnimationSet animationSet = new AnimationSet(true);  
	        TranslateAnimation  translateAnimation = new TranslateAnimation(0, 0, height, 0);  	
	        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 1.0f);
	        animationSet.addAnimation(translateAnimation);
	        animationSet.addAnimation(alphaAnimation);
	        animationSet.setDuration(200);
	        animationSet.setInterpolator(new AccelerateInterpolator(1.0f)); 
			panel.startAnimation(animationSet);
			panel.setVisibility(View.VISIBLE);
			panel.requestFocus();
			
		}
	}
	
	/**
	 * Mirror of the slide-in: it moves from 0 to the panel height, acts only on a VISIBLE panel,
	 * and uses a decelerating curve.
	 */
	private void PanelAnimationOff(boolean Top, ViewGroup panel){
		if (panel.getVisibility() == View.VISIBLE) {
			int height = panel.getHeight();
			if (Top) height *= -1;
	        AnimationSet animationSet = new AnimationSet(true);  
	        TranslateAnimation  translateAnimation = new TranslateAnimation(0, 0, 0, height);  
	        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 1.0f);
	        animationSet.addAnimation(translateAnimation);
	        animationSet.addAnimation(alphaAnimation);
	        animationSet.setDuration(200);
	        animationSet.setInterpolator(new DecelerateInterpolator(1.0f)); 
			panel.startAnimation(animationSet);
			panel.setVisibility(View.INVISIBLE);
		}
	}	
	
	public void SetStatusPanelAnim(boolean on)
	{
		ViewGroup Statuspanel = (ViewGroup)(mContext.findViewById(R.id.StatusLayout));
		if (on)
			PanelAnimationOn(false, Statuspanel);
		else
			PanelAnimationOff(false, Statuspanel);
	}
	

	public int GetStatusbarVisibility()
	{
		View Statuspanel = mContext.findViewById(R.id.StatusLayout);
		return Statuspanel.getVisibility();
	}
	
	public void SetRightTitleString(String buttonString)
	{	
	}

	
	/**
	 * Inflates the layout as a child of StatusLayout, so each call adds to what the panel already
	 * holds.
	 */
	public void inflateStatusbar(int statusbarResourceID)
	{
		ViewGroup Statuspanel = (ViewGroup)(mContext.findViewById(R.id.StatusLayout));
		View.inflate(mContext.getBaseContext(), statusbarResourceID, Statuspanel);
	}
	
	public void defaultInitButtons()
	{
		InitSendButton();
	}
	
	private void doReplySingle(final long id, final ArrayList<String> replyNames)
	{
		TwitterItem item = mContext._ListMgr.GetCurrentTweetData();
		if (item == null) return;
		
		String replyName;
		if (replyNames.size() == 0)
			replyName = "@" + item.mScreenname + " ";
		else 
			replyName = replyNames.get(0) + " "; 
		
		final Intent intent = new Intent(mContext, ComposeTweetActivity.class);
		intent.putExtra("COMPOSE_TYPE", CONSTANTS.INPUT_REPLY);
		intent.putExtra("COMPOSE_REPLY_ID", id);
		intent.putExtra("COMPOSE_CONTENT", replyName);
		mContext.startActivityForResult(intent, CONSTANTS.REQUEST_CODE_FOR_COMPOSE);
	}
	
	private void doReplyMulti(final long id, final ArrayList<String> replyNames)
	{
		String replylist = "";
		for(int i=0; i<replyNames.size(); i++)
		{
			replylist += replyNames.get(i) + " ";
		}
		final Intent intent = new Intent(mContext, ComposeTweetActivity.class);
		intent.putExtra("COMPOSE_TYPE", CONSTANTS.INPUT_REPLY);
		intent.putExtra("COMPOSE_REPLY_ID", id);
		intent.putExtra("COMPOSE_CONTENT", replylist);
		mContext.startActivityForResult(intent, CONSTANTS.REQUEST_CODE_FOR_COMPOSE);
	}
	
	public void doNormalReply()
	{
		final AbstractTweet list = mContext._ListMgr.GetCurrentListViewTweet();
		final TwitterItem item = mContext._ListMgr.GetCurrentTweetData();
		if (item == null) return;
		final Matcher matcher = App.pMention.matcher(item.mText);
		String Screenname = item.mScreenname.trim();
		String ATAccount = list.mATAccount;
		final ArrayList<String> replyNames = new ArrayList<String>();
		if (!ATAccount.equalsIgnoreCase("@" + Screenname))
			replyNames.add("@" + Screenname);
		
		while (matcher.find()) {
			String ATwho = matcher.group();
			if (replyNames.indexOf(ATwho) == -1
					&& !ATwho.equalsIgnoreCase(list.mATAccount)) {
				replyNames.add(ATwho);
			}
			
		}
		
		
		// With one name or none there is nothing to choose, so it replies directly; otherwise the
		// dialog offers the first name only or all names.
		if (replyNames.size() <= 1)
		{
			doReplySingle(item.mID, replyNames);
			return;
		}
		else
		{
			new AlertDialog.Builder(mContext)
			.setTitle(R.string.base_replydotdotdot)
		    .setItems(new String[]{mContext.getResources().getString(R.string.base_reply),
		    		mContext.getResources().getString(R.string.base_replyall)},
		    		new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which ==0)
							{
								doReplySingle(item.mID, replyNames);
							}
							else if (which == 1)
							{
								doReplyMulti(item.mID, replyNames);
							}
						}
		    })
		    .show();		
		    return;
		}
	}
	
	/**
	 * In a direct-message list, HomeActivity gets a "D name " prefixed text and the WITH_D type,
	 * while other activities get the bare screen name.
	 */
	public void doReply()
	{
		if (mContext._ListMgr.GetCurrentListViewType() == CONSTANTS.TIMELINE_DIRECT)
		{
			TwitterItem item = mContext._ListMgr.GetCurrentTweetData();
			if (item == null) return;
			final Intent intent = new Intent(mContext, ComposeTweetActivity.class);
			if (mContext instanceof HomeActivity)
			{
				//! DM
				intent.putExtra("COMPOSE_TYPE", CONSTANTS.INPUT_DIRECT_WITH_D);
				intent.putExtra("COMPOSE_CONTENT", String.format("D %s ", item.mScreenname));
			}
			else
			{
				//! DM
				intent.putExtra("COMPOSE_TYPE", CONSTANTS.INPUT_DIRECT_WITHOUT_D);
				intent.putExtra("COMPOSE_CONTENT", item.mScreenname);
			}

			mContext.startActivityForResult(intent, CONSTANTS.REQUEST_CODE_FOR_COMPOSE);
			
		}
		else
			doNormalReply();
	}
	
	/**
	 * Retweets by ID with no compose step. The reply goes to the current list view's handler, and
	 * the progress bar shows until that handler hides it.
	 */
	public void doNativeRT()
	{
		App twitterwalk = (App)mContext.getApplicationContext();

		TwitterItem item = mContext._ListMgr.GetCurrentTweetData();
		if (item == null || twitterwalk._twitter == null) return;
		Handler handler = mContext._ListMgr.GetCurrentListViewHandler();
		twitterwalk._twitter.Post_statuses_retweet(handler, item.mID);
		mContext.setMyProgressBarVisibility(true);
	}
	
	public void doQuoteRT()
	{
		String defaultcontent = "";
		TwitterItem item = mContext._ListMgr.GetCurrentTweetData();
		if (item != null) {
			defaultcontent = String.format(" RT @%s: %s ", item.mScreenname, item.mText);
		}
		
		final Intent intent = new Intent(mContext, ComposeTweetActivity.class);
		intent.putExtra("COMPOSE_TYPE", CONSTANTS.INPUT_QUOTE);
		intent.putExtra("COMPOSE_CONTENT", defaultcontent);
		mContext.startActivityForResult(intent, CONSTANTS.REQUEST_CODE_FOR_COMPOSE);
		
	}

	/**
	 * Trend rows open a search for the quoted query, e.g. foo becomes "foo" in quotes; other rows
	 * open the thread screen with the tweet ID as a string.
	 */
	public void doThread()
	{
		TwitterItem item = mContext._ListMgr.GetCurrentTweetData();
		if (item == null) return;
		
		if (mContext._ListMgr.GetCurrentListViewType() == CONSTANTS.TIMELINE_TRENDS)
		{
			final Intent i = new Intent(mContext, SearchActivity.class);
			String search = String.format("\"%s\"", item.mQuery);
			i.putExtra("search", search);
			mContext.startActivityForResult(i, CONSTANTS.APP_CHAINCLOSE);
		}
		else
		{
			//!use replyid to find out its thread.
			String replyID = String.valueOf(item.mID); 
			final Intent i = new Intent(mContext, ThreadActivity.class);
			i.putExtra("replyid", replyID);
			mContext.startActivityForResult(i, CONSTANTS.APP_CHAINCLOSE);
		}
		
	}

	/**
	 * Layouts without a Send button are skipped.
	 */
	private void InitSendButton()
	{
		Button btnSend = (Button) mContext.findViewById(R.id.Send);
		if (btnSend != null)
			btnSend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BtnSend_Bahavior();
				}
			});
	}
	
	/**
	 * Only a search list reacts, by rerunning its query; on any other list type the button does
	 * nothing.
	 */
	private void BtnSend_Bahavior()
	{
		//!Do different things according to different listviews
		if (mContext._ListMgr.GetCurrentListViewType() == CONSTANTS.TIMELINE_SEARCH)
		{
			SearchTweet tweets = (SearchTweet)mContext._ListMgr.GetCurrentListViewTweet();
			tweets.GetTimeLine();
		}
	}
		
	public void doFavorite()
	{
		App twitterwalk = (App)mContext.getApplicationContext();
		TwitterItem tweet = mContext._ListMgr.GetCurrentTweetData();
		if (tweet == null) return;
		long id = tweet.mID;
		// Toggles the favorite: it creates one when absent, otherwise it calls Post_destory with
		// TIMELINE_FAVORITES. The progress bar is shown in both branches.
		if (tweet.mFavorite == false) {
		    mContext.setMyProgressBarVisibility(true);	
			if (twitterwalk._twitter != null)
				twitterwalk._twitter.Post_favorites_create(mContext._ListMgr.GetCurrentListViewTweet().mHandler, id);
	        
		} else {
		    mContext.setMyProgressBarVisibility(true);
			if (twitterwalk._twitter != null)
				twitterwalk._twitter.Post_destory(mContext._ListMgr.GetCurrentListViewTweet().mHandler, CONSTANTS.TIMELINE_FAVORITES, id);
	        
		}	
	}
	
	/**
	 * Each choice re-reads the current tweet at click time, not when the dialog opened.
	 */
	public void doShare() {

		String[] menu_items = { mContext.getString(R.string.ui_mark), 
				mContext.getString(R.string.ui_share),
				mContext.getString(R.string.ui_copytoclipboard)};
		
		(new AlertDialog.Builder(mContext)).setTitle(R.string.ui_sharecontent).setItems(menu_items, 	
				new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						App twitterwalk = (App)mContext.getApplication();
						TwitterItem item = mContext._ListMgr.GetCurrentTweetData();
						if (item == null) return;
						
						ContentValues cv = new ContentValues();
						int read = item.mRead;
						// MARKUNREAD becomes READ and any other state becomes MARKUNREAD; ReQuery
						// then reloads the list so the new state shows.
						if (read == CONSTANTS.READ_STATE_MARKUNREAD) {
							cv.put("read", CONSTANTS.READ_STATE_READ);
						}
						else
						{
							cv.put("read", CONSTANTS.READ_STATE_MARKUNREAD);
						}
						
				        //Toggle Mark
						twitterwalk._DBHelper.updatetweet(item.mID,  cv);				
						mContext._ListMgr.ReQuery();
					} 
					else if (which == 1){
						TwitterItem item = mContext._ListMgr.GetCurrentTweetData();
						if (item == null) return;
						//! Share
						try {
							Intent sharingIntent = new Intent();
							sharingIntent.setAction(android.content.Intent.ACTION_SEND);
							sharingIntent.setType("text/plain");
							sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, item.mText);
							mContext.startActivity(Intent.createChooser(sharingIntent, 
									mContext.getString(R.string.ui_sharecontent)));
						}
						catch (Exception e) {
							Toast.makeText(mContext, R.string.ui_connotlaunch, 
									Toast.LENGTH_SHORT).show();
						}
						
					}
					else
					{ 
						//! Copy to Clipboard
						  TwitterItem item = mContext._ListMgr.GetCurrentTweetData();
						  if (item == null) return;
						  // Uses the text-only android.text.ClipboardManager, which takes plain
						  // text via setText.
						  ClipboardManager myClipboard = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
						  myClipboard.setText(item.mText);
					}
				}	
		  }
		).show();
	}
}
