/*
 * Robolectric tests of the app's custom views in native graphics mode, so drawing into a Bitmap or
 * RenderNode produces real pixels. Each test builds a view on a themed context with attributes
 * from attrs(), then drives it by hand through insets, layout, drawing, focus, touch or animation
 * time. Private state without a getter is read through ReflectionHelpers.
 */
package com.mivorio.dev628657.app675029;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RenderNode;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
	final Context ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

	static AttributeSet attrs(int attr, String value) {
		return Robolectric.buildAttributeSet().addAttribute(attr, value).build();
	}

	@Test
	public void scrimLayoutsCoverTheirInsets() throws Exception {
		for (Class<?> c : Arrays.asList(ScrimInsetsFrameLayout.class, ScrimInsetsLinearLayout.class, ScrimInsetsRelativeLayout.class)) {
			ViewGroup v = (ViewGroup) c.getConstructor(Context.class, AttributeSet.class)
				.newInstance(ctx, attrs(R.attr.insetForeground, "#ffff0000"));
			// Insets.of(1, 2, 3, 4) is left 1, top 2, right 3, bottom 4. On a 20 by 20 view that
			// gives scrim rows 0 to 1 at the top and 16 to 19 at the bottom, column 0 on the left
			// and columns 17 to 19 on the right.
			v.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(1, 2, 3, 4)).build());
			v.layout(0, 0, 20, 20);
			Bitmap b = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
			v.draw(new Canvas(b));
			// A ViewGroup skips drawing by default, so the layout must have switched drawing on to
			// paint its scrim.
			assertFalse(v.willNotDraw());
			// top, bottom, left, right strips, then just inside each of them
			int[] x = {10, 10, 0, 17, 10, 10, 1, 16}, y = {1, 16, 10, 10, 2, 15, 10, 10};
			// (10,1), (10,16), (0,10) and (17,10) fall inside the strips and must be opaque red.
			// (10,2), (10,15), (1,10) and (16,10) sit just past them and must stay transparent.
			for (int i = 0; i < 8; i++) assertEquals(i < 4 ? 0xffff0000 : 0, b.getPixel(x[i], y[i]));
		}
	}

	@Test
	public void tintFollowsAttributeAndDrawableState() {
		TintableImageView v = new TintableImageView(ctx, attrs(R.attr.tint, "@color/abc_tint_default"));
		// Unselected, the filter must differ from the selected-state color; the filter follows the
		// drawable state instead of being fixed.
		assertNotEquals(new PorterDuffColorFilter(0xFFFF6F00, PorterDuff.Mode.SRC_IN), v.getColorFilter());
		v.setSelected(true);
		assertEquals(new PorterDuffColorFilter(0xFFFF6F00, PorterDuff.Mode.SRC_IN), v.getColorFilter());
	}

	@Test
	public void slidingPanelFadesForItsDurationThenGoes() {
		SlidingPanel p = new SlidingPanel(ctx, attrs(android.R.attr.duration, "120"));
		Animation fade = getField(p, "fadeAnimation");
		assertEquals(120, fade.getDuration());
		// Sampling the animation at its start and at its 120 ms end completes it. The panel is
		// then expected to hide itself as GONE.
		fade.getTransformation(0, new Transformation());
		fade.getTransformation(120, new Transformation());
		assertEquals(View.GONE, p.getVisibility());
	}

	@Test
	public void maxTextureLayoutRecordsLimitsOnce() {
		// The limits are static and persist between tests, so they are zeroed to see whether this
		// draw fills them in.
		TextureLimits.maxWidth = TextureLimits.maxHeight = 0;
		MaxTextureSizeLinearLayout v = new MaxTextureSizeLinearLayout(ctx, null);
		v.layout(0, 0, 10, 10);
		RenderNode node = new RenderNode("t");
		// A RenderNode's recording canvas is hardware-accelerated, which is where maximum bitmap
		// sizes can be read.
		v.draw(node.beginRecording(10, 10));
		node.endRecording();
		assertTrue(TextureLimits.maxWidth > 0 && TextureLimits.maxHeight > 0);
		// After recording the limits the layout stops drawing.
		assertTrue(v.willNotDraw());
	}

	@Test
	public void scrollingTextKeepsItsMarqueeWhenFocusGoes() {
		ScrollingTextView v = new ScrollingTextView(ctx, attrs(android.R.attr.ellipsize, "marquee"));
		v.setSingleLine();
		v.setText("a title far longer than the twenty pixels it has");
		// Twenty pixels is far narrower than the text, so the marquee has to scroll; idling the
		// looper lets it start.
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(v, new ViewGroup.LayoutParams(20, 20));
		shadowOf(getMainLooper()).idle();
		v.onWindowFocusChanged(true);
		// TextView stops its marquee when the window loses focus, but this view must keep it
		// running, as read through the private mMarquee.
		v.onWindowFocusChanged(false);
		assertFalse((boolean) callInstanceMethod(getField(v, "mMarquee"), "isStopped"));
	}

	@Test
	public void webViewPassesUnconsumedScrollToItsParent() {
		final int[] scrolled = {0, 0};
		FrameLayout parent = new FrameLayout(ctx) {
			// Accepts every nested scroll, records the consumed and unconsumed dy, and moves the
			// view by the unconsumed part.
			@Override public boolean onStartNestedScroll(View child, View target, int axes) { return true; }
			// the parent takes up what is left by moving the view, as a collapsing bar does
			@Override public void onNestedScroll(View target, int dxC, int dyC, int dxU, int dyU) { scrolled[0] += dyC; scrolled[1] += dyU; target.offsetTopAndBottom(-dyU); }
		};
		NestedScrollWebView web = new NestedScrollWebView(ctx, null);
		parent.addView(web);
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(parent);
		// Starting at scrollY 10 leaves only 10 pixels the WebView itself can scroll back.
		web.scrollTo(0, 10);
		web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 100, 0));
		assertTrue(web.hasNestedScrollingParent());
		web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 130, 0));
		// From scrollY 10, a drag of -30: the view takes -10, the parent is left -20.
		assertEquals("-10 -20", scrolled[0] + " " + scrolled[1]);
		// the shift goes to the copy handed to the WebView; the caller's event keeps its place
		MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 150, 0);
		web.onTouchEvent(move);
		// The parent has already moved the view, so the offset correction applies only to the
		// copy; the caller's event keeps y 150.
		assertEquals(150f, move.getY(), 0f);
	}

	/**
	 * Returns true for every item, so each holder asks the decoration for a divider.
	 */
	static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerFilter {
		Holder(View v) { super(v); }
		public boolean shouldDraw() { return true; }
	}

	@Test
	public void dividerDecorationOffsetsItems() {
		RecyclerView rv = new RecyclerView(ctx);
		LinearLayoutManager lm = new LinearLayoutManager(ctx);
		rv.setLayoutManager(lm);
		rv.setAdapter(new RecyclerView.Adapter<Holder>() {
			public Holder onCreateViewHolder(ViewGroup parent, int type) { return new Holder(new View(ctx)); }
			public void onBindViewHolder(Holder holder, int position) { }
			public int getItemCount() { return 3; }
		});
		SelectiveDividerItemDecoration dec = new SelectiveDividerItemDecoration(ctx, null, LinearLayoutManager.VERTICAL);
		rv.addItemDecoration(dec);
		rv.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		rv.layout(0, 0, 100, 300);
		int p = ctx.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		// Read from the private field so the expected offsets use the same drawable height the
		// decoration adds.
		int d = ((Drawable) getField(dec, "divider")).getIntrinsicHeight();
		// the header gets nothing, the first item edge spacing, padding and divider, the last padding,
		// divider and edge spacing below
		int[] top = {0, p + p + d, p + d}, bottom = {0, 0, p};
		for (int i = 0; i < 3; i++) {
			assertEquals(top[i], lm.getTopDecorationHeight(rv.getChildAt(i)));
			assertEquals(bottom[i], lm.getBottomDecorationHeight(rv.getChildAt(i)));
		}
	}
}
