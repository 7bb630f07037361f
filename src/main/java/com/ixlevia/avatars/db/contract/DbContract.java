/*
 * Supplies the CREATE and DROP statements of the avatars table through an eager singleton.
 */
package com.ixlevia.avatars.db.contract;

/**
 * Tables of the "avatars" database.
 */
public class DbContract {

    /**
     * One row per template use, as TemplateUsage holds it.
     */
    public static class AvatarsTable {

        private static final AvatarsTable instance = new AvatarsTable();

        public static AvatarsTable getInstance() {
            return instance;
        }

        public String getCreateQuery() {
            // _id grows by itself; the timestamps are stored as INTEGER columns.
            return "CREATE TABLE avatars (_id INTEGER PRIMARY KEY AUTOINCREMENT, pack_id INTEGER, slot_id INTEGER,"
                    + " variant INTEGER, created_at INTEGER, updated_at INTEGER)";
        }

        public String getDropQuery() {
            // IF EXISTS lets the drop run on a database that lacks the table without raising an
            // error.
            return "DROP TABLE IF EXISTS avatars";
        }
    }
}
