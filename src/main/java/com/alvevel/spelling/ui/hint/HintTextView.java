/*
 * A view that shows the hint described by a HintBuilder, sizing and painting itself through the
 * builder's renderer. Until setHintBuilder is called, it behaves as a plain View.
 */
package com.alvevel.spelling.ui.hint;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class HintTextView extends View
{

	private RectF bounds;
	private HintBuilder hintBuilder;

	public HintTextView(Context context)
	{
		super(context);
	}

	public HintTextView(Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);
	}

	public HintTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP) public HintTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	void setHintBuilder(HintBuilder hintBuilder)
	{
		bounds = new RectF();
		this.hintBuilder = hintBuilder;
		// New content changes the size, so a layout pass is requested to run onMeasure again.
		requestLayout();
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (hintBuilder == null)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else
		{
			// The size comes from the renderer alone; the parent's measure specs are not
			// consulted.
			int measuredHeight = hintBuilder.renderer.measureHeight(hintBuilder);
			int measuredWidth = hintBuilder.renderer.measureWidth(hintBuilder);
			if (measuredWidth < hintBuilder.minWidth)
			{
				// Half the shortfall goes to each side. Example: measured 80 and minWidth 120 add
				// 20 to paddingX, so the text sits centred in the wider view.
				int deltaMargin = (hintBuilder.minWidth - measuredWidth) / 2;
				hintBuilder.paddingX += deltaMargin;
				measuredWidth = hintBuilder.minWidth;
			}
			setMeasuredDimension(measuredWidth, measuredHeight);
		}

	}

	@Override protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (hintBuilder != null)
		{
			// The icon is drawn first, so the bubble covers the part of the icon it overlaps.
			hintBuilder.renderer.drawIcon(hintBuilder, canvas);
			hintBuilder.renderer.fillBackground(hintBuilder, canvas, bounds);
			hintBuilder.renderer.drawText(hintBuilder, canvas);
		}
	}
}
