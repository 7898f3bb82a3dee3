/*
 * Hands out one writable SQLite database per user id, caching a single helper and replacing it
 * when another uid is requested. Creating, upgrading and downgrading all run the same
 * create-if-not-exists steps for both message tables, chat_info and note_draft, so existing tables
 * and rows are left in place.
 */
package cn.weldalor.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obvalia.utils.Logger;

public class ChatDbHelper extends SQLiteOpenHelper {

    private long uid;
    private SQLiteDatabase db;

    private static ChatDbHelper instance;

    private ChatDbHelper(Context context, long uid) {
        super(context, "db_" + uid, null, 4);
        Logger.info("uid: " + uid);
        this.uid = uid;
        this.db = getWritableDatabase();
    }

    public static SQLiteDatabase getDatabase(Context context, long uid) {
        // A different uid closes the cached helper first, so only one user's database is held open
        // at a time.
        if (instance != null && instance.uid != uid) {
            instance.close();
            instance = null;
        }
        if (instance == null) {
            instance = new ChatDbHelper(context, uid);
        }
        return instance.db;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        ChatMsgDao.createTables(db, "single_chat_msg");
        ChatMsgDao.createTables(db, "group_chat_msg");
        ChatInfoDao.createTable(db);
        NoteDraftDao.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
}
