package com.app.res.ui.widget.attrs;

import com.extreme.privacy.fast.xpbrowser.R;

/**
 * Styleable array of HorizenScrollLayout, as aapt builds it from res/values/attrs.xml.
 */
public final class AttrStyleables {
    public static final int[] HorizenScrollLayout = R.styleable.HorizenScrollLayout;
}
