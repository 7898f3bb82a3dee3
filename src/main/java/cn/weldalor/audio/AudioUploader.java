/*
 * Hands an audio file to WebBridge2's upload under a fixed business type and returns the started
 * task.
 */
package cn.weldalor.audio;

import cn.cydevex.web.WebBridge2;

import com.obvalia.network.HttpTask;

public class AudioUploader {
    public static HttpTask uploadAudio(String sAudioPath, WebBridge2.UploadCallback callback) {
        String path = "";
        return WebBridge2.uploadAudio(path, "palfish_im_audio", sAudioPath, callback);
    }
}
