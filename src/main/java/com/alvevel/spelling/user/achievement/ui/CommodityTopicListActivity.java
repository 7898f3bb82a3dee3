/*
 * Hosts CommodityFragment below a CommodityTitleView. isAvailable reads the uid, topic id, bottom
 * padding and exchange flag from the intent, starts a CommodityTopicList load and creates the
 * PieceBitmapCache handed to the fragment through AchievementProvider. initData gives the fragment
 * its arguments and title view, which the fragment reads in its onActivityCreated. Load results
 * fill the subtitle and experience. AchievementManager and screen-config events update experience,
 * reload the fragment after a piece is gained and relayout the grid.
 */
package com.alvevel.spelling.user.achievement.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import butterknife.BindView;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.pagedlist.PageLoader;
import cn.cydevex.web.WebBridge2;

import com.alvevel.spelling.R;
import com.alvevel.spelling.activity.BaseActivity;
import com.alvevel.spelling.activity.main.MainActivity;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.app.notify.FunctionNotifyManager;
import com.alvevel.spelling.im.shellpager.model.ShellPaperVip;
import com.alvevel.spelling.user.achievement.data.AchievementManager;
import com.alvevel.spelling.user.achievement.data.CommodityTopicList;
import com.alvevel.spelling.user.achievement.data.LearningStats;
import com.alvevel.spelling.user.achievement.data.PieceBitmapCache;
import com.alvevel.spelling.user.achievement.data.ShareHelper;
import com.alvevel.spelling.user.learn.UserLearnInfoManager;
import com.obvalia.image.UserInfo;
import com.obvalia.statistics.ShareUtils;
import com.obvalia.statistics.UmengReporter;
import com.obvalia.utils.EnumHolder;

import java.util.HashMap;
import java.util.Map;

public class CommodityTopicListActivity extends BaseActivity implements PageLoader.LoadCallback, AchievementManager.ExpGainCallback,
		CommodityFragment.AchievementProvider {

	/**
	 * Comes from the from-tab extra. It decides whether the share button is shown, whether the
	 * back button is hidden, and whether configuration changes are ignored.
	 */
	public boolean exchangeMode = false;
	private long uid;
	private long topicId;

	@BindView(R.id.navBar)
	CommodityTitleView viewTitle;
	private CommodityTopicList dataLoader;

	private CommodityFragment fragment;

	private boolean isPaused = true;

	private PieceBitmapCache awardTracker;

	/**
	 * Set when experience is gained while stopped, so onStart can show the reward later.
	 */
	private boolean needReload;

	/**
	 * Set by the delayed post after a load only while resumed; onPause clears it.
	 */
	private boolean pendingRefresh;

	private int bottomPadding;

	/**
	 * Opens the list with topic id 0.
	 */
	public static void start(Context context, long uid) {
		start(context, uid, 0);
	}

	public static void start(Context context, long uid, long topicId) {
		Intent intent = new Intent(context, CommodityTopicListActivity.class);
		intent.putExtra(MainActivity.Companion.getUserIdExtra(), uid);
		intent.putExtra("topic_id", topicId);
		context.startActivity(intent);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_commodity_topic_list;
	}

	/**
	 * Missing extras default to 0 or false. The topic-list load starts here and the method always
	 * returns true.
	 */
	@Override
	protected boolean isAvailable() {

		UmengReporter.report(this, "My_Collection", "页面进入");
		Intent intent = this.getIntent();
		uid = intent.getLongExtra(MainActivity.Companion.getUserIdExtra(), 0);
		topicId = intent.getLongExtra("topic_id", 0);
		bottomPadding = intent.getIntExtra(MainActivity.Companion.getBlankBottomHeightExtra(), 0);
		exchangeMode = intent.getBooleanExtra(MainActivity.Companion.getFromTabExtra(), false);

		dataLoader = new CommodityTopicList(uid);
		dataLoader.refresh();

		awardTracker = new PieceBitmapCache();
		return true;
	}

	@Override
	protected void initViews() {


	}

	@Override
	protected void initData() {
		// The fragment comes from the layout; if that id is absent, the next line throws.
		fragment = (CommodityFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_commodity);
		fragment.setFromTab(this.exchangeMode);
		fragment.setTitleView(viewTitle);

		Bundle bundle = new Bundle();
		bundle.putLong("topic_id", topicId);
		bundle.putLong("uid", uid);
		fragment.setArguments(bundle);

		// Leaves bottomPadding pixels empty at the bottom, as requested by the caller's extra.
		rootLayout.setPadding(0, 0, 0, bottomPadding);

		// The back button is shown only outside exchange mode.
		viewTitle.setBackClickListener(!exchangeMode, new View.OnClickListener() {
			@Override
			@AutoClick
			public void onClick(View v) {

				ClickTracker.trackClick(v);
				CommodityTopicListActivity.this.onBackPressed();
			}
		});

		// The subtitle starts empty; the counts are ignored while hasSubtitle is false.
		viewTitle.setSubtitle(false, dataLoader.getSellCn(), dataLoader.getTotalCn());
	}

	@Override
	protected void initListeners() {
		// The share button runs dismissTopDialog, which fetches learning info and shares it.
		viewTitle.setShareClickListener(exchangeMode, new View.OnClickListener() {
			@Override
			@AutoClick
			public void onClick(View v) {

				ClickTracker.trackClick(v);
				CommodityTopicListActivity.this.dismissTopDialog();

			}
		});



		dataLoader.addLoadCallback(this);
		
		viewTitle.setExpClickListener(new View.OnClickListener() {

			@Override
			@AutoClick
			public void onClick(View v) {
				ClickTracker.trackClick(v);
				ExperienceAlertView.showAnchoredToView(CommodityTopicListActivity.this, AchievementManager.getInstance().getExpInfo(),
						new ExperienceAlertView.DismissListener() {

					@Override
					public void onDismiss() {

					}
				}, viewTitle.expView);
			}
		});


	}


	/**
	 * Outside exchange mode, relayout the grid, whose column count follows orientation, and reshow
	 * any exchange dialog.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (!exchangeMode) {
			this.ensureLoadingDialog();
		}
	}


	/**
	 * When this activity is embedded in a parent activity, the exchange dialog is looked up and
	 * shown there instead.
	 */
	public void ensureLoadingDialog() {

		Activity activity = this;
		fragment.refresh();
		if (this.getParent() != null) {
			activity = this.getParent();
		}

		BuyCommodityAlert buyCommodityAlert = (BuyCommodityAlert) activity.findViewById(R.id.vgExchangeDlg);
		if (buyCommodityAlert != null) {
				buyCommodityAlert.showOnActivity(activity);
		}
	}

	@Override
	protected void onStart() {
		// Refreshes the grid on every start, then shows any experience reward deferred while
		// stopped.
		super.onStart();
		this.bindViews();
		if (needReload) {
			AchievementManager.getInstance().showExpReward(this);
			needReload = false;
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		onConfigChanged();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		isPaused = true;
		pendingRefresh = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Experience is shown here only for the signed-in user's own list; other users' experience
		// comes from the load result.
		if(uid == AppServices.getAccountManager().getUserId()) {
			viewTitle.setExp(AchievementManager.getInstance().getExpInfo().getRemain());
		}
		FunctionNotifyManager.getInstance().markRead("achievebox");
		isPaused = false;
		UmengReporter.report(this, "Main_Page_View", "进入成就页");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Asks the shared piece-bitmap cache to quit when the activity is destroyed.
		awardTracker.requestQuit();
	}
	
	private void onConfigChanged() {
		fragment.pauseAdapter();
	}

	private void bindViews() {
		fragment.notifyDataChanged();
	}

	private void setupNavigationBar() {
		fragment.reloadData();
	}

	
	/**
	 * Only sets pendingRefresh for the signed-in user while the activity is resumed.
	 */
	private void dismissDialogsOnRotate() {
		if(uid == AppServices.getAccountManager().getUserId()) {
			if (!isPaused && !pendingRefresh) {
				pendingRefresh = true;
			}
		}
	}
	
	/**
	 * Reports the click, fetches learning info for the signed-in account rather than uid, and
	 * shares to WeChat Moments with study_days as a report parameter. A successful share is
	 * reported, and a failed fetch does nothing.
	 */
	private void dismissTopDialog() {

		UmengReporter.report(this, "My_Collection", "点击炫耀一下_学习记录");
		UserLearnInfoManager.getInstance().get(AppServices.getAccountManager().getUserId(), new UserLearnInfoManager.LearnInfoCallback() {
			@Override
			public void onSuccess(LearningStats result, ShellPaperVip shellPaperVipInfo, UserInfo userInfo) {
				Map<String, Object> reportParams = new HashMap<>();
				reportParams.put("study_days", result.getDayCount());

				ShareHelper.share(CommodityTopicListActivity.this, ShareUtils.SharePlatform.kWeiXinCircle, "achievement", new WebBridge2.ShareCallback() {
					@Override
					public void onShareResult(boolean ret, ShareUtils.SharePlatform platform) {
						if (ret) {
							UmengReporter.report(CommodityTopicListActivity.this, "My_Collection", "分享成功_学习记录");
						}
					}

					@Override
					public void onShareSelected(ShareUtils.SharePlatform platform) {

					}
				}, reportParams);
			}

			@Override
			public void onFailure(String reason) {

			}
		});
	}


	@Override
	public void onEventMainThread(EnumHolder event) {
		super.onEventMainThread(event);
		// ExchangeSucc skips this chain. kAchUpdate is checked separately below, so it is handled
		// whatever the chain did.
		if (event.getType() != AchievementManager.ExpEventType.ExchangeSucc) {
			if(event.getType() == AchievementManager.ExpEventType.ExpChanged) {
				if(uid == AppServices.getAccountManager().getUserId()) {
					viewTitle.setExp(AchievementManager.getInstance().getExpInfo().getRemain());
				}
			} else if(event.getType() == AchievementManager.ExpEventType.PieceGot){
				// After a piece is gained, the cache is cleared, the fragment reloads, and
				// experience is fetched with this activity as the onExpGained callback.
				awardTracker.requestClear();
				setupNavigationBar();
				AchievementManager.getInstance().fetchExperience(this);
			} else if (event.getType() == MainActivity.MainEvent.SCREEN_CONFIG_CHANGE) {
				ensureLoadingDialog();
			}
		}

		if (event.getType() == AchievementManager.ExpEventType.kAchUpdate) {
			viewTitle.setSubtitle(true, AchievementManager.getInstance().achieveUnlockCount,
					AchievementManager.getInstance().achieveCount);
		}
	}

	/**
	 * On success, dismissDialogsOnRotate is scheduled 800 ms later and the sold/total subtitle is
	 * shown. For the signed-in user the loaded experience goes to AchievementManager; for others
	 * it is shown directly.
	 */
	@Override
	public void onLoadFinished(boolean success, boolean noMore, String msg) {
		if (success) {
			viewTitle.postDelayed(new Runnable() {	
				@Override
				public void run() {
					dismissDialogsOnRotate();
				}
			}, 800);
			viewTitle.setSubtitle(true, dataLoader.getSellCn(), dataLoader.getTotalCn());
			if(uid == AppServices.getAccountManager().getUserId()) {
				AchievementManager.getInstance().updateExpInfo(dataLoader.getExpInfo());
			} else {
				viewTitle.setExp(dataLoader.getExpInfo().getRemain());
			}
		}
	}

	/**
	 * If the activity is not stopped, the reward shows now. Otherwise only a non-zero gain is
	 * remembered, and a later gain of 0 while stopped overwrites an earlier true with false.
	 */
	@Override
	public void onExpGained(int expGained) {
		if(!isStopped()) {
			AchievementManager.getInstance().showExpReward(this);
		} else {
			needReload = expGained != 0 ? true : false;
		}
		
		viewTitle.setExp(AchievementManager.getInstance().getExpInfo().getRemain());
	}

	/**
	 * Returns the same cache on every call, created in isAvailable.
	 */
	@Override
	public PieceBitmapCache getAwardManager() {
		return awardTracker;
	}
}
