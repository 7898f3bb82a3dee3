/*
 * Base for hint renderers: it turns the builder's text into a StaticLayout, and subclasses measure
 * and draw around that layout. prepareLayout has to run first, because layoutWidth, layoutHeight
 * and the drawing code all read the layout field it sets.
 */
package com.alvevel.spelling.ui.hint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * 描述：提示组件的绘制抽象类
 */

public abstract class HintRenderer
{
	protected StaticLayout layout;

	protected void prepareLayout(HintBuilder builder)
	{
		//准备文字解析layout
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) builder.context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(metrics);
		TextPaint paint = new TextPaint();
		paint.density = metrics.density;
		paint.setColor(builder.textColor);
		paint.setTextSize(builder.paint.getTextSize());
		paint.setAntiAlias(true);

		//未指定文字宽度时取最长行宽，且不超过最大宽度
		if (builder.textWidth == -1)
		{
			int measuredLineWidth = measureLineWidth(builder, builder.text, paint);
			builder.textWidth = measuredLineWidth > builder.maxWidth ? builder.maxWidth : measuredLineWidth;
		}
		//构造文字layout
		layout = new StaticLayout(builder.text, paint, builder.textWidth,
				builder.alignment, 1.0f, builder.lineSpacing, true);
	}

	private int measureLineWidth(HintBuilder hintBuilder, CharSequence text, TextPaint paint)
	{
		// An unbounded width means lines break only at line breaks in the text, so each line keeps
		// its natural width. This layout is temporary and is replaced by the one built in
		// prepareLayout.
		layout = new StaticLayout(text, paint, Integer.MAX_VALUE,
				Layout.Alignment.ALIGN_NORMAL, 1.0f, hintBuilder.lineSpacing, true);
		int width = 0;
		for (int i = 0; i < layout.getLineCount(); i++)
		{
			// Rounded up so the widest line is not clipped by truncation.
			int lineWidth = (int) Math.ceil(layout.getLineWidth(i));
			if (lineWidth > width)
			{
				width = lineWidth;
			}
		}
		return width;
	}

	protected int layoutWidth()
	{
		return layout.getWidth();
	}

	protected int layoutHeight()
	{
		return layout.getHeight();
	}

	abstract int measureHeight(HintBuilder hintBuilder);

	abstract void drawText(HintBuilder hintBuilder, Canvas canvas);

	abstract void fillBackground(HintBuilder hintBuilder, Canvas canvas, RectF bounds);

	abstract int measureWidth(HintBuilder hintBuilder);

	abstract void drawIcon(HintBuilder hintBuilder, Canvas canvas);
}
