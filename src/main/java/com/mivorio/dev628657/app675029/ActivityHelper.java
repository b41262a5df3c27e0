/*
 * Looks up an activity title by index in a string-array resource and routes toolbar menu
 * selections to ActivityNavigator, with both helpers static and holding no state.
 */
package com.mivorio.dev628657.app675029;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

final class ActivityHelper {
  static String getActivityTitle(Context context, int id) {
    String title = "";
    final Resources res = context.getResources();
    String[] titles = res.getStringArray(R.array.activity_000_titles);
    // A null array or an id outside 0..length-1 returns the empty string; with three titles, id 3
    // gives "".
    if (titles != null && (id >= 0) && (id < titles.length)) {
      title = titles[id];
    }
    return title;
  }

  static boolean handleMenuItem(AppCompatActivity activity, MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case android.R.id.home:
        handled = ActivityNavigator.navigateUp(activity);
        break;
      case R.id.about:
        handled = ActivityNavigator.showAbout(activity);
        break;
    }
    return handled;
  }
}
