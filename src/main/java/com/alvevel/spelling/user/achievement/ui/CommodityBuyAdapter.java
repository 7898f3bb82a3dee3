/*
 * Lists purchase records, each showing the buyer's name and avatar and a relative purchase time.
 * The buyer is looked up through the adapter's data source as a CommoditySellList. Views are
 * reused through a holder kept as each view's tag.
 */
package com.alvevel.spelling.user.achievement.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvalia.utils.TimeUtils;
import cn.cydevex.ui.DataAdapter;

import com.alvevel.spelling.R;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.user.achievement.data.BoughtRecord;
import com.alvevel.spelling.user.achievement.data.CommoditySellList;
import com.obvalia.image.UserInfo;

public class CommodityBuyAdapter extends DataAdapter<BoughtRecord> {

    public CommodityBuyAdapter(Context context, CommoditySellList commoditySellList) {
        super(context, commoditySellList);
    }

    @Override
    protected View newView(int position, View convertView, ViewGroup parent) {
        final Context viewContext = parent.getContext();

        CommodityBuyViewHolder holder;
        // A fresh view gets a holder filled from its layout; a recycled one reuses the holder from
        // its tag.
        if (null == convertView) {
            convertView = LayoutInflater.from(viewContext).inflate(
                    R.layout.view_item_commodity_buy, parent, false);

            holder = new CommodityBuyViewHolder();
            holder.container = convertView.findViewById(R.id.container);
            holder.avatarImage = (ImageView) convertView.findViewById(R.id.imvAvatar);
            holder.vipImage = (ImageView) convertView.findViewById(R.id.imvVip);
            holder.commodityImage = (ImageView) convertView.findViewById(R.id.imvCommodity);
            holder.nameText = (TextView) convertView.findViewById(R.id.tvName);
            holder.descriptionText = (TextView) convertView.findViewById(R.id.tvDescription);

            convertView.setTag(holder);
        } else {
            holder = (CommodityBuyViewHolder) convertView.getTag();
        }

        BoughtRecord record = (BoughtRecord) getItem(position);

        // The cast holds as long as dataSource is the list passed to the constructor.
        CommoditySellList list = (CommoditySellList) dataSource;
        final UserInfo user = list.findUser(record.getUid());
        // When no user matches the record's uid, the name is blanked and the default avatar is
        // set, so a recycled row keeps nothing of its previous buyer.
        if (user != null) {
            holder.nameText.setText(user.getName());
            AppServices.getImageService().displayImageWithPlaceholder(user.getAvatarUrl(),
                    holder.avatarImage, R.drawable.default_avatar);
        } else {
            holder.nameText.setText("");
            holder.avatarImage.setImageResource(R.drawable.default_avatar);
            holder.container.setOnClickListener(null);
        }

        // getCreateTime is scaled from seconds to milliseconds before relative formatting, e.g.
        // 1500 becomes 1500000.
        holder.descriptionText.setText(context.getString(R.string.commodity_buy_time,
                TimeUtils.formatRelativeTime(record.getCreateTime() * 1000L)));

        return convertView;
    }

    /**
     * Views of one inflated purchase row, looked up once and stored as the view's tag.
     */
    private static class CommodityBuyViewHolder {
        private View container;

        private ImageView avatarImage;
        private ImageView vipImage;
        private ImageView commodityImage;

        private TextView nameText;
        private TextView descriptionText;
    }
}
