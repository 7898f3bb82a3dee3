/*
 * Holds one video's unlock data: its id, share text, unlock time and unlocked flag. It exposes
 * only getters, and being Serializable lets it be passed around in serialized form.
 */
package com.alvevel.spelling.productaudioplay.video;

import java.io.Serializable;

public class VideoUnlockInfo implements Serializable {
    private long videoId;
    private String shareText;
    private long unlockTime;
    private boolean unlocked;

    public long getVideoId() {
        return videoId;
    }

    public String getShareText() {
        return shareText;
    }

    public long getUnlockTime() {
        return unlockTime;
    }

    public boolean isUnlocked() {
        return unlocked;
    }
}
