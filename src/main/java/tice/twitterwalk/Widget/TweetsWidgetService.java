package tice.twitterwalk.Widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.net.URI;
import java.net.URISyntaxException;

import tice.twitterwalk.App;
import tice.twitterwalk.DB.DbAdapter;
import tice.twitterwalk.Utils.CONSTANTS;
import tice.twitterwalk.Utils.TweetsData;
import tice.twitterwalk.Utils.TwitterAPI;
import tice.twitterwalk.Utils.TwitterItem;

public class TweetsWidgetService extends Service {
	private TwitterAPI mTwitter = null;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Each start gets its own task and reply handler holding its widget id, so a later start
		// cannot replace the id before an earlier update finishes.
		int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
		mPending++;
		//非同期にアップデートルーチンを走らせる
		Thread thr = new Thread(null,createTask(appWidgetId, createProcessHandler(appWidgetId)),"Tweetswidget_Service");
		// The timeline fetch runs off the main thread; its result comes back through the handler
		// from createProcessHandler.
		thr.start();
		super.onStart(intent, startId);
	}
	
	@Override
	public void onDestroy() {
	}
	
	/** Starts whose reply has not come yet; the service stops when the last one has. */
	private int mPending;

	Runnable createTask(final int appWidgetId, final Handler processHandler) {
		return new Runnable(){
		public void run(){
			//プリファレンスから更新するTLの種類を読み出す
			SharedPreferences pref = TweetsWidgetService.this.getSharedPreferences("TweetsWidgetPrefs", Context.MODE_PRIVATE);
			// The key is per widget id; -1 means no timeline type is saved for this widget, so
			// nothing is fetched.
			int type = pref.getInt(String.format("UpdateType-%d", appWidgetId), -1);
			//更新
			if(type != -1){
				InitTwitterClient(TweetsWidgetService.this);
				mTwitter.Get_timeline_single(processHandler, type);
			}
		}
		};
	}

	/**
	 * 各タイムラインの取得用コールバックハンドラ
	 */
	private Handler createProcessHandler(final int appWidgetId) {
		return new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each pair of message codes maps to one stored timeline type (0, 1 or 2); any other
			// code still refreshes the widget and counts as this start's reply.
			switch(msg.what){
			case 3:
			case 5:
				UpdateListView(msg.getData(),CONSTANTS.TIMELINE_HOME);
				break;
			case 6:
			case 8:
				UpdateListView(msg.getData(),CONSTANTS.TIMELINE_MENTION);
				break;
			case 9:
			case 11:
				UpdateListView(msg.getData(),CONSTANTS.TIMELINE_DIRECT);
				break;
			}		
			//ウィジェットのアップデートを依頼
			TweetsWidgetProvider.updateAppwidgets(TweetsWidgetService.this, appWidgetId);
			if (--mPending == 0)
				TweetsWidgetService.this.stopSelf();
		}

		};
	}
	/**
	 * 履歴の取得処理
	 * @param b
	 * @param type
	 */
	private void UpdateListView(Bundle b,int type){
		if(b == null)return;
		if(b.isEmpty())return;
		final TweetsData tweets = (TweetsData) b.getSerializable("value");		
		App app = (App)getApplicationContext();
		if(tweets != null){
			// Null items count as an empty list.
			int count = (tweets.items == null) ? 0 : tweets.items.size();
			DbAdapter DBHelper = new DbAdapter(this);
			DBHelper.open();
			//ＤＢ登録が無いものだけ追加
			for(int i=0;i<count;i++){
				TwitterItem item = tweets.Get(i);
				// The check on account, type and id keeps repeated refreshes from storing the same
				// tweet twice.
				if(!DBHelper.FindTweet(app._Username,type,item.mID)){
					item.mType = type;
					item.mAccount = app._Username;
					DBHelper.createtweet(type, item);
				}
			}
			DBHelper.close();
		}
	}
	

	/**
	 * APIライブラリを初期化する
	 * @param context
	 */
	private void InitTwitterClient(Context context){
		// The client is built only once per service instance.
		if( mTwitter == null ){
			
			App app = (App)context.getApplicationContext();
			//TwitterClient用のAPI初期化
			String baseURL;
			String baseSearchURL;
			int portnum;
			if(app._Https){
				//https
				baseURL = app.normalizeURL( app._Baseapi );
				baseSearchURL = app.normalizeURL( app._BaseSearchapi );
				portnum = CONSTANTS.PORTSSL;
			}else{
				//http
				baseURL = app.normalizeURL( app._Baseapi );
				baseSearchURL = app.normalizeURL( app._BaseSearchapi );
				portnum = CONSTANTS.PORT;
			}
			
			String host = "";
			try {
				host = new URI(baseURL).getHost();
			} catch (URISyntaxException e) {
			}
			// As App.InitTwitterAPI: a bad address still gets a client, whose request then fails
			// and answers the handler.
			mTwitter = new TwitterAPI(context,host,portnum,baseURL,baseSearchURL);

		}
	}
	
	
}
