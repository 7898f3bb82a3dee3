/*
 * Represents one chat message and moves it between three forms: the server's JSON, a local
 * database row and the in-memory object. Incoming messages go through parse, which picks the chat
 * type and then calls fillFromJson. Outgoing messages are built by the create methods, which set
 * the content and pass through sendMessage to be stamped, saved and handed to ChatManager. save
 * stores toJson in the table chosen by the chat type and keeps the row id, so later saves replace
 * that same row. Changes of send status post a bus event so listeners can refresh.
 */
package cn.weldalor.chat;

import de.greenrobot.event.EventBus;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.web.MediaInfo;
import cn.weldalor.image.ImageInfo;
import cn.weldalor.notice.NoticeManager;
import cn.weldalor.storage.ChatMsgDao;
import com.obvalia.account.AccountManager;
import com.obvalia.account.UserAccount;
import com.obvalia.image.UserInfo;
import com.obvalia.utils.EnumHolder;
import com.obvalia.utils.Logger;

public class ChatMessage2 implements ChatKey2, Serializable {
    public enum SendStatus {
        kNormal,
        kSending,
        kSendFail
    }

    /**
     * Copied by copyFrom but never written by toJson or read by fillFromJson, so it does not
     * survive a database round trip.
     */
    public int version;

    /**
     * Row id from ChatMsgDao.insertMessage. It stays 0 until the first successful save, and save
     * uses it to choose between insert and replace.
     */
    private long dbId;

    private int messageType;

    private long msgId;

    private long createTime;

    private long localId;

    private boolean uploaded;

    private boolean signGroup;

    private long chatId;

    private final ChatType chatType;

    private String content;

    private String unsupportedText;

    /**
     * Not serialized. A message reloaded from JSON gets its status only from fillFromJson, which
     * marks it failed when msgId is 0.
     */
    private SendStatus status = SendStatus.kNormal;

    private android.support.v4.util.LongSparseArray<UserInfo> atUsers;

    private String alert;
    private String route;
    private String sound;

    private boolean atMe;

    private String extra;

    private boolean voiceRead = false;

    private boolean sent;

    private long peerId;

    private boolean inNotes = false;

    /**
     * 构造函数
     * @param chatKey 会话
     */
    public ChatMessage2(ChatKey2 chatKey) {
        // For a single chat the conversation id is the other user's id, so peerId is taken from
        // the key.
        chatType = chatKey.getChatType();
        chatId = chatKey.getChatId();
        if (ChatType.kSingleChat == chatType) {
            peerId = chatId;
        }
    }

    /**
     * 构造函数
     * @param chatType 会话类型
     */
    public ChatMessage2(ChatType chatType) {
        this.chatType = chatType;
        voiceRead = false;
    }

    /**
     * 构造函数
     * @param chatType 会话类型
     * @param messageType 消息类型
     */
    public ChatMessage2(ChatType chatType, int messageType) {
        this.chatType = chatType;
        this.messageType = messageType;
        voiceRead = false;
    }

    /**
     * 构造，在数据库中再次使用
     * @param chatType
     * @param dbId
     */
    public ChatMessage2(ChatType chatType, long dbId) {
        this.chatType = chatType;
        this.dbId = dbId;
    }

    /**
     * 根据服务器返回的json解析聊天消息
     * @param json 聊天消息的json
     * @return 聊天消息
     */
    public static ChatMessage2 parse(JSONObject json) {
        // Only the chat types listed below produce a message. Any other type, such as kGroupApply,
        // kNotice or kUnknown, is logged and null is returned, so callers must check for null.
        ChatMessage2 m = null;
        ChatType chatType = ChatType.fromValue(json.optInt("ctype"));
        switch (chatType) {
            case kSingleChat:
            case kGroupChat:
            case kGroupControl:
            case kDependablePushMessage:
                m = new ChatMessage2(chatType);
                break;
            case kDirectBroadcastGroup:
            case kClassRoomGroup:
                m = new ChatMessage2(chatType);
                break;
            default:
                break;
        }
        if (m != null) {
            m.fillFromJson(json);
        } else {
            Logger.warn("parse ChatMessage failed, object: " + json.toString());
        }
        return m;
    }

    /**
     * 创建文字消息
     * @param atUsers 艾特名单
     * @param chatKey 聊天
     * @param content 内容
     * @return 消息
     */
    public static ChatMessage2 createTextMessage(Context context, android.support.v4.util.LongSparseArray<UserInfo> atUsers,
                                                 ChatKey2 chatKey, String content) {
        // The ChatKey2 constructor fills chatId and, for single chats, peerId before the content
        // is set.
        ChatMessage2 chatMessage = new ChatMessage2(chatKey);
        chatMessage.messageType = MessageType.kText.getValue();
        chatMessage.content = content;
        if (null != atUsers) {
            // Cloned so that later changes to the caller's array do not alter the @-list of the
            // message being sent.
            chatMessage.setAtUsers(atUsers.clone());
        }
        sendMessage(context, chatMessage);
        return chatMessage;
    }

    /**
     * 创建指定类型的消息
     * @param chatKey
     * @param content
     * @return
     */
    public static ChatMessage2 createMessage(Context context, MessageType type, ChatKey2 chatKey,
                                             String content) {
        ChatMessage2 chatMessage = new ChatMessage2(chatKey);
        chatMessage.messageType = type.getValue();
        chatMessage.content = content;

        sendMessage(context, chatMessage);

        return chatMessage;
    }

    public static ChatMessage2 createPictureMessage(Context context,
            ChatKey2 chatKey, String tinyUrl, String url) {
        ChatMessage2 chatMessage = new ChatMessage2(chatKey);
        chatMessage.messageType = MessageType.kPicture.getValue();
        // The content is the image info serialized as a JSON string. getContentJson can parse it
        // back.
        chatMessage.content = new ImageInfo(tinyUrl, url).toJson().toString();

        sendMessage(context, chatMessage);

        return chatMessage;
    }

    public static ChatMessage2 createVoiceMessage(Context context,
            ChatKey2 chatKey, String voicePath, int durationInMillis) {
        ChatMessage2 chatMessage = new ChatMessage2(chatKey);
        chatMessage.messageType = MessageType.kVoice.getValue();
        chatMessage.content = new MediaInfo(voicePath, durationInMillis).toJson().toString();
        // The user's own voice message starts out marked as read.
        chatMessage.markVoiceRead();

        sendMessage(context, chatMessage);

        return chatMessage;
    }

    /**
     * Steps run in this order: sending fields are stamped, status moves to kSending (posting a
     * status event, since new messages start as kNormal), the row is inserted so dbId is known,
     * and only then is the message given to ChatManager.
     */
    private static void sendMessage(Context context, ChatMessage2 chatMessage) {
        chatMessage.sent = true;
        chatMessage.createTime = System.currentTimeMillis();
        // localId identifies the message locally while msgId is still 0 and no server id has been
        // assigned.
        chatMessage.localId = UniqueIdGenerator.getInstance().nextId();

        chatMessage.setStatus(ChatMessage2.SendStatus.kSending);
        chatMessage.save(context);

        ChatManager.getInstance().addMessage(chatMessage);
    }

    /**
     * 从另一个消息更新数据
     * @param other
     * @return
     */
    public ChatMessage2 copyFrom(ChatMessage2 other) {
        // chatType is final and is not copied, so this turns a message into a copy under another
        // chat type, as MessageNotifier does for kNotice.
        version = other.version;
        dbId = other.dbId;
        chatId = other.chatId;
        messageType = other.messageType;
        msgId = other.msgId;
        peerId = other.peerId;
        sent = other.sent;
        createTime = other.createTime;
        localId = other.localId;
        uploaded = other.uploaded;
        signGroup = other.signGroup;
        content = other.content;
        unsupportedText = other.unsupportedText;
        status = other.status;

        // Assigned by reference, so both messages share one at-list array afterward.
        atUsers = other.atUsers;

        alert = other.alert;
        route = other.route;
        sound = other.sound;

        atMe = other.atMe;

        extra = other.extra;
        voiceRead = other.voiceRead;
        inNotes = other.inNotes;

        return this;
    }

    /**
     * 反序列化
     * @param json 聊天消息的json
     * @return 聊天消息
     */
    public ChatMessage2 fillFromJson(JSONObject json) {
        messageType = json.optInt("mtype");
        msgId = json.optLong("msgid");
        if (json.has("ct")) {
            // "ct" is in seconds and is preferred over "ct_mills". For example, ct 12 gives
            // createTime 12000 ms.
            createTime = json.optLong("ct") * 1000L;
        } else {
            createTime = json.optLong("ct_mills");
        }

        alert = json.optString("alert");
        route = json.optString("route");
        sound = json.optString("sound");

        localId = json.optLong("localid");
        content = json.optString("content");
        unsupportedText = json.optString("unsup");
        uploaded = json.optBoolean("uploaded");
        signGroup = json.optBoolean("sign_group", false);

        // @-users are keyed by user id, and when an id repeats only its first occurrence is kept.
        if (json.has("at")) {
            JSONArray jsonArray = json.optJSONArray("at");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    UserInfo userInfo = new UserInfo().parseJson(jsonArray.optJSONObject(i));
                    if (null == atUsers) {
                        atUsers = new android.support.v4.util.LongSparseArray<>();
                    }
                    if (atUsers.indexOfKey(userInfo.getId()) < 0) {
                        atUsers.put(userInfo.getId(), userInfo);
                    }
                }
            }
        }
        // A peer_info object also refreshes the member cache. An explicit peer_id or peerid read
        // next overrides the id taken from it.
        JSONObject userInfo = json.optJSONObject("peer_info");
        if (userInfo != null) {
            UserInfo user = new UserInfo().parseJson(userInfo);
            MemberInfoManager.getInstance().updateMember(user, true);
            peerId = user.getId();
        }
        if (json.has("peer_id")) {
            peerId = json.optLong("peer_id");
        } else if (json.has("peerid")) {
            peerId = json.optLong("peerid");
        }

        voiceRead = json.optBoolean("read_voice", false);
        // Without "send", the message counts as sent when its uid equals
        // UserAccount.getInstance().getUserId().
        if (json.has("send")) {
            sent = json.optBoolean("send");
        } else {
            sent = json.optLong("uid") == UserAccount.getInstance().getUserId();
        }

        // JSON written by toJson always has chat_id, so reloaded messages take this branch. For
        // group chats peerId is read again from peer_id and becomes 0 when that key is missing.
        if (json.has("chat_id")) {
            chatId = json.optLong("chat_id");
            if (chatType == ChatType.kSingleChat) {
                peerId = chatId;
            } else if (chatType == ChatType.kGroupChat) {
            	peerId = json.optLong("peer_id");
            }
        } else {
            // Server JSON without chat_id: a single chat takes its id from the peer, other chats
            // from dialogid unless the message type moves it to one of the fixed ids below.
            if (chatType == ChatType.kSingleChat) {
                chatId= peerId;
            } else {
                chatId = json.optLong("dialogid");
                if (MessageType.fromValue(messageType) == MessageType.kFollowedPodcastMessage) {
                    chatId = -10001;
                } else if (NoticeManager.getInstance().acceptNotice(MessageType.fromValue(messageType))) {
                    // 需要集中显示的系统消息
                    chatId = -10002;
                }
            }
        }
        // A message that never got a server id shows as failed. Because status is not stored, an
        // outgoing message saved before updateIds reloads as kSendFail.
        if (0 == msgId) {
            status = SendStatus.kSendFail;
        }

        inNotes = json.optBoolean("in_notes", false);
        return this;
    }

    /**
     * 序列化
     * @return json
     * @throws JSONException
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("mtype", messageType);
        json.put("msgid", msgId);
        // Time is written in milliseconds under ct_mills, and send and chat_id are always present,
        // so fillFromJson reading this object uses those branches.
        json.put("ct_mills", createTime);
        json.put("content", content);
        json.put("unsup", unsupportedText);
        json.put("send", sent);
        json.put("chat_id", chatId);
        json.put("peer_id", peerId);
        json.put("read_voice", voiceRead);
        json.put("in_notes", inNotes);

        if (atUsers != null) {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < atUsers.size(); i++) {
                jsonArray.put(atUsers.valueAt(i).toJson());
            }
            json.put("at", jsonArray);
        }
        // Written only when true. fillFromJson reads a missing key as false.
        if (uploaded) {
            json.put("uploaded", uploaded);
        }

        json.put("sign_group", signGroup);
        return json;
    }

    public String getAlert() {
        return alert;
    }

    public String getRoute() {
        return route;
    }

    public boolean hasSound() {
        return !TextUtils.isEmpty(sound);
    }

    public boolean hasText() {
        // True when either alert or sound is non-empty.
        return !(TextUtils.isEmpty(alert) && TextUtils.isEmpty(sound));
    }

    @Override
    public long getChatId() {
        return chatId;
    }

    @Override
    public ChatType getChatType() {
        return chatType;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public boolean isInNotes() {
        return inNotes;
    }

    public MessageType getMessageType() {
        return MessageType.fromValue(messageType);
    }

    /**
     * 获取服务器记录的消息id
     * @return
     */
    public long getMsgId() {
        return msgId;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getLocalId() {
        return localId;
    }

    public void markVoiceRead() {
        this.voiceRead = true;
    }

    public boolean isVoiceRead() {
        return voiceRead;
    }

    public String getDisplayText() {
        // Types that fromValue does not recognize show the server's fallback text instead of the
        // raw content.
        if (MessageType.fromValue(messageType) == MessageType.kUnknown) {
            return unsupportedText;
        }

        return content;
    }


    public boolean isSent() {
        return sent;
    }

    public UserInfo getPeer() {
        // Looked up in the member cache that fillFromJson and MessageSyncTask keep updated. The
        // result depends on that cache holding peerId.
        return MemberInfoManager.getInstance().getMember(peerId);
    }

    public SendStatus getStatus() {
        return status;
    }

    /**
     * 获取消息内容
     * @return 消息内容
     */
    public String getContent() {
        return content;
    }

    /**
     * 获取消息json
     * @return json
     */
    public JSONObject getContentJson() {
        // Returns null when content is null or is not valid JSON. Parse errors are ignored.
        JSONObject json = null;
        if (content != null) {
            try {
                json = new JSONObject(content);
            } catch (JSONException e) {
            }
        }
        return json;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    /**
     * 标记上传
     * @param content 更改后的内容
     */
    public void markUploaded(Context context, String content) {
        // Sets the flag before updateContent saves, so the stored JSON includes "uploaded": true.
        uploaded = true;
        updateContent(context, content);
    }

    /**
     * 更新内容
     * @param context
     * @param content 新的内容
     */
    public void updateContent(Context context, String content) {
        this.content = content;
        save(context);
    }

    /**
     * 保存到数据库
     * @param context
     */
    public void save(Context context) {
        JSONObject json = null;
        try {
            // If serialization fails nothing is written and dbId stays unchanged.
            json = toJson();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        String table = chatType.getTableName();
        // Chat types whose table name is empty (group control, notice, broadcast and classroom
        // groups) are never stored.
        if (!TextUtils.isEmpty(table)) {
            if (dbId > 0) {
                // 替换旧的
                ChatMsgDao.replaceMessage(context, table, dbId, msgId,
                        getChatId(), createTime, json);
            } else {
                // Keeping the new row id makes every later save of this object take the replace
                // branch.
                dbId = ChatMsgDao.insertMessage(context, table, msgId,
                        getChatId(), createTime, json);
            }
        }
    }

    /**
     * 删除消息
     * @param context
     */
    public void delete(Context context) {
        ChatMsgDao.deleteById(context, chatType.getTableName(), dbId);
    }

    /**
     * 设置发送状态
     * @param status 发送状态
     */
    void setStatus(SendStatus status) {
        // The event is posted only on a real change, so setting the same status twice posts once.
        if (this.status != status) {
            this.status = status;
            EventBus.getDefault().post(new EnumHolder(ChatEvent.kMessageStatusUpdate));
        }
    }

    /**
     * Applies the server-assigned id and time, then persists them into the existing row.
     */
    void updateIds(Context context, long msgId, long createTime) {
        this.msgId = msgId;
        this.createTime = createTime;
        save(context);
    }

    public void setAtUsers(android.support.v4.util.LongSparseArray<UserInfo> atUsers) {
        this.atUsers = atUsers;
    }

    public android.support.v4.util.LongSparseArray<UserInfo> getAtUsers() {
        // Created on first access so callers can add to the list directly. A later toJson then
        // writes an "at" array even if it is empty.
        if (null == atUsers) {
            atUsers = new android.support.v4.util.LongSparseArray<>();
        }
        return atUsers;
    }

    public void checkAtMe(boolean isGroup) {
        // Only group messages are checked. A listed user with id 0 counts as mentioning everyone,
        // but only for messages the user did not send. atMe is only ever set to true here, never
        // cleared.
        if (isGroup) {
            if (atUsers != null) {
                AccountManager accountManager = UserAccount.getInstance();
                for (int index = 0; index < atUsers.size(); index++) {
                    UserInfo user = atUsers.valueAt(index);
                    if (user.getId() == accountManager.getUserId() ||
                            (user.getId() == 0 && !isSent())) {
                        atMe = true;
                    }
                }
            }
        }
    }

    public boolean isAtMe() {
        return atMe;
    }

    public boolean isSignGroup() {
        return signGroup;
    }

    /**
     * 判断是否是重复消息
     * @param context Android的context
     * @return true: 重复消息； false: 非重复消息
     */
    public boolean isRepeat(Context context) {
        // Duplicate detection applies only to chat types with their own message tables, and is
        // done by looking up the server msgId in that table.
        if (getChatType() != ChatType.kGroupControl &&
                getChatType() != ChatType.kDependablePushMessage &&
                getChatType() != ChatType.kDirectBroadcastGroup &&
                getChatType() != ChatType.kClassRoomGroup) {
            if (ChatMsgDao.existsForSid(context, getChatType().getTableName(),
                    getMsgId())) {
                Logger.info("received repeat message with serverMsgId: " + getMsgId());
                return true;
            }
        }

        return false;
    }
}
