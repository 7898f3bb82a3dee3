/*
 * Describes a recorded media file by local path, URL, URI and duration, and converts it to and
 * from JSON. path is not written to JSON; parseJson rebuilds it from url. mergeJson lets a second
 * JSON override url, uri and duration.
 */
package cn.cydevex.web;

import android.net.Uri;

import java.io.File;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaInfo implements Serializable{
    private String path;
    private String url;
    private int duration;
    private String uri;
    public MediaInfo(){}

    public MediaInfo(String path, int duration){
        this.path = path;
        this.duration = duration;

        this.url = Uri.fromFile(new File(this.path)).toString();
    }

    public MediaInfo parseJson(String recordJson) {
        if (null != recordJson) {
            try {
                JSONObject jsonObject = new JSONObject(recordJson);
                if (null != recordJson) {
                    // optString and optInt give an empty string or 0 for missing keys; a parse
                    // error is swallowed and leaves fields assigned before it.
                    url = jsonObject.optString("url");

                    duration = jsonObject.optInt("duration");
                    uri = jsonObject.optString("uri");
                    path = Uri.parse(url).getPath();
                }
            } catch(JSONException e) {

            } catch(Throwable e) {

            }
        }
        return this;
    }

    public MediaInfo mergeJson(String original, String help) {
        parseJson(original);
        if (null != help) {
            try {
                JSONObject jsonObject = new JSONObject(help);
                if (null != jsonObject) {
                    // url and uri are replaced together whenever help has url; path is not
                    // recomputed from the new url.
                    if (jsonObject.has("url")) {
                        url = jsonObject.optString("url");
                        uri = jsonObject.optString("uri");

                    }

                    if (jsonObject.has("duration")) {
                        duration = jsonObject.optInt("duration");
                    }
                }
            } catch(JSONException e) {

            } catch(Throwable e) {

            }
        }
        return this;
    }

    public JSONObject toJson() {
        JSONObject record = new JSONObject();
        try {
            record.put("url", url);
            record.put("duration", duration);
            record.put("uri", uri);
        } catch (JSONException e) {

        } catch (Throwable throwable) {

        }

        return record;
    }
    public String getPath() {
        return path;
    }
    public String getUrl() {
        return url;
    }
    public int getDuration() {
        return duration;
    }
}
