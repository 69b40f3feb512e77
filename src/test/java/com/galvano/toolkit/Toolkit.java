package com.galvano.toolkit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts ToolkitActivity from the Intent its own launcher builds for a host activity. */
final class Toolkit {

    static ActivityController<ToolkitActivity> start(int requestCode, int layout) {
        return start(Robolectric.buildActivity(Activity.class).setup().get(), requestCode, layout);
    }

    /** Launched as MainController launches it; started from the Intent the host handed on. */
    static ActivityController<ToolkitActivity> start(Activity host, int requestCode, int layout) {
        ToolkitActivity.launchForResult(host, requestCode, layout);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ToolkitActivity.class, intent).setup();
    }
}
