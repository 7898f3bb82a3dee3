/*
 * Contract for paged loading: refresh and loadMore request pages, and each finished load is
 * reported to callbacks with isFresh true for a refresh. removeObserver lets holders of this
 * interface detach list observers.
 */
package cn.cydevex.pagedlist;

public interface PageLoader {
    void refresh();

    void loadMore();

    void cancelRequest();

    boolean hasMore();

    public interface LoadCallback {
        void onLoadFinished(boolean success, boolean isFresh, String errorMessage);
    }

    public interface LoadingListener {
    }

    void addLoadCallback(LoadCallback callback);

    void removeLoadCallback(LoadCallback callback);

    void addLoadingListener(LoadingListener listener);

    void removeLoadingListener(LoadingListener listener);

    void removeObserver(ObservableList.Observer2 observer);
}
