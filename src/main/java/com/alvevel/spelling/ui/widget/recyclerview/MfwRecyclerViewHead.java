/*
 * Header that hosts a loading animation and starts at zero height, so it is invisible until a
 * caller grows it with setLayoutHeight. The state values DEFAULT, SHOW, ENOUGH_PULL and LOADING
 * map onto the animation: DEFAULT resets it and the other three start it.
 */
package com.alvevel.spelling.ui.widget.recyclerview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import cn.cydevex.ui.widget.pulltorefresh.PullToRefreshBase;
import cn.cydevex.ui.widget.pulltorefresh.internal.SubmarineLoadingLayout;

import com.alvevel.spelling.R;
import com.alvevel.spelling.util.Dimens;

public class MfwRecyclerViewHead extends RelativeLayout {

    /**
     * Three screen unit heights, computed once at class load; with a 50 px unit this is 150 px and
     * MAX_HEIGHT is 200 px.
     */
    private final static int DEFAULT_HEIGHT =  Dimens.ScreenSize.unitHeight() * 3;//头部刷新组件默认高度，单位像素
    private final static int MAX_HEIGHT = DEFAULT_HEIGHT + Dimens.ScreenSize.unitHeight();

    public static final int DEFAULT = 0;//默认状态
    public static final int SHOW = 1;
    public static final int ENOUGH_PULL = 2;
    public static final int LOADING = 3;

    private SubmarineLoadingLayout loadingLayout;
    private int defaultHeight;//默认（刚好占满一个View）的高度
    private RelativeLayout.LayoutParams layoutParams;
    private Context context;

    private int state;//当前状态

    public MfwRecyclerViewHead(Context context) {
        super(context);
        init();
    }

    public MfwRecyclerViewHead(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MfwRecyclerViewHead(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        context = getContext();
        state = DEFAULT;
        defaultHeight = DEFAULT_HEIGHT;
        // Height 0 hides the header; unlike the footer, no bottom-alignment rule is added.
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,0);
        setLayoutParams(layoutParams);
        TypedArray attr = context.obtainStyledAttributes(null,R.styleable.PullToRefresh);
        loadingLayout = new SubmarineLoadingLayout(context, PullToRefreshBase.Mode.PULL_FROM_START,PullToRefreshBase.Orientation.VERTICAL, attr);
        attr.recycle();
        loadingLayout.setBackgroundColor(Color.WHITE);
        addView(loadingLayout,new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT));
    }

    public int getState() {
        return state;
    }

    /**
     * A value outside the four constants is stored but leaves the animation as it was.
     */
    public void setState(int state) {
        this.state = state;
        switch (state){
            case DEFAULT:
                loadingLayout.resetLoading();
                break;
            case SHOW:
            case ENOUGH_PULL:
            case LOADING:
                loadingLayout.startLoading();
                break;
        }
    }

    public int getLayoutHeight(){
        return layoutParams.height;
    }

    /**
     * No upper limit is applied here, so heights above MAX_HEIGHT are accepted. Passing the same
     * params object back to setLayoutParams makes the new height take effect in the next layout.
     */
    public void setLayoutHeight(int height){
        layoutParams.height = height;
        setLayoutParams(layoutParams);
    }

    public int getDefaultHeight() {
        return defaultHeight;
    }
}
