/*
 * A settings screen that places PodcastPreferencesFragment in R.id.podcast_pref_content and uses
 * the toolbar as its action bar, with an up button that closes the screen. It also gives other
 * code the saved default play mode as a PlaySource.
 */
package com.mivorio.dev628657.app675029;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
	protected Toolbar toolbar;

	/**
	 * Reads "DEFAULT_PLAY_MODE" from the default shared preferences and returns STREAM when the
	 * key is missing. PlaySource.valueOf throws IllegalArgumentException if the stored string is
	 * not a constant name.
	 */
	public static PlaySource getDefaultPlayMode(final Context context) {
		PlaySource result = PlaySource.STREAM;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		if (sp != null) {
			String playMode = sp.getString("DEFAULT_PLAY_MODE", PlaySource.STREAM.name());
			result = PlaySource.valueOf(playMode);
		}
		return result;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
			.commit();
		// The toolbar is optional here; without it, getSupportActionBar may return null, and that
		// case is guarded below.
		toolbar = (Toolbar)findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.show();
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		int itemId = item.getItemId();
		// Handle item selection
		if (itemId == android.R.id.home) {
			// Up navigation ends the activity, and the item still goes to super.
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Tells AdLoader after super.onStop whenever this screen stops.
		AdLoader.onActivityStopped(this);
	}
}
