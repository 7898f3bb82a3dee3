/*
 * A top navigation bar that inflates its own layout into itself: a back icon, a left title text, a
 * right container holding two interactive images, and a divider. The constructor inflates and
 * finds the children, applies padding and bold-title styling from the WebViewManager config only
 * when attributes are given, then sets the config background colour and a fixed height. Setters
 * change single children, and onMeasure keeps the bar at the fixed height unless the parent
 * imposes another mode. The config must be set before this view is constructed.
 */
package cn.cydevex.webview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cydevex.res.R;
import cn.cydevex.ui.widget.interact.WebInteractImageView;

public class WebNavigationBar extends RelativeLayout {

    private View dividerView;
    private TextView leftTextView;
    private boolean visible = true;
    private WebInteractImageView rightImageView, rightImageView2;

    View contentView, rightView;
    ImageView backView;

    public WebNavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initViews(context, attrs);
        this.initLayout();
    }

    private void initLayout() {
        // Replaces any layout params from XML with full width and the height_48 dimension; it runs
        // after inflation, so the children are laid out within that height.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                (int) this.getResources().getDimension(R.dimen.height_48));
        this.setBackgroundColor(WebViewManager.getInstance().getConfig().navBackgroundColor);
        this.setLayoutParams(params);
    }

    public View getBackView() {
        return this.backView;
    }

    public View getRightView() {
        return this.rightView;
    }

    public void setRightViewOnClickListener(OnClickListener listener) {
        if (null != this.rightImageView2) {
            this.rightImageView2.setOnClickListener(listener);
        }

        if (null != this.rightImageView) {
            this.rightImageView.setOnClickListener(listener);
        }
    }

    void initViews(Context context, AttributeSet attrs) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_navigation_bar_lib, this);
        this.getViews();
        if (null != attrs) {
            this.applyStyle(context, attrs);
        }
    }

    /**
     * Each id must exist in the inflated layout: both right images are dereferenced right away,
     * and the setters below use their views without null checks.
     */
    void getViews() {
        this.contentView = this.findViewById(R.id.vgContent);
        this.backView = (ImageView) this.findViewById(R.id.ivBack);
        this.leftTextView = (TextView) this.findViewById(R.id.tvLeft);
        this.rightView = this.findViewById(R.id.vgRight);
        this.rightImageView = (WebInteractImageView) this.findViewById(R.id.ivRight);
        this.rightImageView2 = (WebInteractImageView) this.findViewById(R.id.ivRight2);
        this.dividerView = this.findViewById(R.id.vShadow);
        rightImageView.setInteractType(2);
        rightImageView2.setInteractType(2);
    }

    /**
     * The attribute set itself is not read; only the shared config values are applied.
     */
    void applyStyle(Context context, AttributeSet attrs) {
        backView.setPadding(WebViewManager.getInstance().getConfig().paddingLeft, 0, WebViewManager.getInstance().getConfig().paddingRight, 0);
        if (WebViewManager.getInstance().getConfig().boldTitle) {
            leftTextView.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }

    public void setDividerColor(int color) {
        this.dividerView.setBackgroundColor(color);
    }

    public void setBackViewVisible(boolean visible) {
        if (visible) {
            this.backView.setVisibility(View.VISIBLE);
        } else {
            this.backView.setVisibility(View.GONE);
        }
    }

    private void setBackImageResource(int iconRessource) {
        this.backView.setImageResource(iconRessource);
    }

    public void setLeftText(String textResouce) {
        this.leftTextView.setText(textResouce);
    }


    public void setBackIcon(int ressource) {
        this.backView.setImageResource(ressource);
    }

    public void setLeftTextColor(int color) {
        this.leftTextView.setTextColor(color);
    }

    public void setTitleColor(int color) {
        this.leftTextView.setTextColor(color);
    }

    public void setRightImageResource(int ressource) {
        // Zero hides the whole right container; a non-zero resource shows the first image and the
        // container and leaves the second image as it was.
        if (ressource == 0) {
            this.rightView.setVisibility(View.GONE);
        } else {
            this.rightImageView.setImageResource(ressource);
            this.rightImageView.setVisibility(View.VISIBLE);
            this.rightView.setVisibility(View.VISIBLE);
        }
    }

    public void setRightImages(int rightImgRes, int rightImgRes2) {
        // Each image is shown only when its resource is non-zero. Example: (0, r2) hides the first
        // image, shows the second and keeps the container visible; (0, 0) hides the container.
        if (rightImgRes == 0 && rightImgRes2 == 0) {
            this.rightView.setVisibility(View.GONE);
        } else {
            this.rightImageView.setImageResource(rightImgRes);
            this.rightImageView.setVisibility(rightImgRes == 0 ? View.GONE : View.VISIBLE);
            this.rightImageView2.setImageResource(rightImgRes2);
            this.rightImageView2.setVisibility(rightImgRes2 == 0 ? View.GONE : View.VISIBLE);
            this.rightView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setBackgroundResource(int ressource) {
        // The resource goes to the inner content view rather than this view, and the back and
        // right backgrounds are cleared so they do not draw over it.
        this.contentView.setBackgroundResource(ressource);
        this.backView.setBackgroundResource(0);
        this.rightView.setBackgroundResource(0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Under AT_MOST the height becomes height_48 plus vertical padding; EXACTLY and
        // UNSPECIFIED keep the spec's size. The RelativeLayout is then measured with that height
        // forced as EXACTLY, which sets the final measured size.
        if (heightMode == MeasureSpec.AT_MOST)
            heightSize = (int) this.getResources().getDimension(R.dimen.height_48) + this.getPaddingTop() + this.getPaddingBottom();
        this.setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), heightSize);
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
    }

}
