/*
 * Sends each newly received chat message down one of three paths based on its message type.
 * Notice-type messages are copied into a kNotice message, given to NoticeManager and may raise a
 * system notification. Followed-podcast messages set a preference flag and update the chat list
 * entry. Badge, coupon and course-level messages go to listeners registered for that type value.
 * notifyMode decides whether the user is alerted, through a notification, an unread count or a
 * listener call.
 */
package cn.weldalor.chat;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.weldalor.network.NotificationHelper;
import cn.weldalor.notice.NoticeManager;
import com.obvalia.utils.device.DeviceInfo;

/**
 * 新消息通知
 *
 */
public class MessageNotifier {
    private static MessageNotifier instance;

    /**
     * Listeners are keyed by message type value and called in the order they were registered.
     */
    private Map<Integer, List<MessageListener>> listeners = new HashMap<>();

    public interface MessageListener {
        void onMessage(int type, ChatMessage2 chatMessage);
    }

    private MessageNotifier() {
    }

    /**
     * Adding the same listener twice makes it run twice.
     */
    public void addListener(int type, MessageListener listener) {
        List<MessageListener> list = listeners.get(type);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(type, list);
        }
        list.add(listener);
    }

    public static MessageNotifier getInstance() {
        if (null == instance) {
            instance = new MessageNotifier();
        }

        return instance;
    }

    /**
     * 通知监听者
     *
     * @param chatMessage 聊天消息
     */
    private void notifyListeners(ChatMessage2 chatMessage) {
        int type = chatMessage.getMessageType().getValue();
        List<MessageListener> list = listeners.get(type);
        // Types with no registered list are skipped. Null entries in a list are ignored.
        int count = list == null ? 0 : list.size();
        for (int i = 0; i < count; i++) {
            MessageListener listener = list.get(i);
            if (listener != null) {
                listener.onMessage(type, chatMessage);
            }
        }
    }

    /**
     * 收到新的聊天消息
     *
     * @param chatMessage 聊天消息
     * @param notifyMode  是否通知用户
     */
    public void onNewMessage(Context context, Class mainActivityClass,
                             final int notifyBarId, String appName, ChatManager chatManager, ChatMessage2 chatMessage, boolean notifyMode) {
        // Request code of the notice notification. With FLAG_UPDATE_CURRENT, later notice
        // notifications reuse and update the same PendingIntent.
        final int kNoticeChatNoticeId = -10002;
        ChatMessage item = null;
        if (NoticeManager.getInstance().acceptNotice(chatMessage.getMessageType())) {
            ChatMessage2 notice = new ChatMessage2(ChatType.kNotice).copyFrom(chatMessage);
            NoticeManager.getInstance().addMessage(notice, notifyMode);

            if (notifyMode && !TextUtils.isEmpty(notice.getAlert())) {
                showNotification(context, mainActivityClass, notifyBarId, appName, kNoticeChatNoticeId, notice, notice.getAlert());
            }
            // The notice path never updates a chat list item or its unread count.
            item = null;
            chatMessage = notice;
        } else if (chatMessage.getMessageType() == MessageType.kFollowedPodcastMessage) {
            // 标注是否有关注的用户发布了微课
            new DeviceInfo(context).getPrefs().edit().putBoolean("has_concerned_moments", true).apply();
            chatManager.setHasMore(true);
            // The chat list entry is updated from a kNotice copy. The block below then refreshes
            // it from the original message and counts it as unread when notifyMode is set.
            item = chatManager.updateChatInfo(new ChatMessage2(ChatType.kNotice).copyFrom(chatMessage), true);
        } else {
            // Listeners of these three types are called only when the user is being notified. Any
            // other type falls through with no effect.
            if (chatMessage.getMessageType() == MessageType.kBadgeGainMessage ||
                    chatMessage.getMessageType() == MessageType.kCouponGainMessage
                    || chatMessage.getMessageType() == MessageType.kOfficialCourseLevelUpdate) {
                if (notifyMode) {
                    notifyListeners(chatMessage);
                }
            }
        }

        if (item != null) {
            item.updateFrom(context, chatMessage);
            if (notifyMode) {
                item.incrementUnread();
            }
        }
    }

    private void showNotification(Context context, Class mainActivityClass, int iconId, String appName,
                          int requestCode, ChatMessage2 chatMessage, String text) {
        try {
            PendingIntent pendingIntent = null;
            // A message with a route opens the main activity with that route, using request code
            // 0, so all routed notifications share one PendingIntent whose extras are updated each
            // time.
            if (!TextUtils.isEmpty(chatMessage.getRoute())) {
                Intent intent = new Intent(context, mainActivityClass);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                Bundle bundle = new Bundle();
                bundle.putString("route", chatMessage.getRoute());
                intent.putExtras(bundle);

                pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent
                        .FLAG_UPDATE_CURRENT);
            } else {
                // Without a route, the main activity is opened with ActivityType 2, under the
                // request code the caller passed.
                Intent intent = new Intent(context, mainActivityClass);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("ActivityType", 2);
                pendingIntent = PendingIntent.getActivity(
                        context, requestCode, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }

            NotificationHelper.showNotification(context, iconId, appName, requestCode, text,
                    pendingIntent, appName, text, chatMessage.hasSound(), true);
        } catch (Exception e) {
            // Any failure while building or showing the notification is only printed, so the
            // message is still handled.
            e.printStackTrace();
        }
    }
}
