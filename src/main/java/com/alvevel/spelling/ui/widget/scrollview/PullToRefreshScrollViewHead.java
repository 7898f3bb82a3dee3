/*
 * Header placed inside PullToRefreshScrollView's vertical LinearLayout, starting at zero height
 * and resized by the scroll view as the user pulls. Its state decides whether the loading
 * animation runs. setLayoutHeight caps the height at one unit above the default.
 */
package com.alvevel.spelling.ui.widget.scrollview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.cydevex.ui.widget.pulltorefresh.PullToRefreshBase;
import cn.cydevex.ui.widget.pulltorefresh.internal.SubmarineLoadingLayout;

import com.alvevel.spelling.R;
import com.alvevel.spelling.util.Dimens;

public class PullToRefreshScrollViewHead extends RelativeLayout {

    /**
     * Three unit heights, computed at class load; with a 50 px unit this is 150 px and MAX_HEIGHT
     * is 200 px.
     */
    public final static int DEFAULT_HEIGHT =  Dimens.ScreenSize.unitHeight() * 3;//头部刷新组件默认高度，单位像素
    public final static int MAX_HEIGHT = DEFAULT_HEIGHT + Dimens.ScreenSize.unitHeight();

    public static final int DEFAULT = 0;//默认状态
    public static final int SHOW = 1;
    public static final int ENOUGH_PULL = 2;
    public static final int LOADING = 3;

    public SubmarineLoadingLayout loadingLayout;
    private LinearLayout.LayoutParams layoutParams;
    private Context context;
    private int defaultHeadHeight;//默认（刚好占满一个View）的高度
    private int state;//当前状态

    public PullToRefreshScrollViewHead(Context context) {
        super(context);
        init();
    }

    public PullToRefreshScrollViewHead(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PullToRefreshScrollViewHead(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        context = getContext();
        state = DEFAULT;
        defaultHeadHeight = DEFAULT_HEIGHT;
        // LinearLayout params match the LinearLayout parent that the scroll view adds this head
        // to; a height of 0 keeps it hidden until pulled.
        layoutParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,0);
        setLayoutParams(layoutParams);
        TypedArray attr = context.obtainStyledAttributes(null,R.styleable.PullToRefresh);
        loadingLayout = new SubmarineLoadingLayout(context, PullToRefreshBase.Mode.PULL_FROM_START,PullToRefreshBase.Orientation.VERTICAL, attr);
        attr.recycle();
        loadingLayout.setBackgroundColor(Color.WHITE);
        addView(loadingLayout,new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Receives the height divided by the default height, so values above 1.0 mean the refresh
     * threshold has been passed; the body is empty here.
     */
    public void onPull(float percentage){

    }

    public int getState() {
        return state;
    }

    /**
     * SHOW, ENOUGH_PULL and LOADING run the animation; DEFAULT and any unknown value reset it.
     */
    public void setState(int state) {
        this.state = state;
        switch (state){
            case SHOW:
            case ENOUGH_PULL:
            case LOADING:
                loadingLayout.startLoading();
                break;
            default:
                loadingLayout.resetLoading();
                break;
        }
    }

    public int getLayoutHeight(){
        return layoutParams.height;
    }

    public void setLayoutHeight(int height){
        // Requests over the cap are ignored rather than clamped: with a cap of 200 and a current
        // height of 190, a request of 210 leaves the head at 190.
        if(height > MAX_HEIGHT) return;
        layoutParams.height = height;
        setLayoutParams(layoutParams);
    }

    public int getDefaultHeadHeight() {
        return defaultHeadHeight;
    }
}
