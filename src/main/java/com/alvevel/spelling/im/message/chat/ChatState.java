/*
 * Holds display state for one chat together with a caller-supplied data object; the constructor
 * starts it enabled, unselected, with no unread messages and no share info, and the getters return
 * these fields.
 */
package com.alvevel.spelling.im.message.chat;

import com.alvevel.spelling.thirdpart.share.ShareInfo2;

public class ChatState {
    private int unreadCount;
    private boolean selected;
    private boolean enabled;
    private Object data;
    private ShareInfo2 shareInfo;

    public ChatState(Object data) {
        this.unreadCount = 0;
        this.enabled = true;
        this.selected = false;
        this.shareInfo = null;
        this.data = data;
    }

    public int getUnreadCount() {
        return this.unreadCount;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public Object getData() {
        return this.data;
    }

    public ShareInfo2 getShareInfo() {
        return this.shareInfo;
    }
}
