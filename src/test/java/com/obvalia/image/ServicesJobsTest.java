/*
 * Loads one picture from the image host into a PictureView and then asks PictureCache for the same
 * URL again. The second view must show the bitmap without a new request. Finally the test loads a
 * URL the server does not have. Calls are counted by path suffix on the server's log, and the
 * second view must hold the very bitmap object cached by the first Picture.
 */
package com.obvalia.image;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;

import com.obvalia.Loopback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import appserver.AppServer;
import cn.cydevex.ui.widget.PictureView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServicesJobsTest {
    private static final String STAR = "https://img.kidsapp.example/files/img/star.png";

    /** A picture from the image host is shown in a view, and the second time comes from the disk cache; a missing one fails to its callback. */
    @Test
    public void pictureIsShownThenServedFromTheDiskCache() throws Exception {
        AppServer server = Loopback.server();
        Application app = RuntimeEnvironment.getApplication();
        Picture star = PictureCache.getInstance().getPicture(app, UrlPicture.PictureType.kOrdinaryUri, STAR);
        PictureView view = new PictureView(app);
        view.setData(star);
        // Finishing the download and showing the bitmap are separate steps, so the test awaits
        // both.
        Loopback.await(star::isDownloaded);
        Loopback.await(() -> ((BitmapDrawable) view.getDrawable()).getBitmap() == star.getCachedBitmap());
        // A width of 4 is the pixel width of the served image, which shows that the decoded file
        // is what the view displays.
        assertEquals(4, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        long fetched = server.calls.stream().filter(c -> c.endsWith("/files/img/star.png")).count();

        PictureView again = new PictureView(app);
        again.setData(PictureCache.getInstance().getPicture(app, UrlPicture.PictureType.kOrdinaryUri, STAR));
        // There is no await here, because setData must set the cached bitmap synchronously.
        assertSame(star.getCachedBitmap(), ((BitmapDrawable) again.getDrawable()).getBitmap());
        assertEquals(fetched, server.calls.stream().filter(c -> c.endsWith("/files/img/star.png")).count());

        Picture missing = PictureCache.getInstance().getPicture(app, UrlPicture.PictureType.kOrdinaryUri,
                "https://img.kidsapp.example/files/img/none.png");
        // result[1] starts as true, so only a real failure callback can make it false.
        boolean[] result = {false, true};
        missing.addCallback((picture, success, code, message) -> {
            result[0] = true;
            result[1] = success;
        });
        // Loading is triggered directly because no view is asking for this picture.
        missing.load(app, true);
        Loopback.await(() -> result[0]);
        assertFalse(result[1]);
        assertFalse(missing.isDownloaded());
    }
}
