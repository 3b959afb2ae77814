package com.fennenix.colinde.craciun;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the radio screens: sets their content, installs the toolbar as the action bar, and
 * takes Up to the parent screen named in getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/** Called once the toolbar's colours are known; -1 stands for "no colour". */
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
	}

	/** Hook for ads that load after the screen is up. */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout has to be in place before the toolbar is looked up in it.
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			// A layout without a toolbar keeps the theme's action bar, which may be null below.
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && isParentReachable()) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/** The controls take the toolbar's background colour once the screen has built them. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// A theme without colorPrimary yields -1, the "no colour" value; the text colour is always
		// -1.
		TypedArray values = obtainStyledAttributes(new int[]{R.attr.colorPrimary});
		int color = values.getColor(0, -1);
		// The TypedArray is recycled once the one value has been read from it.
		values.recycle();
		onToolbarSwatchReady(color, -1);
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		}
	}

	/** Screens inflate their own menu and end here; the base adds no items of its own. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Class<?> parent = findParentClass(this);
			if (parent != null && !isDetailActivity()) {
				// CLEAR_TOP with SINGLE_TOP brings back a parent already in the stack instead of
				// stacking a new one. Detail screens skip this and just close, back to whatever
				// opened them.
				startActivity(new Intent(this, parent)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			}
			// Up always closes this screen, even with no parent to start.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** The first parent class name that loads and is not the screen itself, or null. */
	static Class<?> findParentClass(AndromoActivity activity) {
		String[] names = activity.getParentClassNamesArray();
		if (names != null) {
			for (String name : names) {
				try {
					Class<?> parent = Class.forName(name);
					// A screen naming itself as parent is skipped, so Up never restarts the same
					// screen.
					if (parent != activity.getClass()) {
						return parent;
					}
				} catch (ClassNotFoundException e) {
					// Not part of this app; the next name may be.
				}
			}
		}
		return null;
	}

	/** Tells the screens whether Up has somewhere to go. */
	public static class ActivityHelper {

		/** The navigation style is a constant tag that every screen passes. */
		public boolean isReachable(AndromoActivity activity, String navigationStyle) {
			// navigationStyle plays no part; only a loadable parent class counts.
			return findParentClass(activity) != null;
		}
	}
}
