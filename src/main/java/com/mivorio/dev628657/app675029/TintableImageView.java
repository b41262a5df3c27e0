/*
 * Image view that tints its image with a color state list through a color filter. The tint comes
 * from attributes or setTint, and the color chosen for the view's current drawable state is
 * applied with SRC_IN by default. When the state changes and the list is stateful, the filter is
 * recomputed.
 */
package com.mivorio.dev628657.app675029;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tint;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (tint != null)
            setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        try {
            // A missing resource is caught below, so the view is left untinted and inflation does
            // not fail.
            if (context == null) return;
            TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, AppResources.Styleable.TintableImageView, defStyleAttr, 0);
            // A resource id at index 0 is loaded through AppCompatResources.getColorStateList; without one,
            // the attribute is read directly as a color state list.
            int tintId = a.getResourceId(0, 0);
            if (tintId != 0)
                tint = android.support.v7.content.res.AppCompatResources.getColorStateList(context, tintId);
            else
                tint = a.getColorStateList(0);
            a.recycle();
            applyTint();
        }
        catch (Resources.NotFoundException e) {}
    }

    public final void setTint(ColorStateList stateList, PorterDuff.Mode tintMode) {
        tint = stateList;
        this.tintMode = tintMode;
        // A null list clears the filter instead of tinting with color 0.
        if (stateList != null) {
            super.setColorFilter(stateList.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Non-stateful lists give the same color in every state, so they need no reapplication.
        if ((tint != null) && tint.isStateful()) {
            applyTint();
        }
    }
}
