package cn.weldalor.push;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import cn.weldalor.chat.ChatManager;
import cn.weldalor.chat.ChatMessage;
import cn.weldalor.chat.ChatType;
import cn.weldalor.push.a.PushManager;
import com.alvevel.spelling.activity.main.MainActivity;
import com.alvevel.spelling.app.AppServices;
import com.obvalia.Loopback;
import com.obvalia.account.UserAccount;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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
    private String clientId;

    /**
     * The app's init has started the push client and its receiver; the splash's sign-in registers a
     * guest, and the client id the connection gets is saved (PushReceiver, PushBinder).
     */
    @Before
    public void signIn() throws Exception {
        server = Loopback.server();
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, new IntentFilter(PushManager.getPushAction()));
        boolean[] signedIn = {false};
        AppServices.getAccountManager().refreshLogin((success, message) -> signedIn[0] = success);
        SharedPreferences prefs = AppServices.getSharedPreferences();
        Loopback.await(() -> signedIn[0] && prefs.getString("PushBinder.ClientID", null) != null);
        clientId = prefs.getString("PushBinder.ClientID", null);
    }

    @After
    public void stopRecording() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    private Intent await(String action) throws InterruptedException {
        Loopback.await(() -> broadcasts.stream().anyMatch(i -> action.equals(i.getAction())));
        return broadcasts.stream().filter(i -> action.equals(i.getAction())).findFirst().get();
    }

    /** The push client the app's init started connects, gets its client id in the SYNACK, and the id is bound to the account. */
    @Test
    public void connectReceiveClientIdAndBindIt() throws Exception {
        assertTrue(server.push.clientIds().contains(clientId));
        String syn = "SYN \\w+ " + app.getPackageName() + " \\S+ android";
        assertTrue(server.push.received.toString(), server.push.received.stream().anyMatch(line -> line.matches(syn)));
        Loopback.await(() -> Long.valueOf(UserAccount.getInstance().getUserId()).equals(server.pushBindings.get(clientId)));
    }

    /** The heartbeat tick reaches checkHeartbeat: a HEART goes out, and the server's answer is broadcast. */
    @Test
    public void heartbeatTickSendsHeartAndAnswerIsBroadcast() throws Exception {
        // The connection's own tick is on the main looper, which each test starts afresh: the tick
        // is sent here as the connection sends it, once more than 0.6 of the interval has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, new IntentFilter(PushManager.getHeartbeatAction()));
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
     * A chat message waits on the server and the push server tells the client; the push is
     * acknowledged, the app's PushReceiver has the chat list sync it in, and its notification opens the app when tapped.
     */
    @Test
    public void pushedMessageIsSyncedIntoTheListAndItsNotificationOpensTheTarget() throws Exception {
        long uid = UserAccount.getInstance().getUserId();
        ChatManager chats = AppServices.getChatManager();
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
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(chat.getSortIndex(), opened.getLongExtra("message_id", 0));
    }
}
