package com.actionbarsherlock.app;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.view.MenuInflater;
import com.google.android.maps.MapActivity;

/**
 * Stand-in for ActionBarSherlock's maps plug-in class SherlockMapActivity (plugin-maps, not served on
 * a registry for 4.4.0). It is SherlockActivity's delegate wiring on the MapActivity stand-in: the
 * ABS delegate (ActionBarSherlock from the 4.4.0 AAR) gets the lifecycle, content view, window
 * features, progress and menu calls, and calls back the ABS Menu/MenuItem overloads.
 * Only the members TweetDetailActivity and the delegate use.
 */
public abstract class SherlockMapActivity extends MapActivity
		implements ActionBarSherlock.OnCreatePanelMenuListener, ActionBarSherlock.OnPreparePanelListener,
		ActionBarSherlock.OnMenuItemSelectedListener {

	private ActionBarSherlock mSherlock;

	protected final ActionBarSherlock getSherlock() {
		if (mSherlock == null) {
			mSherlock = ActionBarSherlock.wrap(this, ActionBarSherlock.FLAG_DELEGATE);
		}
		return mSherlock;
	}

	// -------- Action bar and progress --------

	public ActionBar getSupportActionBar() {
		return getSherlock().getActionBar();
	}

	public void setSupportProgressBarIndeterminateVisibility(boolean visible) {
		getSherlock().setProgressBarIndeterminateVisibility(visible);
	}

	// -------- Lifecycle --------

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getSherlock().dispatchConfigurationChanged(newConfig);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		getSherlock().dispatchPostResume();
	}

	@Override
	protected void onPause() {
		getSherlock().dispatchPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		getSherlock().dispatchStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		getSherlock().dispatchDestroy();
		super.onDestroy();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		getSherlock().dispatchPostCreate(savedInstanceState);
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		getSherlock().dispatchTitleChanged(title, color);
		super.onTitleChanged(title, color);
	}

	@Override
	public final boolean onMenuOpened(int featureId, Menu menu) {
		if (getSherlock().dispatchMenuOpened(featureId, menu)) {
			return true;
		}
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public void onPanelClosed(int featureId, Menu menu) {
		getSherlock().dispatchPanelClosed(featureId, menu);
		super.onPanelClosed(featureId, menu);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (getSherlock().dispatchKeyEvent(event)) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	// -------- Menus: the platform calls go to the delegate, which calls back the ABS overloads --------

	public MenuInflater getSupportMenuInflater() {
		return getSherlock().getMenuInflater();
	}

	@Override
	public void invalidateOptionsMenu() {
		getSherlock().dispatchInvalidateOptionsMenu();
	}

	public void supportInvalidateOptionsMenu() {
		invalidateOptionsMenu();
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		return getSherlock().dispatchCreateOptionsMenu(menu);
	}

	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {
		return getSherlock().dispatchPrepareOptionsMenu(menu);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		return getSherlock().dispatchOptionsItemSelected(item);
	}

	/**
	 * Only the options panel is forwarded; any other panel reports that no menu was created.
	 */
	@Override
	public boolean onCreatePanelMenu(int featureId, com.actionbarsherlock.view.Menu menu) {
		if (featureId == Window.FEATURE_OPTIONS_PANEL) {
			return onCreateOptionsMenu(menu);
		}
		return false;
	}

	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		return true;
	}

	@Override
	public boolean onPreparePanel(int featureId, View view, com.actionbarsherlock.view.Menu menu) {
		if (featureId == Window.FEATURE_OPTIONS_PANEL) {
			return onPrepareOptionsMenu(menu);
		}
		return false;
	}

	public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, com.actionbarsherlock.view.MenuItem item) {
		if (featureId == Window.FEATURE_OPTIONS_PANEL) {
			return onOptionsItemSelected(item);
		}
		return false;
	}

	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		return false;
	}

	// -------- Content and window features --------

	@Override
	public void setContentView(int layoutResId) {
		getSherlock().setContentView(layoutResId);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		getSherlock().setContentView(view, params);
	}

	@Override
	public void setContentView(View view) {
		getSherlock().setContentView(view);
	}

	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params) {
		getSherlock().addContentView(view, params);
	}

	/**
	 * Takes a long so that an int argument still binds to the platform's requestWindowFeature(int);
	 * the delegate takes an int feature id.
	 */
	public void requestWindowFeature(long featureId) {
		getSherlock().requestFeature((int) featureId);
	}
}
