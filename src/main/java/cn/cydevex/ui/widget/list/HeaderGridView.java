/*
 * Keeps header views in a list, and whenever headers exist, setAdapter wraps the caller's adapter
 * in HeaderAdapter. That adapter puts one full row of cells per header first, then shifts
 * positions down to the wrapped adapter. For example, with 2 headers and 3 columns, cells 0 to 5
 * are header cells, cell 3 is header 1's view, cell 4 is a spacer and cell 6 is item 0.
 * addHeaderView re-sets the adapter so the new row is counted.
 */
package cn.cydevex.ui.widget.list;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * A GridView whose header views each take a whole row above the items. The header cell of a row
 * spans the grid's width; the row's other cells are empty spacers of the same height.
 */
public class HeaderGridView extends GridView {
    /**
     * List order is row order; the header at index i fills row i.
     */
    private final ArrayList<Header> headers = new ArrayList<>();
    /**
     * Kept unwrapped so addHeaderView can wrap it again with the new header count.
     */
    private ListAdapter originalAdapter;

    private static class Header {
        View view;
        Object data;
        boolean selectable;
    }

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addHeaderView(View view, Object data, boolean isSelectable) {
        Header header = new Header();
        header.view = view;
        header.data = data;
        header.selectable = isSelectable;
        headers.add(header);
        // Headers added before any adapter take effect at the next setAdapter call.
        if (originalAdapter != null) {
            setAdapter(originalAdapter);
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        originalAdapter = adapter;
        // With no headers or a null adapter, the adapter is passed through unwrapped.
        super.setAdapter(headers.isEmpty() || adapter == null ? adapter : new HeaderAdapter(adapter));
    }

    private int columns() {
        // A column count below 1 is treated as 1, so the divisions and remainders by columns()
        // never divide by zero.
        return Math.max(1, getNumColumns());
    }

    /** Measures its one child to the grid's full inner width. */
    private class FullWidthLayout extends FrameLayout {
        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The width is the grid's inner width. For example, a grid 1080 px wide with 24 px
            // padding on each side measures the header at exactly 1032, and a negative result is
            // clamped to 0.
            int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
                    - HeaderGridView.this.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(Math.max(width, 0), MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    private class HeaderAdapter implements ListAdapter {
        private final ListAdapter adapter;

        HeaderAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        /**
         * Each header takes a whole row of cells.
         */
        private int headerCells() {
            return headers.size() * columns();
        }

        @Override
        public int getCount() {
            return headerCells() + adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            if (position < headerCells()) {
                // Only a header row's first cell returns that header's data; the spacer cells
                // return null.
                return position % columns() == 0 ? headers.get(position / columns()).data : null;
            }
            return adapter.getItem(position - headerCells());
        }

        @Override
        public long getItemId(int position) {
            // Header and spacer cells report -1 as their id.
            return position < headerCells() ? -1 : adapter.getItemId(position - headerCells());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position >= headerCells()) {
                return adapter.getView(position - headerCells(), convertView, parent);
            }
            // A view can have only one parent, and addView throws if it already has one. So the
            // header is removed from any earlier container before it is wrapped again.
            final View headerView = headers.get(position / columns()).view;
            if (position % columns() == 0) {
                if (headerView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) headerView.getParent()).removeView(headerView);
                }
                FrameLayout container = new FullWidthLayout(parent.getContext());
                container.addView(headerView);
                return container;
            }
            View spacer = new View(parent.getContext()) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // The spacer copies the header's measured height, so the row keeps that height
                    // whichever cell is taller. INVISIBLE still takes up space but draws nothing.
                    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), headerView.getMeasuredHeight());
                }
            };
            spacer.setVisibility(View.INVISIBLE);
            return spacer;
        }

        @Override
        public int getItemViewType(int position) {
            // The ignore type keeps header cells and spacers out of view recycling, so they are
            // never handed back to the wrapped adapter as convertView.
            return position < headerCells() ? ITEM_VIEW_TYPE_IGNORE : adapter.getItemViewType(position - headerCells());
        }

        @Override
        public int getViewTypeCount() {
            // Header cells use the ignore type, so the wrapped adapter's type count is enough.
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public boolean isEmpty() {
            return getCount() == 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // False because spacer cells are never enabled.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            if (position < headerCells()) {
                // A header cell can be clicked only in its first column, and only when the header
                // was added as selectable.
                return position % columns() == 0 && headers.get(position / columns()).selectable;
            }
            return adapter.isEnabled(position - headerCells());
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers go to the wrapped adapter, so its change notices reach the grid. A change
            // in the header count only comes through addHeaderView re-setting the adapter.
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }
    }
}
