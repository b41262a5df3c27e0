/*
 * A WebView that takes part in nested scrolling: each NestedScrollingChild call is passed to a
 * NestedScrollingChildHelper, and onTouchEvent turns vertical drags into pre-scroll and scroll
 * dispatches, so a parent can take part of each move before and after the WebView scrolls itself.
 * Move events are copied and shifted by the total distance the parent has moved this view before
 * WebView's own touch handling sees them. ACTION_DOWN starts a vertical nested scroll, and up,
 * cancel and pointer changes stop it.
 */
package com.mivorio.dev628657.app675029;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {

	public static final String TAG = NestedScrollWebView.class.getSimpleName();

	private NestedScrollingChildHelper nestedScrollHelper;
	private int lastMotionY;
	/**
	 * Reused output arrays for the helper calls; only index 1, the y value, is read.
	 */
	private final int[] scrollConsumed = new int[2];
	private final int[] scrollOffset = new int[2];
	/**
	 * Total distance the parent has shifted this view in the current gesture. It is reset on
	 * ACTION_DOWN and added to the copy of each incoming event so coordinates stay in one
	 * frame.
	 */
	private int nestedYOffset;

	public NestedScrollWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initNestedScrolling();
	}

	public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initNestedScrolling();
	}

	/**
	 * The helper must be assigned before setNestedScrollingEnabled, because that call and every
	 * other override use nestedScrollHelper.
	 */
	private void initNestedScrolling() {
		nestedScrollHelper = new NestedScrollingChildHelper(this);
		setNestedScrollingEnabled(true);
	}

	@Override
	public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
		return nestedScrollHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
		return nestedScrollHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

	@Override
	public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
		return nestedScrollHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedScroll(int dxConsumed,
										int dyConsumed,
										int dxUnconsumed,
										int dyUnconsumed,
										int[] offsetInWindow) {
		return nestedScrollHelper.dispatchNestedScroll(dxConsumed,
				dyConsumed,
				dxUnconsumed,
				dyUnconsumed,
				offsetInWindow);
	}

	@Override
	public boolean hasNestedScrollingParent() {
		return nestedScrollHelper.hasNestedScrollingParent();
	}

	@Override
	public boolean isNestedScrollingEnabled() {
		return nestedScrollHelper.isNestedScrollingEnabled();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		// Offsets are applied to a copy, so the caller's event keeps its coordinates; the copy is
		// recycled before returning.
		final MotionEvent trackedEvent = MotionEvent.obtain(event);
		final int action = MotionEventCompat.getActionMasked(event);

		if (action == MotionEvent.ACTION_DOWN) {
			nestedYOffset = 0;
		}

		int eventY = (int) event.getY();
		trackedEvent.offsetLocation(0, nestedYOffset);

		switch (action) {
			case MotionEvent.ACTION_DOWN:
				lastMotionY = eventY;
				startNestedScroll(View.SCROLL_AXIS_VERTICAL);
				result = super.onTouchEvent(event);
				break;
			case MotionEvent.ACTION_MOVE:
				// Positive when the finger moves up: lastMotionY 500 and eventY 470 give deltaY
				// 30, a scroll toward later content.
				int deltaY = lastMotionY - eventY;

				if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
					deltaY -= scrollConsumed[1];
					trackedEvent.offsetLocation(0, scrollOffset[1]);
					nestedYOffset += scrollOffset[1];
				}

				int oldY = getScrollY();
				// The next delta is measured against a y corrected by how far the view moved in
				// the window, so a parent shift is not read as finger movement.
				lastMotionY = eventY - scrollOffset[1];
				// Scrolling stops at the top, and the rest goes to the parent: oldY 10 and deltaY
				// -30 give newScrollY 0, dyConsumed -10 and dyUnconsumed -20.
				int newScrollY = Math.max(0, oldY + deltaY);
				int dyConsumed = newScrollY - oldY;
				int dyUnconsumed = deltaY - dyConsumed;

				if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
					lastMotionY -= scrollOffset[1];
					trackedEvent.offsetLocation(0, scrollOffset[1]);
					nestedYOffset += scrollOffset[1];
				}

				// WebView scrolls from the shifted copy, not from the raw event.
				result = super.onTouchEvent(trackedEvent);


				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_UP:
				stopNestedScroll();
				// These actions pass the raw event, since no offset is needed once the gesture
				// ends.
				result = super.onTouchEvent(event);
				break;
		}
		trackedEvent.recycle();
		return result;
	}

	@Override
	public void setNestedScrollingEnabled(boolean enabled) {
		nestedScrollHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public boolean startNestedScroll(int axes) {
		return nestedScrollHelper.startNestedScroll(axes);
	}

	@Override
	public void stopNestedScroll() {
		nestedScrollHelper.stopNestedScroll();
	}

}
