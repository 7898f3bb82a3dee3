/*
 * Keeps this app's feature flags, loaded from a cache file in app storage and refreshed from a
 * server. init must run first, because it sets the context that every other method reads. It
 * either fetches at once or, on a background thread, parses the cached file and then fetches. Each
 * fetch arms the next one an hour later. Each successful response replaces the list, is saved back
 * on that thread, and is handed on the main thread to FeatureDispatcher for checks still waiting.
 * findFeature answers lookups from the current list.
 */
package cn.cydevex.grayfeature;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.obvalia.network.NetworkClient;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能灰度配置单例
 * <p>
 * 使用方法：
 * 1、调用init()
 * <p>
 * 2、调用 FeatureGate.checkFeature()
 * <p>
 * 3、需要为对应的功能实现单独的类，实现FeatureCallback接口，之后由  FeatureDispatcher统一分发回调
 *
 */

public class FeatureConfig {
    /**
     * volatile so that the double-checked creation in getInstance publishes a fully built object.
     */
    private static volatile FeatureConfig instance = null;

    private Context context;
    /**
     * A single worker thread runs cache reads and writes one after another.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Copy-on-write lets lookups iterate while response handling clears the list and adds to it.
     */
    private List<FeatureItem> features = new CopyOnWriteArrayList<>();

    /**
     * Replaced on each reschedule, because a cancelled Timer accepts no new tasks.
     */
    private Timer timer = new Timer();

    private FeatureConfig() {

    }

    public static FeatureConfig getInstance() {
        if (instance == null) {
            synchronized (FeatureConfig.class) {
                if (instance == null) {
                    instance = new FeatureConfig();
                }
            }
        }
        return instance;
    }

    public void init(final Context context) {
        this.context = context;
        // A missing cache file means there is nothing to read: an empty file is created and a
        // fetch starts at once.
        File file = new File(context.getFilesDir(), "gray");
        if (!file.exists()) {
            try {
                file.createNewFile();

                fetchFeatures();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    String features = loadFromFile();
                    try {
                        JSONObject json = new JSONObject(features);
                        parseFeatures(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // 读取完了之后需要刷新最新的配置数据
                    fetchFeatures();
                }
            });
        }
    }

    private void fetchFeatures() {
        NetworkClient client = NetworkClient.getInstance(context);

        try {
            JSONObject params = new JSONObject();
            // The product key is the package name plus "_android", for example
            // com.example.app_android.
            params.put("product", context.getPackageName() + "_android");
            client.postJsonAsync("/appconfig/feature_check/list", params, new NetworkClient.HttpRequest.ResultCallback() {
                @Override
                public void onResult(NetworkClient.HttpResult httpResult) {
                    onFeaturesResponse(httpResult);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 设置定时刷新
        scheduleRefresh(3600 * 1000);
    }

    /**
     * A successful fetch replaces the whole list: it is cleared before parsing, so findFeature sees
     * no features until parsing adds them.
     */
    private void onFeaturesResponse(NetworkClient.HttpResult httpResult) {
        // 全量覆盖; a failed fetch keeps the flags already known
        if (!httpResult.success) {
            return;
        }
        features.clear();
        try {
            final JSONObject data = httpResult.data;
            // Parsing runs on the thread that delivers the response; only the save moves to the
            // worker thread.
            parseFeatures(data);

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    saveToFile(data);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Expects {"ent":{"featurelist":[{"featurename":..., "status":n}]}}. Any nonzero status means
     * enabled, so status 2 gives true. Items are appended to the list, and parse errors are only
     * printed.
     */
    private void parseFeatures(JSONObject json) {
        try {
            JSONArray features = json.optJSONObject("ent").optJSONArray("featurelist");

            // With no feature list, nothing is added and no dispatch happens.
            if (features == null) return;

            for (int i = 0; i < features.length(); i++) {
                JSONObject tmp = (JSONObject) features.get(i);
                String featureName = tmp.optString("featurename");
                boolean status = tmp.optInt("status") != 0;

                this.features.add(new FeatureItem(featureName, status));
            }

            // 在主线程触发

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // 最新功能灰度数据刷新后，触发监听回调
                    FeatureDispatcher.getInstance().dispatch(FeatureConfig.this.features);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * synchronized with loadFromFile, so a read never overlaps a write; each save overwrites the
     * whole file.
     */
    private synchronized void saveToFile(JSONObject body) {
        BufferedWriter bufferedWriter = null;
        try {
            String json = body.toString();
            File file = new File(context.getFilesDir(), "gray");
            FileWriter fileWriter = new FileWriter(file);
            bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write(json);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (bufferedWriter != null)
                    bufferedWriter.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Joins lines without separators, which keeps the JSON valid; returns null if the file cannot
     * be read.
     */
    private synchronized String loadFromFile() {
        FileReader reader;
        BufferedReader bufferedReader = null;
        String line;
        String json = null;
        try {
            File file = new File(context.getFilesDir(), "gray");
            reader = new FileReader(file);
            bufferedReader = new BufferedReader(reader);
            StringBuilder sb = new StringBuilder();
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
            json = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (bufferedReader != null)
                    bufferedReader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    ///////////////////////////////////////////////////////////////////////////
    // 调用入口
    ///////////////////////////////////////////////////////////////////////////
    public Pair<Boolean, Boolean> findFeature(String featureKey) {
        for (FeatureItem item : features) {
            if (item.getName().equals(featureKey)) {
                return new Pair<>(true, item.isEnabled());
            }
        }
        return null;
    }

    // 定时刷新
    private void scheduleRefresh(long delay) {
        // The old timer is cancelled first so that only one refresh is ever pending.
        timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                fetchFeatures();
            }
        }, delay);
    }

}
