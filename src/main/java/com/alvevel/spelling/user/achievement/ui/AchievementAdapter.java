/*
 * Shows purchasable commodities as list items whose picture and background depend on how many
 * pieces of each one the cache reports, and opens a buy or exchange dialog on click. newView binds
 * each item and records its holder and view, so updateCommodityImage can later swap in a rendered
 * piece bitmap and notifyObservers can clear images. A click passes an owner check, reports
 * analytics events and shows BuyCommodityAlert. An exchange re-binds the list and posts an event
 * on the EventBus. One MediaPlayer, shared through player and isPlaying, plays the exchange sound
 * and is stopped when the dialog is dismissed.
 */
package com.alvevel.spelling.user.achievement.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.pagedlist.ObservableList;
import cn.cydevex.ui.DataAdapter;

import com.alvevel.spelling.R;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.user.achievement.data.AchievementManager;
import com.alvevel.spelling.user.achievement.data.CommodityInfo;
import com.alvevel.spelling.user.achievement.data.ExpInfo;
import com.alvevel.spelling.user.achievement.data.PieceBitmapCache;
import com.obvalia.statistics.UmengReporter;
import com.obvalia.utils.EnumHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class AchievementAdapter extends DataAdapter<CommodityInfo> {
    /**
     * Holds the views of one inflated item and the id of the commodity it was last bound to;
     * commodityId is rewritten on every bind, so a recycled holder names the item it currently
     * shows.
     */
    private static class AchievementViewHolder {
        private ImageView commodityImage;
        private ImageView backgroundImage;
        private long commodityId;
        private TextView nameView;
    }

    private final PieceBitmapCache achievementManager;
    private final long ownerId;
    /**
     * Gains one entry per inflated item view, not per bind, and entries are never removed here;
     * updateCommodityImage searches it.
     */
    private final List<AchievementViewHolder> viewHolders = new ArrayList<>();
    /**
     * Non-null, with isPlaying true, only between a successful start and either completion or
     * stopPlayer.
     */
    private MediaPlayer player;
    private boolean isPlaying = false;

    public AchievementAdapter(Context context, ObservableList<? extends CommodityInfo> sellItems,
                              long ownerId, PieceBitmapCache achievementManager) {
        super(context, sellItems);
        this.ownerId = ownerId;
        this.achievementManager = achievementManager;
    }

    /**
     * Every view handed out by newView; being a set, a recycled view is stored only once.
     */
    private Set<View> boundViews = new HashSet<>();

    // Releases the commodity images of every view this adapter has bound
    public void notifyObservers() {
        for (View view: boundViews) {
            AchievementViewHolder holder = (AchievementViewHolder) view.getTag();
            if (holder != null) {
                holder.commodityImage.setImageDrawable(null);
            }
        }
    }

    @Override
    protected View newView(int position, View convertView, ViewGroup parent) {
        final Context viewContext = parent.getContext();
        parent.setClipChildren(false);

        AchievementViewHolder holder;
        Bitmap backgroundBitmap = null;
        // A null convertView means a fresh item: inflate it, build the holder and keep it in
        // viewHolders; otherwise reuse the holder stored as the view's tag.
        if (null == convertView) {
            convertView = LayoutInflater.from(viewContext).inflate(
                    R.layout.view_item_commodity, parent, false);

            holder = new AchievementViewHolder();
            viewHolders.add(holder);
            holder.commodityImage = (ImageView) convertView.findViewById(R.id.imvCommodity);
            holder.backgroundImage = (ImageView) convertView.findViewById(R.id.imvBackGround);
            holder.nameView = (TextView) convertView.findViewById(R.id.tvName);

            convertView.setTag(holder);
        } else {
            holder = (AchievementViewHolder) convertView.getTag();
        }
        boundViews.add(convertView);
        final CommodityInfo commodityInfo = (CommodityInfo) getItem(position);

        holder.commodityId = commodityInfo.getCommodityId();
        holder.nameView.setText(commodityInfo.getName());

        // Chooses the picture by piece count: a selected item or a count of 4 shows the on
        // picture, a count of 0 the off picture, and any other count, e.g. 2, the rendered piece
        // bitmap.
        if (commodityInfo.isSelected() || achievementManager.countPieces(commodityInfo.getCommodityId()) == 4) {
            String picUrl = commodityInfo.getPictureOnUrl();
            AppServices.getImageService().displayImageScaled(picUrl, holder.commodityImage);

        } else if (achievementManager.countPieces(commodityInfo.getCommodityId()) == 0) {
            String picUrl = commodityInfo.getPictureOffUrl();
            AppServices.getImageService().displayImageScaled(picUrl, holder.commodityImage);

        } else {
            // A cached rendering is used if present; otherwise the off picture stands in while the
            // on picture is preloaded with no target and a render is requested, and
            // updateCommodityImage can put the result in place later.
            final Bitmap bitmap = achievementManager.getBitmap(commodityInfo.getCommodityId());
            if (bitmap != null) {
                holder.commodityImage.setImageBitmap(bitmap);
            } else {
                String picUrl = commodityInfo.getPictureOffUrl();
                AppServices.getImageService().displayImageScaled(picUrl, holder.commodityImage);
                AppServices.getImageService().loadImage(commodityInfo.getPictureOnUrl(), null);
                achievementManager.requestRender(commodityInfo);
            }
            // Partial items get the piece hint background, which the type checks below may still
            // replace.
            backgroundBitmap = AppServices.getImageService().loadResourceBitmap(context, R.drawable.icon_commodity_piece_hint);
        }

        // The type one or three and the type two backgrounds override the piece hint; the fishbowl
        // is used only when nothing was chosen, e.g. a count of 4 with none of the three types.
        if (commodityInfo.isCommodityTypeOne() || commodityInfo.isCommodityTypeThree()) {
            backgroundBitmap = AppServices.getImageService().loadResourceBitmap(context, R.drawable.icon_commodity_unsaleable_hint);
        } else if (commodityInfo.isCommodityTypeTwo()) {//特价
            backgroundBitmap = AppServices.getImageService().loadResourceBitmap(context, R.drawable.icon_commodity_discount);
        } else if (backgroundBitmap == null) {//鱼缸
            backgroundBitmap = AppServices.getImageService().loadResourceBitmap(context, R.drawable.icon_fishbowl);
        }
        holder.backgroundImage.setImageBitmap(backgroundBitmap);

        // A new listener is set on each bind, so a recycled view acts on the commodityInfo it
        // currently shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.trackClick(v);
                // A click does nothing when ownerId is non-zero and differs from the value of
                // getUserId(). An ownerId of 0 always passes.
                if (ownerId != 0 && ownerId != AppServices.getAccountManager().getUserId()) {
                    return;
                }

                if (AppServices.getAccountManager().isGuest()) {
                    UmengReporter.report(context, "Visitor_Version", "成就页点击海洋宝贝");
                } else {
                    UmengReporter.report(viewContext, "My_Collection", "点击成就动物");
                }

                if (commodityInfo.isCommodityTypeTwo()) {
                    UmengReporter.report(context, "My_Collection", "特价成就点击");
                }

                // The cast requires the parent's context to be an Activity; any other context
                // throws ClassCastException.
                Activity activity = (Activity) viewContext;
                if (commodityInfo.getCommodityId() == 247260945455118L) {
                    UmengReporter.report(context, "My_Collection", "潜水员点击");
                }

                // The dialog receives the current piece count. After an exchange, the whole list
                // is re-bound so pictures and backgrounds reflect the new counts, and closing the
                // dialog stops any exchange sound.
                BuyCommodityAlert.show(activity, commodityInfo,
                        achievementManager.countPieces(commodityInfo.getCommodityId()),
                        achievementManager,
                        new BuyCommodityAlert.ExchangeListener() {
                            @Override
                            public void onExchanged(ExpInfo expInfo) {
                                AchievementAdapter.this.notifyDataSetChanged();
                                EventBus.getDefault().post(new EnumHolder(
                                        AchievementManager.ExpEventType.ExchangeCommodity));
                            }
                        }, new BuyCommodityAlert.DismissListener() {
                            @Override
                            public void onDismiss() {
                                stopPlayer();
                            }
                        });

                // Only this one commodity id plays the exchange sound, started right after the
                // dialog is shown.
                if (commodityInfo.getCommodityId() == 225452485672964L) {
                    playExchangeSound();
                }
            }
        });

        return convertView;
    }

    /**
     * Puts a rendered piece bitmap into the first holder bound to commodityId; nothing changes if
     * the cache has no bitmap yet or no holder matches.
     */
    public void updateCommodityImage(long commodityId) {
        Bitmap pieceBitmap = achievementManager.getBitmap(commodityId);
        if (pieceBitmap != null) {
            for (AchievementViewHolder holder : viewHolders) {
                if (holder.commodityId == commodityId) {
                    holder.commodityImage.setImageBitmap(pieceBitmap);
                    break;
                }
            }
        }
    }

    /**
     * Does nothing unless a sound is playing; after stopping, the player is released and cleared
     * so playExchangeSound can create a new one.
     */
    private void stopPlayer() {
        if (player != null && isPlaying) {
            player.stop();
            player.release();
            player = null;
            isPlaying = false;
        }
    }

    /**
     * Returns early while a sound plays, so two players never overlap. MediaPlayer.create returns
     * null on failure, and then nothing plays and isPlaying stays false.
     */
    private void playExchangeSound() {
        if (isPlaying) {
            return;
        }

        player = MediaPlayer.create(context, R.raw.ipad_exchange);

        if (player != null) {
            // On normal completion the player releases itself and resets the shared state, as
            // stopPlayer does.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                    player = null;
                    isPlaying = false;
                }
            });
            player.start();
            isPlaying = true;
        }
    }
}
