/*
 * Builds the chat-list row for a notice message: it inflates the notice layout, binds its icon and
 * tip text through ButterKnife, and parses the message's JSON content into a share record. Tapping
 * the tip checks the record's hbid with ShellHongbaoApi and, on success, opens the detail screen
 * from the activity that hosts the row. The holder stores itself as the view's tag so a recycled
 * view leads back to it, and bindItem is meant to be called on each bind.
 */
package com.alvevel.spelling.im.message.chat;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.ui.RichTextHelper;
import cn.cydevex.ui.ViewUtils;

import cn.analytics.auto.track.click.ClickTracker;

import com.alvevel.spelling.R;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.im.shellpager.ShellHongbaoApi;
import com.alvevel.spelling.im.shellpager.model.ShellPaper;
import com.alvevel.spelling.im.shellpager.model.ShellPaperShare;
import com.alvevel.spelling.im.shellpager.model.ShellPaperVip;
import com.alvevel.spelling.im.shellpager.ui.ShellPaperDetailActivity;
import com.obvalia.image.UserInfo;

import org.json.JSONObject;

public class ShellpaperNoticeItemHolder {

    @BindView(R.id.img_icon)
    ImageView imgIcon;
    @BindView(R.id.text_tips)
    TextView textTips;
    private View itemView;

    public ShellpaperNoticeItemHolder(Context context, ViewGroup parent) {
        // attachToRoot false applies the parent's layout params without adding the view to the
        // parent.
        itemView = LayoutInflater.from(context).inflate(R.layout.chat_shell_paper_notice_item, parent, false);
        // Fills imgIcon and textTips; bindItem relies on both being set.
        ButterKnife.bind(this, itemView);
        itemView.setTag(this);

    }


    /**
     * The content is parsed again on every bind, so a recycled holder never keeps an earlier
     * message's share.
     */
    public void bindItem(final ChatMessageList.ChatItem chatMessage) {

        JSONObject jsonObject = chatMessage.message.getContentJson();
        final ShellPaperShare share = new ShellPaperShare();
        share.parse(jsonObject);

        AppServices.getImageService().displayResource(R.drawable.icon_shell_paper_notice_message, imgIcon);

        RichTextHelper.setHtmlText(textTips, share.getTips());
        // A new listener on each bind captures this row's share record.
        textTips.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {

                ClickTracker.trackViewClick(v);

                ShellHongbaoApi.checkShellHongbao(share.getHbid(), new ShellHongbaoApi.CheckCallback() {
                    @Override
                    public void onCheckSuccess(ShellPaper paper, ShellPaperVip recommendVip, UserInfo user, String entrance) {
                        // The activity is looked up only when the check succeeds; if the row is no
                        // longer in an activity, nothing opens.
                        Activity activity = ViewUtils.getActivity(itemView);
                        if (null != activity) {
                            ShellPaperDetailActivity.start(activity, user, recommendVip, paper, false);
                        }

                    }

                    @Override
                    public void onCheckFailed(String entrance) {

                    }
                });
            }
        });
    }

    public View getItemView() {
        return itemView;
    }
}
