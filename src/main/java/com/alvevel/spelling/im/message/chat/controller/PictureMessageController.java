/*
 * Shows image and flash-card messages. The tiny image from the message's ImageInfo JSON is loaded
 * into the picture view, and the container is resized to fit the scene's bounds while keeping its
 * aspect ratio. Tapping collects every picture and flash card in the owning session into a gallery
 * opened at this message. Received pictures get an extra report entry in the long-press sheet.
 */
package com.alvevel.spelling.im.message.chat.controller;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.media.AndroidUtils;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.ui.widget.XCEditSheet;
import cn.weldalor.chat.ChatMessage2;
import cn.weldalor.chat.ChatSession;
import cn.weldalor.chat.MessageType;
import cn.weldalor.image.ImageInfo;
import com.alvevel.spelling.R;
import com.alvevel.spelling.app.AppController;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.im.message.chat.ChatMessageAdapter.ChatScene;
import com.alvevel.spelling.im.message.chat.ChatMessageList.ChatItem;
import com.alvevel.spelling.im.report.ui.ReportActivity;
import com.alvevel.spelling.ui.picture.ShowBigPictureActivity;
import com.obvalia.image.Picture;

import java.util.ArrayList;

public class PictureMessageController extends MessageItemController {
    private PictureView picture;
    private ImageView pictureInNote;

    public PictureMessageController(Context context, ChatScene chatScene, View itemView,
                                    ChatItem item) {
        super(context, chatScene, itemView, item);
    }

    /**
     * Caps the aspect ratio at 2:1, then scales so the limiting side meets its bound. Target is
     * not capped at 1, so small images are scaled up. For example, a 100x300 image with 160x160
     * bounds is first clamped to 100x200; target = min(160/200, 160/100) = 0.8, which gives
     * 80x160. A zero side clamps the other side to zero, and the result is 0x0.
     */
    private static void fitViewSize(View container, int maxWidth, int maxHeight, int imageWidth,
                                    int imageHeight) {
        ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
        if (imageHeight > imageWidth * 2) {
            imageHeight = imageWidth * 2;
        } else if (imageWidth > imageHeight * 2) {
            imageWidth = imageHeight * 2;
        }
        float target = Math.min((float) maxHeight / imageHeight, (float) maxWidth / imageWidth);
        // A container without layout params gets new margin params. Otherwise the existing params
        // are changed in place, so their other settings are kept.
        if (layoutParams == null) {
            layoutParams = new ViewGroup.MarginLayoutParams((int) (imageWidth * target),
                    (int) (imageHeight * target));
        } else {
            layoutParams.height = (int) (imageHeight * target);
            layoutParams.width = (int) (imageWidth * target);
        }
        container.setLayoutParams(layoutParams);
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        // The picture container is a long-press target too, so pressing the image opens the same
        // edit sheet as the row.
        pictureContainer.setOnLongClickListener(this);
    }

    @Override
    protected void bindContent() {
        pictureContainer.setVisibility(View.VISIBLE);
        showPicture();
    }

    @Override
    protected void bindSubViews() {
        super.bindSubViews();
        picture = (PictureView) itemView.findViewById(R.id.pvMessage);
        pictureInNote = (ImageView) itemView.findViewById(R.id.imvPictureInNote);
    }

    private void showPicture() {
        // Both branches set the in-note marker explicitly, so no earlier visibility carries over.
        if (message.isInNotes()) {
            pictureInNote.setVisibility(View.VISIBLE);
        } else {
            pictureInNote.setVisibility(View.GONE);
        }
        final ImageInfo imageInfo = new ImageInfo().fromJson(message.getDisplayText());
        AppServices.getImageService().displayImage(imageInfo.getTinyUrl(), picture);
        int maxHeight, maxWidth;

        // Flash cards get the largest bounds, 246x170 dp. Ordinary pictures get 160 dp squares
        // with the mask, or 133 dp squares without it inside a call.
        if (message.getMessageType() == MessageType.kFlashCard) {
            itemView.findViewById(R.id.imvMask).setVisibility(View.VISIBLE);
            maxHeight = AndroidUtils.dpToPx(170, AppController.instance().getApplication());
            maxWidth = AndroidUtils.dpToPx(246, AppController.instance().getApplication());
        } else {
            if (chatScene == ChatScene.kInCall) {
                itemView.findViewById(R.id.imvMask).setVisibility(View.GONE);
                maxHeight = AndroidUtils.dpToPx(133, AppController.instance().getApplication());
                maxWidth = AndroidUtils.dpToPx(133, AppController.instance().getApplication());
            } else {
                itemView.findViewById(R.id.imvMask).setVisibility(View.VISIBLE);
                maxHeight = AndroidUtils.dpToPx(160, AppController.instance().getApplication());
                maxWidth = AndroidUtils.dpToPx(160, AppController.instance().getApplication());
            }
        }
        fitViewSize(pictureContainer, maxWidth, maxHeight,
                imageInfo.getTinyWidth(), imageInfo.getTinyHeight());
        pictureContainer.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.trackClick(v);
                ChatSession chatSession = AppServices.getChatManager().findChatHandler(message);
                // The gallery lists the origin images of all picture and flash-card messages in
                // session order. Position becomes the index of the image whose msgId matches this
                // message. It stays 0 if none matches, or if no session is found, in which case
                // the list is empty.
                ArrayList<Picture> pictures = new ArrayList<>();
                int position = 0;
                if (null != chatSession) {
                    for (int i = 0; i < chatSession.getCount(); ++i) {
                        ChatMessage2 cur = chatSession.getMessage(i);
                        if (cur.getMessageType() == MessageType.kPicture || cur.getMessageType() == MessageType.kFlashCard) {
                            pictures.add(new ImageInfo().fromJson(chatSession.getMessage(i).getDisplayText()).loadOrigin(context));
                            if (chatSession.getMessage(i).getMsgId() == message.getMsgId()) {
                                position = pictures.size() - 1;
                            }
                        }
                    }
                }
                ShowBigPictureActivity.startWithItems(context, pictures, position);
            }
        });
    }

    @Override
    protected void addLeadingEditItems(ArrayList<XCEditSheet.SheetItem> items) {
    }

    @Override
    void addTrailingEditItems(ArrayList<XCEditSheet.SheetItem> items) {
        // Only received pictures can be reported, through entry 8.
        if (!isSelf) {
            items.add(new XCEditSheet.SheetItem(8, context.getString(R.string.chat_report)));
        }
    }

    @Override
    protected void onEditItemSelected(int itemId) {
        // Id 6 re-runs showPicture for this row; id 8 opens ReportActivity for this message id.
        if (6 == itemId) {
            showPicture();
        } else if (8 == itemId) {
            ReportActivity.start(context, message.getMsgId());
        }
    }
}
