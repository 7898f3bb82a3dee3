/*
 * Value holder for one web package's download URL, install directory and version. It converts to
 * and from JSON under the keys url, installdir and version.
 */
package cn.cydevex.web;

import org.json.JSONException;
import org.json.JSONObject;

public class WebPackageInfo {
    private String url;
    private String installDir;
    private int version;

    public String getUrl() {
        return url;
    }

    public String getInstallDir() {
        return installDir;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Missing keys give "" for the two strings and 0 for the version.
     */
    public static WebPackageInfo fromJson(JSONObject jsonobj) {
        WebPackageInfo item = new WebPackageInfo();
        item.url = jsonobj.optString("url");
        item.installDir = jsonobj.optString("installdir");
        item.version = jsonobj.optInt("version");
        return item;
    }

    public JSONObject toJson() {
        JSONObject jsonobj = new JSONObject();
        try {
            jsonobj.put("url", url);
            jsonobj.put("installdir", installDir);
            jsonobj.put("version", version);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonobj;
    }
}
