/*
 * Hides whichever gallery overlay is currently shown, then shows the requested one. For
 * close_arrow and close_all_window it fetches the layer from the controller given to init, centres
 * it horizontally in the GL viewport and places it relative to the gallery's title top. init must
 * run before switchView. For either overlay to appear, setGallery must already have been called;
 * otherwise the old view is still hidden and nothing takes its place.
 */
package com.galvano.browser.tabswitch;

import android.content.res.Resources;

import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.tabswitch.gl_draw.GLTabGallery;
import com.galvano.browser.tabswitch.gl_draw.GallerySurface;
import com.galvano.browser.tabswitch.gl_draw.TabListLayer;
import com.galvano.browser.tabswitch.gl_draw.data.TabBitmapCache;
import com.galvano.browser.tabswitch.gl_draw.glview.GLView;

public class GalleryViewSwitcher {
    public enum GalleryViewType {
        normal,         // normal mode
        incognito,   // incognito mode
        close_all_window,     // a layer with the "close all window" tips
        close_arrow,          // long press close arrow
        none
    }

    private Resources resources;
    /**
     * The overlay now on screen, or null once switchView has hidden it and not replaced it.
     */
    private GLView currentView;
    private TabBitmapCache dataStore;
    TabSwitchController viewFactory;
    private GLTabGallery gallery;

    public void init(TabSwitchController viewFactory, GLView currentView, Resources resources){
        this.currentView = currentView;
        this.resources = resources;
        this.viewFactory = viewFactory;
        dataStore = TabBitmapCache.getInstance();
    }

    public void setGallery(GLTabGallery gallery) {
        this.gallery = gallery;
    }

    /**
     * The old view is always torn down first, with a type-specific dismiss or hide before
     * setVisible(false). For normal, incognito and none the method stops there and leaves
     * currentView null.
     */
    public void switchView(GalleryViewType viewType){
        if (currentView != null) {
            if(currentView instanceof TabListLayer){
                ((TabListLayer) currentView).onDismiss();
            }
            if(currentView instanceof GallerySurface){
                ((GallerySurface) currentView).onHide();
            }
            currentView.setVisible(false);
            currentView = null;
        }

        switch (viewType){
            case close_arrow:{
                // Returning here still leaves the previous overlay hidden, because the teardown
                // above has already run.
                if (gallery == null) return;
                GallerySurface surface = viewFactory.getGallerySurface();
                currentView = surface;

                // Initialization and visibility are done only when needed, so repeated switches
                // reuse the same surface.
                if (!surface.isInitialized()) {
                    surface.initialize();
                }
                if (!surface.isVisible()) {
                    surface.setVisible(true);
                }

                float topY = gallery.getTitleTop();
                // Centres horizontally. For example, a viewport width of 1080 and a surface width
                // of 600 give leftX = (1080 - 600) / 2 = 240.
                float leftX = (GLView.viewportWidth - surface.getWidth())/2.0f;

                surface.setPosition(leftX, topY);
                surface.setActive(true);
                break;
            }
            case close_all_window:{
                if (gallery == null) return;
                //close all window tips
                TabListLayer mainLayer = viewFactory.getTabListLayer();
                // prepare() runs on every switch to this layer, before its width is read for
                // centring.
                mainLayer.prepare();

                currentView = mainLayer;

                //top Y 是根据框框距离屏幕上方的距离
                float topY = gallery.getTitleTop() - 20;

                // Uses the same centring as close_arrow, but based on the list layer's width.
                float leftX = (GLView.viewportWidth - mainLayer.getWidth())/2.0f;


                mainLayer.setPosition(leftX, topY);
                mainLayer.setActive(true);
                // The long-press close-tab tips setting is turned off each time this layer is
                // shown.
                BrowserSettingsModel.getInstance().setLongPressCloseTabTips(false);
                break;
            }
            default:
                break;
        }
    }

}
