/*
 * Handles the two menu items every screen shares: navigateUp starts the parent screen named for
 * the current one and finishes the current one, and showAbout opens a dialog with the app name and
 * the installed version. Both return true so the caller can report the menu item as handled.
 */
package com.mivorio.dev628657.app675029;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

/**
 * The shared menu items of the screens: Up and About.
 */
final class ActivityNavigator {
	/**
	 * Goes to the parent screen that activity_000_classes names, or closes a screen that has none.
	 */
	static boolean navigateUp(AppCompatActivity activity) {
		// The cast throws ClassCastException for a screen that is not a MivorioActivity.
		String parent = MivorioActivity.getParentClassName((MivorioActivity) activity);
		if (parent != null) {
			Intent intent = new Intent().setClassName(activity, parent);
			// The parent already in the back stack is brought to the front, not made again.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			activity.startActivity(intent);
		}
		// The current screen finishes in both cases, after any parent has been started.
		activity.finish();
		return true;
	}

	static boolean showAbout(AppCompatActivity activity) {
		String version;
		try {
			version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		new AlertDialog.Builder(activity)
			.setTitle(R.string.options_menu_about)
			.setMessage(activity.getString(R.string.about_text, activity.getString(R.string.app_name), version))
			.setPositiveButton(android.R.string.ok, null)
			.show();
		return true;
	}
}
