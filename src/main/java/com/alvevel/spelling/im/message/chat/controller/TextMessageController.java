/*
 * Binds a text chat row: it shows the display text with clickable links, a note icon, and an
 * optional translation taken from the message's extra field, and sizes a divider between text and
 * translation. bindSubViews finds the views and, in a call, sets the bubble and text colours by
 * side; bindContent then fills them for the current message. The edit sheet offers copy, and
 * report for messages from others. Copy joins the text and any visible translation; removing the
 * translation clears the extra field and hides its block.
 */
package com.alvevel.spelling.im.message.chat.controller;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cydevex.ui.widget.XCEditSheet;
import cn.weldalor.chat.MessageType;

import com.alvevel.spelling.R;
import com.alvevel.spelling.app.AppController;
import com.alvevel.spelling.im.message.chat.ChatMessageAdapter;
import com.alvevel.spelling.im.message.chat.ChatMessageList;
import com.alvevel.spelling.im.report.ui.ReportActivity;
import com.alvevel.spelling.ui.span.SpanHelper;
import com.alvevel.spelling.util.ClipboardUtil;
import com.obvalia.statistics.UmengReporter;

import java.util.ArrayList;

public class TextMessageController extends MessageItemController {
    private TextView translationView;
    private TextView messageView;
    private ImageView noteIcon;
    private RelativeLayout translationLayout;

    public TextMessageController(Context context, ChatMessageAdapter.ChatScene chatScene, View itemView, ChatMessageList.ChatItem item) {
        super(context, chatScene, itemView, item);
    }

    @Override
    protected void bindListeners(){
        super.bindListeners();
        // Both the text and its bubble send long clicks to this controller, so pressing either the
        // words or the padding around them is handled the same way.
        messageView.setOnLongClickListener(this);
        // Needed for the link spans from SpanHelper.linkify to react to taps; without it they are
        // drawn but do nothing.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        textContainer.setOnLongClickListener(this);
    }

    @Override
    protected void bindSubViews(){
        super.bindSubViews();
        this.translationView = itemView.findViewById(R.id.tvTranslation);
        this.messageView = itemView.findViewById(R.id.tvMessage);
        this.noteIcon = itemView.findViewById(R.id.imvInNote);
        this.translationLayout = itemView.findViewById(R.id.vgTranslation);
        // The translating label is never shown for text rows, since the translation comes already
        // filled in from the message.
        itemView.findViewById(R.id.tvTranslating).setVisibility(View.GONE);
        if (ChatMessageAdapter.ChatScene.kInCall == chatScene) {
            // setBackgroundResource takes on the new drawable's own padding, so the current
            // padding is saved here and put back after the swap to keep the bubble's spacing.
            int paddingLeft = textContainer.getPaddingLeft();
            int paddingRight = textContainer.getPaddingRight();
            int paddingTop = textContainer.getPaddingTop();
            int paddingBottom = textContainer.getPaddingBottom();
            if (isSelf) {
                textContainer.setBackgroundResource(R.drawable.call_chat_message_right_bg);
                messageView.setTextColor(context.getResources().getColor(R.color.text_color_22));
                translationView.setTextColor(context.getResources().getColor(R.color.text_color_22));
            } else {
                textContainer.setBackgroundResource(R.drawable.call_chat_message_left_bg);
                messageView.setTextColor(context.getResources().getColor(R.color.white));
                translationView.setTextColor(context.getResources().getColor(R.color.white));
            }
            textContainer.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
    }

    @Override
    protected void bindContent(){
        textContainer.setVisibility(View.VISIBLE);
        findViews();
    }

    private void findViews() {
        // The note icon is set both ways on every bind, because a reused row may still show the
        // last message's state.
        if (message.isInNotes()) {
            noteIcon.setVisibility(View.VISIBLE);
        } else {
            noteIcon.setVisibility(View.GONE);
        }

        CharSequence text = SpanHelper.linkify(message.getDisplayText());
        messageView.setText(text);
        // In a call the colours were already chosen by side in bindSubViews, so they are left
        // alone; elsewhere plain text uses the normal colour and any other message type the
        // warning colour.
        if (ChatMessageAdapter.ChatScene.kInCall != chatScene) {
            Resources resources = context.getResources();
            if (MessageType.kText == message.getMessageType()) {
                messageView.setTextColor(resources.getColor(R.color.text_color_22));
            } else {
                messageView.setTextColor(resources.getColor(R.color.text_color_warning));
            }
        }


        // Before each draw, the divider is sized to the wider of the message and the translation,
        // at 1 pixel high; only a new width sets new params, since setting them asks for another
        // layout and so another draw. Returning true lets the draw go ahead.
        // Each bind builds a new controller over the same row, so the last listener is kept on the view.
        ViewTreeObserver.OnPreDrawListener dividerSizer = (ViewTreeObserver.OnPreDrawListener) translationView.getTag(R.id.tvTranslation);
        translationView.getViewTreeObserver().removeOnPreDrawListener(dividerSizer);
        translationView.getViewTreeObserver().addOnPreDrawListener(dividerSizer = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The message width is its laid-out width but the translation's is its measured
                // width, so a hidden or not yet laid out translation still counts; e.g. text 300
                // px and translation 420 px give a divider 420 px wide.
                int width = Math.max(messageView.getWidth(), translationView.getMeasuredWidth());
                if (dividerView.getLayoutParams() == null || dividerView.getLayoutParams().width != width) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, 1);
                    dividerView.setLayoutParams(params);
                }
                return true;
            }
        });
        // The listener is kept on the view under this id so that the next bind over the same row
        // can find and remove it before adding its own.
        translationView.setTag(R.id.tvTranslation, dividerSizer);

        // An empty or null extra hides the translation block and clears its text, so a reused row
        // shows no translation left from an earlier message.
        if(!TextUtils.isEmpty(message.getExtra())){
            translationLayout.setVisibility(View.VISIBLE);
            translationView.setText(message.getExtra());
        }else {
            translationLayout.setVisibility(View.GONE);
            translationView.setText(null);
        }
    }

    /**
     * Copy always goes first in the sheet, with id 1 matching the branch in onEditItemSelected.
     */
    @Override
    protected void addLeadingEditItems(ArrayList<XCEditSheet.SheetItem> editSheetItems) {
        if (!AppController.isServicer()) {
        }
        // 1: copy
        editSheetItems.add(new XCEditSheet.SheetItem(
                1, context.getString(R.string.copy)));
    }

    @Override
    void addTrailingEditItems(ArrayList<XCEditSheet.SheetItem> items) {
        // Only messages from others can be reported; your own messages get no report item.
        if (!isSelf) {
            // 8: report
            items.add(new XCEditSheet.SheetItem(
                    8, context.getString(R.string.chat_report)));
        }
    }

    @Override
    protected void onEditItemSelected(int id) {
        // 1: copy, 5: remove translation, 8: report; 4 and 6 are ignored here
        if (1 == id) {
            UmengReporter.report(context, "Msg_List", "复制消息");
            // The translation is added only while its block is visible, so after removing it a
            // copy takes just the text; e.g. "Hi" with translation "Salut" copies as "Hi\nSalut".
            String text = messageView.getText() + (translationLayout.getVisibility() == View.VISIBLE ? "\n" + translationView.getText() : "");
            ClipboardUtil.copyToClipboard(context, text);
        } else if (4 == id) {
        } else if (6 == id) {
        } else if (5 == id) {
            // Clearing the extra also keeps later binds of this message from showing the
            // translation again; the old text stays in the view but is hidden.
            message.setExtra((String) null);
            translationLayout.setVisibility(View.GONE);
        }
        else if (8 == id) {
            // The report screen gets only the message id.
            ReportActivity.start(context, message.getMsgId());
        }
    }
}
