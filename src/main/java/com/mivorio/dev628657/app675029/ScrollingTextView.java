package com.mivorio.dev628657.app675029;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

// TextView that always reports itself as focused, so that marquee text keeps
// scrolling without the view actually taking focus.
public class ScrollingTextView extends TextView {
	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
	}

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(Context context) {
		super(context);
	}

	@Override
	public boolean isFocused() {
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// Focus loss is dropped so the marquee keeps running; focus gain still reaches the
		// superclass.
		if (focused) super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	@Override
	public void onWindowFocusChanged(boolean focused) {
		// Window focus loss is ignored for the same reason; only gains are passed on.
		if (focused) super.onWindowFocusChanged(focused);
	}
}
