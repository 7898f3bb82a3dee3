/*
 * Groups fixed int constants by kind in nested classes, so callers refer to them by name rather
 * than by number. As compile-time constants they are copied into the code that uses them, so a
 * changed value takes effect only where that code is recompiled. The file keeps no state and has
 * no logic.
 */
package cn.weldalor.resources;

public final class ResourceIds {

    /**
     * String constants used for chat, share and notice texts; every value in this class is
     * distinct, so two names never share one entry.
     */
    public static final class StringIds {
        public static final int group_notification = 2131689696;
        public static final int album_share_title = 2131689519;
        public static final int program_share_title = 2131689958;
        public static final int podcast_comment_name = 2131689928;
        public static final int product_share_title = 2131689957;
        public static final int moments_message_title = 2131689751;
        public static final int moments_message_default_content = 2131689750;
        public static final int chet_message_share_teacher = 2131689575;
        public static final int chet_message_podcast_share = 2131689574;
        public static final int chet_message_palfish_link = 2131689573;
        public static final int chet_message_note_share = 2131689572;
        public static final int chet_message_direct_broadcasting_share = 2131689571;
        public static final int chet_message_course_share = 2131689570;
        public static final int activity_transfer_title = 2131689514;
        public static final int invite_msg_title = 2131689726;
        public static final int class_course_title = 2131689578;
        public static final int official_course_title = 2131689881;
        public static final int chat_message_voice_prompt = 2131689567;
        public static final int chat_message_talent_show = 2131689566;
        public static final int chat_message_shell_red_pager_notice = 2131689565;
        public static final int chat_message_shell_red_pager = 2131689564;
        public static final int chat_message_prepare_finish_prompt = 2131689563;
        public static final int chat_message_picture_prompt = 2131689562;
        public static final int chat_message_check_in_red_paper = 2131689561;
        public static final int chat_message_check_in_prompt = 2131689560;
        public static final int im_group_invite = 2131689712;

    }

    /**
     * Two podcast message constants; their values lie in a different number range from StringIds,
     * so the two groups don't collide.
     */
    public static final class PodcastIds {

        public static final int podcast_comment_message = 2131231374;
        public static final int podcast_create_messge = 2131231375;
    }
}
