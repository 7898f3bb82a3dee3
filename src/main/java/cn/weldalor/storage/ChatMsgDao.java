/*
 * Reads and writes chat messages in a table named by the caller, one JSON row per message with
 * sid, cid and time columns beside the row id. Every call opens the current user's database
 * through ChatDbHelper. queryPage walks one chat's history newest first, page by page: each page
 * reports a lastTime for the next read and whether older rows remain, and rows whose stored data
 * no longer parses are deleted as they are found.
 */
package cn.weldalor.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.obvalia.account.UserAccount;
import com.obvalia.utils.Logger;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMsgDao {

    /**
     * tableName is concatenated into the SQL rather than bound. The sid index backs existsForSid,
     * and the (cid, time) index backs queryPage's per-chat, time-ordered reads.
     */
    public static void createTables(SQLiteDatabase db, String tableName) {
        db.execSQL("create table if not exists " + tableName + "(" +
                "_id integer primary key, " +
                "sid integer, " +
                "cid integer, " +
                "time integer, " +
                "data text not null" +
                ");");

        String index = "idx_" + tableName + "_sid";
        db.execSQL("create index if not exists " + index + " on " + tableName + "(sid);");

        index = "idx_" + tableName + "_cid_time";
        db.execSQL("create index if not exists " + index + " on " + tableName + "(cid, time);");
    }

    /**
     * _id is left unset so SQLite assigns the next row id, which is returned, or -1 if the insert
     * fails.
     */
    public static long insertMessage(Context context, String tableName, long sid, long cid,
                                     long time, JSONObject data) {
        SQLiteDatabase db = ChatDbHelper.getDatabase(context, UserAccount.getInstance().getUserId());
        ContentValues cv = new ContentValues();
        cv.put("sid", sid);
        cv.put("cid", cid);
        cv.put("time", time);
        cv.put("data", data.toString());
        return db.insert(tableName, null, cv);
    }

    public static void replaceMessage(Context context, String tableName, long id, long sid,
                                      long cid, long time, JSONObject data) {
        SQLiteDatabase db = ChatDbHelper.getDatabase(context, UserAccount.getInstance().getUserId());
        ContentValues cv = new ContentValues();
        cv.put("_id", id);
        cv.put("sid", sid);
        cv.put("cid", cid);
        cv.put("time", time);
        cv.put("data", data.toString());
        // replace removes any row with the same _id first, so this both rewrites an existing
        // message and inserts one under a chosen id.
        db.replace(tableName, null, cv);
    }

    public static void deleteById(Context context, String tableName, long id) {
        if (TextUtils.isEmpty(tableName)) { return; }
        SQLiteDatabase db = ChatDbHelper.getDatabase(context, UserAccount.getInstance().getUserId());
        db.delete(tableName, "_id=?", new String[] { Long.toString(id) });
    }

    public static void deleteByChatId(Context context, String tableName, long chatId) {
        SQLiteDatabase db = ChatDbHelper.getDatabase(context, UserAccount.getInstance().getUserId());
        if (TextUtils.isEmpty(tableName)) {
            return;
        }
        db.delete(tableName, "cid=?", new String[] { Long.toString(chatId) });
    }

    public static boolean existsForSid(Context context, String tableName, long sid) {
        SQLiteDatabase db = ChatDbHelper.getDatabase(context, UserAccount.getInstance().getUserId());
        Cursor cursor = db.query(tableName, null, "sid=?",
                new String[] { Long.toString(sid) }, null, null, null);
        // True when at least one row has this sid.
        boolean result = cursor.moveToFirst();
        cursor.close();
        return result;
    }

    /**
     * Returns up to pageSize messages of one chat, newest first; beforeTime 0 reads from the
     * newest message, any other value reads rows with time at or below it.
     */
    public static MessagePage queryPage(Context context, String tableName, long chatId,
                                        long beforeTime, int pageSize) {
        SQLiteDatabase db = ChatDbHelper.getDatabase(context, UserAccount.getInstance().getUserId());
        MessagePage page = new MessagePage();
        ArrayList<MessageRecord> records = new ArrayList<>();
        ArrayList<Long> invalidIds = new ArrayList<>();

        Cursor cursor;
        if (beforeTime == 0) {
            cursor = db.query(tableName,
                    new String[] { "_id", "data", "time" },
                    "cid=?", new String[] { Long.toString(chatId) }, null, null,
                    "time desc", (pageSize + 1) + "");
        } else {
            cursor = db.query(tableName,
                    new String[] { "_id", "data", "time" },
                    "cid=? and time<=?",
                    new String[] { Long.toString(chatId), Long.toString(beforeTime) }, null, null,
                    "time desc", (pageSize + 1) + "");
        }

        Logger.info("queryPageByChatIdOrderByTimeDesc count = " + cursor.getCount());
        if (cursor.getCount() > pageSize) {
            page.hasMore = true;
        } else {
            page.hasMore = false;
        }

        int cur = 0;
        while (cursor.moveToNext()) {

            // lastTime is taken from the last row read, the oldest one, before its JSON is parsed,
            // so an unparsable last row still supplies it; no rows leave it at 0.
            if (cur == cursor.getCount() - 1) {
                page.lastTime = cursor.getLong(cursor.getColumnIndex("time"));
            }

            cur++;
            MessageRecord record = new MessageRecord();
            record.id = cursor.getLong(cursor.getColumnIndex("_id"));
            record.time = cursor.getLong(cursor.getColumnIndex("time"));
            String data = cursor.getString(cursor.getColumnIndex("data"));
            try {
                record.data = new JSONObject(data);
            } catch (JSONException e) {
                Logger.error("invalid data, id: " + record.id);
                // Unparsable rows are left out of the page, and their ids are kept for deletion
                // once the cursor is closed.
                invalidIds.add(record.id);
                continue;
            }

            records.add(record);
        }
        cursor.close();

        // Drops the extra lookahead row, and the rows sharing its time, which the next page (time <=
        // lastTime) returns again. A page whose rows all share that time is read again with a
        // larger size, so the whole group fits in one page.
        if (page.hasMore && !records.isEmpty()) {
            int end = records.size();
            while (end > 0 && records.get(end - 1).time == page.lastTime) {
                end--;
            }
            if (end == 0) {
                // Example: pageSize 20 with all 21 rows at time T gives end 0, so the read repeats
                // with pageSize 42 and limit 43, doubling until an older time appears or the chat
                // runs out.
                return queryPage(context, tableName, chatId, beforeTime, (pageSize + 1) * 2);
            }
            records.subList(end, records.size()).clear();
        }

        if (!invalidIds.isEmpty()) {
            // The deletions share one transaction; deleteById fetches its database through the
            // same ChatDbHelper cache.
            db.beginTransaction();
            for (Long id : invalidIds) {
                deleteById(context, tableName, id);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        page.records = records;
        return page;
    }


    // 消息记录
    public static class MessageRecord {
        public long id;
        public JSONObject data;
        public long time;
    }

    // 从DB读取的消息列表
    public static class MessagePage {
        private ArrayList<MessageRecord> records;
        /**
         * Time of the oldest row returned, which is the lookahead row when hasMore is true.
         */
        private long lastTime;
        private boolean hasMore;

        public ArrayList<MessageRecord> getRecords() {
            return records;
        }

        public long getLastTime() {
            return lastTime;
        }

        public boolean hasMore() {
            return hasMore;
        }
    }
}
