// Stand-in for the device's microphone under Robolectric's MediaRecorder: a recorder that was
// started writes what it "heard" to its output file when it stops, as a recording would. Not a codec.
package device;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {
    private long started;

    @Override
    @Implementation
    protected void start() {
        super.start();
        started = System.currentTimeMillis();
    }

    @Override
    @Implementation
    protected void stop() {
        super.stop();
        if (started > 0 && getOutputPath() != null) {
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                // An AMR file's header, then a note of how long the recording ran.
                out.write(("#!AMR\n" + (System.currentTimeMillis() - started) + " ms").getBytes(StandardCharsets.US_ASCII));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            started = 0;
        }
    }
}
