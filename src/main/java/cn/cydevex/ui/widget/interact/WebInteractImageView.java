/*
 * An ImageView whose clicks go through an InteractViewHelper, so presses get dim or bounce
 * feedback and the click fires after the animation. setOnClickListener stores the listener in the
 * helper instead of the view, and touches go to the helper first.
 */
package cn.cydevex.ui.widget.interact;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class WebInteractImageView extends ImageView {

    private InteractViewHelper helper;

    public WebInteractImageView(Context context) {
        super(context);

        initHelper();
    }

    public WebInteractImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initHelper();
    }

    public WebInteractImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initHelper();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WebInteractImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);

        initHelper();
    }

    public void setInteractType(int t) {
        // Takes InteractViewHelper.INTERACT_TYPE_DIM or INTERACT_TYPE_BOUNCE; any other value
        // behaves as dim.
        helper.setInteractType(t);
    }

    private void initHelper() {
        helper = new InteractViewHelper(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The helper takes touches only when a listener is set; otherwise the normal ImageView
        // handling runs.
        if (helper.handleTouch(event)) {
            return true;
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Passing null makes handleTouch return false, so the ImageView handles touches itself
        // again.
        helper.setClickListener(l);
    }
}
