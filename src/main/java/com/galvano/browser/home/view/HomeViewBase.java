/*
 * Abstract RelativeLayout for the browser's home page view. It stores the delegate and data-loaded
 * listener passed to its setters, exposes two FrameLayouts that subclasses provide, and answers
 * whether the current tab is incognito. Grid editing, state save and restore, history, tab count,
 * search logo and screenshots are all left to subclasses.
 */
package com.galvano.browser.home.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.galvano.browser.KTabController;
import com.galvano.browser.MainController;
import com.galvano.browser.home.HomeViewDelegate;
import com.galvano.browser.home.data.HomeData;
import com.galvano.browser.model.impl.GridItem;
import com.galvano.browser.screen.BrowserActivity;

import java.util.Vector;

public abstract class HomeViewBase extends RelativeLayout {

    /**
     * Assigned by subclasses; getContainer and getInfoBarContainer return null until they are.
     */
    protected FrameLayout mContainer;
    protected FrameLayout mInfoBarContainer;
    private HomeViewDelegate mDelegate;
    private OnHomeDataLoadedListener mOnDataLoadedListener;

    public interface OnHomeDataLoadedListener {
        void onHomeDataLoaded();
    }

    /**
     * Plain holder of a scroll offset and a first visible position.
     */
    public static class State {
        public int scrollY;
        public int fristVisiblePosition;
    }

    public abstract void PrepareForHomeViewGridEditMode(boolean isForVoiceMode);

    public abstract void enableQuickAccessAdd();

    public abstract boolean isGridEditStatus();

    /**
     * 退出GridEdit
     */
    public abstract void resetGridEditStatus();

    /**
     * 主窗口触屏下，HomeView是否需要拦截
     */
    public abstract void setInterceptTouchEvent(boolean intercept);


    public void setDelegate(HomeViewDelegate delegate) {
        mDelegate = delegate;
    }
    public void setDataLoadedListener(OnHomeDataLoadedListener listener) {
        mOnDataLoadedListener = listener;
    }
    
    /**
     * Follows BrowserActivity's controller down to the current tab. A missing controller, tab
     * controller or current tab yields false.
     */
    protected boolean isIncognito() {
        MainController controller = BrowserActivity.getInstance().getController();
        if(controller == null) return false;
        
        KTabController  tabController = controller.getTabController();
        
        if(tabController != null && tabController.getCurrentTab()!=null){
            return tabController.getCurrentTab().isIncognito();
        }
        return false;
    }

    public abstract void setData(HomeData homeData);

    /**
     * State travels as Object, so its real type is whatever the subclass's saveState returns.
     */
    public abstract void resetState(Object state);

    public abstract Object saveState();

    public abstract void onDestroy();


    public ViewGroup getContainer(){
        return mContainer;
    }

    public ViewGroup getInfoBarContainer(){
        return mInfoBarContainer;
    }

    public abstract void updateSearchEnginLogo(boolean isNightMode);

    public abstract void setTabCount(int count);

    public abstract void onHistoryUpdated(Vector<GridItem> topVisitedSites);

    public abstract void setMutiWinAniState(boolean aniState);

    public abstract void addQuickSite(Intent intent);
    public abstract void setDragGridViewBlocked(boolean isblock);

    public abstract boolean isDragGridViewBlocked();

    /***
     * 获取当前屏幕截图（不含滚动内容）
     */
    public abstract Bitmap getScreenshotWithoutScroll();

    public abstract void EnterHomePage(boolean isAnimation);

    public HomeViewBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HomeViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
