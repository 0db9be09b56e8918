/*
 * Animates a view's height to hide or reveal it, one frame at a time, by rewriting its layout
 * height and asking for a new layout on each frame. Both animations report that they change
 * bounds, and each runs at about one density-independent pixel per millisecond of travel. collapse
 * starts from the view's current measured height and ends by setting the view GONE. expand
 * measures the view's natural height, shows it at a single pixel, grows it to full size, ends at
 * WRAP_CONTENT and then runs the caller's callback.
 */
package com.talvovo.devotion.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class AnimationUtils {

  public static void collapse(final View view) {
    // This is in pixels; the duration divides it by density, so 300px at density 2 gives 150 ms.
    final int initialHeight = view.getMeasuredHeight();

    Animation a = new Animation()
    {
      @Override
      protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The final frame hides the view rather than setting height 0; the layout height is left
        // at its last computed value.
        if(interpolatedTime == 1){
          view.setVisibility(View.GONE);
        }else{
          // Height shrinks linearly with the interpolated time, e.g. 300px at 0.25 gives 300 - 75
          // = 225px.
          view.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
          view.requestLayout();
        }
      }

      @Override
      public boolean willChangeBounds() {
        return true;
      }
    };

// 1dp/ms
    a.setDuration((int)(initialHeight / view.getContext().getResources().getDisplayMetrics().density));
    // A view with zero measured height gets a zero duration.
    view.startAnimation(a);

  }


  public static void expand(final View view, final Runnable onEnd) {
    // Measures at the parent's exact width with unbounded height to find how tall the content
    // wants to be; the view must already have a parent with a width.
    view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    final int targetHeight = view.getMeasuredHeight();

    // Starting at one pixel lets the view become visible without appearing at its full laid-out
    // height before the first frame.
    view.getLayoutParams().height = 1;
    view.setVisibility(View.VISIBLE);
    Animation a = new Animation()
    {
      @Override
      protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Switching to WRAP_CONTENT on the last frame lets the view resize with later content
        // changes instead of staying fixed at the measured height.
        view.getLayoutParams().height = interpolatedTime == 1
                ? ViewGroup.LayoutParams.WRAP_CONTENT
                : (int)(targetHeight * interpolatedTime);
        view.requestLayout();
      }

      @Override
      public boolean willChangeBounds() {
        return true;
      }
    };
    a.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {}

      @Override
      public void onAnimationEnd(Animation animation) {
        // onEnd is run without a null check, so callers must pass a Runnable.
        onEnd.run();
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });

// 1dp/ms
    a.setDuration((int)(targetHeight / view.getContext().getResources().getDisplayMetrics().density));
    view.startAnimation(a);
  }
}
