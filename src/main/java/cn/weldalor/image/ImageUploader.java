/*
 * Uploads images as multipart requests and produces bounded JPEG thumbnails. uploadImage parses an
 * ImageInfo JSON string of the shape ImageInfo.toJson writes, sends the original file as the
 * "data" part through RequestManager, and on success deletes that local file before handing the
 * response data to the callback. createThumbnail is independent of the upload: it decodes a source
 * file, fits it into a 133dp square with its aspect ratio clamped to 2:1, and writes the result as
 * JPEG.
 */
package cn.weldalor.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import com.obvalia.image.ImageUtils;
import com.obvalia.network.HttpTask;
import com.obvalia.network.NetworkClient;
import com.obvalia.utils.DeviceUtils;
import com.obvalia.utils.toast.ToastUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import cn.weldalor.network.RequestManager;

public class ImageUploader {


    /**
     * Receives the response data as a string on success, or the server's error message on failure.
     */
    public interface UploadCallback {
        void onSuccess(String str);
        void onFailure(String str);
    }

    public static HttpTask uploadImage(String sImageInfo, final UploadCallback callback) {
        ArrayList<NetworkClient.FilePart> parts = new ArrayList<>();
        ImageInfo imageInfo = new ImageInfo().fromJson(sImageInfo);
        parts.add(new NetworkClient.FilePart(new File(imageInfo.getOriginPath()), "data", "image/jpeg"));

        JSONObject paraJson = new JSONObject();
        try {
            // The business type travels as a form parameter beside the file part.
            paraJson.put("busstype", "palfish_im_img");
        } catch (JSONException e) {
            ToastUtils.showShort("");
        }


        HttpTask task = RequestManager.getInstance().uploadFiles("/upload/oncepic", parts, paraJson, new HttpTask.TaskCallback() {
            @Override
            public void onTaskFinished(HttpTask task) {
                if (task.response.success) {
                    // The original is deleted before onSuccess runs, so the callback can no longer
                    // read it.
                    new File(imageInfo.getOriginPath()).delete();
                    if (callback != null) {
                        callback.onSuccess(task.response.data.toString());
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(task.response.errorMessage());
                    }
                }
            }
        });

        return task;
    }

    /**
     * Reads the bounds first, then decodes the full bitmap. The scale factor is the smaller of the
     * two fit ratios. Example at 3x density (399px target): 400x1000 is clamped to 400x800, the
     * ratios are 399/800=0.499 and 399/400=0.9975, so 0.499 is used and the thumbnail is 199x399.
     * extractThumbnail centre-crops the source to that shape, and the method returns saveBitmap's
     * result at quality 100.
     */
    public static boolean createThumbnail(Context context, File srcFile, File tinyThumbnailFile) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcFile.getAbsolutePath(), options);
        int width = options.outWidth;
        int height = options.outHeight;
        options.inJustDecodeBounds = false;
        Bitmap srcBitmap = BitmapFactory.decodeFile(srcFile.getAbsolutePath(), options);
        // limit the aspect ratio to 2:1
        if (height > width * 2) {
            height = width * 2;
        } else if (width > height *2) {
            width = height * 2;
        }

        int destHeight = DeviceUtils.dpToPx(133.0F, context);
        int destWidth = DeviceUtils.dpToPx(133.0F, context);
        float rate;

        if ((float)destHeight / height > (float)destWidth / width) {
            rate = (float)destWidth / width;
        } else {
            rate = (float)destHeight / height;
        }

        int iWidth = (int) (width * rate);
        int iHeight = (int) (height * rate);

        Bitmap thumbnailBitmap = ThumbnailUtils.extractThumbnail(srcBitmap, iWidth, iHeight);
        return ImageUtils.saveBitmap(thumbnailBitmap, tinyThumbnailFile, Bitmap.CompressFormat.JPEG, 100);
    }
}
