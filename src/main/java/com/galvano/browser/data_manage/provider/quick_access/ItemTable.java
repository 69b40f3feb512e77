package com.galvano.browser.data_manage.provider.quick_access;

/**
 * Columns of the legacy quick_access table in browser.db, in the order QuickAccessDataManager
 * reads them by index: 1 title, 2 url, 3 sort_order, 6 image, 7 type, 9 kind, 11 timestamp,
 * 12 position, 13 style, 14 status, and deleteable by name.
 */
public class ItemTable {
    public static final String[] COLUMNS = new String[] {
            "_id",
            "title",
            "url",
            "sort_order",
            "icon_url",
            "bgcolor",
            "image",
            "type",
            "created",
            "kind",
            "visits",
            "timestamp",
            "position",
            "style",
            "status",
            "deleteable"
    };
}
