/*
 * Records in static flags which of three processes the code runs in: the process whose name
 * contains ":kbrowser_service", the one whose name contains ":gcm_service", or the main process.
 * The flags are resolved on the first query, from CommonUtils or else from the list of running
 * processes. A process that still can't be identified is counted as the browser service process.
 */
package kk.cc.antivirus.process;

import android.app.ActivityManager;
import android.os.Build;
import android.text.TextUtils;

import com.galvano.browser.log.DebugLog;
import com.galvano.browser.KApplication;
import com.galvano.browser.utils.CommonUtils;

import java.util.List;

public class ProcessChecker {
	private static boolean mainProcess = false;
	private static boolean browserProcess = false;
	private static boolean gcmProcess = false;

	public static void setProcessName(String processName) {
		// Only sets flags and never clears them; a null or empty name changes nothing.
		if (TextUtils.isEmpty(processName))
			return;
		if (processName.contains(":kbrowser_service")) {
			browserProcess = true;
		} else if (processName.contains(":gcm_service")) {
			gcmProcess = true;
		} else {
			mainProcess = true;
		}
	}

	private static void resolveProcessName() {
		String packageName = CommonUtils.getProcessName();
		// The scan of running processes runs only on API 21 and above, and only when the name is
		// still empty and the application instance exists.
		if (TextUtils.isEmpty(packageName) && KApplication.getInstance() != null && Build.VERSION.SDK_INT >= 21) {
			ActivityManager manager = (ActivityManager) KApplication.getInstance().getSystemService(
					"activity");
			if (manager != null) {
				List<ActivityManager.RunningAppProcessInfo> allProcList = manager.getRunningAppProcesses();
				if (allProcList != null) {
					for (ActivityManager.RunningAppProcessInfo procInfo : allProcList) {
						if (procInfo.pid == android.os.Process.myPid()) {
							packageName = procInfo.processName.trim();
							break;
						}
					}
				}

			}
		}
		setProcessName(packageName);
	}

	public static boolean isMainProcess() {
		if (!browserProcess && !mainProcess && !gcmProcess) {
			resolveProcessName();
		}

		// unknown process: treat it as the service process
		if (!browserProcess && !mainProcess && !gcmProcess) {
			browserProcess = true;
			mainProcess = false;
			gcmProcess = false;
		}

		return mainProcess;
	}

	public static boolean isBrowserProcess() {
		if (!browserProcess && !mainProcess && !gcmProcess) {
			resolveProcessName();
		}

		if (!browserProcess && !mainProcess && !gcmProcess) {
			browserProcess = true;
			mainProcess = false;
			gcmProcess = false;
		}

		return browserProcess;
	}

	public static void ensureServiceProcess() {
		// Reads the flag without resolving it, so it depends on an earlier setProcessName or is*
		// call; it throws only when debug logging is enabled.
		if (!browserProcess) {
			if (DebugLog.debugEnabled) {
				throw new RuntimeException("Must run in Service Process");
			}
		}
	}

	/**
	 * A null process is ignored and any exception from destroy is swallowed.
	 */
	public static void destroyProcess(Process process) {
		if (process != null) {
			try {
				process.destroy();
			} catch (Exception e) {
			}
		}
	}
}
