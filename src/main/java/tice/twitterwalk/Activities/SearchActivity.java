/*
 * Shows search results in a single list on top of BaseActivity. onCreate adds a list for a
 * SearchTweet, sets up the search status bar, and takes the query either from a VIEW intent's data
 * URI or from the "search" extra. With a non-empty query it fills the search box and fetches
 * results at once; otherwise it only starts the status panel animation. Refresh reloads the
 * current list unless a load is already running.
 */
package tice.twitterwalk.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.actionbarsherlock.view.MenuItem;

import tice.twitterwalk.App;
import tice.twitterwalk.List.ContactListAdapter;
import tice.twitterwalk.R;
import tice.twitterwalk.Tweets.AbstractTweet;
import tice.twitterwalk.Tweets.SearchTweet;
import tice.twitterwalk.UI.MyEditText;
import tice.twitterwalk.Utils.AtTokenizer;

public class SearchActivity extends BaseActivity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App app = (App) getApplicationContext();
        // Built from the app's stored username, password and tweet count.
        SearchTweet stw = new SearchTweet(1, 0,  this, app._Username, app._Password, app._Tweetscount);
        AddListView(stw, 0, true /*AddFooter*/, false/*showColors*/);
        
        InitButtons();
      
        // The footer starts hidden.
        _ListMgr.SetCurrentFooterViewVisibility(View.GONE);
        //set query
        Intent intent = getIntent();
        String action = intent.getAction();
        if ( Intent.ACTION_VIEW.equals(action))
        {
	    		Uri uri = intent.getData();
	    		// Keeps the URI text after its first 16 characters; a shorter URI string would
	    		// make substring throw.
	    		stw.mQuery = uri.toString().substring(16);
        }
        else
        {
        	stw.mQuery = getIntent().getStringExtra("search");
        }
        // A null or empty query triggers no fetch.
        if ((stw.mQuery !=null ) && (stw.mQuery.length() !=0) )
        {
            setMyProgressBarVisibility(true);
            MyEditText tv = (MyEditText) findViewById(R.id.search_content);
            tv.setText(stw.mQuery);
        	stw.GetTimeLine();
        }
        else
        {
	       	_UIMgr.SetStatusPanelAnim(true);
        }
    }
	@Override
	public void setWindowFeature()
	{
		super.setWindowFeature();
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	}
	@Override
	public void initActionBar()
	{
        super.initActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = true;
	
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            // Respond to the action bar's Up/Home button
	            onBackPressed();
	            break;
	        default:
	        	result = super.onOptionsItemSelected(item);
	    }
	
	    return result;
	}
	protected void InitButtons()
	{

		_UIMgr.inflateStatusbar(R.layout.search_statusbar);
		// Set Button EventListener
		App app = (App) getApplicationContext();
        MyEditText view = (MyEditText )findViewById(R.id.search_content);
        // The search box completes text from a ContactListAdapter over the app's DB helper, split
        // into tokens by AtTokenizer.
        ContactListAdapter adapter = new ContactListAdapter(this, app._DBHelper);
        view.setAdapter(adapter);
        view.setTokenizer(new AtTokenizer());
        _UIMgr.defaultInitButtons();

	}

	
	@Override 
	public void Refresh()
	{
		// avoid to load twice at the same time
	    if ( !_ListMgr.GetCurrentListViewLoadingStatus())
	    {
            setMyProgressBarVisibility(true);
       		_ListMgr.SetCurrentListViewLoadingStatus(true);
       		AbstractTweet st = _ListMgr.GetCurrentListViewTweet();
       		st.GetTimeLine();
	    }
	}
}
