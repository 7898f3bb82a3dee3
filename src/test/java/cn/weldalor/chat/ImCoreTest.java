/*
 * Runs the chat core against the app server from Loopback.server(): ChatManager, ChatSession,
 * NoticeManager, GroupManager and ChatMsgDao. signIn registers a guest for each test and keeps its
 * uid and token. A params interceptor adds that token to every request, and the chat manager is
 * initialised with an account environment built as a dynamic proxy. Messages either come from the
 * server through sync(), are fed in directly with onSynced, or are written with ChatMessage2.save.
 * Tests then check list positions, unread counts, SQLite rows and what the server recorded.
 */
package cn.weldalor.chat;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import cn.weldalor.chat.group.GroupApplyMessage;
import cn.weldalor.chat.group.GroupApplyMessageManager;
import cn.weldalor.chat.group.GroupManager;
import cn.weldalor.chat.group.GroupNotification;
import cn.weldalor.group.GroupInfo;
import cn.weldalor.network.NotificationHelper;
import cn.weldalor.notice.NoticeManager;
import cn.weldalor.storage.ChatMsgDao;
import com.obvalia.Loopback;
import com.obvalia.account.AccountEnvironment;
import com.obvalia.account.AccountManager;
import com.obvalia.account.UserAccount;
import com.obvalia.image.UserInfo;
import com.obvalia.network.HttpTask;
import com.obvalia.network.JsonHttpTask;
import com.obvalia.network.NetworkClient;
import com.obvalia.utils.PathManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;

import android.support.v4.util.LongSparseArray;

import appserver.AppServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImCoreTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppServer server;
    private long uid;
    /**
     * The interceptor reads this field on each request, so after session() replaces it, later
     * requests carry the new token.
     */
    private String token;
    private ChatManager chats;

    /** A new account on the app-server stand-in per test, and the chat manager started as the app does. */
    @Before
    public void signIn() throws Exception {
        server = Loopback.server();
        PathManager.getInstance().setContext(app);
        // The dynamic proxy answers getPreferences with a private preferences file named account
        // and getContext with the application. Any other method gets null.
        AccountManager account = AccountManager.getInstance((AccountEnvironment) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[]{AccountEnvironment.class},
                (proxy, method, args) -> method.getName().equals("getPreferences")
                        ? app.getSharedPreferences("account", Context.MODE_PRIVATE)
                        : method.getName().equals("getContext") ? app : null));
        // The app puts the session token into every call (ServerApi.init, WebBridge2.fillDeviceInfo).
        NetworkClient.getInstance(app).setParamsInterceptor(root -> {
            try {
                root.put("token", token);
            } catch (JSONException e) {
                // The lambda cannot throw the checked JSONException, so it is wrapped in an
                // unchecked exception.
                throw new IllegalStateException(e);
            }
        });
        // The guest is registered before chats.init, so the chat manager starts with a signed-in
        // account.
        session("/account/register_guest", new JSONObject());
        ChatManager.ChatOption option = new ChatManager.ChatOption();
        option.targetClass = android.app.Activity.class;
        option.type = android.R.drawable.sym_def_app_icon;
        option.title = "Spelling";
        chats = ChatManager.getInstance();
        chats.init(app, account, option, new NoticeManager.MessageFilter() {
            @Override
            public boolean acceptType(MessageType type) {
                // Of the notice types, only podcast comments pass this filter, while acceptMessage
                // lets every message of that type through.
                return type == MessageType.kPodcastCommentMessage;
            }

            @Override
            public boolean acceptMessage(ChatMessage2 message, JSONObject data) {
                return true;
            }
        });
    }

    @After
    public void signOut() {
        // NetworkClient is a single shared instance, so the interceptor is removed to keep one
        // test's token out of the next.
        NetworkClient.getInstance(app).setParamsInterceptor(null);
    }

    /**
     * Posts the body, waits for the task, then takes mid, token and pw from the response data and
     * stores them as the current account.
     */
    private void session(String path, JSONObject body) throws Exception {
        HttpTask[] done = {null};
        new JsonHttpTask(path, NetworkClient.getInstance(), body, task -> done[0] = task).start();
        Loopback.await(() -> done[0] != null);
        JSONObject data = done[0].response.data;
        uid = data.getLong("mid");
        token = data.getString("token");
        UserAccount.getInstance().updateAccount(false, uid, data.getString("pw"), token);
    }

    private void sync(long upTo) throws InterruptedException {
        chats.startPolling();
        // Polling runs in the background, so the wait lasts until the highest stored message id
        // reaches upTo, usually the id imSend returned.
        Loopback.await(() -> chats.getMaxMessageId() >= upTo);
    }

    private ChatMessage find(long id, ChatType type) {
        return chats.findChat(new ChatKey(id, type));
    }

    /** Where the entry stands in the conversation list, pinned entries first. */
    private int position(ChatMessage chat) {
        // Entries are compared by identity. The method returns -1 when the entry is not in the
        // list.
        for (int i = 0; i < chats.getCount(); i++) {
            if (chats.getChat(i) == chat) {
                return i;
            }
        }
        return -1;
    }

    /**
     * org.json accepts unquoted keys and single-quoted strings, which the test messages below rely
     * on.
     */
    private static ChatMessage2 serverMessage(String json) throws Exception {
        return ChatMessage2.parse(new JSONObject(json));
    }

    private ChatMessage2 fromPeer(long peer, long msgId, long seconds, String text) throws Exception {
        // The text goes into single quotes unescaped, so it must not contain a single quote.
        return serverMessage("{ctype:1,mtype:1,msgid:" + msgId + ",ct:" + seconds + ",content:'" + text
                + "',alert:'" + text + "',peer_info:{id:" + peer + ",name:'Peer" + peer + "'}}");
    }

    /** What others sent comes from the stand-in into SQLite and the list; a reply goes back and its echo is dropped. */
    @Test
    public void syncedMessagesAreStoredAndListedWithUnreadCounts() throws Exception {
        server.imSend(900001, uid, "hi");
        server.imSend(900001, uid, "there");
        long last = server.imSend(900002, uid, "yo");
        sync(last);

        ChatMessage first = find(900001, ChatType.kSingleChat);
        ChatMessage second = find(900002, ChatType.kSingleChat);
        // 900002 received the newest message, so it is listed one place above 900001.
        assertEquals(position(first) - 1, position(second));
        assertEquals("there", first.getContentText(app));
        assertEquals(2, first.getUnreadCount());
        assertEquals(1, second.getUnreadCount());
        // Both messages from 900001 are stored as rows in the single-chat table.
        assertEquals(2, ChatMsgDao.queryPage(app, "single_chat_msg", 900001, 0, 20).getRecords().size());

        ChatSession session = chats.getChatHandler(first);
        // After this send the session holds three messages, two received plus the reply, so index
        // 2 is the reply.
        assertTrue(session.sendTextMessage(new LongSparseArray<>(), "hello", 1));
        // The reply's id becomes larger than the last synced id once the server has accepted it.
        Loopback.await(() -> session.getMessage(2).getMsgId() > last);
        assertEquals("hello", server.imMessages.get(server.imMessages.size() - 1).get("content"));
        // Syncing up to the reply's own id brings its echo back. The counts of 3 show the echo
        // neither adds a message nor raises the unread count.
        sync(session.getMessage(2).getMsgId());
        assertEquals(3, session.getCount());
        assertEquals(3, ChatMsgDao.queryPage(app, "single_chat_msg", 900001, 0, 20).getRecords().size());
        assertEquals(2, first.getUnreadCount());
    }

    /** Pin, mark read, delete; the delete reaches the stand-in, so the chat's history there is empty too. */
    @Test
    public void conversationIsPinnedMarkedReadAndDeleted() throws Exception {
        server.imSend(910001, uid, "a");
        sync(server.imSend(910002, uid, "b"));
        ChatMessage older = find(910001, ChatType.kSingleChat);
        ChatMessage newer = find(910002, ChatType.kSingleChat);
        assertTrue(position(older) > position(newer));

        chats.setTop(older);
        // Pinned entries take the positions below getTopCount.
        assertTrue(position(older) < chats.getTopCount());
        assertTrue(position(older) < position(newer));

        chats.enterChat(older);
        assertEquals(0, older.getUnreadCount());
        chats.applyRemovals();
        assertEquals(0, newer.getUnreadCount());

        // The current call count is kept so the search below looks only at calls made after the
        // delete.
        int calls = server.calls.size();
        chats.deleteChat(older);
        // Deleting drops the entry from the list at once, before the server has seen the request.
        assertNull(chats.findChat(older));
        // The history asked for below must come after the delete has reached the server.
        Loopback.await(() -> server.calls.subList(calls, server.calls.size()).stream().anyMatch(c -> c.contains("/im/del/")));
        assertEquals(0, ChatMsgDao.queryPage(app, "single_chat_msg", 910001, 0, 20).getRecords().size());
        // getChatInfo builds a fresh entry for the same peer. Its session's history load ends when
        // HasMoreCache says there is no more.
        ChatSession reopened = chats.getChatHandler(chats.getChatInfo(new UserInfo(910001)));
        Loopback.await(() -> !HasMoreCache.getInstance().get(910001).isHasMore());
        assertEquals(0, reopened.getCount());
    }

    @Test
    public void noticesAreListedReadAndCounted() throws Exception {
        // The content field holds a JSON string of its own, with the text inside a content key.
        ChatMessage2 push = serverMessage("{ctype:10001,mtype:10002,msgid:30,ct:3000,"
                + "content:'{\"content\":\"nice spelling\"}',peer_info:{id:701,name:'Ann'}}");
        chats.onSynced(30, Arrays.asList(push), 0);

        NoticeManager notices = NoticeManager.getInstance();
        assertEquals(1, notices.getMessages().size());
        assertEquals(1, notices.getUnreadCount());
        // The notice entry's id is the negated mtype: mtype 10002 gives -10002.
        ChatMessage entry = find(-10002, ChatType.kNotice);
        assertEquals(1, entry.getUnreadCount());
        // The entry's text joins the sender's name and the inner content with a colon.
        assertEquals("Ann:nice spelling", entry.getContentText(app));

        chats.enterChat(entry);
        assertEquals(0, notices.getUnreadCount());
        assertEquals(0, entry.getUnreadCount());
    }

    /**
     * A non-member gets the group's profile (members answers error 2); its owner gets and
     * caches the members, the join requests (the list's header) and the own profile.
     */
    @Test
    public void groupMembersAndJoinRequestAreCached() throws Exception {
        GroupManager groups = GroupManager.getInstance();
        // As a guest, with no callback; the group's profile still arrives, but membership is
        // false.
        groups.requestMembers(801, null);
        Loopback.await(() -> "Spellers".equals(groups.getGroup(801).getGroupName()));
        assertFalse(groups.getGroup(801).isMember());

        // Signs in as the seed user, and the uid and token switch to that account.
        session("/account/login", new JSONObject("{area:'86',phone:'13800000000',pw:'e10adc3949ba59abbe56e057f20f883e'}"));
        boolean[] loaded = {false};
        groups.requestMembers(801, () -> loaded[0] = true);
        GroupApplyMessageManager.getInstance().requestList();
        // Waits for the members callback and for the first list entry to be the join-request
        // header.
        Loopback.await(() -> loaded[0] && chats.getCount() > 0 && chats.getChat(0) instanceof GroupNotification);
        // Runs main-looper work posted with delays of up to five seconds.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);

        assertTrue(groups.getGroup(801).isMember());
        // A GroupInfo built from nothing but dialogid 801 still sees two members, so they come
        // from the cache keyed by group id.
        assertEquals(2, new GroupInfo().fromFullJson(new JSONObject("{info:{dialogid:801}}")).getMembers().size());
        ArrayList<GroupApplyMessage> asks = GroupApplyMessageManager.getInstance().getAllMessages();
        assertEquals("Kid", asks.get(0).getUser().getName());
        assertEquals(uid, MemberInfoManager.getInstance().getSelfMember().getId());
        // The own profile arrives asynchronously.
        Loopback.await(() -> "Lily".equals(MemberInfoManager.getInstance().getMember(uid).getName()));
    }

    @Test
    public void notificationsKeepForceAlertAndRingOnlyForUnmutedChats() throws Exception {
        UserInfo peer = new UserInfo(901, "Bo", "", "", 1);
        // The peer is registered first, so the notification has a known sender.
        MemberInfoManager.getInstance().addMember(peer);
        chats.onSynced(40, Arrays.asList(fromPeer(901, 40, 4000, "ring")), 0);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under the peer's id, 901.
        Notification shown = shadowOf(manager).getNotification(901);
        assertNotNull(shown);
        assertTrue((shown.defaults & Notification.DEFAULT_SOUND) != 0);

        // Calls the helper directly with both trailing flags true; the notification it posts under
        // 902 must still have sound.
        NotificationHelper.showNotification(app, android.R.drawable.sym_def_app_icon, "t", 902, "x",
                null, "t", "x", true, true);
        assertTrue((shadowOf(manager).getNotification(902).defaults & Notification.DEFAULT_SOUND) != 0);
    }

    @Test
    public void pagesWithTiedTimesReturnEachRowOnce() throws Exception {
        for (int i = 0; i < 5; i++) {
            // Integer division gives times 5000, 5001, 5001, 5002, 5002 for i = 0 to 4, so equal
            // times fall on both sides of a two-row page boundary.
            ChatMessage2 msg = fromPeer(1001, 50 + i, 5000 + (i + 1) / 2, "m" + i);
            msg.save(app);
        }
        assertEquals(5, pageThrough(1001));
    }

    /** A history page whose rows all share one time is read whole, so paging ends with each row once. */
    @Test
    public void pagesOfOneTimeEndWithEachRowOnce() throws Exception {
        for (int i = 0; i < 5; i++) {
            // All five rows share the time 6000.
            fromPeer(1002, 60 + i, 6000, "t" + i).save(app);
        }
        assertEquals(5, pageThrough(1002));
    }

    /** Pages through a single chat's history two rows at a time; no row comes back twice. */
    private int pageThrough(long chatId) {
        // The first page uses a cursor of 0, and each later page uses the last page's getLastTime.
        // The ten-round cap ends a paging that never reports its end, and the assertion catches
        // any row seen twice.
        ArrayList<Long> seen = new ArrayList<>();
        long before = 0;
        boolean more = true;
        for (int round = 0; more && round < 10; round++) {
            ChatMsgDao.MessagePage page = ChatMsgDao.queryPage(app, "single_chat_msg", chatId, before, 2);
            for (ChatMsgDao.MessageRecord record : page.getRecords()) {
                assertFalse(seen.contains(record.id));
                seen.add(record.id);
            }
            more = page.hasMore();
            before = page.getLastTime();
        }
        return seen.size();
    }

    /** Resending a message that still waits its turn to be sent leaves it sent to the server once. */
    @Test
    public void resendOfQueuedMessageSendsItOnce() throws Exception {
        // The conversation must exist locally before a session can send into it.
        sync(server.imSend(920001, uid, "hi"));
        ChatSession session = chats.getChatHandler(find(920001, ChatType.kSingleChat));
        session.sendTextMessage(new LongSparseArray<>(), "one", 1);
        session.sendTextMessage(new LongSparseArray<>(), "two", 1);
        // The resend targets the message "two" while it may still be queued behind "one".
        session.resendMessage(session.getMessage(session.getCount() - 1));
        session.sendTextMessage(new LongSparseArray<>(), "three", 1);
        ChatMessage2 last = session.getMessage(session.getCount() - 1);
        // The wait ends once "three" has a server id.
        Loopback.await(() -> last.getMsgId() > 0);
        assertEquals(1, server.imMessages.stream().filter(m -> "two".equals(m.get("content"))).count());
        // Three messages come from this uid: one, two and three.
        assertEquals(3, server.imMessages.stream().filter(m -> Long.valueOf(uid).equals(m.get("uid"))).count());
    }
}
