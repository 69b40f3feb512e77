/*
 * Draws and drives a two-state slide switch from bitmap resources: a thumb image moves along a
 * track while the background bitmap slides under a fixed rounded window, so the visible part of
 * the background follows the thumb. Everything hinges on actualPosition: touch drags write it
 * directly, a tap starts a frame-per-draw animation that steps it through animPositions in onDraw,
 * and a release snaps it to onRect.left or offRect.left. The listener is called when a drag is
 * released on an enabled view or an animation finishes. Bitmaps are decoded in initView, recycled
 * on detach and decoded again on reattach.
 */
package com.galvano.browser.view.impl;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.log.DebugLog;
import com.galvano.browser.utils.BrowserLogger;

/**
 * 
 * 实现切换按钮
 */
public class KSwitchButton2 extends View {
	
	/*
	 * 动画每次保存位置的数组
	 */
	private float[] animPositions;
	/**
	 * Index into animPositions that moves by one per onDraw while animating; stepping outside
	 * 0..10 (to -1 or 11) ends the animation.
	 */
	private int animFrame;  //动画当前帧
	/*
	 * 绘制-圆角背景
	 */
	private Bitmap clipBitmap;
	/*
     * 拖动底板
     */
    private Bitmap roundedBitmap;
	
	
    /**
     * 空背景  
     */
    private Bitmap backgroundBitmap;
    /**
     * 边界的图片  
     */
    private Bitmap borderBitmap;
   
    /**
     * 开关开启状态的图片  
     */
    private Bitmap handlerOnBitmap;
    /**
     * 开关关闭状态的图片  
     */
    private Bitmap handlerOffBitmap;
    /**
     * 开关按下微亮状态的图片  
     */
    private Bitmap handlerPressedBitmap;

    /**
     * 开关是否开启  
     */
    private boolean active = false;

    /**
     * 开关按下 
     */
    private boolean pressed  = false;
    
    /**
     * 动画
     */
    private boolean     animating = false;
    
    /**
     * Receives the final state when an animation ends or a drag is released; may be null.
     */
    private OnKCheckBoxOnCheckListener mOnCheckListener;

    /**
     * Pixel sizes of the decoded bitmaps, read in initView; all track and thumb geometry is
     * derived from them.
     */
    private float backgroundWidth;
    private float borderWidth;
    private float handlerWidth;

    private float backgroundHeight;
    private float borderHeight;
    /**
     * 上面Y
     */
    private static float topOffset;
    /**
     * Static, so every instance shares it, as with topOffset; each initView sets both to 2.5 ×
     * density, e.g. 5 px at density 2, padding the track on both sides.
     */
    private static float thumbInset;
    /**
     * Scaled values from ViewConfiguration: the slop turns a press into a drag and widens the hit
     * box, and the fling velocity decides whether a released drag goes by direction.
     */
    private int touchSlop;
    /**
     * One of the TOUCH_MODE_* constants: IDLE, DOWN after a press in the hit box, DRAGGING once
     * the finger passes touchSlop.
     */
    private int touchMode;
    private int minFlingVelocity;

    private float scrollRange;
    /**
     * Drag origin; touchX moves forward only when a move actually shifts the thumb.
     */
    private float touchX;
    private float touchY;
    private float dragPosition;

    /**
     * 开启时开关位置  
     */
    private RectF onRect;
    /**
     * 关闭时开关位置  
     */
    private RectF offRect;
    
    private float density;

    private Paint paint = new Paint();

    public interface OnKCheckBoxOnCheckListener {
        void onCheckChanged(View view, boolean checked);
    }

    public KSwitchButton2(Context context) {
        super(context);
        initView();
    }

    public KSwitchButton2(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }
    
    /**
     * Decodes the bitmaps and derives the geometry from their sizes; runs from both constructors
     * and again from onAttachedToWindow once the bitmaps were recycled. It does not touch
     * actualPosition, so the switch keeps its place.
     */
    private void initView(){
    	BrowserLogger.debug("KSwitchButton","initUI");
    	
    	this.animPositions = new float[11];
        
        // Each image is decoded with a sample size chosen for the given width and height, so the
        // sizes read below are those of the decoded bitmaps, not of the resources.
        backgroundBitmap = decodeSampledBitmap(getResources(), R.drawable.switch_bg2, 108, 60);
        borderBitmap = decodeSampledBitmap(getResources(), R.drawable.switch_border2, 80, 60);
        handlerOnBitmap = decodeSampledBitmap(getResources(), R.drawable.switch_handler2_on, 45, 45);
        handlerOffBitmap = decodeSampledBitmap(getResources(), R.drawable.switch_handler2_off, 45, 45);
        handlerPressedBitmap = decodeSampledBitmap(getResources(), R.drawable.setting_switch_handler_pressed, 45, 45);
        backgroundWidth = backgroundBitmap.getWidth();
        
        borderWidth = borderBitmap.getWidth();
        handlerWidth = handlerOnBitmap.getWidth();
       
        backgroundHeight = backgroundBitmap.getHeight();
        borderHeight = borderBitmap.getHeight();
        density = getResources().getDisplayMetrics().density;
        
        thumbInset = (float)2.5*density;
        topOffset  = (float)2.5*density;
        
        // On rect sits at the far right: its left edge is the measured width minus the thumb
        // width. Example at density 2 with borderWidth 80 and handlerWidth 45: thumbInset 5, left
        // = 80 + 10 - 45 = 45.
        onRect = new RectF((int)(borderWidth + thumbInset * 2 - handlerWidth), 0, (int)(borderWidth + thumbInset * 2), handlerWidth);
        // The off position lies density/2 px left of 0, e.g. -1 at density 2.
        offRect = new RectF(0-density/2, 0, handlerWidth-density/2, handlerWidth);

        ViewConfiguration config = ViewConfiguration.get(getContext());
        touchSlop = config.getScaledTouchSlop();
        minFlingVelocity = config.getScaledMinimumFlingVelocity();
        
        //计算可以滚动的范围
        scrollRange = getThumbScrollRange();
        
        //切换效果里使用的一些变量的赋值
        animPositions[0] = 0-density/2;
        // Frames 1..10 split scrollRange evenly and frame 0 equals offRect.left; with scrollRange
        // 45 the frames are -1, 4.5, 9 … 45, so frame 10 equals onRect.left, which comes from the
        // same truncated sum.
        for(int i = 1;i <= 10;i++){
			animPositions[i] = (scrollRange / 10)*i;
		}
        
    }
    
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// onDetachedFromWindow recycles the bitmaps; rebuilding here lets a reattached view draw
		// again.
		if (backgroundBitmap == null || backgroundBitmap.isRecycled()) {
			initView();
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		//回收记录的图片
		recycleBitmap(clipBitmap);
		recycleBitmap(backgroundBitmap);
		// After any draw roundedBitmap is the same object as clipBitmap, since clipRoundedBitmap
		// returns the field it sets; the isRecycled check in recycleBitmap keeps this call from
		// recycling it twice.
		recycleBitmap(roundedBitmap);
		recycleBitmap(handlerOnBitmap);
		recycleBitmap(handlerOffBitmap);
		recycleBitmap(handlerPressedBitmap);
		recycleBitmap(borderBitmap);
	}
	
	
	private void recycleBitmap(Bitmap bitmap) {
		if (null != bitmap && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}
	
	/**
	 * 设置初始状态
	 * @param checked
	 */
	protected void setSwitchState(boolean checked){
		BrowserLogger.debug("KSwitchButton","setSwitchState");
		// Sets the state without animation or listener call, keeping active and the snapped
		// position in step.
		active = checked;
		if(active){
			 actualPosition = onRect.left;
		}else{
			actualPosition = offRect.left;
		}
	}
	
	/**
	 * Left edge of the thumb in view pixels. Drawing, the release decision and isChecked all read
	 * it.
	 */
	float actualPosition;
	
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        BrowserLogger.debug("KSwitchButton","onDraw");
        
     	// While animating, each draw advances one frame and calls invalidate to ask for the next,
     	// so the motion runs at the draw rate over 11 frames plus one closing draw.
     	if(animating){
     		// active holds the side the animation started from: from on, frames count down 10..0
     		// toward off; from off, they count up 0..10.
     		if(active) {
     			if(animFrame >= 0 && animFrame <= 10){
     				BrowserLogger.debug("KSwitchButton","mCurPosition--->"+animFrame);
            		actualPosition = animPositions[animFrame--];
            	}else {
            		// animFrame fell to -1 with the thumb left at frame 0, so the switch becomes
            		// off and reports it.
            		animFrame = 0;
            		animating = false;
            		active = false;
            		if (mOnCheckListener != null) {
                        mOnCheckListener.onCheckChanged(this, false);
                    }
            	}
            }else {
            	if(animFrame >= 0 && animFrame <= 10){
            		actualPosition = animPositions[animFrame++];
            	}else {
            		// animFrame reached 11 with the thumb left at frame 10, so the switch becomes
            		// on and reports it.
            		animFrame = 10;
                	animating = false;
                	active = true;
            		if (mOnCheckListener != null) {
                        mOnCheckListener.onCheckChanged(this, true);
                    }
            	}
            }
     		
     		// The previous frame's clip bitmap is released before a new one is built for this
     		// draw.
     		recycleBitmap(clipBitmap);
            // The window's left edge in background coordinates cancels the draw offset below: (-p
            // + bw/2 - hw/2 + inset) + (hw/2 - bw/2 + p) = inset, so the borderWidth-wide window
            // always lands at view x = thumbInset and only the background slides behind it.
            clipBitmap = clipRoundedBitmap(
            		backgroundBitmap, 
                	(int) ( -actualPosition + backgroundWidth / 2 - handlerWidth / 2 + thumbInset), 
                	(int) ( -actualPosition + backgroundWidth / 2 - handlerWidth / 2 + thumbInset + borderWidth), 
                	backgroundHeight / 2, backgroundHeight / 2);
            // A null result means building the bitmap threw; nothing is drawn, and while animating
            // the next frame is not requested from here.
            if(clipBitmap == null) {
            	return;
            }
            canvas.drawBitmap(clipBitmap, handlerWidth / 2 - backgroundWidth / 2 + actualPosition, topOffset, paint);
            
            // During the animation the thumb keeps the image of its starting side, because active
            // changes only when the animation ends.
            canvas.drawBitmap(
            		active ? handlerOnBitmap : handlerOffBitmap, 
            		actualPosition, 
            		topOffset-thumbInset, paint);
            
            invalidate();
     	}else{
     		
     		recycleBitmap(clipBitmap);
            clipBitmap = clipRoundedBitmap(
            		backgroundBitmap, 
                	(int) ( -actualPosition + backgroundWidth / 2 - handlerWidth / 2 + thumbInset), 
                	(int) ( -actualPosition + backgroundWidth / 2 - handlerWidth / 2 + thumbInset + borderWidth), 
                	backgroundHeight / 2, backgroundHeight / 2);
            if(clipBitmap == null) {
            	return;
            }
            
            canvas.drawBitmap(clipBitmap, handlerWidth / 2 - backgroundWidth / 2 + actualPosition, topOffset, paint);
           
            BrowserLogger.debugFormat("KSwitchButton","is pressed:%s", pressed);
     		canvas.drawBitmap(
            		active ? handlerOnBitmap : handlerOffBitmap, 
            		actualPosition, 
            		topOffset-thumbInset, paint);
     	}
     	
    }
    
    /** 
     * 裁剪不规则图片
     * @param bitmap    原型图 
     * @param boundaryX  圆角弧度(半径) 
     */     
    public Bitmap clipRoundedBitmap(Bitmap bitmap,   
            int left, 
            int right, 
            float boundaryX, 
            float boundaryY) {     
        try {     
            // Builds a transparent background-sized bitmap, paints an anti-aliased rounded rect
            // over columns left..right with corner radius boundaryX, then draws the source with
            // SRC_IN so only pixels inside that rect remain; the result is also kept in
            // roundedBitmap.
            roundedBitmap =   
                Bitmap.createBitmap(bitmap.getWidth(),  
                        bitmap.getHeight(),   
                        Bitmap.Config.ARGB_8888);     
            Canvas canvas = new Canvas(roundedBitmap);     
            Paint paint = new Paint();     
            // The rect spans the full height of backgroundBitmap and serves as both source and
            // destination, so copied pixels keep their place.
            Rect rect = new Rect(left, 0, right, backgroundBitmap.getHeight());     
            RectF rectF = new RectF(rect);     
            paint.setAntiAlias(true);     
            canvas.drawARGB(0, 0, 0, 0);     
            canvas.drawRoundRect(rectF, boundaryX, boundaryX, paint);     
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));     
            canvas.drawBitmap(bitmap, rect, rect, paint);     
            return roundedBitmap;     
        } catch (Exception e) {     
        	DebugLog.log("KSwitchButton",e.toString());
             return null;     
        }     
    }
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the measure specs: width is the border plus an inset on each side and height is
        // the border height, e.g. 80 + 2 × 5 = 90 by 60.
        int newWidth = (int) (borderWidth + thumbInset * 2);
        int newHeight = (int) borderHeight;
        setMeasuredDimension(newWidth, newHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	float x, y;
        // Every event feeds the tracker so commitChange can read the release velocity.
        velocityTracker.addMovement(ev);
        switch (ev.getAction()) {
        	case MotionEvent.ACTION_DOWN:
        		x = ev.getX();
        		y = ev.getY();
        		// Only a press inside the widened hit box on an enabled view arms a tap or drag;
        		// any other press leaves touchMode unchanged.
        		if(isEnabled() && hitThumb(x, y))
        		{
        			pressed = true;
        			touchMode = TOUCH_MODE_DOWN;
        			touchX = x;
        			touchY = y;
        		}
        		BrowserLogger.debug("KSwitchButton","ACTION_DOWN");
        		BrowserLogger.debug("KSwitchButton","hitThumb(x, y)--->"+hitThumb(x, y));
        		BrowserLogger.debug("KSwitchButton","mTouchX--->"    + touchX);
				BrowserLogger.debug("KSwitchButton","mTouchY--->"    + touchY);
        		break;
        	case MotionEvent.ACTION_MOVE:
        		switch(touchMode){
        			case TOUCH_MODE_IDLE :
        				BrowserLogger.debug("KSwitchButton","ACTION_MOVE");
        				BrowserLogger.debug("KSwitchButton","TOUCH_MODE_IDLE");
        				pressed = false;
        			break;
        			case TOUCH_MODE_DOWN :
        				pressed = true;
        				x = ev.getX();
        				y = ev.getY();
        				
        				// Moving past touchSlop on either axis turns the press into a drag,
        				// rebases the origin at this point and starts from the current thumb
        				// position.
        				if (Math.abs(x - touchX) > touchSlop || Math.abs(y - touchY) > touchSlop) {
	        				touchMode = TOUCH_MODE_DRAGGING;
                            // Stops scrolling parents from taking over the gesture once dragging
                            // starts.
                            getParent().requestDisallowInterceptTouchEvent(true);
                            touchX = x;
	        				touchY = y;
	        				dragPosition = actualPosition;
                            return true;
	        			}
        				BrowserLogger.debug("KSwitchButton","ACTION_MOVE");
        				BrowserLogger.debug("KSwitchButton","TOUCH_MODE_DOWN");
        				
        				BrowserLogger.debug("KSwitchButton","mTouchX--->"    + touchX);
        				BrowserLogger.debug("KSwitchButton","mTouchY--->"    + touchY);
      				
        			break;
        			case TOUCH_MODE_DRAGGING :
        				pressed = true;
        				x = ev.getX();
        				float dx = x - touchX;
                        // Clamped to 0..scroll range, e.g. dragPosition 40 plus dx 10 with range
                        // 45 gives 45; as touchX moves only when the position changes, finger
                        // travel past an end is not stored up.
                        float newPos = Math.max(0, Math.min(dragPosition + dx, getThumbScrollRange()));
                        
                        BrowserLogger.info("KSwitchButton","newPos--->"+newPos);
                        if (newPos != dragPosition) {
                        	dragPosition = newPos;
                        	actualPosition = dragPosition;
                            touchX = x;
                            invalidate();
                        }
           				BrowserLogger.debug("KSwitchButton","ACTION_MOVE");
           				BrowserLogger.debug("KSwitchButton","TOUCH_MODE_DRAGGING");
           				BrowserLogger.debug("KSwitchButton","mTouchX--->"    + touchX);
           				BrowserLogger.debug("KSwitchButton","mTouchY--->"    + touchY);
           				BrowserLogger.debug("KSwitchButton","mThumbPosition--->"    + dragPosition);
           				return true;
        			default :break;
        		}
        		invalidate();
        	break;
        	case MotionEvent.ACTION_CANCEL:
        	case MotionEvent.ACTION_UP:
        		BrowserLogger.debug("KSwitchButton","ACTION_CANCEL");
        		BrowserLogger.debug("KSwitchButton","mTouchMode--->" + touchMode);
        		BrowserLogger.debug("KSwitchButton","isChecked()--->" + isChecked());
        		// Release and cancel both clear the press state.
        		pressed = false;
				invalidate();
        		// A drag is settled by position or fling. A press released without dragging
        		// animates from the current side to the opposite one.
        		if(touchMode == TOUCH_MODE_DRAGGING) {
                    commitChange(ev);
                    return true;
                }else{
              		// A cancel in this mode only resets; isChecked() supplies the starting side
              		// for the tap animation.
              		if (touchMode == TOUCH_MODE_DOWN && ev.getAction() == MotionEvent.ACTION_UP) {
              			startAnimation(isChecked());
              		}
                   	touchMode = TOUCH_MODE_IDLE;
                  	velocityTracker.clear();
            	}
        		invalidate();
        		break;
        }
        BrowserLogger.debug("KSwitchButton","mIsPressed--->" + pressed);
        invalidate();
        return true;
    }
    
    /** 开关的滚动范围 */
    private int getThumbScrollRange() {
        // Travel of the thumb's left edge: measured width minus thumb width, truncated to int,
        // e.g. 90 - 45 = 45.
        return (int) (borderWidth + thumbInset * 2 - handlerWidth);
    }
    private static final int TOUCH_MODE_IDLE     = 0;
    private static final int TOUCH_MODE_DOWN     = 1;
    private static final int TOUCH_MODE_DRAGGING = 2;
    private VelocityTracker velocityTracker = VelocityTracker.obtain();
    
    /** 开关按钮扩大可触摸范围 */
    private boolean hitThumb(float x, float y) {
        // Extend the horizontal touch target, to make it easier to use.
        int extraTouchWidth = touchSlop;
        // Accepts touches up to touchSlop outside each edge of the box 0..(borderWidth + 2 ×
        // thumbInset) by 0..borderHeight; y1 is the left bound for x.
        int y1 = (int) (0) - touchSlop;
        int x2 = (int) (0 + borderWidth + thumbInset * 2 + touchSlop);
        float y2 = borderHeight + touchSlop;
        return (x > y1 && x < x2 && y > 0 - extraTouchWidth && y < y2);
    }

    /**
     * Ends a drag: touchMode goes idle and the base View receives a synthetic cancel. Only an
     * ACTION_UP on an enabled view decides a new state and notifies; otherwise the thumb snaps to
     * the side isChecked() reports without notifying.
     */
    private void commitChange(MotionEvent ev) {
        touchMode = TOUCH_MODE_IDLE;
        boolean commitChange = (ev.getAction() == MotionEvent.ACTION_UP && isEnabled());
        cancelTouch(ev);
        BrowserLogger.debug("KSwitchButton","commitChange--->"+commitChange);
        if (commitChange) {
            // Units of 1000 give pixels per second, the unit of minFlingVelocity; a fast fling
            // sets the state by direction alone, rightward meaning on.
            velocityTracker.computeCurrentVelocity(1000);
            float xVelocity = velocityTracker.getXVelocity();
            
            if (Math.abs(xVelocity) > minFlingVelocity) {
            	active = (xVelocity > 0) ? true : false;
            } else {
            	// Slow release: on when the thumb centre is at or past the track centre. Example
            	// with borderWidth 80, inset 5, handler 45: the centre line is 45, so any position
            	// from 22.5 up is on.
            	if ((actualPosition + handlerWidth / 2f) >= borderWidth / 2f + thumbInset) {
                    active = true;
                } else {
                    active = false;
                }
            }
            // The listener is called even when the state ends where it began.
            setThumbPosition(active);
            if (mOnCheckListener != null) {
                mOnCheckListener.onCheckChanged(this, active);
            }
        } else {
            setThumbPosition(isChecked());
        }
        
    }

    /**
     * Same midpoint rule as commitChange, read from the position alone, so it follows drags and
     * animation frames rather than the active field.
     */
    public boolean isChecked() {
        return actualPosition >= (borderWidth / 2f + thumbInset) - handlerWidth / 2;
    }
    
    /**
     * Sends a copy of the event as ACTION_CANCEL to View's own handler and recycles the copy,
     * leaving the original event as it was.
     */
    private void cancelTouch(MotionEvent ev) {
        MotionEvent event = MotionEvent.obtain(ev);
        event.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(event);
        event.recycle();
    }
    
   
    /**
     * Arms the animation drawn in onDraw, starting animFrame at the frame of the current side: 10
     * for on, 0 for off; it does not invalidate, which onTouchEvent does right after.
     */
    private void startAnimation(boolean isToRight){
    	active = isToRight;
    	animating = true;
    	if(!active){
    		animFrame = 0;
    	}else{
    		animFrame = 10;
    	}
    }
    
    private void setThumbPosition(boolean active) {
        if (active) {
        	actualPosition = onRect.left;
        } else {
        	actualPosition = offRect.left;
        }
    }

    public void setKCheckBoxOnCheckListener(
            OnKCheckBoxOnCheckListener onCheckListener) {
        mOnCheckListener = onCheckListener;
    }

    /**
     * Two-pass decode: the first pass with inJustDecodeBounds reads only the size, which picks the
     * sample size for the real second decode.
     */
    public Bitmap decodeSampledBitmap(Resources res, int resId,    int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);   
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);   
        options.inJustDecodeBounds = false;   
        return BitmapFactory.decodeResource(res, resId, options);
    }
   
    /**
     * Takes the rounded ratio on each axis and keeps the smaller, so neither side falls far below
     * the request; e.g. 216 x 120 for 108 x 60 gives 2, and 100 x 50 fits both and stays 1.
     */
    public int calculateInSampleSize(BitmapFactory.Options options,   int reqWidth, int reqHeight) {   
        final int height = options.outHeight;   
        final int width = options.outWidth;   
        int inSampleSize = 1;   
        if (height > reqHeight || width > reqWidth) {   
            final int heightRatio = Math.round((float) height/ (float) reqHeight);   
            final int widthRatio = Math.round((float) width / (float) reqWidth);   
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;   
        }   
        return inSampleSize;   
    }
}
