package com.galvano.browser.env;

/**
 * First-run, new-user and exit state of the browser, in TabEnvironment's preferences.
 */
public class BrowserEnv {

	/**
	 * Whether the info bar was shown in this process.
	 */
	public static boolean infoBarShown = false;

	public static boolean isFirstRun() {
		return !TabEnvironment.getBoolean("first_run_done", false);
	}

	public static void setFirstRunDone(boolean done) {
		TabEnvironment.putBoolean("first_run_done", done);
	}

	public static boolean needReportNewUser() {
		return !TabEnvironment.getBoolean("new_user_reported", false);
	}

	public static void markNewUserReported() {
		TabEnvironment.putBoolean("new_user_reported", true);
	}

	/**
	 * 0 is a normal exit.
	 */
	public static void setExitState(int state) {
		TabEnvironment.putInt("exit_state", state);
	}
}
