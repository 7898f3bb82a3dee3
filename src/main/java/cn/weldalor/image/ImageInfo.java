/*
 * Describes an image as a small thumbnail ("tiny") plus its original, each with a url and md5,
 * with the thumbnail also carrying its pixel size. An instance is built either from local file
 * paths, where the thumbnail size is read from the file header, or from JSON through fromJson.
 * toJson writes the same "origin"/"tiny" shape back, so the two round-trip. The local paths are
 * kept beside the urls: getOriginPath serves uploads, while loadOrigin reads through the picture
 * cache by url.
 */
package cn.weldalor.image;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.obvalia.image.Picture;
import com.obvalia.image.PictureCache;
import com.obvalia.image.UrlPicture;
import com.obvalia.utils.toast.ToastUtils;

import java.io.File;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageInfo implements Serializable{
    private TinyInfo tiny;
    private OriginInfo origin;

    private String tinyPath;
    private String originPath;

    /**
     * Empty holders let the getters return null urls and zero sizes instead of throwing; both
     * paths stay null.
     */
    public ImageInfo() {
        this.tiny = new TinyInfo();
        this.origin = new OriginInfo();
    }

    public ImageInfo(String originPath, String tinyPath) {
        // Without a thumbnail path, both entries point at the original file.
        if (tinyPath == null || tinyPath.isEmpty()) {
            this.tinyPath = originPath;
        } else {
            this.tinyPath = tinyPath;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth/outHeight without allocating pixels; if the file
        // cannot be decoded they are set to -1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(this.tinyPath, options);
        this.originPath = originPath;
        this.tiny = new TinyInfo();
        tiny.url = Uri.fromFile(new File(this.tinyPath)).toString();
        tiny.md5 = "";
        tiny.width = options.outWidth;
        tiny.height = options.outHeight;

        this.origin = new OriginInfo();
        this.origin.url = Uri.fromFile(new File(this.originPath)).toString();
        this.origin.md5 = "";
    }

    /**
     * Fills this instance and returns it, which allows new ImageInfo().fromJson(s). A null string
     * resets both holders but leaves the paths as they were. Malformed JSON or a missing
     * "origin"/"tiny" object raises JSONException, which shows a long toast and leaves every field
     * unchanged; any other Throwable is swallowed.
     */
    public ImageInfo fromJson(String str) {
        try {
            try {
                JSONObject jsonObject = str != null ? new JSONObject(str) : null;
                if (str != null) {
                    // The nested parsers use optString/optInt, so missing keys inside these
                    // objects become empty strings or 0 rather than errors.
                    OriginInfo origin = OriginInfo.fromJson(jsonObject.getJSONObject("origin"));
                    TinyInfo tiny = TinyInfo.fromJson(jsonObject.getJSONObject("tiny"));

                    // take the decoded path of the "file://" url
                    this.tinyPath = Uri.parse(tiny.getUrl()).getPath();
                    this.originPath = Uri.parse(origin.getUrl()).getPath();
                    // The holders are replaced only after both paths were derived.
                    this.origin = origin;
                    this.tiny = tiny;
                } else {
                    this.origin = new OriginInfo();
                    this.tiny = new TinyInfo();
                }
            } catch (JSONException e) {
                ToastUtils.showLong(e.getMessage());
            }
        } catch (Throwable ignored) {
        }
        return this;
    }

    /**
     * Output looks like {"origin":{"url","md5"},"tiny":{"md5","url","h","w"}}, matching what
     * fromJson reads; a JSONException during building returns null.
     */
    public JSONObject toJson() {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            JSONObject originJson = new JSONObject();
            JSONObject tinyJson = new JSONObject();

            originJson.put("url", this.origin.getUrl());
            originJson.put("md5", this.origin.getMd5());
            jsonObject.put("origin", originJson);

            tinyJson.put("md5", this.tiny.getMd5());
            tinyJson.put("url", this.tiny.getUrl());
            tinyJson.put("h", this.tiny.getHeight());
            tinyJson.put("w", this.tiny.getWidth());
            jsonObject.put("tiny", tinyJson);
        } catch (JSONException e) {
            jsonObject = null;
        }
        return jsonObject;
    }

    /**
     * Sizes are those recorded at construction or read from JSON, and -1 when the bounds decode
     * failed.
     */
    public int getTinyWidth() {
        return this.tiny.getWidth();
    }

    public int getTinyHeight() {
        return this.tiny.getHeight();
    }

    public String getTinyUrl() {
        return this.tiny.getUrl();
    }

    /**
     * Null for a default-constructed instance until fromJson succeeds.
     */
    public String getOriginPath() {
        return this.originPath;
    }

    /**
     * Loads through the shared cache by the origin url, not by originPath.
     */
    public Picture loadOrigin(Context context) {
        return PictureCache.getInstance().getPicture(context, UrlPicture.PictureType.kOrdinaryUri, this.origin.getUrl());
    }


    /**
     * Holds the full-size image's url and md5 only; its dimensions are not tracked.
     */
    private static class OriginInfo implements Serializable{
        private String md5;
        private String url;

        public static OriginInfo fromJson(JSONObject jsonObject) {
            OriginInfo originInfo = new OriginInfo();
            originInfo.md5 = jsonObject.optString("md5");
            originInfo.url = jsonObject.optString("url");
            return originInfo;
        }

        public String getUrl() {
            return url;
        }

        public String getMd5() {
            return md5;
        }
    }

    /**
     * Size fields map to the JSON keys "h" and "w".
     */
    private static class TinyInfo implements Serializable{
        private int width;
        private int height;
        private String md5;
        private String url;

        public static TinyInfo fromJson(JSONObject jsonObject) {
            TinyInfo imgInfo = new TinyInfo();
            imgInfo.height = jsonObject.optInt("h");
            imgInfo.width = jsonObject.optInt("w");
            imgInfo.md5 = jsonObject.optString("md5");
            imgInfo.url = jsonObject.optString("url");
            return imgInfo;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public String getUrl() {
            return url;
        }

        public String getMd5() {
            return md5;
        }
    }
}
