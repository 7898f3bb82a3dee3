/*
 * Downloads the country, bank and location data files described in the online config's resource
 * object and tells observers when each download finishes. Each file is stored in the cache
 * directory under its md5 value plus .txt. A changed md5 in the config therefore gives a new path
 * that is not on disk yet and triggers a download, while an unchanged md5 finds the existing file
 * and skips it. Downloads run whenever the config announces a new version. Observers such as
 * CountryManager then read the file through getCountryFile.
 */
package com.alvevel.spelling.settings;

import com.alvevel.spelling.app.AppServices;
import com.obvalia.network.DownloadRequest;
import com.obvalia.network.HttpTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

// 管理在线资源下载
public class ResourceDownloader implements OnlineConfig.ConfigListener {
    public interface ResourceObserver {
        void onResourceDownloaded(ResourceType type);
    }
    public enum ResourceType {
        kCountry,
        kBank,
        kLocation,
        kDifficulty,
    }
    private final HashSet<ResourceObserver> observers = new HashSet<>();
    /**
     * Needs AppServices.getOnlineConfig() to exist already, since this registration and every path
     * and url lookup go through it.
     */
    public ResourceDownloader() {
        AppServices.getOnlineConfig().addListener(this);
    }
    @Override
    public void onConfigChanged() {
        // 在线资源资源定义变化，检查所有资源，并下载更新
        downloadAll();
    }

    /**
     * Each resource is checked and downloaded on its own, so a missing entry for one does not stop
     * the others.
     */
    public void downloadAll() {
        downloadCountry();
        downloadBank();
        downloadLocation();
    }

    /**
     * Returns a File for the path whether or not it exists yet, or null when the config lists no
     * country resource; callers must handle a file that is absent.
     */
    public File getCountryFile() {
        File file = null;
        String name = getCountryPath();
        if (name != null) {
            file = new File(name);
        }
        return file;
    }

    private void downloadCountry() {
        String name = getCountryPath();
        String url = getCountryUrl();
        if (name != null && url != null) {
            File file = new File(name);
            // An existing file means this md5 was already downloaded, so nothing is fetched.
            if (!file.exists()) {
                DownloadRequest request = new DownloadRequest(url, AppServices.getNetworkClient(), name, new HttpTask.TaskCallback() {
                    @Override
                    public void onTaskFinished(HttpTask task) {
                        // Fires without checking the task's result, so observers must cope with a
                        // file that is missing or incomplete.
                        notifyObservers(ResourceType.kCountry);
                    }
                });
                request.start();
            }
        }
    }


    private void downloadBank() {
        String name = getBankPath();
        String url = getBankUrl();
        if (name != null && url != null) {
            File file = new File(name);
            if (!file.exists()) {
                DownloadRequest request = new DownloadRequest(url, AppServices.getNetworkClient(), name, new HttpTask.TaskCallback() {
                    @Override
                    public void onTaskFinished(HttpTask task) {
                        notifyObservers(ResourceType.kBank);
                    }
                });
                request.start();
            }
        }
    }

    private void downloadLocation() {
        String name = getLocationPath();
        String url = getLocationUrl();
        if (name != null && url != null) {
            File file = new File(name);
            if (!file.exists()) {
                DownloadRequest request = new DownloadRequest(url, AppServices.getNetworkClient(), name, new HttpTask.TaskCallback() {
                    @Override
                    public void onTaskFinished(HttpTask task) {
                        notifyObservers(ResourceType.kLocation);
                    }
                });
                request.start();
            }
        }
    }


    /**
     * Appends md5 plus ".txt" directly to the cache directory string; for example, an md5 of
     * "ab12" gives ab12.txt there. getBankPath and getLocationPath follow the same rule with their
     * own keys.
     */
    private String getCountryPath() {
        String name = null;
        JSONObject resource = AppServices.getOnlineConfig().getResource();
        JSONObject country = resource.optJSONObject("country");
        if (country != null) {
            String md5 = country.optString("md5");
            if (md5 != null) {
                name = AppServices.getPathManager().getCacheDir() + md5 + ".txt";
            }
        }
        return name;
    }

    /**
     * Null only when the country entry is absent, which makes downloadCountry skip the download.
     */
    private String getCountryUrl() {
        JSONObject resource = AppServices.getOnlineConfig().getResource();
        JSONObject country = resource.optJSONObject("country");
        return country == null ? null : country.optString("url");
    }

    private String getBankPath() {
        String name = null;
        JSONObject resource = AppServices.getOnlineConfig().getResource();
        JSONObject bank = resource.optJSONObject("bank");
        if (bank != null) {
            String md5 = bank.optString("md5");
            if (md5 != null) {
                name = AppServices.getPathManager().getCacheDir() + md5 + ".txt";
            }
        }
        return name;
    }

    private String getBankUrl() {
        JSONObject resource = AppServices.getOnlineConfig().getResource();
        JSONObject bank = resource.optJSONObject("bank");
        return bank == null ? null : bank.optString("url");
    }

    private String getLocationPath() {
        String name = null;
        JSONObject resource = AppServices.getOnlineConfig().getResource();
        JSONObject location = resource.optJSONObject("location");
        if (location != null) {
            String md5 = location.optString("md5");
            if (md5 != null) {
                name = AppServices.getPathManager().getCacheDir() + md5 + ".txt";
            }
        }
        return name;
    }

    private String getLocationUrl() {
        JSONObject resource = AppServices.getOnlineConfig().getResource();
        JSONObject location = resource.optJSONObject("location");
        return location == null ? null : location.optString("url");
    }



    public void addObserver(ResourceObserver observer) {
        observers.add(observer);
    }

    /**
     * Copies the set before calling out, so an observer can register another observer during its
     * callback.
     */
    private void notifyObservers(ResourceType type) {
        ArrayList<ResourceObserver> arrayList = new ArrayList<>(observers);
        for (ResourceObserver observer : arrayList) {
            observer.onResourceDownloaded(type);
        }
    }

}
