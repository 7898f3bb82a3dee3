/*
 * Shows a paged grid of commodities that a CommodityListRequest loads and an AchievementAdapter
 * renders. Both are built in onActivityCreated from the "uid", "topic_id" and "topic_name"
 * arguments and from the PieceBitmapCache of the host activity. Loads are gated by needsRefresh
 * together with user visibility and resumed state. A successful load clears the flag, while
 * reloadData or an exchange-success event sets it again. The fragment is registered on the default
 * EventBus from onViewCreated to onDestroyView, and piece-bitmap events refresh single commodity
 * images through the adapter.
 */
package com.alvevel.spelling.user.achievement.ui;

import de.greenrobot.event.EventBus;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import cn.cydevex.pagedlist.PageLoader;
import cn.cydevex.media.AndroidUtils;
import cn.cydevex.ui.widget.list.HeaderGridView;
import cn.cydevex.ui.widget.queryview.QueryGridView;

import com.alvevel.spelling.R;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.user.achievement.data.AchievementManager;
import com.alvevel.spelling.user.achievement.data.CommodityListRequest;
import com.alvevel.spelling.user.achievement.data.PieceBitmapCache;
import com.alvevel.spelling.util.Dimens;
import com.alvevel.spelling.util.ListPaddingHelper;
import com.obvalia.utils.EnumHolder;

public class CommodityFragment extends Fragment implements PageLoader.LoadCallback {
	@BindView(R.id.id_stickynavlayout_innerscrollview)
	QueryGridView gvCommodity;


	private AchievementAdapter commodityAdapter;
	private CommodityListRequest commodityLoader;
	
	private CommodityTitleView titleView;

	private View headerView;

    private Unbinder unbinder;
	private long uid;
	
	@BindView(R.id.mBackGround)
	ImageView mBackground;
	private long topicId;
	private String topicName;

	/**
	 * True until a load succeeds; loadIfVisible only asks the loader to refresh while this is set.
	 */
	private boolean needsRefresh = true;

	private boolean fromTab = true;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_commodity_list, container, false);
		// Kept so onDestroyView can clear the bound view fields.
		unbinder = ButterKnife.bind(this, view);
		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Without this registration onEventMainThread never receives events; it is paired with
		// unregister in onDestroyView.
		EventBus.getDefault().register(this);
	}

	/**
	 * Builds an empty view 48dp tall that is added as the grid's header, so the first row of items
	 * starts 48dp below the top.
	 */
	private View createHeaderView() {
		headerView = new View(getActivity());

		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				Dimens.dpToPx(48));
		headerView.setLayoutParams(layoutParams);

		return headerView;
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Reset so the first moment the fragment is both visible and resumed triggers a load.
		needsRefresh = true;
		Bundle bundle = getArguments();
		// With no arguments, uid and topicId stay 0 and topicName stays null; a bundle lacking
		// "topic_name" yields "".
		if (bundle != null) {
			uid = bundle.getLong("uid", 0);
			topicId = bundle.getLong("topic_id", 0);
			topicName = bundle.getString("topic_name", "");
		}

		// The host must implement AchievementProvider or this cast throws; the loader and the
		// adapter share the same PieceBitmapCache.
		commodityLoader = new CommodityListRequest(uid, topicId, topicName, ((AchievementProvider) getActivity()).getAwardManager());
		commodityLoader.addLoadCallback(this);

		commodityAdapter = new AchievementAdapter(getActivity(), commodityLoader, uid,
				((AchievementProvider) getActivity()).getAwardManager());

		gvCommodity.setLoadMoreOnLastItemVisible(true);
		((HeaderGridView) gvCommodity.getRefreshableView()).addHeaderView(this.createHeaderView(), null, false);

		gvCommodity.bindData(commodityLoader, commodityAdapter);
		gvCommodity.disableLoadMore();

    	updateLayout();
    	
		AppServices.getImageService().displayResource(R.drawable.commodity_background, mBackground);

		// titleView must already be set through setTitleView, or this line throws a
		// NullPointerException.
		titleView.setBackgroundColor(Color.argb(255,41,193,246));
		titleView.setDownType(true);

		gvCommodity.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (titleView == null) {
					return;
				}
			}
		});

	}
	
	
	public void setTitleView(CommodityTitleView titleView) {
		this.titleView = titleView;
	}

	public void setFromTab(boolean fromTab) {
		this.fromTab = fromTab;
	}

	/**
	 * Only recomputes columns and padding and does not reload data; the guard skips the call while
	 * the view is unbound.
	 */
	public void refresh() {
		if (gvCommodity != null)  {
			updateLayout();
		}
	}

    /**
     * The result is 3 columns in portrait and 5 in landscape on both tablets and phones, because
     * each branch sets 3 only when portrait. For example, a phone in landscape keeps 5. The bottom
     * padding is 30dp, and 100dp while the loader is loading.
     */
    private void updateLayout() {

		int columns = 5;
    	if (AndroidUtils.isTablet(getActivity())) {
    		if (AndroidUtils.isPortrait(getActivity())) {
				columns = 3;
    		}
    	}
    	else {
    		if (AndroidUtils.isPortrait(getActivity())) {
            	columns = 3;
    		}
    	}

    	((HeaderGridView)gvCommodity.getRefreshableView()).setNumColumns(columns);
    	((HeaderGridView)gvCommodity.getRefreshableView()).setPadding(0, 0, 0,
    			AndroidUtils.dpToPx(30, this.getActivity()));

		new ListPaddingHelper.Builder(commodityLoader, gvCommodity)
				.setBottomPadding(AndroidUtils.dpToPx(30, this.getActivity()))
				.setLoadingBottomPadding(AndroidUtils.dpToPx(100, this.getActivity()))
				.build();
    }
	
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		// When visible, try to load; when hidden, cancel any request in flight. The loader is null
		// until onActivityCreated.
		if (isVisibleToUser) {
			this.loadIfVisible();
		} else {
			if (commodityLoader != null) {
				commodityLoader.cancelRequest();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		this.loadIfVisible();
	}

	/**
	 * All three conditions must hold. For example, if the hint is true but the fragment is not yet
	 * resumed, nothing happens here and the call from onResume retries later.
	 */
	private void loadIfVisible() {
		if (needsRefresh) {
			if (getUserVisibleHint() && isResumed()) {
				if (this.commodityLoader != null) {
					this.commodityLoader.refresh();
				}

			}
		}
	}

	@Override
	public void onLoadFinished(boolean success, boolean noMore, String msg) {
		// A failed load leaves needsRefresh set, so the next visibility change or resume retries.
		if (success) {
			this.needsRefresh = false;
		}
	}


	/**
	 * EventBus calls this on the main thread. For a piece-bitmap event the value must be a Long
	 * piece type or the cast throws. An exchange success only triggers a reload while the fragment
	 * is visible to the user.
	 */
	public void onEventMainThread(EnumHolder event) {
		if (event.getType() == PieceBitmapCache.PieceBitmapEvent.kPieceBitmapCreated) {
			long pieceType = (Long)event.getValue();
			if (commodityAdapter != null) {
				commodityAdapter.updateCommodityImage(pieceType);
			}
		} else if (event.getType() == AchievementManager.ExpEventType.ExchangeSucc) {
			if (this.getUserVisibleHint()) {
				needsRefresh = true;
				this.loadIfVisible();
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
        if (unbinder != null) {
            unbinder.unbind();
        }
		EventBus.getDefault().unregister(this);
	}


	/**
	 * Implemented by the host activity to supply the PieceBitmapCache shared by the loader and the
	 * adapter.
	 */
	public interface AchievementProvider {
		PieceBitmapCache getAwardManager();
	}

	/**
	 * Forwards to the adapter's notifyObservers; does nothing before onActivityCreated.
	 */
	public void pauseAdapter() {
		if (commodityAdapter != null) {
			commodityAdapter.notifyObservers();
		}
	}

	public void notifyDataChanged() {
		if (commodityAdapter != null) {
			commodityAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Marks the data stale and loads now if visible and resumed; otherwise the load waits for
	 * setUserVisibleHint or onResume.
	 */
	public void reloadData() {
		needsRefresh = true;
		this.loadIfVisible();
	}
}
