/*
 * Fills a list with one label per app, in the same order as apps, so a row's position indexes
 * straight into apps. A tap copies the share intent, points the copy at the chosen activity,
 * starts it and closes the dialog. Until a row is tapped, the dialog only holds the intent and the
 * app list.
 */
package com.galvano.browser.view.impl;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.extreme.privacy.fast.xpbrowser.R;

import java.util.List;

/**
 * Lists the apps a share can go to; picking one sends the share intent to that app. A theme of 0
 * is the default dialog theme.
 */
public class ShareDialog extends Dialog
{
    private final Intent shareIntent;
    private final List<ShareAppInfo> apps;

    public ShareDialog(Context context, Intent shareIntent, List<ShareAppInfo> apps, String url, int theme, boolean onLineResource)
    {
        super(context, theme);
        this.shareIntent = shareIntent;
        this.apps = apps;
        setTitle(R.string.share);
        // The content view must be set before findViewById below, or the list lookup finds
        // nothing.
        setContentView(R.layout.dialog_choice_new);
        // labels parallels apps: row i shows apps.get(i).label, which the click handler relies on
        // when it looks up apps.get(position).
        String[] labels = new String[apps.size()];
        for (int i = 0; i < labels.length; i++)
            labels[i] = apps.get(i).label;
        ListView list = (ListView) findViewById(R.id.dialog_choice_list);
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                ShareAppInfo app = ShareDialog.this.apps.get(position);
                // Copying leaves shareIntent itself without a target class, so later taps start
                // from the same untargeted intent.
                Intent intent = new Intent(ShareDialog.this.shareIntent);
                intent.setClassName(app.packageName, app.activityName);
                getContext().startActivity(intent);
                // The dialog closes right after the chosen activity is started.
                dismiss();
            }
        });
    }
}
