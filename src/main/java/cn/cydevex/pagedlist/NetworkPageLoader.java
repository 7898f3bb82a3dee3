/*
 * Loads a JSON list page by page from a server and exposes the accumulated items as an
 * ObservableList. refresh starts at offset 0 and replaces the items; loadMore continues from the
 * offset in the last response and appends. At most one request runs, and asking for the other mode
 * cancels the one in flight. Subclasses supply the path, client, request fields and item parsing.
 * When a response arrives, the items are updated, observers are notified, and then load callbacks
 * learn the outcome and whether it was a refresh.
 */
package cn.cydevex.pagedlist;

import com.obvalia.network.HttpTask;
import com.obvalia.network.JsonHttpTask;
import com.obvalia.network.NetworkClient;
import com.obvalia.utils.Logger;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class NetworkPageLoader<T> extends ObservableList<T> implements PageLoader {
    protected final ArrayList<T> items = new ArrayList<>();
    private final HashSet<LoadCallback> loadCallbacks = new HashSet<>();
    private final HashSet<LoadingListener> loadingListeners = new HashSet<>();

    /**
     * Offset given by the last successful response, sent back on the next loadMore.
     */
    protected long offset;
    /**
     * Mode of the current or last request. It changes only when a new request starts, so it still
     * describes a request that has finished when that request's callback runs.
     */
    private boolean loadingMore;
    /**
     * False until a response reports more pages.
     */
    private boolean hasMoreData;

    /**
     * Non-null while a request is in flight; cleared when it finishes or is cancelled.
     */
    protected HttpTask request;

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        // Positions out of range return null instead of throwing.
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public void refresh() {
        // A load-more in flight is cancelled, while a refresh already in flight keeps running and
        // this call does nothing.
        if (request != null && loadingMore) {
            cancelRequest();
        }

        if (request == null) {
            loadingMore = false;
            requestPage();
        }
    }

    @Override
    public void loadMore() {
        if (request != null && !loadingMore) {
            cancelRequest();
        }

        if (request == null) {
            loadingMore = true;
            requestPage();
        }
    }

    @Override
    public void cancelRequest() {
        if (request != null) {
            request.cancel();
            request = null;
        }
    }

    @Override
    public boolean hasMore() {
        return hasMoreData;
    }

    @Override
    public void addLoadCallback(LoadCallback callback) {
        loadCallbacks.add(callback);
    }

    @Override
    public void removeLoadCallback(LoadCallback callback) {
        loadCallbacks.remove(callback);
    }

    @Override
    public void addLoadingListener(LoadingListener listener) {
        loadingListeners.add(listener);
    }

    @Override
    public void removeLoadingListener(LoadingListener listener) {
        loadingListeners.remove(listener);
    }

    protected long getOffset() {
        return offset;
    }


    protected abstract void fillRequestParams(final JSONObject body);

    protected abstract String getRequestPath();

    protected abstract NetworkClient getNetworkClient();

    protected void writeOffset(JSONObject body) throws JSONException {
        // Example: after a response with offset 20, loadMore sends offset 20, while refresh sends
        // 0.
        body.put("offset", loadingMore ? getOffset() : 0);
    }

    protected void parseResponse(final JSONObject response) {
        JSONObject dataJson;

        if (response.has("ext")) {
            parseExtra(response.optJSONObject("ext"));
        }

        // Only reached on success, so a refresh keeps the old items until new ones arrive.
        if (!loadingMore) items.clear();

        // Data may sit under "ent" or at the response root; offset, more and the item array are
        // all read from that object.
        if (response.has("ent")) {
            dataJson = response.optJSONObject("ent");
            parseEntry(dataJson);
        } else {
            dataJson = response;
            parseEntry(dataJson);
        }

        offset = dataJson.optLong("offset");

        // Both numeric 1 and boolean true count as more data.
        hasMoreData = dataJson.optInt("more") == 1 || dataJson.optBoolean("more");
        Logger.info("more = " + hasMoreData);

        JSONArray subArray;
        // The item array comes from "items" when present, otherwise from "list".
        if (dataJson.has("items")) {
            subArray = dataJson.optJSONArray("items");
        } else {
            subArray = dataJson.optJSONArray("list");
        }

        if (subArray != null) {
            final int size = subArray.length();
            for (int i = 0; i < size; i++) {
                JSONObject obj = subArray.optJSONObject(i);
                if (obj != null) {
                    T item = parseItem(obj);
                    // Items that fail to parse, or that the subclass skips, are left out.
                    if (item == null || isItemSkipped(item)) continue;
                    appendItem(item);
                }
            }
        }

        dispatchNotify();
    }

    protected abstract boolean isItemSkipped(T item);

    protected void appendItem(T item) {
        items.add(item);
    }

    protected void parseExtra(JSONObject ext) {

    }

    protected void parseEntry(JSONObject ent) {

    }

    protected abstract T parseItem(JSONObject obj);

    protected void requestPage() {
        JSONObject jsonObject = new JSONObject();
        fillRequestParams(jsonObject);
        try {
            writeOffset(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String uri = getRequestPath();
        request = new JsonHttpTask(uri, getNetworkClient(), jsonObject, new HttpTask.TaskCallback() {
            @Override
            public void onTaskFinished(HttpTask task) {
                // Cleared before parsing, so observers or callbacks reacting to this result can
                // start the next load.
                request = null;
                if (task.response.success) {
                    parseResponse(task.response.data);
                } else {
                    onLoadFailed(task.response.errorMessage());
                }

                notifyLoadFinished(task.response.success, task.response.errorMessage());
            }
        });

        request.start();
    }

    protected void notifyLoadFinished(boolean success, String errorMessage) {
        // Iterates a copy so callbacks can add or remove themselves during notification.
        ArrayList<LoadCallback> callbacks = new ArrayList<>(loadCallbacks);

        boolean isRefresh = !loadingMore;
        for (LoadCallback callback : callbacks) {
            callback.onLoadFinished(success, isRefresh, errorMessage);
        }
    }

    protected abstract void onLoadFailed(String errorMessage);
}
