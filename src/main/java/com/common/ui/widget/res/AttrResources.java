package com.common.ui.widget.res;

import com.extreme.privacy.fast.xpbrowser.R;

/**
 * Styleable arrays of the layout and image widgets, as aapt builds them from
 * res/values/attrs.xml.
 */
public class AttrResources {

    public static final class Styleable {
        public static final int[] ImageRatioLayout = R.styleable.ImageRatioLayout;
        public static final int[] PbSourceTextView = R.styleable.PbSourceTextView;
        public static final int[] FlowLayout = R.styleable.FlowLayout;
        public static final int[] FlowLayout_LayoutParams = R.styleable.FlowLayout_LayoutParams;
        public static final int[] StarProgressBar = R.styleable.StarProgressBar;
    }
}
