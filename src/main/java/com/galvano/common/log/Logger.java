package com.galvano.common.log;

import com.galvano.browser.log.DebugLog;

/**
 * DebugLog under another name: log and debug write through DebugLog's switches.
 */
public class Logger extends DebugLog {
}
