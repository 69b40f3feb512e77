/*
 * Toast whose layout shows an image that, half a second after show, repeatedly fades in while
 * shrinking, rises, and fades out, while its text appears after one second. applyContentView must
 * be called before show to install the inflated layout. Both cancel and detaching the view stop
 * the animator, and the cancelled flag keeps a pending delayed start from running after cancel.
 */
package com.galvano.browser.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.utils.ClipboardUtils;

import org.chromium.base.ThreadUtils;

public class CustomToast extends Toast{


	private View contentView;
	
	private ImageView imageView;
	
	private TextView textView;
	
	private ValueAnimator  animator;
	
	Interpolator interpolator ;
	
	/**
	 * Reset by show, set by cancel, and checked by the delayed runnable that starts the animation.
	 */
	private boolean cancelled;
	
	public CustomToast(Context context) {
		super(context);
		
		contentView = LayoutInflater.from(context).inflate(R.layout.custom_toast_layout, null);
		
		imageView = (ImageView)contentView.findViewById(R.id.custom_toast_image);
		
		textView = (TextView)contentView.findViewById(R.id.custom_toast_text);		
		interpolator = new  AccelerateDecelerateInterpolator();
		contentView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {}

			@Override
			public void onViewDetachedFromWindow(View v) {
				if(animator != null){
					animator.cancel();
				}
			}
		});
	}
	
	
	public void applyContentView(){
		super.setView(contentView);
	}
	
	
	@Override
	public void show() {
		super.show();
		cancelled = false;
		
				
		ThreadUtils.postOnUiThreadDelayed(new Runnable() {
			
			@Override
			public void run() {
				
				if(!cancelled){
					startAnimation();
				}
				
			}
		}, 500L);
		
		
		// This runnable does not check cancelled, so the text becomes visible one second after
		// show even if cancel came first.
		ThreadUtils.postOnUiThreadDelayed(new Runnable() {
			
			@Override
			public void run() {
				
				textView.setVisibility(View.VISIBLE);
				
			}
		}, 1000L);
		
	}
	
	
	@Override
	public void cancel(){
		super.cancel();
		cancelled = true;
		if(animator != null){
			animator.cancel();			
		}		
		animator = null;
	}
	
	
	
	private void startAnimation() {

		imageView.setVisibility(View.VISIBLE);
		
		// Equals half the screen width because the quarter terms cancel; e.g. 1080 px gives 540,
		// the image's full upward travel.
		int delta = ClipboardUtils.getScreenWidth() / 2 + ClipboardUtils.getScreenWidth()/4 - ClipboardUtils.getScreenWidth()/4;
		
		// A running previous animator is cancelled before being replaced so two never drive the
		// image at once.
		if(animator != null) {
			if(animator.isRunning()) {
				animator.cancel();
			}
		}
		
		animator = ValueAnimator.ofFloat(0, 1);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (Float) animation.getAnimatedValue();
				float alpha = 1f;
				float scale = 1f;

				// First quarter: fade in while shrinking; last quarter: fade out.
				if(value <= 0.25f) {
					alpha = value * 4f;	
					scale = 1.5f - 0.5f * alpha;
					// value is zeroed during the first quarter so no upward movement happens until
					// the fade-in ends.
					value = 0;
				}else if(value >= 0.75f) {
					alpha = (1-value) * 4f;
				}
				
				// The last three quarters are remapped to 0..1 and eased; e.g. value 0.625 maps to
				// 0.5, which eases to 0.5, so the image is lifted by half of delta.
				float v = interpolator.getInterpolation(Math.max(value - 0.25f, 0f)  / 0.75f);

				int add = (int) (delta * v);
				
				imageView.setAlpha(alpha);
				imageView.setScaleX(scale);
				imageView.setScaleY(scale);				
				imageView.setTranslationY(-add);
			}
		});
		animator.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {}
			
			@Override
			public void onAnimationRepeat(Animator animation) {}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {}
		});
		animator.setDuration(1500L);
		// Repeats until cancel or view detach; the linear interpolator keeps value proportional to
		// time, so each quarter threshold falls 375 ms apart.
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.setRepeatMode(ValueAnimator.RESTART);
		animator.setInterpolator(new LinearInterpolator());		
		animator.start();
	}
	

}
