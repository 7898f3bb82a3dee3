/*
 * Wraps one MediaPlayer behind three flags (sourceSet, prepared, released) that gate each call
 * into it, so control calls made in the wrong state do nothing and the time getters return zero.
 * The constructor installs wrapping callbacks, and each set*Listener replaces one of them: it does
 * the flag and progress bookkeeping first, then forwards to the caller's listener if there is one.
 * In normal use, setDataSource starts asynchronous preparation. The prepared callback sets
 * prepared and starts playback. start posts a main-thread runnable that sends a PlayStatus to the
 * progress listener every 500 ms until pause, stop, reset, completion, error or release removes
 * it. released is never cleared, so after release every gated method stays a no-op.
 */
package com.alvevel.spelling.util.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.alvevel.spelling.R;
import com.obvalia.utils.Logger;
import com.obvalia.utils.toast.ToastUtils;

public class VideoPlayer {
    private MediaPlayer mediaPlayer;
    /**
     * Bound to the main looper, so the 500 ms progress loop and every onProgress call it makes run
     * on the UI thread, whichever thread built the player.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PlayerStatusListener progressListener;

    public VideoPlayer() {
        mediaPlayer = new MediaPlayer();
        // Installing null-forwarding wrappers here means the flags and progress updates work even
        // if callers never set listeners. A later setter replaces the wrapper rather than adding a
        // second one.
        setSeekCompleteListener(null);
        setErrorListener(null);
        setCompletionListener(null);
        setPreparedListener(null);
    }

    public void setProgressListener(PlayerStatusListener l) {
        this.progressListener = l;
    }

    public VideoControlView.PlayStatus getProgress() {
        // Integer division turns milliseconds into whole seconds, e.g. 125900 ms becomes 125. When
        // not prepared, both values come back as 0.
        int duration = getDuration() / 1000;
        int currentPosition = getCurrentPosition() / 1000;

        VideoControlView.PlayStatus playStatus = new VideoControlView.PlayStatus();
        playStatus.playing = isPlaying();
        playStatus.position = currentPosition;
        playStatus.duration = duration;

        return playStatus;
    }

    private void notifyProgress() {
        if (progressListener != null) {
            progressListener.onProgress(getProgress());
        }
    }

    public void setPreparedListener(final MediaPlayer.OnPreparedListener listener) {
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // prepared has to be true before start() runs, because start is gated on it.
                // Playback therefore begins on its own as soon as preparation ends, before the
                // caller's listener is told.
                prepared = true;
                notifyProgress();
                start();
                if (null != listener) {
                    listener.onPrepared(mp);
                }
            }
        });
    }

    public void setCompletionListener(final MediaPlayer.OnCompletionListener listener) {
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                notifyProgress();
                // Playback has ended, so the 500 ms progress loop is cancelled after one last
                // report.
                handler.removeCallbacks(progressRunnable);
                if (null != listener) {
                    listener.onCompletion(mp);
                }
            }
        });
    }

    public void setSeekCompleteListener(final MediaPlayer.OnSeekCompleteListener listener) {
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                notifyProgress();
                if (null != listener) {
                    listener.onSeekComplete(mp);
                }
            }
        });
    }

    public void setErrorListener(final MediaPlayer.OnErrorListener listener) {
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Clearing both flags makes the getters return 0 and turns start, pause and seekTo
                // into no-ops until a source is prepared again.
                sourceSet = false;
                prepared = false;
                notifyProgress();
                handler.removeCallbacks(progressRunnable);
                Logger.error("onError:" + what);
                // Counts as a network failure when extra is an IO or timeout error, or when what
                // says the media server died. Every other error gets the generic toast.
                boolean isNetworkError = (extra == MediaPlayer.MEDIA_ERROR_IO || extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT
                        || what == MediaPlayer.MEDIA_ERROR_SERVER_DIED);
                if (isNetworkError) {
                    ToastUtils.showShort(R.string.playback_error_network);
                } else {
                    ToastUtils.showShort(R.string.playback_error);
                }

                if (null != listener) {
                    // A caller's listener decides the return value. Returning false makes
                    // MediaPlayer go on to call the completion callback.
                    return listener.onError(mp, what, extra);
                }

                // With no caller listener, the error counts as handled, so MediaPlayer does not
                // follow it with a completion callback.
                return true;
            }
        });
    }

    public void setDisplay(SurfaceHolder surfaceHolder) {
        // The surface is ignored until a source has been set, so it must be attached after
        // setDataSource.
        if (sourceSet && !released) {
            mediaPlayer.setDisplay(surfaceHolder);
        }
    }

    public void setDataSource(Context context, Uri uri) {
        if (!released) {
            try {
                // sourceSet becomes true only if both setDataSource and prepareAsync return
                // without throwing. A failure is printed and leaves the flags unchanged, and
                // either way listeners get a report (zeros while unprepared).
                mediaPlayer.setDataSource(context, uri);
                mediaPlayer.prepareAsync();
                sourceSet = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            notifyProgress();
        }
    }

    public void stop() {
        if (prepared && !released) {
            // A stopped MediaPlayer must be prepared again before it can play, so clearing
            // prepared blocks start until a new prepared callback arrives.
            mediaPlayer.stop();
            prepared = false;
            notifyProgress();
            handler.removeCallbacks(progressRunnable);
        }
    }

    public void start() {
        if (prepared && !released) {
            mediaPlayer.start();
            notifyProgress();
            // Runs the progress runnable on the next main-loop turn. From then on it reschedules
            // itself every 500 ms.
            handler.post(progressRunnable);
        }
    }

    public void pause() {
        if (prepared && !released) {
            mediaPlayer.pause();
            notifyProgress();
            handler.removeCallbacks(progressRunnable);
        }
    }

    public void togglePlayPause() {
        // isPlaying is false when unprepared, so the toggle falls through to start, which is also
        // a no-op in that state.
        if (isPlaying()) {
            pause();
        } else {
            start();
        }
    }

    public void reset() {
        if (!released) {
            // Returns the player to its idle state. setDataSource must be called again before
            // anything will play.
            mediaPlayer.reset();
            sourceSet = false;
            prepared = false;
            notifyProgress();
            handler.removeCallbacks(progressRunnable);
        }
    }

    public void release() {
        // stop runs first so prepared is cleared. The MediaPlayer is then released whatever the
        // state was.
        stop();
        mediaPlayer.release();
        released = true;
        notifyProgress();
        handler.removeCallbacks(progressRunnable);
    }

    public void seekTo(float progress) {
        if (prepared && !released) {
            // progress is a fraction of the duration in milliseconds, e.g. 0.25 of 200000 ms seeks
            // to 50000 ms.
            mediaPlayer.seekTo((int) (getDuration() * progress));
        }
    }

    public int getDuration() {
        if (prepared && !released) {
            int duration = mediaPlayer.getDuration();
            // MediaPlayer can report a negative duration when none is known; it is clamped to 0 so
            // callers never divide by or display a negative value.
            if (duration < 0) {
                duration = 0;
            }
            return duration;
        } else {
            return 0;
        }
    }

    public int getCurrentPosition() {
        if (prepared && !released) {
            int pos = mediaPlayer.getCurrentPosition();
            if (pos < 0) {
                pos = 0;
            }
            return pos;
        } else {
            return 0;
        }
    }

    public boolean isPlaying() {
        if (prepared && !released) {
            return mediaPlayer.isPlaying();
        }
        return false;
    }

    public int getVideoWidth() {
        return mediaPlayer.getVideoWidth();
    }

    public int getVideoHeight() {
        return mediaPlayer.getVideoHeight();
    }

    private boolean sourceSet;
    private boolean prepared;
    private boolean released;
    // Reports progress every 500 ms while playing
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            notifyProgress();
            // Removing pending copies before re-posting leaves at most one queued run, even when
            // start posts again while the loop is already going.
            handler.removeCallbacks(progressRunnable);
            handler.postDelayed(progressRunnable, 500);
        }
    };

    /**
     * Receives playing state, position and duration in seconds, on the main thread.
     */
    public interface PlayerStatusListener {
        void onProgress(VideoControlView.PlayStatus playStatus);
    }
}
