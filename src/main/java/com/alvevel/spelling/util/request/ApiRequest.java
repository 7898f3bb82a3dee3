/*
 * Base for paged network loaders that call the app server. Subclasses supply only the API path and
 * the item type. This class supplies the full URL, the shared network client, common request
 * parameters through ServerApi, and a long toast when a load fails.
 */
package com.alvevel.spelling.util.request;

import android.text.TextUtils;

import cn.cydevex.pagedlist.NetworkPageLoader;

import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.api.ServerApi;
import com.obvalia.network.NetworkClient;
import com.obvalia.utils.toast.ToastUtils;

import org.json.JSONObject;

/**
 * API请求
 */

public abstract class ApiRequest<T> extends NetworkPageLoader<T> {

    protected abstract String getApiPath();

    @Override
    protected String getRequestPath() {
        return ServerApi.buildUrl(
                getApiPath());
    }

    @Override
    protected NetworkClient getNetworkClient() {
        return AppServices.getNetworkClient();
    }

    @Override
    protected void fillRequestParams(JSONObject params) {
        ServerApi.onConfigResponse(params);
    }

    @Override
    protected void onLoadFailed(String errorMsg) {
        // Empty or null messages show no toast.
        if (!TextUtils.isEmpty(errorMsg)) {
            ToastUtils.showLong(errorMsg);
        }
    }

    @Override
    protected boolean isItemSkipped(T item) {
        return false;
    }
}
