/*
 * Item decoration for a RecyclerView with linear layout that adds edge spacing and optional
 * dividers. getItemOffsets reserves room around each child: edge spacing for the first item after
 * the header and for the last item, and padding plus the divider's thickness before any later item
 * whose holder allows a divider. onDraw then paints the divider along the leading edge of those
 * same children. The divider choice is made per view holder.
 */
package com.mivorio.dev628657.app675029;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

	/**
	 * View holders implement this to decide, each time layout or drawing asks, whether they get a
	 * divider.
	 */
	public interface DividerFilter {
		boolean shouldDraw();
	}

	private boolean defaultDivider;

	private Drawable divider;
	private int orientation;
	private boolean hasHeader;
	private int padding;
	private int edgeSpacing;

	public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
		// The divider drawable is the theme's list divider.
		TypedArray styledAttributes = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
		divider = styledAttributes.getDrawable(0);
		styledAttributes.recycle();
		if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL)
			throw new IllegalArgumentException("invalid orientation");
		this.orientation = orientation;
		// The constructor always assumes a header at position 0, so edge spacing goes to position
		// 1.
		hasHeader = true;
		padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		edgeSpacing = padding;
	}

	private boolean shouldDrawDivider(View view, RecyclerView parent) {
		RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
		// Holders that don't implement the filter use defaultDivider.
		if (!(holder instanceof DividerFilter)) return defaultDivider;
		return ((DividerFilter) holder).shouldDraw();
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int position = parent.getChildLayoutPosition(view);
		int itemCount = parent.getAdapter().getItemCount();
		int spacingBefore = 0;
		int spacingAfter = 0;
		// Edge spacing uses else-if, so a single item that is both first and last gets only the
		// leading edge spacing. With a header and five items, position 1 gets it before and
		// position 4 after.
		if (position == (hasHeader ? 1 : 0)) {
			spacingBefore = edgeSpacing;
		}
		else if (position == parent.getAdapter().getItemCount() - 1) {
			spacingAfter = edgeSpacing;
		}

		// Position 0 never gets a divider. For a vertical list with padding 16 and a divider 2 px
		// high, position 1 gets a top offset of 16 + 16 + 2 = 34.
		if (position > 0 && shouldDrawDivider(view, parent)) {
			spacingBefore += padding;
			if (orientation == LinearLayoutManager.VERTICAL) {
				outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
				outRect.set(0, spacingBefore + divider.getIntrinsicHeight(), 0, spacingAfter);
			} else {
				outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
				outRect.set(spacingBefore + divider.getIntrinsicWidth(), 0, spacingAfter, 0);
			}
		}
		else {
			if (orientation == LinearLayoutManager.VERTICAL) {
				outRect.set(0, spacingBefore, 0, spacingAfter);
			}
				else {
				outRect.set(spacingBefore, 0, spacingAfter, 0);
			}
		}
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		if (orientation == LinearLayoutManager.VERTICAL) {
			int left = parent.getPaddingLeft();
			int right = parent.getWidth() - parent.getPaddingRight();

			int childCount = parent.getChildCount();
			int dividerHeight = divider.getIntrinsicHeight();
			// Position 0 never gets a divider, as in getItemOffsets; the first attached child at a
			// later position gets one.
			for (int i = 0; i < childCount; i++) {
				View child = parent.getChildAt(i);
				if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
					RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

					// Adding 0.5 before the int cast rounds positive translations to the nearest
					// pixel, so the divider follows the child during item animations.
					int translationY = (int) (child.getTranslationY() + 0.5f);
					int top = child.getTop() - params.topMargin + translationY;
					int bottom = top + dividerHeight;
					divider.setBounds(left, top, right, bottom);
					divider.draw(c);
				}
			}
		}
		else {
			int top = parent.getPaddingTop();
			int bottom = parent.getHeight() - parent.getPaddingBottom();

			int childCount = parent.getChildCount();
			int dividerWidth = divider.getIntrinsicWidth();
			for (int i = 0; i < childCount; i++) {
				View child = parent.getChildAt(i);
				if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
					RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

					// The horizontal case mirrors the vertical one: the divider sits at the
					// child's left edge less its margin and spans the padded height.
					int translationX = (int) (child.getTranslationX() + 0.5f);
					int left = child.getLeft() - params.leftMargin + translationX;
					int right = left + dividerWidth;
					divider.setBounds(left, top, right, bottom);
					divider.draw(c);
				}
			}
		}
	}

}
