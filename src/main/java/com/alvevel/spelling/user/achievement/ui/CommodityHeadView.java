/*
 * Header layout that, once inflated, collects four tab child groups and loads the top background
 * drawable into its background image.
 */
package com.alvevel.spelling.user.achievement.ui;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alvevel.spelling.R;
import com.alvevel.spelling.app.AppServices;

import java.util.ArrayList;
import java.util.List;

public class CommodityHeadView extends ConstraintLayout {

    private List<Object> tabObjects = new ArrayList<>();

    private List<ViewGroup> tabViews = new ArrayList<>();

    private boolean fromTab = true;
    private ImageView backgroundView;

    public CommodityHeadView(Context context) {
        super(context);
    }

    public CommodityHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommodityHeadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Clearing first keeps repeated inflation from duplicating entries. The add order listen,
        // record, pick, money fixes each tab's index, and an id absent from the layout adds null.
        tabViews.clear();

        tabViews.add((ViewGroup) findViewById(R.id.listen));
        tabViews.add((ViewGroup) findViewById(R.id.record));
        tabViews.add((ViewGroup) findViewById(R.id.pick));
        tabViews.add((ViewGroup) findViewById(R.id.money));

        backgroundView = (ImageView) findViewById(R.id.mBackGround);

        // The layout must contain mBackGround as an ImageView, or the cast above fails or
        // backgroundView is null here.
        AppServices.getImageService().displayResource(R.drawable.commodity_top_background, backgroundView);
    }

    public void setFromTab(boolean fromTab) {
        this.fromTab = fromTab;
    }
}
