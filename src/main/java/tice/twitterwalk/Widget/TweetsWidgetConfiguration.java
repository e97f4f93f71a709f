package tice.twitterwalk.Widget;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import tice.twitterwalk.R;
import tice.twitterwalk.Utils.CONSTANTS;

public class TweetsWidgetConfiguration extends Activity {

	public static final String PREFS_NAME = "TweetsWidgetPrefs";
	/**
	 * Keys are per widget id, e.g. "UpdateRate-42". TweetsWidgetProvider reads and removes them
	 * through these same patterns.
	 */
	public static final String PREFS_UPDATE_RATE_FIELD_PATTERN = "UpdateRate-%d";
	public static final String PREFS_UPDATE_TYPE_FIELD_PATTERN = "UpdateType-%d";

    private static final String[] mTypeStrings = {
    		"Home", 
    		"Mention", 
    		"Direct"};
    /**
     * Index-aligned with mTypeStrings. The values are the type codes the provider switches on and
     * passes to fetchAll.
     */
    private static final int[] mTypeValues = {
    		CONSTANTS.TIMELINE_HOME, 
    		CONSTANTS.TIMELINE_MENTION, 
    		CONSTANTS.TIMELINE_DIRECT};
    private static final String[] mRateStrings = {
		"1 minute", 
		"2 minutes", 
		"5 minutes", 
		"15 minutes", 
		"30 minutes", 
		"1 hour", 
		"2 hours", 
		"3 hours", 
		"6 hours", 
		"12 hours", 
		"1 day"};
    /**
     * Milliseconds, index-aligned with mRateStrings. The largest, 86,400,000, fits in an int.
     */
    private static final int[] mRateValues = {
		60000, 
		60000 * 2, 
		60000 * 5, 
		60000 * 15, 
		60000 * 30, 
		60000 * 60, 
		60000 * 60 * 2, 
		60000 * 60 * 3, 
		60000 * 60 * 6, 
		60000 * 60 * 12, 
		60000 * 60 * 24};
	
	private int appWidgetId = 0;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Find the appWidgetId of the widget we are configuring
        Intent launchIntent = getIntent();
        Bundle extras = launchIntent.getExtras();
        // RESULT_CANCELED is set up front, so leaving without saving makes the host discard the
        // new widget.
        if (extras != null) {
        	appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        	Intent cancelResultValue = new Intent();
        	cancelResultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        	setResult(RESULT_CANCELED, cancelResultValue);
        } else {
        	// finish() returns, so the layout below is still set up.
        	finish();
        }

        // Apply widget configuration layout
        setContentView(R.layout.widget_configuration);

        // Initialize update type spinner
        final Spinner typeSpinner = (Spinner) findViewById(R.id.configure_spinner_type);
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mTypeStrings);  // Create an ArrayAdapter using the string array and a default spinner layout
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // Specify the layout to use when the list of choices appears
        // Apply the adapter to the spinner
        typeSpinner.setAdapter(typeAdapter);
        
        // Initialize update rate spinner
        final Spinner rateSpinner = (Spinner) findViewById(R.id.configure_spinner_rate);
        ArrayAdapter<String> rateAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mRateStrings);  // Create an ArrayAdapter using the string array and a default spinner layout
        rateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // Specify the layout to use when the list of choices appears
        // Apply the adapter to the spinner
        rateSpinner.setAdapter(rateAdapter);
        
        // Initialize default value
        final SharedPreferences config = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        typeSpinner.setSelection(0);
        // Index 10 is "1 day". Keep it in range if mRateStrings changes length.
        rateSpinner.setSelection(10);
        
        // Bind the action for the save button.
        Button saveButton = (Button) findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int updateType = mTypeValues[typeSpinner.getSelectedItemPosition()];
                int updateRate = mRateValues[rateSpinner.getSelectedItemPosition()];
                SharedPreferences.Editor configEditor = config.edit();
                // Settings are written even when appWidgetId is invalid. Only the result and the
                // alarm depend on a valid id.
                configEditor.putInt(String.format(PREFS_UPDATE_RATE_FIELD_PATTERN, appWidgetId), updateRate);
                configEditor.putInt(String.format(PREFS_UPDATE_TYPE_FIELD_PATTERN, appWidgetId), updateType);
                configEditor.commit();

                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    Intent resultValue = new Intent();
                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    setResult(RESULT_OK, resultValue);
                    Intent widgetUpdate = new Intent(getApplicationContext(), TweetsWidgetService.class);
                    // The per-widget data Uri keeps each widget's PendingIntent distinct. With
                    // request code 0, extras alone would not.
                    widgetUpdate.setData(Uri.withAppendedPath(
                            Uri.parse(TweetsWidgetProvider.URI_SCHEME + "://widget/id/"), String
                                    .valueOf(appWidgetId)));
                    widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    // An equal PendingIntent replaces the alarm scheduled earlier for this widget
                    // rather than adding a second one.
                    PendingIntent newPending = PendingIntent.getService(getApplicationContext(),
                            0 /* no requestCode */, widgetUpdate,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager alarms = (AlarmManager) getApplicationContext()
                            .getSystemService(Context.ALARM_SERVICE);
                    // RTC_WAKEUP wakes the device. The alarm then repeats every updateRate ms.
                    alarms.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 100, //This will do the first one 100 ms from now, then the repeats
                    		updateRate,
                            newPending);
                }
                finish();
            }
        });
    }

}
