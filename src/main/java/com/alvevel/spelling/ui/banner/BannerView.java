/*
 * A RelativeLayout that pages through banner items from an ApiRequest, with a row of dot
 * indicators at the bottom. init builds a looping pager and the indicator row, and setSizeConfig
 * may swap the pager and change spacing. setList binds the data through a BannerAdapter and
 * registers for load callbacks. updateLayout works out the pager and page sizes from screen width,
 * margins and aspectRatio and passes the item size to the adapter; it runs after mode, config or
 * list changes and after each finished load. A finished load also rebuilds the indicators and
 * hides the view when the list is empty.
 */
package com.alvevel.spelling.ui.banner;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.cydevex.pagedlist.PageLoader;
import cn.cydevex.media.AndroidUtils;
import cn.cydevex.ui.widget.InfiniteLoopViewPager;

import com.alvevel.spelling.R;
import com.alvevel.spelling.app.AppController;
import com.alvevel.spelling.util.Dimens;
import com.alvevel.spelling.util.request.ApiRequest;

public class BannerView extends RelativeLayout implements ViewPager.OnPageChangeListener, PageLoader.LoadCallback {

    /**
     * Null until setList, so setImageScaleType and setCorner have no effect before it.
     */
    public BannerAdapter adapter;
    public ViewPager viewPager;
    private ApiRequest dataList;
    public RelativeLayout.LayoutParams indicatorLayoutParams;
    public LinearLayout indicatorContainer;
    public MarginLayoutParams selfLayoutParams;
    /**
     * The last page reported as selected; rebuilt indicators use it to mark which dot is selected.
     */
    private int currentIndex;
    /**
     * Static and shared by every banner and by BannerAdapter, which uses it as the border margin
     * around each page.
     */
    public static int pageSpacing = AndroidUtils.dpToPx(4f, AppController.instance().getApplication());

    public BannerView(@NonNull Context context) {
        super(context);
        init();
    }

    public BannerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BannerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BannerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    //page与屏幕之间的间隙
    private int pageMargin = AndroidUtils.dpToPx(4f, getContext());
    /**
     * These field initializers run after the super constructor and before init(), so getContext()
     * already works and init sees their values.
     */
    private int verticalPadding = AndroidUtils.dpToPx(6f, getContext());
    //page两边的间隙
    private int sideSpace = AndroidUtils.dpToPx(18f, getContext());
    //page左边的间隙，小于0时使用sideSpace
    private int sideOffset = -1;

    private boolean fullWidthMode;

    /**
     * A looping pager is kept as it is; every other call replaces the pager. The new pager has no
     * adapter, so setList has to come after any call that swaps it, including setSizeConfig.
     */
    void setLoop(boolean loop) {
        this.loopEnabled = loop;
        if (loop && viewPager instanceof InfiniteLoopViewPager) {
            return;
        }

        if (null != viewPager) {
            removeView(viewPager);
        }

        if (loop) {
            viewPager = new FastInfiniteLoopViewPager(getContext());
            // Touches that reach this view itself, such as on the margins beside the narrower
            // pager, are passed on so they still drive it.
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return viewPager.dispatchTouchEvent(event);
                }
            });
        } else {
            viewPager = new MyViewPager(getContext());
        }
        RelativeLayout.LayoutParams vpLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Index 0 places the pager under the indicator row, which is added later.
        addView(viewPager, 0, vpLayoutParams);
        viewPager.setOnPageChangeListener(this);
        viewPager.setPageMargin(pageMargin);
        viewPager.setId(R.id.viewPager);
        // Turning clipping off, together with keeping two offscreen pages, lets neighbouring pages
        // draw in the space beside the pager.
        viewPager.setClipChildren(false);
        viewPager.setOffscreenPageLimit(2);
    }

    /**
     * setLoop runs first so that a pager exists before any later layout work.
     */
    protected void init() {
        setLoop(true);

        indicatorContainer = new LinearLayout(getContext());
        indicatorContainer.setPadding(0, 0, 0, AndroidUtils.dpToPx(12f, getContext()));
        indicatorLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        indicatorLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        indicatorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addView(indicatorContainer, indicatorLayoutParams);


        //pagerView有自己的切图，这里需要有一定的padding，防止图片被切。
        setClipChildren(false);
        setPadding(0, verticalPadding, 0, verticalPadding);

        selfLayoutParams = new MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(selfLayoutParams);
    }

    public void setMode(boolean fullWidth) {
        fullWidthMode = fullWidth;
        updateLayout();
    }

    /**
     * A negative field means keep the current value, but int fields default to 0, so a field left
     * unset applies 0; an unset sideSpace, for instance, switches clipping on.
     */
    public void setSizeConfig(SizeConfig sizeConfig) {
        setLoop(sizeConfig.loop);
        if (sizeConfig.sideSpace >= 0) {
            this.sideSpace = sizeConfig.sideSpace;

            //sizeConfig.sideSpace = 0 实际是想去除剪切显示，ViewPager和父View都需要设置才行。
            if (this.sideSpace == 0 ) {
                this.setClipChildren(true);
                this.viewPager.setClipChildren(true);
            } else {
                this.setClipChildren(false);
                this.viewPager.setClipChildren(false);
            }

        }
        if (sizeConfig.sideOffset >= 0) {
            this.sideOffset = sizeConfig.sideOffset;
        }
        if (sizeConfig.verticalPadding >= 0) {
            this.verticalPadding = sizeConfig.verticalPadding;
            this.setPadding(0, verticalPadding, 0, verticalPadding);
        }
        if (sizeConfig.pageMargin >= 0) {
            this.pageMargin = sizeConfig.pageMargin;
            if (null != viewPager) {
                viewPager.setPageMargin(pageMargin);
            }
        }
        if (sizeConfig.hideIndicators) {
            indicatorContainer.setVisibility(GONE);
        } else {
            indicatorContainer.setVisibility(VISIBLE);
        }
        // Stored so that updateIndicators does not make a hidden row visible again.
        indicatorsHidden = sizeConfig.hideIndicators;
        // autoPlay only reaches a looping pager and is ignored otherwise.
        if (viewPager instanceof InfiniteLoopViewPager) {
            ((InfiniteLoopViewPager) viewPager).setAutoPlay(sizeConfig.autoPlay);
        }

        aspectRatioEnabled = sizeConfig.aspectRatioEnabled;
        updateLayout();
    }

    /**
     * 设置图片缩放类型
     * @param scaleTypeEnum
     */
    public void setImageScaleType(ImageView.ScaleType scaleTypeEnum) {
        if (null != adapter && null != scaleTypeEnum) {
            adapter.setScaleType(scaleTypeEnum);
        }
    }

    /**
     * Every field except loop is package-private, so only code in this package can fill them in.
     */
    public static class SizeConfig {
        /**
         * 内容的显示之间的间隙
         */
        int pageMargin;
        /**
         * 上下的边距
         */
        int verticalPadding;
        /**
         * 一边的边距
         */
        int sideSpace;
        /**
         * pager left 距离屏幕的左边的距离
         */
        int sideOffset;
        boolean aspectRatioEnabled;

        boolean hideIndicators;
        boolean autoPlay;
        public boolean loop;
    }

    /**
     * The adapter takes the current click listener, and the indicators and layout (including the
     * adapter's item size) are set up before the adapter is attached to the pager.
     */
    public void setList(ApiRequest dataList) {
        this.dataList = dataList;
        adapter = new BannerAdapter<>(getContext(), dataList, clickListener);
        dataList.addLoadCallback(this);
        updateIndicators();
        updateLayout();
        viewPager.setAdapter(adapter);
    }

    public void setCorner(int corner){
        if (null != adapter) {
            adapter.setCornerRadius(corner);
        }
    }

    private boolean aspectRatioEnabled = true;
    private boolean indicatorsHidden = false;
    public boolean loopEnabled = true;

    private float aspectRatio;

    /**
     * Example in the default mode: screen 1080, pageMargin 12, sideSpace 54, sideOffset -1 gives
     * page width 1080 - 24 - 54 - 54 = 948. With aspectRatio 2 and pageSpacing 12, the height is
     * (948 - 24) / 2 + 24 = 486, and 66 + 948 + 66 fills the screen. When aspectRatioEnabled is
     * set, the height keeps 2 * pageSpacing for the adapter's border, which the same flag turns
     * on.
     */
    private void updateLayout() {
        if (null == getContext()) {
            return;
        }

        // stays 0 in full width mode
        int pageWidth = 0;
        if (fullWidthMode) {
            // The full-width mode uses 60% of the screen for the pager, with side margins of 20%
            // of that width minus pageMargin.
            int itemWidth = (int) (AndroidUtils.getScreenWidth(getContext()) * 0.6);
            int pageHeight = 0;
            if (!aspectRatioEnabled) {
                pageHeight = (int) (itemWidth / this.aspectRatio);
            } else {
                pageHeight = (int) ((itemWidth -  2 * pageSpacing) / this.aspectRatio) + 2 * pageSpacing;
            }

            viewPager.getLayoutParams().height = pageHeight;
            viewPager.getLayoutParams().width = itemWidth;

            getLayoutParams().height = verticalPadding * 2 + pageHeight;
            ((MarginLayoutParams)viewPager.getLayoutParams()).leftMargin = (int) (itemWidth * 0.2 - pageMargin);
            ((MarginLayoutParams)viewPager.getLayoutParams()).rightMargin = (int) (itemWidth * 0.2 - pageMargin);

            if (null != adapter) {
                adapter.setBorderEnabled(aspectRatioEnabled);
                adapter.setItemSize(itemWidth, pageHeight);
            }
        } else {
            pageWidth = AndroidUtils.getScreenWidth(getContext()) - pageMargin * 2 - sideSpace - (sideOffset >= 0 ? sideOffset : sideSpace);
            int pageHeight = 0;
            if (!aspectRatioEnabled) {
                pageHeight = (int) (pageWidth / this.aspectRatio);
            } else {

                pageHeight = (int) ((pageWidth - 2 * pageSpacing) / this.aspectRatio) + 2 * pageSpacing;
            }

            viewPager.getLayoutParams().height = pageHeight;
            viewPager.getLayoutParams().width = pageWidth;

            getLayoutParams().height = verticalPadding * 2 + pageHeight;
            if (sideOffset >= 0) {
                ((MarginLayoutParams)viewPager.getLayoutParams()).leftMargin = pageMargin + sideOffset;
            } else {
                ((MarginLayoutParams)viewPager.getLayoutParams()).leftMargin = pageMargin + sideSpace;
            }

            ((MarginLayoutParams)viewPager.getLayoutParams()).rightMargin = pageMargin + sideSpace;

            if (null != adapter) {
                adapter.setBorderEnabled(aspectRatioEnabled);
                adapter.setItemSize(pageWidth, pageHeight);
            }
        }

        // Without looping, the pager spans the width minus pageMargin, and pages narrow through
        // pageWidthRatio instead. For example, 948 over a Dimens screen width of 1080 gives about
        // 0.878; in full-width mode pageWidth stays 0, so the ratio becomes 0.
        if (!loopEnabled) {
            MarginLayoutParams params = (MarginLayoutParams) viewPager.getLayoutParams();
            params.leftMargin = pageMargin;
            params.rightMargin = pageMargin;
            viewPager.getLayoutParams().width = LayoutParams.MATCH_PARENT;
            if (null != adapter && Dimens.getScreenWidth() != 0) {
                adapter.pageWidthRatio = (float) pageWidth / Dimens.getScreenWidth();
            }


            if (null != adapter && viewPager instanceof MyViewPager) {
                // With a ratio of 0.878, 1 / ratio is about 1.14, so a single item turns paging
                // off and two turn it on; a ratio of 0 skips the test and leaves paging on.
                if (adapter.pageWidthRatio != 0 && adapter.getCount() <= 1.f / adapter.pageWidthRatio) {
                    ((MyViewPager)viewPager).setPagingEnabled(false);
                } else {
                    ((MyViewPager)viewPager).setPagingEnabled(true);
                }
            }
        }
    }

    OnIndicatorViewCreatedListener indicatorViewCreatedListener;

    /**
     * Builds one dot per item, only when there are at least two items, with 5dp between dots. The
     * listener may change each dot's params before the dot is added.
     */
    private void updateIndicators() {
        indicatorContainer.removeAllViews();
        if (null != dataList && dataList.getCount() > 1) {
            if (!indicatorsHidden) {
                indicatorContainer.setVisibility(VISIBLE);
            }
            for (int i = 0; i < dataList.getCount(); i++) {
                ImageView ivCircle = new ImageView(getContext());
                LinearLayout.LayoutParams circleLayoutParams = new LinearLayout.LayoutParams(Dimens.ScreenSize.getIndicatorSize(), Dimens.ScreenSize.getIndicatorSize());
                if (i != dataList.getCount() - 1) {
                    circleLayoutParams.rightMargin = AndroidUtils.dpToPx(5f, getContext());
                }

                ivCircle.setBackgroundResource(R.drawable.indicator_bg_v2);
                if (null != indicatorViewCreatedListener) {
                    indicatorViewCreatedListener.onIndicatorViewCreated(ivCircle, circleLayoutParams);
                }
                indicatorContainer.addView(ivCircle, circleLayoutParams);
                ivCircle.setSelected(currentIndex == i);
            }
        } else {
            indicatorContainer.setVisibility(GONE);
        }
    }

    public void setIndicatorImageViewCreatedListener(OnIndicatorViewCreatedListener onIndicatorViewCreatedListener) {
        indicatorViewCreatedListener = onIndicatorViewCreatedListener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        for (int i = 0; i < indicatorContainer.getChildCount(); i++) {
            indicatorContainer.getChildAt(i).setSelected(i == position);
        }
        currentIndex = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onLoadFinished(boolean isLoadedAll, boolean isEmpty, String reason) {
        if (null != dataList && dataList.getCount() > 0) {
            updateIndicators();
            updateLayout();
            setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);
        }
    }

    /**
     * Kept here so that an adapter created later in setList still receives it.
     */
    private BannerView.OnBannerClickListener clickListener;

    public void setOnBannerClickListener(BannerView.OnBannerClickListener clickListener) {
        this.clickListener = clickListener;
        if (null != adapter) {
            adapter.setItemClickListener(clickListener);
        }
    }

    public interface OnIndicatorViewCreatedListener {
        void onIndicatorViewCreated(ImageView imageView, LinearLayout.LayoutParams imageViewLayoutParams);
    }

    public interface OnBannerClickListener {
        void onBannerClick(BannerItem bannerItem);
    }

    public LinearLayout getVgIndicators() {
        return this.indicatorContainer;
    }
}
