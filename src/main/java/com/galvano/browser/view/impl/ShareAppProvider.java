/*
 * Builds an ACTION_SEND intent of type text/plain and asks the package manager for every activity
 * that resolves it. Each match becomes a ShareAppInfo holding its label, package and activity
 * name, in the order the package manager returns them. The list is empty when no app matches.
 */
package com.galvano.browser.view.impl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The installed apps that take plain text sent with ACTION_SEND, as the package manager lists
 * them.
 */
public class ShareAppProvider
{
    public static List<ShareAppInfo> getShareApps(Context context)
    {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        List<ShareAppInfo> apps = new ArrayList<ShareAppInfo>();
        for (ResolveInfo info : pm.queryIntentActivities(intent, 0))
        {
            // The label is a CharSequence, so String.valueOf turns it into a plain String.
            apps.add(new ShareAppInfo(String.valueOf(info.loadLabel(pm)),
                    info.activityInfo.packageName, info.activityInfo.name));
        }
        return apps;
    }
}
