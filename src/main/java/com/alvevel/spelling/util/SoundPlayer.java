/*
 * Plays short sound resources through one lazily built, process-wide SoundPool limited to five
 * streams. The first play of a resource loads it and starts it once loading completes, while later
 * plays start the cached sample at once. Either way the callback receives the stream id, where 0
 * means nothing played. resume, pause and stop take such ids and ignore 0.
 */
package com.alvevel.spelling.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.SparseArray;
import android.util.SparseIntArray;

/**
 * 使用SoundPool快速播放音效
 */
public class SoundPlayer {

    public interface SoundCallback {
        void onPlayed(int streamId);
    }

    private static SoundPool soundPool;
    /**
     * Maps a resource id to its SoundPool sample id; an entry is added as soon as loading starts,
     * before it completes.
     */
    private static final SparseIntArray loadedSounds = new SparseIntArray();
    /**
     * Listeners waiting on one sample id's load; each entry removes itself after it runs.
     */
    private static final SparseArray<SoundPool.OnLoadCompleteListener> pendingLoads = new SparseArray<>();

    /**
     * Builds the pool on first use and returns the same instance afterwards.
     */
    private static SoundPool getSoundPool() {
        if (soundPool != null) {
            return soundPool;
        }

        AudioAttributes attributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        soundPool = new android.media.SoundPool.Builder()
                .setMaxStreams(5)
                .setAudioAttributes(attributes)
                .build();

        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                SoundPool.OnLoadCompleteListener pending = pendingLoads.get(sampleId);
                if (pending != null) {
                    pending.onLoadComplete(pool, sampleId, status);
                }
            }
        });

        return soundPool;
    }

    public static void play(Context context, int resId) {
        play(context, resId, 0, null);
    }

    public static void play(Context context, int resId, int loop, final SoundCallback callback) {
        final SoundPool pool = getSoundPool();
        // -1 is the default returned for a resource that was never loaded.
        if (loadedSounds.get(resId, -1) == -1) {
            final int loadedId = pool.load(context, resId, 100);
            loadedSounds.put(resId, loadedId);

            // The pool's single load listener hands each completion to the listener registered
            // for that sample id, which removes itself once it runs.
            pendingLoads.put(loadedId, new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    // Status 0 means the load succeeded, and play then runs at full volume on both
                    // channels with priority 101 and normal rate. A failed load reports stream id
                    // 0.
                    int streamId = status == 0 ? pool.play(loadedId, 1, 1, 101, loop, 1.0f) : 0;
                    if (callback != null) {
                        callback.onPlayed(streamId);
                    }
                    pendingLoads.remove(sampleId);
                }
            });
        } else {
            // loop goes straight to SoundPool: 0 plays once, -1 repeats until stopped, and n plays
            // n extra times.
            int streamId = pool.play(loadedSounds.get(resId), 1, 1, 101, loop, 1.0f);
            if (callback != null) {
                callback.onPlayed(streamId);
            }
        }
    }


    public static void resume(int streamId) {
        // 0 is the id reported when nothing was started, so it is skipped.
        if (streamId != 0) {
            getSoundPool().resume(streamId);
        }
    }

    public static void pause(int streamId) {
        if (streamId != 0) {
            getSoundPool().pause(streamId);
        }
    }

    public static void stop(int streamId) {
        if (streamId != 0) {
            getSoundPool().stop(streamId);
        }
    }


}
