/*
 * Shows a small card with a site icon and title that slides up from below its own position, then
 * slides back down and is removed from layout. The constructor finds the card inside the parent
 * view, makes the title a single ellipsized line and sizes the card to the screen's shorter side.
 * show fills in the icon and title and runs one AnimationSet: a 300 ms rise followed by a 200 ms
 * fall.
 */
package com.galvano.browser.ui.animation;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.utils.ClipboardUtils;

import org.chromium.base.ApiCompatibilityUtils;

public class OpenInBackgroundView {
  View rootView;
  ImageView iconView;
  TextView titleView;

  public OpenInBackgroundView(View parentView) {
    rootView = parentView.findViewById(R.id.open_in_background_view);
    iconView = (ImageView) rootView.findViewById(R.id.fav_icon);
    titleView = (TextView) rootView.findViewById(R.id.background_window_title);

    titleView.setSingleLine();
    titleView.setEllipsize(TextUtils.TruncateAt.END);

    // Using the shorter of screen width and height keeps the card the same width in portrait and
    // landscape; for example, a 1080 x 1920 screen gives 1080.
    final int deviceShortestWidth = Math.min(ClipboardUtils.getScreenWidth(), ClipboardUtils.getScreenHeight());
    applyWidth(deviceShortestWidth);
  }

  /**
   * Relies on rootView already having layout params from its inflated layout; they are edited in
   * place and set back so the new width takes effect.
   */
  private void applyWidth(int width) {
    if (width <= 0) {
      // Fall back to the default width from resources.
      width = rootView.getResources().getDimensionPixelSize(R.dimen.open_in_bg_width);
    }

    ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
    layoutParams.width = width;
    rootView.setLayoutParams(layoutParams);
  }

  /**
   * Null inputs fall back to resources: a default bookmark icon and a default title string.
   */
  public void show(Bitmap icon, String title) {
    if (icon != null) {
      Drawable background = new BitmapDrawable(rootView.getResources(), icon);
      ApiCompatibilityUtils.setBackgroundForView(iconView, background);
    } else {
      iconView.setBackgroundResource(R.drawable.bookmark_default_icon);
    }

    if (title != null) {
      titleView.setText(title);
    } else {
      titleView.setText(R.string.open_in_new_window);
    }

    // The card must be visible for the animation to draw; the end listener sets it GONE again once
    // both parts finish, 500 ms after the start.
    rootView.setVisibility(View.VISIBLE);

    // Slide up from one own height below into place.
    TranslateAnimation show = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
        Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
    show.setDuration(300l);
    show.setFillAfter(true);
    show.setInterpolator(new DecelerateTailInterpolator());

    // After the show animation, slide back down by one own height.
    TranslateAnimation hide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
        Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
    // The hide part waits 300 ms, until the show part ends, then takes 200 ms; the show part's
    // fill-after keeps its end position applied meanwhile.
    hide.setDuration(200l);
    hide.setStartOffset(300l);
    hide.setInterpolator(new AccelerateInterpolator(2));

    // Passing false lets each child keep its own interpolator instead of sharing one from the set.
    AnimationSet as = new AnimationSet(false);
    as.addAnimation(show);
    as.addAnimation(hide);
    as.setAnimationListener(new Animation.AnimationListener() {

      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        rootView.setVisibility(View.GONE);
      }
    });
    rootView.startAnimation(as);
  }

  /**
   * Decelerates over the first 90% of the time, scaled to cover 90% of the distance, then moves
   * linearly at one tenth speed. Example: input 0.5 gives DecelerateInterpolator(2.2) of about
   * 0.953, times 0.9, about 0.857; input 0.95 gives 0.9 + 0.05 * 0.1 = 0.905.
   */
  class DecelerateTailInterpolator implements Interpolator {

    private Interpolator decelerator = new DecelerateInterpolator(2.2f);
    private float pivot = 0.9f;

    @Override
    public float getInterpolation(float input) {
      if (input < pivot) {
        return decelerator.getInterpolation(input) * pivot;
      }
      return pivot + (input - pivot) * (1 - pivot);
    }
  }
}
