/*
 * Sets the bottom padding of a pull-to-refresh list after each page load of a NetworkPageLoader.
 * The Builder collects the loader, the list and two bottom paddings. The helper it builds
 * registers a load callback: a successful load applies the loading padding, and a failed load with
 * no more pages applies the normal one. Clip-to-padding is turned off so content scrolls into the
 * padded area.
 */
package com.alvevel.spelling.util;

import android.content.Context;

import cn.cydevex.pagedlist.NetworkPageLoader;
import cn.cydevex.pagedlist.PageLoader;
import cn.cydevex.media.AndroidUtils;
import cn.cydevex.ui.widget.pulltorefresh.PullToRefreshBase;

public class ListPaddingHelper {
    private int normalBottomPadding = 0;
    private int topPadding = 0;
    private int leftPadding = 0;
    private int rightPadding = 0;
    /**
     * -1 means unset; the constructor replaces it with a 50dp default.
     */
    private int loadingBottomPadding = -1;

    public static class Builder {
        private PullToRefreshBase listView;
        private NetworkPageLoader loader;
        private Context context;
        private int bottomPadding = 0;
        private int loadingBottomPadding = -1;
        private int topPadding = 0;
        private int leftPadding = 0;
        private int rightPadding = 0;

        /**
         * The context for dp conversion comes from the list view, so listView must not be null.
         */
        public Builder(NetworkPageLoader loader, PullToRefreshBase listView) {
            this.context = listView.getContext();
            this.loader = loader;
            this.listView = listView;
        }

        public Builder setBottomPadding(int padding) {
            this.bottomPadding = padding;
            return this;
        }

        public Builder setLoadingBottomPadding(int padding) {
            this.loadingBottomPadding = padding;
            return this;
        }

        public ListPaddingHelper build() {
            return new ListPaddingHelper(this);
        }
    }

    private ListPaddingHelper(final Builder builder) {
        normalBottomPadding = builder.bottomPadding;
        // With no loading padding given, 50dp is converted to pixels for the list's display
        // density; passing -1 explicitly also gets this default.
        if (builder.loadingBottomPadding == -1) {
            loadingBottomPadding = AndroidUtils.dpToPx(50f, builder.context);
        } else {
            loadingBottomPadding = builder.loadingBottomPadding;
        }

        topPadding = builder.topPadding;
        leftPadding = builder.leftPadding;
        rightPadding = builder.rightPadding;

        builder.listView.setClipToPadding(false);

        // Switches the list's bottom padding between the loading and the normal value
        builder.loader.addLoadCallback(new PageLoader.LoadCallback() {
            @Override
            public void onLoadFinished(boolean succeed, boolean isRefresh, String error) {
                if (succeed) {
                    if (loadingBottomPadding != -1) {
                        // Left, top and right come from the builder, which has no setters for
                        // them, so they are 0.
                        builder.listView.getRefreshableView().setPadding(leftPadding, topPadding, rightPadding, loadingBottomPadding);
                    }
                } else if (!builder.loader.hasMore()) {
                    // Reached on a failed load only when the loader reports no further pages; a
                    // failed load with pages left keeps the current padding.
                    builder.listView.getRefreshableView().setPadding(leftPadding, topPadding, rightPadding, normalBottomPadding);
                }
            }
        });
    }
}
