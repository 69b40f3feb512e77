package com.galvano.browser.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import com.galvano.browser.core.glue.KWebView;

/**
 * Home-screen shortcuts to web pages, added through the launcher's install-shortcut broadcast.
 */
public class ShortcutUtils {
    /**
     * Action of the intent a shortcut starts BrowserActivity with; it is handled like VIEW.
     */
    public static final String ACTION_SHORTCUT = "com.galvano.browser.action.SHORTCUT";
    private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

    private static Dialog dialog;

    /**
     * Asks for the shortcut's name, starting from title, and adds it with the page's favicon
     * (the app icon when the page has none).
     */
    public static void createShortcut(KWebView webView, final Activity activity, String title, final String url) {
        final Bitmap icon = webView.loadFavicon(url);
        final EditText nameView = new EditText(activity);
        nameView.setSingleLine(true);
        nameView.setText(title);
        dismissDialog();
        dialog = new AlertDialog.Builder(activity)
                .setView(nameView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        installShortcut(activity, nameView.getText().toString(), url, icon);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Adds the shortcut at once, with the app icon (the launcher's default when the app has none).
     */
    public static void addShortcut(Context context, String title, String url) {
        installShortcut(context, title, url, null);
    }

    public static void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    private static void installShortcut(Context context, String title, String url, Bitmap icon) {
        Intent launch = new Intent(ACTION_SHORTCUT, Uri.parse(url));
        launch.setClassName(context.getPackageName(), "com.galvano.browser.screen.BrowserActivity");
        Intent install = new Intent(ACTION_INSTALL_SHORTCUT);
        install.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
        install.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
        if (icon != null) {
            install.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
        } else if (context.getApplicationInfo().icon != 0) {
            install.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(context, context.getApplicationInfo().icon));
        }
        context.sendBroadcast(install);
    }
}
