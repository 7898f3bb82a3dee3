/*
 * Drives the chat screens and shell red packets against the loopback app server while the account
 * Loopback signs in. Before each test, a @Before step starts the server, signs in and polls the
 * chat manager until the seed's one-to-one and group chats are listed. Each test then opens
 * activities through Robolectric and acts on them through views found by their text. Results are
 * checked on the chat manager's state or on what the server recorded: sent messages in imMessages,
 * reports in imReports and balances in user(). The helpers at the end find chats, rows and text
 * views, tap views and advance the main looper a few frames, because lists lay out only after
 * looper time passes.
 */
package com.alvevel.spelling.im;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.weldalor.chat.ChatManager;
import cn.weldalor.chat.ChatMessage;
import cn.weldalor.chat.ChatMessage2;
import cn.weldalor.chat.ChatSession;

import com.alvevel.spelling.R;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.im.message.MessageListActivity;
import com.alvevel.spelling.im.message.SearchMessageActivity;
import com.alvevel.spelling.im.message.chat.AtMemberListActivity;
import com.alvevel.spelling.im.message.chat.ChatActivity;
import com.alvevel.spelling.im.message.chat.ChatMessageAdapter;
import com.alvevel.spelling.im.message.chat.ChatMessageList;
import com.alvevel.spelling.im.message.chat.ChatState;
import com.alvevel.spelling.im.report.ui.ReportActivity;
import com.alvevel.spelling.im.shellpager.ShellHongbaoApi;
import com.alvevel.spelling.im.shellpager.model.ShellPaper;
import com.alvevel.spelling.im.shellpager.model.ShellPaperVip;
import com.alvevel.spelling.im.shellpager.ui.SendShellPaperActivity;
import com.alvevel.spelling.im.shellpager.ui.ShellPaperDetailActivity;
import com.alvevel.spelling.im.shellpager.ui.ShellPaperReceivableDlg;
import com.alvevel.spelling.setting.view.SettingsActivity;
import com.obvalia.Loopback;
import com.obvalia.image.UserInfo;
import com.obvalia.route.Router;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import appserver.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat screens and shell red packets as the signed-in seed child (Lily, 1000000) uses them. */
@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest {
    /**
     * User ids of the signed-in child and of the peer whose chat is titled "Tom", and the group's
     * id; they must match the server's seed data for the sent and received fields to compare
     * equal.
     */
    private static final long LILY = 1000000, TOM = 900001, GROUP = 801;
    private AppServer server;
    private ChatManager chats;

    /** The child signs in through the account service; the chat manager syncs the seed's chats. */
    @Before
    public void signIn() throws Exception {
        server = AppServer.start();
        // Start-up requests are allowed to finish before signing in, so they do not race the
        // sign-in.
        Loopback.settle();
        Loopback.signIn("13800000000");
        chats = AppServices.getChatManager();
        chats.startPolling();
        // Setup waits until both seed chats, found by their summaries, are in the manager.
        Loopback.await(() -> chat("Tom") != null && chat("Spellers") != null);
    }

    /** Rows with unread counts; long press pins; pull marks all read (the join-request row too); search filters by word prefix. */
    @Test
    public void chatListPinsMarksReadAndSearches() throws Exception {
        // A new message from user 900002 adds the chat titled "Kid", and the next poll brings it
        // in unread.
        server.imSend(900002, LILY, "Kid again");
        chats.startPolling();
        // The join requests to the child's group, as a group-apply message has them fetched.
        cn.weldalor.chat.group.GroupApplyMessageManager.getInstance().requestList();
        // The group-apply row must be the first chat, with "Kid" unread, before the list screen is
        // built.
        Loopback.await(() -> chat("Kid").getUnreadCount() > 0 && chats.getChat(0).getChatType() == cn.weldalor.chat.ChatType.kGroupApply);
        MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        frames();
        View root = list.getWindow().getDecorView();
        // The unread badge on the "Kid" row shows a number above zero.
        assertTrue(Integer.parseInt(((TextView) row(root, "Kid").findViewById(R.id.vUnreadCount)).getText().toString()) > 0);

        longClick(row(root, "Kid"));
        click(text(root, "Pin"));
        assertTrue(chat("Kid").isTop());
        boolean pinned = false;
        // Pinned chats occupy the first getTopCount positions, so "Kid" must be one of them.
        for (int i = 0; i < chats.getTopCount(); i++) pinned |= chats.getChat(i) == chat("Kid");
        assertTrue(pinned);

        // Pulling down asks to mark everything read, and the confirm button of the dialog it shows
        // carries that out.
        list.onPullDownToRefresh(null);
        click(root.findViewById(cn.cydevex.res.AppResources.IdRes.bnConfirm));
        // Every row, the join-request row included, ends up with no unread messages.
        for (int i = 0; i < chats.getCount(); i++) assertEquals(0, chats.getChat(i).getUnreadCount());

        SearchMessageActivity search = Robolectric.buildActivity(SearchMessageActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.edtInput)).setText("sp");
        ListView found = search.findViewById(R.id.qvMemberInfo);
        assertEquals(1, found.getAdapter().getCount());
        assertNotNull(text(found, "Spellers"));
    }

    /** A chat opens with its messages; a draft left on leaving is on the row and back in the input on return. */
    @Test
    public void chatKeepsDraft() throws Exception {
        ActivityController<ChatActivity> chat = openChat(chat("Tom"));
        // The list is scrolled to the top so the earliest message, "Hello Lily", is laid out and
        // can be found by its text.
        top(chat.get());
        assertNotNull(text(chat.get().getWindow().getDecorView(), "Hello Lily"));
        ((EditText) chat.get().findViewById(R.id.tietInput)).setText("see you");
        // Destroying the chat stores the unsent input as the chat's draft.
        chat.pause().stop().destroy();
        assertEquals("see you", chat("Tom").getDraft());

        // Reopening the same chat puts the draft back into the input.
        ChatActivity again = openChat(chat("Tom")).get();
        assertEquals("see you", ((EditText) again.findViewById(R.id.tietInput)).getText().toString());
    }

    /** Typing @ in a group opens the member picker for that group; the picked member is sent as mentioned. */
    @Test
    public void groupTextWithMentionReachesServer() throws Exception {
        ChatActivity chat = openChat(chat("Spellers")).get();
        EditText input = chat.findViewById(R.id.tietInput);
        // Typing "@" in a group chat starts the member picker for a result, with the group's id as
        // an extra.
        input.setText("@");
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(GROUP, pick.getLongExtra("group_id", 0));
        AtMemberListActivity members = Robolectric.buildActivity(AtMemberListActivity.class, pick).setup().get();
        ListView list = members.findViewById(R.id.qvMemberInfo);
        View tom = row(list, "Tom");
        // A real item click with the row's position makes the picker set its result and finish.
        list.performItemClick(tom, list.getPositionForView(tom), 0);
        // The picker's result is handed back to the chat by hand, since Robolectric does not
        // return it on its own.
        shadowOf(chat).receiveResult(pick, shadowOf(members).getResultCode(), shadowOf(members).getResultIntent());
        // The mention is inserted as "@Tom" followed by U+2005, a four-per-em space, ending the
        // mention.
        assertEquals("@Tom\u2005", input.getText().toString());

        input.append("hi");
        click(chat.findViewById(R.id.bnSend));
        Loopback.await(() -> last().get("content").equals("@Tom\u2005hi"));
        assertEquals(GROUP, last().get("dialogid"));
        // The sent message's "at" field must include Tom's id, so the server knows who was
        // mentioned.
        assertTrue(String.valueOf(last().get("at")), String.valueOf(last().get("at")).contains(String.valueOf(TOM)));
    }

    /** Holding the record button records (the microphone stand-in writes the file); the voice is uploaded and sent. */
    @Test
    public void heldRecordButtonSendsVoice() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        ChatActivity chat = openChat(chat("Kid")).get();
        View record = chat.findViewById(R.id.btnRecord);
        // Both touch events share this down time, and the up event comes 1200 ms later, matching
        // the real sleep between them.
        long down = android.os.SystemClock.uptimeMillis();
        // The record button must consume the down touch, or it would never receive the up touch
        // that ends the recording.
        assertTrue(record.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0)));
        Thread.sleep(1200);
        record.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 1200, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        // The uploaded voice is sent with mtype 3 to user 900002, and its content holds the .amr
        // recording's name.
        Loopback.await(() -> Long.valueOf(3).equals(last().get("mtype")));
        assertEquals(900002L, last().get("to"));
        assertTrue(String.valueOf(last().get("content")), String.valueOf(last().get("content")).contains(".amr"));
    }

    /** A picture picked in the app's picker is uploaded and sent. */
    @Test
    public void pickedPictureIsSent() throws Exception {
        java.io.File picture = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "cat.png");
        // A 4 by 4 bitmap saved as PNG gives the gallery a real picture file to list.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picture is registered through Start.Gallery's private static add method, so the
        // picker's gallery lists it.
        java.lang.reflect.Method add = com.alvevel.spelling.start.Start.Gallery.class.getDeclaredMethod("add", java.io.File.class);
        add.setAccessible(true);
        add.invoke(null, picture);
        // The storage and media permissions are granted, so the picker can read the gallery.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_MEDIA_IMAGES);
        ChatActivity chat = openChat(chat("Kid")).get();
        click(chat.findViewById(R.id.tvPhoto));
        Activity picker = Robolectric.buildActivity(com.alvevel.spelling.ui.picture.SelectLocalPicturesActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup().get();
        android.widget.GridView grid = picker.findViewById(R.id.viewPictures);
        // The take-photo and white board cells show before the gallery's pictures load; the picture is the last cell.
        Loopback.await(() -> { frames(); return grid.getChildCount() > 0 && grid.getAdapter().getItemViewType(grid.getLastVisiblePosition()) == 0; });
        // A tap on the last cell selects the picture, and the confirm button then returns it to
        // the chat, which uploads it and sends it with mtype 2.
        click(grid.getChildAt(grid.getChildCount() - 1));
        click(picker.findViewById(R.id.textConform));
        Loopback.await(() -> Long.valueOf(2).equals(last().get("mtype")));
        assertEquals(900002L, last().get("to"));
    }

    /** A message's menu copies it, reports it with a listed reason, deletes another; a failed send is resent. */
    @Test
    public void messageMenuCopiesReportsDeletesAndResends() throws Exception {
        ChatActivity chat = openChat(chat("Tom")).get();
        View root = chat.getWindow().getDecorView();
        top(chat);
        // A long press on the message opens its menu; Copy must put the message's text on the
        // clipboard.
        longClick(text(root, "Hello Lily"));
        click(text(root, "Copy"));
        ClipboardManager clip = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hello Lily", clip.getPrimaryClip().getItemAt(0).getText().toString());

        longClick(text(root, "Hello Lily"));
        click(text(root, "Report"));
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        // The reasons list is the refreshable view inside the QueryListView; more than three
        // reasons must load before picking.
        ListView reasons = (ListView) ((cn.cydevex.ui.widget.queryview.QueryListView) report.findViewById(R.id.lvReport)).getRefreshableView();
        Loopback.await(() -> reasons.getAdapter().getCount() > 3);
        View spam = null;
        // Each reason row is built through the adapter and searched for the "Spam" text, stopping
        // at the first match.
        for (int i = 0; i < reasons.getAdapter().getCount() && spam == null; i++) {
            spam = text(reasons.getAdapter().getView(i, null, reasons), "Spam");
        }
        click(spam);
        click(report.findViewById(R.id.tvReport));
        Loopback.await(report::isFinishing);
        // The server's latest report must be of type 2 and point, through msgid, to the "Hello
        // Lily" message.
        Map<String, Object> filed = server.imReports.get(server.imReports.size() - 1);
        assertEquals(2L, filed.get("type"));
        assertEquals("Hello Lily", message((Long) filed.get("msgid")).get("content"));

        longClick(text(root, "Are you there?"));
        click(text(root, "Delete"));
        // The deleted message disappears from the screen once the list is laid out again.
        Loopback.await(() -> text(root, "Are you there?") == null);

        // While the send path fails, the new message must end in the kSendFail status; the flag is
        // cleared in finally so the resend below can succeed.
        server.setPathFailing("/im/sinchat", true);
        try {
            ((EditText) chat.findViewById(R.id.tietInput)).setText("first try");
            click(chat.findViewById(R.id.bnSend));
            ChatSession session = chats.findChatHandler(chat("Tom"));
            Loopback.await(() -> session.getMessage(session.getCount() - 1).getStatus() == ChatMessage2.SendStatus.kSendFail);
        } finally {
            server.setPathFailing("/im/sinchat", false);
        }
        ListView messages = chat.findViewById(R.id.lvMessage);
        // The list is scrolled to the last row so the failed message is laid out with its status
        // icon.
        messages.setSelection(messages.getCount() - 1);
        frames();
        // The text view sits three levels below the row part that holds the status icon.
        View status = (View) text(root, "first try").getParent().getParent().getParent();
        click(status.findViewById(R.id.ivStatus));
        // Tapping the status icon asks whether to resend, and confirming sends "first try" again
        // to Tom.
        click(root.findViewById(cn.cydevex.res.AppResources.IdRes.bnConfirm));
        Loopback.await(() -> "first try".equals(last().get("content")));
        assertEquals(TOM, last().get("to"));
    }

    /** A card message's target opens through the router. */
    @Test
    public void cardOpensItsRoute() throws Exception {
        ChatActivity chat = openChat(chat("Tom")).get();
        // Tapping the card's text starts its target, which must be SettingsActivity.
        click(text(chat.getWindow().getDecorView(), "Open settings"));
        assertEquals(SettingsActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
    }

    /** The customer-service chat falls back to the app's own chat, since the Meiqia start failed. */
    @Test
    public void customerServiceFallsBackToOwnChat() {
        // The saved start flag must be false, which is the case this fallback handles.
        assertFalse(AppServices.getSharedPreferences().getBoolean("mei_qia_started", true));
        ChatActivity.redirectToCustomerService(RuntimeEnvironment.getApplication(), new ChatState(new UserInfo(10169983, 1)));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        // The fallback opens ChatActivity, and the chat it carries has the same id as the UserInfo
        // passed in.
        assertEquals(10169983L, ((ChatMessage) next.getSerializableExtra("chat_info")).getChatId());
    }

    /** The form shows the group's head count, refuses more packets than people, and the sent packet costs shells. */
    @Test
    public void sendGroupPacket() throws Exception {
        ChatActivity chat = openChat(chat("Spellers")).get();
        click(chat.findViewById(R.id.tvShellPaper));
        SendShellPaperActivity form = Robolectric.buildActivity(SendShellPaperActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        TextView people = form.findViewById(R.id.text_shell_total_people);
        // The form has loaded the group's member count, 2, before any packet is tried.
        Loopback.await(() -> people.getText().toString().equals("2 people in this group"));
        // The balance before sending, 100 if the server holds none for the user.
        long before = ((Number) server.user(LILY).getOrDefault("shells", 100L)).longValue();

        ((EditText) form.findViewById(R.id.text_shell_count)).setText("10");
        ((EditText) form.findViewById(R.id.text_shell_part_count)).setText("3");
        // Ten shells split into three packets is refused, because the group has only two people.
        click(form.findViewById(R.id.text_send_confirm));
        Loopback.await(() -> "More packets than people in the group".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

        ((EditText) form.findViewById(R.id.text_shell_part_count)).setText("2");
        // Two packets pass; the form finishes, the balance drops by 10, and the server sends a
        // message with mtype 1000007.
        click(form.findViewById(R.id.text_send_confirm));
        Loopback.await(form::isFinishing);
        assertEquals(before - 10, ((Number) server.user(LILY).get("shells")).longValue());
        assertEquals(1000007L, last().get("mtype"));
        // The server made the packet's message: the sender's own client syncs it into her chat too.
        Loopback.await(() -> chat("Spellers").getMessageType() == cn.weldalor.chat.MessageType.kShellRedPager);
    }

    /** A received packet is checked, opened once (the spinner turns until the reply), and its details open once. */
    @Test
    public void receivedPacketOpensOnceAndShowsDetails() throws Exception {
        // A chat list row whose last message is a packet reads it as a packet, not its raw content.
        cn.weldalor.chat.ChatMessage2 packet = new cn.weldalor.chat.ChatMessage2(cn.weldalor.chat.ChatType.kSingleChat,
                cn.weldalor.chat.MessageType.kShellRedPager.getValue());
        // A conversation whose last message has the packet type shows a packet label rather than
        // the message's raw content.
        assertEquals("[Shell red packet]", new cn.weldalor.chat.SingleConversation(RuntimeEnvironment.getApplication(), packet)
                .getContentText(RuntimeEnvironment.getApplication()));
        Activity activity = openChat(chat("Tom")).get();
        ShellPaper[] checked = {null};
        // Checking packet 4001 returns the unopened packet, and the callback shows the dialog to
        // receive it over the chat.
        ShellHongbaoApi.checkShellHongbao(4001, new ShellHongbaoApi.CheckCallback() {
            @Override
            public void onCheckSuccess(ShellPaper paper, ShellPaperVip vip, UserInfo owner, String tips) {
                checked[0] = paper;
                ShellPaperReceivableDlg.start(activity, paper, owner, vip, tips);
            }

            @Override
            public void onCheckFailed(String error) {
            }
        });
        Loopback.await(() -> checked[0] != null);
        // Status 0 is what the packet has before it is opened.
        assertEquals(0, checked[0].getStatus());
        long before = ((Number) server.user(LILY).getOrDefault("shells", 100L)).longValue();

        View open = activity.findViewById(R.id.img_open);
        activity.findViewById(R.id.vg_body).performClick();
        // Tapping the dialog body starts the open request, and the open image spins forever until
        // the reply arrives.
        assertEquals(android.view.animation.Animation.INFINITE, open.getAnimation().getRepeatCount());
        Loopback.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShellPaperDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Exactly one detail screen was started, and the router's history has its URL.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("/im/shellpaper/detail", Router.getInstance().findHistoryUrl(ShellPaperDetailActivity.class.getName()));
        // Opening the packet adds 5 shells to the child's balance.
        assertEquals(before + 5, ((Number) server.user(LILY).get("shells")).longValue());

        ShellPaperDetailActivity details = Robolectric.buildActivity(ShellPaperDetailActivity.class, detail).setup().get();
        Loopback.await(() -> text(details.getWindow().getDecorView(), "Lily") != null);

        boolean[] again = {false};
        // Asking to open the same packet again still succeeds, but the balance stays at before +
        // 5, so it pays only once.
        ShellHongbaoApi.openShellHongbao(4001, new ShellHongbaoApi.CheckCallback() {
            @Override
            public void onCheckSuccess(ShellPaper paper, ShellPaperVip vip, UserInfo owner, String tips) {
                again[0] = true;
            }

            @Override
            public void onCheckFailed(String error) {
            }
        });
        Loopback.await(() -> again[0]);
        assertEquals(before + 5, ((Number) server.user(LILY).get("shells")).longValue());
    }

    /** A text row's divider keeps its layout params across draws, so a draw asks for no new layout. */
    @Test
    public void textRowDrawsWithoutAskingForLayoutAgain() throws Exception {
        ChatSession session = chats.getChatHandler(chat("Tom"));
        // A message list built on Tom's session; rows are awaited before the adapter reads them.
        ChatMessageList list = new ChatMessageList(session, true);
        Loopback.await(() -> list.getCount() > 0);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ChatMessageAdapter adapter = new ChatMessageAdapter(activity, list, ChatMessageAdapter.ChatScene.kInChat);
        View row = null;
        // Rows are built until one holds "Hello Lily"; that row is the one measured.
        for (int i = 0; i < adapter.getCount() && (row == null || text(row, "Hello Lily") == null); i++) {
            row = adapter.getView(i, null, new android.widget.FrameLayout(activity));
        }
        View divider = row.findViewById(R.id.divider);
        // The row is given an exact width of 1000 and an unspecified height, then laid out at its
        // measured height.
        row.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, 1000, row.getMeasuredHeight());
        android.view.ViewTreeObserver observer = row.findViewById(R.id.tvTranslation).getViewTreeObserver();
        // The first pre-draw may size the divider; its layout params are recorded after it.
        observer.dispatchOnPreDraw();
        ViewGroup.LayoutParams sized = divider.getLayoutParams();
        observer.dispatchOnPreDraw();
        // The same params object after a second pre-draw means that draw set no new params and
        // asked for no new layout.
        assertTrue(sized == divider.getLayoutParams());
    }

    // ---- helpers ----------------------------------------------------------------------------

    private ChatMessage chat(String name) {
        // Finds a chat by the summary it shows, such as a contact's or a group's name; returns
        // null when none matches.
        for (int i = 0; i < chats.getCount(); i++) {
            if (name.equals(chats.getChat(i).getSummary(RuntimeEnvironment.getApplication()))) return chats.getChat(i);
        }
        return null;
    }

    /** Opens the chat as a row tap does, and the activity it starts. */
    private static ActivityController<ChatActivity> openChat(ChatMessage chat) throws Exception {
        // Asking for the chat's ChatState starts ChatActivity as a row tap would; that start is
        // read off the queue and built.
        ChatActivity.redirectToCustomerService(RuntimeEnvironment.getApplication(), new ChatState(chat));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        // Settling the server and passing a few frames lets the messages load and be laid out
        // before the caller looks for them.
        Loopback.settle();
        frames();
        return controller;
    }

    /**
     * The most recent message the server received; at least one message must have been sent.
     */
    private Map<String, Object> last() {
        return server.imMessages.get(server.imMessages.size() - 1);
    }

    private Map<String, Object> message(long id) {
        // The first message the server recorded with that msgid, or null.
        for (Map<String, Object> m : server.imMessages) if ((Long) m.get("msgid") == id) return m;
        return null;
    }

    /** Lets the main looper's clock pass a few frames, so changed lists are laid out again. */
    private static void frames() {
        // 200 ms of looper time covers the posted layout passes that changed lists need.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
    }

    /** A tap: the view, or the nearest parent that listens (where a touch on it lands). */
    private static void click(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        // Frames are passed after the tap so its effects are laid out before the next lookup;
        // longClick below does the same for long presses.
        view.performClick();
        frames();
    }

    private static void longClick(View view) {
        while (!view.hasOnLongClickListeners()) view = (View) view.getParent();
        view.performLongClick();
        frames();
    }

    /** The list row (a direct child of the list) holding the text. */
    private static View row(View root, String text) {
        // Climbs from the matched text view until its parent is a ListView, or returns null when
        // the text is missing.
        View view = text(root, text);
        while (view != null && !(view.getParent() instanceof ListView)) view = (View) view.getParent();
        return view;
    }

    /** Scrolls the chat's message list to its first message. */
    private static void top(ChatActivity chat) {
        ((ListView) chat.findViewById(R.id.lvMessage)).setSelection(0);
        frames();
    }

    private static TextView text(View view, String text) {
        // Views that are not VISIBLE are skipped with their whole subtree, so text hidden in a
        // gone row is not found.
        if (view.getVisibility() != View.VISIBLE) return null;
        // Only an exact full-text match counts; the search is depth first and returns the first
        // match in child order.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = text(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
