/*
 * Serializable pairing of a chat MessageType with its content string. Both are fixed at
 * construction; the selected flag starts false and has no setter in this class.
 */
package com.alvevel.spelling.thirdpart.share;

import cn.weldalor.chat.MessageType;

import java.io.Serializable;

public class ShareInfo2 implements Serializable {
    private final MessageType item;
    private final String content;
    private boolean selected;

    public ShareInfo2(MessageType item, String content) {
        this.item = item;
        this.content = content;
        selected = false;
    }

    public boolean isSelected() {
        return selected;
    }

    public MessageType getItem() {
        return item;
    }

    public String getContent() {
        return content;
    }
}
