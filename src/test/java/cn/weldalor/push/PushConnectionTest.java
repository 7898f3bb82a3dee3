package cn.weldalor.push;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import cn.weldalor.chat.ChatManager;
import cn.weldalor.chat.ChatMessage;
import cn.weldalor.chat.ChatMessage2;
import cn.weldalor.chat.ChatType;
import cn.weldalor.chat.MessageType;
import cn.weldalor.notice.NoticeManager;
import cn.weldalor.push.a.PushManager;
import com.obvalia.Loopback;
import com.obvalia.account.AccountManager;
import com.obvalia.account.DefaultAccountEnvironment;
import com.obvalia.account.UserAccount;
import com.obvalia.network.HttpTask;
import com.obvalia.log.LogReporter2;
import com.obvalia.network.DomainManager;
import com.obvalia.network.JsonHttpTask;
import com.obvalia.network.NetworkClient;
import com.obvalia.utils.PathManager;
import com.obvalia.utils.RuntimeMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import appserver.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushConnectionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private AppServer server;
    private ChatManager chats;
    private static String clientId;

    /** A new guest on the app server, dispatch done, the chat list and the push client started as the app's init does. */
    @Before
    public void startPush() throws Exception {
        server = Loopback.server();
        PathManager.getInstance().setContext(app);
        AccountManager account = AccountManager.getInstance(new DefaultAccountEnvironment());
        HttpTask[] guest = {null};
        new JsonHttpTask("/account/register_guest", NetworkClient.getInstance(), new JSONObject(), task -> guest[0] = task).start();
        Loopback.await(() -> guest[0] != null);
        JSONObject session = guest[0].response.data;
        UserAccount.getInstance().updateAccount(false, session.getLong("mid"), session.getString("pw"), session.getString("token"));
        // The app puts the session token into every call (ServerApi.init).
        NetworkClient.getInstance(app).setParamsInterceptor(root -> {
            try {
                root.put("token", UserAccount.getInstance().getName());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
        RuntimeMode.currentRecord = account;
        LogReporter2.init(app, "https://stats.host.example/klian");
        ChatManager.ChatOption option = new ChatManager.ChatOption();
        option.targetClass = Activity.class;
        option.type = android.R.drawable.sym_def_app_icon;
        option.title = "Spelling";
        chats = ChatManager.getInstance();
        chats.init(app, account, option, new NoticeManager.MessageFilter() {
            @Override
            public boolean acceptType(MessageType type) {
                return false;
            }

            @Override
            public boolean acceptMessage(ChatMessage2 message, JSONObject data) {
                return false;
            }
        });
        DomainManager.init(app, new String[]{"api.host.example"}, DomainManager.productionHosts, true);
        Loopback.await(() -> DomainManager.getCurrentEndpoint() != null);

        PushManager.init(app, app.getPackageName(), "1.2.0", "https://api.host.example/klian/route/route",
                "https://api.host.example/klian/route/installid");
        IntentFilter filter = new IntentFilter(PushManager.getClientIdAction());
        filter.addAction(PushManager.getHeartbeatAction());
        filter.addAction(PushManager.getPushAction());
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        PushManager.enabled = true;
        PushManager.start();
        // The push client lives as long as the process: the first test sees its client id arrive.
        if (clientId == null) {
            clientId = await(PushManager.getClientIdAction()).getStringExtra("client_id");
        }
    }

    @After
    public void stopRecording() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        NetworkClient.getInstance(app).setParamsInterceptor(null);
    }

    private Intent await(String action) throws InterruptedException {
        Loopback.await(() -> broadcasts.stream().anyMatch(i -> action.equals(i.getAction())));
        return broadcasts.stream().filter(i -> action.equals(i.getAction())).findFirst().get();
    }

    /** J58: the client connects, gets its client id in the SYNACK (broadcast), and the id is bound to the account. */
    @Test
    public void connectReceiveClientIdAndBindIt() throws Exception {
        assertEquals(Collections.singleton(clientId), server.push.clientIds());
        assertTrue(server.push.received.get(0), server.push.received.get(0).matches("SYN \\w+ " + app.getPackageName() + " 1.2.0 android"));

        // What the app's PushBinder does with the id (com.alvevel is not in the build yet).
        JSONObject bind = new JSONObject().put("token", UserAccount.getInstance().getName()).put("clientid", clientId);
        boolean[] bound = {false};
        new JsonHttpTask("/push/bind", NetworkClient.getInstance(), bind, task -> bound[0] = task.response.success).start();
        Loopback.await(() -> bound[0]);
        assertEquals(Long.valueOf(UserAccount.getInstance().getUserId()), server.pushBindings.get(clientId));
    }

    /** The heartbeat tick reaches checkHeartbeat: a HEART goes out, and the server's answer is broadcast. */
    @Test
    public void heartbeatTickSendsHeartAndAnswerIsBroadcast() throws Exception {
        // The connection's own tick is on the main looper, which each test starts afresh: the tick
        // is sent here as the connection sends it, once more than 0.6 of the interval has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("cn.xc_common.push.heartbeat"));
        await(PushManager.getHeartbeatAction());
        assertTrue(server.push.received.contains("HEART"));
    }

    /** A business message is acknowledged by its msgid and broadcast once with its data and type. */
    @Test
    public void businessMessageIsAcknowledgedAndBroadcast() throws Exception {
        long msgId = server.push.deliver(clientId, 3, "{\"type\":\"im\"}".getBytes("UTF-8"));
        Intent push = await(PushManager.getPushAction());
        assertEquals(msgId, push.getLongExtra("msg_id", 0));
        assertEquals(3, push.getIntExtra("dt", 0));
        assertEquals("{\"type\":\"im\"}", new String(push.getByteArrayExtra("data"), "UTF-8"));
        Loopback.await(() -> server.push.acks.contains(msgId));
    }

    /**
     * J59 and J60: a chat message waits on the server and the push server tells the client; the push is
     * acknowledged, the chat list syncs it in, and its notification opens the app's target when tapped.
     */
    @Test
    public void pushedMessageIsSyncedIntoTheListAndItsNotificationOpensTheTarget() throws Exception {
        long uid = UserAccount.getInstance().getUserId();
        // What the app's PushReceiver does with a push (com.alvevel is not in the build yet).
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                chats.startPolling();
            }
        }, new IntentFilter(PushManager.getPushAction()));
        long messageId = server.imSend(910005, uid, "ready to spell?");
        long pushId = server.push.deliver(clientId, 1, "{}".getBytes("UTF-8"));
        Loopback.await(() -> chats.getMaxMessageId() >= messageId);
        assertTrue(server.push.acks.contains(pushId));
        ChatMessage chat = null;
        for (int i = 0; i < chats.getCount(); i++) {
            if (chats.getChat(i).getChatId() == 910005 && chats.getChat(i).getChatType() == ChatType.kSingleChat) chat = chats.getChat(i);
        }
        assertEquals("ready to spell?", chat.getContentText(app));
        assertEquals(1, chat.getUnreadCount());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(910005);
        shown.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Activity.class.getName(), opened.getComponent().getClassName());
        assertEquals(chat.getSortIndex(), opened.getLongExtra("message_id", 0));
    }
}
