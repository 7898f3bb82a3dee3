/*
 * Title bar whose child views are looked up in onFinishInflate, so every setter must run after
 * inflation. It sets the title, subtitle and experience text, wires click listeners, and uses
 * select or exchange flags to show or hide the back, share and shell views. It also switches
 * between two colour and icon styles, with the current style tracked in isDownType.
 */
package com.alvevel.spelling.user.achievement.ui;

import android.content.Context;
import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvevel.spelling.R;

public class CommodityTitleView extends ConstraintLayout {

	/**
	 * Public because the activity anchors the experience popup to it.
	 */
	public TextView expView;
	private View shellImage;
	private TextView titleText;
	private TextView subtitleText;
	private View titleBar;
	private TextView shellNumView;
	private ImageView shareButton;
	private ImageView backButton;
	/**
	 * Starts false, so calling setDownType(false) on a fresh view changes nothing.
	 */
	private boolean isDownType = false;

	public CommodityTitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		shellNumView = (TextView) findViewById(R.id.tvshellnum);
		titleText = (TextView) findViewById(R.id.tvTitle);
		subtitleText = (TextView)findViewById(R.id.tvSubTitle);
		titleBar = (View) findViewById(R.id.vgTitle);
		shellImage = (View) findViewById(R.id.imgshell);
		shareButton = (ImageView) findViewById(R.id.share);
		backButton = (ImageView) findViewById(R.id.back_pic);
		expView = (TextView)findViewById(R.id.tvExp);

	}

	/**
	 * The title is always reset to the achievement string. For example, (true, 3, 10) sets the
	 * subtitle to " (3/10)", and hasSubtitle false clears it whatever the counts are.
	 */
	public void setSubtitle(boolean hasSubtitle, int currentCn, int totalCn) {
		String subTitle = "";
		if (hasSubtitle) {
			subTitle = " (" + currentCn + "/" + totalCn + ")";
		}
			
		titleText.setText(getContext().getString(R.string.achievement));
		subtitleText.setText(subTitle);
	}

	public void setExp(long exp) {
		expView.setText(String.valueOf(exp));
	}
	
	/**
	 * One listener serves the shell count, the shell icon and the experience text.
	 */
	public void setExpClickListener(View.OnClickListener expListener) {
		shellNumView.setOnClickListener(expListener);
		shellImage.setOnClickListener(expListener);
		expView.setOnClickListener(expListener);
	}

	/**
	 * When not in exchange mode the button is hidden but no listener is removed, so an earlier
	 * listener stays attached.
	 */
	public void setShareClickListener(boolean isExchangeMode, View.OnClickListener shareClickListener){
		if (isExchangeMode) {
			shareButton.setVisibility(VISIBLE);
			shareButton.setOnClickListener(shareClickListener);
		} else {
			shareButton.setVisibility(GONE);
		}
	}


	/**
	 * Select mode shows back and hides the shell icon and count; otherwise the reverse. The
	 * listener is attached only in select mode.
	 */
	public void setBackClickListener(boolean isSelectMode, View.OnClickListener backClickListener) {
		if (isSelectMode) {
			backButton.setVisibility(VISIBLE);
			shellImage.setVisibility(GONE);
			shellNumView.setVisibility(GONE);
			backButton.setOnClickListener(backClickListener);
		} else {
			backButton.setVisibility(GONE);
			shellImage.setVisibility(VISIBLE);
			shellNumView.setVisibility(VISIBLE);
		}
	}

	/**
	 * Only acts when the style actually changes. True gives white text with the icon_share_right
	 * and icon_back icons, false gives #32d1ff text with the blue icons, and repeating the current
	 * value does nothing.
	 */
	public void setDownType(boolean downType) {
		if (downType && !isDownType) {
			titleText.setTextColor(Color.WHITE);
			subtitleText.setTextColor(Color.WHITE);
			shareButton.setImageResource(R.drawable.icon_share_right);
			backButton.setImageResource(R.drawable.icon_back);
			isDownType = true;
		} else if (!downType && isDownType) {
			titleText.setTextColor(Color.parseColor("#32d1ff"));
			subtitleText.setTextColor(Color.parseColor("#32d1ff"));
			shareButton.setImageResource(R.drawable.commodity_share);
			backButton.setImageResource(R.drawable.nav_back_blue);
			isDownType = false;
		}
	}
}
