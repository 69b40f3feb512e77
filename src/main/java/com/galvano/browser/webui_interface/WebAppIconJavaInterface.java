/*
 * Collects a page's icon through injected JavaScript and stores it per host. injectLoadWebAppIcon
 * fetches a cached script, skips hosts that already have an icon, and loads the script into the
 * web view. The script reports back through setIcon or handleJs2Java. setIcon downloads the image
 * through ImageLoader with this object as listener, and onLoadSuccess reshapes the bitmap into a
 * circle before saving it under the host. The script text and its two run-at variants are static
 * state shared by all instances and guarded by sObj.
 */
package com.galvano.browser.webui_interface;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.core.glue.IKJs2JavaHandler;
import com.galvano.browser.core.glue.KWebView;
import com.galvano.browser.data_manage.DataManager;
import com.galvano.browser.data_manage.provider.wabapp_icon.WebAppIconProvider;
import com.galvano.browser.home.ImageLoader;
import com.galvano.browser.home.ImageRequest;
import com.galvano.browser.home.LoadListener;
import com.galvano.browser.task.TaskExecutor;
import com.galvano.browser.utils.BitmapUtils;
import com.galvano.browser.utils.DensityUtils;
import com.galvano.browser.utils.BrowserLogger;

import org.json.JSONObject;

public class WebAppIconJavaInterface implements IKJs2JavaHandler, LoadListener<Bitmap> {
    /**
     * Run-at codes written into the script; any other value passed to getFacIconJs yields the
     * page-finished variant.
     */
    public static int RUN_AT_ADD_SHORTCUT = 0;
    public static int RUN_AT_ON_PAGE_FINISHED = 1;
    /*Log相关Tag*/
    private static String TAG = "WebAppIconJavaInterface" ;
    public static String INTERFACE_NAME = "FaveIconJavaInterface" ;
    private static String sJs = null;
    private static Object sObj = new Object();
    /**
     * Placeholder in the script text that initJs replaces with a run-at code, giving "0" in the
     * add-shortcut variant and "1" in the page-finished one.
     */
    private static String RUN_AT_STRING = "##runt_at##";

    private static String sJsRunAtAddShortcut;
    private static String sJsRunAtPageFinished;

    private Context mContext;
    public WebAppIconJavaInterface(Context context) {
        mContext = context;
    }

    public static void setWebAppIconJs(String js){
        synchronized (sObj){
            sJs = js;
            // A null or empty script leaves the derived variants as they were; because sJs is then
            // empty, the next getFacIconJs call reloads the script from the provider.
            if (sJs == null || sJs.isEmpty()){
                return;
            }
            initJs(js);
        }
    }

    /**
     * Reads sJs rather than its argument, so sJs must be set first and sObj held, as both callers
     * do.
     */
    private static void initJs(String js){
        sJsRunAtAddShortcut = sJs.replace(RUN_AT_STRING, String.valueOf(RUN_AT_ADD_SHORTCUT));
        sJsRunAtPageFinished = sJs.replace(RUN_AT_STRING, String.valueOf(RUN_AT_ON_PAGE_FINISHED));
    }

    public static String getFacIconJs(int runAt){
        synchronized (sObj){
            // Loads the script lazily on first use; a null return makes injectLoadWebAppIcon skip
            // injection.
            if (sJs == null || sJs.isEmpty()){
                sJs = DataManager.getInstance().getWebAppIconProvider().getWebAppIconJs();
                if (sJs == null || sJs.isEmpty()){
                    return null;
                }
                initJs(sJs);
            }

            if(runAt == RUN_AT_ADD_SHORTCUT){
                return sJsRunAtAddShortcut;
            } else if(runAt == RUN_AT_ON_PAGE_FINISHED){
                return sJsRunAtPageFinished;
            }

            return sJsRunAtPageFinished;
        }
    }

    /**
     * 注入网页Icon js
     * @param view
     * @param runAt
     */
    public static void injectLoadWebAppIcon(final KWebView view, int runAt){
        final int runAtType = runAt;
        final String js = getFacIconJs(runAtType);
        if (js == null || js.isEmpty() || view.getUrl() == null){
            return;
        }

        Uri uri = Uri.parse(view.getUrl());
        // The provider is queried by host only, so all pages of one host share a single stored
        // icon.
        DataManager.getInstance().getWebAppIconProvider().queryByHost(uri.getHost(), new WebAppIconProvider.QueryCallback() {
            @Override
            public void onQueryResult(WebAppIconProvider.IconResult iconResult) {
                // A non-null result means the host already has an icon, so the script is not
                // injected again.
                if(iconResult != null){
                    return;
                }
                // Shortcut injection runs without delay, while page-finished injection waits 1000
                // ms.
                TaskExecutor.postDelayed(0, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            view.loadUrlWithState(js, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, runAtType == RUN_AT_ADD_SHORTCUT ? 0L : 1000L);
            }
        });
    }

    @Override
    public String handleJs2Java(Object obj, String interfaceName) {
        // Other interface names and any parse failure, such as a missing key or a non-JSONObject
        // argument, are ignored; null is returned in every case.
        if (interfaceName.equals("setIcon")){
            try {
                JSONObject jsonObject = (JSONObject) obj;
                setIcon(jsonObject.getString("src"),
                        jsonObject.getString("sizes"),
                        jsonObject.getString("type"),
                        jsonObject.getDouble("density"),
                        jsonObject.getString("name"),
                        jsonObject.getString("host"),
                        jsonObject.getString("url"),
                        jsonObject.getString("title"),
                        jsonObject.getString("run_at")
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @JavascriptInterface
    public void setIcon(String src, String sizes, String type, double density, String name, String host, String url, String title, String runAt) {
        if(src == null || src.isEmpty())
            return;
        // The page data travels as the request's extra, so onLoadSuccess can still read the title
        // after the asynchronous download.
        IconRequestData requestData = new IconRequestData();
        requestData.host = host;
        requestData.title = title;
        requestData.url = url;
        requestData.runAt = runAt;
        try {
            BrowserLogger.info(TAG, "setIcon=" + src);
            String image_url = src;
            ImageRequest<Bitmap> request = new ImageRequest<>(image_url);
            // Keying the request by host makes the downloaded icon save under the host that the
            // injected script reported.
            request.setKey(host);
            request.setExtra(requestData);
            ImageLoader.getInstance(mContext).load(request, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoadSuccess(ImageRequest<Bitmap> request) {
        BrowserLogger.info(TAG, "image download succ:" + request.getKey());
        IconRequestData requestData = (IconRequestData) request.getExtra();
        Bitmap bitmap =  cutoutBitmap(requestData.url, request.getResult());
        DataManager.getInstance().getWebAppIconProvider().saveIcon(
                request.getKey(), bitmap, requestData.title, null);
    }

    @Override
    public void onLoadFail(ImageRequest<Bitmap> request, Exception e) {
        BrowserLogger.info(TAG, "image download fail:" + request.getKey());
    }

    /**
     * Only the width is checked. Icons wider than 32 px are scaled to 48 dp and cropped to a
     * circle. Narrower ones are scaled to 24 dp (widths 17 to 32) or 16 dp (widths up to 16) and
     * laid over a 48 dp disc of the small-shortcut color. With density 2, the 48 dp target is 96
     * px.
     */
    private Bitmap cutoutBitmap(String url,Bitmap headIcon){
        float defaultIconCicleSize = 48 * mContext.getResources().getDisplayMetrics().density;
        Bitmap icon = null;
        if(headIcon.getWidth() > 32){
            icon = BitmapUtils.cropCircle(BitmapUtils.scaleBitmap(headIcon, defaultIconCicleSize));
        } else {
            // small icons are centered on a background of the shortcut color
            int defaultIconSmallSize = headIcon.getWidth() > 16? 24:16;
            int smallIconSize = DensityUtils.dpToPx(defaultIconSmallSize); //dp单位的大小
            // A one-pixel bitmap of the color is scaled to the full icon size to form the
            // background.
            Bitmap background = BitmapUtils.scaleBitmap(Bitmap.createBitmap(new int[] {mContext.getResources().getColor(R.color.samll_shortcut_bg_color)}, 1, 1, Bitmap.Config.ARGB_8888), defaultIconCicleSize);
            Bitmap smallIcon = BitmapUtils.scaleBitmap(headIcon, smallIconSize);
            icon = BitmapUtils.cropCircle(BitmapUtils.combineBitmap(background, smallIcon));
        }
        return icon;
    }

    /**
     * Non-static inner class; one instance travels with each ImageRequest from setIcon to
     * onLoadSuccess.
     */
    class IconRequestData{
        String url;
        String host;
        String title;
        String runAt;
    }
}
