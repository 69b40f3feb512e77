package com.app.res.attrs.pref;

import com.extreme.privacy.fast.xpbrowser.R;

/**
 * Styleable array of the settings widgets, as aapt builds it from res/values/attrs.xml.
 */
public class AttrResources {

    public static final class AttrStyleables {
        public static final int[] KPref = R.styleable.KPref;
    }
}
