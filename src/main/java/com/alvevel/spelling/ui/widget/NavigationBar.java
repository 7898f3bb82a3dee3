/*
 * Title bar that inflates its own layout and exposes setters for a back image, left text and
 * image, centre text, and a right area of text, two images and a badge. Construction inflates,
 * looks up every child, then applies XML attributes, so the setters can rely on the child fields.
 * The right area is one container whose visibility follows whichever right text or right image
 * setter ran last.
 */
package com.alvevel.spelling.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvevel.spelling.R;

public class NavigationBar extends FrameLayout {
    ImageView backImage;
    private TextView leftText;
    private InteractImageView leftImage;
    private TextView centerText;
    TextView rightText;
    private InteractImageView rightImage;
    private InteractImageView rightImageTwo;
    private View rightBadge;
    View rightContainer;
    private View shadow;

    private View backReserved;

    View contentView;
    /**
     * Mirrors the last setBackViewVisible value; defaults to true.
     */
    private boolean backViewVisible = true;

    public NavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public View getBackView() {
        return backImage;
    }

    public View getRightView() {
        return rightContainer;
    }

    /**
     * One listener goes to the right text and both right images, so the handler tells them apart
     * only by the view it receives.
     */
    public void setRightViewOnClickListener(View.OnClickListener listener) {
        if (rightText != null) {
            rightText.setOnClickListener(listener);
        }
        if (rightImageTwo != null) {
            rightImageTwo.setOnClickListener(listener);
        }
        if (rightImage != null) {
            rightImage.setOnClickListener(listener);
        }
    }

    void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.view_navigation_bar, this);
        getViews();
        if (null != attrs) {
            applyAttributes(context, attrs);
        }
    }

    /**
     * Must run before applyAttributes, which writes through these fields; the three images are set
     * to type 2, the shrink-and-bounce effect.
     */
    void getViews() {
        contentView = findViewById(R.id.vgContent);
        backImage = (ImageView) findViewById(R.id.ivBack);
        backReserved = findViewById(R.id.vBackReserved);
        leftText = (TextView) findViewById(R.id.tvLeft);
        leftImage = (InteractImageView) findViewById(R.id.ivLeft);
        rightContainer = findViewById(R.id.vgRight);
        rightText = (TextView) findViewById(R.id.tvRight);
        rightImage = (InteractImageView) findViewById(R.id.ivRight);
        rightImageTwo = (InteractImageView) findViewById(R.id.ivRight2);
        rightBadge = findViewById(R.id.ivRightBadge);
        shadow = findViewById(R.id.vShadow);
        centerText = (TextView) findViewById(R.id.tvCenter);

        leftImage.setInteractType(2);
        rightImage.setInteractType(2);
        rightImageTwo.setInteractType(2);
    }

    /**
     * Reads the NavigationBar styleable by index: booleans default to true, resource ids to 0 and
     * strings to null, and each default leaves the inflated layout unchanged. The array is
     * recycled at the end.
     */
    void applyAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NavigationBar);

        backViewVisible = a.getBoolean(2, true);
        if (!backViewVisible) {
            setBackViewVisible(false);
        }

        // The left text is drawn fake-bold even when no attribute is set.
        leftText.getPaint().setFakeBoldText(true);
        int resImage = a.getResourceId(0, 0);
        if (0 != resImage) {
            setBackImageResource(resImage);
        }

        String text = a.getString(4);
        if (null != text) {
            setLeftText(text);
        }

        resImage = a.getResourceId(3, 0);
        if (0 != resImage) {
            setLeftImageResource(resImage);
        }

        text = a.getString(6);
        if (null != text) {
            setRightText(text);
        }

        resImage = a.getResourceId(5, 0);
        if (0 != resImage) {
            setRightImageResource(resImage);
        }

        boolean shadowShow = a.getBoolean(7, true);
        if (!shadowShow) {
            shadow.setVisibility(View.GONE);
        }

        // Only an explicit value is applied, through the override below, so it lands on the
        // content view.
        if (a.hasValue(1)) {
            setBackgroundResource(a.getResourceId(1, 0));
        }
        a.recycle();
    }

    public TextView getTvCenter(){
        return this.centerText;
    }

    public boolean isBackViewVisible() {
        return backViewVisible;
    }

    /**
     * GONE takes both the back image and its reserved spacer out of layout.
     */
    public void setBackViewVisible(boolean visible) {
        backViewVisible = visible;
        if (visible) {
            backImage.setVisibility(View.VISIBLE);
            backReserved.setVisibility(View.VISIBLE);
        } else {
            backImage.setVisibility(View.GONE);
            backReserved.setVisibility(View.GONE);
        }
    }

    private void setBackImageResource(int resImage) {
        backImage.setImageResource(resImage);
    }

    public void setLeftText(String title) {
        leftText.setText(title);
    }

    public void setLeftTextColor(int color) {
        leftText.setTextColor(color);
    }

    private void setLeftImageResource(int resImage) {
        leftImage.setImageResource(resImage);
    }

    /**
     * An empty or null title hides the whole right container, any right image included.
     */
    public void setRightText(String title) {
        if (TextUtils.isEmpty(title)) {
            rightText.setText("");
            rightContainer.setVisibility(GONE);
        } else {
            rightText.setText(title);
            rightContainer.setVisibility(VISIBLE);
        }
    }

    public void setRightTextColor(int color) {
        rightText.setTextColor(color);
    }

    /**
     * A 0 id hides the whole container, text included; a non-zero id shows image and container but
     * leaves the right text's visibility as it was.
     */
    public void setRightImageResource(int resImage) {
        if (0 == resImage) {
            rightContainer.setVisibility(GONE);
        } else {
            rightImage.setImageResource(resImage);
            rightImage.setVisibility(View.VISIBLE);
            rightContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setBackgroundResource(int res) {
        // The background goes on the inner content view instead of this FrameLayout, and the back
        // image and right container backgrounds are cleared.
        contentView.setBackgroundResource(res);
        backImage.setBackgroundResource(0);
        rightContainer.setBackgroundResource(0);
    }

    public void setRightBadgeVisible(boolean visible) {
        rightBadge.setVisibility(visible ? VISIBLE : GONE);
    }
}
