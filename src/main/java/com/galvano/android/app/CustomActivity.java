package com.galvano.android.app;

import android.app.Activity;

/**
 * Base of the app's own full-screen activities (the toolkit screens and the ad-block screen).
 */
public class CustomActivity extends Activity {
}
