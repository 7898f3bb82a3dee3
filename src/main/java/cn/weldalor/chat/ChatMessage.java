/*
 * Keeps the state of one conversation-list row and moves it between messages, storage and display.
 * A row is created from a message, a user, a group, a group apply or a stored JSON object; later
 * messages refresh it through updateFrom, which copies the type, text, time, server id and group
 * sender. toJson, together with create and the JSON constructor, round-trips the fields, and
 * saveToStore writes them with the chat id and last time. getContentText and getPrefixedContent
 * turn the stored type and sender into list text, and compareTo orders rows.
 */
package cn.weldalor.chat;

import android.content.Context;
import android.text.TextUtils;

import cn.weldalor.chat.group.GroupApplyMessage;
import cn.weldalor.chat.group.GroupConversation;
import cn.weldalor.chat.group.GroupManager;
import cn.weldalor.chat.notice.NoticeMessage;
import cn.weldalor.group.GroupInfo;
import cn.weldalor.resources.ResourceIds;
import cn.weldalor.storage.ChatInfoDao;
import com.obvalia.image.Picture;
import com.obvalia.image.UserInfo;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the conversation list: a chat (single, group, notice, group apply) with its last
 * message, unread count, pin flag and draft. messageId is the chat id. Entries are stored as JSON
 * in chat_info and sort newest first.
 */
public abstract class ChatMessage implements ChatKey2, Serializable, Comparable<ChatMessage> {

    /**
     * Holds the chat id, whose source depends on the constructor: the message's chat id, the user
     * id, the group's dialog id or the apply's ask id.
     */
    protected long messageId;

    protected ChatType chatType = ChatType.kUnknown;

    protected MessageType messageType = MessageType.kUnknown;

    protected String content;

    protected boolean top;

    protected int unreadCount;

    /**
     * Time of the last message; it stays zero for rows made from a user or a group, so those sort
     * after any row with a later time.
     */
    private long lastTime;

    private long sortIndex;

    private String draft;

    private long draftTime;

    /**
     * Sticky: fill only ORs it on, so a later message without a mention keeps it set until reset
     * clears it.
     */
    private boolean atMention;

    /**
     * Author of the last group message, used for the name prefix; fill only sets it for group
     * chats, and zero means no prefix.
     */
    private long senderId;

    protected ChatMessage() {
    }

    protected ChatMessage(Context context, ChatMessage2 message) {
        // Id and type are set before updateFrom because fill reads chatType to decide whether to
        // record the sender.
        messageId = message.getChatId();
        chatType = message.getChatType();
        updateFrom(context, message);
    }

    protected ChatMessage(UserInfo info) {
        messageId = info.getId();
        chatType = ChatType.kSingleChat;
    }

    protected ChatMessage(GroupInfo info) {
        messageId = info.getDialogId();
        chatType = ChatType.kGroupChat;
    }

    protected ChatMessage(GroupApplyMessage message) {
        messageId = message.getAskId();
        chatType = ChatType.kGroupApply;
        lastTime = message.getUpdateTimeMillis();
    }

    /**
     * Missing keys fall back to the opt defaults (0, false, empty string); the type comes from the
     * caller, since create has already read "ctype" to pick the subclass.
     */
    protected ChatMessage(ChatType type, JSONObject json) {
        chatType = type;
        messageId = json.optLong("id");
        messageType = MessageType.fromValue(json.optInt("mtype"));
        content = json.optString("content");
        top = json.optBoolean("top");
        unreadCount = json.optInt("unread");
        lastTime = json.optLong("last_time");
        sortIndex = json.optLong("sort_index");
        // A null draft is dropped by toJson's put, so after a round trip it reads back as an empty
        // string, which hasDraft still treats as no draft.
        draft = json.optString("draft");
        draftTime = json.optLong("draft_time");
        atMention = json.optBoolean("at_me");
        senderId = json.optLong("sender");
    }

    /**
     * Builds a stored entry back by its "ctype"; null for types that are never stored.
     */
    public static ChatMessage create(JSONObject json) {
        switch (ChatType.fromValue(json.optInt("ctype"))) {
            case kSingleChat:
                return new SingleConversation(json);
            case kGroupChat:
                return new GroupConversation(json);
            case kNotice:
                return new NoticeMessage(json);
            default:
                return null;
        }
    }

    public abstract String getSummary(Context context);

    public abstract Picture getProfile(Context context);

    public int getViewType() {
        return 0;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void incrementUnread() {
        unreadCount++;
    }

    /**
     * Marks the chat read.
     */
    protected void reset() {
        // Only the unread state is cleared; top, draft and the last message stay.
        unreadCount = 0;
        atMention = false;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Keys must match the JSON constructor, plus "ctype", which create reads to choose the
        // subclass; enums are stored by their int value.
        json.put("ctype", chatType.getValue());
        json.put("id", messageId);
        json.put("mtype", messageType.getValue());
        json.put("content", content);
        json.put("top", top);
        json.put("unread", unreadCount);
        json.put("last_time", lastTime);
        json.put("sort_index", sortIndex);
        json.put("draft", draft);
        json.put("draft_time", draftTime);
        json.put("at_me", atMention);
        json.put("sender", senderId);
        return json;
    }

    public void updateFrom(Context context, ChatMessage2 message) {
        fill(message);
    }

    private void fill(ChatMessage2 message) {
        messageType = message.getMessageType();
        content = message.getDisplayText();
        lastTime = message.getCreateTime();
        sortIndex = message.getMsgId();
        atMention |= message.isAtMe();
        if (chatType == ChatType.kGroupChat) {
            // A message we sent stores sender 0, so getPrefixedContent shows it without a name.
            senderId = message.isSent() ? 0 : message.getPeer().getId();
        }
    }

    public void saveToStore(Context context) {
        try {
            // Passes the chat id and last time alongside the JSON; if toJson throws, the error is
            // printed and nothing is saved.
            ChatInfoDao.save(context, getChatId(), getLastTime(), toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isTop() {
        return top;
    }

    public void setTop(boolean top) {
        this.top = top;
    }

    @Override
    public long getChatId() {
        return messageId;
    }

    @Override
    public ChatType getChatType() {
        return chatType;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public long getLastTime() {
        return lastTime;
    }

    /**
     * Server id of the last message.
     */
    public long getSortIndex() {
        return sortIndex;
    }

    public void setDraft(String draft, long time) {
        this.draft = draft;
        this.draftTime = time;
    }

    public boolean hasDraft() {
        return !TextUtils.isEmpty(draft);
    }

    public String getDraft() {
        return draft;
    }

    public long getDraftTime() {
        return draftTime;
    }

    public boolean isAtMention() {
        return atMention;
    }

    /**
     * Only group chats can be muted, by the group's quiet flag.
     */
    public boolean isMuted() {
        // The && keeps GroupManager from being asked about non-group chats.
        return chatType == ChatType.kGroupChat && GroupManager.getInstance().getGroup(messageId).isQuiet();
    }

    /**
     * The last message as list text: its own text, or the prompt of its type.
     */
    public String getContentText(Context context) {
        // Zero means the type has no prompt and the stored content is shown: a kVoice row shows
        // the voice prompt, while a type not listed here falls to default and shows its own text.
        int resId = 0;
        switch (messageType) {
            case kPicture:
            case kFlashCard:
                resId = ResourceIds.StringIds.chat_message_picture_prompt;
                break;
            case kVoice:
                resId = ResourceIds.StringIds.chat_message_voice_prompt;
                break;
            case kShareGroup:
                resId = ResourceIds.StringIds.im_group_invite;
                break;
            case kCheckInMessage:
            case kCheckInShare:
                resId = ResourceIds.StringIds.chat_message_check_in_prompt;
                break;
            case kCheckInRedPaper:
                resId = ResourceIds.StringIds.chat_message_check_in_red_paper;
                break;
            case kShareTeacher:
                resId = ResourceIds.StringIds.chet_message_share_teacher;
                break;
            case kSharePodcast:
            case kRecommendPodcast:
                resId = ResourceIds.StringIds.chet_message_podcast_share;
                break;
            case kPalFishLink:
            case kCommonLink:
                resId = ResourceIds.StringIds.chet_message_palfish_link;
                break;
            case kShareNote:
                resId = ResourceIds.StringIds.chet_message_note_share;
                break;
            case kDirectBroadcastingShare:
                resId = ResourceIds.StringIds.chet_message_direct_broadcasting_share;
                break;
            case kShareCourse:
            case kShareCourseOld:
            case kShareCourseSpecial:
            case kShareCourseCategory:
                resId = ResourceIds.StringIds.chet_message_course_share;
                break;
            case kShareCourseClass:
                resId = ResourceIds.StringIds.class_course_title;
                break;
            case kShareOfficialCourse:
                resId = ResourceIds.StringIds.official_course_title;
                break;
            case kShareAlbum:
                resId = ResourceIds.StringIds.album_share_title;
                break;
            case kShareProgram:
                resId = ResourceIds.StringIds.program_share_title;
                break;
            case kTransfer:
                resId = ResourceIds.StringIds.activity_transfer_title;
                break;
            case kPrepareLessonCommand:
                resId = ResourceIds.StringIds.chat_message_prepare_finish_prompt;
                break;
            case kShellRedPager:
                resId = ResourceIds.StringIds.chat_message_shell_red_pager;
                break;
            case kShellRedPagerNotice:
                resId = ResourceIds.StringIds.chat_message_shell_red_pager_notice;
                break;
            default:
                break;
        }
        return resId != 0 ? context.getString(resId) : content;
    }

    /**
     * In a group the text of another member's message is prefixed with that member's name.
     */
    public String getPrefixedContent(Context context) {
        // For example, a member shown as X sending "hi" gives "X: hi", while sender 0 gives just
        // "hi".
        if (senderId == 0) {
            return getContentText(context);
        }
        return MemberInfoManager.getInstance().getMember(senderId).getDisplayName() + ": " + getContentText(context);
    }

    /**
     * Newest first: by last message time, then by server id.
     */
    @Override
    public int compareTo(ChatMessage other) {
        // Comparing instead of subtracting keeps long differences from overflowing the int result;
        // times 200 and 100 put the 200 row first (-1), and equal times with server ids 7 and 5
        // put the 7 row first.
        if (lastTime != other.lastTime) {
            return lastTime > other.lastTime ? -1 : 1;
        }
        if (sortIndex != other.sortIndex) {
            return sortIndex > other.sortIndex ? -1 : 1;
        }
        // Equal only when both time and server id match.
        return 0;
    }
}
