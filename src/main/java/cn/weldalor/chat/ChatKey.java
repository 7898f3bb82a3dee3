/*
 * Immutable pairing of a chat id and a chat type that implements ChatKey2 and is Serializable.
 * isSameChat treats two keys as one chat when both id and type match, whatever their classes.
 */
package cn.weldalor.chat;

import java.io.Serializable;

class ChatKey implements ChatKey2, Serializable {

    private final long id;

    private final ChatType type;

    public ChatKey(long id, ChatType type) {
        this.id = id;
        this.type = type;
    }

    @Override
    public long getChatId() {
        return id;
    }

    @Override
    public ChatType getChatType() {
        return type;
    }

    public static boolean isSameChat(ChatKey2 l, ChatKey2 r) {
        return l.getChatId() == r.getChatId() && l.getChatType() == r.getChatType();
    }
}
