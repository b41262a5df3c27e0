/*
 * Linear layout that can fade out and then remove itself from layout. The fade duration is read
 * from attributes with a default of 300 ms, applied to the loaded fade animation, and a listener
 * sets the view to GONE when the animation ends. SavedState parcels one int alongside the base
 * view state.
 */
package com.mivorio.dev628657.app675029;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    // Default duration of fade animation.
    private int duration = 300;

    private boolean hidden=false;
    private Animation fadeAnimation=null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Read the duration parameter.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, AppResources.Styleable.SlidingPanel, 0, 0);
        // Index 0 of the styleable is the duration in milliseconds. Without the attribute, the 300
        // default is kept.
        this.duration = typedArray.getInt(0, this.duration);
        typedArray.recycle();

        // Create the animation.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        fadeAnimation.setDuration(duration);
        // Field initializers run before this constructor body, so animationListener is already set
        // here.
        fadeAnimation.setAnimationListener(animationListener);
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation animation) {
            // GONE, unlike INVISIBLE, also frees the panel's layout space once the fade finishes.
            setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationStart(Animation animation) {
        }
    };

    static class SavedState extends BaseSavedState {
        int savedValue;

        private SavedState(Parcel in) {
            super(in);
            // Reads fields in the same order writeToParcel writes them, super state first and then
            // savedValue. Changing one order without the other corrupts restored state.
            savedValue = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(savedValue);
        }

        /**
         * Parcel-based restore finds this static CREATOR to rebuild SavedState objects.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public final SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
