/*
 * Keeps an in-memory map from install directory to WebPackageInfo, backed by a JSON file under the
 * package root directory. The constructor loads the file once. Later changes arrive as Handler
 * messages and are applied in order on the looper of the thread that created the store. Message 1
 * adds or replaces one package and rewrites the file from the whole map; message 2 replaces the
 * map with a new config and saves that JSON unchanged. getPackage reads the map directly.
 */
package cn.cydevex.web;

import android.os.Handler;
import android.os.Message;

import com.obvalia.utils.FileUtils;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebConfigStore {
    private static String charset = "UTF-8";
    public static String fileName = "web.dat";
    /**
     * Keyed by install directory, so a later entry with the same directory replaces an earlier
     * one.
     */
    private HashMap<String, WebPackageInfo> packages = new HashMap<>();
    /**
     * Handler built without an explicit looper, so it binds to the creating thread's looper.
     */
    private Handler handler = new StoreHandler();

    public class StoreHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                WebPackageInfo pkg = (WebPackageInfo) msg.obj;
                putPackage(pkg);
            } else if (msg.what == 2) {
                JSONObject jsonobj = (JSONObject) msg.obj;
                // The map is cleared before parsing, so packages absent from the new config are
                // forgotten.
                packages.clear();
                parseConfigs(jsonobj);
                save(jsonobj);
            }
        }
    }

    public static WebConfigStore create() {
        return new WebConfigStore();
    }

    private WebConfigStore() {
        load();
    }

    private void load() {
        String filePath = getFilePath();
        File file = new File(filePath);
        JSONObject jsonobj = FileUtils.readJsonObject(file, charset);
        parseConfigs(jsonobj);
    }

    private void save(JSONObject jsonobj) {
        File file = new File(getFilePath());
        FileUtils.writeJsonObject(jsonobj, file, charset);
    }

    /**
     * A null object or a missing items array leaves the map as it is. Array slots that are not
     * objects are skipped.
     */
    private void parseConfigs(JSONObject json) {
        if (json == null) return;
        JSONArray array = json.optJSONArray(WebPackageManager.itemsKey);
        if (array == null) return;
        for (int i = 0; i < array.length(); i++) {
            JSONObject jsonobj = array.optJSONObject(i);
            if (jsonobj == null) continue;
            WebPackageInfo item = WebPackageInfo.fromJson(jsonobj);
            if (item.getUrl() != null)
                packages.put(item.getInstallDir(), item);
        }
    }

    /**
     * The file is rebuilt from every map value, so entries appear on disk in HashMap iteration
     * order. If building the JSON fails, the map is updated but the file is not written.
     */
    private void putPackage(WebPackageInfo item) {
        packages.put(item.getInstallDir(), item);
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();
        for (WebPackageInfo package_ : packages.values()) {
            array.put(package_.toJson());
        }
        try {
            json.put(WebPackageManager.itemsKey, array);
            save(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Can be called from any thread; the update runs on the handler's thread.
     */
    public void postPackage(WebPackageInfo item) {
        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = item;
        handler.sendMessage(msg);
    }

    public void postJson(JSONObject jsonobj) {
        Message msg = Message.obtain();
        msg.what = 2;
        msg.obj = jsonobj;
        handler.sendMessage(msg);
    }

    private String getFilePath() {
        return WebPackageManager.getRootDir() + File.separator + fileName;
    }

    public WebPackageInfo getPackage(String dir) {
        return packages.get(dir);
    }

}
