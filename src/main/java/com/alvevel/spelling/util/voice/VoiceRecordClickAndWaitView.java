/*
 * Records audio into a fixed file, toggled by clicks passed to onClick. One click starts
 * MediaRecorder writing to a temporary file. The next click stops it and, if the take lasted at
 * least 500 ms and is non-empty, renames it onto the record path. While recording, a Handler
 * runnable polls the recorder's max amplitude every 20 ms, updates a volume icon and an
 * elapsed-seconds label, and stops the take at 60 s. All state changes go through setStatus, which
 * redraws visibility and notifies one listener; every failure toasts, releases the recorder and
 * resets to kIdle.
 */
package com.alvevel.spelling.util.voice;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.media.AndroidUtils;
import cn.analytics.auto.track.click.ClickTracker;

import com.alvevel.spelling.R;
import com.alvevel.spelling.app.AppServices;
import com.obvalia.statistics.UmengReporter;
import com.obvalia.utils.toast.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 点击等待
 */
public class VoiceRecordClickAndWaitView extends FrameLayout implements View.OnClickListener {
    /**
     * Each change goes through setStatus, which redraws and notifies the listener.
     */
    public enum ClickWaitRecordStatus {
        kIdle,
        kRecording,
        kRecordWaitCancel,
        kRecordSucc,
    }

    private MediaRecorder recorder;
    private ImageView volumeView;
    private TextView tipsView;
    private View recordingLayout;
    private ImageView cancelFlagView;
    private Context context;
    /**
     * Raw getMaxAmplitude readings gathered between icon updates; cleared each time they are
     * averaged.
     */
    private final ArrayList<Integer> amplitudeSamples = new ArrayList<>();
    /**
     * Null until initView sets kIdle, so that first setStatus counts as a change and draws the
     * hidden state.
     */
    private ClickWaitRecordStatus status;
    private ClickWaitStatusListener statusListener;
    /**
     * When true, the poller ends the take once 60 s have passed since recordStartTime.
     */
    private boolean autoStopEnabled = true;

    /**
     * Created lazily by scheduleAmplitudePoll and nulled by releaseRecorder, so a non-null handler
     * means a poll may be pending.
     */
    private Handler handler;
    /**
     * Set just after the recorder starts. It drives the 60 s limit, the 500 ms minimum and
     * getDurationSecs.
     */
    private long recordStartTime;
    /**
     * Index 0 maps to no icon (a null bitmap), and indexes 1 to 10 are the ten volume drawables.
     * updateVolumeIcon clamps its level into 0..10.
     */
    private final int[] volumeIconIds = new int[]{
            0,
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
     * The time limit is checked before the state, so an over-long take ends even if sampling would
     * continue. Sampling and rescheduling happen only in the two recording states, so the loop
     * ends by itself once status leaves them.
     */
    private final Runnable amplitudePoller = new Runnable() {
        @Override
        public void run() {
            if (autoStopEnabled && recordStartTime + 60000 <= System
                    .currentTimeMillis()) {
                finishRecording();
                return;
            }

            if (ClickWaitRecordStatus.kRecording == status
                    || ClickWaitRecordStatus.kRecordWaitCancel == status) {
                try {
                    // Caught so one failed read doesn't end the loop; that sample is simply
                    // skipped.
                    int maxAmplitude = recorder.getMaxAmplitude();
                    amplitudeSamples.add(maxAmplitude);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Refreshes after about 5 polls (roughly 100 ms) with the averaged icon and the
                // elapsed whole seconds, e.g. "3秒" in a Chinese locale or "3S" otherwise.
                if (amplitudeSamples.size() >= 5) {
                    updateVolumeIcon();
                    tipsView.setText(getDurationSecs() + (AndroidUtils.isChineseLocale() ? "秒" : "S"));
                }
                scheduleAmplitudePoll();
            }
        }
    };

    /**
     * RecordingView布局
     */
    public VoiceRecordClickAndWaitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Inflates into this FrameLayout itself, then sets kIdle, which keeps the view gone until a
     * take starts.
     */
    private void initView(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.view_voice_record_click, this);
        recordingLayout = findViewById(R.id.vgRecording);

        volumeView = (ImageView) findViewById(R.id.ivRecordVolume);
        cancelFlagView = (ImageView) findViewById(R.id.ivRecordCancelFlag);
        tipsView = (TextView) findViewById(R.id.tvRecordingTips);
        setStatus(ClickWaitRecordStatus.kIdle);
    }

    /**
     * Repeats of the current state are ignored, so the listener hears each change once.
     */
    private void setStatus(ClickWaitRecordStatus value) {
        if (status != value) {
            this.status = value;
            updateViews();

            if (statusListener != null) {
                statusListener.onStatusChanged(status);
            }
        }
    }

    /**
     * Hides everything first, then shows only what the state needs. kIdle and kRecordSucc leave
     * the whole view gone.
     */
    private void updateViews() {
        setVisibility(View.GONE);
        recordingLayout.setVisibility(View.GONE);
        cancelFlagView.setVisibility(View.GONE);

        switch (status) {
            case kRecording:
                setVisibility(View.VISIBLE);
                recordingLayout.setVisibility(View.VISIBLE);
                break;
            case kRecordWaitCancel:
                setVisibility(View.VISIBLE);
                cancelFlagView.setVisibility(View.VISIBLE);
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

        int baseVolume = (int) Math.pow(32768.0, 0.4); // 上限
        int volume = (int) Math.pow(avg, 0.4) * 10 / baseVolume;
        volume = Math.min(Math.max(0, volume), volumeIconIds.length - 1);

        int volumeResId = volumeIconIds[volume];
        Bitmap volumBmp = volumeResId > 0 ? AppServices.getImageService().loadResourceBitmap(context, volumeResId) : null;
        volumeView.setImageBitmap(volumBmp);
    }

    public void setOnStatusChangeListener(ClickWaitStatusListener listener) {
        this.statusListener = listener;
    }

    /**
     * Whole seconds from recordStartTime to the current clock, truncated: 2999 ms gives 2.
     */
    public int getDurationSecs() {
        return (int) ((System.currentTimeMillis() - recordStartTime) / 1000);
    }

    /**
     * A fixed name in the data directory, joined without adding a separator, so each successful
     * take replaces the last one.
     */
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

    @AutoClick
    @Override
    public void onClick(View v) {
        // Idle or a finished take starts a new recording, and a running one is finished; other
        // states ignore the click. The start result is not used because every failure already
        // resets to kIdle.
        ClickTracker.track(v);
        if (status == ClickWaitRecordStatus.kIdle || status == ClickWaitRecordStatus.kRecordSucc) {
            startRecording();
        } else if (status == ClickWaitRecordStatus.kRecording) {
            finishRecording();
        }
    }

    // 开始录音
    private boolean startRecording() {
        // Each failure shows a toast, reports its cause to statistics and drops to kIdle through
        // showError. recordStartTime is set only after the recorder has started.
        File tmpFile = new File(getTempFilePath());
        try {
            tmpFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            showError(context.getString(R.string.start_record_failed) + ": "
                    + e.getLocalizedMessage());
            UmengReporter.report(context, "record", e.getClass().getName());
            return false;
        }

        if (!prepareRecorder(tmpFile)) {
            showError(context.getString(R.string.start_record_failed) + ": initMediaRecorder failed.");
            UmengReporter.report(context, "record", "initMediaRecorder failed");
            return false;
        }

        recordStartTime = System.currentTimeMillis();
        setStatus(ClickWaitRecordStatus.kRecording);

        scheduleAmplitudePoll();
        return true;
    }

    /**
     * Returns false on a null recorder or any exception. A recorder left half set up in the field
     * is later stopped and released by showError's releaseRecorder.
     */
    private boolean prepareRecorder(File tmpFile) {
        try {
            recorder = MediaRecorderFactory.createDefaultRecorder();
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

    // 结束录音
    private void finishRecording() {
        // Releases first so the recorder stops writing and polling ends before the file is
        // checked. A take under 500 ms, an empty temp file or a failed rename each ends in an
        // error and kIdle.
        releaseRecorder();
        if (recordStartTime + 500 > System.currentTimeMillis()) {
            showError(context.getString(R.string.record_time_too_short));
            return;
        }
        // 检测
        File tmpFile = new File(getTempFilePath());
        if (0 == tmpFile.length()) {
            showError(context.getString(R.string.record_failed) + ": tmpFile length is zero.");
            return;
        }

        File recordFile = new File(getRecordFilePath());
        // Removes the previous take so renameTo can move the new one onto the same name.
        recordFile.delete();
        if (!tmpFile.renameTo(recordFile)) {
            showError(context.getString(R.string.rename_file_failed));
            return;
        }
        setStatus(ClickWaitRecordStatus.kRecordSucc);
    }

    /**
     * Every error path also releases the recorder and returns to kIdle, so the next click starts
     * afresh.
     */
    private void showError(String msg) {
        ToastUtils.showShort(msg);
        releaseRecorder();
        setStatus(ClickWaitRecordStatus.kIdle);
    }

    /**
     * Both parts check for null, so a second call does nothing. stop can throw, for example when
     * no audio was captured, so the exception is caught and release still runs.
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
            // Cancels any pending poll and drops the handler; the next start creates a fresh one.
            handler.removeCallbacks(amplitudePoller);
            handler = null;
        }
    }

    /**
     * Handler() binds to the calling thread's looper. The poller then runs there 20 ms after each
     * post.
     */
    private void scheduleAmplitudePoll() {
        if (handler == null) {
            handler = new Handler();
        }
        handler.postDelayed(amplitudePoller, 20);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the recorder and pending polls when the view leaves the window; status is left
        // unchanged.
        releaseRecorder();
    }

    /**
     * The kIdle set in the constructor happens before any listener can be registered, so it is
     * never reported.
     */
    public interface ClickWaitStatusListener {
        void onStatusChanged(ClickWaitRecordStatus status);
    }
}
