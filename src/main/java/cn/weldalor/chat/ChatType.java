/*
 * Lists the kinds of conversation, maps their wire values to constants and names the database
 * table that holds each kind's messages. An empty table name means messages of that type are not
 * stored locally.
 */
package cn.weldalor.chat;

import com.obvalia.utils.Logger;

public enum ChatType {
    kUnknown(-1),
    kSingleChat(1),
    kGroupChat(2),
    kMutexGroup(11),
    kDirectBroadcastGroup(21),
    kClassRoomGroup(22),
    kGroupControl(101),
    kGroupApply(1000),
    kNotice(-10001),
    kDependablePushMessage(10001),//必达消息
    ;

    private int value;

    private ChatType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }


    public static ChatType fromValue(int value) {
        // Value 11 is folded into kGroupChat, so fromValue never returns kMutexGroup.
        if (value == ChatType.kMutexGroup.getValue()) {
            return ChatType.kGroupChat;
        }

        for (ChatType chatType : ChatType.values()) {
            if (value == chatType.getValue()) {
                return chatType;
            }
        }

        // 10002 is a second wire value for kDependablePushMessage. Any value still unmatched
        // becomes kUnknown.
        if (value == 10002) {
            return ChatType.kDependablePushMessage;
        }
        return kUnknown;
    }

    /**
     * 判断会话类型是一对一还是群聊
     *
     * @param chatType 会话类型
     * @return true：若是一对一或群聊格式；false：不是一对一或群聊格式
     */
    public static boolean isPersonalOrGroup(ChatType chatType) {
        return chatType == kSingleChat || chatType == kGroupChat;
    }

    /**
     * 每种会话类型对应保存消息的数据库表名
     *
     * @return 每种会话类型对应保存消息的数据库表名
     */
    public String getTableName() {
        switch (this) {
            case kSingleChat:
                return "single_chat_msg";
            case kGroupChat:
                return "group_chat_msg";
            case kGroupControl:
            case kNotice:
            case kDirectBroadcastGroup:
            case kClassRoomGroup:
                return "";
            default:
                break;
        }

        // Reached by types without a case, such as kMutexGroup, kGroupApply,
        // kDependablePushMessage and kUnknown, which all share this table name.
        Logger.warn("unhandled chat type when getTableName: " + this);
        return "invalid_chat_msg";
    }
}
