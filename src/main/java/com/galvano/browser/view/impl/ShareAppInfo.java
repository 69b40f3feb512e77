package com.galvano.browser.view.impl;

/**
 * An app that can receive shared text: its label and the activity that takes it.
 */
public class ShareAppInfo
{
    public final String label;
    public final String packageName;
    public final String activityName;

    public ShareAppInfo(String label, String packageName, String activityName)
    {
        this.label = label;
        this.packageName = packageName;
        this.activityName = activityName;
    }
}
