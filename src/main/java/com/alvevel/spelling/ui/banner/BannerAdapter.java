/*
 * Builds one banner page for each item of an observable list: a FrameLayout holding a rounded
 * image loaded from the item's image URL, optionally padded and given a shadow. Tapping the image
 * first notifies the click listener and then opens the item's link through the router. The adapter
 * subscribes to the list in its constructor and calls notifyDataSetChanged when the list reports a
 * change or when setItemSize is called. Scale type, corner radius, border and item size are read
 * in instantiateItem, so they only shape pages built after they are set; BannerView supplies these
 * values and pageWidthRatio.
 */
package com.alvevel.spelling.ui.banner;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.pagedlist.ObservableList;
import cn.cydevex.media.AndroidUtils;

import com.alvevel.spelling.R;
import com.alvevel.spelling.app.AppController;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.ui.widget.CornerImageView;
import com.alvevel.spelling.ui.widget.ShadowDrawable;
import com.obvalia.route.Router;

public class BannerAdapter<T extends BannerItem> extends PagerAdapter implements ObservableList.Observer2 {
    private final Context context;
    private final ObservableList<T> dataSource;
    /**
     * Package-private with no setter; it is called after each page is added to the container, so
     * it can adjust the finished page.
     */
    ItemViewCreatedListener itemViewCreatedListener;

    private BannerView.OnBannerClickListener itemClickListener;
    public BannerAdapter(Context context, ObservableList<T> dataSource, BannerView.OnBannerClickListener clickListener) {
        this.context = context;
        this.dataSource = dataSource;
        this.itemClickListener = clickListener;
        this.dataSource.addObserver(this);
    }

    public void setItemClickListener(BannerView.OnBannerClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the FrameLayout that instantiateItem returned for this position.
        container.removeView((View) object);
    }


    /**
     * Both stay 0 until setItemSize is called, and they become each page's layout size inside the
     * pager.
     */
    private int itemWidth, itemHeight;

    public void setItemSize(int width, int height) {
        this.itemWidth = width;
        this.itemHeight = height;
        notifyDataSetChanged();
    }

    private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;

    public void setScaleType(ImageView.ScaleType scaleType1) {
        this.scaleType = scaleType1;
    }

    private boolean borderEnabled = true;

    public void setBorderEnabled(boolean b) {
        borderEnabled = b;
    }

    /**
     * 12dp, converted with the application context when the adapter is constructed.
     */
    private int cornerRadius  = AndroidUtils.dpToPx(12f, AppController.instance().getApplication());


    public void setCornerRadius(int corner){
        cornerRadius = corner;
    }

    @Override
    public float getPageWidth(int position) {
       return pageWidthRatio;
    }

    /**
     * The fraction of the pager's width each page takes; for example, 0.8 leaves part of the next
     * page showing. BannerView sets it only when looping is off.
     */
    public float pageWidthRatio = 1;

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // position indexes the data source directly.
        BannerItem item = dataSource.getItem(position);
        final CornerImageView imageView = new CornerImageView(context);

        imageView.setScaleType(scaleType);
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        final FrameLayout itemLayout = new FrameLayout(context);
        decorateItem(itemLayout, imageView);
        AppServices.getImageService().displayImage(item.getImageUrl(), imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.trackClick(v);
                if (null != itemClickListener) {
                    itemClickListener.onBannerClick(item);
                }

                // Runs whether or not a listener is set, and context is cast to Activity, so the
                // adapter needs an Activity context.
                Router.getInstance().open((Activity)context, item.getLinkUrl());
            }
        });
        // The image fills the item layout, while the item layout itself is sized to itemWidth by
        // itemHeight.
        ViewGroup.LayoutParams layoutParams2 = new ViewGroup.LayoutParams(itemWidth, itemHeight);
        itemLayout.addView(imageView, layoutParams);
        itemLayout.setClipChildren(true);
        container.addView(itemLayout, layoutParams2);

        if (null != itemViewCreatedListener) {
            itemViewCreatedListener.onItemViewCreated(imageView, item, itemLayout);
        }
        return itemLayout;
    }

    private void decorateItem(ViewGroup itemLayout, CornerImageView imageView) {
        imageView.setCornerRadii(cornerRadius, cornerRadius, cornerRadius, cornerRadius);

        if (borderEnabled) {
            // With 4dp spacing, the sides get 4dp and the top and bottom 3dp, because 1dp is taken
            // back there. The shadow is shifted down by that same 1dp and blurs over the margin,
            // so it fits inside the padding.
            int margin = BannerView.pageSpacing;
            int padding = AndroidUtils.dpToPx(1f, context);
            itemLayout.setPadding(margin, margin - padding, margin, margin - padding);
            new ShadowDrawable.Builder(itemLayout)
                    .setColor(ContextCompat.getColor(context, R.color.white))
                    .setRadius(cornerRadius).setShadowColor(ContextCompat.getColor(context, R.color.black_8))
                    .setShadowRadius(margin)
                    .setDx(0).setDy(padding).apply();
        }
    }

    @Override
    public int getCount() {
        // A null source counts as an empty pager.
        return dataSource == null? 0 : dataSource.getCount();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Matches by identity, because instantiateItem returns the page view itself as its key.
        return view == object;
    }

    @Override
    public void onChanged2() {
        notifyDataSetChanged();
    }

    public interface ItemViewCreatedListener {
        void onItemViewCreated(CornerImageView imageView, BannerItem item, FrameLayout itemLayout);
    }
}
