package com.shared.ui.attrs.res;

import com.extreme.privacy.fast.xpbrowser.R;

/**
 * Styleable arrays of the text views, as aapt builds them from res/values/attrs.xml.
 */
public class AttrResources {

    public static final class AttrStyleables {
        public static final int[] BoldTextView = R.styleable.BoldTextView;
        public static final int[] CornerTipView = R.styleable.CornerTipView;
    }
}
