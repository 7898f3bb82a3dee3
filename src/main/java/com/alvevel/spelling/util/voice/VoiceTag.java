/*
 * Empty marker type; VoiceSimpleControlView passes itself to listeners as one.
 */
package com.alvevel.spelling.util.voice;

public interface VoiceTag {
}
