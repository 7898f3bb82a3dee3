/*
 * Plays one video at a time on a SurfaceView through a VideoPlayer, with a VideoControlView
 * overlay on top. The player is created in onCreate, so it already exists when onCreateView binds
 * the views, hooks the surface to it and registers this fragment for prepared, completion and
 * progress callbacks. Control actions go to the player, while selection, closing, load-more,
 * status and completion go to the hosting activity if it implements FragmentListener. playVideo
 * shows a mask and a spinning loader that stay until onPrepared, and updateSurfaceSize fits the
 * surface to the video's aspect ratio inside rootView.
 */
package com.alvevel.spelling.util.video;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alvevel.spelling.R;
import com.alvevel.spelling.activity.BaseActivity;
import com.alvevel.spelling.productaudioplay.video.VideoUnlockInfo;
import com.obvalia.utils.Logger;

public class VideoPlayFragment extends Fragment implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, VideoControlView.OnActionListener
        , VideoPlayListAdapter.OnVideoSelectListener
        , VideoPlayer.PlayerStatusListener {

    @BindView(R.id.surfaceView)
    SurfaceView surfaceView;
    @BindView(R.id.imvVideoMask)
    ImageView imvVideoMask;
    @BindView(R.id.imvLoading)
    ImageView imvLoading;
    @BindView(R.id.vgController)
    VideoControlView vgController;
    @BindView(R.id.rootView)
    View rootView;

    private VideoPlayer player;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        player = new VideoPlayer();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_player, container, false);
        ButterKnife.bind(this, view);
        initSurface();
        bindPlayerListeners();
        return view;
    }

    protected void initSurface() {
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The display is handed over only once the surface exists, and nothing is done
                // when it is destroyed.
                player.setDisplay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                updateSurfaceSize();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });
        // Seeds the overlay with whatever status the player reports at this point.
        vgController.setPlayStatus(player.getProgress());
    }

    protected void bindPlayerListeners() {
        player.setPreparedListener(this);
        player.setCompletionListener(this);
        player.setProgressListener(this);
        vgController.setOnActionListener(this);
        // This call builds the play list adapter, so it must come before playVideo, whose
        // refreshPlayList and setSelectedId need that adapter.
        vgController.setOnVideoSelectListener(this);
    }

    @Override
    public void onClose() {
        // instanceof is false for a null activity, so callbacks that arrive after detaching are
        // dropped.
        if (getActivity() instanceof FragmentListener) {
            ((FragmentListener) getActivity()).onCloseVideo();
        }
    }

    @OnClick(R.id.rootView)
    public void onRootClick() {
        // forceHideControls toggles, so a tap on the video shows hidden controls and hides visible
        // ones, even while paused.
        vgController.forceHideControls();
    }

    @Override
    public void onPlayPause() {
        player.togglePlayPause();
    }

    @Override
    public void onSeek(float precent) {
        player.seekTo(precent);
    }

    @Override
    public void onPlayListEnd() {
        if (getActivity() instanceof FragmentListener) {
            ((FragmentListener) getActivity()).onLoadMore();
        }
    }

    @Override
    public void onProgress(VideoControlView.PlayStatus status) {
        vgController.setPlayStatus(status);
        if (getActivity() instanceof FragmentListener) {
            ((FragmentListener) getActivity()).onPlayStatusChanged(status);
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        if (getActivity() instanceof FragmentListener) {
            ((FragmentListener) getActivity()).onVideoCompleted();
        }
        // After completion, the next playing status hides the controls immediately again.
        vgController.resetPendingShow();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Logger.debug("onPrepared");
        // The mask, the loader and its rotation stay until the player is prepared. The surface is
        // resized here because the video size can be read now.
        imvVideoMask.setVisibility(View.GONE);
        imvLoading.setVisibility(View.GONE);
        imvLoading.clearAnimation();
        updateSurfaceSize();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!BaseActivity.isActivityDead(getActivity())) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback is paused whenever the fragment leaves the foreground; the player is released
        // only in onDestroy.
        player.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        player.release();
    }

    public void updateLayout() {
        updateSurfaceSize();
    }

    public void playVideo(String playUrl) {
        playVideo(playUrl, 0);
    }

    /**
     * Nothing happens without an activity, since the data source needs a Context. The player is
     * reset before the new source is set, and an id of 0 leaves the list selection unchanged.
     */
    public void playVideo(String playUrl, long id) {
        if (getActivity() != null) {
            player.reset();
            player.setDataSource(getActivity(), Uri.parse(playUrl));
            imvVideoMask.setVisibility(View.VISIBLE);
            showLoading();
            vgController.refreshPlayList();
            vgController.resetPendingShow();
            vgController.setSelectedId(id);
        }
    }

    @Override
    public void onVideoSelected(VideoUnlockInfo videoUnlockInfo) {
        if (getActivity() instanceof FragmentListener) {
            ((FragmentListener) getActivity()).onVideoSelected(videoUnlockInfo);
        }
    }

    private void updateSurfaceSize() {
        // This is also reached from surface callbacks and updateLayout, which may run before the
        // views are bound.
        if (player == null || surfaceView == null) {
            return;
        }
        int width = player.getVideoWidth();
        int height = player.getVideoHeight();

        int wTarget = rootView.getWidth();
        int hTarget = rootView.getHeight();
        // A zero video height or an unmeasured root would divide by zero, so resizing waits for a
        // later call.
        if (height == 0 || hTarget == 0) {
            return;
        }
        float ratio = (float) width / (float) height;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(0, 0);
        layoutParams.gravity = Gravity.CENTER;
        // Letterbox fit: a 1920x1080 video (ratio 1.78) in a 2400x1080 root (2.22) gets a centred
        // 1920x1080 surface, and in a 1080x1920 root (0.56) it gets 1080x607.
        if (ratio < (float) wTarget / (float) hTarget) {
            layoutParams.width = (int) ((float) hTarget * ratio);
            layoutParams.height = hTarget;
        } else {
            layoutParams.width = wTarget;
            layoutParams.height = (int) ((float) wTarget / ratio);
        }

        surfaceView.setLayoutParams(layoutParams);
    }

    private void showLoading() {
        if (getActivity() != null) {
            imvLoading.setVisibility(View.VISIBLE);
            // A linear interpolator keeps the infinite rotation at constant speed, and
            // clearAnimation in onPrepared stops it.
            Animation rotateAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_rotate_infinite);
            rotateAnim.setInterpolator(new LinearInterpolator());
            imvLoading.startAnimation(rotateAnim);
        }
    }

    /**
     * The hosting activity implements this to receive the fragment's events; if it does not, none
     * are sent.
     */
    public interface FragmentListener {
        void onVideoSelected(VideoUnlockInfo videoUnlockInfo);

        void onPlayStatusChanged(VideoControlView.PlayStatus status);

        void onCloseVideo();

        void onVideoCompleted();

        void onLoadMore();
    }
}
