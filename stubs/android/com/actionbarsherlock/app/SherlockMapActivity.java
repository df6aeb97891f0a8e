/*
 * Stand-in for ActionBarSherlock's maps plugin (not served by any registry): a MapActivity whose
 * action bar and menus come through ActionBarSherlock, as in its other activities.
 */
package com.actionbarsherlock.app;

import android.os.Bundle;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.maps.MapActivity;

/**
 * Unlike ActionBarSherlock's own SherlockMapActivity, this stub does not forward stop, destroy,
 * configuration or title changes to the ActionBarSherlock it wraps.
 */
public abstract class SherlockMapActivity extends MapActivity implements ActionBarSherlock.OnCreateOptionsMenuListener,
		ActionBarSherlock.OnOptionsItemSelectedListener {

	private ActionBarSherlock sherlock;

	protected final ActionBarSherlock getSherlock() {
		if (sherlock == null) {
			sherlock = ActionBarSherlock.wrap(this, ActionBarSherlock.FLAG_DELEGATE);
		}
		return sherlock;
	}

	public ActionBar getSupportActionBar() {
		return getSherlock().getActionBar();
	}

	@Override
	public void setContentView(int layoutResId) {
		getSherlock().setContentView(layoutResId);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		getSherlock().dispatchPostCreate(savedInstanceState);
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public final boolean onCreateOptionsMenu(android.view.Menu menu) {
		return getSherlock().dispatchCreateOptionsMenu(menu);
	}

	@Override
	public final boolean onPrepareOptionsMenu(android.view.Menu menu) {
		return getSherlock().dispatchPrepareOptionsMenu(menu);
	}

	@Override
	public final boolean onOptionsItemSelected(android.view.MenuItem item) {
		return getSherlock().dispatchOptionsItemSelected(item);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}
}
