package tice.twitterwalk.Activities;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import tice.twitterwalk.App;
import tice.twitterwalk.R;

/**
 * The settings screen (res/xml/setting.xml). Every change is written to the default
 * SharedPreferences; App.LoadSettings reads them back when an activity resumes afterwards.
 */
public class Setting extends SherlockPreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		((App) getApplicationContext())._ReloadSettings = true;
	}

	@Override
	protected void onPause() {
		// Settings may have changed: the next BaseActivity.onResume reloads them.
		((App) getApplicationContext())._ReloadSettings = true;
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
