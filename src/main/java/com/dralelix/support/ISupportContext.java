package com.dralelix.support;

import android.content.Context;

/**
 * What the support client needs from its host: the context, the debug flag, the environment and
 * the config key (the device's public data, sent with each batch).
 */
public interface ISupportContext {

    String getConfigKey();

    Context getContext();

    Boolean isDebug();

    KSupportEnv.Environment getEnvironment();
}
