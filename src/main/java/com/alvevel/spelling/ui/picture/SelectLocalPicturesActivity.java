/*
 * Runs a grid picker for local images or videos and hands the picked items back to the caller. A
 * background PhotoCatalogLoader reports every item and its catalogs to onLoaded, which adds an
 * "all" catalog and fills the grid. Picking a catalog in the drop-down list narrows displayItems
 * to that bucket. Cell taps, the preview screen (request 1000) and the camera (request 1) all
 * change the shared selectedItems list. finishWithSelection then either posts the paths on
 * EventBus or returns them as an activity result. Thumbnails load through ImageLoader and are kept
 * in a soft-reference cache keyed by item id.
 */
package com.alvevel.spelling.ui.picture;

import de.greenrobot.event.EventBus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.util.LongSparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.media.AndroidUtils;
import cn.cydevex.ui.widget.XCProgressHUD;

import com.alvevel.spelling.R;
import com.alvevel.spelling.activity.BaseActivity;
import com.alvevel.spelling.app.AppController;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.util.video.VideoPlayerActivity;
import com.obvalia.account.ImageLoader;
import com.obvalia.log.ParamMap;
import com.obvalia.route.Router;
import com.obvalia.utils.EnumHolder;
import com.obvalia.utils.PathManager;
import com.obvalia.utils.permission.PermissionManager;
import com.obvalia.utils.toast.ToastUtils;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;

public class SelectLocalPicturesActivity extends BaseActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener, PhotoCatalogLoader.LoadCallback {
    /**
     * Shared title for the synthetic "all" catalog. isAvailable overwrites it for each launch,
     * picking the picture or video wording from options.isImage.
     */
    private static String catalogTitle = AppController.instance().getApplication().getString(R.string.all_pictures);

    /**
     * Created only in startLoading, so onDestroy uses a non-null value here to tell whether
     * loading, and with it the thumbnail loader, ever started.
     */
    private PhotoCatalogLoader photoLoader;
    private ImageLoader thumbnailLoader;
    private PictureGridAdapter gridAdapter;
    /**
     * Target file of the camera capture. It is kept in the saved instance state so the result of
     * request 1 can still find the file if the activity is recreated while the camera app is in
     * front.
     */
    private String capturePath;
    private PictureOptions options;
    private TextView titleView;
    private GridView gridView;
    private TextView confirmView;
    private ImageView takePhotoView;
    private ViewGroup whiteBoardView;
    private View bottomBar;
    private PictureCatalogsView catalogsView;
    private PictureCatalogAdapter catalogAdapter;
    /**
     * Bucket id of the catalog shown in the grid; -1 means the synthetic "all" catalog that
     * onLoaded inserts.
     */
    private int currentCatalogId = -1;
    private ArrayList<PhotoCatalogLoader.PhotoCatalog> catalogs = new ArrayList<>();
    /**
     * Current selection. Entries are matched by path, not by identity, so copies returned from the
     * preview screen still count as selected.
     */
    private ArrayList<PhotoCatalogLoader.PhotoItem> selectedItems = new ArrayList<>();
    private ArrayList<PhotoCatalogLoader.PhotoItem> allItems = new ArrayList<>();
    /**
     * Items shown in the grid. It is always a separate list from allItems, so onItemClick can
     * clear and refill it without touching the full list.
     */
    private ArrayList<PhotoCatalogLoader.PhotoItem> displayItems = new ArrayList<>();
    /**
     * Thumbnails keyed by item id and held through SoftReference, so the system can reclaim them
     * under memory pressure; getCachedBitmap then returns null and the cell loads the thumbnail
     * again.
     */
    private final LongSparseArray<SoftReference<Bitmap>> cache = new LongSparseArray<>();

    /**
     * Asks for storage permission first. Only when it is granted does it route to the picker path,
     * passing the options and request code as "option" and "request_code"; otherwise it shows a
     * denial toast.
     */
    public static void open(final Activity activity, final PictureOptions options, final int requestCode) {
        PermissionManager.getInstance().requestStoragePermission(activity, new PermissionManager.PermissionResultCallback() {
            @Override
            public void onResult(boolean must) {
                if (must) {
                    ParamMap map = new ParamMap();
                    map.put("option", options);
                    map.put("request_code", requestCode);
                    Router.getInstance().open(activity, "/app/util/select_picture", map);
                } else {
                    ToastUtils.showShort(R.string.permission_storage_deny_for_picture);
                }
            }
        });
    }

    /**
     * Starts the picker for a result only when options really is a PictureOptions; any other
     * object makes this a no-op.
     */
    public static void startActivity(Activity activity, Object options, int requestCode) {
        if (options instanceof PictureOptions) {
            Intent intent = new Intent(activity, SelectLocalPicturesActivity.class);
            intent.putExtra("option", (PictureOptions) options);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the capture path so a camera result delivered after recreation still finds the
        // same file.
        if (savedInstanceState != null) {
            capturePath = savedInstanceState.getString("capture_path");
        }

        // options is only assigned in isAvailable, so a null here means no usable "option" extra
        // and the screen closes at once. With openCameraDirectly, the take-photo click path is
        // reused, so the selection limit is still checked before the camera opens.
        if (options == null) {
            finish();
        } else if (options.openCameraDirectly) {
            onClick(takePhotoView);
        } else {
            startLoading();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Locks to sensor landscape on every resume when the caller asked for landscape.
        if (options.landscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("capture_path", capturePath);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // photoLoader is non-null only when loading started, which is also when
        // thumbnailLoader.start was called. Stopping the loader and recycling every
        // still-reachable cached bitmap frees thumbnail memory right away instead of waiting for
        // collection.
        if (photoLoader != null) {
            photoLoader.cancel(true);
            thumbnailLoader.release();
            for (int i = 0; i < cache.size(); i++) {
                Bitmap b = cache.valueAt(i).get();
                if (b != null) {
                    b.recycle();
                }
            }
            cache.clear();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_select_pictures;
    }

    @Override
    protected boolean isAvailable() {
        // Reads the options from the intent; returning false here reports the screen as unusable
        // when they are missing.
        options = (PictureOptions) getIntent().getSerializableExtra("option");
        if (options == null) {
            return false;
        }
        // showCamera survives only for single selection in the default scene. In the grid adapter
        // this flag adds the extra cell at position 1.
        if (!((options.maxCount == 1) && (options.scene == PictureOptions.PictureScene.kDefault))) {
            options.showCamera = false;
        }
        if (options.isImage) {
            catalogTitle = AppController.instance().getApplication().getString(R.string.all_pictures);
        } else {
            catalogTitle = AppController.instance().getApplication().getString(R.string.all_videos);
        }
        thumbnailLoader = new ImageLoader(getContentResolver());
        return true;
    }

    /**
     * Builds the catalog drop-down as an overlay below the nav bar. In landscape it is half the
     * larger screen side wide, 216dp high and centred horizontally; otherwise it fills the space
     * below the bar.
     */
    @Override
    protected void initViews() {
        titleView = navBar.getTvCenter();
        titleView.setVisibility(View.VISIBLE);
        gridView = (GridView) findViewById(R.id.viewPictures);
        confirmView = (TextView) findViewById(R.id.textConform);
        bottomBar = findViewById(R.id.ll_bottom_bar);
        catalogsView = new PictureCatalogsView(this, this);
        catalogsView.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                options.landscape ? AndroidUtils.getMaxScreenSize(this) / 2 : ViewGroup.LayoutParams.MATCH_PARENT,
                options.landscape ? AndroidUtils.dpToPx(216, this) : ViewGroup.LayoutParams.MATCH_PARENT);
        if (options.landscape) {
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }
        params.addRule(RelativeLayout.BELOW, R.id.navBar);
        catalogsView.setLayoutParams(params);
        ((ViewGroup) findViewById(R.id.activity_select_pictures)).addView(catalogsView);
    }

    /**
     * The take-photo cell is a single shared view with no id; the adapter returns this same
     * instance for its position, and onClick recognises it by identity.
     */
    private void createTakePhotoView() {
        takePhotoView = new ImageView(this);
        takePhotoView.setImageResource(R.drawable.selector_take_photo_bg);
        takePhotoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    /**
     * Builds the single shared white board cell: a LinearLayout wrapping one centred, 12sp caption
     * on a white background. Like the take-photo cell it has no id and is matched by identity in
     * onClick.
     */
    private void createWhiteBoardView() {
        whiteBoardView = new LinearLayout(this);
        TextView textView = new TextView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        textView.setLayoutParams(params);
        textView.setGravity(Gravity.CENTER);
        textView.setText(getString(R.string.blank_white_board_title));
        textView.setBackgroundColor(getResources().getColor(R.color.white));
        textView.setTextColor(getResources().getColor(R.color.text_color_92));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        whiteBoardView.addView(textView);
    }

    @Override
    protected void initData() {
        // These views must exist before setupGrid and initListeners, because the adapter returns
        // them as cells and click listeners are attached to them.
        createTakePhotoView();
        createWhiteBoardView();
        updateConfirmText();
        setupGrid();
        navBar.getTvCenter().setText(catalogTitle);
        // The catalog list starts with the catalogs field, which is empty until onLoaded supplies
        // the loaded list.
        catalogAdapter = new PictureCatalogAdapter(this, catalogs, thumbnailLoader, currentCatalogId, options.isImage);
        catalogsView.getListCatalog().setAdapter(catalogAdapter);
        // The bottom bar is shown only when preview is allowed.
        if (options.allowPreview) {
            bottomBar.setVisibility(View.VISIBLE);
        } else {
            bottomBar.setVisibility(View.GONE);
        }
    }

    /**
     * With a positive maxCount the label shows selected/maximum, e.g. 2 picked of 9 gives the ok
     * text followed by "(2/9)". A maxCount of 0 or less means no limit, so only the count is
     * shown, and only when something is picked.
     */
    private void updateConfirmText() {
        if (options.maxCount > 0) {
            confirmView.setText(getString(R.string.ok) + "(" + selectedItems.size() + "/" + options.maxCount + ")");
        } else if (selectedItems.isEmpty()) {
            confirmView.setText(getString(R.string.ok));
        } else {
            confirmView.setText(getString(R.string.ok) + "(" + selectedItems.size() + ")");
        }
    }

    /**
     * Three columns in portrait, six in landscape.
     */
    private int getColumnCount() {
        int colCount = 3;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            colCount = 6;
        }
        return colCount;
    }

    /**
     * In landscape the grid spans the longer screen side; in portrait it spans the shorter one.
     */
    private int getGridWidth() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return AndroidUtils.getMaxScreenSize(this);
        }
        return AndroidUtils.getMinScreenSize(this);
    }

    /**
     * Splits the width into equal cells and gives any rounding remainder to the last column. For
     * example, with a width of 1081px, 12px spacing and 3 columns: normal = (1081 - 24) / 3 = 352
     * and last = 1081 - (12 + 352) * 2 = 353. The 6dp value is passed on as the extra top padding
     * of the first row, and the 4dp value is used for both grid spacings.
     */
    private void setupGrid() {
        int colCount = getColumnCount();
        int hSpace = AndroidUtils.dpToPx(6, this);
        int vSpace = AndroidUtils.dpToPx(4, this);
        int normalWidth = (getGridWidth() - vSpace * (colCount - 1)) / colCount;
        int lastWidth = getGridWidth() - (vSpace + normalWidth) * (colCount - 1);
        gridView.setNumColumns(colCount);
        gridView.setVerticalSpacing(vSpace);
        gridView.setHorizontalSpacing(vSpace);
        gridAdapter = new PictureGridAdapter(colCount, hSpace, normalWidth, lastWidth);
        gridView.setAdapter(gridAdapter);
    }

    @Override
    protected void initListeners() {
        confirmView.setOnClickListener(this);
        takePhotoView.setOnClickListener(this);
        whiteBoardView.setOnClickListener(this);
        titleView.setOnClickListener(this);
        catalogsView.getListCatalog().setOnItemClickListener(this);
    }

    /**
     * Shows a blocking progress HUD, runs the catalog query on the thread pool and starts the
     * thumbnail loader. onLoaded hides the HUD again.
     */
    private void startLoading() {
        XCProgressHUD.show(this, true);
        photoLoader = new PhotoCatalogLoader(getContentResolver(), options.isImage,
                this);
        photoLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        thumbnailLoader.start();
    }

    /**
     * Called with the loader's results. When there are items, it puts a synthetic catalog first:
     * id -1 (matching the initial currentCatalogId), named catalogTitle, counting every item, with
     * the first item as its cover.
     */
    @Override
    public void onLoaded(ArrayList<PhotoCatalogLoader.PhotoItem> allItemList, ArrayList<PhotoCatalogLoader.PhotoCatalog> catalogs) {
        XCProgressHUD.hide(this);
        allItems = allItemList;
        this.catalogs = catalogs;
        if (!allItems.isEmpty()) {
            PhotoCatalogLoader.PhotoItem photoItem = allItems.get(0);

            PhotoCatalogLoader.PhotoCatalog villageCatalog = new PhotoCatalogLoader.PhotoCatalog();
            villageCatalog.id = -1;
            villageCatalog.name = catalogTitle;
            villageCatalog.count = allItems.size();
            villageCatalog.coverId = photoItem.id;
            villageCatalog.coverPath = photoItem.path;
            // catalogs and this.catalogs are the same list here, so the insert also changes the
            // field that onClick and onItemClick index into.
            catalogs.add(0, villageCatalog);
        }
        // With no catalogs the title loses its arrow, and onClick ignores title taps.
        if (catalogs.isEmpty()) {
            titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // displayItems gets a copy of allItems, so filtering by catalog later cannot empty
        // allItems.
        displayItems = new ArrayList<>(allItems);
        gridAdapter.notifyDataSetChanged();
        catalogAdapter.setCatalogs(catalogs);
    }

    /**
     * Views built in XML are told apart by id; the take-photo and white board views are built in
     * code, so they are compared by identity.
     */
    @AutoClick
    @Override
    public void onClick(View view) {
        ClickTracker.trackClick(view);
        int id = view.getId();

        if (R.id.textConform == id) {
            finishWithSelection();
        } else if (R.id.tvCenter == id) {
            if (!catalogs.isEmpty()) {
                toggleCatalogs();
            }
        } else if (takePhotoView == view) {
            if (canSelectMore()) {
                launchCamera();
            }
        } else if (whiteBoardView == view) {
            // The white board replaces any earlier selection with one item whose path comes from
            // the online config key "white_board_url", and returns at once.
            selectedItems.clear();
            selectedItems.add(new PhotoCatalogLoader.PhotoItem(AppServices.getOnlineConfig().getString("white_board_url"), false));
            finishWithSelection();
        }
    }

    /**
     * Hiding uses INVISIBLE, not GONE, and the title arrow is switched to match the list's state.
     */
    void toggleCatalogs() {
        if (View.VISIBLE == catalogsView.getVisibility()) {
            catalogsView.setVisibility(View.INVISIBLE);
            titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_down, 0);
        } else {
            catalogsView.setVisibility(View.VISIBLE);
            titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrorw_up, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 is the camera started by launchCamera. The new file is handed to the media
        // scanner, added to the selection and returned right away.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    MediaScannerConnection.scanFile(this, new String[]{getCapturePath()}, null, null);
                    selectedItems.add(new PhotoCatalogLoader.PhotoItem(getCapturePath()));

                    finishWithSelection();
                    break;
                // Request 1000 is the preview screen. Its "selected_pics" list replaces the whole
                // selection. The "send" flag either returns the result now or just refreshes the
                // label and the grid's check marks.
                case 1000:
                    boolean shouldSend = data.getBooleanExtra("send", false);
                    selectedItems = (ArrayList<PhotoCatalogLoader.PhotoItem>) data.getSerializableExtra("selected_pics");
                    if (shouldSend) {
                        finishWithSelection();
                    } else {
                        updateConfirmText();
                        gridAdapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        } else {
            // When the camera was opened directly and then cancelled, there is no grid to go back
            // to, so the picker closes.
            if (requestCode == 1 && options.openCameraDirectly) {
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Refuses an empty selection with a toast. The chat, album and inner-photo scenes post an
     * EnumHolder with the selected paths on EventBus and disable the confirm button; every other
     * scene returns the items as the "pics" extra with RESULT_OK.
     */
    private void finishWithSelection() {
        if (selectedItems != null && selectedItems.size() == 0) {
            ToastUtils.showShort(getString(R.string.select_one_pic_at_least));
        } else if (options.scene == PictureOptions.PictureScene.kChatImage
                || options.scene == PictureOptions.PictureScene.kPhotoAlbumImage
                || options.scene == PictureOptions.PictureScene.kInnerPhoto) {
            PictureSource pictureSource;
            confirmView.setEnabled(false);
            if (options.scene == PictureOptions.PictureScene.kPhotoAlbumImage) {
                pictureSource = PictureSource.kPhotoAlbumAddImageSelected;
            } else if (options.scene == PictureOptions.PictureScene.kInnerPhoto) {
                pictureSource = PictureSource.kInnerPhotoSelected;
            } else {
                pictureSource = PictureSource.kMessageImageSelected;
            }
            ArrayList<String> value = new ArrayList<>();
            for (PhotoCatalogLoader.PhotoItem item : selectedItems) {
                value.add(item.getPath());
            }
            EnumHolder holder = new EnumHolder(pictureSource);
            holder.setValue(value);
            EventBus.getDefault().post(holder);
            finish();
        } else {
            Intent data = new Intent();
            data.putExtra("pics", selectedItems);
            setResult(RESULT_OK, data);
            finish();
        }

    }

    /**
     * A positive maxCount caps the selection: at the cap it shows the picture or video limit toast
     * and returns false. A maxCount of 0 or less never blocks.
     */
    private boolean canSelectMore() {
        if (options.maxCount > 0 && selectedItems.size() >= options.maxCount) {
            ToastUtils.showShort(getString(
                    options.isImage ?
                            R.string.select_x_pics_at_most : R.string.select_x_videos_at_most, options.maxCount));
            return false;
        }

        return true;
    }

    /**
     * Builds the path lazily as camera dir + current millis + ".jpg" and keeps it, so the camera
     * output and the later result use the same file. When there is no camera directory it closes
     * the screen, shows a toast and returns null.
     */
    private String getCapturePath() {
        if (capturePath == null) {
            if (PathManager.getInstance().getCameraDir() == null) {
                finish();
                ToastUtils.showShort("SD卡不可用，请打开存储权限！");
            } else {
                capturePath = PathManager.getInstance().getCameraDir() + System.currentTimeMillis() + ".jpg";
            }
        }

        return capturePath;

    }

    /**
     * Needs camera permission first. The output Uri comes from FileProvider (authority = package
     * name) on API 24 and up, where plain file Uris cannot be passed to other apps; older versions
     * use Uri.fromFile.
     */
    private void launchCamera() {
        PermissionManager.getInstance().requestCameraPermission(this, new PermissionManager.PermissionResultCallback() {
            @Override
            public void onResult(boolean must) {
                if (must) {
                    final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    String path = getCapturePath();
                    // getCapturePath has already called finish and shown a toast in this case.
                    if (path == null) {
                        return;
                    }
                    File file = new File(path);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                    ? FileProvider.getUriForFile(
                                    SelectLocalPicturesActivity.this,
                                    getPackageName(),
                                    file)
                                    : Uri.fromFile(file));
                    // Starts the capture only when some app can handle the intent; otherwise it
                    // shows a toast.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(intent, 1);
                    } else {
                        ToastUtils.showShort("相机不可用");
                    }
                } else {
                    ToastUtils.showShort(R.string.permission_camera_deny);
                }
            }
        });
    }

    /**
     * Returns null both when the id was never cached and when its bitmap was reclaimed.
     */
    private Bitmap getCachedBitmap(long id) {
        SoftReference<Bitmap> cr = cache.get(id);
        return cr != null ? cr.get() : null;
    }

    private void cacheBitmap(long id, Bitmap bitmap) {
        cache.put(id, new SoftReference<>(bitmap));
    }

    /**
     * position indexes catalogs, which starts with the synthetic "all" entry whenever items exist.
     * The list is hidden first. The grid is filtered again only when a different bucket is picked:
     * id -1 restores a copy of every item, and other ids keep the items whose bucketId matches.
     */
    @AutoClick
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ClickTracker.trackItemClick(parent, view, position);
        toggleCatalogs();
        PhotoCatalogLoader.PhotoCatalog catalog = catalogs.get(position);
        if (currentCatalogId != catalog.id) {
            titleView.setText(catalog.name);
            currentCatalogId = catalog.id;
            if (-1 == currentCatalogId) {
                displayItems = new ArrayList<>(allItems);
            } else {
                displayItems.clear();
                for (PhotoCatalogLoader.PhotoItem item : allItems) {
                    if (item.bucketId == currentCatalogId) {
                        displayItems.add(item);
                    }
                }
            }
            catalogAdapter.setSelectedBucketId(currentCatalogId);
            gridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Lays out the image grid. The take-photo cell sits at position 0, the white board cell at
     * position 1 when showCamera is set, and media cells follow. For videos there are no extra
     * cells.
     */
    private class PictureGridAdapter extends BaseAdapter {
        private final int topSpacing;
        private final int cellSize;
        private final int lastCellSize;
        /**
         * Number of grid columns, used in getView to pick the first row and the last column.
         */
        private final int columns;

        public PictureGridAdapter(int columns, int topSpacing, int cellSize, int lastCellSize) {
            this.columns = columns;
            this.topSpacing = topSpacing;
            this.cellSize = cellSize;
            this.lastCellSize = lastCellSize;
        }

        @Override
        public int getCount() {
            // Adds the fixed leading cells to the item count: 2 with showCamera, 1 without, and
            // none for videos.
            int count = displayItems.size();
            if (options.isImage) {
                count += options.showCamera ? 2 : 1;
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return options.isImage ? (options.showCamera ? 3 : 2) : 1;
        }

        // 0: picture cell, 1: take-photo cell, 2: white board cell
        @Override
        public int getItemViewType(int position) {
            int type = 0;
            if (options.isImage) {
                if (0 == position) {
                    type = 1;
                } else if (1 == position) {
                    if (options.showCamera) {
                        type = 2;
                    }
                }
            }
            return type;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view;

            if (0 == getItemViewType(position)) {
                view = null != convertView ? convertView : new PictureGridItem(SelectLocalPicturesActivity.this, options.allowPreview);
                final PictureGridItem item = (PictureGridItem) view;
                // Turns the grid position into an index in displayItems by skipping the leading
                // fixed cells; with showCamera, position 5 maps to item 3.
                int itemPosition = position;
                if (options.isImage) {
                    itemPosition = options.showCamera ? position - 2 : position - 1;
                }
                if (itemPosition < displayItems.size()) {
                    item.bind(displayItems.get(itemPosition));
                }

                // Below maxCount, a tap on the cell toggles its check and then opens the preview
                // at this item (request 1000), returns the selection at once for images without
                // preview, or plays the video. At the limit with single selection, tapping an
                // unselected cell clears the old pick and selects this one; any other tap at the
                // limit just toggles the check.
                view.setOnClickListener(new View.OnClickListener() {
                    @AutoClick
                    @Override
                    public void onClick(View view) {
                        ClickTracker.trackClick(view);
                        if (selectedItems.size() < options.maxCount) {
                            item.checkView.performClick();
                            if (options.isImage) {
                                if (options.allowPreview) {
                                    ShowBigPictureActivity.startWithPictures(
                                            SelectLocalPicturesActivity.this,
                                            displayItems,
                                            options.showCamera ? position - 2 : position - 1, true,
                                            options.landscape,
                                            selectedItems, options.maxCount, 1000);
                                } else {
                                    finishWithSelection();
                                }
                            } else {
                                VideoPlayerActivity.open(SelectLocalPicturesActivity.this, item.getItem().path);
                            }
                        } else {
                            if (1 == options.maxCount && !item.isSelected(item.getItem())) {
                                selectedItems.clear();
                                item.checkView.performClick();
                                if (options.isImage) {
                                    if (options.allowPreview) {
                                        ShowBigPictureActivity.startWithPictures(
                                                SelectLocalPicturesActivity.this,
                                                displayItems,
                                                options.showCamera ? position - 2 : position - 1, true,
                                                options.landscape,
                                                selectedItems, options.maxCount, 1000);
                                    } else {
                                        finishWithSelection();
                                    }
                                }
                                notifyDataSetChanged();
                            } else {
                                item.checkView.performClick();
                            }
                        }
                    }
                });

            } else if (2 == getItemViewType(position)) {
                view = whiteBoardView;
            } else {
                view = takePhotoView;
            }

            // Only the first row (positions below columns) gets the extra top padding, and its
            // height grows by the same amount. Every columns-th cell, e.g. positions 2, 5 and 8
            // with 3 columns, takes lastCellSize, which holds the width remainder.
            int top = position / columns == 0 ? topSpacing : 0;
            view.setPadding(0, top, 0, 0);
            int width = (position + 1) % columns == 0 ? lastCellSize : cellSize;
            int height = cellSize + top;
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // New layout params are set only when the size changes, so recycled cells are not
            // asked to lay out again for nothing.
            if (params == null || width != params.width || height != params.height) {
                view.setLayoutParams(new AbsListView.LayoutParams(width, height));
            }
            return view;
        }
    }

    /**
     * One media cell: a centre-cropped thumbnail, a selection mask, a check icon in the top-right
     * corner added only when showCheckIcon is true, and a video badge for videos. It receives
     * thumbnails from ImageLoader through onImageLoaded.
     */
    private class PictureGridItem extends FrameLayout implements ImageLoader.Callback {
        private final ImageView thumbView;
        private final ImageView maskView;
        private final ImageView checkView;
        private PhotoCatalogLoader.PhotoItem item;
        private ImageView videoIcon;

        public PictureGridItem(Context context, boolean showCheckIcon) {
            super(context);

            thumbView = new ImageView(context);
            thumbView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));
            thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(thumbView);

            maskView = new ImageView(context);
            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            maskView.setImageResource(R.drawable.icon_selected_img_mask);
            maskView.setVisibility(INVISIBLE);
            addView(maskView, params);

            checkView = new ImageView(context);
            params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int gap = getResources().getDimensionPixelSize(R.dimen.dp_5);
            params.gravity = Gravity.TOP | Gravity.RIGHT;
            checkView.setLayoutParams(params);
            checkView.setImageResource(R.drawable.bg_selector_picture);
            // The large left and bottom padding enlarges the check icon's touch area towards the
            // cell centre.
            checkView.setPadding(gap * 8, gap, gap, gap * 8);
            if (showCheckIcon) {
                addView(checkView);
            }

            if (!options.isImage) {
                videoIcon = new ImageView(context);
                params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                videoIcon.setLayoutParams(params);
                videoIcon.setImageResource(R.drawable.select_video_icon);

                addView(videoIcon);
            }
            // Toggles this item in selectedItems. With maxCount 1, the old selection is cleared
            // and the grid refreshed first, so the previously checked cell loses its mark. When
            // the limit blocks the add, the method returns before the icon and label change.
            checkView.setOnClickListener(new OnClickListener() {
                @AutoClick
                @Override
                public void onClick(View v) {
                    ClickTracker.trackClick(v);
                    if (isSelected(item)) {
                        removeSelected(item);
                    } else {
                        if (options.maxCount == 1) {
                            selectedItems.clear();
                            gridAdapter.notifyDataSetChanged();
                        }
                        if (canSelectMore()) {
                            selectedItems.add(item);
                        } else {
                            return;
                        }
                    }
                    setChecked(isSelected(item));
                    updateConfirmText();
                }
            });
        }

        private void setChecked(boolean checked) {
            maskView.setVisibility(checked ? VISIBLE : GONE);
            checkView.setSelected(checked);
        }

        /**
         * Binding the same item again only refreshes the check state. Otherwise the pending load
         * of the old item is cancelled, and the thumbnail is set from cache; a null clears the
         * stale image of a recycled cell. A load is requested only when the cache misses.
         */
        public void bind(PhotoCatalogLoader.PhotoItem newItem) {
            if (item == newItem) {
                setChecked(isSelected(item));
                return;
            }
            thumbnailLoader.cancel(item);
            item = newItem;
            // A null item shows the take-photo image and hides both the mask and the check icon.
            if (newItem == null) {
                thumbView.setImageResource(R.drawable.selector_take_photo_bg);
                maskView.setVisibility(INVISIBLE);
                checkView.setVisibility(INVISIBLE);
            } else {
                Bitmap bitmap = getCachedBitmap(newItem.id);
                thumbView.setImageBitmap(bitmap);
                if (bitmap == null) {
                    thumbnailLoader.loadImage(
                            newItem, options.isImage,
                            newItem.id, newItem.path, this
                    );
                }
                checkView.setVisibility(VISIBLE);
                setChecked(isSelected(item));
            }
        }

        /**
         * Every loaded bitmap is cached, but it is shown only if this cell is still bound to the
         * same item; a recycled cell may already show another item.
         */
        @Override
        public void onImageLoaded(Object param, Bitmap bitmap) {
            if (bitmap != null) {
                PhotoCatalogLoader.PhotoItem newItem = (PhotoCatalogLoader.PhotoItem) param;
                cacheBitmap(newItem.id, bitmap);
                if (item == param) {
                    thumbView.setImageBitmap(bitmap);
                }
            }
        }

        public PhotoCatalogLoader.PhotoItem getItem() {
            return item;
        }

        /**
         * Compares by path, so different PhotoItem objects for the same file, e.g. those returned
         * from the preview screen, count as selected.
         */
        private boolean isSelected(PhotoCatalogLoader.PhotoItem item) {
            for (PhotoCatalogLoader.PhotoItem selected : selectedItems) {
                if (selected.getPath().equals(item.getPath())) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Removes the first entry with the same path and returns right after, so removing inside
         * the loop cannot disturb the iteration.
         */
        private boolean removeSelected(PhotoCatalogLoader.PhotoItem item) {
            for (PhotoCatalogLoader.PhotoItem selected : selectedItems) {
                if (selected.getPath().equals(item.getPath())) {
                    selectedItems.remove(selected);
                    return true;
                }
            }

            return false;
        }
    }
}
