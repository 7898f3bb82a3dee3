/*
 * Plays one audio URL at a time through a single DeferredMediaPlayer, tracks a PlayState, and
 * reports each state change to registered listeners and the EventBus. play() releases the old
 * player when the normalized URL differs, then plays a disk-cached copy if one exists and streams
 * otherwise. Completion, errors, stop(), the close broadcast and removing the last listener all go
 * through release(), which drops the player, moves to kIdle and deletes the cached file. Losing
 * audio focus pauses playback, and regaining it replays the remembered URL if it was playing or
 * preparing. Broadcasts with a voice_controller extra drive play, pause and close.
 */
package cn.cydevex.web;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;
import cn.cydevex.media.DeferredMediaPlayer;
import cn.cydevex.media.DiskCacheManager;
import com.obvalia.utils.AppContext;
import com.obvalia.utils.EnumHolder;
import com.obvalia.utils.FileUtils;
import com.obvalia.utils.Logger;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;

public class VoicePlayer implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Lazily created shared instance. It is only assigned inside getInstance under lock.
     */
    @SuppressLint("StaticFieldLeak")
    private static VoicePlayer instance = null;
    private static final Object lock = new Object();
    /**
     * Registered in the constructor for the three control actions that the play, pause and close
     * broadcasts use.
     */
    private final ControlReceiver controlReceiver = new ControlReceiver();
    /**
     * Copy-on-write, so setState can iterate while listeners are added or removed. The list is
     * cleared when a different URL registers, or when the current URL's player completes or fails.
     */
    private final CopyOnWriteArrayList<WebBridge2.PlayerStateListener> listeners =
            new CopyOnWriteArrayList<>();
    /**
     * Application context saved by the last play(); the control receiver falls back to AppContext
     * while this is still null.
     */
    private Context context;
    /**
     * Disk-cache copy of the current URL, if any. It is deleted on release and again before a new
     * player is built.
     */
    private File cachedFile = null;
    /**
     * Set by the completion and error listeners just before release(). Because release changes the
     * state through setState, which resets both flags, they stay true only if the state was
     * already kIdle.
     */
    private boolean completed = false;
    private boolean error = false;

    /**
     * State captured on every kind of focus loss and read when focus comes back.
     */
    private PlayState stateBeforeFocusLoss;

    public boolean hasError() {
        return error;
    }

    private DeferredMediaPlayer mediaPlayer;

    private PlayState state = PlayState.kIdle;

    private String currentUrl = "";

    /**
     * Whole seconds, truncated from milliseconds, for example 2500 ms gives 2. Returns 0 when no
     * player exists.
     */
    public int getCurrentPosition() {
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() / 1000 : 0;
    }

    public int getDuration() {
        return mediaPlayer == null ? 0 : mediaPlayer.getDuration() / 1000;
    }

    /**
     * Registers the control receiver and requests music-stream focus once for the lifetime of the
     * instance; play() does not ask for focus again.
     */
    public VoicePlayer() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.xckj.talk.ui.widget.voice.pause");
        filter.addAction("cn.xckj.talk.ui.widget.voice.play");
        filter.addAction("cn.xckj.talk.ui.widget.voice.close");
        AppContext.getContext().registerReceiver(controlReceiver, filter, null, null);

        AudioManager audioManager = (AudioManager) AppContext.getContext()
                .getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    public static VoicePlayer getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new VoicePlayer();
            }
        }
        return instance;
    }

    /**
     * Does nothing when the state is unchanged. Otherwise it notifies listeners first, then posts
     * the matching PlayEvent; kPreparing posts no event. Every real change also clears the
     * completed and error flags.
     */
    private void setState(PlayState newState) {
        if (!newState.equals(state)) {
            state = newState;
            for (WebBridge2.PlayerStateListener listener : listeners) {
                if (null != listener) {
                    listener.onPlayerState(newState);
                }
            }
            if (state == PlayState.kIdle) {
                EventBus.getDefault().post(new EnumHolder(PlayEvent.kStopPlay));
            } else if (state == PlayState.kPause) {
                EventBus.getDefault().post(new EnumHolder(PlayEvent.kPause));
            } else if (state == PlayState.kPlaying) {
                EventBus.getDefault().post(new EnumHolder(PlayEvent.kContinue));
            }
            completed = false;
            error = false;
        }
    }

    /**
     * The context is stored before the null check, so a null URL still updates it. Calling again
     * with the same URL while a player exists only calls start(), which resumes it. For example,
     * play(a) followed by play(b) sets currentUrl to b, releases a's player (state kIdle), and
     * builds a new one.
     */
    public void play(Context context, String url) {
        url = normalizeUrl(url);
        this.context = context.getApplicationContext();
        if (url == null) {
            return;
        }
        if (!url.equals(currentUrl)) {
            currentUrl = url;
            release();
        }
        // A new player is needed, either on first use or after a release. Any previous cached file
        // is removed before the new URL's cache is looked up.
        if (null == mediaPlayer) {
            mediaPlayer = new DeferredMediaPlayer();
            if (null != cachedFile) {
                FileUtils.deleteRecursively(cachedFile);
            }
            cachedFile = DiskCacheManager.getInstance().getCachedFile(url);
            // No cached copy exists, so the URL is streamed and the cache is asked to fetch it for
            // later plays.
            if (null == cachedFile) {
                mediaPlayer.setDataSourceAndPrepare(context, Uri.parse(url));
                DiskCacheManager.getInstance().prefetch(url);
            } else {
                mediaPlayer.setDataSourceAndPrepare(context, Uri.fromFile(cachedFile));
            }

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The state is checked so that a pause or stop made during preparation is not
                    // overridden when preparation ends.
                    if (getState() == PlayState.kPreparing) {
                        setState(PlayState.kPlaying);
                    }
                }
            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Logger.info("onCompletion");
                    completed = true;
                    // Releases first. Listeners are then dropped only when the finished player's
                    // URI still matches currentUrl.
                    VoicePlayer.this.release();

                    if (mp instanceof DeferredMediaPlayer) {
                        DeferredMediaPlayer deferredMediaPlayer = (DeferredMediaPlayer) mp;
                        if (deferredMediaPlayer.getUriString().equals(currentUrl)) {
                            listeners.clear();
                        }
                    }
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Logger.warn("what: " + what + ", extra: " + extra);
                    error = true;
                    VoicePlayer.this.release();

                    if (mp instanceof DeferredMediaPlayer) {
                        DeferredMediaPlayer deferredMediaPlayer = (DeferredMediaPlayer) mp;
                        if (deferredMediaPlayer.getUriString().equals(currentUrl)) {
                            listeners.clear();
                        }
                    }
                    // Returning true tells MediaPlayer that the error is handled, so the
                    // completion callback does not also run.
                    return true;
                }
            });
        }

        mediaPlayer.start();
        // Until onPrepared fires, the state reports kPreparing rather than kPlaying.
        if (mediaPlayer.isPreparing()) {
            setState(PlayState.kPreparing);
        } else {
            setState(PlayState.kPlaying);
        }
    }

    public void setLooping(boolean loop) {
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(loop);
        }
    }

    /**
     * Has no effect and changes no state when there is no player.
     */
    public void pause() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            setState(PlayState.kPause);
        }
    }

    public void resume() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
            setState(PlayState.kPlaying);
        }
    }

    /**
     * Order matters: the player is freed before listeners see kIdle, and the cached file is
     * deleted after that.
     */
    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        setState(PlayState.kIdle);

        if (null != cachedFile) {
            FileUtils.deleteRecursively(cachedFile);
        }

    }

    public void stop() {
        release();
    }

    /**
     * Takes seconds and converts them to milliseconds, for example 90 becomes 90000.
     */
    public void seekTo(int mSecond) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(mSecond * 1000);
        }
    }

    /**
     * Never returns null; an empty or null URL comes back as "".
     */
    public String getUrl() {
        return TextUtils.isEmpty(currentUrl) ? "" : currentUrl;
    }

    public PlayState getState() {
        return state;
    }

    /**
     * The tag is normalized the same way play() normalizes URLs, so the two compare consistently.
     * A different tag stops playback and drops every listener before this one is added. A listener
     * already in the list is not added twice.
     */
    public void registerListener(String tag, WebBridge2.PlayerStateListener listener) {
        tag = normalizeUrl(tag);
        if (!tag.equals(currentUrl)) {
            release();
            listeners.clear();
            Logger.info("VoicePlayer.registerOnStatusChangedListener clearDrawInfo");
        }
        if (!listeners.contains(listener)) {
            Logger.info("VoicePlayer.registerOnStatusChangedListener tag = " + tag);
            listeners.add(listener);
        }
    }

    /**
     * Removing the last listener stops playback.
     */
    public void unregisterListener(String tag, WebBridge2.PlayerStateListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
        if (listeners.size() == 0) {
            release();
        }
    }

    /**
     * Event types posted on the EventBus, wrapped in EnumHolder, by setState.
     */
    public enum PlayEvent {
        kStartPlay,
        kPause,
        kContinue,
        kStopPlay,
    }

    public static String normalizeUrl(String url) {
        if (shouldUseHttps()) {
            if (TextUtils.isEmpty(url)) {
                url = "";
            } else {
                if (url.startsWith("http://")) {
                    url = url.replaceFirst("http://", "https://");
                }
            }
        }
        return url;
    }

    /**
     * True only for one device manufacturer, matched case-insensitively, on API level 21 or
     * higher.
     */
    private static boolean shouldUseHttps() {
        String manufacturer = android.os.Build.MANUFACTURER;
        if ("huawei".equalsIgnoreCase(manufacturer) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        return false;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // All three loss kinds pause playback and remember the prior state. Regaining focus goes
        // through play(), which resumes the existing player for the same URL or rebuilds it if it
        // was released meanwhile.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                stateBeforeFocusLoss = state;
                pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                stateBeforeFocusLoss = state;
                pause();
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                // Resume playback
                if (stateBeforeFocusLoss == PlayState.kPlaying
                        || stateBeforeFocusLoss == PlayState.kPreparing) {
                    if (!TextUtils.isEmpty(currentUrl)) {
                        play(AppContext.getContext(), currentUrl);
                    }
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                stateBeforeFocusLoss = state;
                pause();
                break;
        }
    }

    /**
     * Reads the voice_controller extra and ignores any value other than play, pause or close. The
     * play action reuses currentUrl.
     */
    class ControlReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getStringExtra("voice_controller");
            if (!TextUtils.isEmpty(state)) {
                switch (state) {
                    case "play":
                        play(VoicePlayer.this.context != null ? VoicePlayer.this.context
                                : AppContext.getContext(), currentUrl);
                        break;
                    case "pause":
                        pause();
                        break;
                    case "close":
                        release();
                        break;
                }
            }
        }
    }
}
