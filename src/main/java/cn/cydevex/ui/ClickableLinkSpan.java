/*
 * Clickable span that forwards clicks to an optional listener and lets the caller fix the
 * underline and, when nonzero, the link colour.
 */
package cn.cydevex.ui;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class ClickableLinkSpan extends ClickableSpan {

    private final View.OnClickListener listener;
    private boolean underlined;
    private int linkColor;

    public ClickableLinkSpan(View.OnClickListener listener, boolean underlined, int linkColor) {
        this.listener = listener;
        this.underlined = underlined;
        this.linkColor = linkColor;
    }

    @Override
    public void onClick(View widget) {
        if (listener != null) {
            listener.onClick(widget);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Zero means no colour was given, so the paint keeps its link colour; it is set before
        // super because ClickableSpan copies linkColor into the text colour.
        if (linkColor != 0) {
            ds.linkColor = linkColor;
        }

        super.updateDrawState(ds);
        // Runs after super, which turns underlining on, so this flag decides the result.
        ds.setUnderlineText(underlined);
    }
}
