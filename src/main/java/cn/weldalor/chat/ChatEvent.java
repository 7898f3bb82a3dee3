package cn.weldalor.chat;

/**
 * Reordering these constants changes their ordinal() values.
 */
public enum ChatEvent {
    kTotalUnreadMsgCountUpdate,//总消息数量
    kMessageStatusUpdate,//消息状态更新事件，消息发送成功或失败
    kMessageAtMember,//消息中at了某人
    kMessageTranslation,//翻译即时消息
    kSetTop,//置顶
    kReceiveClassRoomChatMessage,//收到课上聊天消息
    kAppointmentMessage //预约消息
}
