/*
 * Builds a MediaRecorder for microphone capture by trying encoder setups in a preference order
 * until one configures without error. createRecorder sets the MIC source, then chains setEncoder
 * calls with a short-circuit or, so the first setup that does not throw wins. A failed attempt
 * resets the recorder and sets the source again, so each attempt starts from the same state. If
 * all three setups fail, the recorder is released and null is returned, so callers must check for
 * null. The returned recorder still needs an output file, prepare and start.
 */
package com.alvevel.spelling.util.voice;

import android.media.MediaRecorder;
import android.os.Build;

import com.obvalia.utils.Logger;

public class MediaRecorderFactory {

    /**
     * Prefers AAC and passes false as the container flag, so AAC is written into an MPEG_4
     * container.
     */
    public static MediaRecorder createDefaultRecorder() {
        return createRecorder(true, false);
    }

    /**
     * @param aacFirst 录音使用aac格式的priority
     */
    public static MediaRecorder createRecorder(boolean aacFirst, boolean outPutAac) {
        MediaRecorder mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // With aacFirst true the order is AAC, AMR-WB, AMR-NB. With false it is AMR-WB, AAC,
        // AMR-NB. AMR-NB is the last fallback either way.
        boolean setEncoderRet = aacFirst
                ? (setEncoder(EncoderType.kAac, mediaRecorder, outPutAac)
                || setEncoder(EncoderType.kAmrWb, mediaRecorder, outPutAac)
                || setEncoder(EncoderType.kAmrNb, mediaRecorder, outPutAac))
                : (setEncoder(EncoderType.kAmrWb, mediaRecorder, outPutAac)
                || setEncoder(EncoderType.kAac, mediaRecorder, outPutAac)
                || setEncoder(EncoderType.kAmrNb, mediaRecorder, outPutAac));

        if (setEncoderRet) {
            // The bit rate is set only after an encoder has been accepted, and it applies to
            // whichever setup won.
            mediaRecorder.setAudioEncodingBitRate(64000);
            return mediaRecorder;
        } else {
            mediaRecorder.release();
            return null;
        }
    }

    /**
     * The third argument picks the AAC container: true together with supportsAac gives AAC_ADTS,
     * otherwise MPEG_4. The AMR types ignore it. Returns false on any exception.
     */
    private static boolean setEncoder(EncoderType type, MediaRecorder mediaRecorder, boolean aacFirst) {
        boolean ret = true;
        try {
            switch (type) {
                case kAac:
                    if (supportsAac() && aacFirst) {
                        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
                    } else {
                        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    }
                    mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    mediaRecorder.setAudioSamplingRate(44100);
                    break;
                case kAmrWb:
                    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_WB);
                    mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
                    break;
                case kAmrNb:
                    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                    mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.info("MediaRecorderFactory.setMediaRecorderEncoder.EncoderType = " + type);
            // reset also drops the audio source, so MIC is set again here. Without it, the next
            // format attempt would fail as well.
            mediaRecorder.reset();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            ret = false;
        }
        return ret;
    }

    /**
     * True on Jelly Bean (API 16) and later.
     */
    public static boolean supportsAac() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    private enum EncoderType {
        kAac,
        kAmrWb,
        kAmrNb
    }
}
