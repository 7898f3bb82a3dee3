/*
 * Footer that hosts a loading animation at the bottom of its parent. It starts with zero height,
 * so it stays hidden until a caller grows it through setLayoutHeight. setState starts the
 * animation for LOADING and resets it for any other value.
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

public class MfwRecyclerViewFoot extends RelativeLayout {

    /**
     * Computed once, when the class loads, from the screen unit height.
     */
    public static final int DEFAULT_HEIGHT = Dimens.ScreenSize.unitHeight() * 2;//底部刷新组件默认高度，单位像素
    /**
     * With a unit height of 50 px, DEFAULT_HEIGHT is 100 and MAX_HEIGHT is 200.
     */
    private static final int MAX_HEIGHT = DEFAULT_HEIGHT * 2;

    public static final int HIDE = 0;
    public static final int LOADING = 3;

    private SubmarineLoadingLayout loadingLayout;
    private RelativeLayout.LayoutParams layoutParams;
    private Context context;

    private int state;//当前状态
    private int defaultHeight;//默认（刚好占满一个View）的高度

    public MfwRecyclerViewFoot(Context context) {
        super(context);
        init();
    }

    public MfwRecyclerViewFoot(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MfwRecyclerViewFoot(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        context = getContext();
        state = HIDE;
        defaultHeight = DEFAULT_HEIGHT;
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,0);
        layoutParams.addRule(ALIGN_PARENT_BOTTOM);
        setLayoutParams(layoutParams);
        // With a null attribute set, the loading layout reads only theme defaults for the
        // PullToRefresh attributes. The array is recycled right after being handed to its
        // constructor.
        TypedArray attr = context.obtainStyledAttributes(null,R.styleable.PullToRefresh);
        loadingLayout = new SubmarineLoadingLayout(context, PullToRefreshBase.Mode.PULL_FROM_START,PullToRefreshBase.Orientation.VERTICAL, attr);
        attr.recycle();
        loadingLayout.setBackgroundColor(Color.WHITE);
        addView(loadingLayout,new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT));
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        if(state == LOADING){
            loadingLayout.startLoading();
        }else{
            loadingLayout.resetLoading();
        }
    }

    public int getLayoutHeight(){
        return layoutParams.height;
    }

    public void setLayoutHeight(int height){
        // Heights over the cap are ignored, not clamped: with a cap of 200, a request of 250 keeps
        // the previous height. Negative values are not checked.
        if(height > MAX_HEIGHT) return;
        layoutParams.height = height;
        setLayoutParams(layoutParams);
    }

    public int getDefaultHeight() {
        return defaultHeight;
    }
}
