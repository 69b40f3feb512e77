// Stand-in for Lottie's com.airbnb.lottie.LottieAnimationView: the real AAR extends appcompat's
// AppCompatImageView, whose R classes the build does not have, so it cannot run here. An ImageView
// whose playAnimation() runs a real ValueAnimator over the progress 0..1, so the animator
// listeners fire. Only the members this program calls.
package com.airbnb.lottie;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class LottieAnimationView extends ImageView {
    private static final long DURATION_MS = 1000L;

    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);

    public LottieAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        animator.setDuration(DURATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        });
    }

    public void addAnimatorListener(Animator.AnimatorListener listener) {
        animator.addListener(listener);
    }

    /** Plays from the start. */
    public void playAnimation() {
        animator.start();
    }
}
