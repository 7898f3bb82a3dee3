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
import com.obvalia.account.AccountEnvironment;
import com.obvalia.account.AccountManager;
import com.obvalia.account.UserAccount;
import com.obvalia.image.UserInfo;
import com.obvalia.network.NetworkClient;
import com.obvalia.utils.PathManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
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
    private static long nextUid = 7000;
    private final Application app = RuntimeEnvironment.getApplication();
    private long uid;
    private ChatManager chats;

    /** A signed-in account of its own per test, and the chat manager started as the app does. */
    @Before
    public void signIn() {
        PathManager.getInstance().setContext(app);
        // No app server runs in these tests: requests go to a closed loopback port and fail.
        NetworkClient.getInstance(app).setBaseUrl("http://127.0.0.1:9/klian");
        AccountManager account = AccountManager.getInstance((AccountEnvironment) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[]{AccountEnvironment.class},
                (proxy, method, args) -> method.getName().equals("getPreferences")
                        ? app.getSharedPreferences("account", Context.MODE_PRIVATE)
                        : method.getName().equals("getContext") ? app : null));
        uid = nextUid++;
        UserAccount.getInstance().updateAccount(false, uid, "pw", "token");
        ChatManager.ChatOption option = new ChatManager.ChatOption();
        option.targetClass = android.app.Activity.class;
        option.type = android.R.drawable.sym_def_app_icon;
        option.title = "Spelling";
        chats = ChatManager.getInstance();
        chats.init(app, account, option, new NoticeManager.MessageFilter() {
            @Override
            public boolean acceptType(MessageType type) {
                return type == MessageType.kPodcastCommentMessage;
            }

            @Override
            public boolean acceptMessage(ChatMessage2 message, JSONObject data) {
                return true;
            }
        });
    }

    private ChatMessage find(long id, ChatType type) {
        return chats.findChat(new ChatKey(id, type));
    }

    /** Where the entry stands in the conversation list, pinned entries first. */
    private int position(ChatMessage chat) {
        for (int i = 0; i < chats.getCount(); i++) {
            if (chats.getChat(i) == chat) {
                return i;
            }
        }
        return -1;
    }

    private static ChatMessage2 serverMessage(String json) throws Exception {
        return ChatMessage2.parse(new JSONObject(json));
    }

    private ChatMessage2 fromPeer(long peer, long msgId, long seconds, String text) throws Exception {
        return serverMessage("{ctype:1,mtype:1,msgid:" + msgId + ",ct:" + seconds + ",content:'" + text
                + "',alert:'" + text + "',peer_info:{id:" + peer + ",name:'Peer" + peer + "'}}");
    }

    @Test
    public void syncedMessagesAreStoredAndListedWithUnreadCounts() throws Exception {
        chats.onSynced(12, Arrays.asList(fromPeer(501, 10, 1000, "hi"), fromPeer(501, 11, 1001, "there"),
                fromPeer(502, 12, 1002, "yo")), 10);

        ChatMessage first = find(501, ChatType.kSingleChat);
        ChatMessage second = find(502, ChatType.kSingleChat);
        assertEquals(position(first) - 1, position(second));
        assertEquals("there", first.getContentText(app));
        assertEquals(1, first.getUnreadCount()); // id 10 is not above the read mark
        assertEquals(1, second.getUnreadCount());
        assertEquals(2, ChatMsgDao.queryPage(app, "single_chat_msg", 501, 0, 20).getRecords().size());
        assertEquals(12, chats.getMaxMessageId());

        chats.onSynced(12, Arrays.asList(fromPeer(501, 11, 1001, "there")), 0);  // a repeat
        assertEquals(1, first.getUnreadCount());
    }

    @Test
    public void conversationIsPinnedMarkedReadAndDeleted() throws Exception {
        chats.onSynced(21, Arrays.asList(fromPeer(601, 20, 2000, "a"), fromPeer(602, 21, 2001, "b")), 0);
        ChatMessage older = find(601, ChatType.kSingleChat);
        ChatMessage newer = find(602, ChatType.kSingleChat);
        assertTrue(position(older) > position(newer));

        chats.setTop(older);
        assertTrue(position(older) < chats.getTopCount());
        assertTrue(position(older) < position(newer));

        chats.enterChat(older);
        assertEquals(0, older.getUnreadCount());
        chats.applyRemovals();
        assertEquals(0, newer.getUnreadCount());

        chats.deleteChat(older);
        assertNull(chats.findChat(older));
        assertEquals(0, ChatMsgDao.queryPage(app, "single_chat_msg", 601, 0, 20).getRecords().size());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void noticesAreListedReadAndCounted() throws Exception {
        ChatMessage2 push = serverMessage("{ctype:10001,mtype:10002,msgid:30,ct:3000,"
                + "content:'{\"content\":\"nice spelling\"}',peer_info:{id:701,name:'Ann'}}");
        chats.onSynced(30, Arrays.asList(push), 0);

        NoticeManager notices = NoticeManager.getInstance();
        assertEquals(1, notices.getMessages().size());
        assertEquals(1, notices.getUnreadCount());
        ChatMessage entry = find(-10002, ChatType.kNotice);
        assertEquals(1, entry.getUnreadCount());
        assertEquals("Ann:nice spelling", entry.getContentText(app));

        chats.enterChat(entry);
        assertEquals(0, notices.getUnreadCount());
        assertEquals(0, entry.getUnreadCount());
    }

    @Test
    public void groupMembersAndJoinRequestAreCached() throws Exception {
        GroupManager groups = GroupManager.getInstance();
        groups.updateGroup(new JSONObject("{dialogid:801,uid:" + uid + ",name:'Spellers'}"));
        groups.setGroupFlag(801, true);
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        new GroupInfo().fromFullJson(new JSONObject("{info:{dialogid:801},members:[{id:1,name:'A'},{id:2,name:'B'}]}"))
                .saveMembers();
        GroupApplyMessageManager.getInstance().addMessage(new GroupApplyMessage().fromJson(new JSONObject(
                "{askid:5,ut:4000,group:{dialogid:801,name:'Spellers'},user:{id:9,name:'Kid'}}")));
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);

        assertEquals("Spellers", groups.getGroup(801).getGroupName());
        assertTrue(groups.getGroup(801).isMember());
        assertEquals(2, new GroupInfo().fromFullJson(new JSONObject("{info:{dialogid:801}}")).getMembers().size());
        ArrayList<GroupApplyMessage> asks = GroupApplyMessageManager.getInstance().getAllMessages();
        assertEquals(9, asks.get(0).getUser().getId());

        chats.onUpdated(4000);
        assertTrue(chats.getChat(0) instanceof GroupNotification);
        assertEquals(uid, MemberInfoManager.getInstance().getSelfMember().getId());
    }

    @Test
    public void notificationsKeepForceAlertAndRingOnlyForUnmutedChats() throws Exception {
        UserInfo peer = new UserInfo(901, "Bo", "", "", 1);
        MemberInfoManager.getInstance().addMember(peer);
        chats.onSynced(40, Arrays.asList(fromPeer(901, 40, 4000, "ring")), 0);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(901);
        assertNotNull(shown);
        assertTrue((shown.defaults & Notification.DEFAULT_SOUND) != 0);

        NotificationHelper.showNotification(app, android.R.drawable.sym_def_app_icon, "t", 902, "x",
                null, "t", "x", true, true);
        assertTrue((shadowOf(manager).getNotification(902).defaults & Notification.DEFAULT_SOUND) != 0);
    }

    @Test
    public void pagesWithTiedTimesReturnEachRowOnce() throws Exception {
        for (int i = 0; i < 5; i++) {
            ChatMessage2 msg = fromPeer(1001, 50 + i, 5000 + (i + 1) / 2, "m" + i);
            msg.save(app);
        }
        ArrayList<Long> seen = new ArrayList<>();
        long before = 0;
        boolean more = true;
        for (int round = 0; more && round < 10; round++) {
            ChatMsgDao.MessagePage page = ChatMsgDao.queryPage(app, "single_chat_msg", 1001, before, 2);
            for (ChatMsgDao.MessageRecord record : page.getRecords()) {
                assertFalse(seen.contains(record.id));
                seen.add(record.id);
            }
            more = page.hasMore();
            before = page.getLastTime();
        }
        assertEquals(5, seen.size());
    }
}
