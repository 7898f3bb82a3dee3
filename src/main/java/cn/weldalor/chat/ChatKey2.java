/*
 * Identifies a conversation by a numeric id and a chat type.
 */
package cn.weldalor.chat;

public interface ChatKey2 {
    long getChatId();

    ChatType getChatType();
}
