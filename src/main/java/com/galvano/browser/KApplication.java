/*
 * Sets up each app process when it starts and then tracks that process's activities. onCreate
 * works out the current process name: it tries a helper call first, then the system's
 * running-process list, and finally the application info. It then runs the setup that matches the
 * type derived from that name. Only the main-process setup registers this object for activity
 * lifecycle callbacks, so the activity list, the resumed activity and the foreground timing are
 * kept in that process only. A static instance gives other code access to this object once
 * onCreate has assigned it.
 */
package com.galvano.browser;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.galvano.browser.base.ReflectionHooks;
import com.galvano.browser.env.AppChannel;
import com.galvano.browser.env.AppEnvUtils;
import com.galvano.browser.env.LanguageCountry;
import com.galvano.browser.env.TabEnvironment;
import com.galvano.browser.launch.LaunchTracker;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.task.TaskExecutor;
import com.galvano.browser.ui.widget.ToastUtils;
import com.galvano.browser.utils.BrowserLogger;
import com.galvano.browser.utils.CommonUtils;
import com.galvano.browser.utils.StartupUtils;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.List;

import kk.cc.antivirus.process.ProcessChecker;

/****************************************************************
 * KApplication
 ****************************************************************/
public class KApplication extends MultiDexApplication
         implements Application.ActivityLifecycleCallbacks
{

    /**
     * Assigned in onCreate after the resources check, so getInstance returns null before that
     * point.
     */
    private static KApplication instance;

    /**
     * Holds activities in creation order. Each is added on create and removed on destroy, and
     * getTopContext treats the last entry as the top one.
     */
    private ArrayList<Activity> activities = new ArrayList<Activity>();

    /**
     * Holds the resumed activity, or null between a pause and the next resume.
     */
    private Activity currentActivity;

    /**
     * Counts activities that have started but not yet stopped. The app counts as being in the
     * foreground while this is above zero.
     */
    private long startedActivityCount;

    @SuppressWarnings("unused")
    private boolean isForeground = true;

    /**
     * Wall-clock time at which the started count last went from zero to one.
     */
    private long foregroundStartTime;

    public static long launchTime;

    public static boolean appLaunched;

    public static boolean firstLaunch;

    public static KApplication getInstance()
    {
        return instance;
    }

    /****************************************************************
     * onCreate: 创建Application时即调用这个接口 
     ****************************************************************/
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // Runs before instance is set, so a process without resources is killed before any other
        // setup happens.
        killIfResourcesMissing();

        instance = this;
        LaunchTracker.init();
        
        //获取进程名称等 （当前进程）
        String name = CommonUtils.getProcessName();

        // The running-process list is consulted only when the helper gave no name. The entry whose
        // pid matches this process supplies the name, trimmed.
        if (TextUtils.isEmpty(name) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            ActivityManager manager = (ActivityManager) instance.getSystemService(ACTIVITY_SERVICE);
            if (manager != null)
            {
                List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
                if (processes != null)
                {
                    for (ActivityManager.RunningAppProcessInfo process : processes)
                    {
                        if (process.pid == android.os.Process.myPid())
                        {
                            name = process.processName.trim();
                            break;
                        }
                    }
                }
            }
        }
        if (TextUtils.isEmpty(name))
        {
            // Last fallback, used when both lookups above came back empty: the process name
            // declared for the application.
            name = getApplicationInfo().processName;
        }
        
        ProcessChecker.setProcessName(name);
        
        ReflectionHooks.disableAccessibility(this);
        
        initCommon();//初始化基本的东西 （目前暂时没有）
        
        //初始化主进程或者子进程
        switch (ProcessType.getType(name))
        {
            // Type 0 gets the full setup. A type other than 0, 1 or 2 runs no process-specific
            // setup at all.
            case 0:
                initMainProcess();
                break;
            case 1:
                initSecondaryProcess();
                break;
            case 2:
                initLightProcess();
                break;
        }
        // Crash reporting is set up after the per-process setup, whichever branch ran.
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        BrowserLogger.debug("initlog", "KApplication create end");
    }

    private void killIfResourcesMissing()
    {
        if (getResources() == null)
        {
            BrowserLogger.error("KBrowserApp", "The process was forced to kill");
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    private void initCommon()
    {
    }

    /**
     * Settings are initialised before lifecycle callbacks are registered, and onActivityStopped
     * reads BrowserSettingsModel.getInstance().
     */
    private void initMainProcess()
    {
        TabEnvironment.init(this);

        AppEnvUtils.setAppContext(this);
        TaskExecutor.init();
        BrowserSettingsModel.init(this);
        EngineController.initialize(this);
        // 注册 ActivityLifecycleCallbacks 监听
        registerActivityLifecycleCallbacks(this);
        AppChannel.initChannelPrefs(this);
        // The engine is attached only after initialize has run a few lines above.
        EngineController.getInstance().attachApplication(this);
        StartupUtils.init(this);
        
        LanguageCountry.getInstance().init(this);
    }

    /**
     * Covers environment, context, engine and language only. There is no task executor, settings,
     * channel prefs or lifecycle callbacks, so this process tracks no activities.
     */
    private void initSecondaryProcess()
    {
        TabEnvironment.init(this);
        AppEnvUtils.setAppContext(this);
        EngineController.initialize(this);
        LanguageCountry.getInstance().init(this);
    }

    private void initLightProcess()
    {
    }

    @Override
    public void onTerminate()
    {
        BrowserLogger.verbose("KBrowserApp", "onTerminate");
        // Stops the callbacks first, then shuts down the task executor and releases the engine
        // that the main-process setup created.
        unregisterActivityLifecycleCallbacks(this);
        TaskExecutor.shutdown();
        EngineController.release();
        super.onTerminate();
    }

    public Activity getCurrentActivity()
    {
        return currentActivity;
    }

    /**
     * Returns the most recently created activity that is still alive, or the application context
     * when there is none. For example, with A then B created and B destroyed, A is returned.
     */
    public Context getTopContext()
    {
        int count = activities.size();
        if (count == 0)
        {
            return getApplicationContext();
        }
        else
        {
            return activities.get(count - 1);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
        activities.add(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
        activities.remove(activity);
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        // Cleared on every pause, so getCurrentActivity returns null during a transition until the
        // next activity resumes.
        currentActivity = null;
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        currentActivity = activity;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        isForeground = true;
        // Records the start time only on the zero-to-one transition, so moving between activities
        // does not reset it.
        if (startedActivityCount == 0)
        {
            foregroundStartTime = System.currentTimeMillis();
        }
        startedActivityCount++;
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        startedActivityCount--;
        // Zero means no activity is started. The time shown is measured from foregroundStartTime;
        // for example, started at 1000 ms and last stopped at 6000 ms gives 5000.
        if (startedActivityCount == 0)
        {
            isForeground = false;
            if (BrowserSettingsModel.getInstance().isShowToast())
            {
                ToastUtils.showLong(this, "Brower Active Time :" + Long.toString(System.currentTimeMillis() - foregroundStartTime) + "(ms)");
            }
        }
    }
}
