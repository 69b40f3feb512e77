package com.galvano.toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * ToolkitContentView is a base class for any content, which should extends this class and
 * will be wrapped in ToolkitActivity. {@link ToolkitActivity}
 */
public 
abstract 
class ToolkitContentView extends FrameLayout {

    /**
     * Three FrameLayout constructors, so subclasses can be created in code or inflated from XML.
     */
    public ToolkitContentView(Context context) {
        super(context);
    }

    public ToolkitContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToolkitContentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Handles backward navigation events which happened in ToolkitActivity.
     */
    public void onBackNavigate(){}
    
    /**
     * Callback when the content view come back from another view.
     */
    public void onBecomeTop() {}
    
    /**
     * Callback when the content view result is available.The base class 
     * does nothing in the callback.
     */
    public void onResult(int requestCode, int resultCode, Intent data){}
    

    /**
     * Called once after the view is pushed and has set its title.
     */
    public void setUp(){}
    
    /**
     * Empty defaults implements in the base class to save the marginal works. 
     */
    public void pauseContent(){}
    
    public void resumeContent(){}

    /**
     * Called when the view is popped, or when the last view is closed by Back.
     */
    public void release(){}
    
    /**
     * Return true to handle Back yourself and stay on the stack.
     */
    public boolean consumeBackPress() {
        return false;
    }
    
    /**
     * Called on push and again when Back makes this view the top. It is expected to call
     * activity.setTitle.
     */
    public abstract void setTitle(Activity activity);
}
