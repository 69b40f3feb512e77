/*
 * Manages one promoted-app tile in the home quick-access grid, based on remote configuration.
 * refreshPromotion either removes the tile or rebuilds it, depending on the remote switch, the
 * kind of the tile already stored, and a promotion version kept in preferences. checkPromotion
 * loads the configured icon, builds a GridItem of type "app_promotion" and hands it to a handler
 * on the UI thread. PromotionInserter then saves or inserts that item on executor 2 and records
 * the version only after getting a positive row id, so a failed write leaves the stored version as
 * it was.
 */
package com.galvano.browser.data_manage.provider.quick_access;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.dralelix.support.base.StringUtils;
import com.galvano.browser.KApplication;
import com.galvano.browser.RemoteConfigHelper;
import com.galvano.browser.data_manage.DataManager;
import com.galvano.browser.home.ImageLoader;
import com.galvano.browser.home.ImageRequest;
import com.galvano.browser.home.LoadListener;
import com.galvano.browser.home.data.GridItem;
import com.galvano.browser.stats.PromotionStats;
import com.galvano.browser.task.TaskExecutor;
import com.galvano.browser.utils.ClipboardUtils;
import com.galvano.browser.utils.CommonPreferences;
import com.galvano.browser.utils.CommonUtils;

import java.util.List;

import org.chromium.base.ThreadUtils;

/**
 * @Description：首页应用推广工具类
 */
public class HomeNavAppPromotionUtil {

    /**
     * Provider that stores the promotion tile. It is fetched once when the singleton is built.
     */
    private QuickAccessProvider quickAccessProvider;
    private Context appContext;
    private static HomeNavAppPromotionUtil instance;

    private HomeNavAppPromotionUtil() {
        quickAccessProvider = DataManager.getInstance().getQuickAccessProvider();
        appContext = KApplication.getInstance();
    }

    /**
     * Created lazily on first call. synchronized ensures only one instance is built when several
     * threads call at once.
     */
    public static synchronized HomeNavAppPromotionUtil getInstance() {
        if (null == instance) {
            instance = new HomeNavAppPromotionUtil();
        }
        return instance;
    }

    /**
     * The source is reported only when isPromotionEnabled() returns true.
     */
    public void setPromotionFlag(byte source) {
        boolean isPromotionEnabled = isPromotionEnabled();
        if (!isPromotionEnabled) {
            return;
        }

        PromotionStats.reportSource(source);
    }

    /**
     * 找出推广应用对应的Index
     */
    public int getPromotionIndex(List<GridItem> appNavList) {
        // Returns -1 both when there is no context and while isPromotionEnabled() is true. The
        // list is searched only when isPromotionEnabled() is false.
        if (null == appContext) {
            return -1;
        }

        if (isPromotionEnabled()) {
            return -1;
        }
        return indexOfPromotion(appNavList);
    }

    /**
     * Returns the first position whose type is "app_promotion" and skips null entries. For
     * example, [null, news, app_promotion] gives 2, and a list with no match gives -1.
     */
    public int indexOfPromotion(List<GridItem> appNavList) {
        if (null == appNavList || 0 == appNavList.size()) {
            return -1;
        }
        for (int i = 0; i < appNavList.size(); i++) {
            GridItem item = appNavList.get(i);
            if (null == item) {
                continue;
            }
            if ("app_promotion".equals(item.type)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isPromotionEnabled() {
        RemoteConfigHelper remoteConfigHelper = RemoteConfigHelper.getInstance();
        // && binds tighter than ||, so this is true whenever appContext is null. Otherwise it
        // needs the remote switch on and the clipboard not holding the promotion target URL.
        return null == appContext || remoteConfigHelper.isAppRecommendEnabled() && !ClipboardUtils.containsUrl(appContext, remoteConfigHelper.getPromotionTarget());
    }


    /**
     * 刷新应用推广
     */
    public void refreshPromotion() {
        if (null == appContext) {
            return;
        }
        RemoteConfigHelper configHelper = RemoteConfigHelper.getInstance();
        boolean promotionEnabled = isPromotionEnabled();
        // When isPromotionEnabled() is false, the promotion entry is removed by its URL and
        // nothing is inserted.
        if (!promotionEnabled) {
            // 应用推广被关闭，移除应用推广
            quickAccessProvider.removeByUrlWithCallback(configHelper.getPromotionUrl(), false, null);
            return;
        }

        CommonPreferences preferences = CommonPreferences.getInstance(appContext);
        GridItem dbItem = quickAccessProvider.getByType("app_promotion");
        // True only when a stored tile has a non-empty kind that differs from the configured kind.
        // A stored tile with an empty kind does not count as another app.
        boolean otherAppRecommendInDb = dbItem != null && !TextUtils.isEmpty(dbItem.kind) && !dbItem.kind.equals(configHelper.getPromotionKind());

        int promotionVersion = configHelper.getPromotionVersion();
        int appNavCardVersion = preferences.getHomepageNavPromotionVersion();
        // Example: stored version 3 with remote version 5 rebuilds the tile, and 5 with 5 does
        // nothing. A stored 0 matches neither this check nor the check below, so nothing happens
        // unless another kind is stored.
        if (otherAppRecommendInDb || (appNavCardVersion > 0 && promotionVersion > 0 && promotionVersion > appNavCardVersion)) {
            // 数据库中是其他推广应用，或版本号大于本地版本号
            checkPromotion(new PromotionInserter(appContext, promotionVersion));
            return;
        }
        // A negative stored version means no tile has been recorded yet, so the first build is
        // started.
        if (appNavCardVersion < 0) {
            // 未插入应用推广
            checkPromotion(new PromotionInserter(appContext, promotionVersion));
        }
    }

    public void checkPromotion(final CheckResultHandler handler) {
        String iconUrl = RemoteConfigHelper.getInstance().getPromotionIconUrl();
        // With no icon URL, the handler gets null right away on the caller's thread, not through a
        // UI post.
        if (StringUtils.isEmpty(iconUrl)) {
            if (handler != null) {
                handler.handleResult(null);
            }
            return;
        }
        ImageRequest<Bitmap> imageRequest = new ImageRequest<>(iconUrl);
        // The listener keeps the requested URL so a response for a different image can be
        // rejected.
        ImageLoader.getInstance(KApplication.getInstance()).load(imageRequest, new PromotionImageListener(iconUrl, handler));
    }

    /**
     * Turns an icon load result into a GridItem, or null, for the handler.
     */
    private class PromotionImageListener implements LoadListener<Bitmap> {

        RemoteConfigHelper config;
        String imageUrl;
        CheckResultHandler handler;

        public PromotionImageListener(String imageUrl, CheckResultHandler handler) {
            this.imageUrl = imageUrl;
            this.handler = handler;
            config = RemoteConfigHelper.getInstance();
        }

        @Override
        public void onLoadSuccess(ImageRequest<Bitmap> request) {
            final Bitmap bitmap = request.getBitmap();
            // A null bitmap, or a response whose URL differs from the requested one (ignoring
            // case), yields null.
            if (bitmap == null || !imageUrl.equalsIgnoreCase(request.getUrl())) {
                deliverResult(null);
                return;
            }

            GridItem item = null;
            try {
                // 创建插入的item
                item = new GridItem();
                item.kind = config.getPromotionKind();
                String promotionColorString = config.getPromotionColor();
                if (StringUtils.isEmpty(promotionColorString)) {
                    // bgColor holds the tile color. Opaque black is used when no color is
                    // configured or it fails to parse.
                    item.bgColor = 0xFF000000;
                } else {
                    item.bgColor = CommonUtils.parseColorOrDefault(promotionColorString, 0xFF000000);
                }
                item.url = config.getPromotionUrl();
                item.iconUrl = imageUrl;
                item.bitmap = bitmap;
                item.type = "app_promotion";
            } catch (Exception e) {
                Log.v("err", "e");
                // Any exception while filling the item yields null instead of a partly filled
                // item.
                item = null;
            }
            deliverResult(item);
        }

        @Override
        public void onLoadFail(ImageRequest<Bitmap> request, Exception e) {
            deliverResult(null);
        }

        private void deliverResult(final GridItem item) {
            // Both success and failure paths post through here, so the handler always runs on the
            // UI thread.
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (handler != null) {
                        handler.handleResult(item);
                    }
                }
            });
        }

    }

    /**
     * promotionCount holds the remote promotion version that is recorded once the tile is stored.
     */
    private class PromotionInserter implements CheckResultHandler<GridItem> {
        int promotionCount;
        Context context;
        CommonPreferences prefs;

        public PromotionInserter(Context context, int promotionCount) {
            this.context = context;
            this.promotionCount = promotionCount;
            prefs = CommonPreferences.getInstance(context);
        }

        @Override
        public void handleResult(final GridItem item) {
            if (item == null) {
                // With no item, nothing is written and the stored version stays unchanged.
                return;
            }
            // Moves the database write off the UI thread onto executor 2.
            TaskExecutor.execute(2, new Runnable() {
                @Override
                public void run() {
                    saveOrInsert(item);
                }
            });
        }

        private void saveOrInsert(GridItem item) {
            // A positive id from saveByType counts as saved. Any other value falls back to
            // insertItem.
            long nId = quickAccessProvider.saveByType("app_promotion", item);
            if (nId > 0) {
                recordInsertedPromotion(nId);
            } else {
                // 保存失败，则插入
                quickAccessProvider.insertItem(item, new QuickAccessProvider.InsertCallback() {
                    @Override
                    public void onInserted(long nId) {
                        recordInsertedPromotion(nId);
                    }
                });
            }
        }

        private void recordInsertedPromotion(long nId) {
            // A non-positive id leaves the stored version unchanged, so the version checks in
            // refreshPromotion still see the tile as outdated or missing.
            if (nId > 0) {
                prefs.setHomepageNavPromotionVersion(promotionCount);
            }
        }
    }

    /**
     * Receives the outcome of checkPromotion. The result is null when no item could be built.
     */
    public static interface CheckResultHandler<Result> {
        public void handleResult(Result result);
    }
}
