package com.obvalia.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Decoding, sizing and shaping of bitmaps for the picture cache.
 */
public class ImageUtils {

    /**
     * The drawable resource for the context's theme.
     */
    public static Drawable getDrawable(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }

    /**
     * Bytes the bitmap takes in memory, the unit of BitmapLruCache.
     */
    public static int getBitmapSize(Bitmap bitmap) {
        return bitmap == null ? 0 : bitmap.getByteCount();
    }

    /**
     * Decodes the file with the largest power-of-two sample size that keeps both sides at least
     * maxSide; maxSide 0 or less decodes at full size. Null when the file can't be decoded.
     */
    public static Bitmap decodeFile(String path, int maxSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (maxSide > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sample = 1;
            while (options.outWidth / (sample * 2) >= maxSide && options.outHeight / (sample * 2) >= maxSide) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
        }
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The largest centred circle of the bitmap; recycle frees the source.
     */
    public static Bitmap toRoundBitmap(Bitmap bitmap, boolean recycle) {
        if (bitmap == null) {
            return null;
        }
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.setTranslate(-(bitmap.getWidth() - side) / 2f, -(bitmap.getHeight() - side) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        canvas.drawCircle(side / 2f, side / 2f, side / 2f, paint);
        if (recycle && output != bitmap) {
            bitmap.recycle();
        }
        return output;
    }

    /**
     * JPEG quality of pictures compressed for sending.
     */
    public static final int DEFAULT_QUALITY = 80;

    /**
     * Writes the bitmap to the file in the given format; false when it can't be written.
     */
    public static boolean saveBitmap(Bitmap bitmap, File file, Bitmap.CompressFormat format, int quality) {
        if (bitmap == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, quality, out);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Re-encodes the picture file as a JPEG of the given quality; false when it can't be decoded
     * or written.
     */
    public static boolean compress(File src, File dest, int quality) {
        return saveBitmap(decodeFile(src.getPath(), 0), dest, Bitmap.CompressFormat.JPEG, quality);
    }
}
