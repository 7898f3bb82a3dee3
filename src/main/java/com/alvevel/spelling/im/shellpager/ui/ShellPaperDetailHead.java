/*
 * Builds the header of a shell paper's detail screen: a banner that shows the viewer's own grab
 * count, the owner's avatar and name, a line summing up how the paper was claimed, and a follow
 * button. The view must be inflated from XML, because its child views are bound only in
 * onFinishInflate. bindShell fills the banner, owner and summary. bindFollow decides whether to
 * show the follow button and styles it through updateFollowButton, which reads the followed flag
 * that bindFollow stores first.
 */
package com.alvevel.spelling.im.shellpager.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.media.AndroidUtils;

import com.alvevel.spelling.R;
import com.alvevel.spelling.app.AppController;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.im.shellpager.model.ShellPaper;
import com.alvevel.spelling.ui.widget.NameWithVipTextView;
import com.obvalia.image.UserInfo;

public class ShellPaperDetailHead extends RelativeLayout {
    @BindView(R.id.vg_shell)
    View vgShell;
    @BindView(R.id.text_shell_count)
    TextView textShellCount;
    @BindView(R.id.text_get_desc)
    TextView textGetDesc;
    @BindView(R.id.img_avator)
    ImageView imgAvator;
    @BindView(R.id.text_name)
    NameWithVipTextView textName;
    @BindView(R.id.text_follow)
    TextView textFollow;
    @BindView(R.id.text_info)
    TextView textInfo;

    /**
     * Set only by bindFollow and read by updateFollowButton, so it must be assigned before the
     * button is styled.
     */
    private boolean followed;
    /**
     * After bindShell this is never null: a null argument is replaced with an empty UserInfo.
     */
    private UserInfo userInfo;

    public ShellPaperDetailHead(Context context) {
        super(context);
    }

    public ShellPaperDetailHead(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShellPaperDetailHead(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ShellPaperDetailHead(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Views are looked up only here, so every bind method called before inflation finishes
        // would hit null fields.
        ButterKnife.bind(this);
    }

    /**
     * Fills the banner, owner row and summary from one ShellPaper. sysVip only sets the name
     * colour and the VIP mark. It does not touch the follow button, which bindFollow handles.
     */
    public void bindShell(ShellPaper shellPaper, boolean sysVip, UserInfo userInfo) {
        this.userInfo = userInfo;
        // Using an empty UserInfo keeps the later getAvatarUrl and getName calls from throwing on
        // a null owner.
        if (this.userInfo == null) {
            this.userInfo = new UserInfo();
        }
        int screenWidth = AndroidUtils.getScreenWidth(AppController.instance().getApplication());
        // A zero grab count for the viewer hides the count and its caption and uses the short
        // banner. Any other count shows the number on the tall banner.
        if (shellPaper.getMyGrabCn() == 0) {
            textShellCount.setVisibility(GONE);
            textGetDesc.setVisibility(GONE);
            // The width is multiplied as an int and then divided as a float, keeping the image's
            // 328:1500 ratio; for a 1080 px screen this gives 354240 / 1500 = 236.16, truncated to
            // 236 px.
            int height = (int) (screenWidth * 328/1500f);
            vgShell.getLayoutParams().height = height;
            vgShell.setBackgroundDrawable(new BitmapDrawable(AppServices.getImageService().loadResourceBitmapSized(R.drawable.bg_shell_detail_short,
                    screenWidth, height)));
        } else {
            textShellCount.setVisibility(VISIBLE);
            textGetDesc.setVisibility(VISIBLE);
            textShellCount.setText(String.valueOf(shellPaper.getMyGrabCn()));
            // The same scaling at 660:1500: on a 1080 px screen, 712800 / 1500 = 475.2, truncated
            // to 475 px.
            int height = (int) (screenWidth * 660/1500f);
            vgShell.getLayoutParams().height = height;
            vgShell.setBackgroundDrawable(new BitmapDrawable(AppServices.getImageService().loadResourceBitmapSized(R.drawable.bg_shell_detail_large, screenWidth,
                   height)));
        }

        // The default avatar appears while the owner's image loads or when its URL is missing.
        AppServices.getImageService().displayImageWithPlaceholder(this.userInfo.getAvatarUrl(), imgAvator, R.drawable.default_avatar);
        textName.setText(getContext().getString(R.string.shell_owner_desc, this.userInfo.getName()));

        if (sysVip) {
            textName.setTextColor(ContextCompat.getColor(getContext(), R.color.main_yellow));
        } else {
            textName.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color_33));
        }
        textName.setIsVIP(sysVip);
        textName.setDrawableClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.trackClick(v);
            }
        });

        // Four summary texts, chosen by single versus multi-part and by whether every part has
        // been grabbed (grabCn equal to partCn). Single papers only quote the total shell count.
        if (shellPaper.isSingle()) {
            if ((shellPaper.getGrabCn() != shellPaper.getPartCn())) {
                textInfo.setText(getContext().getString(R.string.shell_detail_info_single_not_receive,
                        shellPaper.getTotalShellCn()));
            } else {
                textInfo.setText(getContext().getString(R.string.shell_detail_info_single_received, shellPaper.getTotalShellCn()));
            }
        } else {
            // For example, a multi-part paper with grabCn 3 and partCn 5 shows the in-progress
            // text with 3, 5, the grabbed shells and the total. At 5 of 5 it switches to the
            // finished text with just the part count and the total.
            if (shellPaper.getGrabCn() != shellPaper.getPartCn()) {
                textInfo.setText(getContext().getString(R.string.shell_detail_info, shellPaper.getGrabCn(), shellPaper.getPartCn(),
                        shellPaper.getGrabShellCn(), shellPaper.getTotalShellCn()));
            } else {
                textInfo.setText(getContext().getString(R.string.shell_detail_info_finish, shellPaper.getPartCn(), shellPaper.getTotalShellCn
                        ()));
            }
        }

        imgAvator.setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.trackClick(v);
            }
        });
    }

    /**
     * When the paper's uid matches the signed-in account, the follow button is hidden and followed
     * is left unchanged. Otherwise the flag is stored before updateFollowButton reads it.
     */
    public void bindFollow(ShellPaper pager, boolean followed) {
        if (pager.getUid() == AppServices.getAccountManager().getUserId()) {
            textFollow.setVisibility(GONE);
        } else {
            this.followed = followed;
            textFollow.setOnClickListener(new OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View v) {
                    ClickTracker.trackClick(v);
                }
            });
            updateFollowButton();
        }
    }

    /**
     * Always makes the button visible, then picks the grey bordered "already followed" style or
     * the red "follow" style with white text from the stored flag.
     */
    private void updateFollowButton() {
        textFollow.setVisibility(VISIBLE);
        if (followed) {
            textFollow.setText(R.string.already_followed);
            textFollow.setBackgroundResource(R.drawable.bg_gray_corner_25_with_boader);
            textFollow.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color_99));
        } else {
            textFollow.setText(R.string.favourite);
            textFollow.setBackgroundResource(R.drawable.bg_corner_red_25);
            textFollow.setTextColor(Color.WHITE);
        }
    }
}
