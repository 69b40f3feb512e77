package com.galvano.browser;

/**
 * The kind of process, from its name: 0 the main process (a name without a ":suffix"), 1 the
 * browser service process (":kbrowser_service"), 2 any other ":suffix" process.
 */
public class ProcessType {

    public static int getType(String processName) {
        if (processName == null || processName.indexOf(':') < 0) {
            return 0;
        }
        if (processName.contains(":kbrowser_service")) {
            return 1;
        }
        return 2;
    }
}
