/*
 * Composes commodity pictures on a background HandlerThread and caches them by commodity id.
 * updatePieces records, as a four-bit mask per commodity, which pieces are owned. requestRender
 * copies that mask onto a CommodityInfo and posts it to the handler. The handler loads the "off"
 * and "on" pictures, erases unowned pieces from the "on" copy, and draws it over the "off" copy.
 * It then caches the result and posts kPieceBitmapCreated with the id on EventBus. requestClear
 * and requestQuit only set flags, which the handler acts on at the start of its next message.
 */
package com.alvevel.spelling.user.achievement.data;

import de.greenrobot.event.EventBus;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.alvevel.spelling.R;
import com.alvevel.spelling.app.AppController;
import com.alvevel.spelling.app.AppServices;
import com.obvalia.utils.EnumHolder;
import com.obvalia.utils.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PieceBitmapCache {
    public enum PieceBitmapEvent {
        kPieceBitmapCreated,
    }

    @SuppressLint("UseSparseArrays")
    public PieceBitmapCache() {
        // The thread must be started before getLooper, which waits for the started thread's
        // looper.
        bitmapThread.start();
        handler = new PieceBitmapHandler(bitmapThread.getLooper());
    }

    /**
     * Synchronized because the handler thread writes it while hasBitmap and getBitmap read it from
     * callers' threads.
     */
    private final Map<Long, Bitmap> pieceBitmaps = Collections.synchronizedMap(
            new HashMap<Long, Bitmap>());
    /**
     * Plain map: in this class only updatePieces, countPieces and requestRender touch it, never
     * the handler thread.
     */
    private final Map<Long, Integer> pieceMasks = new HashMap<>();
    private final HandlerThread bitmapThread = new HandlerThread("bitmapthread");
    /**
     * Volatile because releaseResources nulls it on the handler thread; readers copy it to a local
     * before the null check.
     */
    private volatile PieceBitmapHandler handler;
    /**
     * Holds the last decoded piece, which the next decode passes as inBitmap to reuse its memory.
     * It is touched only on the handler thread.
     */
    private Bitmap reusableBitmap;
    private volatile boolean clearPending;
    private volatile boolean quitPending;

    private class PieceBitmapHandler extends Handler {
        final Paint paint = new Paint();

        public PieceBitmapHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // The quit check comes first, so once quitPending is set the next message releases
            // everything and renders nothing.
            if (quitPending) {
                releaseResources();
                return;
            }

            // Clearing happens here, lazily on the handler thread, right before this message's
            // render.
            if (clearPending) {
                clearCache();
            }

            CommodityInfo info = (CommodityInfo) msg.obj;
            // The event is posted whether the picture was cached already, newly composed, or
            // failed to load. In the failure case, getBitmap then returns null.
            if (!hasBitmap(info.getCommodityId())) {
                composeCommodity(info);
            }

            EnumHolder holder = new EnumHolder(PieceBitmapEvent.kPieceBitmapCreated);
            holder.setValue(info.getCommodityId());
            EventBus.getDefault().post(holder);
        }

        // Punches out every piece whose bit is not set in the mask
        private void drawPieces(Bitmap bitmap, int extType) {
            Canvas canvas = new Canvas(bitmap);

            // DST_OUT erases the destination wherever the source is opaque, so each piece
            // drawable, stretched over the whole picture, cuts its area out.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

            Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap bmp;
            // Example: mask 5 (bits 1 and 4 set) leaves pieces one and three intact and punches
            // out pieces two and four.
            if ((extType & 1) == 0) {
                bmp = decodePiece(R.drawable.commodity_piece_one, options);
                if (bmp != null) {
                    canvas.drawBitmap(bmp, null, rect, paint);
                }
            }

            if ((extType & 2) == 0) {
                bmp = decodePiece(R.drawable.commodity_piece_two, options);
                if (bmp != null) {
                    canvas.drawBitmap(bmp, null, rect, paint);
                }
            }

            if ((extType & 4) == 0) {
                bmp = decodePiece(R.drawable.commodity_piece_three, options);
                if (bmp != null) {
                    canvas.drawBitmap(bmp, null, rect, paint);
                }
            }

            if ((extType & 8) == 0) {
                bmp = decodePiece(R.drawable.commodity_piece_four, options);
                if (bmp != null) {
                    canvas.drawBitmap(bmp, null, rect, paint);
                }
            }
        }

        private Bitmap decodePiece(int resource, BitmapFactory.Options options) {
            // The options object is shared across the four decodes, so these settings are
            // reapplied on every call.
            options.inTargetDensity = 480;
            options.inMutable = true;
            // Reuse of the previous piece may fail; a failing decode is caught below and handled
            // by the fallback.
            options.inBitmap = reusableBitmap;
            options.inScaled = true;
            Bitmap bmp = null;
            try {
                bmp = BitmapFactory.decodeResource(AppController.instance().getApplication().getResources(), resource, options);
            } catch (Throwable ignored) {
            }

            if (null == bmp) {
                // Reuse is dropped here because the fallback loads through the image service
                // instead.
                options.inBitmap = null;
                bmp = AppServices.getImageService().loadResourceBitmap(AppController.instance().getApplication(), resource);
            }

            // Overwriting the previous piece is acceptable because it was already drawn onto the
            // canvas before this decode.
            reusableBitmap = bmp;
            return bmp;
        }

        private void composeCommodity(CommodityInfo commodityInfo) {
            // Both loads run synchronously on the handler thread, so renders are composed one at a
            // time.
            Bitmap offBitmap = AppServices.getImageService().loadBitmapSync(commodityInfo.getPictureOffUrl());
            Bitmap onBitmap = AppServices.getImageService().loadBitmapSync(commodityInfo.getPictureOnUrl());
            Bitmap globalBitmap = null;
            Bitmap mutable = null;
            if (null != offBitmap && null != onBitmap) {
                // Mutable ARGB_8888 copies are drawn on, so the loaded originals can be recycled
                // below.
                globalBitmap = offBitmap.copy(Bitmap.Config.ARGB_8888, true);
                mutable = onBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }

            if (null != globalBitmap && null != mutable) {
                drawPieces(mutable, commodityInfo.getExtraType());

                Canvas canvas = new Canvas(globalBitmap);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                // SRC_OVER lays the trimmed "on" copy over the "off" copy: owned pieces show the
                // "on" picture and the rest show the "off" picture. Example: mask 3 shows pieces
                // one and two as "on".
                canvas.drawBitmap(mutable, 0, 0, paint);

                // Only a successful composition is cached. After a failed load nothing is stored,
                // so a later requestRender tries again.
                pieceBitmaps.put(commodityInfo.getCommodityId(), globalBitmap);
            } else {
                Logger.debug("load failed");
            }

            // The originals are recycled on both paths, since only the copy is kept.
            if (null != offBitmap && !offBitmap.isRecycled()) {
                offBitmap.recycle();
            }

            if (null != onBitmap && !onBitmap.isRecycled()) {
                onBitmap.recycle();
            }
        }
    }

    /**
     * Takes effect when the handler processes the message sent here.
     */
    public void requestQuit() {
        // The flag is set before sending, so the message is handled by the quit branch even though
        // it carries no CommodityInfo.
        quitPending = true;
        PieceBitmapHandler current = handler;
        if (current != null) {
            current.sendEmptyMessage(1);
        }
    }

    public void requestClear() {
        // No message is sent, so the clear waits until the next render request reaches the
        // handler.
        clearPending = true;
    }

    public boolean hasBitmap(long commodityId) {
        return pieceBitmaps.containsKey(commodityId);
    }

    public void updatePieces(JSONObject jsonObject) {
        // A missing "commodityid" yields 0, which is then used as an ordinary key.
        long commodityId = jsonObject.optLong("commodityid");

        Integer common = pieceMasks.get(commodityId);
        // Example: stored mask 1 and number 2 give 1 | 4 = 5; a later number 9 gives 0 and drops
        // the earlier pieces.
        common = mergePiece(jsonObject.optInt("number"), common);
        pieceMasks.put(commodityId, common);
    }

    /**
     * Counts the set bits among the four low bits; a commodity never updated gives 0. Example:
     * mask 5 gives 2.
     */
    public int countPieces(long commodityId) {
        int countPieces = 0;
        Integer common = pieceMasks.get(commodityId);
        if (common != null) {
            if ((common & 1) != 0) {
                ++countPieces;
            }

            if ((common & 2) != 0) {
                ++countPieces;
            }

            if ((common & 4) != 0) {
                ++countPieces;
            }

            if ((common & 8) != 0) {
                ++countPieces;
            }
        }
        return countPieces;
    }

    public void requestRender(CommodityInfo commodityInfo) {
        Message message = Message.obtain();
        message.obj = commodityInfo;
        // The mask travels on the info, so the handler thread never reads pieceMasks.
        commodityInfo.setExtraType(pieceMasks.get(commodityInfo.getCommodityId()));
        message.what = 1;
        PieceBitmapHandler current = handler;
        // After a quit the handler is null, and render requests are dropped silently.
        if (current != null) {
            current.sendMessage(message);
        }
    }

    public Bitmap getBitmap(long commodityId) {
        Bitmap globalBitmap;
        if (hasBitmap(commodityId)) {
            globalBitmap = pieceBitmaps.get(commodityId);
        } else {
            globalBitmap = null;
        }
        return globalBitmap;
    }

    // Piece numbers 0-3 each set one bit of the mask; any other number resets it
    private static Integer mergePiece(int typeId, Integer common) {
        // No stored mask counts as no pieces owned.
        if (null == common) {
            common = 0;
        }

        Integer and = 0;
        // Example: mask 5 with number 1 gives 5 | 2 = 7.
        switch (typeId) {
            case 0:
                and = common | 1;
                break;
            case 1:
                and = common | 2;
                break;
            case 2:
                and = common | 4;
                break;
            case 3:
                and = common | 8;
                break;
            default:
                break;
        }

        return and;
    }

    private void releaseResources() {
        // Runs on the handler thread from the quit branch.
        pieceBitmaps.clear();
        if (handler != null) {
            // Removes queued render messages, which also use what 1; quit then stops the looper.
            handler.removeMessages(1);
            handler = null;
        }
        bitmapThread.quit();
    }

    private void clearCache() {
        pieceBitmaps.clear();
        // The flag is reset after the clear, so one request causes one clear.
        clearPending = false;
    }
}
