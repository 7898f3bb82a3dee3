/*
 * Creates the note_draft table, whose photos column must be non-null, and an index on u_time;
 * ChatDbHelper calls this whenever it creates, upgrades or downgrades a user's database.
 */
package cn.weldalor.storage;

import android.database.sqlite.SQLiteDatabase;

public class NoteDraftDao {

    public static void createTable(SQLiteDatabase db) {
        String table = "note_draft";
        db.execSQL("create table if not exists " + table + "(" +
                "_id integer primary key, " +
                "title text, " +
                "content text, " +
                "c_time integer, " +
                "u_time integer, " +
                "photos text not null" +
                ");");

        String index = "idx_note_draft_u_time";
        db.execSQL("create index if not exists " + index + " on " + table + "(u_time);");
    }
}
