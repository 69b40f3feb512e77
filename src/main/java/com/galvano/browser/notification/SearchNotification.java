/*
 * Posts an ongoing notification whose body opens BrowserActivity with a search action, and whose
 * custom view has a settings area that opens the same activity with a settings action and a layout
 * extra. show() gets the application context, makes sure the channel exists on Android O and
 * later, then posts what buildNotification returns under a fixed id. buildNotification makes both
 * PendingIntents through getActivityIntent with separate request codes. It passes the settings one
 * into buildRemoteViews, which picks the layout and wires the click.
 */
package com.galvano.browser.notification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.KApplication;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.utils.BrowserLogger;
import com.galvano.browser.utils.DeviceUtils;
import com.galvano.toolkit.ToolkitActivity;

public class SearchNotification {
    private static final String CHANNEL_ID = "search";

    public static void show() {
        Context context = KApplication.getInstance().getApplicationContext();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O a notification shows only on a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Running this on every show is allowed: when a channel with this id already exists,
            // the platform keeps it and only takes the new name.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.search_on_notification_ticker), NotificationManager.IMPORTANCE_LOW));
        }
        // The fixed id 1001 means a second show() replaces the posted notification instead of
        // adding another.
        notificationManager.notify(1001, buildNotification(context));
    }

    private static Notification buildNotification(Context context) {
        Intent settingsIntent = new Intent(context, BrowserActivity.class);
        settingsIntent.setAction("com.galvano.browser.ACTION_SETTING_ON_NOTIFICATION_BAR");
        settingsIntent.putExtra(ToolkitActivity.EXTRA_LAYOUT_ID, R.layout.setting_pro_activity);
        // Starting an activity from a non-Activity context needs a new task; with the application
        // context that show() passes, the flag is always added.
        if (!(context instanceof Activity)) {
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // The settings PendingIntent is used only as the click target of goto_setting_layout
        // inside the custom view, not as the notification's own action.
        RemoteViews remoteViews = buildRemoteViews(context,
                getActivityIntent(context,
                        1002, settingsIntent, PendingIntent.FLAG_CANCEL_CURRENT));

        Intent searchIntent = new Intent(context, BrowserActivity.class);
        searchIntent.setAction("com.galvano.browser.ACTION_SEARCH_ON_NOTIFICATION_BAR");
        if (!(context instanceof Activity)) {
            searchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        PendingIntent pendingIntent = getActivityIntent(context,
                1001, searchIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // setOngoing keeps the notification from being swiped away; setPriority matters only on
        // systems before O, where there are no channels, while later ones use the channel
        // importance set in show().
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, CHANNEL_ID);
        b.setSmallIcon(R.drawable.notification_search_ticker_icon).setTicker(context.getString(R.string.search_on_notification_ticker)).setContentIntent(pendingIntent)
                .setContent(remoteViews).setPriority(Notification.PRIORITY_MAX).setOngoing(true);
        return b.build();
    }

    /**
     * Get activity pending intent, cancelling any existing one first.
     *
     * @param context       application context
     * @param requestCode   request code
     * @param intent        Intent
     * @param cancelCurrent pending intent flags
     * @return PendingIntent
     */
    private static PendingIntent getActivityIntent(Context context, int requestCode, Intent intent, int cancelCurrent) {
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, cancelCurrent);
        try {
            // FLAG_CANCEL_CURRENT already drops a matching earlier PendingIntent. The one just
            // obtained is cancelled as well and then requested again, so the returned token is
            // newly created and any copy held from before no longer fires. A failed cancel is only
            // logged, and the second request still runs.
            pendingIntent.cancel();
        } catch (Exception e) {
            BrowserLogger.warn("notification_search", "fail to cancel PendingIntent:" + requestCode);
        }
        return PendingIntent.getActivity(context, requestCode, intent, cancelCurrent);
    }

    /**
     * Build remote views.
     *
     * @param context       application context.
     * @param settingIntent settingIntent;
     * @return built Remote views.
     */
    private static RemoteViews buildRemoteViews(Context context, PendingIntent settingIntent) {
        int layoutRes;
        // The transparent layout is used when DeviceUtils reports a transparent theme, otherwise
        // the black one; the click below is bound to goto_setting_layout whichever layout is
        // chosen.
        if (DeviceUtils.isTransparentTheme()) {
            layoutRes = R.layout.search_notification_view_transparent;
        } else {
            layoutRes = R.layout.notification_search_view_black;
        }

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutRes);

        remoteViews.setOnClickPendingIntent(R.id.goto_setting_layout, settingIntent);

        return remoteViews;
    }

}
