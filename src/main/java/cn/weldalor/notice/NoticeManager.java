package cn.weldalor.notice;

import android.os.Handler;

import cn.weldalor.chat.ChatMessage2;
import cn.weldalor.chat.ChatType;
import cn.weldalor.chat.LongCallback;
import cn.weldalor.chat.MessageType;

import com.obvalia.account.AccountManager;
import com.obvalia.utils.BaseRecord;
import com.obvalia.utils.FileUtils;
import com.obvalia.utils.PathManager;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the notice list for the signed-in account in memory and in a per-user cache file. Index 0
 * is always the newest message.
 */
public class NoticeManager implements BaseRecord.RecordListener {

    private static NoticeManager instance;
    private static final Object lock = new Object();

    private final CopyOnWriteArrayList<LongCallback> listeners =
            new CopyOnWriteArrayList<>();

    private ArrayList<ChatMessage2> messages = new ArrayList<>();

    private AccountManager user;
    private Handler handler = new Handler();
    private boolean scheduled;
    private int unreadCount = 0;

    private NoticeManager() {}

    /**
     * Lazily created singleton. The Handler is built in the constructor, so the thread that first
     * calls this decides where saves and listener calls run.
     */
    public static NoticeManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new NoticeManager();
                }
            }
        }
        return instance;
    }

    private MessageFilter filter;

    /**
     * Must run before anything that saves or loads, because cacheFilePath() reads the user id.
     * Also registers for account record callbacks, which reload the list.
     */
    public void init(AccountManager user, MessageFilter filter) {
        this.user = user;
        this.filter = filter;
        user.addRecordListener(this);
        loadMessages();
    }

    /**
     * Rejected when no filter is set, when the type is not accepted, or when the content does not
     * parse as a JSON object.
     */
    public boolean acceptMessage(ChatMessage2 message) {
        if (filter == null || !filter.acceptType(message.getMessageType())) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(message.getContent());
            if (filter.acceptMessage(message, json)) {
                return true;
            }
        } catch (JSONException e) {
            // ignored
        }
        return false;
    }

    public boolean acceptNotice(MessageType type) {
        if (filter == null) {
            return false;
        }
        return filter.acceptType(type);
    }

    /**
     * Replaces the in-memory list with the cache file's contents. The unread count is only
     * restored when a "messages" array is present.
     */
    private void loadMessages() {
        messages.clear();
        JSONObject json = FileUtils.readJsonObject(new File(cacheFilePath()), "GBK");
        if (json != null) {
            JSONArray messages = json.optJSONArray("messages");
            if (messages != null) {
                for (int i = 0; i < messages.length(); i++) {
                    JSONObject m = messages.optJSONObject(i);
                    if (m != null) {
                        ChatMessage2 message =
                                new ChatMessage2(ChatType.kNotice).fillFromJson(m);
                        this.messages.add(message);
                    }
                }
                unreadCount = json.optInt("unread_count");
            }
        }
    }

    /**
     * The file name contains the user id, so each account gets its own cache.
     */
    private String cacheFilePath() {
        return PathManager.getInstance().getDataDir()
                + "PodcastCommentMessageManager"
                + user.getUserId() + ".dat";
    }

    /**
     * Writes only the first 200 entries, which are the newest. Older ones stay in memory until the
     * next load.
     */
    private void saveMessages() {
        JSONObject json = new JSONObject();
        JSONArray messages = new JSONArray();
        try {
            for (int i = 0; i < this.messages.size() && i < 200; i++) {
                messages.put(this.messages.get(i).toJson());
            }
            json.put("messages", messages);
            json.put("unread_count", unreadCount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        FileUtils.writeJsonObject(json, new File(cacheFilePath()), "GBK");
    }

    /**
     * Returns the live list, not a copy, so callers' edits change the stored state.
     */
    public ArrayList<ChatMessage2> getMessages() {
        if (messages == null) {
            return new ArrayList<>();
        }
        return messages;
    }

    public boolean addMessage(ChatMessage2 message, boolean countUnread) {
        if (!acceptMessage(message)) {
            return false;
        }
        // Inserting at the front keeps the newest-first order that saveMessages' 200 cap depends
        // on.
        messages.add(0, message);
        if (countUnread) {
            unreadCount++;
        }
        scheduleSave();
        return true;
    }

    public ChatMessage2 getFirstMessage() {
        if (messages == null || messages.size() == 0) {
            return null;
        }
        return messages.get(0);
    }

    public void clearMessages() {
        messages.clear();
        scheduleSave();
    }

    /**
     * Several changes in one looper pass share a single posted save and notification. The flag is
     * cleared only after the save has run.
     */
    private void scheduleSave() {
        if (!scheduled) {
            scheduled = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    saveMessages();
                    notifyListeners();
                    scheduled = false;
                }
            });
        }
    }

    public void markRead(ChatMessage2 message) {
        message.markVoiceRead();
        scheduleSave();
    }

    public void markAllRead() {
        for (ChatMessage2 message : getMessages()) {
            message.markVoiceRead();
        }
        scheduleSave();
    }

    public void addListener(LongCallback callback) {
        listeners.add(callback);
    }

    public void removeListener(LongCallback callback) {
        listeners.remove(callback);
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    /**
     * Saves at once rather than through scheduleSave, so listeners are not notified.
     */
    public void resetUnreadCount() {
        unreadCount = 0;
        saveMessages();
    }

    @Override
    public void onComplete() {
        loadMessages();
    }

    /**
     * Every listener gets the same timestamp. The copy-on-write list lets a callback remove itself
     * during this loop.
     */
    private void notifyListeners() {
        long st = System.currentTimeMillis();
        for (LongCallback callback : listeners) {
            callback.onResult(st);
        }
    }

    // 消息过滤器
    public interface MessageFilter {

        boolean acceptType(MessageType type);

        boolean acceptMessage(ChatMessage2 message, final JSONObject data);
    }
}
