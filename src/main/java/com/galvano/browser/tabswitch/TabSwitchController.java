/*
 * Runs a GL-drawn tab switcher laid over the browser content. It builds a GLUIView scene of
 * stacked layers on first use, splits the tab controller's tabs into normal and incognito lists,
 * and serves those lists to GLTabGallery through the Adapter methods. Entering, switching modes,
 * creating a tab and closing all run as MultiWindowStateManager animations, and the state, action
 * and progress callbacks move the new-tab tile, blend the background and chain the next step. Tab
 * and view work stays on the UI thread while scene setup runs on the GL thread, handed over with
 * ThreadUtils and GLUIView.runOnGLThread. Call initialize first, and expect most entry points to
 * do nothing until galleryState is 1.
 */
package com.galvano.browser.tabswitch;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.KApplication;
import com.galvano.browser.KTabController;
import com.galvano.browser.MainController;
import com.galvano.browser.BrowserTab;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.tabswitch.gl_draw.GLTabGallery;
import com.galvano.browser.tabswitch.gl_draw.GLUIView;
import com.galvano.browser.tabswitch.gl_draw.GallerySurface;
import com.galvano.browser.tabswitch.gl_draw.IncognitoTipView;
import com.galvano.browser.tabswitch.gl_draw.NewTabView;
import com.galvano.browser.tabswitch.gl_draw.TabListLayer;
import com.galvano.browser.tabswitch.gl_draw.TabSlider;
import com.galvano.browser.tabswitch.gl_draw.TransitionOverlay;
import com.galvano.browser.tabswitch.gl_draw.util.ColorInterpolator;
import com.galvano.browser.tabswitch.gl_draw.data.BackgroundData;
import com.galvano.browser.tabswitch.gl_draw.data.GLBitmapCache;
import com.galvano.browser.tabswitch.gl_draw.data.GLResourceManager;
import com.galvano.browser.tabswitch.gl_draw.data.TabBitmapCache;
import com.galvano.browser.tabswitch.gl_draw.gl_base.GLAlphaManager;
import com.galvano.browser.tabswitch.gl_draw.gl_base.GLRender;
import com.galvano.browser.tabswitch.gl_draw.glview.GLView;
import com.galvano.browser.ui.widget.ToastUtils;
import com.galvano.browser.utils.DensityUtils;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import org.chromium.base.ThreadUtils;

/**
 * Acts as the gallery's data Adapter and action Listener, hears progress from the state manager,
 * and takes touches on the new-tab tile and the gallery.
 */
public class TabSwitchController implements MultiWindowStateManager.OnAnimatListener, MultiWindowStateManager.OnStateChangeListener,
        GLTabGallery.Adapter, GLTabGallery.Listener, GLView.OnTouchListener {

    private MainController mainController;
    private ViewGroup normalContainer;
    private ViewGroup container;
    private KTabController tabController;

    /**
     * These start values are never read: updateBackgroundColors overwrites all three from the
     * night-mode setting before it uses them.
     */
    private int gradientTopColor = 0xFFF5A951;
    private int gradientBottomColor = 0xFFF5A951;
    private int gradientCenterColor = 0xFFF5A951;

    GalleryViewSwitcher modeIndicator;

    /**
     * Created in createView and null before it, so any method that reads it needs the view to
     * exist.
     */
    MultiWindowStateManager stateManager;

    TransitionOverlay transitionOverlay;
    GLUIView glUiView;
    GLTabGallery tabGallery;

    TabListLayer tabListLayer;
    GallerySurface gallerySurface;
    IncognitoTipView incognitoTipView;
    /**
     * Snapshots built by refreshTabLists in tab-controller order. Gallery indexes point into these
     * lists, not into the tab controller, and onTabRemoved and onCloseAll edit them in place.
     */
    private ArrayList<BrowserTab> normalTabs;
    ArrayList<BrowserTab> incognitoTabs;
    /**
     * Index 0 counts tabs removed in normal mode and index 1 in incognito mode, both bumped by
     * onTabRemoved.
     */
    private int[] closedTabCounts = new int[2];
    /**
     * Selected gallery index for each mode, returned by getSelectedIndex and updated by
     * refreshTabLists, onTabSelected and onTabActivated.
     */
    private int normalTabIndex = 0;
    private int incognitoTabIndex = 0;
    /**
     * 0 before createView. 2, 3 or 4 records the request that built the view until the init task
     * runs, and 1 from then on, including after the switcher closes.
     */
    int galleryState = 0;
    /**
     * 5dp converted once in initialize; it shifts the new-tab tile down and adds to its height
     * each time its bounds are set.
     */
    private int offsetPx;
    NewTabView tabCardView;
    TabSlider sliderView;

    private Resources resources;

    IncognitoTipView spareInfoBarB;
    GLView gradientView;

    /**
     * isShown turns true once the enter frames have rendered and false at the end of
     * releaseResources. isTransitioning covers the time from a show or switch request to the end
     * of its entry animation.
     */
    private boolean isShown = false;
    private boolean isTransitioning = false;

    private GLView glView;
    /**
     * Start of the current enter or close, used only for the debug timing toasts.
     */
    private long startTimeNanos = 0L;

    /**
     * @return true if the tab view is being displayed or in transition.
     */
    public boolean isBusy() {
        return this.isShown || this.isTransitioning;
    }

    /**
     * Must run before the other entry points, since showGallery, startModeSwitch and the adapter
     * methods use the controllers and resources stored here.
     */
    public void initialize(MainController mainController, ViewGroup container, ViewGroup normalContainer) {
        TabBitmapCache.getInstance().init(mainController);

        this.mainController = mainController;
        this.resources = this.mainController.getContext2().getResources();
        this.normalContainer = normalContainer;
        this.tabController = mainController.getTabController();
        this.container = container;
        this.offsetPx = DensityUtils.dpToPx(5.0f);
    }

    /**
     * Builds the view once, and later calls return at once with galleryState unchanged. Index 0
     * puts the GL view behind the container's other children until bringViewToFront raises it.
     * Every layer is created inside the init task, so those fields stay null until GLUIView runs
     * it.
     */
    private void createView(int galleryState) {
        if (glUiView != null) {
            return;
        }
        // Kept so the init task knows which request to replay once the scene exists.
        this.galleryState = galleryState;
        this.glUiView = new GLUIView(this.container.getContext(), null);
        this.container.addView(this.glUiView, 0);

        modeIndicator = new GalleryViewSwitcher();
        modeIndicator.init(this, this.glView, this.resources);
        stateManager = new MultiWindowStateManager();
        stateManager.addStateChangeListener(this);
        stateManager.addAnimatListener(this);
        glUiView.setInitTask(new Runnable() {
            @Override
            public void run() {

                transitionOverlay = new TransitionOverlay();

                tabGallery = new GLTabGallery(container.getContext());
                tabCardView = new NewTabView(resources);
                sliderView = new TabSlider();


                tabListLayer = new TabListLayer(container.getContext());
                gallerySurface = new GallerySurface();

                gradientView = new GLView();
                tabCardView.setOnTouchListener(TabSwitchController.this);
                // A listener makes the gallery take the touches of its bottom strip too.
                tabGallery.setOnTouchListener(TabSwitchController.this);
                modeIndicator.setGallery(tabGallery);
                // Bottom to top: background, cards, new-tab tile, growing page, tips, address bar.
                GLView root = glUiView.getScene().getRootView();
                root.addChild(gradientView);
                root.addChild(tabGallery);
                root.addChild(tabCardView);
                root.addChild(sliderView);
                root.addChild(tabListLayer);
                root.addChild(gallerySurface);
                root.addChild(transitionOverlay);

                // The request that created the view (2 show, 3 or 4 mode switch) is carried out
                // now that the GL side exists, unless the switcher got busy meanwhile.
                final int requested = TabSwitchController.this.galleryState;
                // Setting 1 before the post lets the replayed showGallery or startModeSwitch pass
                // its galleryState check instead of returning again.
                TabSwitchController.this.galleryState = 1;
                ThreadUtils.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A show or switch may already have started by the time this runs, and
                        // replaying it would start a second one.
                        if (isBusy()) {
                            return;
                        }
                        if (requested == 2) {
                            showGallery();
                        } else if (requested == 3 || requested == 4) {
                            startModeSwitch(requested == 3);
                        }
                    }
                });
            }
        });
        glUiView.setVisibility(View.VISIBLE);
    }

    public TabListLayer getTabListLayer() {
        return tabListLayer;
    }

    public GallerySurface getGallerySurface() {
        return gallerySurface;
    }

    /**
     * Waits a few rendered frames, then makes the gallery interactive and
     * starts the animation from {@code from} to {@code to}.
     */
    private void runEnterAnimation(final boolean entering, final float from, final float to) {

        // resumeRender resumes only while isBusy, which holds here because both callers set
        // isTransitioning first.
        this.resumeRender();

        GLRender.addRenderFrame(new GLRender.IRenderFrame() {
            // Post-decrement makes the check see 4, 3, 2, 1 and 0 and return, so the first five
            // frames are skipped and the sixth sees -1 and goes on.
            private int framesToSkip = 4;

            @Override
            public void onRenderFrame(GL10 gl) {
                if (this.framesToSkip-- >= 0) {
                    return;
                }
                // Removed before posting, so the UI step below runs once per enter.
                GLRender.removeRenderFrame(this);
                ThreadUtils.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (GLAlphaManager.getInstance().isDebugEnabled()) {
                            float elapsedMs = (System.nanoTime() - startTimeNanos) / 1000000.0f;
                            ToastUtils.showLong(KApplication.getInstance(), "Time Used to Enter: " + elapsedMs);
                        }
                        // Touch is enabled and the GL view raised only after frames have rendered.
                        // Only startModeSwitch passes entering as true, which also notifies
                        // mainController and reloads the selection and the tile icon.
                        setInteractive(true);
                        bringViewToFront(true);
                        isShown = true;
                        if (entering) {
                            mainController.onEnterModeSwitch(isIncognito());

                            updateTabSelection();
                            TabBitmapCache.getInstance().prepareCached(isIncognito());
                            tabCardView.loadIcon();
                        }

                        // start animation when render loop enabled
                        GLUIView.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                stateManager.startAnimation(from, to, 300L);
                            }
                        });
                    }
                });
            }
        });

        // The start progress is applied right away, before any frame is counted, and unpausing the
        // renderer lets the frame callback above start counting.
        this.stateManager.handleAnimationFrame(from);
        GLRender.setPaused(false);
    }

    public void showGallery() {
        this.createView(2);
        // Proceeds only while galleryState is 1. The call that first creates the view sets it to 2
        // and returns here; the init task then sets 1 and calls this again.
        if (1 != this.galleryState) {
            return;
        }
        // isTransitioning is set before the GL step calls runEnterAnimation, whose resumeRender
        // checks isBusy.
        this.glUiView.onResume();


        this.isTransitioning = true;
        this.startTimeNanos = System.nanoTime();

        // refresh tab lists firstly
        this.refreshTabLists();

        TabBitmapCache.getInstance().prepareCached(this.isIncognito());

        // Filled on the UI thread and read inside the GL task.
        final Rect rect = new Rect();
        this.mainController.getContentRect(rect);
        GLUIView.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                glUiView.prepare();
                updateBackgroundColors(1.0f);
                tabGallery.setVisible(true);

                tabCardView.setVisible(true);
                tabGallery.setStateManager(stateManager);
                gradientView.setBoundsFromArray(0.0f, 0.0f, GLView.viewportWidth, GLView.viewportHeight);
                tabGallery.setBoundsFromArray(0.0f, 0.0f, GLView.viewportWidth, GLView.viewportHeight);
                // Cards are half the content size, so a 1080x1920 content area gives 540x960
                // cards.
                tabGallery.setItemSize(rect.width() / 2, rect.height() / 2);
                tabGallery.setAdapter(TabSwitchController.this, isIncognito());
                tabGallery.setListener(TabSwitchController.this);

                // The tile is centred horizontally and placed at viewportHeight, just below the
                // visible area. onAnimationUpdate then slides it up. For example, a viewport 1080
                // wide and a tile 200 wide give x = 440.
                final float[] size = tabCardView.getSize();
                float x = (GLView.viewportWidth - size[0]) / 2.0f;
                float y = GLView.viewportHeight;
                tabCardView.setBoundsFromArray(x, y + offsetPx, size[0], size[1] + offsetPx);
                tabCardView.setLabelFade(TabSwitchController.this.isIncognito(), 1.0f);

                sliderView.setStateManager(stateManager);
                // Zero-size here; beginCreateTab or a mode switch gives it real rectangles later.
                sliderView.setBoundsFromArray(0.0f, 0.0f, 0.0f, 0.0f);

                transitionOverlay.setBoundsFromArray(0.0f, 0.0f, GLView.viewportWidth, GLView.viewportHeight);
                transitionOverlay.setBitmaps(TabBitmapCache.getInstance().getCachedBitmap(isIncognito()), TabBitmapCache.getInstance().getCachedLabelBitmap(isIncognito()));
                transitionOverlay.setStateManager(stateManager);

                // switch mode, note: now is opposite as current mode
                if (isIncognito()) {
                    modeIndicator.switchView(GalleryViewSwitcher.GalleryViewType.normal);
                } else {
                    modeIndicator.switchView(GalleryViewSwitcher.GalleryViewType.incognito);
                }

                GLRender.setActive(true);
                // entering is false, so mainController is not told about a mode switch and the
                // selection is left as refreshTabLists set it.
                tabGallery.enter(getScreenRect());
                runEnterAnimation(false, 0.0f, 1.0f);
            }
        });
    }

    /**
     * Starts the animation that switches between normal and incognito mode.
     */
    public void startModeSwitch(final boolean incognito) {
        // The request code tells the init task what to replay: 3 is replayed as
        // startModeSwitch(true) and 4 as startModeSwitch(false).
        if (incognito) {
            this.createView(3);
        } else {
            this.createView(4);
        }
        // Proceeds only while galleryState is 1. The call that first creates the view sets it to
        // the value passed in and returns here; the init task then sets 1 and calls this again.
        if (1 != this.galleryState) {
            return;
        }
        // With no current tab there is no thumbnail to animate from, so the call returns before
        // isTransitioning is set.
        if (this.tabController.getCurrentTab() == null) {
            return;
        }

        this.startTimeNanos = System.nanoTime();

        this.glUiView.onResume();
        this.isTransitioning = true;
        TabBitmapCache.getInstance().prepareCached(this.isIncognito());
        // The current page is captured first and the cache is then paused. runExitAnimation's
        // UI-thread step unpauses it.
        TabThumbnailCache.getInstance().captureCurrentThumbnail();
        TabThumbnailCache.getInstance().setPaused(true);


        final Rect rect = new Rect();
        this.mainController.getContentRect(rect);
        GLUIView.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                gradientView.setBoundsFromArray(0.0f, 0.0f, GLView.viewportWidth, GLView.viewportHeight);
                // The blend starts at 0 here, while showGallery starts it at 1.
                updateBackgroundColors(0.0f);
                tabGallery.setVisible(false);
                tabCardView.setVisible(false);
                sliderView.setVisible(true);
                // The gallery is hidden and detached from the state manager, so only the slider
                // and the overlay follow this animation.
                tabGallery.setStateManager(null);

                sliderView.setStateManager(stateManager);

                RectF boundsBg = new RectF(rect);
                RectF boundsFg = new RectF(rect); // rect shrunk to half size around the center
                // Insetting by a quarter of each dimension on every side halves the size. For
                // example, 1080x1920 is inset by 270 and 480, leaving 540x960 centred.
                boundsFg.inset(boundsBg.width() / 4, boundsBg.height() / 4);
                Bitmap thumbBitmap = TabThumbnailCache.getInstance().getThumbnail(tabController.getCurrentIndex());

                sliderView.setBackgroundRect(boundsBg);
                sliderView.setTransitionRects(boundsBg, boundsFg);
                sliderView.setThumbnail(new BackgroundData(thumbBitmap));
                sliderView.setIncognito(incognito);

                transitionOverlay.setBoundsFromArray(0.0f, 0.0f, GLView.viewportWidth, GLView.viewportHeight);
                transitionOverlay.setBitmaps(TabBitmapCache.getInstance().getCachedBitmap(isIncognito()), TabBitmapCache.getInstance().getCachedLabelBitmap(isIncognito()));
                transitionOverlay.setStateManager(stateManager);

                GLRender.setActive(true);
                // Setting state and action before starting lets onAnimationStart and
                // onAnimationEnd see IncognitoModeSwitch with SwitchModeIn and chain the later
                // stages from it.
                stateManager.setState(MultiWindowStateManager.ManagerState.IncognitoModeSwitch);
                stateManager.setAction(MultiWindowStateManager.AnimationAction.SwitchModeIn);
                runEnterAnimation(true, 0.0f, 1.0f);
            }
        });
    }

    /**
     * Forwards a release to the gallery only when the view exists and is visible, and does nothing
     * otherwise.
     */
    public void cancelGallery() {
        if (this.glUiView == null) {
            return;
        }
        if (this.tabGallery != null && this.glUiView.getVisibility() == View.VISIBLE) {
            this.tabGallery.onRelease();
        }
    }

    /**
     * False until the view exists. After that it is true only for the Normal and Folded states.
     */
    public boolean isInNormalState() {
        if (this.glUiView == null)
            return false;
        MultiWindowStateManager.ManagerState state = this.stateManager.getState();
        if (state == MultiWindowStateManager.ManagerState.IncognitoModeSwitch) {
            return false;
        }
        return state == MultiWindowStateManager.ManagerState.Normal || state == MultiWindowStateManager.ManagerState.Folded;
    }

    /**
     * Checks only that the scene was built, not isShown, and runs the close sequence directly with
     * no reverse animation.
     */
    public void exitGalleryIfShown() {
        if (this.glUiView == null) {
            return;
        }
        if (1 != this.galleryState) {
            return;
        }

        this.runExitAnimation();
    }

    /**
     * DeferredTask chooses at run time. A ready view refreshes the selection and the overlay
     * bitmaps, while a view that is not ready only rebuilds the tab lists.
     */
    public void requestRefresh() {
        if (this.glUiView == null) {
            return;
        }
        if (1 != this.galleryState) {
            return;
        }
        this.glUiView.postTask(new DeferredTask() {
            @Override
            public void runWhenReady() {
                refreshGalleryTabs();
            }

            @Override
            public void runWhenNotReady() {
                refreshTabLists();
            }
        });
    }

    /**
     * Stores the mode the switcher shows and new tabs open in; isIncognito reads it back.
     */
    public static void setIncognito(boolean incognito) {
        BrowserSettingsModel.getInstance().setIncognitoMode(incognito);
    }

    /**
     * Pauses only once the scene is built (galleryState 1). It is reached from releaseResources
     * after isShown has been cleared.
     */
    public void pauseRender() {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (TabSwitchController.this.glUiView == null) {
                    return;
                }
                if (1 != TabSwitchController.this.galleryState) {
                    return;
                }
                TabSwitchController.this.glUiView.onPause();
            }
        });
    }

    /**
     * Resumes only while shown or transitioning, so a resume that arrives after close does not
     * restart rendering.
     */
    public void resumeRender() {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (TabSwitchController.this.glUiView == null) {
                    return;
                }
                if (TabSwitchController.this.isBusy()) {
                    TabSwitchController.this.glUiView.onResume();
                }
            }
        });
    }


    /**
     * Read from the settings model on every call, so once setIncognito changes the mode, later
     * callbacks act on the other list.
     */
    public static boolean isIncognito() {
        return BrowserSettingsModel.getInstance().isIncognitoMode();
    }

    /**
     * No animation runs here. The indicator is hidden, the normal container goes back in front and
     * thumbnails unpause on the UI thread, and teardown follows 80 ms later. It is reached from
     * exitGalleryIfShown, onActionChanged and several onAnimationEnd branches.
     */
    private void runExitAnimation() {
        GLRender.requestRender();
        this.startTimeNanos = System.nanoTime();
        modeIndicator.switchView(GalleryViewSwitcher.GalleryViewType.none);
        ThreadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                bringViewToFront(false);
                TabThumbnailCache.getInstance().setPaused(false);
            }
        });
        ThreadUtils.postOnUiThreadDelayed(new Runnable() {
            @Override
            public void run() {
                releaseResources();
            }
        }, 80L);
    }

    /**
     * GL objects are released on the GL thread first, and the UI-thread state changes are posted
     * only after that. The view and galleryState are kept, so the next showGallery reuses the
     * scene and skips createView.
     */
    private void releaseResources() {
        GLUIView.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (null != normalTabs) {
                    normalTabs.clear();
                }
                if (null != incognitoTabs) {
                    incognitoTabs.clear();
                }
                stateManager.cancelAnimation();
                tabGallery.setListener(null);
                tabGallery.clear();
                GLRender.setActive(false);
                GLBitmapCache.getInstance().clear();
                GLResourceManager.getInstance().releaseAll();

                ThreadUtils.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TabBitmapCache.getInstance().recycleCached();

                        // isShown clears only after GL teardown, so pauseRender and
                        // onTabSwitcherClosed run on a released scene.
                        isShown = false;
                        pauseRender();
                        mainController.onTabSwitcherClosed();
                        if (GLAlphaManager.getInstance().isDebugEnabled()) {
                            float elapsedMs = (System.nanoTime() - startTimeNanos) / 1000000.0f;
                            ToastUtils.showLong(KApplication.getInstance(), "Time Used to Close: " + elapsedMs);
                        }
                    }
                });
            }
        });
    }

    /**
     * Both lists are null until refreshTabLists has run, so the adapter must not be queried before
     * showGallery.
     */
    @Override
    public int getTabCount(boolean incognito) {
        if (incognito) {
            return this.incognitoTabs.size();
        }
        return this.normalTabs.size();
    }

    @Override
    public int getSelectedIndex(boolean incognito) {
        if (incognito) {
            return this.incognitoTabIndex;
        }
        return this.normalTabIndex;
    }

    /**
     * The gallery index is mapped to a tab and then to its tab-controller index. It returns null
     * when the index is out of range or the tab is no longer in the controller. Home tabs take
     * their title from mainController and others from the thumbnail cache under the controller
     * index.
     */
    @Override
    public String getTabTitle(int index, boolean incognito) {
        BrowserTab tab;
        if (incognito) {
            if (index < 0 || index >= this.incognitoTabs.size()) {
                return null;
            }
            tab = this.incognitoTabs.get(index);
        } else {
            if (index < 0 || index >= this.normalTabs.size()) {
                return null;
            }
            tab = this.normalTabs.get(index);
        }
        final int tabIndex = this.tabController.indexOf(tab);
        if (tabIndex < 0) {
            return null;
        }
        if (tab.isHomeOrLastHome()) {
            return mainController.getTabTitle(tab);
        }
        return TabThumbnailCache.getInstance().getTitle(tabIndex);
    }

    /**
     * The gallery's left and right previews are the cached close and shadow bitmaps, wrapped fresh
     * on each call.
     */
    @Override
    public BackgroundData getLeftPreview() {
        return new BackgroundData(TabBitmapCache.getInstance().getCloseBitmap());
    }

    @Override
    public BackgroundData getRightPreview() {
        return new BackgroundData(TabBitmapCache.getInstance().getShadowBitmap());
    }

    /**
     * Uses the same index mapping and null cases as getTabTitle. The thumbnail is looked up by
     * tab-controller index, because the cache is keyed that way.
     */
    @Override
    public BackgroundData getTabThumbnail(int index, boolean incognito) {
        BrowserTab tab;
        if (incognito) {
            if (index < 0 || index >= this.incognitoTabs.size()) {
                return null;
            }
            tab = this.incognitoTabs.get(index);
        } else {
            if (index < 0 || index >= this.normalTabs.size()) {
                return null;
            }
            tab = this.normalTabs.get(index);
        }
        final int tabIndex = this.tabController.indexOf(tab);
        if (tabIndex < 0) {
            return null;
        }

        final Bitmap bitmap = TabThumbnailCache.getInstance().getThumbnail(tabIndex);
        return new BackgroundData(bitmap);
    }

    /**
     * The index is stored even when it is out of range, but a tab is selected only for an in-range
     * index. The thumbnail update runs after selectTab, using the controller index of the selected
     * tab.
     */
    @Override
    public void onTabSelected(int index) {
        GLRender.requestRender();
        BrowserTab tab = null;
        if (this.isIncognito()) {
            this.incognitoTabIndex = index;
            if (this.incognitoTabs.size() > index) {
                tab = this.incognitoTabs.get(index);
            }
        } else {
            this.normalTabIndex = index;
            if (this.normalTabs.size() > index) {
                tab = this.normalTabs.get(index);
            }
        }
        if (tab == null) {
            return;
        }
        final BrowserTab target = tab;

        ThreadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                tabController.selectTab(target);
                TabThumbnailCache.getInstance().updateThumbnail(tabController.indexOf(target));
            }
        });
    }

    /**
     * In normal mode an empty list falls back to the current tab, while in incognito mode an
     * out-of-range index does nothing. The tab switch is posted 50 ms later while the gallery's
     * 300 ms exit starts on this thread, and touch is disabled before the switch.
     */
    @Override
    public void onTabActivated(int index) {
        GLRender.requestRender();
        BrowserTab tab = null;
        if (this.isIncognito()) {
            this.incognitoTabIndex = index;
            if (index < this.incognitoTabs.size()) {
                tab = this.incognitoTabs.get(index);
            }
        } else {
            this.normalTabIndex = index;
            if (this.normalTabs.size() == 0) {
                tab = this.tabController.getCurrentTab();
            } else {
                tab = this.normalTabs.get(index);
            }
        }
        if (tab == null) {
            return;
        }
        final BrowserTab target = tab;
        ThreadUtils.postOnUiThreadDelayed(new Runnable() {
            @Override
            public void run() {
                final int tabIndex = tabController.indexOf(target);
                setInteractive(false);
                mainController.switchTab(tabIndex);
            }
        }, 50L);
        this.tabGallery.exit(300L);
    }

    /**
     * mode indexes closedTabCounts: 0 for normal, 1 for incognito. The tab leaves the snapshot at
     * once so the gallery sees the new count. An emptied list starts the create-tab animation, and
     * the UI step opens a home tab before closing the removed one. For example, removing the only
     * incognito tab grows a new tile, makes closedTabCounts[1] 1, then opens home and closes the
     * tab.
     */
    @Override
    public void onTabRemoved(int index) {
        GLRender.requestRender();
        int mode = (this.isIncognito()) ? 1 : 0;
        BrowserTab tab = null;
        if (mode != 0) {
            if (index < this.incognitoTabs.size()) {
                tab = this.incognitoTabs.get(index);
                this.incognitoTabs.remove(index);
            }
        } else {
            if (index < this.normalTabs.size()) {
                tab = this.normalTabs.get(index);
                this.normalTabs.remove(index);
            }
        }
        if ((!this.isIncognito() && this.normalTabs.isEmpty()) || (this.isIncognito() && this.incognitoTabs.isEmpty())) {
            this.beginCreateTab();
        }
        this.notifyTabsChanged();
        this.closedTabCounts[mode]++;
        final BrowserTab target = tab;
        ThreadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ((!isIncognito() && normalTabs.isEmpty()) || (isIncognito() && incognitoTabs.isEmpty())) {
                    mainController.openHomeTab(true);
                }
                mainController.closeTab(target);
            }
        });
    }

    /**
     * Posts go to the UI queue in order: the home tab opens first, then each listed tab closes.
     */
    @Override
    public void onCloseAll() {
        GLRender.requestRender();
        if (!this.isIncognito()) {
            ThreadUtils.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mainController.openHomeTab(true);
                }
            });
            for (final BrowserTab tab : this.normalTabs) {
                ThreadUtils.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tabController.closeTab(tab);
                    }
                });
            }
            this.normalTabs.clear();
            // Runs before the posted closes, so it rescans the controller's current tabs and keeps
            // only the first non-private one it finds.
            for (int i = 0; i < this.tabController.getTabCount(); i++) {
                BrowserTab tab = this.tabController.getTab(i);
                if (!tab.isPrivateBrowsing()) {
                    this.normalTabs.add(tab);
                    break;
                }
            }
        } else {
            ThreadUtils.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mainController.openHomeTab(true);
                }
            });
            for (final BrowserTab tab : this.incognitoTabs) {
                ThreadUtils.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tabController.closeTab(tab);
                    }
                });
            }
            // The incognito list stays empty, so in incognito mode the check below starts the
            // create-tab animation.
            this.incognitoTabs.clear();
        }
        if ((!this.isIncognito() && this.normalTabs.isEmpty()) || (this.isIncognito() && this.incognitoTabs.isEmpty())) {
            this.beginCreateTab();
        }
        this.notifyTabsChanged();
        this.modeIndicator.switchView(GalleryViewSwitcher.GalleryViewType.none);
    }

    /**
     * A new tab opens only from the tile and only when the state is Normal or Folded with no
     * action running. The tab opens 50 ms later while the tile grows. Returning true consumes
     * touches on both the tile and the gallery.
     */
    @Override
    public boolean onTouch(GLView view) {
        if (view == this.tabCardView) {
            if ((this.stateManager.getState() == MultiWindowStateManager.ManagerState.Normal && this.stateManager.getAction() == MultiWindowStateManager.AnimationAction.None)
                    || (this.stateManager.getState() == MultiWindowStateManager.ManagerState.Folded && this.stateManager.getAction() == MultiWindowStateManager.AnimationAction.None)) {
                ThreadUtils.postOnUiThreadDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mainController.openNewTab(isIncognito());
                    }
                }, 50L);
                modeIndicator.switchView(GalleryViewSwitcher.GalleryViewType.none);
                this.beginCreateTab();
            }
        }
        return true;
    }

    private void setInteractive(boolean interactive) {
        this.glUiView.setEnabled(interactive);
    }

    public void setVisible(boolean visible) {
        if (this.glUiView == null) {
            return;
        }
        // INVISIBLE keeps the view's layout space, and setting the same visibility again does
        // nothing.
        int visiblity = visible ? View.VISIBLE : View.INVISIBLE;
        if (visiblity == this.glUiView.getVisibility()) {
            return;
        }
        this.glUiView.setVisibility(visiblity);
    }

    /**
     * Puts either the GL view or the normal container in front. Below KITKAT it also asks for
     * layout and redraw after bringToFront.
     */
    private void bringViewToFront(boolean gallery) {
        View view = gallery ? this.glUiView : this.normalContainer;
        view.bringToFront();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            view.requestLayout();
            view.invalidate();
        }
    }

    /**
     * Captures and pauses thumbnails, then rebuilds both lists in controller order. The current
     * mode's index points at the current tab and the other mode's index at its last tab. For
     * example, tabs [N0, P1, N2] with N2 current in normal mode give normalTabs [N0, N2] with
     * index 1 and incognitoTabs [P1] with index 0. If the current tab is not in the mode's list,
     * that index keeps its old value.
     */
    private void refreshTabLists() {
        TabThumbnailCache.getInstance().captureCurrentThumbnail();
        TabThumbnailCache.getInstance().setPaused(true);
        BrowserTab currentTab = this.tabController.getCurrentTab();
        int tabCount = this.tabController.getTabCount();

        // New lists replace the old ones, so any list reference taken earlier is left unchanged.
        this.normalTabs = new ArrayList<BrowserTab>();
        /**
         * 首先添加正常的Tab
         */
        for (int i = 0; i < tabCount; i++) {
            BrowserTab tab = this.tabController.getTab(i);
            if (!tab.isPrivateBrowsing()) {
                this.normalTabs.add(tab);
            }
        }

        this.incognitoTabs = new ArrayList<BrowserTab>();
        /**
         * 然后添加无痕的Tab
         */
        for (int i = 0; i < tabCount; i++) {
            BrowserTab tab = tabController.getTab(i);
            if (tab.isPrivateBrowsing()) {
                this.incognitoTabs.add(tab);
            }
        }

        if (this.isIncognito()) {
            this.normalTabIndex = this.normalTabs.size() - 1;
            for (int i = 0, limit = this.incognitoTabs.size(); i < limit; i++) {
                BrowserTab tab = this.incognitoTabs.get(i);
                if (currentTab == tab) {
                    this.incognitoTabIndex = i;
                    break;
                }
            }
        } else {
            this.incognitoTabIndex = this.incognitoTabs.size() - 1;
            for (int i = 0, limit = this.normalTabs.size(); i < limit; i++) {
                BrowserTab tab = this.normalTabs.get(i);
                if (currentTab == tab) {
                    this.normalTabIndex = i;
                    break;
                }
            }
        }
    }

    /**
     * Reads the content area anew each time, as floats.
     */
    private RectF getScreenRect() {
        Rect rect = new Rect();
        this.mainController.getContentRect(rect);
        return new RectF(rect);
    }

    /**
     * Touch is cancelled now and disabled on the UI thread. The state becomes Createing, and the
     * slider and state manager animate from the tile's bounds to the full content area over 300
     * ms. It is called from tab removal, close-all, the tile touch and the end of a mode change.
     */
    private void beginCreateTab() {
        GLRender.requestRender();
        this.glUiView.cancelTouch();
        ThreadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                setInteractive(false);
            }
        });
        this.stateManager.setState(MultiWindowStateManager.ManagerState.Createing);
        this.sliderView.setTransitionRects(this.tabCardView.getBounds(), getScreenRect());
        this.sliderView.setVisible(true);
        this.sliderView.startAnimation();
        this.stateManager.startAnimation(0.0f, 1.0f, 300L);
    }

    @Override
    public void onStateChanged(MultiWindowStateManager.ManagerState old, MultiWindowStateManager.ManagerState updated) {
    	// Folded shows the close arrow and turns off the long-press close tip setting. Going from
    	// Folded back to Normal hides the indicator again.
    	switch (updated) {
		case Folded:
			this.modeIndicator.switchView(GalleryViewSwitcher.GalleryViewType.close_arrow);
			BrowserSettingsModel.getInstance().setLongPressCloseTabTips(false);
			break;
		case Normal:
			if (old == MultiWindowStateManager.ManagerState.Folded) {
				this.modeIndicator.switchView(GalleryViewSwitcher.GalleryViewType.none);
			}
			break;
		default:
			break;
		}
    }

    @Override
    public void onActionChanged(MultiWindowStateManager.AnimationAction old, MultiWindowStateManager.AnimationAction current) {
        // When an Exiting action finishes (it goes back to None), the close sequence runs.
        if (old == MultiWindowStateManager.AnimationAction.Exiting && current == MultiWindowStateManager.AnimationAction.None) {
            this.runExitAnimation();
        } else if (old == MultiWindowStateManager.AnimationAction.Entering) {
            old = MultiWindowStateManager.AnimationAction.None;
        }
    }

    @Override
    public void onAnimationStart(float current) {
		GLRender.requestRender();
		if (null != mainController) {
			// Home edit mode stays on for as long as an animation runs, and onAnimationEnd turns
			// it off.
			mainController.setHomeEditMode(true);
		}

		if (this.stateManager.getState() == MultiWindowStateManager.ManagerState.IncognitoModeSwitch
				&& this.stateManager.getAction() == MultiWindowStateManager.AnimationAction.SwitchModeIn) {
		} else {
			// The indicator is hidden when sliding starts, but not during the first stage of a
			// mode switch, which has an empty branch.
			if (this.stateManager.getState() == MultiWindowStateManager.ManagerState.Sliding) {
				modeIndicator.switchView(GalleryViewSwitcher.GalleryViewType.none);
			}
		}
	}

    @Override
    public void onAnimationUpdate(float old, float updated) {
        // case labels are ordinals of MultiWindowStateManager.ManagerState
        switch (this.stateManager.getState().ordinal()) {
            case 0: {
                switch (this.stateManager.getAction()) {
                    case Entering:
                    case Exiting: {
                        // The tile's y moves from viewportHeight toward 0.75*viewportHeight +
                        // 0.25*itemHeight - 0.5*tileHeight. For example, height 1920, item 960 and
                        // tile 200 give a target of 1580, and at 0.5 y is 1750 with image scale 45
                        // and alpha 0.5.
                        float size[] = this.tabCardView.getSize();
                        float x = (GLView.viewportWidth - size[0]) / 2.0f;
                        float y = GLView.viewportHeight;
                        float remaining = 1.0f - updated;
                        y = y * remaining
                                + (GLView.viewportHeight * 0.75f + this.tabGallery.getItemHeight() * 0.25f - size[1] * 0.5f) * updated;
                        tabCardView.setBoundsFromArray(x, y + offsetPx, size[0], size[1] + offsetPx);
                        tabCardView.setImageScale(remaining * 90.0f);
                        tabCardView.setAlpha(updated);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 3: {
                // The tile label fades out as the progress rises, while the background blends with
                // it.
                this.tabCardView.setLabelFade(this.isIncognito(), 1.0f - updated);
                this.updateBackgroundColors(updated);
                break;
            }
            case 5: {
                switch (this.stateManager.getAction()) {
                    // During the middle stage of a mode switch only the background blend follows
                    // the progress.
                    case ModeSwitching: {
                        this.updateBackgroundColors(updated);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onAnimationEnd(float current) {

        if (null != mainController) {
            mainController.setHomeEditMode(false);
        }

        // case labels are ordinals of MultiWindowStateManager.ManagerState
        switch (this.stateManager.getState().ordinal()) {
            case 2: {
                switch (this.stateManager.getAction()) {
                    case Folding: {
                        // When folding ends, the gallery's top offset goes back to 0.
                        this.tabGallery.setTopOffset(0);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 0: {
                switch (this.stateManager.getAction()) {
                    case Entering: {
                        // Snaps the tile to the end point of the formula in onAnimationUpdate and
                        // ends the transition that showGallery started.
                        float size[] = this.tabCardView.getSize();
                        float x = (GLView.viewportWidth - size[0]) / 2.0f;
                        float y;
                        y = (GLView.viewportHeight * 0.75f + this.tabGallery.getItemHeight() * 0.25f - size[1] * 0.5f);
                        this.tabCardView.setBoundsFromArray(x, y + offsetPx, size[0], size[1] + offsetPx);
                        this.tabCardView.setImageScale(0.0f);
                        this.tabCardView.setAlpha(1.0f);
                        this.isTransitioning = false;
                        break;
                    }
                    case Exiting: {
                        this.runExitAnimation();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 3: {
                // Queued on the state manager to finish the stage: the label is cleared and the
                // colours set to the end value. An empty normal list grows a new tab, and any
                // other case returns to Normal. The UI step opens a home tab when the mode's list
                // is empty and then refreshes the gallery.
                this.stateManager.addPendingTask(new Runnable() {
                    @Override
                    public void run() {
                        tabCardView.setLabelFade(isIncognito(), 0.0f);
                        updateBackgroundColors(1.0f);
                        if (!isIncognito() && normalTabs.isEmpty()) {
                            beginCreateTab();
                        } else {
                            stateManager
                                    .setState(MultiWindowStateManager.ManagerState.Normal);
                        }
                        transitionOverlay.setBitmaps(TabBitmapCache.getInstance().getCachedBitmap(isIncognito()), TabBitmapCache.getInstance().getCachedLabelBitmap(isIncognito()));
                    }
                });
                ThreadUtils.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if ((!isIncognito()
                                && normalTabs.isEmpty())
                                || (isIncognito() && incognitoTabs.isEmpty())) {
                            mainController.openHomeTab(true);
                        }
                        refreshGalleryTabs();
                    }
                });
                break;
            }
            case 5: {
                // Chains the mode-switch stages: SwitchModeIn leads to ModeSwitching from 0 to 1,
                // which leads to SwitchModeOut from 1 back to 0 with the overlay reloaded for the
                // mode isIncognito then reports. Any other action closes the switcher. The
                // UI-thread step reads the action when it runs and acts only for actions outside
                // the first two stages.
                this.isTransitioning = false;
                ThreadUtils.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (MultiWindowStateManager.AnimationAction.SwitchModeIn != stateManager.getAction()
                                && MultiWindowStateManager.AnimationAction.ModeSwitching != stateManager.getAction()) {
                            Context context = mainController.getContext2();
                            ToastUtils.showLong(context,
                                    isIncognito() ? R.string.app_name
                                            : R.string.app_name);
                            mainController.onPrivateDataCleared(isIncognito());
                        }

                    }
                });
                this.stateManager.addPendingTask(new Runnable() {
                    @Override
                    public void run() {
                        if (MultiWindowStateManager.AnimationAction.SwitchModeIn == stateManager.getAction()) {
                            stateManager.setAction(MultiWindowStateManager.AnimationAction.ModeSwitching);
                            stateManager.startAnimation(0.0f, 1.0f, 300L);
                        } else if (MultiWindowStateManager.AnimationAction.ModeSwitching == stateManager.getAction()) {
                            transitionOverlay.setBitmaps(TabBitmapCache.getInstance().getCachedBitmap(isIncognito()),
                                    TabBitmapCache.getInstance().getCachedLabelBitmap(isIncognito()));
                            stateManager.setAction(MultiWindowStateManager.AnimationAction.SwitchModeOut);
                            stateManager.startAnimation(1.0f, 0.0f, 300L);
                        } else {
                            runExitAnimation();
                        }
                    }
                });
                break;
            }
            case 4: {
                // This branch closes the switcher and resets the state to Normal at once, not
                // through a pending task.
                this.runExitAnimation();
                this.stateManager.setState(MultiWindowStateManager.ManagerState.Normal);
                break;
            }
            default: {
                // Any other state returns to Normal through the state manager's pending-task
                // queue.
                this.stateManager.addPendingTask(new Runnable() {
                    @Override
                    public void run() {
                        stateManager.setState(MultiWindowStateManager.ManagerState.Normal);
                    }
                });
                break;
            }
        }
    }

    /**
     * Flips the gallery to the other mode and returns the duration that the slide animation uses.
     */
    public long beginSliding() {
        this.stateManager.setState(MultiWindowStateManager.ManagerState.Sliding);
        return this.tabGallery.switchIncognito(!this.isIncognito());
    }

    public void slideGallery() {
        // Sliding starts only from an idle Normal state; its duration is whatever
        // tabGallery.switchIncognito returns.
        if (this.stateManager.getState() == MultiWindowStateManager.ManagerState.Normal
                && this.stateManager.getAction() == MultiWindowStateManager.AnimationAction.None) {
            this.stateManager.startAnimation(0.0f, 1.0f, this.beginSliding());
            // While the slide is running the indicator shows the normal view.
            modeIndicator.switchView(GalleryViewSwitcher.GalleryViewType.normal);
        }
    }

    /**
     * Passes the number of tabs in the current mode to setCurrentTab, then applies the stored
     * private-mode flag. Nothing happens before initialize.
     */
    public void updateTabSelection() {
        if (tabController != null) {
            this.mainController.setCurrentTab(this.tabController.countTabs(isIncognito()));
            boolean privateMode = BrowserSettingsModel.getInstance()
                    .isIncognitoMode();
            this.mainController.applyPrivateMode(privateMode);
        }
    }

    /**
     * Night mode picks one colour set and day mode the other. The blend factor runs forward in
     * normal mode and reversed in incognito mode, so update 0.25 gives 0.25 in normal mode and
     * 0.75 in incognito mode.
     */
    private void updateBackgroundColors(float update) {
        if (BrowserSettingsModel.getInstance().isNightMode()) {
            this.gradientCenterColor = 0xFF151413;
            this.gradientBottomColor = 0xFF151413;
            this.gradientTopColor = 0xFF151413;
        } else {
            this.gradientCenterColor = 0xFFF5A951;
            this.gradientBottomColor = 0xFFF5A951;
            this.gradientTopColor = 0xFFF5A951;
        }
        int back = ColorInterpolator.interpolate(this.gradientTopColor, this.gradientCenterColor,
                !this.isIncognito() ? update : 1.0f - update);
        int front = ColorInterpolator.interpolate(this.gradientBottomColor, this.gradientCenterColor,
                this.isIncognito() ? 1.0f - update : update);

        this.gradientView.setBackgroundColor(new int[]{back, front});
    }

    private void refreshGalleryTabs() {
        // The mode is read once, so the bitmaps prepared here and the ones set on the GL thread
        // belong to the same mode even if the setting changes in between.
        final boolean incognito = this.isIncognito();
        updateTabSelection();
        TabBitmapCache.getInstance().prepareCached(incognito);
        GLUIView.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                transitionOverlay.setBitmaps(TabBitmapCache.getInstance().getCachedBitmap(incognito),
                        TabBitmapCache.getInstance().getCachedLabelBitmap(incognito));
            }
        });
    }

    private void notifyTabsChanged() {
    }

    /**
     * Decides at run time, on whichever thread GLUIView.postTask uses, whether the view is ready.
     * By default nothing is done when it is not.
     */
    abstract class DeferredTask implements Runnable {
        @Override
        public void run() {
            if (glUiView.isReady()) {
                this.runWhenReady();
            } else {
                this.runWhenNotReady();
            }
        }

        public abstract void runWhenReady();

        public void runWhenNotReady() {
        }

    }


}
