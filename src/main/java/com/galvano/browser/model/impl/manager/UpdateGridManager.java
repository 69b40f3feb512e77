/*
 * Fetches grid details and icons over HTTP on background threads and hands the results to one
 * registered listener. startUpdate starts a thread that runs fetchGrid, which builds a request URL
 * from the id and the screen size, tries the request up to five times and reports the body text as
 * an INFORMATION result. updateShortcut does the same for icon bytes and reports SHORTCUT. Both
 * report even when every attempt failed, passing an empty string or a null payload. parseGridInfo
 * turns a JSON body into a GridInfo, and a synchronized flag is checked between request steps.
 */
package com.galvano.browser.model.impl.manager;

import android.text.TextUtils;

import com.galvano.browser.EngineController;
import com.galvano.browser.env.AppEnvUtils;
import com.galvano.browser.sync.SyncEncoder;
import com.galvano.browser.utils.CommonUtils;
import com.galvano.browser.utils.BrowserLogger;
import com.galvano.browser.utils.ClipboardUtils;
import com.galvano.browser.utils.GridEntry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>update grid manager.<p/>
 *
 */
public class UpdateGridManager {
    /**
     * Volatile and also accessed through synchronized methods; each worker thread clears it when
     * it starts.
     */
    private volatile boolean updating = false ;
    /**
     * Invoked on the worker threads, not on the thread that started the update.
     */
    private UpdateGridListener listener ;

    public void setListener(UpdateGridListener listener) {
        this.listener = listener;
    }
    /**
     * update the grid item.
     * @param position grid item id.
     * @param webIdString url id.
     */
    public void startUpdate(final int position, final String webIdString){
        // Negative positions and empty ids are dropped with no thread and no callback.
        if(position < 0 || TextUtils.isEmpty(webIdString))
            return ;

        new Thread(new Runnable() {
            public void run() {
                setUpdating(false);
                fetchGrid(position, webIdString);
                if (isUpdating()) {
                    setUpdating(false);
                    return;
                }
            }
        }, "UpdateGridManager.doUpdate").start();
    }

    /**
     * fetch grid information.
     * @param position grid item id.
     * @param webIdString url id.
     */
    public void fetchGrid(int position,String webIdString) {
        if(position < 0 || TextUtils.isEmpty(webIdString))
            return ;
        String url = buildGridUrl(webIdString);
        String gridInfo = "";
        // failTime is incremented before the test, so the loop makes at most five requests and
        // stops at the first non-null response.
        int failTime = 0 ;
        ByteArrayOutputStream os = null ;
        do{
            os = sendHttpRequest(url);
        }while(++failTime < 5 && os == null);
        if(os != null){
            // Bytes become text in the platform default charset; after five failures gridInfo
            // stays empty.
            gridInfo = os.toString();
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if(listener != null) {
            // The listener is called even on failure, with an entry built from the empty string.
            GridEntry item = GridEntry.create(gridInfo, "errno", "data", webIdString);
            listener.onUpdateResult(position, item, UpdateType.INFORMATION);
        }
    }

    /**
     * fetch grid icon information.
     * @param position grid item id.
     * @param iconUrl icon url.
     */
    public void updateShortcut(final int position, final String iconUrl){
        // Unlike startUpdate, this checks no arguments: a null or malformed iconUrl makes every
        // attempt fail inside sendHttpRequest and ends with a null image.
        new Thread(new Runnable() {
            public void run() {
                setUpdating(false);
                byte[] image = null ;
                ByteArrayOutputStream os = null ;
                int failTime = 0 ;
                do{
                    os = sendHttpRequest(iconUrl);
                }while(++failTime < 5 && os == null);
                if(os != null){
                    image = os.toByteArray() ;
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if(listener != null) {
                    GridEntry item = GridEntry.create(image,null, null, iconUrl);
                    listener.onUpdateResult(position, item, UpdateType.SHORTCUT);
                }
                if(isUpdating()) {
                    setUpdating(false);
                    return ;
                }
            }
        },"UpdateGridManager.updateShortcut").start();
    }


    /**
     * Returns the full body, or null if any step throws, including an HTTP error status that makes
     * getInputStream throw. A null return is what drives the callers' retries.
     */
    private ByteArrayOutputStream sendHttpRequest(String url){
        BrowserLogger.debug("UpdateGridManager", "sendHttpRequest url:" + url);
        InputStream in = null;
        ByteArrayOutputStream out = null;
        HttpURLConnection urlConnection = null;

        try {
            URL urlLoad = new URL(url);
            urlConnection = (HttpURLConnection) urlLoad.openConnection();
            // Two seconds to connect and fifteen per read bound how long each attempt waits.
            urlConnection.setConnectTimeout(2 * 1000);
            urlConnection.setReadTimeout(15 * 1000);
            // Finding the flag set clears it and abandons the request with null before it connects
            // or reads.
            if (isUpdating()) {
                setUpdating(false);
                return null ;
            }
            urlConnection.connect();
            if (isUpdating()) {
                setUpdating(false);
                return null ;
            }
            in = urlConnection.getInputStream();
            // only a fully read response is returned
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Copies one byte per read call until the end of the stream.
            do{
                int temp = in.read();
                if(temp != -1){
                    buffer.write(temp);
                }else{
                    break;
                }
            }while(true);
            BrowserLogger.verbose("updatemanager", "");
            BrowserLogger.verbose("updatemanager", "-----Done-----");
            // out is assigned only after the loop completes, so a read that fails midway yields
            // null, not a partial body.
            out = buffer;
        }catch(Exception e){
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            // The stream and the connection are released whether the request succeeded or not.
            if(urlConnection != null)
                urlConnection.disconnect();
        }
        if (isUpdating()) {
            setUpdating(false);
            return out ;
        }
        return out ;
    }

    /**
     * Returns null for empty input or invalid JSON.
     */
    public GridInfo parseGridInfo(String infoString){
        if(TextUtils.isEmpty(infoString)){
            return null ;
        }
        GridInfo info = new GridInfo();
        try {
            JSONObject object = new JSONObject(infoString);
            // getString throws when "n", "u" or "rgb" is missing, which makes the whole result
            // null; the optString fields default to empty strings.
            info.title = object.getString("n");
            info.url = object.getString("u");
            String textColorStr = object.getString("rgb");
            String bgColorStr = object.optString("bg_color");
            info.description = object.optString("description");
            info.iconUrl = object.optString("icon_url");
            // A colour that cannot be parsed falls back to opaque black for the text and to 0 for
            // the background.
            info.textColor = CommonUtils.parseColorOrDefault(textColorStr,0xFF000000);
            info.backgroundColor = CommonUtils.parseColorOrDefault(bgColorStr,0);
        } catch (JSONException e) {
            e.printStackTrace();
            return null ;
        }
        return info ;
    }

    public interface UpdateGridListener {
        public void onUpdateResult(int position, GridEntry item, UpdateType type);
    }

    public enum UpdateType{
        INFORMATION,
        SHORTCUT
    }

    /**
     * Inner rather than static, so each instance needs an enclosing manager; its fields are public
     * and unvalidated.
     */
    public class GridInfo{
        public String title ;
        public String url ;
        public int textColor ;
        public int backgroundColor ;
        public String description ;
        public String iconUrl ;
    }
    /**
     * set the update state ,updating or not.
     * @param b true is updating ,false is not.
     */
    private synchronized void setUpdating(boolean b){
        updating = b;
    }
    /**
     * get the updating state.
     * @return true is updating ,false is not.
     */
    private synchronized boolean isUpdating(){
        return updating;
    }
    /**
     * build the grid url.
     * @param webIdString url id.
     */
    private String buildGridUrl(String webIdString){
        // getBytes uses the platform default charset before SyncEncoder encodes the id.
        byte[] data = webIdString.getBytes() ;
        String encoded = SyncEncoder.encode(data) ;
        int screenWidth = ClipboardUtils.getScreenWidth();
        int screenHeight = ClipboardUtils.getScreenHeight();
        // Screen size written as width*height; for example, 1080 and 1920 give "1080*1920".
        String vga = screenWidth + "*" + screenHeight ;
        // The base comes from AppEnvUtils.getMetaData under the key "grid_info_url", followed by
        // the DefineGrid path and the u and vga parameters.
        StringBuilder toAppend = new StringBuilder(AppEnvUtils.getMetaData(EngineController.getAppContext(), "grid_info_url"))
            .append("/DefineGrid/index?u=")
            .append(encoded)
            .append("&vga=")
            .append(vga);
        return toAppend.toString();
    }
}
