package com.alvevel.spelling.ui.picture;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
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

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** J45: the picker lists the gallery's pictures; a tap on one hands it back to the screen that asked. */
    @Test
    public void pickerHandsPickedPictureBack() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { System.err.println("UNCAUGHT in " + t); e.printStackTrace(); });
        File picture = picture("Camera", "a.png");
        Robolectric.setupContentProvider(Start.Gallery.class, MediaStore.AUTHORITY);
        Start.Gallery.add(picture);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity asker = Robolectric.buildActivity(Activity.class).setup().get();
        PictureOptions options = new PictureOptions();
        options.maxCount = 1;
        options.showCamera = false;
        SelectLocalPicturesActivity.open(asker, options, 7);
        Intent started = shadowOf(asker).getNextStartedActivity();
        ActivityController<SelectLocalPicturesActivity> picker = Robolectric.buildActivity(SelectLocalPicturesActivity.class, started).setup();
        GridView grid = picker.get().findViewById(com.alvevel.spelling.R.id.viewPictures);
        Loopback.await(() -> grid.getAdapter().getCount() == 2);
        View cell = grid.getAdapter().getView(1, null, grid);
        cell.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(picker.get()).getResultCode());
        ArrayList<PhotoCatalogLoader.PhotoItem> pics = (ArrayList<PhotoCatalogLoader.PhotoItem>)
                shadowOf(picker.get()).getResultIntent().getSerializableExtra("pics");
        assertEquals(picture.getPath(), pics.get(0).getPath());
        Thread.sleep(2000);
    }

    private File picture(String dir, String name) throws Exception {
        File file = new File(folder.newFolder(dir), name);
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
