/*
 * WrapAdapter puts the head row at position 0, the caller's rows at positions 1 to n, and the foot
 * at n+1 when loading more is on. Every change in the caller's adapter becomes a full refresh of
 * the wrapper, because positions are shifted by one. onTouchEvent measures each move's raw Y
 * change and resizes the head. An idle scroll listener asks for more rows when the last position
 * is visible. The foot stays LOADING until its state is changed from outside.
 */
package com.alvevel.spelling.ui.widget.recyclerview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * A RecyclerView with a pull-down head (MfwRecyclerViewHead) above the rows and, when loading
 * more is on, a foot (MfwRecyclerViewFoot) below them. Pulling the head past its default height
 * and letting go starts a refresh; reaching the last row starts a load of more rows. The owner
 * ends a refresh with hideHead.
 */
public class MfwRecyclerView extends RecyclerView {

    public interface PullListener {
        void onRefresh();

        void onLoadMore();
    }

    /**
     * Negative view types keep the head and foot apart from the inner adapter's own types.
     */
    private static final int TYPE_HEAD = -10001;
    private static final int TYPE_FOOT = -10002;

    private MfwRecyclerViewHead head;
    private MfwRecyclerViewFoot foot;
    private boolean loadMoreAble;
    private PullListener pullListener;
    /**
     * -1 means no earlier Y is known; the first event of any kind sets it, even when ACTION_DOWN
     * was missed.
     */
    private float lastY = -1;

    public MfwRecyclerView(Context context) {
        this(context, null);
    }

    public MfwRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        head = new MfwRecyclerViewHead(context);
        foot = new MfwRecyclerViewFoot(context);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // With loading more on, the last position is the foot. For example, 10 inner rows
                // give 12 items, so position 11 must be visible. The LOADING check stops a second
                // request while one is running.
                if (newState == SCROLL_STATE_IDLE && loadMoreAble && pullListener != null
                        && foot.getState() != MfwRecyclerViewFoot.LOADING
                        && getLayoutManager() instanceof LinearLayoutManager
                        && getAdapter() != null
                        && ((LinearLayoutManager) getLayoutManager()).findLastVisibleItemPosition() == getAdapter().getItemCount() - 1) {
                    foot.setState(MfwRecyclerViewFoot.LOADING);
                    pullListener.onLoadMore();
                }
            }
        });
    }

    public void setMfwAdapter(final Adapter adapter, boolean loadMoreAble) {
        this.loadMoreAble = loadMoreAble;
        // Any ranged change is turned into a full wrapper refresh, because ranged positions would
        // be off by one in the wrapper.
        adapter.registerAdapterDataObserver(new AdapterDataObserver() {
            @Override
            public void onChanged() {
                if (getAdapter() != null) {
                    getAdapter().notifyDataSetChanged();
                }
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                onChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                onChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                onChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                onChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                onChanged();
            }
        });
        // From here on getAdapter returns the wrapper, not the adapter passed in.
        setAdapter(new WrapAdapter(adapter));
    }

    public void setLoadMoreAble(boolean loadMoreAble) {
        this.loadMoreAble = loadMoreAble;
        // Turning the foot on or off changes the item count by one, so the wrapper must be
        // refreshed.
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    public void setOnMfwRecyclerViewPullListener(PullListener listener) {
        this.pullListener = listener;
    }

    public void hideHead() {
        head.setState(MfwRecyclerViewHead.DEFAULT);
        // A height of zero collapses the head row; the owner calls this to end a refresh.
        head.setLayoutHeight(0);
    }

    public void hideFoot() {
        foot.setState(MfwRecyclerViewFoot.HIDE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (lastY == -1) {
            lastY = e.getRawY();
        }
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = e.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive dy means the finger moved down since the last event.
                float dy = e.getRawY() - lastY;
                lastY = e.getRawY();
                // The head must sit in its own row inside this list, with that row's top at or
                // below the list's top edge. No refresh may be running. The finger must be pulling
                // down, or the head must already be open.
                if (head.getParent() instanceof View && ((View) head.getParent()).getParent() == this
                        && ((View) head.getParent()).getTop() >= 0 && head.getState() != MfwRecyclerViewHead.LOADING
                        && (dy > 0 || head.getLayoutHeight() > 0)) {
                    // The head follows half the finger's travel.
                    head.setLayoutHeight(Math.max(0, head.getLayoutHeight() + (int) (dy / 2)));
                    // For example, with a default height of 60 px a head 70 px tall shows
                    // ENOUGH_PULL, and one 50 px tall shows SHOW.
                    head.setState(head.getLayoutHeight() > head.getDefaultHeight()
                            ? MfwRecyclerViewHead.ENOUGH_PULL : MfwRecyclerViewHead.SHOW);
                    if (head.getLayoutHeight() > 0) {
                        // The event is consumed while the head is open so the list does not scroll
                        // too. At height zero the event falls through to normal scrolling.
                        return true;
                    }
                }
                break;
            default:
                // Any action other than DOWN or MOVE, such as UP or CANCEL, ends the gesture and
                // resets the Y.
                lastY = -1;
                if (head.getState() == MfwRecyclerViewHead.ENOUGH_PULL) {
                    head.setState(MfwRecyclerViewHead.LOADING);
                    // During a refresh the head is held at its default height until hideHead.
                    head.setLayoutHeight(head.getDefaultHeight());
                    if (pullListener != null) {
                        pullListener.onRefresh();
                    }
                } else if (head.getState() == MfwRecyclerViewHead.SHOW) {
                    // Letting go short of the threshold collapses the head without a refresh.
                    hideHead();
                }
                break;
        }
        // The list still gets every event that was not consumed above, so it scrolls normally.
        return super.onTouchEvent(e);
    }

    private class WrapAdapter extends Adapter<ViewHolder> {
        private final Adapter<ViewHolder> inner;

        @SuppressWarnings("unchecked")
        WrapAdapter(Adapter inner) {
            this.inner = inner;
        }

        @Override
        public int getItemViewType(int position) {
            // With 5 inner rows, position 0 is the head, positions 1 to 5 are inner rows 0 to 4,
            // and position 6 is the foot. Position 6 exists only when loading more is on.
            if (position == 0) {
                return TYPE_HEAD;
            }
            if (position > inner.getItemCount()) {
                return TYPE_FOOT;
            }
            return inner.getItemViewType(position - 1);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_HEAD || viewType == TYPE_FOOT) {
                View view = viewType == TYPE_HEAD ? head : foot;
                // A view can have only one parent, so the head or foot is taken out of its old row
                // before going into a new one.
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                // The head and foot size themselves with RelativeLayout params, so each sits in a
                // RelativeLayout row.
                RelativeLayout row = new RelativeLayout(getContext());
                // These are RecyclerView's LayoutParams, as the row is a direct child of the list.
                row.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                row.addView(view);
                return new ViewHolder(row) {
                };
            }
            return inner.onCreateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            int type = getItemViewType(position);
            if (type != TYPE_HEAD && type != TYPE_FOOT) {
                // Inner rows are bound at one position lower, because the head takes position 0.
                inner.onBindViewHolder(holder, position - 1);
            }
        }

        @Override
        public int getItemCount() {
            // Adds one for the head, and one more for the foot when loading more is on.
            return inner.getItemCount() + (loadMoreAble ? 2 : 1);
        }
    }
}
