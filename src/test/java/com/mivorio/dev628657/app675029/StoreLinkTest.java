/*
 * Checks which store link the two Market classes start for each device manufacturer. Each started
 * activity is reduced to its short action and data URI, and a null result means nothing was
 * started.
 */
package com.mivorio.dev628657.app675029;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {
	private static final String ID = "details?id=com.mivorio.dev628657.app675029";
	private final Application app = RuntimeEnvironment.getApplication();

	private String next() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		// substring(22) removes the 22-character android.intent.action. prefix, so
		// android.intent.action.VIEW becomes VIEW.
		return intent == null ? null : intent.getAction().substring(22) + " " + intent.getDataString();
	}

	@Test
	public void marketLinkFallsBackToTheWebLink() {
		ShadowBuild.setManufacturer("Google");
		new Market137870().runIntent(app);
		assertEquals("VIEW market://" + ID, next());
		// Only a browser is installed: the market link has no app.
		shadowOf(app).checkActivities(true);
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		ComponentName browser = new ComponentName("b", "b.B");
		pm.addActivityIfNotPresent(browser);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		pm.addIntentFilterForActivity(browser, filter);
		new Market137870().runIntent(app);
		assertEquals("VIEW http://play.google.com/store/apps/" + ID, next());
		new Market137871().runIntent(app);
		assertEquals("VIEW http://play.google.com/store/apps/developer?id=Mivorio", next());
		// This manufacturer's own store scheme also has no handler here, so its http link is the
		// one started.
		ShadowBuild.setManufacturer("Amazon");
		new Market137870().runIntent(app);
		assertEquals("VIEW http://www.amazon.com/gp/mas/dl/android?p=com.mivorio.dev628657.app675029", next());
	}

	@Test
	public void amazonAndSamsungLinksNeedAnAppId() {
		ShadowBuild.setManufacturer("Amazon");
		new Market137870().runIntent(app);
		assertEquals("VIEW amzn://apps/android?p=com.mivorio.dev628657.app675029", next());
		// For this manufacturer Market137871 starts nothing and reports the failure with a toast.
		new Market137871().runIntent(app);
		assertNull(next());
		assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());
		ShadowBuild.setManufacturer("samsung");
		new Market137870().runIntent(app);
		assertEquals("VIEW samsungapps://ProductDetail/com.mivorio.dev628657.app675029", next());
		// Likewise nothing is started for the samsungapps manufacturer.
		new Market137871().runIntent(app);
		assertNull(next());
	}
}
