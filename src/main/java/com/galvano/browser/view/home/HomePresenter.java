/*
 * Links the main controller to whichever home page view is installed: the view calls back through
 * the delegate methods to load URLs, open links and channels, and most other methods forward to
 * the view only while one is set, so those calls do nothing before setHomeView or after destroy.
 * Installing a view builds the top and bottom info bar containers from it. When the view reports
 * its data loaded, a background task checks the launch against saved tab state, an external launch
 * and the scheduled default open time.
 */
package com.galvano.browser.view.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;

import com.galvano.browser.BrowserTab;
import com.galvano.browser.KTabController;
import com.galvano.browser.MainController;
import com.galvano.browser.content.widget.infobar.InfoBarContainer;
import com.galvano.browser.entity.EntityStore;
import com.galvano.browser.entity.WebAddress;
import com.galvano.browser.env.TabEnvironment;
import com.galvano.browser.home.HomeScreenShotLoadManager;
import com.galvano.browser.home.HomeViewDelegate;
import com.galvano.browser.home.data.HomeData;
import com.galvano.browser.home.view.HomeView;
import com.galvano.browser.home.view.HomeViewBase;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.model.impl.GridItem;
import com.galvano.browser.utils.BrowserLogger;
import com.galvano.browser.utils.ClipboardUtils;

import java.util.Calendar;
import java.util.Vector;

public class HomePresenter implements HomeViewDelegate, HomeView.OnMoveScrollStateListener, HomeViewBase.OnHomeDataLoadedListener {

    private final Context context;
    private InfoBarContainer topInfoBarContainer;
    private InfoBarContainer bottomInfoBarContainer;
    private final MainController mainController;
    private HomeViewBase homeView = null;

    public HomePresenter(MainController mainController) {
        this.mainController = mainController;
        this.context = mainController.getContext2();
    }

    public void setHomeView(HomeViewBase v) {
        // A null view, the view already installed or a null controller leaves everything
        // unchanged; otherwise the old view is destroyed and both info bar containers are rebuilt,
        // so containers fetched earlier from the getters still belong to the old view.
        if (mainController != null && v != null && v != homeView) {
            if (homeView != null) homeView.onDestroy();
            homeView = v;
            homeView.setDelegate(this);
            topInfoBarContainer = new InfoBarContainer(mainController.getActivity(),
                    homeView.getContainer(), true);
            bottomInfoBarContainer = new InfoBarContainer(mainController.getActivity(),
                    homeView.getInfoBarContainer(), true);
            homeView.setDataLoadedListener(this);
            if (homeView instanceof HomeView) ((HomeView)homeView).setOnMoveScrollStateListener(this);
        }
    }

    public InfoBarContainer getTopInfoBarContainer() {
        return topInfoBarContainer;
    }
    
    public InfoBarContainer getBottomInfoBarContainer() {
        return bottomInfoBarContainer;
    }

    @Override
    public void openHomeEntry(String url) {
        // Entry links are wrapped in EntityStore while loadUrl wraps the URL in WebAddress; both
        // pass the same 0 and 2 to the controller.
        mainController.loadUrl(new EntityStore(url), 0, 2);
    }

    @Override
    public void loadUrl(String url) {
        mainController.loadUrl(new WebAddress(url), 0, 2);
    }

    @Override
    public void openLink(String url) {
        mainController.openInNewTab(url, false);
    }

    @Override
    public void openChannel(String channelId) {
        mainController.openChannel(channelId);
    }

    @Override
    public void onHomeDataLoaded() {
        BrowserLogger.debug("_tag", "onHomeDataLoaded");
        // The check runs on the shared thread pool, with the launching intent as its only
        // parameter.
        new StartupCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Intent[] { mainController.getActivity().getIntent() });
    }

    public Object saveHomeState() {
        if (homeView != null) return homeView.saveState();
        return null;
    }

    public void restoreHomeState(Object state) {
        if (homeView != null) homeView.resetState(state);
    }

    public void setTabCount(int count) {
        if (homeView != null) homeView.setTabCount(count);
    }

    public Bitmap captureHomeBitmap() {
        Bitmap bitmap = null;

        // A view that has not been laid out has zero size and yields null.
        if (homeView != null && homeView.getWidth() != 0 && homeView.getHeight() != 0) {
            try {
                // RGB_565 uses 2 bytes a pixel and has no alpha, so the canvas is filled white
                // before drawing; a 1080 by 1920 view takes 1080 * 1920 * 2 = 4,147,200 bytes. A
                // NullPointerException while drawing or an OutOfMemoryError while allocating
                // returns null.
                bitmap = Bitmap.createBitmap(homeView.getWidth(), homeView.getHeight(),
                        Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(Color.WHITE);
                homeView.draw(canvas);
            } catch (NullPointerException ex) {
                return null;
            } catch (OutOfMemoryError err) {
                return null;
            }

            return bitmap;
        }

        return null;
    }

    public void refreshLayout() {
        if (homeView != null) homeView.requestLayout();
    }

    /**
     * Drops the home view; MainController destroys the view itself.
     */
    public void destroy() {
        homeView = null;
    }

    public void refreshScreenShots() {
        HomeScreenShotLoadManager.getInstance().reset();
    }

    public void refreshHomePage() {
        if (homeView != null) {
            // The search engine logo is refreshed first, then the page is entered again with its
            // current visibility.
            homeView.updateSearchEnginLogo(false);
            homeView.EnterHomePage(homeView.getVisibility() == View.VISIBLE);
        }
    }

    /**
     * Returns true whether or not a view received the data.
     */
    public boolean setHomeData(HomeData data) {
        if (homeView != null) homeView.setData(data);
        return true;
    }
    
    public void onHistoryUpdated(Vector<GridItem> accessSites) {
        if (homeView != null) homeView.onHistoryUpdated(accessSites);
    }

    public void addQuickSite(Intent intent) {
        if (homeView != null) homeView.addQuickSite(intent);
    }

    public void setHomeViewVisibility(int visibility) {
        if (homeView != null) homeView.setVisibility(visibility);
    }

    public void setHomeTranslationX(float transX) {
        if (homeView != null) homeView.setTranslationX(transX);
    }

    public void setHomeTranslationY(float transY) {
        if (homeView != null) homeView.setTranslationY(transY);
    }

    public void enableQuickAccessAdd() {
        if (homeView != null) homeView.enableQuickAccessAdd();
    }

    public HomeViewBase getHomeView() {
        return homeView;
    }

    @Override
    public void onMoveOrScrollEnd() {
        // The end of a home page move or scroll tells the full-screen state that the home page is
        // showing.
        mainController.getFullScreenStatus().onHomePage();
        
    }
    
    public void onHomeHidden() {
    }
    
    public void enterHomePage() {
        if (homeView != null) {
            homeView.EnterHomePage(homeView.getVisibility() == View.VISIBLE);
        }
    }
    
    public void setHomePageEntered(boolean bEnter) {
        if (homeView != null) {
            homeView.EnterHomePage(bEnter);
        }
    }
    
    public boolean isGridEditStatus() {
        if (homeView != null) {
            return homeView.isGridEditStatus();
        }
        return false;
    }
    
    public void resetGridEditStatus() {
        if(homeView != null) {
           homeView.resetGridEditStatus();
        }
    }
    
    @Override
    public void onGridEditModeChanged(boolean animated) {
        if(homeView != null) {
            homeView.PrepareForHomeViewGridEditMode(animated);
        }
        
        // Only an animated change of grid edit mode can show the current tab again.
        if(mainController != null && animated) {
            showNewTabIfNeeded();
        }
    }
    
    public void showNewTabIfNeeded() {
        // When the clipboard utility reports a tab refresh is needed, the current tab's WebView is
        // detached and the tab shown again; a missing tab controller or current tab does nothing.
        if(ClipboardUtils.isTabRefreshNeeded()){
            KTabController tabController = mainController.getTabController();
            if(tabController != null){
                BrowserTab tab = tabController.getCurrentTab();
                if(tab != null){
                    mainController.detachTabWebView(tab);
                    mainController.showTab(tab);
                }
            }
        }
    }

    @Override
    public void setAnimating(boolean animating) {
        if (mainController != null) mainController.setAnimating(animating);
    }
    
    public void setDragGridViewBlocked(boolean bBlocked) {
        if (homeView != null) {
            homeView.setDragGridViewBlocked(bBlocked);
        }
    }

    /**
     * doInBackground returns true only when no blocking condition holds and the scheduled default
     * open time has come.
     */
    private class StartupCheckTask extends AsyncTask<Intent, Object, Boolean> {

        @Override
        protected Boolean doInBackground(Intent... params) {
            if (params == null) {
                return false;
            }
            
            // Saved tab state or a launch from outside the browser each end the check with false.
            if (TabEnvironment.hasTabState()) {
                return false;
            }
            
            if (ClipboardUtils.isExternalLaunch(mainController.getActivity())) {
                return false;
            }
            
            long tripsDefaultOpenTime = BrowserSettingsModel.getInstance()
            	.getTripsDefaultOpenTime();
            // The stored time is compared with the current epoch milliseconds, so any time at or
            // before now counts as due.
            if (tripsDefaultOpenTime <= Calendar.getInstance().getTimeInMillis()) {
                return true;
            }
            
            return false;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
        	super.onPostExecute(result);
        }
    }
}
