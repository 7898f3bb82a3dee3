/*
 * Shows a blocking loading indicator: a full-screen frame with a spinning icon and an optional
 * message, added to the root activity's container and found again by a fixed id. showInternal
 * creates and starts a new one only when none is present; otherwise it only updates the message of
 * the existing one. hide stops the spin and removes the view, and isShowing checks whether it is
 * present. The frame consumes every touch, so the screen beneath cannot be used while it shows.
 */
package cn.cydevex.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.res.AppResources;
import cn.cydevex.ui.ViewUtils;

import com.obvalia.image.ImageUtils;
import com.obvalia.utils.Logger;

public class XCProgressHUD extends FrameLayout{
    private TextView messageView;
    private ImageView iconView;
    private RotateAnimation spinAnimation;

    private XCProgressHUD(Context context, boolean useBK){
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot true, the layout is placed inside this frame, so the findViewById
        // calls below search it.
        inflater.inflate(AppResources.LayoutRes.view_progress_hud, this, true);
        messageView = (TextView)findViewById(AppResources.IdRes.textProgress);
        iconView = (ImageView)findViewById(AppResources.IdRes.imageProgress);
        // When useBK is true, the background of the inner progress view is cleared.
        if(useBK){
            View viewProgressHud = findViewById(AppResources.IdRes.viewProgressHub);
            viewProgressHud.setBackgroundResource(0);
        }

        iconView.setImageDrawable(ImageUtils.getDrawable(context, AppResources.DrawableRes.loading));
        initAnimation();
    }

    private void initAnimation(){
        // Rotates a full turn around the icon's centre (0.5 of its own width and height). The
        // linear interpolator keeps the turn rate even: one turn every 1500 ms, repeating until
        // clearAnimation is called.
        spinAnimation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        LinearInterpolator lin = new LinearInterpolator();
        spinAnimation.setInterpolator(lin);
        spinAnimation.setDuration(1500);
        spinAnimation.setRepeatCount(Animation.INFINITE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch so nothing behind the overlay reacts.
        return true;
    }

    public static XCProgressHUD show(Activity activity){
        return showInternal(activity, null, false);
    }

    public static XCProgressHUD show(Activity activity, String message){
        return showInternal(activity, message, false);
    }

    public static XCProgressHUD show(Activity activity, boolean useBK){
        return showInternal(activity, null, useBK);
    }

    private static XCProgressHUD showInternal(Activity activity, String message, boolean useBK){
        // Resolves to the root activity so that show and hide work on the same container.
        activity = ViewUtils.getRootActivity(activity);
        ViewGroup rootView = ViewUtils.getRootContainer(activity);
        if (rootView == null){
            Logger.error("getRootView failed: " + activity.getLocalClassName());
            // Returns null when no container is found, so callers must allow for a null result.
            return null;
        }

        // When a HUD already exists, useBK is ignored and only the message is replaced; a null
        // message hides the text.
        XCProgressHUD view = (XCProgressHUD) findHud(activity);
        if (view == null){
            view = new XCProgressHUD(activity, useBK);
            view.setMessage(message);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            view.setLayoutParams(params);
            // findHud and hide locate the view by this id.
            view.setId(AppResources.IdRes.view_progress_hub);

            rootView.addView(view);
            // The spin starts only after the view has been added.
            view.startSpin();
        }
        else
        {
            view.setMessage(message);
        }

        return view;
    }

    private static View findHud(Activity activity){
        // Searches under the view with the rootView id when the activity has one, and otherwise in
        // the whole decor view. hide removes the view from ViewUtils.getRootContainer, which
        // removes it only when that container is its parent.
        ViewGroup groupCore = (ViewGroup)activity.findViewById(AppResources.IdRes.rootView);
        if (groupCore == null){
            groupCore = (ViewGroup)activity.getWindow().getDecorView();
        }

        return groupCore.findViewById(AppResources.IdRes.view_progress_hub);
    }

    /**
     * Unlike show and hide, this does not resolve the root activity, so it searches the activity
     * passed in.
     */
    public static boolean isShowing(Activity activity){
        return findHud(activity) != null;
    }

    public static void hide(Activity activity){
        activity = ViewUtils.getRootActivity(activity);
        XCProgressHUD view = (XCProgressHUD)findHud(activity);
        if (view != null){
            view.stopSpin();
            ViewGroup rootView = ViewUtils.getRootContainer(activity);
            rootView.removeView(view);
        }
    }

    private void setMessage(String message){
        // A null or empty message hides the text view entirely.
        if (TextUtils.isEmpty(message)){
            messageView.setVisibility(GONE);
        }
        else
        {
            messageView.setVisibility(VISIBLE);
            messageView.setText(message);
        }
    }

    private void startSpin(){
        iconView.startAnimation(spinAnimation);
    }
    private void stopSpin(){
        iconView.clearAnimation();
    }
}
