/*
 * Keeps one JSON summary row per chat id in the current user's database, with a range_time that
 * orders chats. Saving overwrites the row for that chat id, queryLatest turns the newest rows into
 * ChatMessage objects, and deleteById removes one chat's row.
 */
package cn.weldalor.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.weldalor.chat.ChatMessage;
import com.obvalia.account.UserAccount;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatInfoDao {

    static void createTable(SQLiteDatabase db) {
        db.execSQL("create table if not exists chat_info(" +
                "_id integer primary key, " +
                "range_time integer, " +
                "data text not null" +
                ");");
    }

    public static void save(Context context, long chatId, long rangeTime, JSONObject data) {
        SQLiteDatabase db = ChatDbHelper.getDatabase(context, UserAccount.getInstance().getUserId());
        ContentValues cv = new ContentValues();
        cv.put("_id", chatId);
        cv.put("range_time", rangeTime);
        cv.put("data", data.toString());
        // replace deletes any row with this _id before inserting, so saving a chat again
        // overwrites its data and time instead of failing on the primary key.
        db.replace("chat_info", null, cv);
    }

    public static ArrayList<ChatMessage> queryLatest(Context context, int limit) {
        SQLiteDatabase db = ChatDbHelper.getDatabase(context, UserAccount.getInstance().getUserId());
        ArrayList<ChatMessage> list = new ArrayList<>();
        // A limit of zero or less passes an empty limit string, which leaves the query unbounded;
        // with limit 20 the 20 rows with the highest range_time come back, newest first.
        Cursor cursor = db.query("chat_info", new String[]{ "data" },
                null, null, null, null, "range_time desc",
                limit > 0 ? limit + "" : "");
        while (cursor.moveToNext()) {
            try {
                // A row whose data is not valid JSON is skipped, so the list can be shorter than
                // the limit.
                list.add(ChatMessage.create(new JSONObject(
                        cursor.getString(cursor.getColumnIndex("data")))));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return list;
    }

    public static void deleteById(Context context, long chatId) {
        SQLiteDatabase db = ChatDbHelper.getDatabase(context, UserAccount.getInstance().getUserId());
        db.delete("chat_info", "_id=?", new String[] { Long.toString(chatId) });
    }
}
