/*
 * Asks a remote service whether newer data exists for each registered category and prepares for
 * the files it lists. start first loads bundled fallback versions from the "update_version" asset.
 * It then builds a GET URL with each category's current version, cached device parameters, network
 * type and language. The JSON reply is parsed into metadata items; for each one, the old file in
 * the download directory is deleted after checking that the path stays inside that directory.
 * Registered updaters are notified when any item is listed. TempDataLoader is a separate thread
 * that downloads the URLs listed in an index file into a save directory.
 */
package com.galvano.browser.model.impl.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.dralelix.xpagent.ChannelUtils;
import com.galvano.browser.EngineController;
import com.galvano.browser.env.AppEnvUtils;
import com.galvano.browser.http.HttpClient2;
import com.galvano.browser.http.HttpError;
import com.galvano.browser.http.HttpManager;
import com.galvano.browser.http.HttpMsg;
import com.galvano.browser.model.IManager;
import com.galvano.browser.utils.BrowserLogger;
import com.galvano.browser.utils.ClipboardUtils;
import com.galvano.browser.utils.CommonUtils;
import com.galvano.browser.utils.HashUtils;
import com.dralelix.support.NetworkUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManagerNew implements IManager{

    /**
     * Static registry shared by all instances, keyed by category name. Each name becomes a
     * "<name>_version" query parameter. reset sets it to null, and register creates it again.
     */
    private static Map<String, IUpdater> updaters = new HashMap<String, IUpdater>();

    /**
     * Registering an existing name replaces the earlier updater.
     */
    public static void register(final String name, final IUpdater u){
        if(UpdateManagerNew.updaters == null) {
            UpdateManagerNew.updaters = new HashMap<String, IUpdater>();
        }
        UpdateManagerNew.updaters.put(name, u);
    }

    public static void notifyUpdaters(){
        if (updaters!=null && updaters.entrySet() != null) {
            // Iterates over a copy, so an onUpdate callback can call register without a
            // ConcurrentModificationException on this loop.
            Map<String, IUpdater> localUpdaters = new HashMap<String, UpdateManagerNew.IUpdater>(updaters);
            Iterator<Map.Entry<String, UpdateManagerNew.IUpdater>> it =  localUpdaters.entrySet().iterator();
            while(it!= null && it.hasNext()){
                Map.Entry<String, UpdateManagerNew.IUpdater> dataEntry = it.next();
                if((dataEntry != null) && dataEntry.getValue() != null){
                    dataEntry.getValue().onUpdate(dataEntry.getKey());
                }
            }
        }
    }

    public interface IUpdater{
        public void onUpdate(String name);
    }

    public enum CompressType{
        NORMAL,
        ZIP
    }

    /**
     * One entry of the reply's "metadatas" array. Missing fields become "" or 0 through optString
     * and optInt.
     */
    private static class MetadataItem{

        private String dataName;

        private int version;

        private String url;

        private String format;

        public String getDataName() {
            return dataName;
        }

        public void setDataName(String dataName) {
            this.dataName = dataName;
        }

        public int getVersion() {
            return version;
        }

        public void setVersion(int version) {
            this.version = version;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setFormat(String format) {
            this.format = format;
        }

        public String getFormat(){
            return this.format;
        }


        public void setCompressType(String compressType) {

        }
    }
    /**
     * Together with lock, makes reset clear the registry only the first time it is called on this
     * instance.
     */
    private boolean cleared = false;

    private Object lock = new Object();

    /**
     * The order matters: fallbackVersions must be filled before requestUpdates reads them through
     * getLocalVersions. The method returns 0 whatever the request does.
     */
    @Override
    public int start() {
        loadLocalVersions();

        requestUpdates();

        return 0;
    }

    public int reset() {
        synchronized (this.lock) {
            if(!this.cleared) {
                updaters = null;
                this.cleared = true;
            }
        }

        return 0;
    }

    /**
     * Versions from the bundled asset, used only when SharedPreferences has no stored value for a
     * category.
     */
    private Map<String, Integer> fallbackVersions = new HashMap<String, Integer>();

    /**
     * Reads the asset byte by byte and decodes it with the platform default charset, which is
     * UTF-8 on Android. Its keys are category names; a non-integer value becomes 0 through optInt.
     * Any failure is printed, and the entries read so far stay in the map.
     */
    private void loadLocalVersions(){
        InputStream is = null;
        ByteArrayOutputStream outStream = null;
        try{
            is = EngineController.getAppContext().getAssets().open("update_version");
            int byteRead = -1;
            outStream = new ByteArrayOutputStream();
            while(-1 != (byteRead = is.read())){
                outStream.write(byteRead);
            }
            byte[] byteBuffer = outStream.toByteArray();
            String stringBuffer = new String(byteBuffer);
            JSONObject json = new JSONObject(stringBuffer);
            String key;
            int value;

            if(json != null){
                Iterator<String> it = json.keys();
                while(it.hasNext()){
                    key = it.next();
                    value = json.optInt(key);
                    fallbackVersions.put(key, value);
                }
            }

        }catch(Exception ex){
            ex.printStackTrace();
        }finally {
            try{
                if(outStream != null){
                    outStream.close();
                }
            }catch (IOException e){
            }
            try{
                if(is != null){
                    is.close();
                }
            }catch(IOException e){}
        }
    }

    private void requestUpdates() {
        // With no updaters there is nothing to ask for, so the registry is cleared and no request
        // is sent.
        if(updaters == null || updaters.isEmpty()) {
            this.reset();
            return;
        }

        String[] categories =null;
        // The service address is the manifest meta-data "update_check_url".
        StringBuilder url = new StringBuilder(AppEnvUtils.getMetaData(EngineController.getAppContext(), "update_check_url"));
        // The first appended parameter gets "?" and every later one gets "&".
        boolean first = true;
        Object[] tmpCatetories = null;

        try {
            tmpCatetories = updaters.keySet().toArray();
        } catch (NoSuchElementException nse){
            this.reset();
            return;
        }

        if(tmpCatetories!=null) {
            categories = new String[tmpCatetories.length];
            for(int i=0;i<categories.length;i++)
                categories[i] = (String) tmpCatetories[i];
        }

        // versions lines up by index with tmpCatetories.
        String[] versions = getLocalVersions(categories);

        for(int i=0; i<tmpCatetories.length; i++){
            if(TextUtils.isEmpty((String)tmpCatetories[i])) continue;
            if(first){
                first = false;
                url.append("?");
            }else{
                url.append("&");
            }

            // For example, categories "a" (version "3") and "b" (no version) give
            // "?a_version=3&b_version=0".
            url.append(tmpCatetories[i]).append("_version").append("=").append(versions[i]!=null?versions[i]:"0");
        }
        // The cached string starts with "&" and is built only once per process.
        String cmnparams = this.buildQueryParams();
        url.append(cmnparams);
        url.append("&network=").append(getNetworkType());
        url.append("&language=").append(Locale.getDefault().getLanguage());
        System.currentTimeMillis();

        final HttpMsg msg = new HttpMsg(url.toString());
        BrowserLogger.debug("UpdateManagerNew", "URL " + url.toString());
        msg.setMethod(HttpMsg.RequestMethod.GET);
        msg.setResponseType(HttpMsg.ResponseType.TEXT);
        // The reply text goes to handleResponse, and any exception there is logged. Errors are
        // ignored, so a failed check does nothing until start runs again.
        msg.setListener(new HttpMsg.ResponseListener() {
            @Override
            public void onTextResponse(int len, HashMap<String, String> headers, int statusCode, String r) {
                try {
                    handleResponse(r);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    BrowserLogger.error("UpdateManagerNew", e.getMessage());
                }
            }

            @Override
            public void onError(HttpError err) {
            }
        });
        sendRequest(msg);

    }

    private HttpClient2 httpClient = null;

    /**
     * Calls onStart, then send, then onError if an HttpError is thrown, and onFinish in every
     * case. It returns true for any non-null message, even when sending failed. The client is
     * created on the first send and reused after that.
     */
    private boolean sendRequest(HttpMsg msg) {
        if(msg == null)
            return false;

        HttpMsg.HttpMsgListener lis = msg.getListener();
        if(lis != null) lis.onStart();
        try {
            if(httpClient == null)
                httpClient = new HttpClient2();
            httpClient.send(msg);
        } catch (HttpError senderr) {
            if(lis!=null) lis.onError(senderr);
            senderr.printStackTrace();
        }
        if(lis!=null) lis.onFinish();
        return true;
    }

    /**
     * resources records when each item's old file was cleared. It is local to this call and not
     * returned. When the service listed any item, the registered updaters are told. A server
     * errno or malformed JSON is logged, and no item is processed.
     */
    private void handleResponse(String response){
        try{
            Map<String, Long> resources = new HashMap<String, Long>();

            // parseMetadata throws JSONException for a non-zero errno, so that case ends in the
            // catch below.
            List<MetadataItem> newItems = parseMetadata(response);
            for(MetadataItem metadata : newItems){
                // ZIP is chosen only when format equals "zip" in any letter case. The version is
                // passed on as a decimal string.
                prepareDownload(metadata.getDataName(), metadata.getUrl(), "zip".equalsIgnoreCase(metadata.getFormat()) ? CompressType.ZIP : CompressType.NORMAL, "" + metadata.getVersion(), resources);
            }
            if (!newItems.isEmpty()) {
                notifyUpdaters();
            }
        }catch(JSONException ex){
            ex.printStackTrace();
            BrowserLogger.error("UpdateManagerNew", ex.toString());
        }
    }

    /**
     * A missing errno counts as 0. A missing or null "metadatas" gives an empty list, and a
     * non-object element makes getJSONObject throw, which discards the whole list.
     */
    private List<MetadataItem> parseMetadata(String content) throws JSONException{
        List<MetadataItem> metadataItemList = new ArrayList<MetadataItem>();

        JSONObject json = new JSONObject(content);
        int errno = json.optInt("errno");
        if(errno != 0){
            throw new JSONException("server err");
        }
        if(!json.isNull("metadatas")){
            JSONArray arr = json.getJSONArray("metadatas");
            JSONObject item = null;
            MetadataItem metadataItem = null;

            for(int i=0;i<arr.length();i++){
                item = arr.getJSONObject(i);
                metadataItem = new MetadataItem();
                metadataItem.setDataName(item.optString("data_name"));
                metadataItem.setVersion(item.optInt("version"));
                metadataItem.setUrl(item.optString("url"));
                metadataItem.setFormat(item.optString("format"));
                metadataItem.setCompressType(item.optString("compress_type"));

                metadataItemList.add(metadataItem);
            }
        }
        return metadataItemList;
    }

    private void prepareDownload(final String dataName, final String downloadUrl, final CompressType compressType, final String version, final Map<String, Long> resources){
        String downloadDir = getDownloadDir();
        String tmpDownloadFilePath = downloadDir + dataName;
        // Rejects names that resolve outside the directory, such as "../x", before anything is
        // deleted.
        if (!isWithinDir(downloadDir, tmpDownloadFilePath)) {
            BrowserLogger.error("UpdateManagerNew", "invalid data name: " + dataName);
            return;
        }
        CommonUtils.deleteFileOrDir(tmpDownloadFilePath);
        // Records the deletion time in milliseconds under the item name.
        resources.put(dataName, System.currentTimeMillis());
    }

    public static String getDownloadDir(){
        // The path ends with a separator, so a data name can be appended to it directly.
        return CommonUtils.getAppDataDir(EngineController.getAppContext()) + "update_new_download" + File.separator;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the check. Adding the separator to
     * the prefix stops a sibling directory from matching: for example,
     * ".../update_new_download2/f" does not start with ".../update_new_download/". A path equal to
     * the base also counts as inside.
     */
    private static boolean isWithinDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns an array aligned with categories. A stored preference wins; if it is empty, the
     * asset version is used; otherwise the entry stays null, and requestUpdates sends null as "0".
     * Stored values are cast to String.
     */
    private String[] getLocalVersions(String... categories) {
        if(categories == null || categories.length == 0)
            return new String[0];

        SharedPreferences sp = EngineController.getAppContext().getSharedPreferences("update_versions", Context.MODE_PRIVATE);
        Map<String, ?> allConfig = sp.getAll();
        String[] versions = new String[categories.length];
        for(int i=0;i<versions.length;i++) {

            if(categories[i] == null){
                versions[i] = null;
                continue;
            }

            versions[i] = (String) allConfig.get(categories[i]);
            if(TextUtils.isEmpty(versions[i]) && fallbackVersions.containsKey(categories[i])){
                versions[i] = fallbackVersions.get(categories[i]) == null ? "0" : "" + fallbackVersions.get(categories[i]);
            }
        }
        return versions;
    }


    /**
     * After removal, the next request falls back to the asset version or "0". commit writes
     * synchronously.
     */
    public static void clearVersion(String category) {
        if (category!=null) {
            SharedPreferences sp = EngineController.getAppContext().getSharedPreferences("update_versions", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.remove(category);
            editor.commit();
        }
    }

    private static String commonParams = null;
    private static String buildQueryParams() {
        if(UpdateManagerNew.commonParams == null) {
            Context ctx = EngineController.getAppContext();
            String oem ="";
            try {
                // Only the model name is URL-encoded; the other values are appended as they are.
                oem = URLEncoder.encode(Build.MODEL, "utf-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            String macAddr = AppEnvUtils.getAndroidId();

            String appVersion = AppEnvUtils.getVersionCode();
            String channel = ChannelUtils.getChannel(ctx);

            int sysVer = ClipboardUtils.getSdkVersion();
            int x = ClipboardUtils.getScreenWidth();
            int y = ClipboardUtils.getScreenHeight();
            // For example, a width of 1080 and a height of 1920 give "1080*1920".
            String vga = x+"*"+y;

            UpdateManagerNew.commonParams = "&id=" + macAddr +
                    "&appversion=" + appVersion +
                    "&channel=" + channel +
                    "&devicemodel=" + oem +
                    "&systemversion=" + sysVer +
                    "&vga=" + vga;
        }
        return UpdateManagerNew.commonParams;
    }

    /**
     * Connection type 0 maps to "mobile" and 1 to "wifi". Any other value gives "", so "&network="
     * is sent with an empty value.
     */
    private static String getNetworkType(){
        int networkType = NetworkUtils.getConnectionType(EngineController.getAppContext());
        switch (networkType){
            case 0:
                return "mobile";
            case 1:
                return "wifi";
            default:
                return "";
        }
    }

    public static class TempDataLoader extends Thread{
        private String indexUrl;
        private String savePath;
        /**
         * Checked between steps and before each file. Setting it does not stop a download that is
         * already in progress.
         */
        public volatile boolean cancelled;
        private TempDataLoaderProcesser processer;

        /**
         * Volatile because the HTTP callback writes these flags while the loader thread polls
         * them.
         */
        private volatile boolean done;
        private volatile boolean success;

        @Override
        public void run() {
            if(this.cancelled){
                return;
            }
            // indexUrl is read as a local file path.
            String strUrls = CommonUtils.readFileToString(this.indexUrl);
            if(this.cancelled){
                return;
            }
            if(!TextUtils.isEmpty(strUrls)){
                List<String> urls = this.processer.extractUrls(strUrls);
                if(this.cancelled){
                    return;
                }
                if(urls != null && urls.size() > 0){
                    HttpManager httpManager = HttpManager.getInstance();
                    String url = null;
                    for(int i=0;i<urls.size();i++){
                        if(this.cancelled){
                            return;
                        }
                        url = urls.get(i);
                        if(TextUtils.isEmpty(url)){
                            continue;
                        }
                        // Each file is named by a hash of its URL, so files already present are
                        // skipped and a rerun only fetches what is missing. savePath must end with
                        // a separator for the concatenation to work.
                        String fileName = HashUtils.hash(url);
                        
                        if(new File(this.savePath + fileName).exists()){
                            continue;
                        }
                        // The first failed download ends the run without calling onComplete.
                        if(!this.downloadFile(httpManager, url, this.savePath + fileName)){
                            return;
                        }
                    }
                }
                if(this.cancelled){
                    return;
                }
                // Reached when every URL is present or downloaded, and also when extractUrls
                // returns null or an empty list.
                this.processer.onComplete(this.savePath, this.indexUrl);
            }
        }

        private boolean downloadFile(final HttpManager httpManager, final String url, final String filePath){
            // Reset before each download so a result from an earlier file cannot carry over.
            this.success = false;

            HttpMsg msg = new HttpMsg(url);
            msg.setResponseType(HttpMsg.ResponseType.BINARY);
            msg.setListener(new HttpMsg.ResponseListener(){
                @Override
                public void onBinaryResponse(int len, HashMap<String, String> headers, int statusCode, byte[] data) {
                    super.onBinaryResponse(len, headers, statusCode, data);
                    // A null or empty body counts as a failure.
                    if(data == null || data.length == 0){
                        done = true;
                        success = false;
                        return;
                    }
                    try{
                        File file = new File(filePath);
                        // Deleting and recreating the file replaces any earlier contents.
                        if(file.exists()){
                            file.delete();
                        }
                        file.createNewFile();
                        OutputStream output = new BufferedOutputStream(new FileOutputStream(file));
                        try{
                            output.write(data);
                            output.flush();
                        }finally{
                            output.close();
                        }
                    }catch(Exception ex){
                        ex.printStackTrace();
                        done = true;
                        success = false;
                        return;
                    }
                    // success is written before done, so the polling loop never sees done with an
                    // outdated success value.
                    success = true;
                    done = true;
                }

                @Override
                public void onError(HttpError err) {
                    super.onError(err);
                    done = true;
                    success = false;
                }
            });
            // Cleared before enqueue. Clearing it afterwards could overwrite a fast callback's
            // true value and leave the loop waiting forever.
            done = false;
            httpManager.enqueue(msg);
            // Polls every 100 ms. An interrupt is printed and polling continues, so only a
            // callback ends the wait.
            while(!done){
                try{
                    Thread.sleep(100);
                }catch(InterruptedException ex){
                    ex.printStackTrace();
                }
            }
            return this.success;
        }

        /**
         * Supplies the URL list from the index content, and receives the save directory and index
         * path once every file is in place.
         */
        public interface TempDataLoaderProcesser{
            public List<String> extractUrls(String content);
            public void onComplete(String saveDir, String index);
        }
    }
}
