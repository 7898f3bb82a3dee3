/*
 * Static helpers that return a SpannableString copy of some text with styling applied. They add a
 * colour and/or absolute size over one range, or clickable coloured spans over each web address
 * found. The range helpers return the plain copy when the range does not fit the text.
 */
package com.alvevel.spelling.ui.span;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import com.alvevel.spelling.R;
import com.alvevel.spelling.app.AppController;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.regex.Matcher;

/**
 * 描述：快速创建Span并应用到字符串上
 */
public class SpanHelper
{

	public static SpannableString colorSpan(int start, int length, CharSequence content, int color)
	{
		// A size of 0 means only the colour span is added.
		return colorAndSizeSpan(start, length, content, color, 0);
	}

	/**
	 * 创建字体颜色Span并应用到字符串
	 * @param start 字符串应用的起点
	 * @param length 应用的长度
	 * @param content 完整内容
	 * @param color 颜色
	 * @param size 大小，为0时不设置
	 * @return spannableString
	 */
	public static SpannableString colorAndSizeSpan(int start, int length, CharSequence content, int color, int size)
	{
		SpannableString spannableString = new SpannableString(content);
		int end = start + length;
		// Example: for text of length 5, start 2 and length 3 give end 5, which passes. Start 5
		// fails the start < length test, so nothing is styled, even for length 0.
		if (start >= 0 && length >= 0 && start < content.length() && end <= content.length())
		{
			spannableString.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			if (size != 0)
				spannableString.setSpan(new AbsoluteSizeSpan(size), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannableString;
	}


	/**
	 * 创建字体大小Span并应用到字符串
	 * @param start 字符串应用的起点
	 * @param length 应用的长度
	 * @param content 完整内容
	 * @param size 大小
	 * @return spannableString
	 */
	public static SpannableString sizeSpan(int start, int length, CharSequence content, int size)
	{
		SpannableString spannableString = new SpannableString(content);
		int end = start + length;
		if (start >= 0 && length >= 0 && start < content.length() && end <= content.length())
		{
			// The size is given to AbsoluteSizeSpan in pixels.
			if (size != 0)
				spannableString.setSpan(new AbsoluteSizeSpan(size), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannableString;
	}

	public static SpannableString linkify(String source)
	{
		ArrayList<String> allUrls = findUrls(source);
		SpannableString spannableString = new SpannableString(source);
		if (allUrls.size() > 0)
		{
			int from = 0;
			for (String url : allUrls)
			{
				// Each URL is searched for after the end of the previous one, so a repeated URL
				// marks its own range.
				int start = source.indexOf(url, from);
				from = start + url.length();
				spannableString.setSpan(new UrlSpan(url), start, start + url.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				// INCLUSIVE_EXCLUSIVE lets text inserted at a link's start take on its spans, but
				// not text inserted at its end.
				spannableString.setSpan(new ForegroundColorSpan(AppController.instance().getApplication().getResources().getColor(R.color.url_color_clickable)), start, start + url.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}
		}
		return spannableString;
	}

	private static ArrayList<String> findUrls(String source)
	{
		ArrayList<String> allUrls = new ArrayList<>();
		// Matches come back in order of position, which the forward search in linkify relies on.
		Matcher matcher = Patterns.WEB_URL.matcher(source);
		while (matcher.find())
		{
			String url = matcher.group();
			allUrls.add(url);
		}
		return allUrls;
	}
}
