/*
 * Holds one chat's messages for display and pages older history into the list, first from the
 * local database in pages of 20 and then from the server, prepending each batch sorted by time.
 * Outgoing messages are appended at once and handed to a send queue shared by all sessions, where
 * one message at a time is marked as sending. Unuploaded pictures and voice are uploaded first,
 * and each success, failure or cancel starts the next queued message. Subclasses supply only the
 * actual send request through doSendRequest. After each change to the list, dispatchNotify tells
 * observers.
 */
package cn.weldalor.chat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import cn.cydevex.pagedlist.ObservableList;
import cn.cydevex.web.WebBridge2;
import cn.weldalor.audio.AudioUploader;
import cn.weldalor.image.ImageUploader;
import cn.weldalor.network.RequestManager;
import cn.weldalor.storage.ChatDbHelper;
import cn.weldalor.storage.ChatMsgDao;
import com.obvalia.account.UserAccount;
import com.obvalia.image.ImageUtils;
import com.obvalia.image.UserInfo;
import com.obvalia.network.HttpTask;
import com.obvalia.network.NetworkClient;
import com.obvalia.utils.Logger;
import com.obvalia.utils.PathManager;
import com.obvalia.utils.toast.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Observers read the list through getCount and getItem, which map straight onto the messages
 * field.
 */
public abstract class ChatSession extends ObservableList implements ChatKey2 {
    /**
     * 消息发送监听器
     */
    public interface ChatListener {
        void onMessageSent(MessageType type);
        void onUnreadRemain();
    }

    private final long targetId;

    /**
     * User id captured at construction; isSelfChat compares it with the current account before any
     * send.
     */
    private final long selfId;

    private final ChatType target;

    /**
     * Loaded messages, oldest first: history batches go in at index 0, and new outgoing messages
     * go at the end.
     */
    private final ArrayList<ChatMessage2> messages = new ArrayList<>();

    private boolean canLoadLocal = true;

    private boolean canLoadRemote = true;

    /**
     * Smallest server message id seen so far, used as the offset of the next server history
     * request; 0 means none seen yet.
     */
    private long lastMsgId = 0;

    private Context context;

    private boolean hasServerHistory;//本地数据库是否还有可读取的历史

    /**
     * Set from each page's getLastTime and passed back to queryPage, starting from 0.
     */
    private long historyOffset;//读取本地数据库时的当前游标

    /**
     * Shared HasMoreCache entry for this chat id; it is updated from each server response and
     * persisted with HasMoreCache.save.
     */
    private HasMoreCache.HasMoreEntry historyState;//表示服务器端是否还有更多历史

    private ChatListener listener;

    /**
     * Session and message now being uploaded or sent, shared by every session; null when nothing
     * is in flight.
     */
    private static Pair<ChatSession, ChatMessage2> sendingPair;

    /**
     * Entries are taken from index 0, so waiting messages go out in the order they were queued.
     */
    private static final ArrayList<Pair<ChatSession, ChatMessage2>> sendQueue = new ArrayList<>(); //消息发送队列，所有会话共用
    /**
     * Task for this session's current upload or send, kept so cancelPending can cancel it; null
     * when idle.
     */
    private HttpTask sendRequest;//消息发送网络请求

    @Override
    public Object getItem(int index) {
        return getMessage(index);
    }

    /**
     * Loads the first page right away. A chat type with an empty table name skips the local
     * database and goes to the server only if the cached entry says more exists.
     */
    public ChatSession(Context context, final long sid, final ChatType ctype) {
        selfId = UserAccount.getInstance().getUserId();
        this.context = context;
        targetId = sid;
        target = ctype;
        hasServerHistory = !TextUtils.isEmpty(target.getTableName());
        historyState = HasMoreCache.getInstance().get(sid);
        historyOffset = 0;
        loadMore();
    }

    //取已加载消息中最小的消息id
    private long limitByLastMsgId(long msgId) {
        // For example, lastMsgId 500 and msgId 300 give 300, and lastMsgId 0 with msgId 300 also
        // gives 300.
        return lastMsgId != 0 ? Math.min(lastMsgId, msgId) : msgId;
    }

    //先从数据库加载，
    // 如果本地无历史，再从服务器拉取。
    public void loadMore() {
        if (hasServerHistory) {
            // Reads a page of up to 20 records for targetId from this chat type's table, starting
            // at the cursor.
            ChatMsgDao.MessagePage page = ChatMsgDao.queryPage(context, target.getTableName(), targetId, historyOffset, 20);
            hasServerHistory = page.hasMore();
            historyOffset = page.getLastTime();
            ArrayList<ChatMessage2> newMsgs = new ArrayList<>();
            for (ChatMsgDao.MessageRecord record : page.getRecords()) {
                ChatMessage2 msg = new ChatMessage2(target, record.id).fillFromJson(record.data);
                // Only records that parsed to a non-zero message id move the server offset.
                if (msg.getMsgId() != 0) {
                    lastMsgId = limitByLastMsgId(record.data.optLong("msgid"));
                }
                newMsgs.add(msg);
            }
            // Sorted before prepending, so the batch joins the list in ascending time order.
            sortMessages(newMsgs);
            messages.addAll(0, newMsgs);
            dispatchNotify();
            // Falls back to the server only when the local table is exhausted and nothing at all
            // was loaded; otherwise a later loadMore call reaches the server through the else
            // branch.
            if (!hasServerHistory && messages.size() == 0 && historyState.isHasMore()) {
                fetchHistoryFromServer();
            }
        } else if (historyState.isHasMore()) {
            fetchHistoryFromServer();
        }
    }

    //从服务器请求历史消息
    private void fetchHistoryFromServer() {
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("ctype", getChatType().getValue());
            // Group chats are keyed by dialogid and single chats by touid; any other chat type
            // sends only ctype and offset.
            if (getChatType() == ChatType.kGroupChat) {
                requestJson.put("dialogid", getChatId());
            } else if (getChatType() == ChatType.kSingleChat) {
                requestJson.put("touid", getChatId());
            }
            //以已加载的最小消息id为偏移向前拉取
            requestJson.put("offset", lastMsgId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The callback passes the raw result to onHistoryResponse, which applies it on success and
        // only notifies on failure.
        RequestManager.getInstance().postRequest("/im/history/msgs", requestJson, new HttpTask.TaskCallback() {
            @Override
            public void onTaskFinished(HttpTask task) {
                onHistoryResponse(task.response);
            }
        });
    }

    /**
     * Every entry that is a JSON object moves lastMsgId, including entries dropped below, so the
     * next offset also covers duplicates and messages of other chat types.
     */
    private ArrayList<ChatMessage2> parseMessages(JSONArray array) {
        ArrayList<ChatMessage2> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) {
                ChatMessage2 msg = ChatMessage2.parse(json);
                lastMsgId = limitByLastMsgId(json.optLong("msgid"));
                // Keeps parsed messages only when they have this session's chat type and isRepeat
                // reports them as new; each one kept is also registered with ChatManager.
                if (msg != null && msg.getChatType() == getChatType() && !msg.isRepeat(context)) {
                    ChatManager.getInstance().addMessage(msg);
                    result.add(msg);
                }
            }
        }
        return result;
    }

    private void onHistoryResponse(NetworkClient.HttpResult result) {
        if (result.success) {
            // A missing ent object leaves the list and the more flag unchanged and sends no
            // notification.
            JSONObject jsonData = result.data.optJSONObject("ent");
            if (jsonData != null) {
                //载入用户信息
                JSONObject jsonExt = result.data.optJSONObject("ext");
                JSONArray users = jsonExt == null ? null : jsonExt.optJSONArray("users");
                if (users != null) {
                    // Member info is stored before the messages are added and observers are
                    // notified.
                    for (int i = 0; i < users.length(); i++) {
                        UserInfo info = new UserInfo().parseJson(users.optJSONObject(i));
                        MemberInfoManager.getInstance().updateMember(info, true);
                    }
                }
                JSONArray items = jsonData.optJSONArray("items");
                if (items != null) {
                    // Server items are filtered, sorted, written to the local database, then
                    // prepended, just like local pages.
                    ArrayList<ChatMessage2> newMsgs = parseMessages(items);
                    sortMessages(newMsgs);
                    saveMessages(newMsgs);
                    messages.addAll(0, newMsgs);
                    dispatchNotify();
                }
                // The flag is stored even when items is absent; a missing more key reads as false
                // and stops further server paging.
                historyState.setHasMore(jsonData.optBoolean("more"));
                HasMoreCache.getInstance().save();
            }
        } else {
            // Notifies on failure so observers refresh even though no messages were added.
            dispatchNotify();
        }
    }

    /**
     * Wraps all saves in one transaction on the current user's database, so they commit together
     * when endTransaction runs after setTransactionSuccessful.
     */
    private void saveMessages(ArrayList<ChatMessage2> messages) {
        SQLiteDatabase database = ChatDbHelper.getDatabase(context, UserAccount.getInstance().getUserId());
        database.beginTransaction();
        for (ChatMessage2 msg : messages) {
            msg.save(context);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    private void sortMessages(ArrayList<ChatMessage2> newMsgs) {
        // Orders by create time ascending, then by message id. For example, two messages at time
        // 10 with ids 7 and 5 put id 5 first; equal time and id compare as 0, and Collections.sort
        // keeps those in their incoming order.
        Collections.sort(newMsgs, new Comparator<ChatMessage2>() {
            @Override
            public int compare(ChatMessage2 left, ChatMessage2 right) {
                if (left.getCreateTime() != right.getCreateTime()) {
                    return left.getCreateTime() < right.getCreateTime() ? -1 : 1;
                }
                if (left.getMsgId() != right.getMsgId()) {
                    return left.getMsgId() < right.getMsgId() ? -1 : 1;
                }
                return 0;
            }
        });
    }

    //本地加入消息
    public void appendMessage(ChatMessage2 msg) {
        // Adds to the end without queueing a send, unlike addAndSend.
        messages.add(msg);
        dispatchNotify();
    }

    public boolean canLoadLocal() {
        return canLoadLocal;
    }

    public void setCanLoadLocal(boolean canLoadLocal) {
        this.canLoadLocal = canLoadLocal;
    }

    public boolean canLoadRemote() {
        return canLoadRemote;
    }

    public void setCanLoadRemote(boolean canLoadRemote) {
        this.canLoadRemote = canLoadRemote;
    }

    //根据本地消息id判断消息是否已经存在
    boolean containsMessage(ChatMessage2 msg) {
        // Messages without a local id, or not marked sent, never count as present.
        if (msg.getLocalId() == 0 || !msg.isSent()) {
            return false;
        }
        for (ChatMessage2 message : messages) {
            if (msg.getLocalId() == message.getLocalId()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public long getChatId() {
        return targetId;
    }

    @Override
    public ChatType getChatType() {
        return target;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    /**
     * True while either the local table or the server may still hold older messages.
     */
    public boolean applyRemovals() {
        return hasServerHistory | historyState.isHasMore();
    }

    public ChatMessage2 getMessage(int pos) {
        return messages.get(pos);
    }

    /**
     * Compares the id captured at construction with the current account, so a session built before
     * an account switch refuses to send.
     */
    private boolean isSelfChat() {
        return selfId == UserAccount.getInstance().getUserId();
    }

    //发送文本消息
    public boolean sendTextMessage(android.support.v4.util.LongSparseArray<UserInfo> users, String content, int type) {
        if (!isSelfChat()) {
            return false;
        }
        ChatMessage2 msg = ChatMessage2.createTextMessage(context, users, this, content);
        // The type argument is stored as the message version, not as its MessageType.
        msg.version = type;
        addAndSend(msg);
        return true;
    }

    //发送指定类型的消息
    public boolean sendMediaMessage(MessageType type, boolean isCustomMsg, String content, int version) {
        if (!isSelfChat()) {
            return false;
        }
        ChatMessage2 msg = ChatMessage2.createMessage(context, type, this, content);
        msg.version = version;
        // For pictures, isCustomMsg sets the uploaded flag, so startSend skips the image upload
        // and sends the content as is.
        if (type == MessageType.kPicture) {
            msg.setUploaded(isCustomMsg);
        }
        addAndSend(msg);
        return true;
    }

    public boolean sendImage(String path, int version) {
        if (!isSelfChat()) {
            return false;
        }
        long time = System.currentTimeMillis();
        // The compressed copy is named after the current millisecond time inside the save
        // directory.
        String picPath = PathManager.getInstance().getSaveDir() + time;
        // If compression fails, nothing is added or queued and false is returned.
        if (!ImageUtils.compress(new File(path), new File(picPath), ImageUtils.DEFAULT_QUALITY)) {
            return false;
        }
        String thumbPart = picPath + "thumb";
        String thumbPath = null;
        // The thumbnail sits next to the picture with a thumb suffix; if it can't be made, the
        // message gets a null thumbnail path.
        if (ImageUploader.createThumbnail(context, new File(picPath), new File(thumbPart))) {
            thumbPath = thumbPart;
        }
        ChatMessage2 msg = ChatMessage2.createPictureMessage(context, this, picPath, thumbPath);
        msg.version = version;
        addAndSend(msg);
        return true;
    }

    //发送语音
    public boolean sendVoiceMessage(String path, int seconds, int version) {
        if (!isSelfChat()) {
            return false;
        }
        ChatMessage2 msg = ChatMessage2.createVoiceMessage(context, this, path, seconds);
        msg.version = version;
        addAndSend(msg);
        return true;
    }

    /**
     * Shows the message at once, before any upload or network step, then queues it in the queue
     * shared by all sessions.
     */
    private void addAndSend(ChatMessage2 msg) {
        messages.add(msg);
        dispatchNotify();
        enqueueSend(new Pair<>(this, msg));
    }

    //重发消息：设置为发送中并加入发送队列
    public void resendMessage(final ChatMessage2 msg) {
        // Messages of other sessions, the one in flight and one already waiting in the queue are
        // ignored.
        if (!messages.contains(msg)) {
            Logger.error("resend message not in chat");
            return;
        }
        if (sendingPair != null && sendingPair.second == msg) {
            //正在发送
            return;
        }
        for (Pair<ChatSession, ChatMessage2> pair : sendQueue) {
            if (pair.second == msg) {
                return;
            }
        }
        // Status becomes sending before the message joins the queue behind any in-flight send.
        msg.setStatus(ChatMessage2.SendStatus.kSending);
        enqueueSend(new Pair<>(this, msg));
    }

    /**
     * Subclasses build and start the send request for msg and call callback when it finishes; the
     * returned task is kept in sendRequest so it can be cancelled.
     */
    protected abstract HttpTask doSendRequest(ChatMessage2 msg, HttpTask.TaskCallback callback);

    private void sendToServer(final ChatMessage2 msg) {
        sendRequest = doSendRequest(msg, new HttpTask.TaskCallback() {
            @Override
            public void onTaskFinished(HttpTask task) {
                if (task.response.success) {
                    if (listener != null) {
                        listener.onMessageSent(msg.getMessageType());
                    }
                    //根据返回结果更新消息
                    JSONObject json = task.response.data;
                    // The reply supplies the server message id and a time in seconds, which is
                    // converted to milliseconds below.
                    long msgId = json.optLong("msgid");
                    long msgTime = json.optLong("ct") * 1000; //服务器时间，单位毫秒
                    long clientTime = msg.getCreateTime();
                    //若客户端时间晚于服务器时间或消息在30秒内发出，则使用服务器时间，否则使用客户端时间
                    if (clientTime <= msgTime && (clientTime + 30 * 1000) <= System.currentTimeMillis()) {
                        msgTime = clientTime;
                    }
                    msg.updateIds(context, msgId, msgTime);
                    msg.setStatus(ChatMessage2.SendStatus.kNormal);
                    // The in-flight slot is cleared before sendNextQueued so the next message can
                    // start.
                    sendingPair = null;
                    sendRequest = null;
                    // onUnreadRemain fires only for messages that mentioned at least one user.
                    if (msg.getAtUsers().size() > 0 && listener != null) {
                        listener.onUnreadRemain();
                    }
                    sendNextQueued();
                } else {
                    onSendFailed(msg, task.response.errorMessage());
                }
            }
        });
    }

    /**
     * Shows the error, marks the message failed and frees the slot. The failed message is not
     * requeued, so a retry goes through resendMessage.
     */
    private void onSendFailed(ChatMessage2 msg, String errorMessage) {
        ToastUtils.showShort(errorMessage);
        msg.setStatus(ChatMessage2.SendStatus.kSendFail);
        sendingPair = null;
        sendRequest = null;
        sendNextQueued();
    }

    /**
     * Deletes the message locally, drops it from the list and the shared queue, and aborts it if
     * in flight. It then asks the server to delete it by msgid with a request tagged by this
     * session and no callback.
     */
    public void deleteMessage(ChatMessage2 msg) {
        msg.delete(context);
        messages.remove(msg);
        dispatchNotify();
        ChatManager.getInstance().onSessionChanged(this);
        // Removing through the iterator avoids a ConcurrentModificationException on the shared
        // queue.
        for (Iterator<Pair<ChatSession, ChatMessage2>> iterator = sendQueue.iterator(); iterator.hasNext(); ) {
            if (iterator.next().second == msg) {
                iterator.remove();
            }
        }

        if (sendingPair != null && sendingPair.second == msg) {
            // cancelPending also starts the next queued message.
            cancelPending();
        }
        JSONObject json = new JSONObject();
        try {
            json.put("msgid", msg.getMsgId());
        } catch (JSONException ex) {
            // ignore
        }
        RequestManager.getInstance().postTaggedRequest(this, "/im/del/msg", json, null);
    }

    //取消本会话正在发送的消息
    void applyAdditions() {
        // Even when nothing is in flight, cancelPending still starts the next queued message.
        cancelPending();
    }

    //若没有正在发送的消息或正在发送的属于本会话，则取消发送并继续发送队列中的下一条
    private void cancelPending() {
        // A send owned by another session is left alone; when nothing is sending, this still pulls
        // the next queued message.
        if (sendingPair == null || this == sendingPair.first) {
            sendingPair = null;
            if (sendRequest != null) {
                sendRequest.cancel();
                sendRequest = null;
            }
            sendNextQueued();
        }
    }

    //发送队列中的下一条消息
    private static void sendNextQueued() {
        // Runs after every success, failure or cancel, so the queue drains one message at a time.
        if (!sendQueue.isEmpty()) {
            startSend(sendQueue.remove(0));
        }
    }

    /**
     * Static because the queue and the in-flight slot are shared by every session.
     */
    private static void enqueueSend(@NonNull Pair<ChatSession, ChatMessage2> msgPair) {
        if (sendingPair != null) {
            //已有消息正在发送，加入等待队列
            sendQueue.add(msgPair);
        } else {
            startSend(msgPair);
        }
    }

    /**
     * Marks the pair as in flight, then picks a path: pictures and voice not yet uploaded are
     * uploaded first and the result is stored with markUploaded before sending; everything else is
     * sent directly.
     */
    private static void startSend(@NonNull Pair<ChatSession, ChatMessage2> msgPair) {
        sendingPair = msgPair;
        final ChatSession session = msgPair.first;
        final ChatMessage2 msg = msgPair.second;
        if (msg.getMessageType() == MessageType.kPicture && !msg.isUploaded()) {
            // The upload task is kept as the session's sendRequest so cancelPending can cancel it;
            // sendToServer later replaces it with the send task.
            session.sendRequest = ImageUploader.uploadImage(msg.getContent(), new ImageUploader.UploadCallback() {
                @Override
                public void onSuccess(String url) {
                    msg.markUploaded(session.context, url);
                    session.sendToServer(msg);
                }

                @Override
                public void onFailure(String error) {
                    session.onSendFailed(msg, error);
                }
            });
        } else if (msg.getMessageType() == MessageType.kVoice && !msg.isUploaded()) {
            session.sendRequest = AudioUploader.uploadAudio(msg.getContent(),
                    new WebBridge2.UploadCallback() {
                        @Override
                        public void onUploadSuccess(String result) {
                            msg.markUploaded(session.context, result);
                            session.sendToServer(msg);
                        }

                        @Override
                        public void onUploadFailure(String errorMessage) {
                            session.onSendFailed(msg, errorMessage);
                        }
                    });
        } else {
            session.sendToServer(msg);
        }
    }

    /**
     * Only one listener is kept; a later call replaces it, and null turns callbacks off.
     */
    public void setChatListener(ChatListener listener) {
        this.listener = listener;
    }
}
