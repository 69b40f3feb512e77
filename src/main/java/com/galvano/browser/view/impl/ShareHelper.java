/*
 * Builds a plain-text share message from a page title and URL and offers it in a share dialog that
 * lists the apps found by ShareAppProvider. share assembles the text and skips placeholder titles
 * and blank pages. startShareIntent then wraps the text in a SEND intent and shows the dialog only
 * while the activity is still running. The dialog theme is static state: setDialogTheme sets it
 * beforehand and every later dialog uses it.
 */
package com.galvano.browser.view.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.extreme.privacy.fast.xpbrowser.R;

import java.util.List;

public class ShareHelper
{
    /**
     * Theme id passed to each ShareDialog; it stays zero until setDialogTheme is called.
     */
    private static int dialogTheme;

    public static void setDialogTheme(int theme)
    {
        dialogTheme = theme;
    }

    /**
     * Where the next share comes from (1: the page, from the menu); nothing reads it.
     */
    public static void setSource(int value)
    {
    }

    public static void share(Context context, String url, String title, boolean onLineResource)
    {
        String subject = context.getString(R.string.share);
        StringBuffer message = new StringBuffer();
        String pageLoadingTitle = context.getResources().getText(R.string.title_bar_loading).toString();

        if (title != null && !title.equals("__title_bar_loading__") && !title.equals(pageLoadingTitle))
            message.append("").append(title);

        if (url != null && !url.equals("about:blank"))
        {
            // The space goes in only when a title came first, so a URL on its own has no leading
            // space.
            if (message.length() > 0)
                message.append(" ");

            message.append(url);
        }

        startShareIntent(context, subject, message.toString(), url, onLineResource);
    }

    private static void startShareIntent(Context context, String ssubject, String smessage, String surl, boolean onLineResource)
    {
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.SUBJECT", ssubject);
        intent.putExtra("android.intent.extra.TEXT", smessage);
        intent.setFlags(268435456);
        List<ShareAppInfo> shareInfoList = ShareAppProvider.getShareApps(context);
        ShareDialog dialog = new ShareDialog(context, intent, shareInfoList, surl, dialogTheme, onLineResource);
        // context must be an Activity, or the cast throws ClassCastException before the finishing
        // check runs.
        Activity activity = (Activity) context;

        // A finishing activity cannot host a new dialog window, so in that case the dialog is
        // built but not shown.
        if (activity != null && !activity.isFinishing())
            dialog.show();
    }
}
