/*
 * Plays a full-screen reward animation for gained experience over the activity's root container.
 * show resolves the hosting activity, gates the VIP and ribbon options on the app config, inflates
 * and attaches the alert, and fills in the message, count and pop-up image. playEntrance then
 * sizes the images and runs the fade, the background scale and the pop-up bounce together with a
 * sound. Without VIP the alert dismisses itself after 2200 ms; with VIP it starts the
 * VipAnimTextView shine instead and stays until touched. Any touch cancels the bounce and fades
 * the alert out, and detaching it posts an AdwardDismiss event on the default EventBus.
 */
package com.alvevel.spelling.user.achievement.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import cn.cydevex.media.AndroidUtils;
import cn.cydevex.ui.ViewUtils;

import com.alvevel.spelling.R;
import com.alvevel.spelling.activity.BaseActivity;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.user.achievement.data.AchievementManager;
import com.alvevel.spelling.util.SoundPlayer;
import com.obvalia.utils.EnumHolder;

public class ExperienceGetAlert extends FrameLayout {

    private ImageView bgImage;
    private ImageView popUpImage;
    private ImageView ribbonImage;
    private ImageView shineImage;

    private TextView countText;
    private TextView messageText;
    private VipAnimTextView vipAnimText;

    private ViewGroup popUpLayer;

    /**
     * Both flags are written by show after the app-config check and read by playEntrance and
     * updateLayoutSizes.
     */
    private boolean hasVip;
    private boolean hasRibbon;

    /**
     * Set when the fade-out begins; any later dismiss call only cancels the bounce.
     */
    private boolean dismissing = false;

    /**
     * Pop-up image resource that updateLayoutSizes loads; it stays 0 when show is passed 0.
     */
    private int imageResId = 0;

    /**
     * Kept so that dismiss can cancel the bounce; it is set to null once cancelled.
     */
    private ObjectAnimator popUpAnimator;


    public ExperienceGetAlert(@android.support.annotation.NonNull Context context) {
        super(context);
    }

    public ExperienceGetAlert(@android.support.annotation.NonNull Context context, @android.support.annotation.Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ExperienceGetAlert(@android.support.annotation.NonNull Context context, @android.support.annotation.Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ExperienceGetAlert(@android.support.annotation.NonNull Context context, @android.support.annotation.Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        popUpImage = (ImageView) findViewById(R.id.imvPopUp);
        bgImage = (ImageView) findViewById(R.id.imvBg);
        countText = (TextView) findViewById(R.id.tvCount);
        messageText = (TextView) findViewById(R.id.tvMessage);
        popUpLayer = (ViewGroup) findViewById(R.id.vgPopUp);
        vipAnimText = (VipAnimTextView) findViewById(R.id.tvVip);
        ribbonImage = (ImageView) findViewById(R.id.imvRibbon);
        shineImage = (ImageView) findViewById(R.id.imvShine);

        // The background image is displayed once, at inflation; playEntrance only sizes and scales
        // it.
        AppServices.getImageService().displayResource(R.drawable.bg_exp_get, bgImage);
    }



    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dismiss();
        return true;
    }

    private void dismiss() {
        // Cancelled before the dismissing check, so a tap during the bounce stops it even when a
        // fade-out is already under way, leaving the pop-up frozen at its current scale.
        if (null != popUpAnimator && popUpAnimator.isRunning()) {
            popUpAnimator.cancel();
            popUpAnimator = null;
        }

        if (dismissing) {
            return;
        }

        dismissing = true;
        animate().alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // The parent is null-checked so that removal is skipped if the view no longer has
                // a parent when the fade ends.
                ViewGroup vg = (ViewGroup) getParent();
                if (null != vg) {
                    vg.removeView(ExperienceGetAlert.this);
                }
            }
        }).start();
    }

    /**
     * 显示经验获得界面
     */
    public static void show(Context context, long experience, CharSequence message, int imvPopUp,
                            boolean hasVip, boolean hasRibbon, String vipText) {
        // Returns without showing anything for a null context or for an activity that BaseActivity
        // reports as dead.
        if (context == null) {
            return;
        }

        Activity activity = (Activity) context;
        if (BaseActivity.isActivityDead(activity)) {
            return;
        }

        // When the activity is embedded in a parent activity, the alert goes into the parent's
        // root container instead.
        Activity targetActivity = activity;
        if (activity.getParent() != null) {
            targetActivity = activity.getParent();
        }

        // VIP text and ribbon are honoured only when the app config reports a non-school app;
        // otherwise both flags are false, whatever the caller passed.
        boolean hasVipInner = hasVip && AppServices.getAppConfig().isNotSchoolApp();
        boolean hasRibbonInner = hasRibbon && AppServices.getAppConfig().isNotSchoolApp();

        //inflate view
        ViewGroup rootLayout = ViewUtils.getRootContainer(targetActivity);
        // onFinishInflate has already looked up the child views by the time inflate returns, so
        // the fields used below are set.
        ExperienceGetAlert alert = (ExperienceGetAlert) LayoutInflater.from(targetActivity)
                .inflate(R.layout.view_alert_experience_get, rootLayout, false);

        alert.hasVip = hasVipInner;
        alert.hasRibbon = hasRibbonInner;
        // The layout may lack the VIP text view, so it is null-checked here and again in
        // playEntrance.
        if (alert.vipAnimText != null) {
            alert.vipAnimText.setText(vipText);
        }

        //添加至rootLayout中
        rootLayout.addView(alert);

        //渲染内容
        alert.setText(message);
        alert.setCount(experience);
        // Must run before playEntrance, because updateLayoutSizes loads the bitmap from
        // imageResId.
        alert.setImvPopUp(imvPopUp);

        alert.playEntrance();
    }

    private void playEntrance() {
        // Sizes the images and loads the pop-up bitmap while the alert is still about to be made
        // transparent.
        updateLayoutSizes();

        // Timeline: the whole view fades in over 0 to 300 ms; from 300 ms the background scales up
        // for 300 ms and the pop-up layer bounces for 1000 ms, ending at 1300 ms.
        setAlpha(0);
        bgImage.setScaleX(0);
        bgImage.setScaleY(0);
        popUpLayer.setScaleX(0);
        popUpLayer.setScaleY(0);
        //淡入动画
        this.animate().alpha(1).setDuration(300).start();
        //背景缩放动画
        bgImage.animate().scaleX(1).scaleY(1).setDuration(300).setStartDelay(300).setInterpolator
                (new LinearInterpolator()).start();

        //小红花缩放动画
        popUpAnimator =  ObjectAnimator.ofFloat(this, "popUpScale", 0, 1.2f, 0.9f, 1.1f, 1f);
        // The animator drives setPopUpScale through the popUpScale property name. Its keyframes 0,
        // 1.2, 0.9, 1.1 and 1 are evenly spaced, one every 250 ms, so the layer overshoots,
        // undershoots and overshoots again before settling at full size.
        popUpAnimator.setStartDelay(300);
        popUpAnimator.setDuration(1000);
        popUpAnimator.start();

        SoundPlayer.play(getContext(), R.raw.achievement_get);

        // With VIP the shine starts at 1800 ms, after the bounce has finished, and no auto-dismiss
        // is scheduled, so the alert closes only on touch.
        if (hasVip && vipAnimText != null) {
            vipAnimText.setVisibility(VISIBLE);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    vipAnimText.startShine();
                }
            }, 1800);

        } else {
            //延时消失
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Fires 900 ms after the bounce ends at 1300 ms.
                    dismiss();
                }
            }, 2200);
        }
    }

    private void updateLayoutSizes() {
        // Example for a smaller screen side of 1080 px: fullWidth becomes 864, since the compound
        // assignment truncates back to int, popUpWidth 639 and shineWidth 447; with a ribbon, the
        // ribbon is 575 by 190.
        int fullWidth = AndroidUtils.getMinScreenSize(getContext());
        fullWidth *= 0.8f;//显示80%的宽度

        int popUpWidth = (int) (fullWidth * 0.74034005f);//Pop-up的图片宽度
        int shineWidth = (int) (popUpWidth * 0.7f);////0.7f 为tricky，现在不知道为什么图片宽度要设置为0.7

        // The background is a square of fullWidth and the pop-up image a square of popUpWidth.
        ViewGroup.LayoutParams bgLayoutParams = bgImage.getLayoutParams();
        bgLayoutParams.width = fullWidth;
        bgLayoutParams.height = fullWidth;
        bgImage.setLayoutParams(bgLayoutParams);

        ViewGroup.LayoutParams popUpLayoutParams = popUpImage.getLayoutParams();
        popUpLayoutParams.width = popUpWidth;
        popUpLayoutParams.height = popUpWidth;
        popUpImage.setLayoutParams(popUpLayoutParams);
        // Loads whatever imageResId holds at this point, so setImvPopUp has to run first.
        Bitmap bitmap = AppServices.getImageService().loadResourceBitmap(getContext(), imageResId);
        popUpImage.setImageBitmap(bitmap);

        // Ribbon and shine are sized only when ribbons are enabled and both views exist in the
        // layout; otherwise they keep their sizes from the layout.
        if (hasRibbon && ribbonImage != null && shineImage != null) {
            ViewGroup.LayoutParams shineLayoutParams = shineImage.getLayoutParams();
            shineLayoutParams.width = shineWidth;
            shineLayoutParams.height = shineWidth;
            shineImage.setLayoutParams(shineLayoutParams);

            ViewGroup.LayoutParams ribbonLayoutParams = ribbonImage.getLayoutParams();
            // The ribbon is 90% of the pop-up width, and its height is scaled by the same 0.9.
            ribbonLayoutParams.width = (int) (popUpWidth * 0.9f);
            ribbonLayoutParams.height = (int) (popUpWidth * 0.33045977f * 0.9f);
            ribbonImage.setLayoutParams(ribbonLayoutParams);
        }
    }

    private void setCount(long count) {
        String countStr = "";
        // Positive counts get a plus sign, so 15 becomes "+15"; zero or a negative count leaves
        // the text empty.
        if (count > 0) {
            countStr = "+" + Long.toString(count);
            countText.setText(countStr);
        } else {
            countText.setText(countStr);
        }
    }

    private void setImvPopUp(int res) {
        // Zero is ignored, so the field keeps its previous value, which is 0 for a new alert.
        if (res != 0) {
            this.imageResId = res;
        }
    }

    private void setText(CharSequence text) {
        // A null or empty message hides the text view entirely instead of leaving an empty gap.
        if (TextUtils.isEmpty(text)) {
            messageText.setVisibility(GONE);
        } else {
            messageText.setText(text);
            messageText.setVisibility(VISIBLE);
        }
    }

    @Keep
    private void setPopUpScale(float scale) {
        popUpLayer.setScaleX(scale);
        popUpLayer.setScaleY(scale);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Posted on every detach, whether it follows dismiss or the container being torn down
        // another way, so subscribers hear about the alert closing either way.
        super.onDetachedFromWindow();
        //抛出界面dismiss事件
        EventBus.getDefault().post(new EnumHolder(AchievementManager.ExpEventType.AdwardDismiss));
    }
}
