/*
 * Callback that DeferredMediaPlayer invokes with itself after setting a data source and before
 * preparing.
 */
package cn.cydevex.media.listener;

import android.media.MediaPlayer;

public interface MediaPreparedListener {
    void onMediaPrepared(MediaPlayer mp);
}
