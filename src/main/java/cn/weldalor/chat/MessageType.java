/*
 * Lists the message kinds with their wire values. fromValue turns a stored or received value into
 * a constant, and getValue gives the value used in JSON and as the listener key in
 * MessageNotifier. Values it does not recognize become kUnknown, which makes ChatMessage2 show the
 * server's fallback text.
 */
package cn.weldalor.chat;

public enum MessageType {
    kUnknown(-1),
    kText(1),
    kPicture(2),
    kVoice(3),
    kShareGroup(4),
    kCheckInMessage(5),             //普通签到
    kShareTeacher(6),
    kShareCheckInGroup(7),          //分享签到班级
    kPalFishLink(8),
    kTransfer(9),
    kSharePodcast(10),
    kRecommendPodcast(11),          //推荐的微课
    kShareCourseOld(12),
    kShareCourse(13),
    kShareNote(14),
    kShareBanner(15),
    kPalFishCard(16),
    kCheckInShare(17),              //签到分享
    kDirectBroadcastingShare(18),
    kShareCourseSpecial(19),
    kShareCourseCategory(20),
    kShareAlbum(21),
    kShareProgram(22),
    kShareOfficialCourse(23),
    kFlashCard(24),
    kShareCourseClass(25),
    kCommonLink(26),
    kCheckInRedPaper(27),

    kVoiceCall(101),
    kTip(102),
    kLiveCastAlert(103),

    kFollowedPodcastMessage(10001),
    kPodcastCommentMessage(10002),
    kNoteCommentMessage(10003),
    kProgramComment(10005),
    kDirectBroadcastingComment(10006),
    kCourseComment(10007),
    kFollowMessage(10008),
    kLikeMessage(10009),
    kFollowedPodcastMessagePictureBook(10010),
    kGeneralComment(10011),

    kBadgeGainMessage(20001),                   //徽章通知
    kCouponGainMessage(20002),                   //赠课通知

    kOfficialCourseLevelUpdate(20003),        //官方课当前已学等级
    kPrepareLessonCommand(21001),               // 备课消息

    kHangUpCallAlertMessage(20004),

    kGroupRemoveMember(1001),
    kGroupInfoChanged(1002),
    kGroupApplyMessage(1003),

    kStartDirectBroadcasting(1101),         //开启直播间
    kStopDirectBroadcasting(1102),          //关闭直播间
    kMemberUpdate(1103),
    kKickedFromRoom(1104),
    kDirectBroadcastRoomInfoUpdate(1105),
    kDirectBroadcastingNewQuestion(1106),
    kDirectBroadcastingAnswerQuestion(1107),
    kDirectBroadcastingCloseQuestion(1108),

    kMultiRoomInfoUpdate(1201),
    kMultiRoomAddStar(1202),

    kReportLog(23001),                            // 上报日志

    kReadingProductShare(1000001),              //绘本列表分享
    kReadingProductNew(1000002),                //新发布绘本
    kReadingProductLike(1000003),               //给绘本点赞
    kReadingInviteFriends(1000004),             //邀请好友
    kReadingTalentShow(1000005),
    kReadingNewProductRemind(1000006),
    kShellRedPager(1000007),                    //贝壳红包
    kShellRedPagerNotice(1000008),              //贝壳红包提示
    kFriendsBeVipNotice(1000009),               //好友成为VIP提示

    kPkTips(1000010),
    kPkChallenge(1000011);

    private int value;

    MessageType(int value) {
        this.value = value;
    }

    /**
     * 10010 is folded into kFollowedPodcastMessage, so fromValue never returns
     * kFollowedPodcastMessagePictureBook. Otherwise it scans every constant in declaration order
     * and returns kUnknown when none has that value, for example 9999.
     */
    public static MessageType fromValue(int value) {
        if (value == kFollowedPodcastMessagePictureBook.getValue()) {
            return kFollowedPodcastMessage;
        }

        for (MessageType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return kUnknown;
    }

    /**
     * This number, not the ordinal, is what is serialized and compared, so changing a constant's
     * value changes how stored messages are read.
     */
    public int getValue() {
        return value;
    }
}
