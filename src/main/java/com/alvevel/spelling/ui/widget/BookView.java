/*
 * Book-cover card that inflates book_view into itself over a shadow background and keeps a fixed
 * aspect ratio. Each measure pass takes the width from setWidth or from the parent's spec and
 * derives the height with computeHeight. It also scales the cover's corner radius and this
 * layout's padding to that width.
 */
package com.alvevel.spelling.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.alvevel.spelling.R;
import com.alvevel.spelling.app.AppServices;

public class BookView extends ConstraintLayout {
    /**
     * When positive, overrides the width from the parent's measure spec.
     */
    private int width;

    @BindView(R.id.img_cover)
    BookCornerImageView imgCover;

    @BindView(R.id.img_mask)
    ImageView imgMask;

    @BindView(R.id.img_vip)
    CornerImageView img_vip;

    @BindView(R.id.img_read)
    CornerImageView img_read;
    private boolean showLevelText = false;

    public BookView(Context context) {
        super(context);

        initView();
    }

    public BookView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public BookView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    private void initView() {
        Bitmap bmp = AppServices.getImageService().loadResourceBitmap(this.getContext(), R.drawable.bg_book_shadow);
        Drawable drawableBg = new BitmapDrawable(bmp);
        super.setBackgroundDrawable(drawableBg);
        // Children must be inflated into this layout before ButterKnife binds the fields to them.
        LayoutInflater.from(getContext()).inflate(R.layout.book_view,this,true);
        ButterKnife.bind(this, this);
    }

    public void setWidth(int width) {
        this.width = width;
        // Requests layout so onMeasure applies the new width.
        this.requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int expectWidth = MeasureSpec.getSize(widthMeasureSpec);
        if (this.width > 0) {
            expectWidth = this.width;
        }

        // A zero size, as with an UNSPECIFIED spec and no explicit width, falls back to ordinary
        // measuring without resizing.
        if (expectWidth > 0) {
            updateCoverLayout(expectWidth);

            int expectHeight = BookView.computeHeight(expectWidth);
            // Children are measured against the forced exact size.
            super.onMeasure(MeasureSpec.makeMeasureSpec(expectWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(expectHeight, MeasureSpec.EXACTLY));

            setMeasuredDimension(expectWidth, expectHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Example: width 181 gives radius 8, side padding 7 (181 x 0.04 = 7.24) and bottom padding 6
     * (7 x 7/8 = 6.125); with showLevelText the top padding is 0.
     */
    private void updateCoverLayout(int expectWidth) {
        if (imgCover != null && expectWidth > 0) {
            int radius = (int)((expectWidth * 1.0f / 181) * 8);
            this.imgCover.setCornerRadii(radius, radius, radius, radius);
            int left = (int) ((float) expectWidth * 0.04);
            int bottom = (int) ((left) * 7.0f / 8.0);
            if(showLevelText) {
                this.setPadding(left, 0, left, bottom);
            } else {
                this.setPadding(left,  bottom, left, bottom);
            }
        }
    }

    public void setShowLevelTextLevel(boolean isSmall) {
        // Read only in updateCoverLayout, so it takes effect at the next measure pass; true drops
        // the top padding.
        this.showLevelText = isSmall;
    }

    /**
     * Truncates after scaling; for example, width 100 gives height 117.
     */
    public static int computeHeight(int expectWidth) {
        return ((int) ((float) expectWidth * 1.1767956f));
    }

    public void setMask(int mask) {
        if (imgMask != null) {
            imgMask.setImageResource(mask);
        }
    }

    public void setBookCoverBitmap(Bitmap bitmap) {
        if(imgCover != null) {
            imgCover.setImageBitmap(bitmap);
        }
    }
}
