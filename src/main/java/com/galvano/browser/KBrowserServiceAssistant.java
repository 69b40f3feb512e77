package com.galvano.browser;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound by KBrowserService below Android N. KBrowserService takes it into the foreground with the
 * same notification id as its own and out again at once, which removes the notification while
 * KBrowserService stays in the foreground.
 */
public class KBrowserServiceAssistant extends Service
{
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder
    {
        public Service getService()
        {
            return KBrowserServiceAssistant.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }
}
