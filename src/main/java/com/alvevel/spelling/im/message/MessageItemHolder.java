/*
 * Builds and drives one row of the chat list: the constructor inflates the row, tags the view with
 * this holder so an adapter can reuse it, and wires the click and long-click handlers once. bind
 * fills every widget from a ChatMessage and stores it in the message field, which both handlers
 * read when they fire, so they always act on the last bound item. Because rows are recycled, bind
 * sets or clears each widget on every path instead of relying on the inflated state. The analytics
 * key and value given to the constructor are reported when a notice row is opened.
 */
package com.alvevel.spelling.im.message;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.ui.widget.XCEditSheet;
import cn.cydevex.ui.widget.XCEditSheet.SheetItem;
import cn.weldalor.chat.ChatManager;
import cn.weldalor.chat.ChatMessage;
import cn.weldalor.chat.MessageType;
import cn.weldalor.chat.ChatType;
import cn.weldalor.chat.notice.NoticeMessage;

import com.alvevel.spelling.R;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.im.message.chat.ChatActivity;
import com.alvevel.spelling.im.message.chat.ChatState;
import com.alvevel.spelling.im.comment.PodcastCommentActivity;
import com.alvevel.spelling.ui.span.SpanHelper;
import com.alvevel.spelling.ui.widget.RedPointNumberView;
import com.obvalia.statistics.UmengReporter;
import com.obvalia.utils.toast.ToastUtils;
import com.obvalia.utils.TimeUtils;

import java.util.ArrayList;

class MessageItemHolder {
    private final Context context;
    private final View itemView;
    private View divider;
    private PictureView cover;
    private ImageView verifiedIcon;
    private PictureView roleIcon;
    private RedPointNumberView unreadCount;
    private TextView nameView;
    private TextView contentView;
    private TextView timeView;
    private ImageView muteIcon;
    /**
     * Null until bind is first called; the click handlers dereference it, so a row must be bound
     * before it can be clicked.
     */
    private ChatMessage message;

    private String eventKey;
    private String eventValue;

    public MessageItemHolder(Context context, String key, String value) {
        this.context = context;
        itemView = LayoutInflater.from(context).inflate(R.layout.view_item_chat_info, null);
        itemView.setTag(this);
        this.eventKey = key;
        this.eventValue = value;
        initViews();
        initClickListener();
    }

    private void initViews() {
        divider = itemView.findViewById(R.id.vgDivider);
        cover = (PictureView) itemView.findViewById(R.id.pvCover);
        verifiedIcon = (ImageView) itemView.findViewById(R.id.ivV);
        roleIcon = (PictureView) itemView.findViewById(R.id.pvRole);
        unreadCount = (RedPointNumberView) itemView.findViewById(R.id.vUnreadCount);
        nameView = (TextView) itemView.findViewById(R.id.tvName);
        contentView = (TextView) itemView.findViewById(R.id.tvContent);
        timeView = (TextView) itemView.findViewById(R.id.tvTime);
        muteIcon = (ImageView) itemView.findViewById(R.id.imvMute);
    }

    private void initClickListener() {
        itemView.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.trackClick(v);

                // Group-apply rows open nothing on click. Notice rows go to the notice screen, and
                // every other type goes to a chat screen built from ChatState.
                if (message.getChatType() != ChatType.kGroupApply) {
                    if (message.getChatType() == ChatType.kNotice) {
                        UmengReporter.report(context, "Msg_List", "点击消息提醒");
                        // Followed-podcast notices and types the ChatManager does not support are
                        // reported as clicks but open nothing.
                        if (message.getMessageType() != MessageType.kFollowedPodcastMessage &&
                                ChatManager.getInstance().isSupported(message.getMessageType())) {

                            if (!TextUtils.isEmpty(eventKey)) {
                                UmengReporter.report(context, eventKey, eventValue);
                            }
                            PodcastCommentActivity.openMessageNotice(context, message);
                        }
                    } else {
                        ChatState state = new ChatState(message);
                        ChatActivity.redirectToCustomerService(context, state);
                    }
                }

                // This check runs independently of the branch above, so a single chat with id 2001
                // both opens its chat and sends this extra report.
                if (message.getChatType() == ChatType.kSingleChat &&
                        message.getChatId() == 2001L) {
                    UmengReporter.report(context, eventKey, "点击官方账号-示例助手");
                }
            }
        });

        initLongClickListener();
    }

    private void initLongClickListener() {
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning false for these types shows no sheet and leaves the long press
                // unconsumed.
                if (message.getChatType() == ChatType.kGroupApply
                        || message.getChatType() == ChatType.kNotice) {
                    return false;
                }

                ArrayList<SheetItem> items = new ArrayList<>();
                // Chat ids 4 and 2001 get only the delete entry; other chats also get pin or
                // unpin, labelled from the current isTop state.
                if (message.getChatId() != 4 && message.getChatId() != 2001L) {
                    items.add(new SheetItem(2, message.isTop() ? context.getString(R.string.cancel_top) : context.getString(R.string.top)));
                }
                items.add(new SheetItem(1, context.getString(R.string.delete)));
                // The cast requires the holder to have been built with an Activity context; any
                // other Context throws ClassCastException here.
                XCEditSheet.show((Activity) context, null, items, new XCEditSheet.OnItemClickListener() {
                    @Override
                    public void onItemClick(int index) {
                        // 1 and 2 are the ids given to the SheetItems above; isTop is read again
                        // when the item is picked, to choose between unpin and pin.
                        if (1 == index) {
                            AppServices.getChatManager().deleteChat(message);
                        } else if (2 == index) {
                            if (message.isTop()) {
                                AppServices.getChatManager().unsetTop(message);
                                ToastUtils.showLong(context.getString(R.string.cancel_topped_successfully));
                            } else {
                                AppServices.getChatManager().setTop(message);
                                ToastUtils.showLong(context.getString(R.string.topped_successfully));
                            }
                        }
                    }
                });

                return true;
            }
        });
    }

    private boolean isClassChat() {
        return AppServices.getGroupManager().getGroup(message.getChatId()).isGroupType();
    }

    public View getItemView() {
        return itemView;
    }

    public void bind(ChatMessage message, boolean hasDivider) {
        this.message = message;

        // Clears the previous row's picture first; for notice and group-apply rows, the drawable
        // set below replaces it.
        cover.setData(null);
        if (message.hasDraft()) {
            // A draft shows the later of its own time and the last message time, so a draft at
            // 10:05 and a last message at 10:00 shows 10:05; unknown-type messages without a draft
            // get no time.
            long latestTime = Math.max(message.getDraftTime(), message.getLastTime());
            timeView.setText(TimeUtils.formatSmartTime(latestTime));
        } else if (message.getMessageType() != MessageType.kUnknown) {
            timeView.setText(TimeUtils.formatSmartTime(message.getLastTime()));
        } else {
            timeView.setText("");
        }
        if (this.message.getChatType() == ChatType.kGroupApply) {
            cover.setImageResource(R.drawable.group_apply_info);
        } else if (this.message.getChatType() == ChatType.kNotice) {
            // Notice rows must be NoticeMessage instances, or this cast throws. A notice still
            // showing the default moments text gets the current time instead of the time set
            // above.
            cover.setImageResource(((NoticeMessage) this.message).getMessageResId());
            if (context.getString(R.string.moments_message_default_content).equals(this.message.getContentText(context))) {
                timeView.setText(TimeUtils.formatSmartTime(System.currentTimeMillis()));
            }
        } else {
            cover.setData(message.getProfile(context));
        }

        unreadCount.setData(message.getUnreadCount());
        nameView.setText(message.getSummary(context));
        if (message.getChatType() == ChatType.kGroupChat) {
            // A group whose chat type equals kMutexGroup's value gets the check-in icon before the
            // class check is tried; non-group rows have all compound drawables cleared, so a
            // recycled row drops its old icon.
            if(AppServices.getGroupManager().getGroup(message.getChatId()).getChatType() == ChatType.kMutexGroup.getValue()) {
                nameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.check_in_group,0,0,0);
            } else if(isClassChat()) {
                nameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.class_icon,0,0,0);
            } else {
                nameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.group_icon,0,0,0);
            }
        } else {
            nameView.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        }

        if (message.hasDraft()) { // 显示草稿内容
            setDraftText(contentView, message.getDraft());
        } else if(message.getChatType() == ChatType.kGroupChat) {
            // For a mentioned group chat, the mention title is prepended and only its characters
            // are coloured: a 4-character title colours indexes 0 to 3 and leaves the prefixed
            // content plain.
            if (message.isAtMention()) {
                String title = context.getString(R.string.you_are_mentioned);
                contentView.setText(SpanHelper.colorSpan(0, title.length(), title
                        + message.getPrefixedContent(context), context.getResources().getColor(R.color.main_red)));
            } else {
                contentView.setText(message.getPrefixedContent(context));
            }
        } else {
            // Single chats and other types show the plain content text; only group chats use the
            // prefixed form.
            contentView.setText(message.getContentText(context));
        }

        if (message.getChatType() == ChatType.kGroupChat
                && AppServices.getGroupManager().getGroup(message.getChatId()).isQuiet()) {
            muteIcon.setVisibility(View.VISIBLE);
        } else {
            muteIcon.setVisibility(View.GONE);
        }
        // viewType 3 shows only the verified badge, 0 shows neither badge, and any other value
        // shows a role icon whose URL the online config gives for that viewType.
        if(this.message.getViewType() == 3) {
            verifiedIcon.setVisibility(View.VISIBLE);
            verifiedIcon.setImageResource(R.drawable.icon_v);
        } else {
            verifiedIcon.setVisibility(View.GONE);
        }
        if (this.message.getViewType() != 0 && this.message.getViewType() != 3) {
            roleIcon.setVisibility(View.VISIBLE);
            AppServices.getImageService().displayImageWithPlaceholder(AppServices.getOnlineConfig()
                    .getGovLogoUrl(this.message.getViewType()), roleIcon, 0);
        } else {
            roleIcon.setVisibility(View.GONE);
        }

        if (hasDivider) {
            divider.setVisibility(View.VISIBLE);
        } else {
            divider.setVisibility(View.GONE);
        }

    }


    /**
     * The message parameter is the draft text, not the bound ChatMessage. The label is followed by
     * one space, and only the label is coloured; with INCLUSIVE_EXCLUSIVE, text inserted at index
     * 0 would take the colour, and text at the label's end would not.
     */
    private void setDraftText(TextView contentTV, String message) {
        Resources res = contentTV.getResources();
        String draft = res.getString(R.string.draft);
        SpannableString str = new SpannableString(draft + " " + message);
        str.setSpan(new ForegroundColorSpan(res.getColor(R.color.main_red)), 0, draft.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        contentTV.setText(str);
    }
}
