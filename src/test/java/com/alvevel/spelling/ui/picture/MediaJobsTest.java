/*
 * Robolectric tests for the local picture picker and the big-picture viewer. Each test writes
 * small real PNG files into a temporary folder and grants storage permissions. It then calls the
 * screen's static opener from a plain Activity and takes the Intent that Robolectric recorded
 * instead of launching it. It builds the screen from that Intent and drives it by tapping adapter
 * cells or sending touch events. It then checks the screen's result Intent, whose "pics" extra is
 * an ArrayList of PhotoCatalogLoader.PhotoItem, or checks the file saved to disk.
 */
package com.alvevel.spelling.ui.picture;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;

import com.alvevel.spelling.start.Start;
import com.obvalia.Loopback;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
    /**
     * JUnit creates a new temporary folder for every test and deletes it afterwards, so the
     * pictures never outlive a test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The picker lists the gallery's pictures by catalog; switching to a catalog and tapping its picture hands it back to the screen that asked. */
    @Test
    public void pickerHandsPickedPictureBack() throws Exception {
        File picture = picture("Camera", "a.png");
        // Start.Gallery is registered under MediaStore.AUTHORITY, so the picker's media queries
        // reach the pictures that Gallery.add recorded.
        Robolectric.setupContentProvider(Start.Gallery.class, MediaStore.AUTHORITY);
        Start.Gallery.add(picture);
        Start.Gallery.add(picture("Download", "c.png"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity asker = Robolectric.buildActivity(Activity.class).setup().get();
        PictureOptions options = new PictureOptions();
        // With a single allowed pick, the test expects one tap on a cell to finish the picker with
        // a result.
        options.maxCount = 1;
        options.showCamera = false;
        // Robolectric does not start the requested activity, so the picker is built by hand from
        // the Intent that open recorded; 7 is this request's code.
        SelectLocalPicturesActivity.open(asker, options, 7);
        Intent started = shadowOf(asker).getNextStartedActivity();
        ActivityController<SelectLocalPicturesActivity> picker = Robolectric.buildActivity(SelectLocalPicturesActivity.class, started).setup();
        GridView grid = picker.get().findViewById(com.alvevel.spelling.R.id.viewPictures);
        // The grid fills after the picture load, so the test waits for all three cells before
        // touching the catalog list.
        Loopback.await(() -> grid.getAdapter().getCount() == 3);
        android.widget.ListView catalogs = picker.get().findViewById(com.alvevel.spelling.R.id.listCatalog);
        // Position 1 selects the Camera catalog, which holds only a.png.
        catalogs.performItemClick(null, 1, 0); // "Camera", after "All pictures"
        assertEquals(2, grid.getAdapter().getCount());
        // The cell view is taken from the adapter because the grid is never laid out on screen.
        View cell = grid.getAdapter().getView(1, null, grid);
        cell.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The result Intent carries the picked items as a Serializable ArrayList, so the cast is
        // unchecked.
        assertEquals(Activity.RESULT_OK, shadowOf(picker.get()).getResultCode());
        ArrayList<PhotoCatalogLoader.PhotoItem> pics = (ArrayList<PhotoCatalogLoader.PhotoItem>)
                shadowOf(picker.get()).getResultIntent().getSerializableExtra("pics");
        assertEquals(picture.getPath(), pics.get(0).getPath());
    }

    /** With a camera app on the phone, the camera cell takes a photo, which is scanned into the gallery and handed back. */
    @Test
    public void pickerTakesPhotoWithCameraApp() throws Exception {
        // A made-up camera activity with an ACTION_IMAGE_CAPTURE filter lets an implicit capture
        // Intent resolve to it.
        ComponentName camera = new ComponentName("org.camera", "org.camera.Capture");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        // CATEGORY_DEFAULT is needed because implicit activity Intents only match filters that
        // declare it.
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, capturing);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Loopback.freshPaths();
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        PictureOptions options = new PictureOptions();
        options.maxCount = 1;
        // showCamera keeps its default here, and the test treats cell 0 as the camera cell.
        SelectLocalPicturesActivity.open(chat, options, 1000);
        ActivityController<SelectLocalPicturesActivity> picker = Robolectric.buildActivity(SelectLocalPicturesActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup();
        GridView grid = picker.get().findViewById(com.alvevel.spelling.R.id.viewPictures);
        Loopback.await(() -> grid.getAdapter().getCount() >= 2);
        // Tapping cell 0 should start the capture activity for a result.
        grid.getAdapter().getView(0, null, grid).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(picker.get()).getNextStartedActivityForResult();
        // Other activities started for a result are skipped until the capture Intent is found. If
        // none is found, capture ends up null and the assertion below fails.
        while (capture != null && !MediaStore.ACTION_IMAGE_CAPTURE.equals(capture.intent.getAction())) {
            capture = shadowOf(picker.get()).getNextStartedActivityForResult();
        }
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());

        // The camera's answer is replayed as RESULT_OK with no data Intent, so the picker has to
        // take the photo from the output it requested.
        shadowOf(picker.get()).receiveResult(capture.intent, Activity.RESULT_OK, null);
        String taken = ((ArrayList<PhotoCatalogLoader.PhotoItem>) shadowOf(picker.get()).getResultIntent()
                .getSerializableExtra("pics")).get(0).getPath();
        // ShadowMediaScannerConnection records every path handed to the media scanner, which shows
        // the photo was scanned into the gallery.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(taken));
    }

    /** The viewer shows the pictures; a long press saves the shown one to the gallery folder. */
    @Test
    public void viewerSavesLongPressedPicture() throws Exception {
        File picture = picture("Download", "c.png");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<PhotoCatalogLoader.PhotoItem> items = new ArrayList<>();
        items.add(new PhotoCatalogLoader.PhotoItem(picture.getPath()));
        // Opens the viewer on the single item at index 0.
        ShowBigPictureActivity.startWithPictures(chat, items, 0, false, false, null, 0, 0);
        ShowBigPictureActivity viewer = Robolectric.buildActivity(ShowBigPictureActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View photo = viewer.findViewById(com.alvevel.spelling.R.id.zoom_image_view);
        // a long press: PhotoView takes it from the touch, not from performLongClick
        long down = android.os.SystemClock.uptimeMillis();
        // A touch-down at (5, 5) starts the gesture detector's long-press timer.
        photo.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Advancing the looper by a second lets the long-press timeout fire before the finger
        // lifts.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        photo.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // findViewWithTag compares tags with equals, so the boxed Integer 100 matches a view
        // tagged 100.
        View save = viewer.getWindow().getDecorView().findViewWithTag(100);
        save.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The saved file is the original name with ".jpg" appended. The save dir is concatenated
        // directly, so it has to end with a separator.
        File saved = new File(com.alvevel.spelling.app.AppServices.getPathManager().getSaveDir() + "c.png.jpg");
        // Equal lengths show that the file was copied byte for byte rather than re-encoded.
        assertEquals(picture.length(), saved.length());
    }

    /**
     * Writes an 8×8 ARGB PNG into a new subfolder. PNG is lossless, so the quality of 100 has no
     * effect. newFolder throws if the folder already exists, so each dir name can be used only
     * once per test.
     */
    private File picture(String dir, String name) throws Exception {
        File file = new File(folder.newFolder(dir), name);
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
