/*
 * Overlay that removes itself from its parent when OK is tapped or a press lands outside its
 * container, and reports the outcome to an optional ConfirmListener.
 */
package com.alvevel.spelling.user.achievement.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;

import com.alvevel.spelling.R;
import com.alvevel.spelling.user.achievement.data.Achievement;

public class DailyAwardAlert extends FrameLayout implements View.OnClickListener {
	private View container;
	private Button okButton;
	private LinearLayout rowOneLayout;
	private LinearLayout rowTwoLayout;
	private LinearLayout rowThreeLayout;
	private Achievement awardInfo;

	public interface ConfirmListener {
		public void onResult(boolean isConfirm);
	}

	public DailyAwardAlert(@NonNull Context context) {
		super(context);
	}

	public DailyAwardAlert(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public DailyAwardAlert(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public DailyAwardAlert(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	private ConfirmListener confirmListener;

	/**
	 * An ACTION_DOWN outside the container's visible bounds dismisses the overlay and reports
	 * false. Returning true consumes every touch, so views behind the overlay receive none.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Rect dialogBounds = new Rect();
			container.getGlobalVisibleRect(dialogBounds);
            if (!dialogBounds.contains((int) event.getRawX(), (int) event.getRawY())) {
                dismiss();
    			if (confirmListener != null) {
    				confirmListener.onResult(false);
                }
            }
        }
        return true;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		container = findViewById(R.id.container);
		okButton = (Button)findViewById(R.id.btnOk);
		
		rowOneLayout = (LinearLayout) findViewById(R.id.rowOne);
		rowTwoLayout = (LinearLayout) findViewById(R.id.rowTwo);
		rowThreeLayout = (LinearLayout) findViewById(R.id.rowThree);

		okButton.setOnClickListener(this);
	}

	private void setOnConfirmListener(ConfirmListener confirmListener) {
		this.confirmListener = confirmListener;
	}

	/**
	 * Acts only while visible and attached; a detached or hidden overlay stays as it is.
	 */
	private void dismiss() {
		if (this.getVisibility() == VISIBLE) {
			ViewGroup parent = (ViewGroup) this.getParent();
			if (parent != null) {
				parent.removeView(this);
			}
		}
	}

	/**
	 * The overlay is dismissed before the listener runs. The result is true when no award is set
	 * or the award is Unreceived, and false otherwise.
	 */
	@Override
	@AutoClick
	public void onClick(View v) {
		ClickTracker.trackClick(v);
		if (R.id.btnOk == v.getId()) {
			dismiss();
			if (confirmListener != null) {
				if (this.awardInfo == null || awardInfo.getStatus() == Achievement.ReceiveStatus.Unreceived) {
					confirmListener.onResult(true);
				} else {
					confirmListener.onResult(false);
				}
			}
		}
	}
}
