/*
 * Collects the look of an icon hint through chained setters and hands it to a HintTextView. The
 * constructor's defaults give orange text on a white rounded bubble with the stock hint icon
 * centred below. attachTo belongs after the setters, because it builds the text layout from the
 * values held at that moment. The view and renderer then read these package-private fields
 * directly while measuring and drawing.
 */
package com.alvevel.spelling.ui.hint;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Layout;

import cn.cydevex.media.AndroidUtils;
import com.alvevel.spelling.R;

/**
 * 描述：用于快速构建一个带图标的提示组件
 */
public class HintBuilder
{

	/**
	 * This paint is shared: its text size feeds the text layout, and the renderer also sets its
	 * colour to fill the background.
	 */
	final Paint paint;
	HintRenderer renderer;

	int textColor;
	CharSequence text;
	Context context;
	int backgroundColor;
	int cornerRadius;

	int lineSpacing;

	int paddingX;
	int paddingY;

	Layout.Alignment alignment;

	int minWidth;
	int maxWidth = Integer.MAX_VALUE;
	/**
	 * A value of -1 means the width has not been measured yet. prepareLayout then sets it from the
	 * widest line, capped by maxWidth, and keeps it for later calls.
	 */
	int textWidth = -1;

	Drawable icon;
	float iconAnchor;//水平方向位置(0~1)
	/**
	 * Pixels by which the icon is raised, so it overlaps the bottom edge of the bubble.
	 */
	int iconBottomMargin = 1;


	public HintBuilder(Context context)
	{
		this.context = context;
		this.alignment = Layout.Alignment.ALIGN_NORMAL;
		this.text = "";//缺省字串
		this.textColor = ContextCompat.getColor(context, R.color.main_orange);//缺省文字颜色
		this.backgroundColor = Color.WHITE;//缺省背景色
		this.cornerRadius = AndroidUtils.dpToPx(10, context);//缺省圆角
		this.paint = new Paint();
		this.paint.setAntiAlias(true);
		this.paint.setTextSize(AndroidUtils.dpToPx(15, this.context));
		this.paddingX = AndroidUtils.dpToPx(8, context);
		this.paddingY = AndroidUtils.dpToPx(4, context);

		//缺省icon
		this.icon = context.getResources().getDrawable(R.drawable.icon_hint);
		// Bounds are set to the intrinsic size so that drawing at a translated origin paints the
		// whole icon.
		this.icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
		this.iconAnchor = 0.5f;//缺省在中间位置
		this.renderer = new BubbleHintRenderer();
	}

	public HintBuilder setText(CharSequence v)
	{
		this.text = v;
		return this;
	}

	/**
	 * 设定文字大小单位为 dp
	 * @param px 文字大小
	 * @return this
	 */
	public HintBuilder setTextSize(int px)
	{
		this.paint.setTextSize(AndroidUtils.dpToPx(px, this.context));
		return this;
	}

	public HintBuilder setTextColor(int color)
	{
		this.textColor = color;
		return this;
	}

	public HintBuilder setLineSpacing(int pixel)
	{
		this.lineSpacing = AndroidUtils.dpToPx(pixel, context);
		return this;
	}

	public HintBuilder setIcon(int iconID)
	{
		this.icon = context.getResources().getDrawable(iconID);
		this.icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
		return this;
	}

	public HintBuilder setMaxWidth(int pixel)
	{
		// Stored as given, without the dpToPx conversion that the other sizing setters apply.
		this.maxWidth = pixel;
		return this;
	}

	public HintBuilder setBackground(int color, int cornerRadiusDp)
	{
		this.backgroundColor = color;
		this.cornerRadius = AndroidUtils.dpToPx(cornerRadiusDp, this.context);
		return this;
	}

	public HintBuilder setIconAnchor(float pos)
	{
		this.iconAnchor = pos;
		return this;
	}

	public HintBuilder setRenderer(HintRenderer renderer)
	{
		this.renderer = renderer;
		return this;
	}

	public HintBuilder setAlignment(Layout.Alignment v)
	{
		this.alignment = v;
		return this;
	}

	public HintTextView attachTo(HintTextView textView)
	{
		renderer.prepareLayout(this);
		textView.setHintBuilder(this);
		// Returns the same view it was given, so the call can be chained.
		return textView;
	}
}
