/*
 * Loads every page of web package configs from a paged network source, then reports the outcome on
 * the EventBus. Each successful page triggers loadMore until hasMore is false, after which
 * kFetchConfigsSucc is posted; any failed page posts kFetchConfigsFail instead. getPackages copies
 * whatever items the source holds at that moment.
 */
package cn.cydevex.web;

import android.support.annotation.MainThread;

import de.greenrobot.event.EventBus;
import cn.cydevex.pagedlist.NetworkPageLoader;
import cn.cydevex.pagedlist.PageLoader;
import com.obvalia.utils.EnumHolder;

import java.util.ArrayList;
import java.util.List;

public class WebConfigLoader implements PageLoader.LoadCallback {
    private NetworkPageLoader<WebPackageInfo> source;

    @MainThread
    public static WebConfigLoader create(NetworkPageLoader<WebPackageInfo> source) {
        return new WebConfigLoader(source);
    }

    private WebConfigLoader(NetworkPageLoader<WebPackageInfo> configSource) {
        source = configSource;
        source.addLoadCallback(this);
    }

    /**
     * With no source, failure is posted at once, so listeners waiting for a fetch result still get
     * one.
     */
    public void refresh() {
        if (source == null) {
            EventBus.getDefault().post(new EnumHolder(WebPackageManager.ConfigEvent.kFetchConfigsFail));
            return;
        }
        source.refresh();
    }

    /**
     * Copies the source's items into a fresh list, so callers may change the result freely.
     */
    public List<WebPackageInfo> getPackages() {
        List<WebPackageInfo> packages = new ArrayList<>();
        for (int i = 0; i < source.getCount(); i++) {
            packages.add(source.getItem(i));
        }
        return packages;
    }

    @Override
    public void onLoadFinished(boolean succ, boolean outside, String error) {
        if (succ) {
            if (source.hasMore()) {
                source.loadMore();
            } else {
                EventBus.getDefault().post(new EnumHolder(WebPackageManager.ConfigEvent.kFetchConfigsSucc));
            }
        } else {
            EventBus.getDefault().post(new EnumHolder(WebPackageManager.ConfigEvent.kFetchConfigsFail));
        }
    }
}
