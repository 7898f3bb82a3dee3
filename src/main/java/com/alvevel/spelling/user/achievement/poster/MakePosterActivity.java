/*
 * Takes a camera shot and composes it with a stored photo into a poster for sharing. isAvailable
 * reads a PosterShareData from the "extra_share" extra. initData loads its photoPath and sizes the
 * capture button and poster preview through PosterLayout, and initListeners makes this activity
 * the camera view's picture callback. Each shot is rotated, mirrored for the front camera, and
 * rendered by renderPoster into a bitmap that is cached under "poster_bitmap" and saved to
 * posterPath. SharePosterActivity is then launched with that path.
 */
package com.alvevel.spelling.user.achievement.poster;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.cydevex.image.ImageService;

import com.alvevel.spelling.R;
import com.alvevel.spelling.activity.BaseActivity;
import com.alvevel.spelling.app.AppController;
import com.alvevel.spelling.app.AppServices;
import com.obvalia.image.BitmapCache;
import com.obvalia.log.ParamMap;
import com.obvalia.route.Router;
import com.obvalia.statistics.UmengReporter;
import com.obvalia.utils.BitmapUtils;
import com.obvalia.utils.DeviceUtils;
import com.obvalia.utils.FileUtils;

import java.io.File;
import java.io.Serializable;

public class MakePosterActivity extends BaseActivity implements Camera.PictureCallback {

    @Override
    protected int getLayoutResId() {
        return R.layout.act_make_poster;
    }

    /**
     * Travels as the "extra_share" extra; renderPoster overwrites the four size fields with live
     * view sizes before PosterDrawable reads the object.
     */
    public static class PosterShareData implements Serializable {
        public long createTime;
        public double ratioX;
        public double ratioY;

        public int posterWidth;
        public int posterHeight;

        public int previewWidth;
        public int previewHeight;

        public String caption;
        public String sharePrefix;
        public String photoPath;
    }

    @BindView(R.id.img_poster)
    ImageView imgPoster;
    @BindView(R.id.img_photo)
    ImageView imgPhoto;
    @BindView(R.id.surface_poster)
    PosterSurfaceView surfacePoster;

    private PosterLayout posterLayout;
    private PosterShareData shareData;

    /**
     * photoBitmap is the loaded photo; posterBitmap is the latest shot, replaced by its rotated
     * and mirrored copy.
     */
    private Bitmap photoBitmap;
    private Bitmap posterBitmap;

    private String posterPath;

    public static void open(Activity activity, PosterShareData shareData) {
        ParamMap params = new ParamMap();
        params.put("extra_share", shareData);
        Router.getInstance().open(activity, String.format("/commodity/poster/make"), params);
    }

    /**
     * Direct-Intent form of open, using the same extra key; SINGLE_TOP reuses this activity if it
     * is already on top.
     */
    public static void launch(Activity activity, PosterShareData shareData) {
        Intent intent = new Intent(activity, MakePosterActivity.class);
        intent.putExtra("extra_share", shareData);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    @Override
    protected boolean isAvailable() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        shareData = (PosterShareData) getIntent().getSerializableExtra("extra_share");
        // Without the "extra_share" extra, isAvailable reports failure.
        return shareData != null;
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initData() {
        loadPhoto(shareData.photoPath);
    }

    @Override
    protected void initListeners() {
        surfacePoster.setPictureCallback(this);
    }


    private void loadPhoto(String photoPath) {
        AppServices.getImageService().loadImage(photoPath,
                new ImageService.LoadCallback() {
                    @Override
                    public void onLoadComplete(boolean b, final Bitmap bitmap, String s) {
                        // A failed load or a null bitmap does nothing: posterLayout stays null and
                        // no view is resized.
                        if (b) {
                            if (bitmap != null) {
                                // Posting moves the work to the UI thread; rootLayout may still
                                // report height 0 then, and PosterLayout falls back to the screen
                                // height.
                                imgPhoto.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        photoBitmap = bitmap;
                                        posterLayout = new PosterLayout(rootLayout.getHeight(),
                                                photoBitmap.getWidth(), photoBitmap.getHeight());

                                        imgPhoto.getLayoutParams().width = posterLayout.photoWidth;
                                        imgPhoto.getLayoutParams().height = posterLayout.photoHeight;
                                        imgPhoto.setImageBitmap(
                                                AppServices.getImageService().loadResourceBitmap(
                                                        MakePosterActivity.this, R.drawable.img_take_photo));

                                        imgPoster.getLayoutParams().width = posterLayout.posterWidth;
                                        imgPoster.getLayoutParams().height = posterLayout.posterHeight;
                                        imgPoster.setImageBitmap(photoBitmap);
                                    }
                                });
                            }
                        }
                    }
                });
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @OnClick({R.id.img_back})
    public void onBack() {
        super.onBackPressed();
    }

    @OnClick({R.id.img_switch})
    public void switchCamera() {
        // resumePreview reopens the camera and re-sizes the preview before starting it.
        surfacePoster.resumePreview();
        UmengReporter.report(this, "achievement_poster", "生成海报_点击旋转镜头");
    }

    @OnClick({R.id.img_photo})
    public void takePicture() {
        surfacePoster.takePicture();
        UmengReporter.report(this, "achievement_poster", "生成海报_点击拍照");
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        posterBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

        try {
            // getFixRotate negates the display orientation, e.g. 90 becomes -90; only front-camera
            // shots are mirrored.
            posterBitmap = rotateAndMirror(posterBitmap, surfacePoster.getFixRotate(), surfacePoster.isFrontCamera());
            renderPoster();
            // Only reached when rendering succeeded, so posterPath belongs to this shot.
            SharePosterActivity.launchShare(this, posterPath, shareData.sharePrefix);
        } catch (OutOfMemoryError e) {
            // out of memory: stay on the camera so the user can take the shot again
            surfacePoster.restartPreview();
        }
    }

    public void renderPoster() {
        // These sizes are read from live views, so this must run after layout, when they are no
        // longer 0; PosterDrawable gets them through shareData.
        shareData.posterWidth = imgPoster.getWidth();
        shareData.posterHeight = imgPoster.getHeight();
        shareData.previewWidth = surfacePoster.getWidth();
        shareData.previewHeight = surfacePoster.getHeight();

        PosterDrawable drawable = new PosterDrawable(posterBitmap, photoBitmap, shareData);
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(bitmap));

        // SharePosterActivity reads the bitmap from this key, not from the file saved below.
        BitmapCache.getInstance().putBitmap("poster_bitmap", bitmap);

        // No extension; the millisecond stamp keeps successive posters apart.
        posterPath = AppServices.getPathManager().getPicDir() + "poster_" + System.currentTimeMillis();
        FileUtils.saveBitmap(bitmap, new File(posterPath));
    }

    private Bitmap rotateAndMirror(Bitmap src, float degrees, boolean mirror) {
        Bitmap bmRet = rotateBitmap(src, degrees);
        return mirror ? BitmapUtils.mirror(bmRet) : bmRet;
    }

    private Bitmap rotateBitmap(Bitmap bm, float orientation) {
        if (bm == null) {
            return null;
        }

        // Zero returns the same instance; any other angle gives a new bitmap sized to the rotated
        // bounds, e.g. 1920x1080 turned -90 becomes 1080x1920.
        if (orientation != 0) {
            int w = bm.getWidth();
            int h = bm.getHeight();
            Matrix m = new Matrix();
            m.setRotate(orientation);
            return Bitmap.createBitmap(bm, 0, 0, w, h, m, false);
        }

        return bm;
    }


    /**
     * Pixel sizes for the capture button and the poster preview. The constructor's photoWidth and
     * photoHeight parameters, the loaded bitmap's size, shadow the same-named fields, which hold
     * the button size.
     */
    private static class PosterLayout {
        int posterWidth;
        int posterHeight;
        int photoWidth;
        int photoHeight;

        PosterLayout(int rootHeight, int photoWidth, int photoHeight) {
            Application app = AppController.instance().getApplication();

            // A root height of 0 falls back to the screen height.
            rootHeight = rootHeight > 0 ? rootHeight : DeviceUtils.getScreenHeight(app);
            int maxWidth = DeviceUtils.getScreenWidth(app);

            // 拍照按钮的宽高
            this.photoWidth = (int) (maxWidth * 1.f / 750 * 112);
            // The button scales 112 of a 750 width to the screen: a 1080 screen gives
            // (int)(1080/750*112) = 161.
            this.photoHeight = this.photoWidth;

            // Space left above the button: with integer division, a 161 button on a 1920 root
            // leaves 1920 - 80*3 - 161 = 1519.
            int maxHeight = rootHeight - this.photoWidth / 2 * 3 - this.photoHeight;
            // Here photoHeight and photoWidth are the bitmap's parameters; a 1080x1440 photo gives
            // 1.333.
            float photoRatio = photoHeight * 1.f / photoWidth;

            // 满宽显示
            posterWidth = (int) (maxWidth * 1.f);
            posterHeight = (int) (posterWidth * photoRatio);

            // E.g. a 1080x2160 photo (ratio 2) wants height 2160 at width 1080, above 1519, so the
            // height becomes 1519 and the width (int)(1519/2) = 759.
            if (posterHeight > maxHeight) {
                // 大于容器的最大高度，调整宽度
                posterHeight = maxHeight;
                posterWidth = (int) (posterHeight / photoRatio);
            }
        }
    }
}
