/*
 * Reads the current music-stream volume from the AudioManager system service.
 */
package cn.cydevex.media;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

/**
 * Reads the device's media volume.
 */
public final class VolumeUtils {

    private VolumeUtils() {
    }

    /**
     * Current STREAM_MUSIC volume; 0 means muted.
     */
    public static int getMusicVolume(Activity activity) {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // When the service lookup returns null, 0 is returned, the same value as a muted stream.
        return audioManager == null ? 0 : audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }
}
