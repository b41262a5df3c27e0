/*
 * Loads preferences from R.xml.podcast_preferences and keeps each list preference's summary
 * showing its chosen entry. onResume sets the play-mode summary and starts listening for changes,
 * and onPause stops listening, so summaries change only while the screen is visible.
 */
package com.mivorio.dev628657.app675029;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.podcast_preferences);
		this.playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sp != null) {
			sp.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The stored value must match one of the list's entries, because getEntry() returns null
		// otherwise and toString() would then fail.
		playModePreference.setSummary(playModePreference.getEntry().toString());
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sp != null) {
			sp.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		// Keys for preferences not on this screen give null, and null fails the instanceof test,
		// so such changes are ignored along with non-list preferences.
		Preference pref = findPreference(key);
		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			pref.setSummary(listPref.getEntry());
		}
	}
}
