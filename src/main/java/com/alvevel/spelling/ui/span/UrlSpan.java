/*
 * A clickable span that opens its address through WebViewActivity.openUrl and drops the underline
 * that ClickableSpan would draw.
 */
package com.alvevel.spelling.ui.span;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import cn.cydevex.webview.WebViewActivity;

class UrlSpan extends ClickableSpan
{

	private final String url;

	UrlSpan(String url)
	{
		this.url = url;
	}

	@Override
	public void onClick(View widget)
	{
		WebViewActivity.openUrl(widget.getContext(), url);
	}

	@Override
	public void updateDrawState(TextPaint ds)
	{
		super.updateDrawState(ds);
		ds.setUnderlineText(false);
	}
}
