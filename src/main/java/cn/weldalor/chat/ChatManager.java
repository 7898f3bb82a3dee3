package cn.weldalor.chat;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import cn.cydevex.pagedlist.ObservableList;
import cn.weldalor.chat.group.GroupApplyMessage;
import cn.weldalor.chat.group.GroupApplyMessageManager;
import cn.weldalor.chat.group.GroupChat;
import cn.weldalor.chat.group.GroupConversation;
import cn.weldalor.chat.group.GroupManager;
import cn.weldalor.chat.group.GroupNotification;
import cn.weldalor.chat.notice.NoticeMessage;
import cn.weldalor.group.GroupInfo;
import cn.weldalor.network.NotificationHelper;
import cn.weldalor.network.RequestManager;
import cn.weldalor.notice.NoticeManager;
import cn.weldalor.push.b.ObserverRegistry;
import cn.weldalor.storage.ChatDbHelper;
import cn.weldalor.storage.ChatInfoDao;
import cn.weldalor.storage.ChatMsgDao;
import com.obvalia.account.AccountManager;
import com.obvalia.account.UserAccount;
import com.obvalia.image.UserInfo;
import com.obvalia.utils.EnumHolder;
import com.obvalia.utils.Logger;
import com.obvalia.utils.PreferencesHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatManager extends ObservableList implements GroupApplyMessageManager.ApplyListener,
                                                           GroupManager.GroupChangeListener,
                                                           MessageSyncTask.SyncCallback,
                                                           MemberInfoManager.MemberListener,
                                                           ObserverRegistry.Callback2 {
    private final ArrayList<ChatMessage> topChats = new ArrayList<>();
    private final ArrayList<ChatMessage> normalChats = new ArrayList<>();
    private final ArrayList<ChatSession> chatHandlers = new ArrayList<>();

    private MessageSyncTask poller;
    private static volatile ChatManager inst;
    private MemberInfoManager contactManager;
    private GroupManager groupManager;
    private ChatMessage headerChat = null;
    private long userId = 0;

    private Map<Long, List<MessageFilter>> messageFilters = new HashMap<>();

    private Context context;

    private boolean hasMore = false;
    private long maxMessageId;
    private ArrayList<Long> blockedIds = new ArrayList<>();
    private DirectMessageListener directListener;
    private int unreadCount;
    private boolean groupUnreadOnly = false;
    private ChatOption options = null;
    private boolean notifyEnabled = true;

    @Override
    public Object getItem(int position) {
        return getChat(position);
    }

    public static class ChatOption {
        public Class targetClass;
        public int type;
        public String title;
    }

    public interface DirectMessageListener {
        void onDirectMessage(ChatMessage2 msg);
    }

    public interface MessageFilter {
        boolean accept(ChatMessage2 msg);
    }

    private ChatManager() {
    }

    /**
     * Double-checked locking. The volatile field makes sure other threads see a fully built
     * instance.
     */
    public static ChatManager getInstance() {
        if (null == inst) {
            synchronized (ChatManager.class) {
                if (null == inst) {
                    inst = new ChatManager();
                }
            }
        }
        return inst;
    }

    // when disabled, no system notification is posted for new messages
    public void setNotifyEnabled(boolean enabled) {
        notifyEnabled = enabled;
    }

    /**
     * option must not be null, because notifications and dependable pushes read its target class,
     * type and title. Chats are loaded before the listeners are registered.
     */
    public void init(Context context, AccountManager accountManager, ChatOption option,
                     NoticeManager.MessageFilter noticeFilter) {
        if (option == null) {
            throw new NullPointerException("option should not be null");
        }
        this.context = context;
        options = option;
        NoticeManager.getInstance().init(accountManager, noticeFilter);
        reloadChats();

        contactManager = MemberInfoManager.getInstance();
        groupManager = GroupManager.getInstance();
        contactManager.addListener(this);
        groupManager.addListener(this);
        ObserverRegistry.register(this, this);
        GroupApplyMessageManager.getInstance().addListener(this);
    }


    public void addBlockedIds(List<Long> blockedIds) {
        this.blockedIds.addAll(blockedIds);
    }

    public void setGroupUnreadOnly(boolean unreadOnly) {
        groupUnreadOnly = unreadOnly;
    }

    public void addMessageFilter(ChatType type, MessageFilter filter) {
        long chatType = type.getValue();
        List<MessageFilter> filters = messageFilters.get(chatType);

        if (filters == null) {
            filters = new ArrayList<>();
            messageFilters.put(chatType, filters);
        }
        filters.add(filter);
    }

    /**
     * Filters for the message's chat type run in the order they were added, until the first one
     * returns true. The result does not stop later processing of the message.
     */
    private void dispatchMessage(ChatMessage2 message) {
        long chatType = message.getChatType().getValue();
        List<MessageFilter> filters = messageFilters.get(chatType);
        int size = filters == null ? 0 : filters.size();

        for (int i = 0; i < size; i++) {
            MessageFilter filter = filters.get(i);

            if (filter.accept(message)) {
                break;
            }
        }
    }

    private void reloadChats() {
        // load chats
        normalChats.clear();
        topChats.clear();
        // The max message id is stored per account key from getUserId. It defaults to 0 when
        // no value was saved for this account.
        SharedPreferences p = new PreferencesHolder(context).getPrefs();
        maxMessageId = p.getLong("max_message_id_" + UserAccount.getInstance().getUserId(), 0);
        // The podcast entry shows once a followed podcast has posted (MessageNotifier sets this).
        hasMore = p.getBoolean("has_concerned_moments", false);
        // Only the 200 most recent chats are loaded into memory.
        for (ChatMessage chat : ChatInfoDao.queryLatest(context, 200)) {
            sortChat(chat);
        }
        rebuildList();
    }

    /**
     * Blocked chats go to topChats even when their top flag is not set.
     */
    private void sortChat(ChatMessage chat) {
        if (chat.isTop() || isBlocked(chat.getChatId())) {
            topChats.add(chat);
        } else {
            normalChats.add(chat);
        }
    }

    public boolean isBlocked(long chatId) {
        return blockedIds.contains(chatId);
    }

    public boolean isSupported(MessageType type) {
        return NoticeManager.getInstance().acceptNotice(type);
    }

    /**
     * Unknown and group-apply entries are never written to the store. Everything else in both
     * lists is written.
     */
    private void saveChats() {
        ArrayList<ChatMessage> chats = new ArrayList<>();

        for (ChatMessage chat : normalChats) {
            if (chat.getChatType() != ChatType.kUnknown
                && chat.getChatType() != ChatType.kGroupApply) {
                chats.add(chat);
            }
        }

        for (ChatMessage chat : topChats) {
            if (chat.getChatType() != ChatType.kUnknown
                && chat.getChatType() != ChatType.kGroupApply) {
                chats.add(chat);
            }
        }
        saveChatsToDb(chats);
    }

    /**
     * All saves share one transaction on the current account's database, instead of one commit per
     * chat.
     */
    private void saveChatsToDb(Collection<ChatMessage> chats) {
        long accountId = UserAccount.getInstance().getUserId();
        SQLiteDatabase db = ChatDbHelper.getDatabase(context, accountId);
        db.beginTransaction();

        for (ChatMessage chat : chats) {
            chat.saveToStore(context);
        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * The order matters. The header goes to index 0 first, then blocked chats are put in front of
     * it, then the podcast entry is put in front of all of them. The unread total and observers
     * see the final lists.
     */
    private void rebuildList() {
        updateTopItem();
        pinBlockedChats();
        ensureFollowedPodcastEntry();
        updateUnreadCount();
        dispatchNotify();
    }

    /**
     * Moves blocked chats to the very front of topChats, in natural sort order. If the sort gives
     * [a, b, c], the reverse gives [c, b, a]. Inserting each at index 0 then gives [a, b, c,
     * header, ...].
     */
    private void pinBlockedChats() {
        ArrayList<ChatMessage> blockedChats = new ArrayList<>();
        for (ChatMessage chat : topChats) {
            if (isBlocked(chat.getChatId())) {
                blockedChats.add(chat);
            }
        }
        Collections.sort(blockedChats);
        Collections.reverse(blockedChats);
        for (ChatMessage chat : blockedChats) {
            topChats.remove(chat);
            topChats.add(0, chat);
        }
    }

    /**
     * The podcast notice is removed from whichever list holds it. It goes back, at index 0 of
     * topChats, only while hasMore is set. If none exists, a fresh NoticeMessage is built for that
     * purpose.
     */
    private void ensureFollowedPodcastEntry() {
        ChatMessage followedPodcastChat = null;
        for (ChatMessage chat : normalChats) {
            if (chat.getChatType() == ChatType.kNotice && chat.getMessageType()
                == MessageType.kFollowedPodcastMessage) {
                followedPodcastChat = chat;
                normalChats.remove(followedPodcastChat);
                break;
            }
        }
        if (followedPodcastChat == null) {
            for (ChatMessage chat : topChats) {
                if (chat.getChatType() == ChatType.kNotice && chat.getMessageType()
                    == MessageType.kFollowedPodcastMessage) {
                    followedPodcastChat = chat;
                    topChats.remove(followedPodcastChat);
                    break;
                }
            }
        }
        if (followedPodcastChat == null) {
            followedPodcastChat = new NoticeMessage(context);
        }
        if (hasMore) {
            topChats.add(0, followedPodcastChat);
        }
    }

    /**
     * The header shows the newest apply message and always sits at index 0 of topChats before
     * blocked chats are pinned. Once built, it is kept and only moved back to the front.
     */
    private void updateTopItem() {
        if (headerChat == null) {
            ArrayList<GroupApplyMessage> messages =
                    GroupApplyMessageManager.getInstance().getAllMessages();
            if (messages.size() > 0) {
                GroupApplyMessage latest = messages.get(0);
                headerChat = new GroupNotification(latest);
            }
        } else {
            topChats.remove(headerChat);
        }

        if (headerChat != null) {
            topChats.add(0, headerChat);
        }
    }

    /**
     * The last supported notice in normalChats is used, because the loop does not stop at the
     * first match. It is refreshed from the notice manager's first message, or one is created if
     * none exists.
     */
    private void updateNotice() {
        ChatMessage notice = null;

        for (ChatMessage chat : normalChats) {
            if (chat.getChatType() == ChatType.kNotice && isSupported(chat.getMessageType())) {
                notice = chat;
            }
        }

        ChatMessage2 msg = NoticeManager.getInstance().getFirstMessage();

        if (msg != null) {
            if (notice == null) {
                notice = new NoticeMessage(context, msg);
                normalChats.add(notice);
            } else {
                notice.updateFrom(context, msg);
            }
        }
    }

    @Override
    public int getCount() {
        return normalChats.size() + topChats.size();
    }

    /**
     * Positions cover topChats first, then normalChats. With 2 top chats, position 3 maps to
     * normalChats.get(1).
     */
    public ChatMessage getChat(int position) {
        return position < topChats.size() ? topChats.get(position)
            : normalChats.get(position - topChats.size());
    }

    public int getTopCount() {
        return topChats.size();
    }

    public void startPolling() {
        if (poller == null) {
            poller = new MessageSyncTask(this);
        }
        poller.startSync();
    }

    void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
        rebuildList();
    }

    public void setDirectListener(DirectMessageListener listener) {
        directListener = listener;
    }

    public long getMaxMessageId() {
        return maxMessageId;
    }

    /**
     * Pending session changes are applied before the sessions are dropped. Chats are then reloaded
     * from storage and polling restarts with a new task.
     */
    public void refresh() {
        if (poller != null) {
            poller.cancel();
            poller = null;
        }

        for (ChatSession session : chatHandlers) {
            session.applyAdditions();
        }
        chatHandlers.clear();
        reloadChats();
        startPolling();
    }

    /**
     * Clears the chat's unread state and saves it. The list is refreshed only if the chat is
     * present.
     */
    public void enterChat(ChatKey2 key) {
        ChatMessage chat = findChat(key);

        if (chat != null) {
            chat.reset();
            chat.saveToStore(context);
            updateUnreadCount();
            dispatchNotify();
        }
    }

    /**
     * Resets every chat in both lists, then saves them all in one transaction.
     */
    public void applyRemovals() {
        for (ChatMessage chat : topChats) {
            chat.reset();
        }

        for (ChatMessage chat : normalChats) {
            chat.reset();
        }

        updateUnreadCount();
        dispatchNotify();
        saveChats();
    }

    /**
     * The member is registered first. A new conversation is returned but not added to the list.
     */
    public ChatMessage getChatInfo(UserInfo member) {
        MemberInfoManager.getInstance().addMember(member);

        ChatMessage chat = findChat(new ChatKey(member.getId(), ChatType.kSingleChat));

        if (chat == null) {
            chat = new SingleConversation(member);
        }

        return chat;
    }

    public ChatMessage getOrCreateGroupChat(GroupInfo group) {
        ChatMessage chat = findChat(new ChatKey(group.getDialogId(), ChatType.kGroupChat));

        if (chat == null) {
            chat = new GroupConversation(group);
        }

        return chat;
    }

    public ChatMessage findChat(ChatKey2 chatKey) {
        for (ChatMessage chat : normalChats) {
            if (ChatKey.isSameChat(chatKey, chat)) {
                return chat;
            }
        }

        for (ChatMessage chat : topChats) {
            if (ChatKey.isSameChat(chatKey, chat)) {
                return chat;
            }
        }

        return null;
    }

    /**
     * A ChatMessage is used directly as the key, so an existing session for that chat is reused.
     */
    public ChatSession getChatHandler(ChatMessage chat) {
        return createChatHandler(chat);
    }

    public ChatSession findChatHandler(ChatKey2 key) {
        for (ChatSession session : chatHandlers) {
            if (ChatKey.isSameChat(key, session)) {
                return session;
            }
        }

        return null;
    }

    /**
     * Removes the chat from both in-memory lists and its stored row. It then detaches any open
     * session and deletes its message table rows. Single and group deletions are also posted to
     * the server. A supported notice chat clears all notice messages instead.
     */
    public void deleteChat(ChatMessage chat) {
        if (normalChats.contains(chat)) {
            normalChats.remove(chat);
        } else if (topChats.contains(chat)) {
            topChats.remove(chat);
        }
        ChatInfoDao.deleteById(context, chat.getChatId());
        updateUnreadCount();
        dispatchNotify();

        ChatSession handler = findChatHandler(chat);

        if (handler != null) {
            chatHandlers.remove(handler);
            handler.applyAdditions();
        }

        ChatMsgDao.deleteByChatId(context, chat.getChatType().getTableName(), chat.getChatId());

        if ((chat.getChatType() == ChatType.kGroupChat || chat.getChatType() == ChatType
            .kSingleChat)) {
            JSONObject requestObj = new JSONObject();
            String idKey = chat.getChatType() == ChatType.kGroupChat ? "dialogid" : "touid";
            String uri = chat.getChatType() == ChatType.kGroupChat ? "/im/del/dialog" :
                    "/im/del/sin/dialog";

            try {
                requestObj.put(idKey, chat.getChatId());
            } catch (JSONException ignored) {
            }
            RequestManager.getInstance().postTaggedRequest(this, uri, requestObj, null);
        } else if (chat.getChatType() == ChatType.kNotice && isSupported(chat.getMessageType())) {
            NoticeManager.getInstance().clearMessages();
        }
    }

    /**
     * Sessions are cached per chat key. Only single and group chats get a session. For any other
     * type null is returned and nothing is cached.
     */
    private ChatSession createChatHandler(ChatKey2 messageKey) {
        ChatSession handler = findChatHandler(messageKey);

        if (handler == null) {
            switch (messageKey.getChatType()) {
            case kSingleChat: {
                handler = new SingleChat(context, messageKey.getChatId());
                break;
            }
            case kGroupChat: {
                handler = new GroupChat(context, messageKey.getChatId());
                break;
            }
            }
            if (handler != null) {
                chatHandlers.add(handler);
            }
        }

        return handler;
    }

    /**
     * An existing chat always takes the draft, even an empty one, so clearing a draft is saved. A
     * chat is created only for a non-empty draft, and only for single or group keys.
     */
    public void setDraft(ChatKey2 key, String draft) {
        ChatMessage chat = findChat(key);
        long ts = System.currentTimeMillis();

        if (chat != null) {
            chat.setDraft(draft, ts);
            chat.saveToStore(context);
            refreshUi();
        } else {
            if (key.getChatType() == ChatType.kSingleChat) {
                UserInfo member = contactManager.getMember(key.getChatId());
                chat = new SingleConversation(member);
            } else if (key.getChatType() == ChatType.kGroupChat) {
                GroupInfo group = groupManager.getGroup(key.getChatId());
                chat = new GroupConversation(group);
            }

            if (chat != null && draft != null && draft.length() > 0) {
                chat.setDraft(draft, ts);
                chat.saveToStore(context);
                normalChats.add(chat);
                refreshUi();
            }
        }
    }

    private void saveMaxMessageId() {
        SharedPreferences p = new PreferencesHolder(context).getPrefs();
        p.edit().putLong("max_message_id_" + UserAccount.getInstance().getUserId(),
                maxMessageId).apply();
    }

    @Override
    public void onSynced(long lastMessageId, Collection<ChatMessage2> messages,
                         long maxUnreadMessageId) {
        // maxMessageId only ever grows. It is saved even when the batch is empty.
        maxMessageId = Math.max(maxMessageId, lastMessageId);
        saveMaxMessageId();

        if (!messages.isEmpty()) {
            SQLiteDatabase db = ChatDbHelper.getDatabase(context,
                    UserAccount.getInstance().getUserId());
            // The whole batch is processed inside one database transaction.
            db.beginTransaction();
            processMessages(messages, maxUnreadMessageId);
            db.setTransactionSuccessful();
            db.endTransaction();
            updateUnreadCount();
            refreshUi();
        }
    }


    /**
     * Saves the chat and refreshes the list right away, unlike batch processing.
     */
    void addMessage(ChatMessage2 message) {
        updateChatInfo(message, true);
    }

    void onSessionChanged(ChatSession session) {
        ChatMessage chat = findChat(session);

        if (chat != null) {
            if (session.getCount() > 0) {
                chat.updateFrom(context, session.getMessage(session.getCount() - 1));
                chat.saveToStore(context);
            } else if (!normalChats.contains(chat) && !topChats.contains(chat)) {
                if (topChats.contains(chat)) {
                    topChats.remove(chat);
                    ChatInfoDao.deleteById(context, chat.getChatId());
                }
            } else {
                normalChats.remove(chat);
                topChats.remove(chat);
                ChatInfoDao.deleteById(context, chat.getChatId());
            }
        }
    }

    /**
     * The chat is appended here, and refreshUi re-sorts it into place.
     */
    public void setTop(ChatMessage chat) {
        chat.setTop(true);
        chat.saveToStore(context);

        normalChats.remove(chat);

        if (!topChats.contains(chat)) {
            topChats.add(chat);
        }

        EventBus.getDefault().post(new EnumHolder(ChatEvent.kSetTop));
        refreshUi();
    }

    public void unsetTop(ChatMessage chat) {
        chat.setTop(false);
        chat.saveToStore(context);

        topChats.remove(chat);

        if (!normalChats.contains(chat)) {
            normalChats.add(chat);
        }

        refreshUi();
    }

    /**
     * Finds or creates the list entry for a message. A blocked single chat is pinned on creation.
     * A group chat is pinned when groupUnreadOnly is set and the group is of group type. Control,
     * broadcast and classroom types get no entry.
     */
    ChatMessage updateChatInfo(ChatMessage2 message, boolean triggerEvent) {
        ChatMessage chat = findChat(message);

        if (chat == null) {
            switch (message.getChatType()) {
            case kSingleChat:
                chat = new SingleConversation(context, message);
                if (this.isBlocked(chat.getChatId())) {
                    chat.setTop(true);
                }
                break;
            case kGroupChat:
                chat = new GroupConversation(context, message);
                if (groupUnreadOnly && GroupManager.getInstance().getGroup(chat.getChatId())
                                                  .isGroupType()) {
                    chat.setTop(true);
                }
                break;
            case kGroupControl:
            case kDirectBroadcastGroup:
            case kClassRoomGroup:
                break;
            default:
                Logger.error("unhandled message when update chat info: " + message.getChatType());
                break;
            }

            if (chat != null) {
                if (chat.isTop()) {
                    topChats.add(chat);
                } else {
                    normalChats.add(chat);
                }
            }
        } else if (message.getCreateTime() >= chat.getLastTime() || message.getMsgId() > chat
                .getSortIndex()) {
            chat.updateFrom(context, message);
        }

        // In batch processing triggerEvent is false. Saving and re-sorting then happen once for
        // the whole batch instead of once per message.
        if (triggerEvent && chat != null) {
            chat.saveToStore(context);
            refreshUi();
        }

        return chat;
    }

    private void refreshUi() {
        updateNotice();
        Collections.sort(normalChats);
        Collections.sort(topChats);
        rebuildList();
    }

    /**
     * Processes one synced batch. Repeats are dropped, as are messages already held by an open
     * session, since those were sent from this device and come back from the server. Filters see
     * each remaining message before special handling. At most one notification is posted per chat
     * per batch: if one chat gets three messages, only the third message's alert and route are
     * used, because later puts overwrite earlier ones.
     */
    private void processMessages(Collection<ChatMessage2> messages, long maxUnreadMessageId) {
        HashSet<ChatMessage> alllNotifyChats = new HashSet<>();
        HashMap<ChatMessage, String> alllNotifyAlerts = new HashMap<>();
        HashMap<ChatMessage, String> alllNotifyRoutes = new HashMap<>();
        HashSet<ChatMessage> changedChats = new HashSet<>();

        for (ChatMessage2 msg : messages) {
            boolean msgUnreadedYet = false;

            if (!msg.isRepeat(context)) {
                // A message counts as unread only if its id is strictly above the server's max
                // unread id. Equal ids count as already read.
                msgUnreadedYet = (msg.getMsgId() > maxUnreadMessageId ? true : false);
                boolean sentBySelf = false;

                ChatSession session = findChatHandler(msg);
                if (session != null && session.containsMessage(msg)) {
                    sentBySelf = true;
                }

                if (sentBySelf) {
                    Logger.info("received own message with localId: " + msg.getLocalId());
                    continue;
                }

                dispatchMessage(msg);

                if (handleSpecialMessage(msg, msgUnreadedYet)) {
                    continue;
                }
            } else {
                continue;
            }//never repeat

            ChatMessage chat = convertMessage(msg, msgUnreadedYet, changedChats);

            if (chat != null) {
                alllNotifyAlerts.put(chat, msg.getAlert());
                alllNotifyRoutes.put(chat, msg.getRoute());
                alllNotifyChats.add(chat);
            }
        }

        for (ChatMessage needNotifyChat : alllNotifyChats) {
            sendNotification(needNotifyChat, alllNotifyAlerts.get(needNotifyChat),
                    alllNotifyRoutes.get(needNotifyChat));
        }

        // Saved once, after the whole batch, because updateChatInfo is called with triggerEvent
        // false while the batch runs.
        saveChatsToDb(changedChats);
    }

    private void sendNotification(ChatMessage chat, String alert, String route) {
        if (notifyEnabled) {
            Logger.info("ChatManager.sendSystemNotify line 372");

            Bundle bundle = new Bundle();
            // The chat id is narrowed to int, and that value is used both as the notification id
            // and as the request code.
            int chatId = (int) chat.getChatId();
            bundle.putSerializable("chat_info", chat);

            switch (chat.getChatType()) {
            case kSingleChat:
            case kGroupChat:
            case kNotice: {
                try {
                    PendingIntent pendingIntent;
                    if (!TextUtils.isEmpty(route)) {
                        Intent intent = new Intent(context, options.targetClass);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        Bundle bd = new Bundle();
                        bd.putString("route", route);
                        intent.putExtras(bd);
                        intent.putExtra("message_id", chat.getSortIndex());
                        // Every route-based notification uses request code 0. With
                        // FLAG_UPDATE_CURRENT, the newest one's extras replace those of any
                        // earlier pending one. Notifications without a route use the chat id, so
                        // each chat gets its own intent.
                        pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent
                                .FLAG_UPDATE_CURRENT);
                    } else {
                        Intent intent = new Intent(context, options.targetClass);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("ActivityType", 2);
                        intent.putExtra("message_id", chat.getSortIndex());
                        if (bundle != null) {
                            intent.putExtra("Bundle", bundle);
                        }
                        pendingIntent = PendingIntent.getActivity(context, chatId, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                    }

                    NotificationHelper.showNotification(context, options.type, options.title,
                            chatId, alert, pendingIntent, chat.getSummary(context), alert,
                            !chat.isMuted(), true);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                break;
            }
            default:
                Logger.error("unhandled chat type: " + chat.getChatType());
                break;
            }
        }
    }

    /**
     * Dependable pushes and direct broadcasts are consumed here. Returning true skips list
     * handling for them.
     */
    private boolean handleSpecialMessage(ChatMessage2 msg, boolean msgUnreadedYet) {
        boolean handled = true;

        if (msg.getChatType() == ChatType.kDependablePushMessage) {
            ChatOption option = options;
            MessageNotifier
                    .getInstance().onNewMessage(context, option.targetClass, option.type,
                    option.title, this, msg, msgUnreadedYet);
        } else if (msg.getChatType() == ChatType.kDirectBroadcastGroup) {
            if (directListener != null) {
                directListener.onDirectMessage(msg);
            }
        } else {
            handled = false;
        }
        return handled;
    }

    private ChatMessage convertMessage(ChatMessage2 msg, boolean msgUnreadedYet,
                                       HashSet<ChatMessage> changedChats) {
        boolean needNotifyUi = true;
        ChatMessage chat = null;
        if (msg.getChatType() == ChatType.kDirectBroadcastGroup) {
            //广播的不存入数据库，也不显示在列表中
        } else if (msg.getChatType() == ChatType.kClassRoomGroup) {
            //课堂聊天的，不存入数据库，也不显示在列表中
            ChatSession handler = findChatHandler(msg);
            if (null != handler) {
                handler.appendMessage(msg);
                if (msg.getMessageType() == MessageType.kText || msg
                        .getMessageType() == MessageType.kPicture) {
                    EnumHolder event = new EnumHolder(ChatEvent.kReceiveClassRoomChatMessage);
                    event.setValue(msg.getChatId());
                    EventBus.getDefault().post(event);
                }
            }
        } else {
            if (msg.getChatType() == ChatType.kGroupControl) {
                if (msg.getMessageType() ==
                        MessageType.kGroupInfoChanged) {
                    try {
                        JSONObject newGroupInfo = new JSONObject(msg.getContent());
                        GroupManager.getInstance().updateGroup(newGroupInfo);
                    } catch (JSONException exception) {
                        exception.printStackTrace();
                    }
                    // Group info changes only update the group. They never create or touch a chat
                    // entry.
                    return null;
                } else if (msg.getMessageType() ==
                        MessageType.kGroupApplyMessage) {
                    GroupApplyMessageManager.getInstance().requestList();
                } else if (msg.getMessageType() ==
                        MessageType.kGroupRemoveMember) {
                    GroupManager.getInstance().setGroupFlag(msg.getChatId(), false);
                }
            } else if (msg.getChatType() == ChatType.kGroupChat) {
                if (GroupManager.getInstance().getGroup(msg.getChatId()).getDialogId() != msg
                        .getChatId()) {
                    GroupManager.getInstance().requestGroupInfo(msg.getChatId());
                }
                if (!GroupManager.getInstance().getGroup(msg.getChatId()).isMember()) {
                    GroupManager.getInstance().setGroupFlag(msg.getChatId(), true);
                    EventBus.getDefault().post(new EnumHolder(GroupInfo.GroupEvent.Join));
                }
            }

            if (ChatType.isPersonalOrGroup(msg.getChatType())) {
                msg.save(context);
            }

            // notifyUser needs a message that was not sent by this account and is still unread.
            // The unread count also needs the open session, if any, to allow local loading. The
            // notification also needs text and the session to allow remote loading.
            boolean notifyUser = !msg.isSent() && msgUnreadedYet ? true : false;
            needNotifyUi &= notifyUser && msg.hasText();
            boolean countUnread = notifyUser;

            ChatSession handler = findChatHandler(msg);
            if (handler != null) {
                handler.appendMessage(msg);
                countUnread &= handler.canLoadLocal();
                needNotifyUi &= handler.canLoadRemote();
            }
            msg.checkAtMe(notifyUser);

            chat = updateChatInfo(msg, false);

            if (chat != null) {
                if (msgUnreadedYet) {
                    if (chat.getChatId() == 3) {
                        EnumHolder event =
                                new EnumHolder(ChatEvent.kAppointmentMessage);
                        event.setValue(msg.getDisplayText());
                        EventBus.getDefault().post(event);
                    }
                }

                changedChats.add(chat);

                if (countUnread) {
                    chat.incrementUnread();
                }

                // A chat is returned, and so notified, only when needNotifyUi still holds. A chat
                // that changed silently returns null, but it is still in changedChats.
                if (needNotifyUi) {
                    return chat;
                }
            }
        }

        return null;
    }

    /**
     * The total-unread event is posted only when the sum across both lists changes.
     */
    private void updateUnreadCount() {
        int count = 0;

        for (ChatMessage chat : normalChats) {
            count += chat.getUnreadCount();
        }

        for (ChatMessage chat : topChats) {
            count += chat.getUnreadCount();
        }

        if (unreadCount != count) {
            unreadCount = count;
            EventBus.getDefault().post(new EnumHolder(ChatEvent.kTotalUnreadMsgCountUpdate));
        }
    }

    @Override
    public void applyAdditions() {
        dispatchNotify();
    }

    @Override
    public void onGroupChanged() {
        dispatchNotify();
    }

    /**
     * Runs only when the user id differs from the last one seen. The header is replaced in place,
     * at the same index, with the newest apply message. It is removed when no apply messages
     * remain.
     */
    @Override
    public void onUpdated(long userId) {
        if (this.userId != userId) {
            this.userId = userId;

            if (headerChat == null) {
                rebuildList();
            } else {
                ArrayList<GroupApplyMessage> messages =
                        GroupApplyMessageManager.getInstance().getAllMessages();

                if (messages.size() > 0) {
                    GroupApplyMessage latest = messages.get(0);
                    int index = topChats.indexOf(headerChat);
                    headerChat = new GroupNotification(latest);
                    topChats.set(index, headerChat);
                } else {
                    topChats.remove(headerChat);
                    headerChat = null;
                }
                updateUnreadCount();
                dispatchNotify();
            }
        }
    }
}
