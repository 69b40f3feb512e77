/*
 * Builds the SQL that creates two SQLite tables, "local" and "sync", from the column-name
 * constants of the two nested classes, and provides name arrays for actions and directions. Each
 * statement string is formatted once, when the interface is initialized, from the constant values
 * at that moment. Reassigning a column constant later therefore leaves the stored SQL unchanged.
 */
package com.galvano.browser.sync;

public interface SyncDBUtil {
    /**
     * The format has one table name followed by four name/type pairs. Each pair must keep its
     * order with the arguments below, because too few arguments makes String.format throw
     * MissingFormatArgumentException.
     */
    String CREATE_LOCAL_TABLE_SQL = String.format("CREATE TABLE %s (%s %s, %s %s, %s %s, %s %s);",
            "local",
            LocalTable.ID, "INTEGER PRIMARY KEY AUTOINCREMENT",
            LocalTable.ACTION, "TEXT",
            LocalTable.SYNC_UID, "TEXT",
            LocalTable.SYNC_PAYLOAD, "TEXT");

    /**
     * The ten %s %s pairs match the ten column/type argument pairs that follow the table name.
     * Adding a column means adding both a pair to the format and a pair of arguments.
     */
    String CREATE_SYNC_TABLE_SQL = String.format("CREATE TABLE %s (%s %s, %s %s, %s %s, %s %s,"
            + " %s %s, %s %s, %s %s, %s %s, %s %s, %s %s);",
            "sync",
            SyncTable.ID, "INTEGER PRIMARY KEY AUTOINCREMENT",
            SyncTable.DATE, "LONG",
            SyncTable.ADD_NO, "INTEGER",
            SyncTable.REMOVE_NO, "INTEGER",
            SyncTable.ACCOUNT, "TEXT",
            SyncTable.PASSWORD, "TEXT",
            SyncTable.PASSPORT, "TEXT",
            SyncTable.TOKEN, "TEXT",
            SyncTable.SESSION_ID, "TEXT",
            SyncTable.TYPE, "INTEGER");

    /**
     * Names are looked up by index, with 1 for ADD and 2 for REMOVE. Index 0 holds no name.
     */
    String[] ACTION_NAMES = { "", "ADD", "REMOVE" };
    String[] DIRECTION_NAMES = { "", "UPLOAD", "DOWNLOAD" };

    /*
     * table local
     */
    class LocalTable {
        public static String ID = "_id";
        public static String ACTION = "action";
        public static String SYNC_UID = "sync_uid";
        public static String SYNC_PAYLOAD = "sync_payload";

        public static int UNUSED_FLAG = 0;
        public static int DEFAULT_FLAG = 1;
    }

    /*
     * table sync
     */
    class SyncTable {
        public static String ID = "_id";
        public static String DATE = "date";
        public static String ADD_NO = "add_no";
        public static String REMOVE_NO = "remove_no";
        public static String ACCOUNT = "account";
        public static String PASSWORD = "password";
        public static String PASSPORT = "passport";
        public static String TOKEN = "token";
        public static String SESSION_ID = "session_id";
        public static String TYPE = "type";
    }
}
