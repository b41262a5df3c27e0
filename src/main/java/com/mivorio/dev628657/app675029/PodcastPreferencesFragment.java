package com.mivorio.dev628657.app675029;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;

	@Override
	public final void a() {
		if( this.a_4 == null ) {
			throw new RuntimeException("This should be called after super.onCreate.");
		}
		PreferenceScreen screen = this.a_4.a(this.d_3, this.a_4.b);
		PreferenceManager pm = this.a_4;
		boolean changed = false;
		if (screen != pm.b) {
			if( pm.b != null )
				pm.b.l();
			pm.b = screen;
			changed = true;
		}
		if (changed && screen != null) {
			this.b = true;
			if (this.c_3 && !this.e.hasMessages(1)) {
				this.e.obtainMessage(1).sendToTarget();
			}
		}
		// playModePreference is cached here and read in onResume. This must run first, and the
		// screen must contain a DEFAULT_PLAY_MODE entry.
		this.playModePreference = (ListPreference) this.a_4.b.b("DEFAULT_PLAY_MODE");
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
		playModePreference.a((CharSequence)playModePreference.f().toString());
		// The listener is registered on resume and removed on pause, so changes are handled only
		// while the screen is active.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (sp != null) {
			sp.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		// Only keys that map to a ListPreference are handled; other preference types are ignored.
		Preference pref = a(key);
		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			pref.a(listPref.f());
		}
	}
}
