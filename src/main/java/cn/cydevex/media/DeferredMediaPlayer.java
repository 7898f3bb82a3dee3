/*
 * Lets start, pause and seekTo be called while asynchronous preparation is still running. Each
 * call only records a bit in pendingActions and posts a message, and the handler applies the
 * recorded actions once preparing is false. setDataSourceAndPrepare sets the source, installs
 * internal prepared and error listeners that forward to those set through the overridden setters,
 * and starts prepareAsync. release and reset clear the pending bits and the preparing flag.
 */
package cn.cydevex.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import cn.cydevex.media.listener.MediaPreparedListener;

import com.obvalia.utils.Logger;

public class DeferredMediaPlayer extends MediaPlayer {

    /**
     * Bits of pendingActions; each is a distinct power of two, so actions combine by OR.
     */
    private static final int FLAG_NONE = 0;
    private static final int FLAG_START = 1;
    private static final int FLAG_PAUSE = 2;
    private static final int FLAG_SEEK = 4;

    /**
     * True from setDataSourceAndPrepare until onPrepared, release or reset; while it is true, the
     * handler leaves pending actions queued.
     */
    private volatile boolean preparing;
    private volatile int pendingActions;
    /**
     * Only the latest seekTo target is kept; earlier ones queued during preparation are
     * overwritten.
     */
    private int pendingSeekPosition;

    private Uri dataUri;

    private OnPreparedListener userPreparedListener;
    private OnErrorListener userErrorListener;
    private MediaPreparedListener preparedCallback;

    /**
     * Applies the seek before start or pause, so playback begins at the queued position. At most
     * one of the start and pause bits is ever set, because start and pause each clear the other.
     */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (!preparing && pendingActions != FLAG_NONE) {
                if ((pendingActions & FLAG_SEEK) != 0) {
                    pendingActions &= ~FLAG_SEEK;
                    seekToTimed();
                }
                if ((pendingActions & FLAG_START) != 0) {
                    pendingActions &= ~FLAG_START;
                    startTimed();
                }
                if ((pendingActions & FLAG_PAUSE) != 0) {
                    pendingActions &= ~FLAG_PAUSE;
                    pauseTimed();
                }
            }
        }
    };

    /**
     * Returns false without preparing if setDataSource throws. preparedCallback runs after the
     * source is set but before prepareAsync begins.
     */
    public boolean setDataSourceAndPrepare(Context context, Uri uri) {
        try {
            dataUri = uri;
            setDataSource(context.getApplicationContext(), uri);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        if (preparedCallback != null) {
            preparedCallback.onMediaPrepared(this);
        }

        preparing = true;
        setupInternalListeners();
        prepareAsyncSafely();
        return true;
    }

    public String getUriString() {
        return dataUri == null ? "" : dataUri.toString();
    }

    public boolean isPreparing() {
        return preparing;
    }

    /**
     * Stores the listener rather than registering it; setupInternalListeners forwards to it, so
     * setting it before or after setDataSourceAndPrepare works either way.
     */
    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        userPreparedListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        userErrorListener = listener;
    }

    private void setupInternalListeners() {
        super.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Logger.info("onPrepared");
                preparing = false;
                // Posts again because actions queued during preparation saw preparing as true and
                // were left in place.
                scheduleAction();
                if (userPreparedListener != null) {
                    userPreparedListener.onPrepared(mp);
                }
            }
        });

        super.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Logger.info("what: " + what + ", extra: " + extra);
                if (userErrorListener != null) {
                    return userErrorListener.onError(mp, what, extra);
                }
                return false;
            }
        });
    }

    private void prepareAsyncSafely() {
        Logger.info("prepareAsync start");
        try {
            prepareAsync();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            // A state error from prepareAsync goes to the user error listener with what and extra
            // both -1.
            if (userErrorListener != null) {
                userErrorListener.onError(this, -1, -1);
            }
        }
    }

    private void startTimed() {
        long start = System.currentTimeMillis();
        super.start();
        Logger.info("cost time: " + (System.currentTimeMillis() - start));
    }

    private void pauseTimed() {
        long start = System.currentTimeMillis();
        super.pause();
        Logger.info("cost time: " + (System.currentTimeMillis() - start));
    }

    private void seekToTimed() {
        long start = System.currentTimeMillis();
        super.seekTo(pendingSeekPosition);
        Logger.info("seekto ms: " + pendingSeekPosition + ", cost time: " + (System.currentTimeMillis() - start));
    }

    @Override
    public void start() {
        pendingActions |= FLAG_START;
        pendingActions &= ~FLAG_PAUSE;
        scheduleAction();
    }

    @Override
    public void pause() {
        // A pause after a still-queued start cancels the start instead of queueing a pause.
        // Example: start then pause before preparation ends leaves no bits, so nothing plays;
        // pause then start leaves only START.
        if ((pendingActions & FLAG_START) == 0) {
            pendingActions |= FLAG_PAUSE;
        } else {
            pendingActions &= ~FLAG_START;
        }
        scheduleAction();
    }

    @Override
    public void seekTo(int msec) {
        pendingSeekPosition = msec;
        pendingActions |= FLAG_SEEK;
        scheduleAction();
    }

    /**
     * Clears pending actions and listeners first, so a handler message already posted finds
     * nothing to do.
     */
    @Override
    public void release() {
        preparing = false;
        pendingActions = FLAG_NONE;
        userPreparedListener = null;
        userErrorListener = null;
        long start = System.currentTimeMillis();
        super.release();
        Logger.info("cost time: " + (System.currentTimeMillis() - start));
    }

    @Override
    public void reset() {
        preparing = false;
        pendingActions = FLAG_NONE;
        long start = System.currentTimeMillis();
        super.reset();
        Logger.info("cost time: " + (System.currentTimeMillis() - start));
    }

    /**
     * The handler checks state when the message arrives, so the first delivered message applies
     * every queued action and later ones find none.
     */
    private void scheduleAction() {
        handler.sendEmptyMessage(0);
    }
}
