package com.mivorio.dev628657.app675029;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void firstLaunchExpandsTheArrays() {
		AppHost host = new AppHost();
		Podcast26426 activity = Robolectric.buildActivity(Podcast26426.class).setup().get();
		host.run();
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		list.measure(1000, 2000);
		list.layout(0, 0, 1000, 2000);
		assertEquals(3, list.getAdapter().getItemCount());
		TextView title = (TextView) list.getChildAt(0).findViewById(R.id.title);
		assertEquals("First steps", title.getText().toString());
	}
}
