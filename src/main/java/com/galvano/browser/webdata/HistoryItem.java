package com.galvano.browser.webdata;

import android.os.Bundle;
import android.os.Parcel;

/**
 * One view's saved state (the bundle WebView.saveState fills), kept as parcel bytes so it can be
 * written to disk. A missing bundle stays missing.
 */
public class HistoryItem implements IWebViewHistory {
    private static final long serialVersionUID = 1L;

    private byte[] state;

    public static HistoryItem fromBundle(Bundle bundle) {
        return bundle == null ? null : fill(new HistoryItem(), bundle);
    }

    public static Bundle toBundle(HistoryItem item) {
        if (item == null || item.state == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(item.state, 0, item.state.length);
            parcel.setDataPosition(0);
            return parcel.readBundle(HistoryItem.class.getClassLoader());
        } finally {
            parcel.recycle();
        }
    }

    static <T extends HistoryItem> T fill(T item, Bundle bundle) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeBundle(bundle);
            ((HistoryItem) item).state = parcel.marshall();
        } finally {
            parcel.recycle();
        }
        return item;
    }
}
