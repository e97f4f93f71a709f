/*
 * Shows the about screen: fills the version view from the package manager and the thanks text, and
 * turns mention matches into app links. The action bar's home button behaves like Back.
 */
package tice.twitterwalk.Activities;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import tice.twitterwalk.App;
import tice.twitterwalk.R;

public class AboutActivity extends SherlockActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView version = (TextView) findViewById(R.id.version);
        version.setText(getVersionName());
        
        TextView thanks = (TextView) findViewById(R.id.thanks);
        thanks.setText(getText(R.string.thanks));
    	Linkify.addLinks(thanks, App.pMention, "twigee_user://");
    }

    
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
			case android.R.id.home:
				// Returning true consumes the home selection, so the superclass never handles it.
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
    }

    /**
     * Returns null if the package lookup fails, which leaves the version view showing no text.
     */
    private String getVersionName() {
        String versionName = null;

        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return versionName;
    }
}
