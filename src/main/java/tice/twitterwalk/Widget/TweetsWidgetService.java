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
import tice.twitterwalk.Utils.TweetsData;
import tice.twitterwalk.Utils.TwitterAPI;
import tice.twitterwalk.Utils.TwitterItem;

public class TweetsWidgetService extends Service {
	private TwitterAPI mTwitter = null;
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// mAppWidgetId is one field that mTask and the handler read later, so a later start
		// replaces the id before an earlier update finishes.
		mAppWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
		//非同期にアップデートルーチンを走らせる
		Thread thr = new Thread(null,mTask,"Tweetswidget_Service");
		// The timeline fetch runs off the main thread; its result comes back through
		// mProcessHandler.
		thr.start();
		super.onStart(intent, startId);
	}
	
	@Override
	public void onDestroy() {
	}
	
	Runnable mTask = new Runnable(){
		public void run(){
			//プリファレンスから更新するTLの種類を読み出す
			SharedPreferences pref = TweetsWidgetService.this.getSharedPreferences("TweetsWidgetPrefs", 0);
			// The key is per widget id; -1 means no timeline type is saved for this widget, so
			// nothing is fetched.
			int type = pref.getInt(String.format("UpdateType-%d", mAppWidgetId), -1);
			//更新
			if(type != -1){
				InitTwitterClient(TweetsWidgetService.this);
				mTwitter.Get_timeline_single(mProcessHandler, type);
			}
		}
	};
	
	private int mAppWidgetId;	

	/**
	 * 各タイムラインの取得用コールバックハンドラ
	 */
	private final Handler mProcessHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each pair of message codes maps to one stored timeline type (0, 1 or 2); any other
			// code still refreshes the widget and stops the service.
			switch(msg.what){
			case 3:
			case 5:
				UpdateListView(msg.getData(),0);
				break;
			case 6:
			case 8:
				UpdateListView(msg.getData(),1);
				break;
			case 9:
			case 11:
				UpdateListView(msg.getData(),2);
				break;
			}		
			//ウィジェットのアップデートを依頼
			TweetsWidgetProvider.updateAppwidgets(TweetsWidgetService.this, mAppWidgetId);
			TweetsWidgetService.this.stopSelf();
		}

	};	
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
				boolean result = DBHelper.FindTweet(app._Username,type,item.mID);
				if(!result){
					item.mType = type;
					item.mAccount = app._Username;
					DBHelper.createtweet(type, item);
				}
			}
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
				portnum = 443;
			}else{
				//http
				baseURL = app.normalizeURL( app._Baseapi );
				baseSearchURL = app.normalizeURL( app._BaseSearchapi );
				portnum = 80;
			}
			
			URI url2;
			try {
				url2 = new URI(baseURL);
				mTwitter = new TwitterAPI(context,url2.getHost(),portnum,baseURL,baseSearchURL);
			} catch (URISyntaxException e) {
			}

		}
	}
	
	
}
