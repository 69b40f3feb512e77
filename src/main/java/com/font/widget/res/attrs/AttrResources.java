package com.font.widget.res.attrs;

import com.extreme.privacy.fast.xpbrowser.R;

/**
 * Styleable arrays of the typeface views, as aapt builds them from res/values/attrs.xml.
 */
public class AttrResources {

    public static final class AttrStyleables {
        public static final int[] TypefacedTextView = R.styleable.TypefacedTextView;
    }
}
