package com.galvano.browser.view.draggrid;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

/**
 * The home grid's animations: the wobble of tiles in edit mode, fading a tile in, sliding tiles
 * into their new slots and shrinking a removed tile.
 */
public class AnimationHelper {

	/**
	 * Rocks a tile about its centre, back and forth, until it is cleared.
	 */
	public static Animation createWobbleAnimation() {
		Animation wobble = new RotateAnimation(-2.0f, 2.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		wobble.setDuration(120);
		wobble.setRepeatMode(Animation.REVERSE);
		wobble.setRepeatCount(Animation.INFINITE);
		return wobble;
	}

	public static Animator createFadeAnimator(View view, Animator.AnimatorListener listener, float fromAlpha, float toAlpha) {
		Animator animator = ObjectAnimator.ofFloat(view, "alpha", fromAlpha, toAlpha);
		animator.addListener(listener);
		return animator;
	}

	public static Animator createTranslateAnimator(View view, float fromX, float toX, float fromY, float toY) {
		return ObjectAnimator.ofPropertyValuesHolder(view,
				PropertyValuesHolder.ofFloat("translationX", fromX, toX),
				PropertyValuesHolder.ofFloat("translationY", fromY, toY));
	}

	/**
	 * Scales the view from one size to another about its centre.
	 */
	public static Animator animate(View view, Animator.AnimatorListener listener, float fromScale, float toScale) {
		Animator animator = ObjectAnimator.ofPropertyValuesHolder(view,
				PropertyValuesHolder.ofFloat("scaleX", fromScale, toScale),
				PropertyValuesHolder.ofFloat("scaleY", fromScale, toScale));
		animator.addListener(listener);
		return animator;
	}
}
