/*
 * Base for chat message row controllers: a static factory picks the subclass from the message
 * type, and the constructor then wires one row view. Construction runs a fixed sequence: shared
 * view lookup, subclass view lookup, listeners, the animation, then binding. Binding fills the
 * shared header (avatar, nickname, badges, role logo and send-status icon), hides every content
 * container, and calls the subclass's bindContent to show its own. Long presses build an edit
 * sheet whose delete and @-mention entries are handled here, with hooks that let subclasses add
 * and handle extra entries.
 */
package com.alvevel.spelling.im.message.chat.controller;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.ui.widget.XCEditSheet;
import cn.weldalor.chat.ChatEvent;
import cn.weldalor.chat.ChatMessage2;
import cn.weldalor.chat.ChatSession;
import cn.weldalor.chat.ChatType;
import com.alvevel.spelling.R;
import com.alvevel.spelling.app.AppController;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.im.message.chat.ChatMessageAdapter.ChatScene;
import com.alvevel.spelling.im.message.chat.ChatMessageList.ChatItem;
import com.alvevel.spelling.im.model.MessageCard;
import com.alvevel.spelling.user.UserInfoManager;
import com.obvalia.image.UserInfo;
import com.obvalia.statistics.UmengReporter;
import com.obvalia.utils.EnumHolder;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MessageItemController implements View.OnLongClickListener {
    final Context context;
    /**
     * Set in the constructor and again in bindMessage; every listener reads the current value when
     * it fires.
     */
    ChatMessage2 message;
    boolean isSelf;
    final View itemView;
    LinearLayout textContainer;

    LinearLayout voiceContainer;

    LinearLayout commandContainer;

    FrameLayout pictureContainer;

    LinearLayout shareContainer;

    LinearLayout cardContainer;

    private View checkInContainer;

    private RelativeLayout checkInShareContainer;

    View shellPaperContainer;

    View dividerView;

    private PictureView avatarView;
    private PictureView roleAvatarView;
    private ImageView statusIcon;
    private ImageView vipIcon;
    private ImageView vBadge;
    private TextView nicknameText;
    private RotateAnimation rotateAnimation;
    final ChatScene chatScene;

    /**
     * Unlisted types fall back to the text controller. For the card-like types the content is
     * parsed here only to read the card type. A small card is shown as a share row, while any
     * other card type, or content that fails to parse, gets the full card controller.
     */
    public static MessageItemController create(Context context, ChatScene chatScene, View itemView, ChatItem item) {
        switch (item.message.getMessageType()) {
            case kText:
                return new TextMessageController(context, chatScene, itemView, item);
            case kPicture:
            case kFlashCard:
                return new PictureMessageController(context, chatScene, itemView, item);
            case kVoice:
                return new VoiceMessageController(context, chatScene, itemView, item);
            case kShareGroup:
            case kShareCheckInGroup:
                return new GroupShareMessageController(context, chatScene, itemView, item);
            case kShareTeacher:
            case kShareCourse:
            case kShareCourseOld:
            case kShareCourseCategory:
            case kShareCourseSpecial:
            case kSharePodcast:
            case kShareBanner:
            case kShareNote:
            case kRecommendPodcast:
            case kReadingProductNew:
            case kReadingInviteFriends:
            case kCheckInMessage:
            case kDirectBroadcastingShare:
            case kPalFishLink:
            case kReadingProductShare:
                return new ShareMessageController(context, chatScene, itemView, item);
            case kShareAlbum:
            case kShareProgram:
            case kShareOfficialCourse:
            case kPalFishCard:
            case kReadingTalentShow:
                try {
                    MessageCard card = new MessageCard().parseJson(new JSONObject(item.message.getContent()));
                    if (card.getCardType() == MessageCard.CardShowType.kSmallCard) {
                        return new ShareMessageController(context, chatScene, itemView, item);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return new CardMessageController(context, chatScene, itemView, item);
            case kPrepareLessonCommand:
                return new PrepareCommandMessageController(context, chatScene, itemView, item);
            case kShellRedPager:
                return new ShellpagerMessageItemController(context, chatScene, itemView, item);
            default:
                return new TextMessageController(context, chatScene, itemView, item);
        }
    }

    /**
     * Views must be found before bindSubViews and the listeners use them, and bindMessage runs
     * last because it reads the views and the animation. Subclass overrides run here, before the
     * subclass's own field initializers and constructor body, so subclass view fields must not
     * have initializers or they would reset what bindSubViews stored.
     */
    MessageItemController(Context context, ChatScene chatScene, View itemView, ChatItem item) {
        ButterKnife.bind(this, itemView);
        this.context = context;
        this.chatScene = chatScene;
        message = item.message;
        isSelf = item.message.isSent();
        this.itemView = itemView;
        findViews();
        bindSubViews();
        setupListeners();
        initAnimation();
        bindMessage(message);
    }

    /**
     * Every container is cast to a specific layout class, so the row layout must provide views of
     * matching types at these ids.
     */
    private void findViews() {
        avatarView = (PictureView) itemView.findViewById(R.id.pvAvatar);
        roleAvatarView = itemView.findViewById(R.id.pvRole);
        vBadge = itemView.findViewById(R.id.ivV);
        nicknameText = (TextView) itemView.findViewById(R.id.tvNickname);
        statusIcon = (ImageView) itemView.findViewById(R.id.ivStatus);
        vipIcon = (ImageView) itemView.findViewById(R.id.imvVip);
        pictureContainer = (FrameLayout) itemView.findViewById(R.id.vgPicture);
        shareContainer = (LinearLayout) itemView.findViewById(R.id.vgShare);
        cardContainer = (LinearLayout) itemView.findViewById(R.id.vgCard);
        checkInContainer = itemView.findViewById(R.id.vgCheckIn);
        textContainer = (LinearLayout) itemView.findViewById(R.id.vgTextMessage);
        voiceContainer = (LinearLayout) itemView.findViewById(R.id.vgVoiceMessage);
        commandContainer = (LinearLayout) itemView.findViewById(R.id.vgPrepareCommand);
        checkInShareContainer = (RelativeLayout) itemView.findViewById(R.id.vgCheckInShare);
        dividerView = itemView.findViewById(R.id.divider);
        shellPaperContainer = itemView.findViewById(R.id.vg_shell_paper);
    }

    /**
     * Hook for subclasses to look up their own views. Overrides call super so that the in-call
     * scene still hides the avatar.
     */
    void bindSubViews() {
        if (ChatScene.kInCall == chatScene) {
            avatarView.setVisibility(View.GONE);
        }
    }

    /**
     * Turns once per second around the view's centre at constant speed and repeats until cleared.
     * updateStatusIcon uses it for the sending state.
     */
    private void initAnimation() {
        rotateAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(1000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
    }

    /**
     * Status and avatar listeners are set first. bindListeners is the overridable part, and
     * subclasses call super so they keep the row and avatar long-press handlers.
     */
    private void setupListeners() {
        setupStatusClickListener();
        setupAvatarClickListener();
        bindListeners();
    }

    private void setupStatusClickListener() {
        statusIcon.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.trackClick(v);
                // Only a failed send reacts to a tap. After the user confirms, the message is
                // resent through the session that owns it, and nothing happens if no session is
                // found.
                if (ChatMessage2.SendStatus.kSendFail == message.getStatus()) {
                    SDAlertDlg.show(context.getString(R.string.resend_this_message), (Activity) context, new SDAlertDlg.OnButtonClickListener() {
                        @Override
                        public void onButtonClick(boolean confirm) {
                            if (confirm) {
                                ChatSession session = AppServices.getChatManager().findChatHandler(message);
                                if (null != session) {
                                    session.resendMessage(message);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    private void setupAvatarClickListener() {
        avatarView.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.trackClick(v);
                if (message.isSent()) {
                }
            }
        });
    }

    void bindListeners() {
        itemView.setOnLongClickListener(this);
        // Long-pressing the avatar of a named group peer posts an @-mention event instead of
        // opening the edit sheet. It returns true in every case, so the press is consumed even in
        // single chats.
        avatarView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (message.getPeer().getName() != null &&
                        message.getChatType() == ChatType.kGroupChat) {
                    UmengReporter.report(AppController.instance().getApplication(), "Msg_List", "长按头像");
                    notifyAtMember(message.getPeer());
                }
                return true;
            }
        });
    }

    private void bindMessage(ChatMessage2 message) {
        this.message = message;
        isSelf = message.isSent();
        nicknameText.setVisibility(View.GONE);
        int userRole;
        // Sent messages take their role and avatar from the current account. Received ones take
        // them from the cached member info for the peer id.
        if (message.isSent()) {
            userRole = AppServices.getAccountManager().getGovType();
            UserInfoManager.getInstance().getUserInfo();
            AppServices.getImageService().displayImageWithPlaceholder(AppServices.getAccountManager().getAvatar(), avatarView, R.drawable.default_avatar);
            nicknameText.setVisibility(View.GONE);
        } else {
            UserInfo senderInfo = AppServices.getMemberInfoManager().getMember(message.getPeer().getId());
            userRole = senderInfo.getGov();
            AppServices.getImageService().displayImageWithPlaceholder(senderInfo.getAvatarUrl(), avatarView, R.drawable.default_avatar);
            // In group chats a received message shows the sender's name, with the owner icon only
            // when the sender id equals the group's uid.
            if (message.getChatType() == ChatType.kGroupChat) {
                nicknameText.setVisibility(View.VISIBLE);
                vipIcon.setVisibility(View.VISIBLE);
                nicknameText.setText(senderInfo.getDisplayName());
                if (senderInfo.getId() == AppServices.getGroupManager().getGroup(message.getChatId()).getUid()) {
                    nicknameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.group_owner_icon, 0);
                } else {
                    nicknameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                // flag 2 marks a teacher
                if (senderInfo.hasCategory(2)) {
                    vipIcon.setImageResource(R.drawable.teacher);
                } else if (message.isSignGroup()) {
                    vipIcon.setImageResource(R.drawable.vip);
                } else {
                    vipIcon.setVisibility(View.GONE);
                }
            } else {
                nicknameText.setVisibility(View.GONE);
                vipIcon.setVisibility(View.GONE);
            }
        }

        // The null check allows a row layout without this view. Role 3 is the only role that shows
        // the V badge.
        if (vBadge != null) {
            if (userRole == 3) {
                vBadge.setVisibility(View.VISIBLE);
                vBadge.setImageResource(R.drawable.icon_v);
            } else {
                vBadge.setVisibility(View.GONE);
            }
        }
        // The role logo is shown only for roles other than 0 and 3, and only outside calls. For
        // example, role 2 in a normal chat shows the logo from getGovLogoUrl(2), while role 3 gets
        // the V badge instead.
        if (!(userRole == 0
                || userRole == 3
                || chatScene == ChatScene.kInCall)) {
            roleAvatarView.setVisibility(View.VISIBLE);
            AppServices.getImageService().displayImageWithPlaceholder(AppServices.getOnlineConfig().getGovLogoUrl(userRole), roleAvatarView, 0);

        } else {
            roleAvatarView.setVisibility(View.GONE);
        }

        // Because every container is hidden first, bindContent only has to make its own container
        // visible.
        hideContentViews();
        bindContent();
        updateStatusIcon();
    }

    private void hideContentViews() {
        voiceContainer.setVisibility(View.GONE);
        commandContainer.setVisibility(View.GONE);
        pictureContainer.setVisibility(View.GONE);
        shareContainer.setVisibility(View.GONE);
        cardContainer.setVisibility(View.GONE);
        checkInContainer.setVisibility(View.GONE);
        textContainer.setVisibility(View.GONE);
        shareContainer.setVisibility(View.GONE);
        checkInShareContainer.setVisibility(View.GONE);
        shellPaperContainer.setVisibility(View.GONE);
    }

    protected abstract void bindContent();

    private void updateStatusIcon() {
        // INVISIBLE rather than GONE keeps the icon's space. Clearing the animation stops an
        // earlier sending spinner. Only the sending and failed states show the icon, and the
        // failed icon is the one the status tap listener acts on.
        statusIcon.setVisibility(View.INVISIBLE);
        statusIcon.clearAnimation();
        switch (message.getStatus()) {
            case kSending:
                statusIcon.setVisibility(View.VISIBLE);
                statusIcon.setImageResource(R.drawable.message_sending);
                statusIcon.startAnimation(rotateAnimation);
                break;
            case kSendFail:
                statusIcon.setVisibility(View.VISIBLE);
                statusIcon.setImageResource(R.drawable.resend);
                break;
        }
    }

    /**
     * Hooks that let subclasses add sheet entries before delete and after the @-mention entry. Ids
     * 2 and 3 are handled in onLongClick, so subclass entries need other ids to reach
     * onEditItemSelected.
     */
    void addLeadingEditItems(ArrayList<XCEditSheet.SheetItem> items) {

    }

    void addTrailingEditItems(ArrayList<XCEditSheet.SheetItem> items) {

    }

    void onEditItemSelected(int itemId) {
    }

    @Override
    public boolean onLongClick(View v) {
        // The sheet lists the leading entries, then delete (id 2), then @name (id 3, only for a
        // named peer in a group chat), then the trailing entries. Returning true consumes the long
        // press.
        ArrayList<XCEditSheet.SheetItem> items = new ArrayList<>();
        addLeadingEditItems(items);
        items.add(new XCEditSheet.SheetItem(2, context.getString(R.string.delete)));

        if (message.getPeer().getName() != null &&
                message.getChatType() == ChatType.kGroupChat) {
            items.add(new XCEditSheet.SheetItem(3, "@" + message.getPeer().getName()));
        }
        addTrailingEditItems(items);
        XCEditSheet.show((Activity) context, null, items, new XCEditSheet.OnItemClickListener() {
            @Override
            public void onItemClick(int itemId) {
                // Delete goes through the owning session and is skipped when none is found. The @
                // entry posts the same event as the avatar long press.
                if (2 == itemId) {
                    ChatSession session = AppServices.getChatManager().findChatHandler(message);
                    if (null != session) {
                        session.deleteMessage(message);
                    }
                } else if (3 == itemId) {
                    UmengReporter.report(AppController.instance().getApplication(), "Msg_List", "长按消息后@某人");
                    notifyAtMember(message.getPeer());
                } else {
                    onEditItemSelected(itemId);
                }
            }
        });
        return true;
    }

    /**
     * Wraps the peer in an EnumHolder tagged kMessageAtMember and posts it on the default EventBus
     * for whichever subscriber handles mentions.
     */
    private void notifyAtMember(UserInfo peer) {
        EnumHolder event = new EnumHolder(ChatEvent.kMessageAtMember);
        event.setValue(peer);
        EventBus.getDefault().post(event);
    }
}
