package com.mivorio.dev628657.app675029;

import android.support.v7.app.AppCompatActivity;

// SKELETON: filled by the navigation work (issue 7).
final class ActivityNavigator {
	static boolean navigateUp(AppCompatActivity activity) { return false; }
	static boolean showAbout(AppCompatActivity activity) { return false; }
}
