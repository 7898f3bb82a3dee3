/*
 * Player actions reported to VoicePlayerActionListener: start, pause, continue, stop.
 */
package com.alvevel.spelling.util.voice;

/**
 * 语音播放动作
 */
public enum VoicePlayAction {
    kStart,
    kPause,
    kContinue,
    kStop
}
