/*
 * Shows a commodity exchange prompt as a view added straight into the activity's root container
 * rather than a separate window. The static show either rebinds an alert already present under
 * vgExchangePrompt or inflates a new one, binds it and adds it, so this path never stacks two
 * alerts on a live activity. Binding sets the title, the picture and the target commodity, and
 * attaches the close and exchange handlers. Both handlers close the prompt by removing the view
 * from its parent.
 */
package com.alvevel.spelling.user.achievement.ui;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.ui.ViewUtils;

import com.alvevel.spelling.R;
import com.alvevel.spelling.activity.BaseActivity;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.user.achievement.data.CommodityInfo;
import com.obvalia.statistics.UmengReporter;

public class ExchangePromptAlert extends FrameLayout {

    private ImageView closeButton;
    private ImageView commodityImage;
    private TextView exchangeButton;
    private TextView titleText;
    private CommodityInfo commodity;

    public ExchangePromptAlert(@NonNull Context context) {
        super(context);
    }

    public ExchangePromptAlert(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ExchangePromptAlert(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static void show(Activity activity, CommodityInfo commodity, String desc) {
        if (isShowing(activity)) {
            // The cast relies on the view carrying vgExchangePrompt being this alert. Rebinding
            // replaces its title, picture and target commodity in place.
            ExchangePromptAlert promptAlert = (ExchangePromptAlert) activity.findViewById(R.id.vgExchangePrompt);
            promptAlert.bind(commodity, desc);
        } else {
            LayoutInflater inflater = LayoutInflater.from(activity);
            ViewGroup rootView = ViewUtils.getRootContainer(activity);
            if (rootView != null) {
                // Inflated with the root only for layout params and not attached, so it is bound
                // before addView and appears already filled.
                ExchangePromptAlert exchangePromptAlert = (ExchangePromptAlert) inflater.inflate(R.layout.dlg_exchange_prompt, rootView, false);
                exchangePromptAlert.bind(commodity, desc);
                rootView.addView(exchangePromptAlert);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // These fields are set only here, so an alert must come from inflating the layout, as show
        // does, before bind can use them.
        closeButton = (ImageView) findViewById(R.id.ivClose);
        commodityImage = (ImageView) findViewById(R.id.imvCommodity);
        exchangeButton = (TextView) findViewById(R.id.tvExchange);
        titleText = (TextView) findViewById(R.id.tvTitle);
    }

    private void bindListeners() {
        // Called on every bind. setOnClickListener replaces any earlier handler, so rebinding the
        // same view does not stack listeners.
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.trackClick(view);
                dismiss();
            }
        });
        exchangeButton.setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.trackClick(v);
                Activity activity = ViewUtils.getActivity(ExchangePromptAlert.this);
                if (activity != null) {
                    // The commodity is read from the field at click time, so a later bind on the
                    // same view changes which topic list opens.
                    CommodityTopicListActivity.start(activity, AppServices.getAccountManager().getUserId(), commodity.getTopicId());
                    UmengReporter.report(activity, "My_Collection", "引导兑换弹框马上点击");
                }
                // Runs even when no activity is found, so the prompt always closes on this tap.
                dismiss();
            }
        });
    }

    private void dismiss() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    private static boolean isShowing(Activity activity) {
        // Returns false for a dead activity, and show then takes the inflate path.
        return !BaseActivity.isActivityDead(activity) && activity.findViewById(R.id.vgExchangePrompt) != null;
    }

    private void bind(CommodityInfo commodity, String desc) {
        titleText.setText(desc);
        AppServices.getImageService().displayImage(commodity.getPictureOnUrl(), commodityImage);
        this.commodity = commodity;
        bindListeners();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch that reaches the overlay itself, so taps outside its buttons do not
        // pass to views beneath it.
        return true;
    }
}
