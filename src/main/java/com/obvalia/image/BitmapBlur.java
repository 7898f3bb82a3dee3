package com.obvalia.image;

import android.graphics.Bitmap;

/**
 * Box blur of a bitmap: each pixel becomes the mean of the pixels within radius, done as a
 * horizontal then a vertical pass.
 */
public final class BitmapBlur {

    private BitmapBlur() {
    }

    /**
     * Returns the blurred bitmap; with reuse the pixels are written back into the given (mutable)
     * bitmap, otherwise into a copy. A radius under 1 returns the input unchanged.
     */
    public static Bitmap blur(Bitmap source, int radius, boolean reuse) {
        if (source == null || radius < 1) {
            return source;
        }
        Bitmap bitmap = reuse ? source : source.copy(source.getConfig() == null
                ? Bitmap.Config.ARGB_8888 : source.getConfig(), true);
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] temp = new int[w * h];
        pass(pixels, temp, w, h, radius, 1, w);
        pass(temp, pixels, h, w, radius, w, 1);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Blurs each line of length len (step apart within a line, lineStep between lines).
     */
    private static void pass(int[] in, int[] out, int len, int lines, int radius, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < len; i++) {
                int from = Math.max(0, i - radius);
                int to = Math.min(len - 1, i + radius);
                int a = 0, r = 0, g = 0, b = 0;
                for (int k = from; k <= to; k++) {
                    int c = in[base + k * step];
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                }
                int n = to - from + 1;
                out[base + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }
}
