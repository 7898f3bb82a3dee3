/*
 * Checks how VoiceRecorder handles a repeated start. The test reads the private mediaRecorder
 * field by reflection to keep hold of the instance started by the first call. After the second
 * getRecording call, cancelRecord must release that same instance, which ShadowMediaRecorder then
 * reports as STATE_RELEASED.
 */
package com.alvevel.spelling.util.voice;

import android.Manifest;
import android.media.MediaRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {

    /** A second start while recording answers "already recording" and keeps the running recorder, which the stop then releases. */
    @Test
    public void secondStartKeepsTheRunningRecorder() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        VoiceRecorder recorder = new VoiceRecorder(RuntimeEnvironment.getApplication());
        // The first call is expected to return null once the audio permission is granted above.
        assertNull(recorder.getRecording());
        Field field = VoiceRecorder.class.getDeclaredField("mediaRecorder");
        field.setAccessible(true);
        // The field is read before the second call, so the final assertion checks the recorder
        // that was running at that point.
        MediaRecorder running = (MediaRecorder) field.get(recorder);

        assertEquals(8, recorder.getRecording().getCode());
        recorder.cancelRecord();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(running).getState());
    }
}
