/*
 * Displays a Picture in an ImageView in one of three ways: from the picture's cached bitmap, after
 * an asynchronous load reports back through the PictureCallback, or as a blurred copy built on a
 * background task. showPicture is the entry point. It resets the previous state, records data and
 * blur, and then either shows the cached image or registers for a load. onResult finishes a
 * pending load by running the same cached-bitmap path and then unregistering. reset is shared by
 * showPicture and window detachment: it clears the image, recycles the owned blur result and
 * unregisters. An optional XML flag makes onMeasure produce a square.
 */
package cn.cydevex.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.cydevex.res.AppResources;
import com.obvalia.image.Picture;
import com.obvalia.image.BitmapBlur;
import com.obvalia.network.BackgroundTask;
import com.obvalia.utils.Logger;

public class PictureView extends ImageView implements Picture.PictureCallback{

    /**
     * Picture currently bound. showPicture compares it by identity, and a running blur task
     * compares against it to detect that its result is stale.
     */
    private Picture data;

    /**
     * Picture this view is registered on as a callback while it loads; cancelLoading unregisters
     * and clears it.
     */
    private Picture pendingData;

    /**
     * Unblurred cached bitmap being shown. Stays null in blur mode or when the cache had nothing,
     * which makes showPicture fall back to getBitmap.
     */
    private Bitmap localBitmap;

    private boolean blur;

    /**
     * Latest finished blur result. This view owns it and recycles it when it is replaced or on
     * reset.
     */
    private Bitmap blurredBitmap;

    private Context context;

    /**
     * Read from the PictureView_square attribute; false when the view is built without attributes.
     */
    private boolean square;

    /**
     * 默认使用CENTER_CROP, 如果指定scaleType，请使用{@link #setPictureScaleType(ScaleType)}方法
     */
    @Override
    @Deprecated
    public void setScaleType(ScaleType scaleType) {
        super.setScaleType(scaleType);
    }

    public void setPictureScaleType(ScaleType scaleType) {
        super.setScaleType(scaleType);
    }

    public PictureView(Context context) {
        this(context, null);
    }

    public PictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        readAttributes(attrs);

        // Runs after the super constructor has applied any XML scaleType, so CENTER_CROP always
        // wins at construction time.
        setPictureScaleType(ScaleType.CENTER_CROP);
    }

    private void readAttributes(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray attributes = getContext()
                    .obtainStyledAttributes(attrs, AppResources.Styleable.PictureView);
            this.square = attributes.getBoolean(AppResources.Styleable.PictureView_square, false);
            attributes.recycle();
        }
    }

    public void setData(Picture data) {
        showPicture(data, false);
    }

    public void showPicture(Picture data, boolean blur) {
        // Identity comparison: the same object with the same blur flag is a no-op and does not
        // restart loading, while an equal but distinct Picture object reloads.
        if (this.data == data && this.blur == blur) {
            //数据没变，什么都不做
            return;
        }

        // Clearing first removes the old image, recycles the old blur and unregisters from the
        // previous pendingData, so a late callback from the old picture cannot replace the new
        // one.
        reset();

        this.data = data;
        this.blur = blur;
        if (null != this.data) {
            if (this.data.isDownloaded()) {
                setLocalFileImage(this.data);
            } else if(this.data.needsDownload()) {
                pendingData = this.data;
                pendingData.addCallback(PictureView.this);
                pendingData.load(context, false);
            }

            // In blur mode the placeholder is shown at once, and the asynchronous blur result
            // replaces it later. Otherwise getBitmap is used only when the cache produced no
            // bitmap.
            if (this.blur) {
                setImageBitmap(this.data.getBlurPlaceholder());
            } else if (null == localBitmap) {
                setImageBitmap(this.data.getBitmap());
            }
        }//end null != data
    }

    private void setLocalFileImage(Picture data) {
        // May be null. Nothing is set here in that case, and the image set by the caller stays.
        localBitmap = data.getCachedBitmap();

        if (null != localBitmap) {
            if (blur) {
                blurImage(localBitmap);
                // The blur task keeps its own final reference to the bitmap, so this field can
                // drop it.
                localBitmap = null; // release picture view's reference
            } else {// no blur
                setImageBitmap(localBitmap);
            }
        }
    }

    private void blurImage(final Bitmap bitmap) {
        // Captured at start; onPostExecute compares data to it to tell whether the view has since
        // moved on to another picture.
        final Picture owner = data;
        new BackgroundTask() {

            private Bitmap result;

            @Override
            protected void runInBackground() {
                // Runs off the UI thread; result is read only in onPostExecute.
                result = BitmapBlur.blur(bitmap, 50, false);
            }

            @Override
            protected void onPostExecute() {
                // A reset or a newer picture while the task ran makes the result stale; it is then
                // recycled instead of shown.
                if (!blur || data != owner) {// already change to clear
                    Logger.info("has clear when blur finish");
                    if (null != result) {
                        result.recycle();
                    }
                } else if (null != result) {// clear to blur
                    // The new blur is displayed before the old one is recycled, so the view never
                    // draws a recycled bitmap. An identical reference is not recycled.
                    Bitmap old = blurredBitmap;
                    blurredBitmap = result;
                    setImageBitmap(blurredBitmap);
                    if (null != old && old != result) {
                        old.recycle();
                    }
                }
            }
        }.execute();
    }

    private void cancelLoading() {
        if (null != pendingData) {
            pendingData.removeCallback(this);
            pendingData = null;
        }
    }

    @Override
    public void onResult(Picture data, boolean succ, int ec, String em) {
        if (succ) {
            setLocalFileImage(data);
            cancelLoading();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Because data becomes null, calling showPicture again with the same Picture after
        // reattaching passes the identity check and reloads.
        reset();
    }

    private void reset() {
        // Setting blur to false and data to null makes any blur task still running discard its
        // result.
        blur = false;
        data = null;
        localBitmap = null;
        setImageBitmap(null);
        recycleBlur();
        cancelLoading();
    }

    private void recycleBlur() {
        if (blurredBitmap != null) {
            blurredBitmap.recycle();
            blurredBitmap = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!square) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // Square branch. Example: both modes EXACTLY with 300 by 200 gives 200 by 200. Width
            // UNSPECIFIED with height size 200 gives 200 by 200.
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);

            int width;
            int height;

            if (widthMode == heightMode) {// 模式相同
                width = Math.min(widthSize, heightSize);
                height = Math.min(widthSize, heightSize);
            } else if (widthMode == MeasureSpec.UNSPECIFIED) {// 明确指定的优先
                width = height = heightSize;
            }  else if (heightMode == MeasureSpec.UNSPECIFIED) {
                width = height = widthSize;
            } else {// 取小的
                width = height = Math.min(widthSize, heightSize);
            }

            setMeasuredDimension(width, height);
        }
    }
}
