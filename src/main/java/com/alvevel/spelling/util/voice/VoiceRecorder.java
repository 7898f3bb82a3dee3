/*
 * Records microphone audio to a temporary file and, on stop, moves it to a fixed path in the app
 * data directory, reporting each state change to one listener. getRecording starts the recorder
 * and a polling task. stopRecord, or the poll once the time limit passes, ends the recording.
 * startRecord only stores the limit, so it must be called before getRecording to have any effect.
 * Methods returning ApiResult return null on success and a code with a message on failure.
 */
package com.alvevel.spelling.util.voice;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;

import cn.cydevex.web.ApiResult;
import cn.cydevex.web.WebBridge2;
import cn.cydevex.web.WebBridge2.RecordState;
import cn.cydevex.web.WebBridge2.RecordStateListener;

import com.alvevel.spelling.R;
import com.alvevel.spelling.app.AppServices;
import com.obvalia.utils.permission.PermissionManager;

import java.io.File;
import java.io.IOException;

public class VoiceRecorder implements WebBridge2.AudioRecorder {

    /**
     * Polls every 20 ms while recording. For example, with maxDurationMs 60000 and start time T,
     * the first poll at or after T+60000 calls stopRecord. That result is dropped, so the listener
     * learns the outcome only from the state change.
     */
    private final Runnable timeCheckTask = new Runnable() {
        @Override
        public void run() {
            if (timeLimitEnabled && (startTime + maxDurationMs) <= (System.currentTimeMillis())) {
                stopRecord();
            } else {
                if (RecordState.kRecording == state) {
                    scheduleTimeCheck();
                }
            }
        }
    };

    /**
     * Starts as kIdle. It becomes kRecording in getRecording and kRecordSucc after a good stop,
     * and returns to kIdle on cancel or failure.
     */
    private RecordState state;
    private RecordStateListener stateListener;
    private Handler handler;
    private MediaRecorder mediaRecorder;
    private final Context context;
    private long startTime;
    private int maxDurationMs = 60 * 1000;
    private boolean timeLimitEnabled = true;

    public VoiceRecorder(Context c) {
        this.context = c;
        // The listener is still null here, so this first change notifies no one.
        setState(RecordState.kIdle);
    }


    @Override
    public void addListener(RecordStateListener recordStateListener) {
        // Replaces any earlier listener; only one is kept.
        this.stateListener = recordStateListener;
    }

    @Override
    public void startRecord(int maxDurationInSecond) {
        // Only stores the limit; recording begins in getRecording. For example, 30 becomes 30000
        // ms.
        this.maxDurationMs = maxDurationInSecond * 1000;
    }

    @Override
    public ApiResult stopRecord() {
        ApiResult result = null;
        // Releasing first stops the recorder, so the file is complete before its length is
        // checked.
        releaseRecorder();
        if (state == RecordState.kIdle) {
            result = new ApiResult(9,
                    context.getString(R.string.record_has_not_start));
        } else {
            // Recordings shorter than 500 ms are discarded. Stopping 300 ms after the start
            // returns code 4.
            if (startTime + 500 > System.currentTimeMillis()) {
                abortRecording();
                result = new ApiResult(4,
                        context.getString(R.string.record_time_too_short));
            } else {
                File tempFile = new File(getTempFilePath());
                // Zero length means nothing was written; File.length also returns 0 for a file
                // that does not exist.
                if (0 == tempFile.length()) {
                    abortRecording();
                    result = new ApiResult(5,
                            context.getString(R.string.record_failed));
                } else {
                    File file = new File(getFilePath());
                    // Removes the previous recording at the final path before the new file is
                    // moved there.
                    file.delete();
                    boolean ret = tempFile.renameTo(file);
                    if (!ret) {
                        abortRecording();
                        result = new ApiResult(2,
                                context.getString(R.string.rename_file_failed));
                    } else {
                        setState(RecordState.kRecordSucc);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public ApiResult getRecording() {
        // Creates the temp file first. If the file already exists, createNewFile just returns
        // false and recording continues; only an IOException gives code 2. After that, missing
        // audio permission gives 5, an active recording gives 8 without being disturbed, and a
        // recorder that will not start gives 3.
        ApiResult result = null;
        File tempFile = new File(getTempFilePath());
        try {
            tempFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            abortRecording();
            result = new ApiResult(2,
                    context.getString(R.string.start_record_failed));
            return result;
        }
        if (!PermissionManager.getInstance().hasRecordAudioPermission(context)) {
            result = new ApiResult(5,
                    context.getString(R.string.record_failed));
        } else if (state == RecordState.kRecording) {
            result = new ApiResult(8,
                    context.getString(R.string.web_record_is_reccrding));
        } else if (!startMediaRecorder(tempFile)) {
            abortRecording();
            result = new ApiResult(3,
                    context.getString(R.string.start_record_failed));
        } else {
            // startTime is set only after the recorder has started, so the duration, the 500 ms
            // check and the time limit all count from this point.
            startTime = System.currentTimeMillis();
            setState(RecordState.kRecording);
            scheduleTimeCheck();
        }
        return result;
    }

    @Override
    public void cancelRecord() {
        // Does nothing unless a recording is in progress. The partial temp file is deleted, not
        // kept.
        if (state == RecordState.kRecording) {
            releaseRecorder();
            setState(RecordState.kIdle);
            File tempF = new File(getTempFilePath());
            if (tempF.exists()) {
                tempF.delete();
            }
        }
    }

    @Override
    public double getDuration() {
        // Seconds since the last start; for example, 1500 ms elapsed gives 1.5.
        return (System.currentTimeMillis() - startTime) / 1000.0;
    }

    @Override
    public String getFilePath() {
        return AppServices.getPathManager().getDataDir() + "record.amr";
    }

    private String getTempFilePath() {
        return getFilePath() + ".tmp";
    }

    /**
     * Returns false when the factory returns null or when prepare or start throws. The caller then
     * runs abortRecording to release the partly set-up recorder.
     */
    private boolean startMediaRecorder(File outFile) {
        boolean ret = false;
        try {
            mediaRecorder = MediaRecorderFactory.createDefaultRecorder();
            if (null != mediaRecorder) {
                mediaRecorder.setOutputFile(outFile.getPath());
                mediaRecorder.prepare();
                mediaRecorder.start();
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    private void abortRecording() {
        releaseRecorder();
        setState(RecordState.kIdle);
    }

    private void releaseRecorder() {
        if (null != mediaRecorder) {
            try {
                // stop can throw; the exception is caught so that release still runs.
                mediaRecorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (null != handler) {
            handler.removeCallbacks(timeCheckTask);
            // Clearing the handler means the next scheduleTimeCheck creates a new one on whichever
            // thread calls it.
            handler = null;
        }
    }

    private void scheduleTimeCheck() {
        if (null == handler) {
            // The no-argument Handler binds to the current thread's Looper, so the calling thread
            // must have one.
            handler = new Handler();
        }
        handler.postDelayed(timeCheckTask, 20);
    }

    private void setState(RecordState state) {
        // Listeners hear only real changes; setting the same state again is silent.
        if (this.state != state) {
            this.state = state;

            if (null != stateListener) {
                stateListener.onRecordState(this.state);
            }
        }
    }

    @Override
    public void setAutoStop(boolean autoStop) {
        // When false, the poll keeps running but never stops the recording because of time.
        this.timeLimitEnabled = autoStop;
    }
}
