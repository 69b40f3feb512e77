/*
 * Runs a background service that reacts to string actions sent through startService, runs the
 * clipboard monitor for copy-to-open, and keeps a daily alarm that sends itself the copy-to-open
 * action. onCreate starts a handler thread and, below Android N, binds a helper service so that
 * this service enters the foreground. Each non-null start command is dispatched on its action,
 * then the alarm is rescheduled and redelivery is requested. Static helpers let other components
 * start or stop the copy-to-open path. A listener on the tab notification channel turns status
 * messages into those starts and stops.
 */
package com.galvano.browser;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;

import com.extreme.privacy.fast.xpbrowser.R;
import com.dralelix.appinfo.AppInfo;
import com.galvano.browser.android.preferences.AppPreferences;
import com.galvano.browser.env.AppChannel;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.service.ClipboardMonitor;
import com.galvano.browser.service.NotificationService;
import com.galvano.browser.utils.BrowserLogger;
import com.galvano.browser.utils.ClipboardUtils;
import com.galvano.browser.log.DebugLog;

import java.util.HashMap;

import org.chromium.base.ApiCompatibilityUtils;

public class KBrowserService extends Service
{
    /**
     * Set in onCreate, so getInstance returns null until the service has been created.
     */
    private static KBrowserService instance = null;

    /**
     * Looper of the handler thread created in onCreate. onDestroy quits it to end that thread.
     */
    private volatile Looper serviceLooper;

    /**
     * Captured at construction and used as the notification id for both foreground calls.
     */
    private final int processId;

    private Context appContext;

    /**
     * Created by the first copy_to_open action, reused after that, and stopped in onDestroy.
     */
    ClipboardMonitor copyToOpenService;

    public static String lastAction = "";

    /**
     * Starts at -1 and becomes 1 or 0 once the matching SET_ action arrives.
     */
    public static int joinMeEnabled = -1;

    public static int normalExitEnabled = -1;

    public static int copyToOpenEnabled = -1;

    /**
     * Static and created once, so the remove-then-add in setCopyToOpenEnabled works on the same
     * object every time.
     */
    public static CopyToOpenListener copyToOpenListener;

    /**
     * Non-null only while a bind is pending; it is cleared after the first connection.
     */
    private AssistantConnection assistantConnection;

    public KBrowserService()
    {
        processId = android.os.Process.myPid();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        appContext = getApplicationContext();
        instance = this;

        HandlerThread handlerThread = new HandlerThread("service_handler");
        // The thread must be started before getLooper, which returns null for a thread that is not
        // alive and otherwise waits until the looper exists.
        handlerThread.start();
        serviceLooper = handlerThread.getLooper();

        DebugLog.refreshAsync();
        bindAssistant();
    }

    public void bindAssistant()
    {
        // On N and later nothing is bound, so this path never puts the service into the
        // foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            return;
        }
        if (assistantConnection == null)
        {
            assistantConnection = new AssistantConnection();
        }
        // BIND_AUTO_CREATE creates the helper service if it is not running; the result arrives in
        // onServiceConnected.
        Intent intent = new Intent(this, KBrowserServiceAssistant.class);
        bindService(intent, assistantConnection, Service.BIND_AUTO_CREATE);
    }

    private class AssistantConnection implements ServiceConnection
    {

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            DebugLog.logShow("KBrowserService", "KBrowserService: onServiceDisconnected");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            DebugLog.logShow("KBrowserService", "KBrowserService: onServiceConnected");
            try
            {
                // The cast needs the helper's LocalBinder, which is only available in the same
                // process. Any exception here, including a ClassCastException, is logged and the
                // unbind below still runs.
                KBrowserServiceAssistant.LocalBinder localBinder = (KBrowserServiceAssistant.LocalBinder) service;
                Service assistantService = localBinder.getService();
                // Both services enter the foreground with the same id and a notification built the
                // same way. The helper then leaves the foreground with removeNotification set to
                // true.
                startForeground(processId, createForegroundNotification());
                assistantService.startForeground(processId, createForegroundNotification());
                assistantService.stopForeground(true);
            }
            catch (Exception e)
            {
                DebugLog.log("KBrowserService", e.toString());
            }
            // Unbinds after a single connection, whether or not the calls above succeeded.
            // Clearing the field makes a later bindAssistant create a new connection.
            unbindService(assistantConnection);
            assistantConnection = null;
        }
    }

    /**
     * Only the small icon is set. Tapping the notification opens BrowserActivity with start type
     * 7, and CLEAR_TOP removes activities above an existing instance.
     */
    private Notification createForegroundNotification()
    {
        android.app.Notification.Builder builder = new android.app.Notification.Builder(getApplicationContext());
        builder.setSmallIcon(R.drawable.logo);

        Notification notification = ApiCompatibilityUtils.getNotification(builder);

        Intent intent = new Intent(getApplicationContext(), BrowserActivity.class);
        intent.putExtra("START_INTENT_TYPE", 7);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT means each new notification updates the extras
        // of the same pending intent rather than creating another.
        notification.contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.when = System.currentTimeMillis();
        return notification;
    }

    @Override
    public IBinder onBind(Intent paramIntent)
    {
        // Binding returns null, so callers reach this service through start commands only.
        return null;
    }

    public static KBrowserService getInstance()
    {
        return instance;
    }

    /**
     * NEW_TASK is needed because the activity is started from a non-activity context. Start type
     * 14 carries the URL under put_key.
     */
    public void startBrowserActivity(String url)
    {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(appContext.getPackageName(), "com.galvano.browser.screen.BrowserActivity"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("START_INTENT_TYPE", 14);
        intent.putExtra("put_key", url);
        appContext.startActivity(intent);
    }

    /**
     * Reads the copy-to-open preference fresh on each call.
     */
    private boolean isBrowsingEnabled()
    {
        AppPreferences pref = AppPreferences.getInstance(appContext);
        return pref.isCopyToOpen();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent returns START_NOT_STICKY early, and the alarm is not rescheduled on this
        // path.
        if (intent == null)
        {
            BrowserLogger.error("KBrowserService", "Abnormal case: intent is null from onStartCommand...");
            return Service.START_NOT_STICKY;
        }
        String action = intent.getAction();
        if ("SEND_CRASH_LOG".equals(action))
        {
            // Nothing to do for crash logs here; only the alarm below is rescheduled.
        }
        else if ("com.galvano.intent.action.copy_to_open".equals(action))
        {
            if (copyToOpenService == null)
            {
                copyToOpenService = new ClipboardMonitor(this);
                copyToOpenService.start();
            }
            if (copyToOpenService != null)
            {
                copyToOpenService.hideQuickOpen();
            }
            // The broadcast is sent on every copy_to_open action, whether or not the monitor was
            // just created.
            Intent alarmEvent = new Intent("com.extreme.privacy.fast.xpbrowser.action.ALARM_EVENT");
            sendBroadcast(alarmEvent);
        }
        else if ("UPLOAD_APP_EXIST".equals(action))
        {
            // browsing_time is built from three digits: 2, 1, then 1 if the app is active or 2 if
            // not, giving "211" or "212".
            ClipboardUtils.init(this);
            boolean isap = ClipboardUtils.isAppActive(appContext);
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("action", "3");
            map.put("source", "0");
            StringBuilder result = new StringBuilder();
            result.append(2);
            result.append(1);
            result.append(isap ? 1 : 2);
            map.put("browsing_time", result.toString());
            map.put("others_site", "0");
            map.put("scrollpixel", "0");
            map.put("scrollpercentage", "0");

            StatsReporter.report("xpbrowser_active", map, true);
            // After reporting, the service stops itself unless copy-to-open is on in the
            // preferences.
            if (!isBrowsingEnabled())
            {
                stopSelf();
            }
        }
        else if ("SET_CHANNEL".equals(action))
        {
            String channel = intent.getStringExtra("UTM_SOURCE");
            if (channel != null)
            {
                // A missing UTM_SOURCE extra leaves the channel unchanged.
                AppChannel.setChannel(channel);
            }
        }
        else if ("SET_CHANNEL".equals(action))
        {
            String channel = intent.getStringExtra("UTM_SOURCE");
            if (channel != null)
            {
                AppChannel.setChannel(channel);
            }
        }
        else if ("SET_JOIN_ME".equals(action))
        {
            // A missing put_value extra defaults to true, which stores 1. The two branches below
            // follow the same rule.
            joinMeEnabled = intent.getBooleanExtra("put_value", true) ? 1 : 0;
        }
        else if ("SET_NORMAL_EXIT".equals(action))
        {
            normalExitEnabled = intent.getBooleanExtra("put_value", true) ? 1 : 0;
        }
        else if ("SET_COPY_TO_OPEN".equals(action))
        {
            copyToOpenEnabled = intent.getBooleanExtra("put_value", true) ? 1 : 0;
        }
        else if ("SET_CRASH_REPORT_WEBVIEW_VERSOIN".equals(action))
        {
            // The extra may be null, and it is passed to AppInfo as it is.
            String version = intent.getStringExtra("crash_webview_version");
            AppInfo.getInstance(getInstance()).setChannel(version);
        }
        else 
        {
            BrowserLogger.error("KBrowserService", "Unknown action: " + action);
        }
        // Every action that reaches here, unknown ones included, resets the alarm, so the next
        // fire is 24 hours after the latest start command.
        scheduleDailyAlarm();
        // If the process is killed, the last intent is delivered again when the service restarts.
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * Turns tab-channel messages into start or stop calls. It acts only when msg equals
     * copy_to_open_status.
     */
    static class CopyToOpenListener implements NotificationService.Listener
    {
        private Context context;

        CopyToOpenListener(Context context)
        {
            this.context = context;
        }

        @Override
        public void notify(int channel, Object msg, Object content)
        {
            if (channel == NotificationService.CHANNEL_TAB && "copy_to_open_status".equals(msg)) 
            {
                // Unboxing means content must be a non-null Boolean; anything else throws here.
                boolean started = (Boolean) content;
                if (started)
                {
                    startCopyToOpenService(context);
                }
                else
                {
                    stopCopyToOpenService(context);
                }
            }
        }
    }

    /**
     * Sends the copy_to_open action, which creates the service if needed and starts the monitor
     * through onStartCommand.
     */
    public static final void startCopyToOpenService(Context context)
    {
        if (context != null)
        {
            Intent s = new Intent("com.galvano.intent.action.copy_to_open");
            s.setClass(context, KBrowserService.class);
            context.startService(s);
        }
    }

    /**
     * stopService ends the service whatever the action is, and onDestroy then stops the monitor.
     */
    public static final void stopCopyToOpenService(Context context)
    {
        if (context != null)
        {
            Intent s = new Intent("com.galvano.intent.action.copy_to_open");
            s.setClass(context, KBrowserService.class);
            context.stopService(s);
        }
    }

    /**
     * The browser calls this with true while its screen is up and with false when it is
     * destroyed: while true, turning copy-to-open on or off starts or stops the monitor, and it is
     * started now if copy-to-open is on.
     */
    public static void setForeground(Context context, boolean foreground)
    {
        // Passes the application context, so the listener kept in a static field never holds an
        // activity.
        setCopyToOpenEnabled(context.getApplicationContext(), foreground);
    }

    public static final void setCopyToOpenEnabled(Context context, boolean enabled)
    {
        if (enabled)
        {
            if (copyToOpenListener == null)
            {
                // The listener keeps the context from the first call that creates it; later calls
                // reuse it.
                copyToOpenListener = new CopyToOpenListener(context);
            }
            // Removing before adding lets repeated true calls re-register the same listener
            // object.
            NotificationService.getInstance().removeListener(NotificationService.CHANNEL_TAB, copyToOpenListener);
            NotificationService.getInstance().addListener(NotificationService.CHANNEL_TAB, copyToOpenListener);

            AppPreferences pref = AppPreferences.getInstance(context);
            // With the preference on, the monitor is started immediately instead of waiting for a
            // status message.
            if (pref.isCopyToOpen())
            {
                startCopyToOpenService(context);
            }
        }
        else
        {
            // With false, only the listener is removed. A monitor that is already running keeps
            // running.
            NotificationService.getInstance().removeListener(NotificationService.CHANNEL_TAB, copyToOpenListener);
        }
    }

    public void scheduleDailyAlarm()
    {
        try
        {
            // This intent must match the one used in scheduling, so that cancel finds and replaces
            // the earlier alarm.
            Intent intent = new Intent("com.galvano.intent.action.copy_to_open");
            intent.setClass(this, KBrowserService.class);
            PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            // 24 * 60 * 60 * 1000 is 86,400,000 ms, which fits in an int. RTC_WAKEUP wakes the
            // device, and each fire sends copy_to_open into onStartCommand.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 24 * 60 * 60 * 1000, 24 * 60 * 60 * 1000, pendingIntent);
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The monitor exists only if a copy_to_open action arrived. Quitting the looper ends the
        // handler thread started in onCreate.
        if (copyToOpenService != null)
        {
            copyToOpenService.stop();
        }
        if (serviceLooper != null)
        {
            serviceLooper.quit();
        }
    }
}
