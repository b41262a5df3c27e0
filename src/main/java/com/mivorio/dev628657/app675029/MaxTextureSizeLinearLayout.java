package com.mivorio.dev628657.app675029;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * <p>A subclass of {@link android.widget.LinearLayout} that queries and stores
 * the maximum size of a {@link android.graphics.Bitmap} that can be drawn to a
 * hardware-accelerated {@link android.graphics.Canvas}. The layout draws only once.
 * </p>
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {
	
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Layouts skip onDraw by default, so this flag is cleared to let the first draw run and
		// read the canvas limits.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Only a hardware-accelerated canvas is queried; otherwise TextureLimits keeps whatever
		// values it already holds.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated() ) {
			TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
			TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
		}
		// onDraw is not called after the first draw, so the query runs once per layout instance.
		setWillNotDraw(true);

	}

}
