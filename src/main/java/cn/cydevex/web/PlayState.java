/*
 * Playback states that VoicePlayer moves through and reports to its listeners.
 */
package cn.cydevex.web;

public enum PlayState {
    kIdle,
    kPreparing,
    kPlaying,
    kPause,
}
