/*
 * Shows page-load progress as staged animations on a 0 to 1000 scale, ten times the reported
 * percentage. A report below 100 restarts stage one, animating 0 to 850 over up to 1000 ms. When
 * that ends, stage two animates 850 to 950 over 3000 ms and may start the parent's sweep, then the
 * bar waits. A report or state of 100 animates from the current value to 1000 and then fades the
 * bar out. The HomePage page type instead completes immediately by hiding. The finishing flag
 * pairs show2 with hide so that each acts once per show cycle.
 */
package com.galvano.browser.screen;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;

import com.galvano.browser.KTabController;
import com.galvano.browser.MainController;

public class KProgressBar extends KDefaultProgressBar
		implements
			Animator.AnimatorListener,
			ValueAnimator.AnimatorUpdateListener,
			KTabController.IKTabStateChangedListener {
	/** The animation stage of the browser's default progress logic */
	private static enum Stage {
		Init, Going, Grading, Waiting, Completed
	}

	/** The first stage progress percentage */
	private static int firstStageTarget = 85 * 10;

	/** The second stage progress percentage */
	private static int secondStageTarget = 95 * 10;

	/** The max progress percentage */
	private static int completeProgress = 100 * 10;

	/** The duration of the first stage */
	private static long stageOneDuration = 1000;

	/** The duration of the second stage */
	private static long stageTwoDuration = 3000;

	/** The duration of the finished stage */
	private static long finishDuration = 400;

	/**
	 * With toProgress, this bounds the current animation segment. currentProgress holds the last
	 * interpolated value inside it.
	 */
	private int fromProgress;

	private int toProgress;

	private int currentProgress;

	/**
	 * Kept apart from the parent's sweep animator. A new one is created for each segment.
	 */
	private ValueAnimator animator2;

	private Stage stage = Stage.Init;

	private MainController.PageType pageState = MainController.PageType.None;

	/**
	 * True from show2 until hide. It stops repeated show or hide calls from resetting or fading
	 * the bar again.
	 */
	private boolean finishing = false;

	public KProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Builds a new animator each time, so callers release the previous one first.
	 */
	private void startAnimation(long duration,
			TimeInterpolator interpolator) {
		animator2 = ValueAnimator.ofFloat(0.0f, 1.0f);
		animator2.setDuration(duration);
		animator2.addListener(this);
		animator2.addUpdateListener(this);
		animator2.setInterpolator(interpolator);
		animator2.start();
	}

	/**
	 * The listeners are removed before cancel because cancel triggers onAnimationEnd. Otherwise
	 * releasing would advance the stage.
	 */
	private void release() {
		if (animator2 == null)
			return;
		animator2.removeListener(this);
		animator2.removeUpdateListener(this);
		animator2.cancel();
		animator2 = null;
	}

	@Override
	public void onProgressChanged(int progress) {

		// Converts to the internal scale, for example 42 becomes 420.
		progress = progress * 10;

		// Completion is checked first, so a report of 100 never restarts stage one.
		if (handleCompletion(progress))
			return;

		/** 完成所有阶段，后面的进度都不接受 */
		beginStage(progress);

	}

	/**
	 * Every call restarts stage one from 0, whatever value below 1000 was reported. A value above
	 * 1000 jumps straight to Completed without an animation or a hide.
	 */
	private void beginStage(int progress) {
		show2();
		release();
		if (progress < completeProgress) {
            /** 开始第一阶段的进度加载 */
			fromProgress = 0;
			toProgress = firstStageTarget;
			currentProgress = fromProgress;
			super.setProgress(currentProgress);
			// With from 0 and to 850 this is (850 - 0) * 1000 / 850 = 1000 ms, the full duration.
			startAnimation(scaleDuration(stageOneDuration),
					new AccelerateDecelerateInterpolator());
			stage = Stage.Going;
		} else {
            /** 直接完成所有阶段的进度显示 */
			stage = Stage.Completed;
			super.setProgress(completeProgress);
		}
	}

	@Override
	public void onStateChanged(int state) {
		// Only a state that scales to 1000, or the HomePage page type, has any effect here. The
		// return value is ignored.
		handleCompletion(state * 10);
	}

	private boolean handleCompletion(int progress) {
		/* force complete when on the home page */
		if (pageState == MainController.PageType.HomePage) {
            /** 静默主页就直接完成所有阶段的进度显示，并隐藏progresssbar */
			if (stage != Stage.Completed) {
				complete(true);
			}
			return true;
		}
		if (progress == 100 * 10) {
			if (stage != Stage.Completed) {
				complete(false);
			}
			return true;
		}
		return false;
	}

	private long scaleDuration(long originDur) {
		// Scales the duration by how far the segment still has to go relative to its target. For
		// example, finishing from 900 gives (1000 - 900) * 400 / 1000 = 40 ms.
		return (toProgress - fromProgress) * originDur / toProgress;
	}

	private void complete(boolean quick) {

		stage = Stage.Completed;

		if (quick) {
            /** 快速完成设置为隐藏状态 */
			hide();
		} else {
            /** 开始最后阶段的进度加载 */
			show2();
			release();
			// Continues from wherever the last frame left the bar, rather than jumping.
			fromProgress = currentProgress;
			toProgress = completeProgress;
			stage = Stage.Completed;
			super.setProgress(currentProgress);
			startAnimation(scaleDuration(finishDuration),
					new AccelerateInterpolator());
		}
	}

	private void show2() {
		if (finishing)
			return;
		// The parent's setVisibility without animation cancels its animator and resets progress to
		// 0, which is why this runs only once per show cycle.
		finishing = true;
		super.setVisibility(View.VISIBLE, false);

	}

	@Override
	public void onAnimationStart(Animator animation) {
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
	}

	@Override
	public void onAnimationEnd(Animator animation) {

		release();
		// A finished stage one leads to stage two. A finished stage two leads to Waiting, which
		// holds at 950 with no further animation until completion. A finished completion animation
		// fades the bar out.
		if (stage == Stage.Going) {
            /** 开始第二阶段的进度加载 */
			fromProgress = firstStageTarget;
			toProgress = secondStageTarget;
			currentProgress = fromProgress;
			// Makes the parent's sweep and clip math use this class's 0 to 1000 scale.
			setSpecialMaxProgress(completeProgress);
			if (isKIndeterminate()) {
                /** 触发kindeterminate回调 */
				startKIndeterminate();
			}
			super.setProgress(currentProgress);
			// Stage two is not scaled and always lasts 3000 ms.
			startAnimation(stageTwoDuration,
					new AccelerateDecelerateInterpolator());
			stage = Stage.Grading;
		} else if (stage == Stage.Grading) {
            /** 记录等待进入第三阶段 */
			stage = Stage.Waiting;
		} else if (stage == Stage.Completed) {
			hide();
		}
	}

	@Override
	public void onAnimationCancel(Animator animation) {
	}

	private void hide() {
		// Does nothing if the bar was not shown through show2, so the fade runs once per show.
		if (!finishing)
			return;
		finishing = false;
		super.setVisibility(View.INVISIBLE, true);
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		float fraction = (Float) animation.getAnimatedValue();
		// Linear between segment bounds. For example, from 850 to 950 at fraction 0.3 gives 880.
		currentProgress = (int) (fromProgress + (toProgress - fromProgress)
				* fraction);
		super.setProgress(currentProgress);
	}

	@Override
	public void onUrlChanged(String text, String url) {

	}

	@Override
	public void onFaviconChanged(Bitmap btn_web) {

	}

}
