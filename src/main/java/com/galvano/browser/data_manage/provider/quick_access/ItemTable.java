package com.galvano.browser.data_manage.provider.quick_access;

/**
 * The legacy quick_access table of the browser database (BrowserProvider). QuickAccessDataManager
 * reads it by column index, so the order of COLUMNS is the order of the table: 1 title, 2 url,
 * 3 sort order, 6 icon, 7 type, 11 timestamp, 12 position, 13 style, 14 status; deleteable by name.
 */
public class ItemTable {
    public static final String TABLE_NAME = "quick_access";

    public static final String[] COLUMNS = {
            "_id", // 0
            "title", // 1
            "url", // 2
            "sort_order", // 3
            "icon_url", // 4
            "kind", // 5
            "icon", // 6
            "type", // 7
            "description", // 8
            "visits", // 9
            "created", // 10
            "timestamp", // 11
            "position", // 12
            "style", // 13
            "status", // 14
            "deleteable" // 15
    };

    public static final String CREATE_TABLE_SQL = "CREATE TABLE " + TABLE_NAME + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT, sort_order INTEGER,"
            + " icon_url TEXT, kind INTEGER, icon BLOB, type INTEGER, description TEXT,"
            + " visits INTEGER DEFAULT 0, created INTEGER, timestamp INTEGER, position INTEGER,"
            + " style INTEGER, status INTEGER DEFAULT 0, deleteable INTEGER DEFAULT 1);";
}
