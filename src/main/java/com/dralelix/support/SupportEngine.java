package com.dralelix.support;

import android.content.Context;

/**
 * Owns the support client that reports go through.
 */
public class SupportEngine {

    private final SupportClient client = new SupportClient();

    private Context context;

    /**
     * Starts the client's init on its worker thread; reports wait for it.
     */
    public void init(ISupportContext supportContext) {
        context = supportContext.getContext();
        client.init(supportContext);
    }

    SupportClient getClient() {
        return client;
    }

    Context getContext() {
        return context;
    }
}
