/*
 * Animates a view open or closed by changing its layout height on every animation frame, then
 * leaves the height at WRAP_CONTENT so it can follow later content changes. expand and collapse
 * both take their duration from getDuration, one millisecond per dp of height covered.
 */
package com.teltania.habitbull.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class AnimUtils {

    // duration per dp of height
    private static final float DURATION_PER_DP = 1f;

    // Grows the view from zero to its full height, then leaves it visible
    public static void expand(final View view) {
        // Measures at the parent's exact width with unbounded height, so targetHeight is the
        // height the content needs even while the view is GONE. The view must already have a
        // parent.
        view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = view.getMeasuredHeight();

        // The view starts at 1 px before it becomes visible, so the first frame does not show it
        // at full height.
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The final frame returns to WRAP_CONTENT instead of the fixed target; before
                // that, a 200 px target at time 0.5 gives 100 px.
                view.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(getDuration(view, targetHeight));
        view.startAnimation(animation);
    }

    // Shrinks the view to zero height, then hides it
    public static void collapse(final View view) {
        // Takes the height from the last measure pass, so the view should already have been laid
        // out. Collapsing from 200 px gives 200 - 50 = 150 px at time 0.25.
        final int initialHeight = view.getMeasuredHeight();

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                    // Height is reset to WRAP_CONTENT once the view is GONE, so it takes its
                    // natural height if it is shown again by other means.
                    view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                }
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(getDuration(view, initialHeight));
        view.startAnimation(animation);
    }

    private static long getDuration(View view, int height) {
        // Converts pixels to dp and multiplies by DURATION_PER_DP, so 300 px at density 2 gives
        // 150 ms.
        return (long) (height / view.getContext().getResources().getDisplayMetrics().density * DURATION_PER_DP);
    }
}
