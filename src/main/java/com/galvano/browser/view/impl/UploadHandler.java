package com.galvano.browser.view.impl;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.log.DebugLog;

import java.io.File;
import java.util.LinkedList;

/**
 * Handles showing (and subsequently reacting to) a file-upload dialog,
 * including all the logic related to capturing camera images and
 * video to upload.
 *
 */
public class UploadHandler extends BaseUploadHandler {

    /**
     * Request code used for the file-upload Activity
     */
    private static final int INPUT_FILE_REQUEST_CODE = 12;

    /**
     * Keep track of the Activity hosting the WebView for invoking
     * startActivityForResult(...) to retrieve a file
     */
    private Activity activity;

    /**
     * Callback for the single-URI file chooser used before Lollipop,
     * which is to be invoked to supply the URI of the selected/created resource
     */
    private ValueCallback<Uri> legacyFileCallback;

    /**
     * Callback received via <input type=file/> processing for
     * Lollipop and newer, which is to be invoked to supply the array
     * of URIs of all selected/created resources
     */
    private ValueCallback<Uri[]> fileChooserCallback;

    /**
     * Keeps track, during camera capture, of the full-sized media
     * file's path
     */
    private String cameraImagePath;

    /**
     * Set to true while falling back on the default file picker
     * because the requested chooser could not be started
     */
    private boolean fallbackPending;

    /**
     * Constructs an UploadHandler to handle all the logic related
     * to uploading files from a WebView
     * @param activity the Activity hosting the target WebView
     */
    public UploadHandler(Activity activity) {
        this.activity = activity;
    }

    /**
     * Handles the outcome of a file-upload Activity. If a
     * non-null <code>data</code> intent is supplied, the
     * target file or URI will be collected from the
     * resource referenced in that intent.
     * @param resultCode One of:
     *                   <ul>
     *                   <li><code>Activity.RESULT_OK</code></li>
     *                   <li><code>Activity.RESULT_CANCELED</code></li>
     *                   </ul>
     * @param data Contains the URI(s) of any selected resources
     */
    
    public void handleActivityResult(int resultCode, Intent data) {
        // A cancelled result from the fallback picker clears the flag and is then answered like
        // any other cancellation.
        if (resultCode == Activity.RESULT_CANCELED && fallbackPending) {
            // The fallback file picker was cancelled; answer the callback with no result
            fallbackPending = false;
        }

        Uri data1 = null;

        // The intent's data URI is read only on RESULT_OK. A cancelled result never yields a URI
        // here.
        if (data != null && resultCode == Activity.RESULT_OK) {
            data1 = data.getData();
        }
        // An OK result with no data URI is treated as a camera capture written to EXTRA_OUTPUT.
        // cameraImagePath holds the path from the most recent createCameraIntent call.
        if (data1 == null && resultCode == Activity.RESULT_OK && cameraImagePath != null) {
            // The camera returns no data when it saved the photo
            // to the URI we gave it, so look for the captured file.
            File file = new File(cameraImagePath);

            if (file.exists()) {
                // Used only if the capture app actually wrote the file. Otherwise the result stays
                // null.
                data1 = Uri.fromFile(file);
                // Let the media scanner pick up the new photo
                activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                                  data1));
            }
        }

        // Below Lollipop, the request came through openFileChooser, so the single-Uri callback is
        // answered.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Legacy API builds use the single-Uri we land in
            if (legacyFileCallback != null) {
                try {
                    // An exception from the callback is logged and swallowed, so the callback is
                    // still cleared below.
                    legacyFileCallback.onReceiveValue(data1);
                } catch (Exception e) {
                    DebugLog.log("UploadHandler", "onReceiveValue exception " + e.toString());
                }

                // Cleared because openFileChooser ignores new requests while this is set.
                legacyFileCallback = null;
            }
        } else {
            if (fileChooserCallback != null) {
                // parseResult returns null for a cancelled result or one without data. The camera
                // file found above is then wrapped as a one-element array.
                Uri[] dataArray = WebChromeClient.FileChooserParams.parseResult(resultCode, data);

                if (dataArray == null && data1 != null) {
                    dataArray = new Uri[] { data1 };
                }

                // A null array tells WebView the selection was cancelled.
                fileChooserCallback.onReceiveValue(dataArray);
                // Cleared because showFileChooser ignores new requests while this is set.
                fileChooserCallback = null;
            }
        }

        // Any handled result ends a fallback, whether it was picked or not.
        fallbackPending = false;
    }

    /**
     * Generate the appropriate intents for camera capture
     * based on the type of resource(s) being asked for
     * @param types E.g. image/* or video/* or audio/*, or a combination
     * @return The array of capture intents
     */
    private Intent[] buildCaptureIntents(String types) {
        // Intents are added in the order camera, video, audio. Matching is by substring, so
        // "image/png,video/mp4" yields both camera and video capture.
        LinkedList<Intent> intents = new LinkedList<Intent>();

        if (types.contains("image/")) {
            // createCameraIntent also sets cameraImagePath and creates its directory.
            intents.addLast(createCameraIntent());
        }
        if (types.contains("video/")) {
            intents.addLast(createVideoCaptureIntent());
        }
        if (types.contains("audio/")) {
            intents.addLast(createAudioCaptureIntent());
        }

        if (intents.isEmpty()) {
            return null;
        }

        // The list is never empty here, so toArray returns an array of one to three intents.
        return intents.toArray(new Intent[1]);
    }

    /**
     * Generate a file picker intent to be used in conjunction
     * with an <input type=file/> HTML element, optionally
     * building in capture intents so the user can also invoke
     * the camera as needed
     * @param acceptableTypes E.g. image/* or video/* or both
     * @return A chooser intent suitable for an <input type=file/> file picker
     */
    private Intent createChooserIntent(String acceptableTypes) {
        Intent[] captureIntents = buildCaptureIntents(acceptableTypes);

        // With no capture intent to offer, the broadest picker is used, and it lists all three
        // capture options.
        if (captureIntents == null || !(captureIntents.length > 0)) {
            return createDefaultChooserIntent();
        }

        Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        // The full accept string is passed unchanged as the content type.
        contentIntent.setType(acceptableTypes);

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, captureIntents);
        chooserIntent.putExtra(Intent.EXTRA_TITLE,
                               activity.getResources().getString(R.string.choose_upload));
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentIntent);

        return chooserIntent;
    }

    /**
     * Handles an Intent.createChooser(...) Intent for
     * file (and media capture) uploads.
     * @param uploadMe The callback to populate upon selection of the file
     * @param chooserIntent The Intent, fully configured with included
     *                      capture Intents, extras, etc.
     */
    public void showFileChooser(ValueCallback<Uri[]> uploadMe,
                                Intent chooserIntent) {
        // While a Lollipop-style request is pending, further requests are dropped, and uploadMe is
        // never called.
        if (fileChooserCallback != null) {
            return;
        }
        fileChooserCallback = uploadMe;
        // Cleared so a path from an earlier request is not reused by handleActivityResult.
        cameraImagePath = null;

        // Only the MIME type is taken from WebView's intent. Its other extras are rebuilt in
        // createChooserIntent.
        String acceptableTypes = chooserIntent.getType();

        if (TextUtils.isEmpty(acceptableTypes)) {
            // No type given, accept any file
            acceptableTypes = "*/*";
        }

        Intent betterChooserIntent = createChooserIntent(acceptableTypes);
        startChooserActivity(betterChooserIntent);
    }

    /**
     * Handle an <input type=file/> request
     * @param uploadMe The file callback to populate
     * @param acceptableTypes The kinds of files it will accept
     * @param capture Capture mode requested ("camcorder", "camera", etc.)
     */
    public void openFileChooser(ValueCallback<Uri> uploadMe,
                                String acceptableTypes,
                                String capture) {
        // While a legacy request is pending, further requests are dropped, and uploadMe is never
        // called.
        if (legacyFileCallback != null) {
            return;
        }
        legacyFileCallback = uploadMe;

        final String imageMimeType = "image/*";
        final String videoMimeType = "video/*";
        final String audioMimeType = "audio/*";
        final String mediaSourceKey = "capture";
        final String mediaSourceValueCamera = "camera";
        final String mediaSourceValueFileSystem = "filesystem";
        final String mediaSourceValueCamcorder = "camcorder";
        final String mediaSourceValueMicrophone = "microphone";

        String[] acceptArray = acceptableTypes.split(";");
        String mimeType = acceptArray[0];

        // Media source can be 'filesystem', 'camera', 'camcorder' or 'microphone';
        // it defaults to 'filesystem'.
        String mediaSource = capture;

        if (mediaSource == null || mediaSource.length() <= 0) {
            mediaSource = mediaSourceValueFileSystem;
        }
        // The accept string is scanned only when no capture value was given or it was
        // "filesystem".
        if (mediaSource.equals(mediaSourceValueFileSystem)) {
            // capture string may be inside accept string; the last one wins
            for (String accept : acceptArray) {
                String[] keyValue = accept.split("=");

                // Only a part with exactly one '=' and the key "capture" counts.
                if (keyValue.length == 2 && mediaSourceKey.equals(keyValue[0])) {
                    mediaSource = keyValue[1];
                }
            }
        }

        // This is the final Intent we'll fire into startActivityForResult(), either directly
        // or by creating a chooser intent
        Intent activityIntent = null;
        // Cleared so a path from an earlier request is not reused by handleActivityResult.
        cameraImagePath = null;

        // The comparison is exact, so "image/png" is not matched and falls through to the default
        // chooser.
        if (mimeType.equals(imageMimeType)) {
            // Specific request for images from the camera
            if (mediaSource.equals(mediaSourceValueCamera)) {
                // The camera is launched directly, with no chooser.
                activityIntent = createCameraIntent();
                startChooserActivity(activityIntent);
                return;
            } else {
                Intent[] captureIntents = buildCaptureIntents(imageMimeType);

                // The chooser offers camera capture as an initial intent, and EXTRA_INTENT browses
                // existing images.
                activityIntent = createChooser(captureIntents);
                activityIntent.putExtra(Intent.EXTRA_INTENT, createOpenIntent(imageMimeType));
            }
        } else if (mimeType.equals(videoMimeType)) {
            // Specific request for video from the camera
            if (mediaSource.equals(mediaSourceValueCamcorder)) {
                activityIntent = createVideoCaptureIntent();
                startChooserActivity(activityIntent);
                return;
            } else {
                Intent[] captureIntents = buildCaptureIntents(videoMimeType);

                activityIntent = createChooser(captureIntents);
                activityIntent.putExtra(Intent.EXTRA_INTENT, createOpenIntent(videoMimeType));
            }
        } else if (mimeType.equals(audioMimeType)) {
            // Specific request for audio from the microphone
            if (mediaSource.equals(mediaSourceValueMicrophone)) {
                activityIntent = createAudioCaptureIntent();
                startChooserActivity(activityIntent);
                return;
            } else {
                Intent[] captureIntents = buildCaptureIntents(audioMimeType);

                activityIntent = createChooser(captureIntents);
                activityIntent.putExtra(Intent.EXTRA_INTENT, createOpenIntent(audioMimeType));
            }
        } else {
            activityIntent = createDefaultChooserIntent();
        }

        startChooserActivity(activityIntent);
    }

    /**
     * Attempt to start the chooser Activity, falling back
     * to the default file picker if it can't be found.
     * @param chooserIntent The Intent that carries assorted
     *                      extras of interest
     */
    private void startChooserActivity(Intent chooserIntent) {
        try {
            // Results arrive through onActivityResult under INPUT_FILE_REQUEST_CODE.
            activity.startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            try {
                // Fall back on the default file picker
                fallbackPending = true;
                activity.startActivityForResult(createDefaultChooserIntent(),
                                                INPUT_FILE_REQUEST_CODE);
            } catch (ActivityNotFoundException e2) {
            }
        }
    }

    /**
     * Creates a file picker which also prompts to use the
     * camera, camcorder or sound recorder. This is the most
     * inclusive <input type=file/> file picker and will be used
     * for ambiguous requests.
     * @return The default-style file picker
     */
    private Intent createDefaultChooserIntent() {
        Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentIntent.setType("*/*");

        // Building the camera intent also resets cameraImagePath to a new file.
        Intent chooserIntent = createChooser(createCameraIntent(),
                                             createVideoCaptureIntent(),
                                             createAudioCaptureIntent());
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentIntent);

        return chooserIntent;
    }

    /**
     * Convenience method for preparing a Chooser intent, given
     * caller-supplied Intents in parameter.
     * @param intents The set of Intents to include in the chooser
     * @return The finalized Intent object
     */
    private Intent createChooser(Intent... intents) {
        Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
        chooser.putExtra(Intent.EXTRA_TITLE,
                         activity.getResources().getString(R.string.choose_upload));

        return chooser;
    }

    /**
     * Creates an Intent for opening existing content of the
     * given type, to be returned back to the calling Activity
     * for uploading to the web.
     * @param fileMimeType The mime type of intended content
     * @return The finalized Intent
     */
    private Intent createOpenIntent(String fileMimeType) {
        Intent openIntent = null;

        // ACTION_OPEN_DOCUMENT exists from API 19 (KitKat). Earlier releases use
        // ACTION_GET_CONTENT.
        if (Build.VERSION.SDK_INT >= 19) {
            openIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        } else {
            openIntent = new Intent(Intent.ACTION_GET_CONTENT);
        }

        openIntent.addCategory(Intent.CATEGORY_OPENABLE);
        openIntent.setType(fileMimeType);

        return openIntent;
    }

    /**
     * Creates an Intent for capturing still images intended
     * to be returned back to the calling Activity for upload
     * as part of an <input type=file/> operation.
     * @return The finalized Intent
     */
    private Intent createCameraIntent() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File externalDataDir = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DCIM);
        File cameraDataDir = new File(externalDataDir.getAbsolutePath() + File.separator
                                      + "browser-photos");
        // The result of mkdirs is not checked.
        cameraDataDir.mkdirs();
        // Each call names a new file by the current time in milliseconds and overwrites
        // cameraImagePath. The last intent built decides which file handleActivityResult looks
        // for.
        cameraImagePath = cameraDataDir.getAbsolutePath() + File.separator
                          + System.currentTimeMillis() + ".jpg";
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                              Uri.fromFile(new File(cameraImagePath)));

        return cameraIntent;
    }

    /**
     * Creates an Intent for capturing video files intended
     * to be returned back to the calling Activity for upload
     * as part of an <input type=file/> operation.
     * @return The finalized Intent
     */
    private Intent createVideoCaptureIntent() {
        return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    }

    /**
     * Creates an Intent for capturing audio recordings intended
     * to be returned back to the calling Activity for upload
     * as part of an <input type=file/> operation.
     * @return The finalized Intent
     */
    private Intent createAudioCaptureIntent() {
        return new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
    }

    @Override
    public void cancel() {
        // This takes the same path as a cancelled activity, including the early return when a
        // fallback is pending.
        handleActivityResult(Activity.RESULT_CANCELED, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results for other request codes belong to other handlers and are left alone.
        if (requestCode != INPUT_FILE_REQUEST_CODE) {
            return;
        }

        handleActivityResult(resultCode, intent);
    }
}
