/*
 * Gives every screen the same startup: its layout, an optional toolbar installed as the action
 * bar, and an Up button shown only when the subclass reports its parent reachable. Subclasses
 * supply the layout, the parent list and several flags; menu selections go first to ActivityHelper
 * and only unhandled ones reach the platform.
 */
package com.mivorio.dev628657.app675029;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens: the content view from setContentView(), the toolbar as action bar
 * with Up when the parent screen is reachable, and the menu items that every screen shares.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/**
	 * Answers whether a screen's parent is reachable: the parent that the manifest names must be
	 * one of the classes that the screen's parent array lists. Answers are kept per key and screen.
	 */
	static class NavigationChecker {
		private final Map<String, Boolean> answers = new HashMap<String, Boolean>();

		boolean isReachable(MivorioActivity activity, String key) {
			// Answers, false included, are cached under the key plus the screen's class name, so
			// each pair is worked out once.
			String cacheKey = key + ":" + activity.getClass().getName();
			Boolean answer = answers.get(cacheKey);
			if (answer == null) {
				answer = getParentClassName(activity) != null;
				answers.put(cacheKey, answer);
			}
			return answer;
		}
	}

	/**
	 * The full name of the parent screen, when the parent array lists it; else null.
	 */
	static String getParentClassName(MivorioActivity activity) {
		String parent = NavUtils.getParentActivityName(activity);
		// With package p, a manifest parent p.Main is returned when the array lists Main; a parent
		// outside p is never returned.
		String prefix = activity.getPackageName() + ".";
		if (parent != null && parent.startsWith(prefix)
				&& Arrays.asList(activity.getParentClassNamesArray()).contains(parent.substring(prefix.length()))) {
			return parent;
		}
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set first, or the toolbar lookup below finds nothing.
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Runs after setSupportActionBar so Up is set on the toolbar rather than on a default
			// bar.
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	/**
	 * Adds the shared items (About) when asked to, after the screen's own.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addSharedItems) {
		if (addSharedItems) {
			inflater.inflate(R.menu.shared_options_menu, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// ActivityHelper sees the item first; only when it returns false does the platform handle
		// it.
		return ActivityHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}

	/**
	 * Sets the screen's layout.
	 */
	protected abstract void setContentView();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();
}
