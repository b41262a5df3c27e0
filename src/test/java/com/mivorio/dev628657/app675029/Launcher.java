/*
 * Starts the episode list as a launcher intent would and runs the host, then lays the decor view
 * out at a fixed 1080x1920 before reading it or drawing it. The same size is used for the bitmap,
 * so the saved image matches the layout exactly. The printed lines come only from rows the
 * RecyclerView actually created during that layout.
 */
package com.mivorio.dev628657.app675029;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (see README): opens the app in its host as the launcher intent would, prints
 * the rows that the episode list shows and saves a PNG of the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	@Test
	public void start() throws Exception {
		AppHost host = new AppHost();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), Podcast26426.class);
		Podcast26426 activity = Robolectric.buildActivity(Podcast26426.class, intent).setup().get();
		host.run();
		View screen = activity.getWindow().getDecorView();
		// EXACTLY specs force the screen to the bitmap's size; rows that do not fit in the
		// 1920-pixel height are not created, so they are not printed.
		screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 1080, 1920);
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		System.out.println(activity.getTitle());
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			System.out.println(StartTest.text(row, R.id.title) + " | " + StartTest.text(row, R.id.description)
					+ " | " + StartTest.text(row, R.id.date) + " | " + StartTest.text(row, R.id.status));
		}
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// Try-with-resources closes the stream even if compression fails; the target directory
		// must already exist, or opening the file throws.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/screen.png");
	}
}
