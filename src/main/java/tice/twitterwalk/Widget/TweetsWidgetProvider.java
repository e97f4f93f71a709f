/*
 * Home screen widget that shows the newest stored tweet of a chosen timeline and keeps a repeating
 * update alarm for each widget. The configuration activity stores an update rate and type under
 * preference keys formatted with the widget id. On a system update broadcast, onReceive re-arms a
 * repeating alarm that starts TweetsWidgetService, then lets the base class call onUpdate, which
 * draws each widget through updateAppWidget. onDeleted cancels that alarm and removes both keys.
 * updateAppwidgets schedules a one-shot update broadcast 500 ms ahead, and mProcessHandler
 * triggers it for the widget recorded in the static mContext and mAppWidgetId.
 */
package tice.twitterwalk.Widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import tice.twitterwalk.Activities.HomeActivity;
import tice.twitterwalk.App;
import tice.twitterwalk.DB.DBTweetsHelper;
import tice.twitterwalk.R;
import tice.twitterwalk.Utils.CONSTANTS;
import tice.twitterwalk.Utils.Utils;

public class TweetsWidgetProvider extends AppWidgetProvider {

	public static final String URI_SCHEME = "twigee_widget";
	
	/**
	 * Both fields are static and set by updateAppWidget only when a tweet row is found. The
	 * handler therefore refreshes whichever widget last drew a tweet.
	 */
	static Context mContext;
	static int mAppWidgetId = 0;
		
    /**
     * The no-argument Handler binds to the looper of the thread that first loads this class. Only
     * message code 33 is acted on; other codes are ignored.
     */
    private static final Handler mProcessHandler = new Handler() {
    	  // Create handleMessage function
    	  public void handleMessage(Message msg) {
    		  switch (msg.what){
    		  case 33:
    			  TweetsWidgetProvider.updateAppwidgets(mContext, mAppWidgetId); 
    			  break;
    		  }
    	   }
    };

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        // Only redraws each widget; alarm scheduling happens in onReceive.
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
    
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            // Built with the same component and data Uri as the configuration activity's intent,
            // so the cancel below matches that alarm.
            Intent widgetUpdate = new Intent(context, TweetsWidgetService.class);
            widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            widgetUpdate.setData(Uri.withAppendedPath(
                    Uri.parse(TweetsWidgetProvider.URI_SCHEME + "://widget/id/"), String
                            .valueOf(appWidgetIds[i])));
            PendingIntent newPending = PendingIntent.getService(context, 0 /* no requestCode */,
                    widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The cancel matches only a PendingIntent equal in kind, component and data Uri (the
            // repeating service alarm the configuration set); extras are ignored.
            alarms.cancel(newPending);
            
	        // Removing both keys means a later update broadcast reads rate -1 for this id and
	        // schedules nothing.
	        SharedPreferences config = context.getSharedPreferences(TweetsWidgetConfiguration.PREFS_NAME, Context.MODE_PRIVATE);
	        SharedPreferences.Editor configEditor = config.edit();
	        configEditor.remove(String.format(TweetsWidgetConfiguration.PREFS_UPDATE_RATE_FIELD_PATTERN, appWidgetIds[i]));
	        configEditor.remove(String.format(TweetsWidgetConfiguration.PREFS_UPDATE_TYPE_FIELD_PATTERN, appWidgetIds[i]));
	        configEditor.commit();
        }
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            // Deletion is handled here without calling super, so onDeleted runs once for the id.
            final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                this.onDeleted(context, new int[] {
                    appWidgetId
                });
            }
        } else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            // This section makes sure that the service is restarted by the
            // alarm manager. Since we do not need to restart the service if we
            // are updating due to our own alarm, we check to make sure that
            // the intent does not carry our widget URI scheme
            if (!URI_SCHEME.equals(intent.getScheme())) {
                // A missing or empty bundle returns before super.onReceive, so onUpdate is not
                // called for that broadcast.
                final Bundle bundle = intent.getExtras();
                if (bundle == null || bundle.isEmpty()) {
                    return;
                }
                // Ids never configured have no stored rate and get no alarm. Because the
                // PendingIntent matches the earlier one by component and data, setRepeating
                // replaces any existing alarm for that widget instead of adding a second one.
                final int[] appWidgetIds = bundle.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                if (appWidgetIds != null) {
                    for (int appWidgetId : appWidgetIds) {
                        SharedPreferences config = context.getSharedPreferences(
                        		TweetsWidgetConfiguration.PREFS_NAME, Context.MODE_PRIVATE);
                    	
                        // Get update rate in preferences
                        final int updateRate = config.getInt(String.format(
                        		TweetsWidgetConfiguration.PREFS_UPDATE_RATE_FIELD_PATTERN, appWidgetId), -1);
                        
                        // Schedule the update intent by update rate
                        if (updateRate != -1) {
                            Intent widgetUpdate = new Intent(context, TweetsWidgetService.class);
                            widgetUpdate.setData(Uri.withAppendedPath(
                                    Uri.parse(URI_SCHEME + "://widget/id/"), String
                                            .valueOf(appWidgetId)));
                            widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                            PendingIntent newPending = PendingIntent.getService(context, 0 /* no requestCode */,
                                    widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT);
                            AlarmManager alarms = (AlarmManager) context
                                    .getSystemService(Context.ALARM_SERVICE);
                            alarms.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 100, //This will do the first one 100 ms from now, then the repeats
                            		updateRate,
                                    newPending);
                        }                     
                    }
                }
            }
            // The base class hands the ids to onUpdate, which redraws them. This covers both
            // system broadcasts and the own-scheme broadcasts from updateAppwidgets, which skip
            // the rescheduling above.
            super.onReceive(context, intent);
        } else {
            super.onReceive(context, intent);
        }
    }

    public static void updateAllAppwidgets(Context context) {
        // Schedule an update for every widget of this provider
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Ids of every placed widget of this provider; each gets its own one-shot broadcast.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, TweetsWidgetProvider.class));
        for (int appWidgetId : appWidgetIds){
            updateAppwidgets(context, appWidgetId);
        }
    }
    
    /**
     * Invalid ids are ignored. The broadcast carries this provider's scheme, so onReceive skips
     * rescheduling and only redraws. A second call for the same id before delivery replaces the
     * pending alarm, because the PendingIntent matches.
     */
    public static void updateAppwidgets(Context context, int appWidgetId) {
        // Broadcast an update for this widget shortly via the alarm manager
    	if(appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID){
    		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
    		// Addressed to this receiver: an implicit broadcast does not reach a manifest receiver.
    		intent.setClass(context, TweetsWidgetProvider.class);
    		intent.setData(Uri.withAppendedPath(
    				Uri.parse(TweetsWidgetProvider.URI_SCHEME + "://widget/id/"), String
    				.valueOf(appWidgetId)));
    		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
    		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0/* no requestCode */, 
    				intent, PendingIntent.FLAG_UPDATE_CURRENT);
    		// ELAPSED_REALTIME does not wake the device; if the device is asleep, delivery waits
    		// until it wakes.
    		alarms.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 500, pendingIntent);
    	}
    }

    /**
     * Nothing is drawn or pushed when no type is stored for the id (-1). A stored type outside the
     * three constants leaves typename as "".
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_small);
        App app = (App)context.getApplicationContext();
        String typename = "";
        
        SharedPreferences config = context.getSharedPreferences(
                TweetsWidgetConfiguration.PREFS_NAME, Context.MODE_PRIVATE);
            	
        // Get update type in preferences
        final int type = config.getInt(String.format(
        		TweetsWidgetConfiguration.PREFS_UPDATE_TYPE_FIELD_PATTERN, appWidgetId), -1);
        if(type != -1){
	        switch (type) {
		    	case CONSTANTS.TIMELINE_HOME:
		    		// Home tweets
		    		typename = "Home";
		    		break;
		    	case CONSTANTS.TIMELINE_MENTION:
		    		// Mention Tweets
		    		typename = "Mention";
		    		break;
		    	case CONSTANTS.TIMELINE_DIRECT:
		    		// Direct Tweets
		    		typename = "Direct";
		    		break;
	        }
	        
	        // Only the cursor's first row is read, using the "time DESC" ordering and the 1 passed
	        // here.
	        Cursor cursor = app._DBHelper.fetchAll(app._Username, type, null, "time DESC", 1, null);
			try {
			    // With no row, the loading view is shown, the icon and retweet marker are hidden,
			    // and no click intent is attached.
			    if (!cursor.moveToFirst()) {
					// Show loading icon
					views.setViewVisibility(R.id.retweetindicate, View.GONE);
					views.setViewVisibility(R.id.icon_left, View.GONE);
					views.setViewVisibility(R.id.loading, View.VISIBLE);
			    }
			    else{
			    	// Records this widget for mProcessHandler, whose message 33 redraws it.
			    	mContext = context;
			    	mAppWidgetId = appWidgetId;
			    	String screenname = cursor.getString(DBTweetsHelper.COL_SCREENNAME);
			    	String text = cursor.getString(DBTweetsHelper.COL_TEXT);
			    	long time = cursor.getLong(DBTweetsHelper.COL_TIME);
			    	String imageurl = cursor.getString(DBTweetsHelper.COL_ICONURL);
			    	boolean retweet = cursor.getInt(DBTweetsHelper.COL_RETWEET) == 0 ? false : true;
	
					// mProcessHandler is passed to LoadIcon. When bm is null, icon_left keeps
					// whatever image it already had.
					Bitmap bm = app._twitter.LoadIcon(mProcessHandler, screenname, imageurl);
				   	views.setTextColor(R.id.title, 0xFFDFDFDF);
				   	views.setTextColor(R.id.text, 0xFFBEBEBE);
			    	views.setTextViewText(R.id.title, 
			    			typename + " - " + 
			    			screenname + " | " + 
			    			Utils.CreateTime(time));
			    	views.setTextViewText(R.id.text, text);
			    	if(bm != null)
			    		views.setImageViewBitmap(R.id.icon_left, bm);
			    	
			    	// Show general icon
					views.setViewVisibility(R.id.loading, View.GONE);
					// The retweet marker is reset to GONE first and shown only when the retweet
					// column is nonzero.
					views.setViewVisibility(R.id.retweetindicate, View.GONE);
					views.setViewVisibility(R.id.icon_left, View.VISIBLE);
					if(retweet)
						views.setViewVisibility(R.id.retweetindicate, View.VISIBLE);

				    // Create an Intent to launch
					Intent intent = new Intent();
					// The "nextlaunch" extra carries the timeline type to HomeActivity. The
					// per-widget data Uri stops FLAG_UPDATE_CURRENT from overwriting one widget's
					// extra with another's.
					intent.putExtra("nextlaunch", type);
					intent.setData(Uri.withAppendedPath(
							Uri.parse(TweetsWidgetProvider.URI_SCHEME + "://widget/id/"), String
							.valueOf(appWidgetId)));	// Make the intent uniqueue, so that the extra data can be bundled
					intent.setClassName(context, HomeActivity.class.getName());
					PendingIntent pendingintent = PendingIntent.getActivity(context, 0/* no requestCode */, 
							intent, PendingIntent.FLAG_UPDATE_CURRENT);
					
					// Set the root view to send Intent.
					views.setOnClickPendingIntent(R.id.itemline, pendingintent);
			    }
			} finally {
			    // The cursor is closed in finally, even if reading a column throws.
			    cursor.close();
			}
			
			try{
				// Any exception while pushing the views is caught and dropped, so the onUpdate
				// loop continues with the remaining ids.
				appWidgetManager.updateAppWidget(appWidgetId, views);
			}
			catch(Exception ex){
				
			}
        }
    }
}
