/*
 * Sends user feedback as a multipart HTTP POST on a background thread named "FeedBack". The thread
 * first zips diagnostic logs into feedback.zip under the app's folder on external storage. It then
 * adds each FeedbackInfo field as a string part and attaches the zip when it is non-empty. The
 * target URL is read from manifest meta-data, and the post goes through ClientMultipartFormPost
 * with the caller's observer. Errors are logged and not rethrown, the connection manager is always
 * shut down, and the zip is deleted after a post that returns normally.
 */
package com.galvano.browser.screen;

import android.annotation.SuppressLint;
import android.os.Environment;

import com.galvano.browser.KApplication;
import com.galvano.browser.env.AppEnvUtils;
import com.galvano.browser.http.ClientMultipartFormPost;
import com.galvano.browser.utils.BrowserLogger;
import com.galvano.browser.log.DebugLog;
import com.galvano.browser.log.LogInitializer;
import com.galvano.zip.ZipUtil;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.client.HttpClient;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

public class FeedbackUploader {

    /**
     * Read from the manifest meta-data "feedback_upload_url" at each upload.
     */
    private static String uploadUrl = "";
    /**
     * Appended after its own "/" separator when the zip path is built. The same expression is used
     * by prepareLogs, run and deleteLogFile, so all three refer to one file.
     */
    private static String logFileName = "/feedback.zip";

    /**
     * Passed to ZipUtil.zipFiles as the archive comment.
     */
    private static String zipComment = "Androi Java Zip 测试.";

    /**
     * A plain holder filled in by the caller. Apart from appId, which has a fixed default, each
     * field is sent as its own string part.
     */
    public static class FeedbackInfo {
        public String appId = "44";

        public String domain;

        public String title;

        public String content;

        public String contact;

        public String uuid;

        public String version;

        public String systemLanguage;

        public String model;

        public String rom;

        public String buildFingerprint;

        public String systemVersion;

        public String networkName;

        public String phoneType;
    }

    /**
     * Returns at once. Results reach the caller only through the observer handed to
     * ClientMultipartFormPost.
     */
    public static void upload(FeedbackInfo info,
            ClientMultipartFormPost.IObserver obs) {
        // Final copies let the anonymous Runnable capture the arguments.
        final FeedbackInfo feedbackInfo = info;
        final ClientMultipartFormPost.IObserver observer = obs;

        Thread thread = new Thread(new Runnable() {
            @Override
            @SuppressLint("UseValueOf")
            public void run() {
                // Must run before the zip's length is checked below, so that the attachment
                // decision sees a freshly built archive.
                prepareLogs();
                HttpClient httpClient = new DefaultHttpClient();
                // Both the socket read timeout and the connect timeout are 20000 ms.
                httpClient.getParams().setParameter(
                        CoreConnectionPNames.SO_TIMEOUT, new Integer(20000));
                httpClient.getParams().setParameter(
                        CoreConnectionPNames.CONNECTION_TIMEOUT,
                        new Integer(20000));
                ClientMultipartFormPost clientPost = new ClientMultipartFormPost(
                        httpClient, observer);
                try {
                    MultipartEntity me = new MultipartEntity();
                    me.addPart("contact", new StringBody(feedbackInfo.contact));
                    me.addPart("content", new StringBody(feedbackInfo.content));
                    me.addPart("app_id", new StringBody(feedbackInfo.appId));
                    me.addPart("version", new StringBody(feedbackInfo.version));
                    me.addPart("syslang",
                            new StringBody(feedbackInfo.systemLanguage));
                    me.addPart("model", new StringBody(feedbackInfo.model));
                    me.addPart("rom", new StringBody(feedbackInfo.rom));
                    me.addPart("build_fingerprint",
                            new StringBody(feedbackInfo.buildFingerprint));
                    me.addPart("sysversion", new StringBody(
                            feedbackInfo.systemVersion));
                    me.addPart("network_name", new StringBody(
                            feedbackInfo.networkName));
                    me.addPart("phone_type",
                            new StringBody(feedbackInfo.phoneType));
                    me.addPart("title", new StringBody(feedbackInfo.title));
                    me.addPart("domain", new StringBody(feedbackInfo.domain));
                    me.addPart("uuid", new StringBody(feedbackInfo.uuid));
                    // These two parts are constant and do not depend on FeedbackInfo.
                    me.addPart("chanel", new StringBody("0"));
                    me.addPart("type", new StringBody("1"));
                    File logFile = new File(Environment
                            .getExternalStorageDirectory()
                            + "/"
                            + KApplication.getInstance().getPackageName()
                            + "/" + logFileName);
                    // File.length returns 0 for a missing file. If zipping failed or produced
                    // nothing, the form says havelog "no" and no exception is thrown.
                    if (logFile.length() > 0) {
                        FileBody fbody = new FileBody(logFile);
                        me.addPart("havelog", new StringBody("yes"));
                        me.addPart("log", fbody);
                    } else {
                        me.addPart("havelog", new StringBody("no"));
                    }
                    // Re-read before every post, overwriting the static field each time.
                    uploadUrl = AppEnvUtils.getMetaData(KApplication.getInstance(), "feedback_upload_url");
                    clientPost.post(uploadUrl, me, false, true, null);
                    // Reached only when the post returns without throwing. After a failure the zip
                    // stays on disk until the next prepareLogs deletes it.
                    deleteLogFile();
                } catch (Exception e) {
                    e.printStackTrace();
                    BrowserLogger.error("FeedbackPost", e.toString());
                } catch (Throwable e) {
                    e.printStackTrace();
                    BrowserLogger.error("FeedbackPost", e.toString());
                } finally {
                    try {
                        if (httpClient != null) {
                            // Runs in finally, so connections are released whether or not the post
                            // succeeded.
                            httpClient.getConnectionManager().shutdown();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            }

            // Rebuilds the same zip path used in run.
            private void deleteLogFile() {
                File logFile = new File(Environment
                        .getExternalStorageDirectory()
                        + "/"
                        + KApplication.getInstance().getPackageName()
                        + "/" + logFileName);
                if (logFile.exists()) {
                    logFile.delete();
                }
            }

            // Builds the archive in three steps: remove the old zip, make sure the app folder
            // exists, then zip the detail log, the app log and the ANR directory.
            private void prepareLogs() {
                String logPath = Environment.getExternalStorageDirectory()
                        + "/" + KApplication.getInstance().getPackageName()
                        + "/" + "xplog.log";
                // Deleting first keeps an archive from an earlier upload from being sent if this
                // round's zipping fails.
                deleteLogFile();
                File dir = new File(Environment.getExternalStorageDirectory()
                        + "/" + KApplication.getInstance().getPackageName());
                if (!dir.exists()) {
                    // mkdir creates only the final folder level under external storage.
                    dir.mkdir();
                }
                LogInitializer.init();
                String filePath = Environment.getExternalStorageDirectory()
                        + "/" + KApplication.getInstance().getPackageName()
                        + "/" + "dinfo.log";
                String anrPath = "/data/anr";
                String[] fileToZip = {filePath, logPath, anrPath};
                // Only FileNotFoundException is caught here. It is logged, and the upload goes on
                // with havelog decided by the zip's length.
                try {
                    ZipUtil.zipFiles(
                            fileToZip,
                            Environment.getExternalStorageDirectory() + "/"
                                    + KApplication.getInstance().getPackageName()
                                    + "/" + logFileName, zipComment);

                } catch (FileNotFoundException e) {
                    DebugLog.log("Feedback", e.toString());
                }

            }
        }, "FeedBack");
        // The thread is started and not joined.
        thread.start();
    }
}
