/*
 * Keeps a position-indexed list of (title, bitmap) pairs that mirrors the tabs of a
 * KTabController, which calls back through the ThumbDelegate methods when tabs change. A thumbnail
 * is captured from the tab's web view, or from the controller for home tabs, scaled according to
 * screen width, and then stored as a half-size ARGB_4444 copy. cacheSize tracks how many slots are
 * filled, and storing at 30 first clears one other slot. init must run before any other call. All
 * list access is synchronized on the instance, and setPaused turns update and insert into no-ops.
 */
package com.galvano.browser.tabswitch;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Pair;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.BrowserTab;
import com.galvano.browser.KTabController;
import com.galvano.browser.utils.ClipboardUtils;

import java.util.ArrayList;
import java.util.Collections;

/** \class TabThumbnailCache
  * \brief 标签页缩略图缓存类*/
public class TabThumbnailCache implements KTabController.ThumbDelegate{
    private static TabThumbnailCache instance;

    /**
     * Counts filled slots. It is kept in step by storeThumbnail, evictThumbnail and
     * clearThumbnails.
     */
    private int cacheSize = 0;
    private KTabController tabController;
    /**
     * The index is the tab position. A null slot means no thumbnail is cached for that tab.
     */
    private ArrayList<Pair<String, Bitmap>> thumbnails;
    private Resources resources;
    private boolean paused;

    public TabThumbnailCache() {
        thumbnails = new ArrayList<Pair<String, Bitmap>>(60);
        paused = false;
    }

    /** \fn public static synchronized TabThumbnailCache getInstance()
      * \brief 保证在该类中保证唯一性 */
    public static synchronized TabThumbnailCache getInstance() {
        if (instance == null) {
            instance = new TabThumbnailCache();
        }
        return instance;
    }

    /** \fn public void init(KTabController tabController, Context context)
      * \brief 根据外部的tabController初始化类私有tabController数据 */
    public void init(KTabController tabController, Context context) {
        // The assert is checked only when assertions are enabled. The delegate registration means
        // init should run once.
        assert(this.tabController == null && tabController != null);
        this.tabController = tabController;
        this.tabController.setThumbDelegate(this);

        resources = context.getResources();
    }

    /** \fn public Bitmap captureCurrentThumbnail()
      * \brief 捕获当前选中的BrowserTab快照
      * 1, 从tabController获取到当前的页面的index
      * 2, 获取当前index位置对应的title
      * 3, 根据当前的index生成相应的Bitmap
      * 4, 将这个Bitmap存入缓存 */
    public Bitmap captureCurrentThumbnail() {
        // Stores a half-size copy but returns the full scaled capture to the caller. An existing
        // entry at the current index is replaced, not shifted.
        synchronized (this) {
            int index = tabController.getCurrentIndex();
            String title = getTabTitle(index);
            Bitmap bitmap = createThumbnail(index);
            if (bitmap != null) {
                storeThumbnail(index, title, bitmap, false);
            }
            return bitmap;
        }
    }

    /** \fn public String getTitle(int position)
      * \brief 根据position获取到相应的Title*/
    public String getTitle(int position) {
        synchronized (this) {
            // An out-of-range position and an empty slot both give null.
            if (position < 0 || position >= thumbnails.size() || thumbnails.get(position) == null) {
                return null;
            }
            return thumbnails.get(position).first;
        }
    }

    /** \fn public Bitmap getThumbnail(int position)
      * \brief 根据position获取相应的缩略图 */
    public Bitmap getThumbnail(int position) {
        synchronized (this) {
            if (position < 0 || position >= thumbnails.size() || thumbnails.get(position) == null) {
                return null;
            }
            return thumbnails.get(position).second;
        }
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    //========================================================================================
    //   KTabController.ThumbDelegate delegate methods.
    //========================================================================================

    /** \fn public void updateThumbnail(int position)
      * \brief 更新某一个页面的缩略图
      * 1, 获取页面标题和相应的Bitmap
      * 2, 存储缩略图到相应的位置
      * \param position */
    @Override
    public void updateThumbnail(int position) {
        synchronized (this) {
            if (paused) {
                return;
            }
            // check non-null.
            BrowserTab tab = tabController.getTab(position);
            if (tab == null) {
                return;
            }

            // A null capture still fills the slot. shrinkBitmap catches the resulting exception
            // and returns null, so a (title, null) pair is stored and counted.
            String title = resolveTitle(tab);
            Bitmap bitmap = createThumbnail(position);
            storeThumbnail(position, title, bitmap, false);
        }
    }

    // Inserts a new thumbnail at the position, unless the tab is the home page.
    @Override
    public void insertThumbnail(int position) {
        synchronized (this) {
            if (paused) {
                return;
            }
            // non-null, prevent from exceptions.
            BrowserTab tab = tabController.getTab(position);
            // Home tabs get no inserted slot here, so later positions are not shifted for them.
            if (tab == null || tab.isHomeOrLastHome()) {
                return;
            }
            String title = resolveTitle(tab);
            Bitmap bitmap = createThumbnail(position);
            putThumbnail(position, title, bitmap);
        }
    }

    public void putThumbnail(int position, String title, Bitmap bitmap) {
        synchronized (this) {
            // With add=true, an existing entry at this position and all later entries shift one
            // place right.
            storeThumbnail(position, title, bitmap, true);
            if (bitmap != null) {
                // The caller's bitmap is recycled because only the shrunk copy is kept, so it must
                // not be used after this call.
                bitmap.recycle();
            }
        }
    }

    @Override
    public void removeThumbnail(int position) {
        synchronized (this) {
            if (position < 0 || position >= thumbnails.size()) {
                return;
            }
            // Evicting first lowers cacheSize. The removal then shifts later entries left to match
            // the new tab positions.
            evictThumbnail(position);
            thumbnails.remove(position);
        }
    }

    /**
     * clear all cached thumbnails.
     */
    @Override
    public void clearThumbnails() {
        synchronized (this) {
            // The count is reset together with the list so that later stores start from zero.
            cacheSize = 0;
            thumbnails.clear();
        }
    }

    //========================================================================================
    //   internal method
    //========================================================================================
    /**
     * Shrink the bitmap (1/2).
     */
    private static Bitmap shrinkBitmap(Bitmap bitmap) {
        try {
            // For example, a 720x1280 source becomes a 360x640 ARGB_4444 copy. Any exception,
            // including one from a null source, or an out-of-memory error returns null.
            Bitmap tempBitmap = Bitmap.createBitmap(bitmap.getWidth()  / 2, bitmap.getHeight() / 2, Bitmap.Config.ARGB_4444);
            Rect dstRect = new Rect(0, 0, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            Canvas canvas = new Canvas(tempBitmap);
            Paint paint = new Paint();
            paint.setDither(true);
            canvas.drawBitmap(bitmap, null, dstRect, paint);
            return tempBitmap;
        } catch (Exception e) {
            return null;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /** \fn private final Bitmap createThumbnail(int position)
      * \brief 创建一份缩略图 */
    private final Bitmap createThumbnail(int position) {
        synchronized (this) {
            BrowserTab tab = tabController.getTab(position);
            if (tab == null) {
                return null;
            }

            Bitmap bmp = null;
            if (tab.isHomeOrLastHome()) {
                bmp = tabController.getThumbnail();
            } else {
                if(tab.getCurrentWebView() == null){
                    return null;
                }
                bmp = tab.getCurrentWebView().captureBitmap((Bitmap.Config) null);
            }

            if (bmp != null) {
                // Screens at least 1080 wide scale to 3/5, screens from 720 to 1079 wide scale to
                // 3/4, and narrower screens keep the capture. For example, a 1080x1920 capture
                // becomes 648x1152. Integer math multiplies before dividing. The source is
                // recycled only when a scaled copy replaces it.
                int width = ClipboardUtils.getScreenWidth();
                Bitmap bmpOut = null;
                if (width >= 1080) {
                    bmpOut = Bitmap.createScaledBitmap(bmp, bmp.getWidth()  * 3/5,
                            bmp.getHeight()* 3/5, true);
                    bmp.recycle();
                } else if (width < 1080 && width >= 720) {
                    bmpOut = Bitmap.createScaledBitmap(bmp, bmp.getWidth()  * 3/4,
                            bmp.getHeight()* 3/4, true);
                    bmp.recycle();
                } else if (width < 720) {
                    return bmp;
                }

                return bmpOut;
            }

            return null;
        }
    }

    /** \fn private void storeThumbnail(int position, String title, Bitmap bitmap, boolean add)
      * \brief 储存缩略图到thumbnails*/
    private void storeThumbnail(int position, String title, Bitmap bitmap, boolean add) {
        synchronized (this) {
            // Prepares the slot. If position equals the size, a null is appended. If it is beyond
            // the size, the list is padded; for example, size 3 and position 5 add 5-3+1 = 3
            // nulls, so index 5 exists. Otherwise add inserts a null, or the existing entry is
            // evicted.
            int n = thumbnails.size();
            if (position == n) {
                thumbnails.add(null);
            } else if (position > n) {
                thumbnails.addAll(Collections.<Pair<String, Bitmap>>nCopies(
                        position - thumbnails.size() + 1, null));
            } else if (add) {
                thumbnails.add(position, null);
            } else {
                evictThumbnail(position);
            }
            // limited number of thumbnails. try to release space.
            int total = 30;
            if (cacheSize == total) {
                n = thumbnails.size();
                int current = tabController.getCurrentIndex();
                int nFront = 0;
                for (int i=0; i<current && i<n; i++) {
                    if (thumbnails.get(i) != null) nFront++;
                }
                if (nFront >= total / 2) {
                    for (int i=0; i<current; i++) {
                        if (thumbnails.get(i) != null) {
                            thumbnails.set(i, null);
                            break;
                        }
                    }
                } else {
                    for (int i=n-1; i>0; i--) {
                        if (thumbnails.get(i) != null) {
                            thumbnails.set(i, null);
                            break;
                        }
                    }
                }
                // The slot above is nulled directly, not through evictThumbnail, so the count is
                // lowered here.
                cacheSize -= 1;
            }
            Bitmap bmp = shrinkBitmap(bitmap);
            cacheSize += 1;
            thumbnails.set(position, new Pair<String, Bitmap>(title, bmp));
        }
    }

    private void evictThumbnail(int position) {
        synchronized (this) {
            // The count drops only when a slot was actually filled, so clearing an empty slot
            // leaves it unchanged.
            if (thumbnails.get(position) != null){
                cacheSize -= 1;
                thumbnails.set(position, null);
            }
        }
    }

    /** \fn private String getTabTitle(int position)
      * \brief 根据页面位置获取到页面标题 */
    private String getTabTitle(int position) {
        return resolveTitle(tabController.getTab(position));
    }

    /** \fn private String resolveTitle(BrowserTab tab)
      * \brief 根据标签页返回标题 */
    private String resolveTitle(BrowserTab tab) {
        // A null tab gives an empty title, and a home tab gives the new-tab string. Other tabs try
        // the display title, then the display URL, then the loading string.
        String title = "";
        if (tab != null) {
            if (tab.isHomeOrLastHome()) {
                title = resources.getString(R.string.newtab);
            } else {
                title = tab.getDisplayTitle();
                if (TextUtils.isEmpty(title)) {
                    title = tab.getDisplayUrl();
                }
                if (TextUtils.isEmpty(title)) {
                    title = resources.getString(R.string.loading);
                }
            }
        }
        return title;
    }
}
