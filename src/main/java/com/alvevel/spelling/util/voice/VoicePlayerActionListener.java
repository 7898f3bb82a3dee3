package com.alvevel.spelling.util.voice;

/**
 * Voice Controller View 操作监听
 */
public interface VoicePlayerActionListener {

    /**
     * voiceTag is the view whose clip changed state.
     */
    void onVoicePlayAction(VoiceTag voiceTag, VoicePlayAction action);

}
