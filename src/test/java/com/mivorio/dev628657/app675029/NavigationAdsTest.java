/*
 * Checks navigation from the episode list. A row tap starts the episode screen with its track
 * index and leaves the ad container empty. Up either returns to the list or only closes the
 * screen, and About shows a dialog with the name and version. Each list screen comes from list(),
 * which runs the host after setup.
 */
package com.mivorio.dev628657.app675029;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavigationAdsTest {
	private final AppHost host = new AppHost();

	private Podcast26426 list() {
		Podcast26426 list = Robolectric.buildActivity(Podcast26426.class).setup().get();
		host.run();
		return list;
	}

	@Test
	public void rowTapOpensTheEpisodeWithNoAdShown() {
		Podcast26426 list = list();
		RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
		rows.measure(1000, 2000);
		rows.layout(0, 0, 1000, 2000);
		// The started intent is read straight from the activity's shadow, with no host run in
		// between.
		rows.getChildAt(1).performClick();
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(Podcast26426_Episode.class.getName(), next.getComponent().getClassName());
		// Here the index extra uses the bare key TRACK_INDEX, unlike the prefixed extra keys in
		// the service intents.
		assertEquals(1, next.getIntExtra("TRACK_INDEX", -1));
		assertEquals(0, ((ViewGroup) list.findViewById(R.id.contentAdLayout)).getChildCount());
	}

	@Test
	public void upGoesToTheParentOrClosesTheScreen() {
		// Built without an intent, so it has no track index; Up is still shown and still leads
		// back to the list.
		Podcast26426_Episode episode = Robolectric.buildActivity(Podcast26426_Episode.class).setup().get();
		assertTrue((episode.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		shadowOf(episode).clickMenuItem(android.R.id.home);
		assertEquals(Podcast26426.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
		assertTrue(episode.isFinishing());
		// The list's manifest names no parent: no Up arrow, and Up closes it.
		Podcast26426 list = list();
		assertEquals(0, list.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		shadowOf(list).clickMenuItem(android.R.id.home);
		// A null next intent means that Up started nothing and only finished the screen.
		assertNull(shadowOf(list).getNextStartedActivity());
		assertTrue(list.isFinishing());
	}

	@Test
	public void aboutShowsTheNameAndVersion() {
		Podcast26426 list = list();
		shadowOf(list).clickMenuItem(R.id.about);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals("Mivorio Podcast, version 1.0", ((TextView) about.findViewById(android.R.id.message)).getText().toString());
	}
}
