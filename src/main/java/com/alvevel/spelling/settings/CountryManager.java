/*
 * Keeps the in-memory country list and tells registered listeners whenever it is rebuilt. At
 * construction it prefers the downloaded country file and falls back to the bundled country.json
 * asset. It then registers with the resource downloader, so a later country download reloads the
 * list from that file. Every load clears and refills the same list, which getCountryList hands out
 * directly.
 */
package com.alvevel.spelling.settings;

import com.alvevel.spelling.app.AppController;
import com.alvevel.spelling.app.AppServices;
import com.obvalia.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONObject;

// 国家列表
public class CountryManager implements ResourceDownloader.ResourceObserver {
    // 已加载的国家列表
    private final ArrayList<CountryInfo> countries = new ArrayList<>();
    // 监听国家列表加载成功的接口
    public interface CountryListener {
        void onCountriesLoaded();
    }
    private final CopyOnWriteArraySet<CountryListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * The listener set is still empty here, so this first load notifies no one; callers that need
     * it must read getCountryList after construction.
     */
    public CountryManager() {
        if (!loadFromCache()) { // 加载缓存的国家列表(如果有)
            // 加载assets中的国家列表
            JSONArray jsonArray = FileUtils.readAssetJsonArray(AppController.instance().getApplication().getAssets(), "country.json", "UTF-8");
            if (jsonArray != null) {
                parseCountries(jsonArray);
            }
        }
        AppServices.getResourceDownloader().addObserver(this);
    }

    public ArrayList<CountryInfo> getCountryList() {
        return countries;
    }

    public void addCountryListener(CountryListener listener) {
        listeners.add(listener);
    }
    public void removeCountryListener(CountryListener listener) {
        listeners.remove(listener);
    }

    /**
     * Returns true only when a country file path is known and the file parses as a JSON array. A
     * file that fails to parse is deleted, so the no-file check in downloadCountry lets it be
     * fetched again on the next config change.
     */
    private boolean loadFromCache() {
        boolean success = false;
        // 加载缓存的国家列表(如果有)
        File file = AppServices.getResourceDownloader().getCountryFile();
        if (file != null) {
            JSONArray jsonArray = FileUtils.readJsonArray(file, "UTF-8");
            if (jsonArray == null) {
                file.delete(); // 删除无效的文件
            } else {
                // 加载缓存的国家列表
                parseCountries(jsonArray);
                success = true;
            }
        }
        return success;
    }

    /**
     * Clears before filling, so a reload replaces the list rather than appending to it, then
     * notifies listeners on the calling thread.
     */
    private void parseCountries(JSONArray jsonArray) {
        countries.clear();
        for (int i = 0; i < jsonArray.length(); ++i) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            CountryInfo countryInfo = new CountryInfo();
            countryInfo.load(jsonObject);
            countries.add(countryInfo);
        }

        for (CountryListener listener : listeners) {
            listener.onCountriesLoaded();
        }
    }

    @Override
    public void onResourceDownloaded(ResourceDownloader.ResourceType type) {
        if (type == ResourceDownloader.ResourceType.kCountry) { // 加载完国家列表之后，读取列表文件
            loadFromCache();
        }
    }
}
