/*
 * Uploads a small text file to the upload host with CollectionHttpTask, downloads it from the CDN
 * host with DownloadRequest, and compares the bytes. HostSwitcher is initialised first. The test
 * waits until HostSwitcher has a domain list for the CDN host, so the download can move to a
 * backup host when the first one fails.
 */
package com.obvalia.network;

import com.obvalia.Loopback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {

    /** A file goes up to the upload host and comes down again, from the backup CDN host when the first is down. */
    @Test
    public void uploadThenDownloadWithHostSwitch() throws Exception {
        Loopback.server();
        HostSwitcher.getInstance().init(RuntimeEnvironment.getApplication());
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File file = new File(dir, "words.txt");
        byte[] content = "apple banana cherry".getBytes(StandardCharsets.UTF_8);
        // Known bytes let the download be compared byte for byte.
        Files.write(file.toPath(), content);

        HttpTask[] up = {null};
        new CollectionHttpTask("/upload/once", NetworkClient.getInstance(),
                Collections.singletonList(new NetworkClient.FilePart(file, "file", "text/plain")),
                new JSONObject(), task -> up[0] = task).start();
        Loopback.await(() -> up[0] != null);
        // The server's answer gives the stored file's URL under data.url.
        String url = up[0].response.data.getString("url");
        assertTrue(url, url.startsWith("https://upload.kidsapp.example/files/"));

        Loopback.await(() -> HostSwitcher.getInstance().findDomainList("cdn.kidsapp.example") != null);
        File saved = new File(dir, "saved.txt");
        HttpTask[] down = {null};
        // Only the host name is swapped; the path stays that of the uploaded file.
        new DownloadRequest(url.replace("upload.kidsapp.example", "cdn.kidsapp.example"), NetworkClient.getInstance(),
                saved.getPath(), null, false, true, task -> down[0] = task).start();
        Loopback.await(() -> down[0] != null);
        // Checks success before the bytes, so a failed download is reported as a failure rather
        // than as a content mismatch.
        assertTrue(down[0].response.success);
        assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
    }
}
