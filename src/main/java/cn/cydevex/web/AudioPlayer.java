/*
 * Plays one audio URL at a time through a lazily created DeferredMediaPlayer, tracks a PlayState
 * and reports every transition to an optional listener. The player lives from the first play()
 * until stop(), completion or an error releases it.
 */
package cn.cydevex.web;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import cn.cydevex.media.DeferredMediaPlayer;

public class AudioPlayer {
    private DeferredMediaPlayer player;
    private PlayState state;
    private WebBridge2.PlayerStateListener listener;
    private boolean completed = false;
    private boolean error = false;

    /**
     * Tells the listener before the field changes, and clears the completed and error flags on
     * every transition.
     */
    private void setState(PlayState state) {
        if (null != listener) {
            listener.onPlayerState(state);
        }

        completed = false;
        error = false;
        this.state = state;
    }


    public void play(Context context, String url){
        String path = VoicePlayer.normalizeUrl(url);
        // A fresh player, or one still preparing, reports kPreparing and waits for onPrepared; an
        // already prepared one goes straight to kPlaying.
        PlayState next = (player == null || state == PlayState.kPreparing)
                ? PlayState.kPreparing : PlayState.kPlaying;
        // Only this branch uses url; while a player exists, play() just calls start() on it again.
        if (player == null) {
            player = new DeferredMediaPlayer();

            player.setDataSourceAndPrepare(
                    context.getApplicationContext(), Uri.parse(path));
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Moves to kPlaying only if the state is still kPreparing, so a pause during
                    // preparation stays kPause.
                    if (state == PlayState.kPreparing) {
                        setState(PlayState.kPlaying);
                    }
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    completed = true;
                    stop();
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    error = true;
                    stop();
                    // Returning true marks the error as handled, so MediaPlayer does not also fire
                    // the completion listener.
                    return true;
                }
            });

        }

        player.start();
        setState(next);
    }

    public void setListener(WebBridge2.PlayerStateListener listener) {
        this.listener = listener;
    }

    public boolean isError() {
        return error;
    }

    public boolean isCompleted() {
        return completed;
    }

    /**
     * Releasing and nulling the player makes the next play() build a new one; the state becomes
     * kIdle even if no player existed.
     */
    public void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
        setState(PlayState.kIdle);
    }

    public void pause() {
        if (player != null) {
            player.pause();
        }
        setState(PlayState.kPause);
    }

    public void resume() {
        if (player != null) {
            player.start();
        }
        setState(PlayState.kPlaying);
    }

}
