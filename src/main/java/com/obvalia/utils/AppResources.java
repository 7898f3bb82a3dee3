/*
 * Holds int constants, grouped under the nested Strings class, that code passes to
 * Context.getString to load text. PathManager, for instance, passes permission_storage_take_photo
 * when it cannot set up a storage directory. The class has no behaviour of its own, so its only
 * rule is that each value must match the identifier the loading call expects.
 */
package com.obvalia.utils;

/**
 * Outer holder for identifier groups; Strings is the only group declared.
 */
public final class AppResources {
    /**
     * Every field here is a static final int with a constant initializer, so Java copies each
     * value into the code that reads it at compile time; after a value changes, callers must be
     * recompiled or they keep the old number.
     */
    public static final class Strings {
        /**
         * In this first run each value is one higher than the one before, up to
         * abc_font_family_title_material; gaps follow, so no value should be computed from another
         * by adding an offset.
         */
        public static final int abc_action_bar_home_description = 2131689472;
        public static final int abc_action_bar_up_description = 2131689473;
        public static final int abc_action_menu_overflow_description = 2131689474;
        public static final int abc_action_mode_done = 2131689475;
        public static final int abc_activity_chooser_view_see_all = 2131689476;
        public static final int abc_activitychooserview_choose_application = 2131689477;
        public static final int abc_capital_off = 2131689478;
        public static final int abc_capital_on = 2131689479;
        public static final int abc_font_family_body_1_material = 2131689480;
        public static final int abc_font_family_body_2_material = 2131689481;
        public static final int abc_font_family_button_material = 2131689482;
        public static final int abc_font_family_caption_material = 2131689483;
        public static final int abc_font_family_display_1_material = 2131689484;
        public static final int abc_font_family_display_2_material = 2131689485;
        public static final int abc_font_family_display_3_material = 2131689486;
        public static final int abc_font_family_display_4_material = 2131689487;
        public static final int abc_font_family_headline_material = 2131689488;
        public static final int abc_font_family_menu_material = 2131689489;
        public static final int abc_font_family_subhead_material = 2131689490;
        public static final int abc_font_family_title_material = 2131689491;
        public static final int abc_search_hint = 2131689502;
        public static final int abc_searchview_description_clear = 2131689503;
        public static final int abc_searchview_description_query = 2131689504;
        public static final int abc_searchview_description_search = 2131689505;
        public static final int abc_searchview_description_submit = 2131689506;
        public static final int abc_searchview_description_voice = 2131689507;
        public static final int abc_shareactionprovider_share_with = 2131689508;
        public static final int abc_shareactionprovider_share_with_application = 2131689509;
        public static final int abc_toolbar_collapse_description = 2131689510;
        public static final int age_mon = 2131689516;
        public static final int age_mons = 2131689517;
        public static final int age_year = 2131689518;
        public static final int alert_dlg_default_title = 2131689521;
        public static final int app_name = 2131689527;
        public static final int cancel = 2131689552;
        public static final int confirm = 2131689598;
        public static final int default_personal_sign = 2131689619;
        public static final int delete_data = 2131689625;
        public static final int hours = 2131689709;
        public static final int mins_unit = 2131689748;
        public static final int ok = 2131689882;
        /**
         * The permission_name_ fields form one consecutive run, from permission_name_accounts to
         * permission_name_storage, each one higher than the one before.
         */
        public static final int permission_grant_audio_prompt = 2131689894;
        public static final int permission_grant_confirm = 2131689895;
        public static final int permission_name_accounts = 2131689896;
        public static final int permission_name_calendar = 2131689897;
        public static final int permission_name_camera = 2131689898;
        public static final int permission_name_contacts = 2131689899;
        public static final int permission_name_location = 2131689900;
        public static final int permission_name_microphone = 2131689901;
        public static final int permission_name_phone = 2131689902;
        public static final int permission_name_sensors = 2131689903;
        public static final int permission_name_sms = 2131689904;
        public static final int permission_name_storage = 2131689905;
        /**
         * PathManager reads this when it cannot prepare an external directory and shows the text
         * in a toast.
         */
        public static final int permission_storage_take_photo = 2131689911;
        public static final int search_menu_title = 2131690004;
        public static final int status_bar_notification_info_overflow = 2131690069;
    }
}
