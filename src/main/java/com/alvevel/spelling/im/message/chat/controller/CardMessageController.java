/*
 * Shows card-style messages in the card container by parsing the message content into a
 * MessageCard whose title and image fill the prompt and icon views. Tapping the card opens its
 * route through Router, and falls back to the card's action link when there is no route or the
 * router cannot open it. Long-pressing the card container opens the same edit sheet as the row.
 */
package com.alvevel.spelling.im.message.chat.controller;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;
import cn.weldalor.chat.MessageType;
import com.alvevel.spelling.R;
import com.alvevel.spelling.app.AppController;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.im.message.chat.ChatMessageAdapter.ChatScene;
import com.alvevel.spelling.im.message.chat.ChatMessageList.ChatItem;
import com.alvevel.spelling.im.model.MessageCard;
import com.alvevel.spelling.settings.ShareLink;
import com.obvalia.route.Router;
import com.obvalia.statistics.UmengReporter;

import org.json.JSONException;
import org.json.JSONObject;

public class CardMessageController extends MessageItemController {
    public CardMessageController(Context context, ChatScene chatScene, View itemView, ChatItem item) {
        super(context, chatScene, itemView, item);
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        cardContainer.setOnLongClickListener(this);
    }

    @Override
    protected void bindSubViews() {
        super.bindSubViews();
        // These lookups run from the base constructor, before this class's own body, so the two
        // fields below must stay without initializers or they would reset the values stored here.
        cardIcon = itemView.findViewById(R.id.pvCard);
        cardPrompt = itemView.findViewById(R.id.tvCardPrompt);
    }

    private ImageView cardIcon;
    private TextView cardPrompt;

    @Override
    protected void bindContent() {
        cardContainer.setVisibility(View.VISIBLE);
        showCard();
    }

    private void showCard() {
        try {
            // Parsing comes before any view is touched, so malformed content leaves the title, the
            // icon and the click listener unset.
            final MessageCard card = new MessageCard().parseJson(new JSONObject(message.getContent()));
            cardPrompt.setText(card.getDisplayTitle());
            AppServices.getImageService().displayImage(card.getImageUrl(), cardIcon);
            cardContainer.setOnClickListener(new View.OnClickListener() {
                @AutoClick
                @Override
                public void onClick(View v) {
                    ClickTracker.trackClick(v);
                    // Only talent-show cards log an analytics event before navigating.
                    if (message.getMessageType() == MessageType.kReadingTalentShow) {

                        UmengReporter.report(AppController.instance().getApplication(), "Spotlight_Palfish", "进入页面-从后台卡片");
                    }

                    String route = card.getRoute();
                    // An empty or null route skips the router and goes straight to the action. A
                    // non-empty route that the router refuses also falls through to the action,
                    // which is used only when it is non-null.
                    if (route == null || route.length() <= 0 || !Router.getInstance().open((Activity) context, route)) {
                        if (card.getAction() != null) {
                            ShareLink.handleUri(context, card.getAction());
                        }
                    }
                }
            });
        } catch (JSONException e) {
        }
    }
}
