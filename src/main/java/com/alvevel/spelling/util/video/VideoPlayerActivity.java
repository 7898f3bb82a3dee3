/*
 * A full-screen activity that plays a single video path through the VideoPlayFragment declared in
 * its layout. open puts the path into a ParamMap and asks the router for "/app/play/video".
 * startActivity turns such a map into Intent extras and launches this activity, for a result when
 * a positive request code is given. isAvailable stores the decoded path in videoPath, and initData
 * hands that path to the fragment. Back presses and the fragment's close callback both finish the
 * activity.
 */
package com.alvevel.spelling.util.video;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.WindowManager;

import cn.cydevex.web.VoicePlayer;

import com.alvevel.spelling.R;
import com.alvevel.spelling.activity.BaseActivity;
import com.alvevel.spelling.productaudioplay.video.VideoUnlockInfo;
import com.obvalia.log.ParamMap;
import com.obvalia.route.Router;

import java.net.URLDecoder;

public class VideoPlayerActivity extends BaseActivity implements VideoPlayFragment.FragmentListener {

    private VideoPlayFragment fragment;
    private String videoPath;

    public static void open(Activity context, String path) {
        ParamMap paramMap = new ParamMap();
        paramMap.put("path", path);
        Router.getInstance().open(context, "/app/play/video", paramMap);
    }

    public static void startActivity(Activity context, ParamMap paramMap) {
        // request_code is not copied into the Intent. It only decides how the activity is
        // launched.
        String path = paramMap.getString("path", "");
        boolean requestForce = paramMap.getBoolean("forceland");
        int requestCode = paramMap.getInt("request_code");
        long nodeId = paramMap.getLong("nodeid");

        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra("path", path);
        intent.putExtra("forceland", requestForce);
        intent.putExtra("nodeid", nodeId);

        // A positive code starts the activity for a result. Zero or a negative code starts it
        // normally.
        if (requestCode > 0) {
            context.startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_video_player;
    }

    @Override
    protected boolean isAvailable() {
        // Keeps the screen on and hides the status bar while the video shows, and stops any shared
        // voice playback so the two sounds do not overlap.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        VoicePlayer.getInstance().stop();
        Intent intent = getIntent();
        // The path arrives URL-encoded and is decoded here, e.g. a "+" becomes a space. An empty
        // result makes isAvailable return false.
        videoPath = URLDecoder.decode(intent.getStringExtra("path"));
        boolean requestedForceLand = intent.getBooleanExtra("forceland", false);
        boolean isOk = !TextUtils.isEmpty(videoPath);

        if (isOk) {
            // When rotation is allowed, the orientation is left unspecified. Otherwise it is fixed
            // to landscape if forceland was requested, and to portrait if not.
            if (isRotationAllowed()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                if (requestedForceLand) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        }

        return isOk;
    }

    @Override
    protected void initViews() {
        // The fragment is declared statically in the layout under the id fragment, so it is looked
        // up rather than created.
        fragment = (VideoPlayFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void initData() {
        // Uses the path that isAvailable stored, so isAvailable must have run first.
        fragment.playVideo(videoPath);
    }

    @Override
    public void onCloseVideo() {
        finish();
    }

    /**
     * The remaining fragment callbacks need no action on this screen.
     */
    @Override
    public void onVideoSelected(VideoUnlockInfo videoUnlockInfo) {

    }

    @Override
    public void onVideoCompleted() {

    }

    @Override
    public void onPlayStatusChanged(VideoControlView.PlayStatus status) {

    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the fragment lay itself out again for the new orientation or size.
        fragment.updateLayout();
    }

    @Override
    public void onBackPressed() {
        // Back takes the same route as the fragment's close button and finishes the activity.
        onCloseVideo();
    }
}
