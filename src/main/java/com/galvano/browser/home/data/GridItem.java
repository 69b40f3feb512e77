package com.galvano.browser.home.data;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.Serializable;

/**
 * One tile of the home quick access grid, as stored in the quick_access table of data.db. type is
 * "site", "add" (the add tile), "app" or "app_promotion".
 */
public class GridItem implements Serializable {
    public String title;
    public String url;
    public String type;
    public String serialNumber;
    public String iconUrl;
    public String description;
    public String kind;
    /** The url the icon loaded from iconUrl is stored under. */
    public String cacheKey;
    public int bgColor;
    /** The title's text color, 0 for the default. */
    public int titleColor;
    public int foregroundColor;
    public int priority;
    public int visitCount;
    public int timestamp;
    public int style;
    public transient Bitmap bitmap;
    public boolean deletable;
    public boolean editable;
    /** Came from the speed dial config (stored as is_preset). */
    public boolean isDefault;
    /** A preset the user removed, kept so config merges do not bring it back. */
    public boolean deleteFlag;
    public boolean versionControlled;
    /** The icon is to be loaded from iconUrl. */
    public boolean remoteIcon;

    /**
     * The "Hot Apps" tile (QuickAccessDataManager.HOT_APPS_TITLE).
     */
    public boolean isHotApp() {
        return "Hot Apps".equalsIgnoreCase(title);
    }

    /**
     * A site tile, as opposed to the add tile, an app or an empty slot.
     */
    public boolean isHomeItem() {
        return "site".equalsIgnoreCase(type) && !isEmpty();
    }

    public boolean isApp() {
        return "app".equalsIgnoreCase(type) || "app_promotion".equals(type);
    }

    /**
     * An empty slot: a tile without url.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(url);
    }

    public boolean isDeletable() {
        return deletable;
    }

    public boolean isEditable() {
        return editable;
    }

    @Override
    public String toString() {
        return title + ":" + url;
    }
}
