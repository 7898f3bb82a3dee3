/*
 * Draws a speech-bubble hint: a rounded rectangle holding the text, with the icon below it as a
 * pointer. Sizes add padding and the icon height to the text layout built by the base class, and
 * drawing splits the view into the bubble area above and the icon strip at the bottom.
 */
package com.alvevel.spelling.ui.hint;

import android.graphics.Canvas;
import android.graphics.RectF;

public class BubbleHintRenderer extends HintRenderer
{

	@Override
	public int measureHeight(HintBuilder hintBuilder)
	{
		// Example: layout height 40, paddingY 8 and icon height 12 give 40 + 16 + 12 = 68.
		return layoutHeight() + hintBuilder.paddingY * 2 + hintBuilder.icon.getIntrinsicHeight();
	}

	@Override public int measureWidth(HintBuilder hintBuilder)
	{
		return layoutWidth() + hintBuilder.paddingX * 2;
	}

	@Override public void fillBackground(HintBuilder hintBuilder, Canvas canvas, RectF bounds)
	{
		bounds.left = 0;
		bounds.top = 0;
		bounds.right = canvas.getWidth();
		// The bubble stops above the icon strip. The icon is raised by iconBottomMargin, so its
		// top rows lie under the bubble, which is drawn after it.
		bounds.bottom = canvas.getHeight() - hintBuilder.icon.getIntrinsicHeight();

		hintBuilder.paint.setColor(hintBuilder.backgroundColor);
		canvas.drawRoundRect(bounds, hintBuilder.cornerRadius, hintBuilder.cornerRadius, hintBuilder.paint);
	}

	@Override public void drawText(HintBuilder hintBuilder, Canvas canvas)
	{
		canvas.save();
		canvas.translate(hintBuilder.paddingX, hintBuilder.paddingY);
		layout.draw(canvas);
		canvas.restore();
	}

	@Override public void drawIcon(HintBuilder hintBuilder, Canvas canvas)
	{
		canvas.save();
		// Example: width 200, anchor 0.5 and icon width 20 give x = 100 - 10 = 90, which centres
		// the icon. An anchor of 0 puts it flush left and 1 puts it flush right.
		canvas.translate(canvas.getWidth() * hintBuilder.iconAnchor - hintBuilder.iconAnchor * hintBuilder.icon.getIntrinsicWidth(),
				canvas.getHeight() - hintBuilder.icon.getIntrinsicHeight() - hintBuilder.iconBottomMargin);
		hintBuilder.icon.draw(canvas);
		canvas.restore();
	}
}
