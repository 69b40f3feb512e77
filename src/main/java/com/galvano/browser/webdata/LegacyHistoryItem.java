package com.galvano.browser.webdata;

import android.os.Bundle;

/**
 * The saved state of a view on the engines before API 19; kept the same way as HistoryItem.
 */
public class LegacyHistoryItem extends HistoryItem {
    private static final long serialVersionUID = 1L;

    public static LegacyHistoryItem fromBundle(Bundle bundle) {
        return bundle == null ? null : fill(new LegacyHistoryItem(), bundle);
    }
}
