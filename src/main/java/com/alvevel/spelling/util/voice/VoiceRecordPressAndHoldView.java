/*
 * Records audio for as long as a touch is held, through onTouch on whichever view this listener is
 * attached to. Touch down checks the audio permission and starts MediaRecorder writing to a
 * temporary file. Sliding more than 50 dp above the view marks the take for cancelling, and
 * sliding back restores it. Lifting then either keeps the take, renaming it onto the record path
 * and storing its length, or discards it. Between down and up, a Handler runnable polls amplitude
 * every 20 ms for the volume icon and ends takes at 60 s unless auto stop is off.
 */
package com.alvevel.spelling.util.voice;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.media.AndroidUtils;
import cn.cydevex.ui.ViewUtils;

import com.alvevel.spelling.R;
import com.alvevel.spelling.app.AppServices;
import com.obvalia.statistics.UmengReporter;
import com.obvalia.utils.Logger;
import com.obvalia.utils.permission.PermissionManager;
import com.obvalia.utils.toast.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 长按录音
 */
public class VoiceRecordPressAndHoldView extends FrameLayout implements View.OnTouchListener {
    /**
     * All four states occur here: dragging up and back moves a take between kRecording and
     * kRecordWaitCancel.
     */
    public enum PressHoldRecordStatus {
        kIdle,
        kRecording,
        kRecordWaitCancel,
        kRecordSucc,
    }

    private Context context;
    private View recordingLayout;
    private ImageView volumeView;
    private TextView tipsView;
    private ImageView cancelFlagView;
    /**
     * Null until initView sets kIdle, so that first setStatus counts as a change and hides the
     * view.
     */
    private PressHoldRecordStatus status;
    private PressHoldStatusListener statusListener;

    private MediaRecorder recorder;
    private Handler handler;
    private long recordStartTime;

    /**
     * Length of the last successful take in whole seconds, fixed when it succeeds; 0 before any
     * success.
     */
    private int durationSecs;
    /**
     * Checked by the poller on every tick, so changing it through setAutoStopEnabled affects a
     * take in progress.
     */
    private boolean autoStopEnabled = true;

    private final ArrayList<Integer> amplitudeSamples = new ArrayList<>();
    private final int[] volumeIconIds = new int[]{0,
            R.drawable.voice_record_volume0,
            R.drawable.voice_record_volume1,
            R.drawable.voice_record_volume2,
            R.drawable.voice_record_volume3,
            R.drawable.voice_record_volume4,
            R.drawable.voice_record_volume5,
            R.drawable.voice_record_volume6,
            R.drawable.voice_record_volume7,
            R.drawable.voice_record_volume8,
            R.drawable.voice_record_volume9
    };
    /**
     * Like the tick loop of the click view, but it only refreshes the volume icon, because the
     * tips text here carries the slide instructions. Sampling and rescheduling stop once status
     * leaves the two recording states.
     */
    private final Runnable amplitudePoller = new Runnable() {
        @Override
        public void run() {
            if (autoStopEnabled && recordStartTime + 60000 <= System
                    .currentTimeMillis()) {
                finishRecording();
                return;
            }

            if (PressHoldRecordStatus.kRecording == status
                    || PressHoldRecordStatus.kRecordWaitCancel == status) {
                try {
                    int maxAmplitude = recorder.getMaxAmplitude();
                    amplitudeSamples.add(maxAmplitude);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (amplitudeSamples.size() >= 5) {
                    updateVolumeIcon();
                }
                scheduleAmplitudePoll();
            }
        }
    };

    /**
     * 构造方法
     */
    public VoiceRecordPressAndHoldView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.view_voice_record_hold, this);
        this.recordingLayout = findViewById(R.id.vgRecording);
        this.volumeView = (ImageView) findViewById(R.id.ivRecordVolume);
        this.cancelFlagView = (ImageView) findViewById(R.id.ivRecordCancelFlag);
        this.tipsView = (TextView) findViewById(R.id.tvRecordingTips);
        this.setStatus(PressHoldRecordStatus.kIdle);
    }

    /**
     * Equal values are ignored, so the many ACTION_MOVE calls only redraw and notify when the 50
     * dp line is crossed.
     */
    private void setStatus(PressHoldRecordStatus value) {
        if (status != value) {
            status = value;
            updateViews();

            if (statusListener != null) {
                statusListener.onStatusChanged(status);
            }
        }
    }

    /**
     * Besides visibility, it swaps the tip text and background: the slide-up hint with no
     * background while recording, and the release-to-cancel hint on red while waiting to cancel.
     */
    private void updateViews() {
        setVisibility(View.GONE);
        recordingLayout.setVisibility(View.GONE);
        cancelFlagView.setVisibility(View.GONE);

        switch (status) {
            case kRecording:
                setVisibility(View.VISIBLE);
                recordingLayout.setVisibility(View.VISIBLE);
                tipsView.setText(context.getString(R.string.record_view_slide_up_to_cancel));
                tipsView.setBackgroundDrawable(null);
                break;

            case kRecordWaitCancel:
                setVisibility(View.VISIBLE);
                cancelFlagView.setVisibility(View.VISIBLE);
                tipsView.setText(context.getString(R.string.record_view_release_to_cancel));
                tipsView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_red));
                break;
            default:
                break;
        }
    }

    // 设置麦克风音量图标
    private void updateVolumeIcon() {
        int sum = 0;
        for (Integer size : amplitudeSamples) {
            sum += size;
        }
        int avg = sum / amplitudeSamples.size();
        amplitudeSamples.clear();

        // Same curve as before: level = (int)avg^0.4 * 10 / base, with base about 64. For avg 32,
        // 32^0.4 is 4 and 40 / 64 = 0, so index 0 gives a null bitmap and no icon for quiet input.
        int baseVolume = (int) Math.pow(32768.0, 0.4); // 上限
        int volume = (int) Math.pow(avg, 0.4) * 10 / baseVolume;
        volume = Math.min(Math.max(0, volume), volumeIconIds.length - 1);

        int volumeResId = volumeIconIds[volume];
        Bitmap volumBmp = volumeResId > 0 ? AppServices.getImageService().loadResourceBitmap(context, volumeResId) : null;
        volumeView.setImageBitmap(volumBmp);
    }

    public void setOnStatusChangeListener(PressHoldStatusListener listener) {
        statusListener = listener;
    }

    public int getDurationSecs() {
        return durationSecs;
    }

    public String getRecordFilePath() {
        return AppServices.getPathManager().getDataDir() + "record.amr";
    }

    /**
     * Takes are written here first and moved onto the record file only when they pass the checks
     * in finishRecording.
     */
    private String getTempFilePath() {
        return getRecordFilePath() + ".tmp";
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.setPressed(true);
                return startRecording();
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v.setPressed(false);
                // Release while recording keeps the take. Release while waiting to cancel discards
                // it through showError(null) and leaves the previous record file untouched.
                if (PressHoldRecordStatus.kRecording == this.status) {
                    finishRecording();
                } else if (PressHoldRecordStatus.kRecordWaitCancel == this.status) {
                    showError(null);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // getY is relative to the touched view and negative above its top, so the sign
                // flip makes upward travel positive. At density 3, y = -153 px gives 51 dp, past
                // the line, while y = -150 px gives exactly 50 and stays recording.
                float distance = -AndroidUtils.pxToDp(event.getY(), context); // 往上滑是增量
                if (PressHoldRecordStatus.kRecording == this.status
                        || PressHoldRecordStatus.kRecordWaitCancel == this.status) {
                    if (distance > 50) { // 往上划超过50dp则cancel录音(标志)
                        this.setStatus(PressHoldRecordStatus.kRecordWaitCancel);
                    } else {
                        this.setStatus(PressHoldRecordStatus.kRecording);
                    }
                    // The move is consumed only during a take; otherwise control falls through to
                    // default and the method returns false.
                    return true;
                }
            default:
                break;
        }
        return false;
    }

    /**
     * Creates the temp file and starts the recorder, then stamps recordStartTime and enters
     * kRecording. Each failure toasts, reports to statistics and resets to kIdle.
     */
    private boolean startRecording() {
        // Without permission it only asks for it and reports failure, so this press records
        // nothing and the user must press again after granting. A denial shows a tip.
        if (!PermissionManager.getInstance().hasRecordAudioPermission(getContext())) {
            PermissionManager.getInstance().requestRecordAudioPermission(ViewUtils.getActivity(this), new PermissionManager.PermissionResultCallback() {
                @Override
                public void onResult(boolean granted) {
                    if (!granted) {
                        ToastUtils.showShort(R.string.record_audio_permission_tip_content);
                    }
                }
            });
            return false;
        }
        File tmpFile = new File(getTempFilePath());
        Logger.info("tmpFile: " + tmpFile.getPath());
        try {
            tmpFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            showError(context.getString(R.string.start_record_failed)
                    + ": " + e.getLocalizedMessage());
            UmengReporter.report(context, "record", e.getClass().getName());
            return false;
        }

        if (!prepareRecorder(tmpFile)) {
            showError(context.getString(R.string.start_record_failed));
            UmengReporter.report(context, "record", "initMediaRecorder failed");
            return false;
        }
        recordStartTime = System.currentTimeMillis();
        setStatus(PressHoldRecordStatus.kRecording);
        scheduleAmplitudePoll();
        return true;
    }

    /**
     * Returns false on a null recorder or any exception; showError then releases whatever recorder
     * was stored.
     */
    private boolean prepareRecorder(File tmpFile) {
        try {
            recorder = MediaRecorderFactory.createRecorder(false, false);
            if (recorder != null) {
                recorder.setOutputFile(tmpFile.getPath());
                recorder.prepare();
                recorder.start();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Releases before checking so the file is complete. Success stores durationSecs before
     * kRecordSucc is set, so listeners can read it then; a take of 2900 ms stores 2.
     */
    private void finishRecording() {
        releaseRecorder();
        if (recordStartTime + 500 > System.currentTimeMillis()) {
            showError(context.getString(R.string.record_time_too_short));
            return;
        }

        File tmpFile = new File(getTempFilePath());
        if (0 == tmpFile.length()) {
            // 检测
            showError(context.getString(R.string.record_failed));
        } else {
            File recordFile = new File(getRecordFilePath());
            // Deleting first lets renameTo land on the fixed record name.
            recordFile.delete();
            if (!tmpFile.renameTo(recordFile)) {
                showError(context.getString(R.string.rename_file_failed));
            } else {
                durationSecs = (int) ((System
                        .currentTimeMillis() - recordStartTime) / 1000);
                setStatus(PressHoldRecordStatus.kRecordSucc);
            }
        }
    }

    /**
     * Also the discard path for a cancelled take: it releases the recorder and resets to kIdle.
     */
    private void showError(String msg) {
        ToastUtils.showShort(msg);

        releaseRecorder();
        setStatus(PressHoldRecordStatus.kIdle);
    }

    /**
     * Both parts check for null, so repeated calls do nothing more. A failing stop is caught so
     * release still runs.
     */
    private void releaseRecorder() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            recorder.release();
            recorder = null;
        }

        if (handler != null) {
            handler.removeCallbacks(amplitudePoller);
            handler = null;
        }
    }

    /**
     * Handler() binds to the calling thread's looper, and the poller runs there 20 ms after each
     * post.
     */
    private void scheduleAmplitudePoll() {
        if (handler == null) {
            handler = new Handler();
        }
        handler.postDelayed(amplitudePoller, 20);
    }

    /**
     * With it off, a take runs past 60 s until the touch ends.
     */
    public void setAutoStopEnabled(boolean value) {
        autoStopEnabled = value;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the recorder and pending polls when the view leaves the window; status stays as it
        // was.
        super.onDetachedFromWindow();
        releaseRecorder();
    }

    /**
     * The kIdle set in the constructor comes before any listener can be registered, so it is never
     * reported.
     */
    public interface PressHoldStatusListener {
        void onStatusChanged(PressHoldRecordStatus status);
    }

}
