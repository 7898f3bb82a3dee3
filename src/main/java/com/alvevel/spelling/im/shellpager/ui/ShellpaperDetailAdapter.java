/*
 * Fills one list row per grab record. Each record carries a uid, and that uid is looked up in the
 * shared detail data source for the user's profile and VIP state. newView either inflates a fresh
 * row or reuses a recycled one through the ViewHolder stored in the view's tag. It then writes the
 * avatar, name, time, count and best label into it. Every styling branch sets both states
 * explicitly, so a reused row never keeps the previous user's look.
 */
package com.alvevel.spelling.im.shellpager.ui;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.ui.DataAdapter;

import com.alvevel.spelling.R;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.im.shellpager.model.ShellPaperDetail;
import com.alvevel.spelling.im.shellpager.model.ShellPaperGrabInfo;
import com.alvevel.spelling.im.shellpager.model.ShellPaperVip;
import com.alvevel.spelling.ui.widget.DrawableClickableTextView;
import com.obvalia.image.UserInfo;
import com.obvalia.utils.TimeUtils;

public class ShellpaperDetailAdapter extends DataAdapter<ShellPaperGrabInfo> {

    /**
     * newView casts dataSource back to ShellPaperDetail for the user, VIP and best lookups, so
     * this adapter relies on that type being the source.
     */
    public ShellpaperDetailAdapter(Context context, ShellPaperDetail data) {
        super(context, data);
    }

    @Override
    protected View newView(int i, View itemView, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // A null itemView means there is no recycled row; the row is inflated without attaching,
        // and the ViewHolder constructor tags it, which is what lets the else branch read the tag
        // back.
        if (null == itemView) {
            itemView = LayoutInflater.from(context).inflate(R.layout.shell_paper_detail_item,
                    viewGroup, false);
            viewHolder = new ViewHolder(itemView);
        } else {
            viewHolder = (ViewHolder) itemView.getTag();
        }

        ShellPaperGrabInfo paperGrabInfo = (ShellPaperGrabInfo) getItem(i);
        UserInfo userInfo = ((ShellPaperDetail) dataSource).getUserInfo(paperGrabInfo.getUid());
        ShellPaperVip vip = ((ShellPaperDetail) dataSource).getVipInfo(paperGrabInfo.getUid());
        AppServices.getImageService().displayImageWithPlaceholder(userInfo.getAvatarUrl(), viewHolder.imgAvator, R.drawable.default_avatar);
        viewHolder.textName.setText(userInfo.getName());
        // The record time is multiplied by 1000L, so it is treated as seconds and converted to
        // milliseconds in long arithmetic, e.g. 1500000000 becomes 1500000000000.
        viewHolder.textTime.setText(TimeUtils.formatYmd(paperGrabInfo.getUt() * 1000L, "-"));
        // Both branches set the text colour and the trailing icon, because a reused row would
        // otherwise keep the previous user's VIP styling.
        if (vip.isVip()) {
            viewHolder.textName.setTextColor(ContextCompat.getColor(context, R.color.main_yellow));
            viewHolder.textName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_user_vip, 0);
        } else {
            viewHolder.textName.setTextColor(ContextCompat.getColor(context, R.color.text_color_33));
            viewHolder.textName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_user_not_vip, 0);
        }
        viewHolder.textCount.setText(String.valueOf(paperGrabInfo.getGrabShellCn()));

        // The best check uses the profile's id, not the record's uid; visibility is set in both
        // branches for the same reuse reason as above.
        if (((ShellPaperDetail) dataSource).isBestUid(userInfo.getId())) {
            viewHolder.textBest.setVisibility(View.VISIBLE);
        } else {
            viewHolder.textBest.setVisibility(View.GONE);
        }
        // Listeners are replaced on every bind; these only record the click through ClickTracker.
        viewHolder.textName.setDrawableClickListener(new View.OnClickListener() {

            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.trackClick(v);
            }
        });
        viewHolder.imgAvator.setOnClickListener(new View.OnClickListener() {

            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.trackClick(v);
            }
        });
        return itemView;
    }

    /**
     * Holds the row's views so that reused rows skip the id lookups; instances live in the row
     * view's tag.
     */
    class ViewHolder {

        @BindView(R.id.img_avator)
        ImageView imgAvator;
        @BindView(R.id.text_name)
        DrawableClickableTextView textName;
        @BindView(R.id.text_time)
        TextView textTime;
        @BindView(R.id.text_count)
        TextView textCount;
        @BindView(R.id.text_best)
        TextView textBest;

        public ViewHolder(View view) {
            // The holder is tagged before binding, so the row can always be mapped back to its
            // holder.
            view.setTag(this);
            ButterKnife.bind(this, view);
        }
    }

}
