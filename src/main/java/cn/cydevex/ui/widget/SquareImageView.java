/*
 * ImageView that always measures as a square, using the same mode rules as PictureView's square
 * mode: the smaller size when the modes match or neither is UNSPECIFIED, otherwise the size from
 * the constrained side.
 */
package cn.cydevex.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int width;
        int height;

        // Example: EXACTLY 300 by EXACTLY 200 gives 200 by 200. UNSPECIFIED width 0 with AT_MOST
        // height 250 gives 250 by 250. The drawable's own size is never consulted.
        if (widthMode == heightMode) {// 模式相同
            width = Math.min(widthSize, heightSize);
            height = Math.min(widthSize, heightSize);
        } else if (widthMode == MeasureSpec.UNSPECIFIED) {// 明确指定的优先
            width = height = heightSize;
        }  else if (heightMode == MeasureSpec.UNSPECIFIED) {
            width = height = widthSize;
        } else {// 取小的
            width = height = Math.min(widthSize, heightSize);
        }

        setMeasuredDimension(width, height);
    }
}
