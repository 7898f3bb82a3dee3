/*
 * Renders link-style share messages in the share container. Content is parsed as a MessageCard for
 * PalFish cards, or as a MessageInfo for the other share types. Either way it fills the prompt,
 * the avatar image and a description capped at three lines, and hides the name line. Taps open the
 * parsed route through Router or fall back to the action link, and long presses on the row or the
 * container open the base edit sheet.
 */
package com.alvevel.spelling.im.message.chat.controller;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.media.AndroidUtils;
import cn.cydevex.ui.widget.PictureView;
import cn.weldalor.chat.MessageType;
import com.alvevel.spelling.R;
import com.alvevel.spelling.app.AppController;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.im.message.chat.ChatMessageAdapter.ChatScene;
import com.alvevel.spelling.im.message.chat.ChatMessageList.ChatItem;
import com.alvevel.spelling.im.model.MessageCard;
import com.alvevel.spelling.im.model.MessageInfo;
import com.alvevel.spelling.settings.ShareLink;
import com.obvalia.route.Router;
import com.obvalia.statistics.UmengReporter;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareMessageController extends MessageItemController {
    private PictureView groupAvatar;
    private TextView groupDesc;
    private TextView sharePrompt;
    private TextView nameText;

    public ShareMessageController(Context context, ChatScene chatScene, View itemView, ChatItem item) {
        super(context, chatScene, itemView, item);
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        itemView.setOnLongClickListener(this);
        // Both the row and the share container open the shared edit sheet on a long press.
        shareContainer.setOnLongClickListener(this);
    }

    @Override
    protected void bindSubViews() {
        super.bindSubViews();
        // These fields get their values during the base constructor, so they carry no
        // initializers.
        groupAvatar = (PictureView) itemView.findViewById(R.id.pvGroupAvatar);
        groupDesc = (TextView) itemView.findViewById(R.id.tvGroupDesc);
        sharePrompt = (TextView) itemView.findViewById(R.id.tvSharePrompt);
        nameText = (TextView) itemView.findViewById(R.id.tvName);
    }

    @Override
    protected void bindContent() {
        shareContainer.setVisibility(View.VISIBLE);
        showShare();
    }

    private void showShare() {
        // In each branch, parsing runs before any view is touched, so malformed JSON leaves that
        // branch's views and click listener unset.
        try {
            if (message.getMessageType() == MessageType.kShareCourseOld) {

            } else if (message.getMessageType() == MessageType.kPalFishCard) {
                final MessageCard card = new MessageCard().parseJson(new JSONObject(message.getContent()));
                sharePrompt.setText(card.getDisplayTitle());
                AppServices.getImageService().displayImageWithPlaceholder(card.getImageUrl(), groupAvatar, 0);
                nameText.setVisibility(View.GONE);
                groupDesc.setMaxLines(3);
                groupDesc.setText(card.getShareDescription());
                shareContainer.setOnClickListener(new View.OnClickListener() {
                    @AutoClick
                    @Override
                    public void onClick(View v) {
                        ClickTracker.trackClick(v);
                        // Card taps fall back to the action both when the route is empty and when
                        // the router refuses it.
                        if (TextUtils.isEmpty(card.getRoute()) ||
                                !Router.getInstance().open((Activity) context, card.getRoute())) {
                            if (card.getAction() != null) {
                                ShareLink.handleUri(context, card.getAction());
                            }
                        }
                    }
                });
            } else {
                final MessageInfo info = new MessageInfo().parseJson(new JSONObject(message.getContent()));
                // Chinese locales use the raw title and description; other locales use the display
                // variants.
                sharePrompt.setText(AndroidUtils.isChineseLocale() ? info.getTitle() : info.getDisplayTitle());
                groupAvatar.setData(info.getAvatar());
                nameText.setVisibility(View.GONE);
                groupDesc.setMaxLines(3);
                groupDesc.setText(AndroidUtils.isChineseLocale() ? info.getDescription() : info.getDisplayDescription());
                shareContainer.setOnClickListener(new View.OnClickListener() {
                    @AutoClick
                    @Override
                    public void onClick(View v) {
                        ClickTracker.trackClick(v);
                        // Only recommended podcasts log an analytics event before navigating.
                        if (message.getMessageType() == MessageType.kRecommendPodcast) {
                            UmengReporter.report(AppController.instance().getApplication(), "podcast_recommend", "点击精选播客内播客卡片");
                        }
                        // Unlike the card branch, a non-empty route is handed to the router alone,
                        // and the action is used only when the route is null or empty.
                        String route = info.getRoute();
                        if (route != null && route.length() > 0) {
                            Router.getInstance().open((Activity) context, route);
                        } else if (info.getAction() != null) {
                            ShareLink.handleUri(context, info.getAction());
                        }
                    }
                });
            }
        } catch (JSONException e) {
        }
    }
}
