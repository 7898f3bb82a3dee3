/*
 * Maps each share target to a web URL built on a base domain chosen at call time from online
 * config. getBaseUrl picks the share or webview domain and otherwise falls back to a fixed host
 * chosen by ServerApi.env; getUrl appends a path per constant. Most paths are format templates
 * with %s or %d specifiers, or end in a bare query key such as id= for a value to be appended. A
 * few go through LinkDecorator.decorate, and the two privacy links are fixed.
 */
package com.alvevel.spelling.thirdpart.share;

import android.text.TextUtils;

import cn.analysis.sdk.core.link.LinkDecorator;

import com.alvevel.spelling.api.ServerApi;
import com.alvevel.spelling.app.AppServices;

public enum ShareUrl {
    kCourseShareUrl,
    kShareLogoUrl,
    kBounesShareLogoUrl,
    kGroupShareBaseUrl,
    kClassShareBaseUrl,
    kTeacherShareBaseUrl,
    kPodcastShareUrl,
    kNoteShareUrl,
    kShareOrderRecordUrl,
    kCheckInShareBaseUrl,
    kShareDirectBroadcasting,
    kShareCourseCategory,
    kShareCourseSpec,
    kShareAlbum,
    kShareProgram,
    kSharePictureBookProduct,
    kSharePictureBookApp,
    kSharePictureBookAppWithCode,
    kSharePictureBook,
    kShareHomework,
    kShareInviteTeacher,
    kShareVip,
    kShareVipBook,
    kShareBoxToWX,
    kSharePerusal,
    kShareVideo,
    kShareVipHelp,
    kPrivateText,
    kPrivateTextV2,
    kShareInPlayer;

    /**
     * Config is read on every call, so a changed domain applies to the next URL built.
     */
    public static String getBaseUrl(boolean isShare) {
        String shareDomain = AppServices.getOnlineConfig().getString("share_domain");
        String webViewDomain = AppServices.getOnlineConfig().getString("webview_domain");

        String domain;
        if (isShare && !TextUtils.isEmpty(shareDomain)) {
            domain = shareDomain;
        } else if (!isShare && !TextUtils.isEmpty(webViewDomain)) {
            domain = "https://" + webViewDomain;
        } else {
            // environment 2 uses the test host
            if (ServerApi.env == 2) {
                domain = "https://test.app-host.example";
            } else {
                domain = "https://www.app-host.example";
            }
        }

        return domain;
    }

    /**
     * getUrl always uses the share domain, never the webview domain.
     */
    static String getDefaultBaseUrl() {
        return getBaseUrl(true);
    }

    public String getUrl() {
        switch (this) {
            case kCourseShareUrl:
                return getDefaultBaseUrl() + "/klian/web/dist/mobile/course/course.html?id=%s&refer=%s";
            case kShareLogoUrl:
                return getDefaultBaseUrl() + "/klian/html/img/picturebook/share_logo.png";
            case kBounesShareLogoUrl:
                return getDefaultBaseUrl() + "/klian/html/img/bounesShare.png";
            case kGroupShareBaseUrl:
                return getDefaultBaseUrl() + "/klian/web/share/share003/share003.html?id=%s&name=%s";
            // School builds and other builds use the same uid and dialogid specifiers but point at
            // different pages.
            case kClassShareBaseUrl: {
                if (AppServices.getAppConfig().isSchoolApp()) {
                    return getDefaultBaseUrl() + "/klian/web/dist/m/school/student.html?uid=%s&dialogid=%s";
                } else {
                    return getDefaultBaseUrl() + "/klian/web/dist/m/picture/share/class-invite.html?uid=%s&dialogid=%s";
                }
            }
            case kShareInPlayer:
                // All four specifiers are %d, so formatting needs integer arguments; a String
                // argument would throw IllegalFormatConversionException.
                return getDefaultBaseUrl() + "/klian/web/dist/picturebook/mobile/song_share.html?audioid=%d&audiotype=%d&albumid=%d&uid=%d";
            case kTeacherShareBaseUrl:
                return getDefaultBaseUrl() + "/klian/web/share/teacher_share.html?id=%s&uid=%s";
            case kCheckInShareBaseUrl:
                return getDefaultBaseUrl() + "/klian/web/share/daka.html?name=%s&days=%s&time=%s&curtime=%s&tname=%s&uid=%s";
            case kPodcastShareUrl:
                // The decorated string still holds its %d specifiers, to be formatted afterwards.
                return LinkDecorator.decorate(getDefaultBaseUrl() + "/klian/web/share/boke/boke.html?id=%d&src=%d&uid=%d");
            case kNoteShareUrl:
                // No format specifiers: the id is appended to the end.
                return getDefaultBaseUrl() + "/klian/web/share/note/note.html?id=";
            case kShareOrderRecordUrl:
                return getDefaultBaseUrl() + "/klian/web/share/record/record.html?uid=%s&oid=%s";
            case kShareDirectBroadcasting:
                return getDefaultBaseUrl() + "/klian/web/dist/mobile/live/live.html?id=%s&uid=%s";
            case kShareCourseSpec:
                return getDefaultBaseUrl() + "/klian/web/share/courselist.html?type=";
            case kShareCourseCategory:
                return getDefaultBaseUrl() + "/klian/web/share/coursetype.html?id=";
            case kShareAlbum:
                return getDefaultBaseUrl() + "/klian/web/share/album.html?id=";
            case kShareProgram:
                return getDefaultBaseUrl() + "/klian/web/share/program.html?id=";
            case kSharePictureBookProduct:
                // This template mixes %s and %d, so the last argument, codetype, must be an
                // integer.
                return LinkDecorator.decorate(getDefaultBaseUrl() + "/picturebook/reading/read-share.html?productid=%s&bookid=%s&official=%s&uid=%s&codetype=%d");
            case kSharePictureBook:
                return LinkDecorator.decorate(getDefaultBaseUrl() + "/klian/web/dist/picturebook/picturebook_share.html?uid=%s&bookid=%s");
            case kSharePictureBookApp:
                return LinkDecorator.decorate(getDefaultBaseUrl() + "/picturebook/reading/invite-share.html?uid=%d");
            case kShareHomework:
                return getDefaultBaseUrl() + "/klian/web/dist/picturebook/homework/homework.html?workid=%s";
            case kShareInviteTeacher:
                return getDefaultBaseUrl() + "/klian/web/dist/picturebook/group/download.html?uid=%d";
            case kShareVip:
                return getDefaultBaseUrl() + "/klian/web/dist/m/reading/vip-share.html?uid=%d";
            case kShareVipBook:
                return getDefaultBaseUrl() + "/picturebook/picture/book-share.html?bookid=%d&uid=%d";
            case kShareBoxToWX:
                return getDefaultBaseUrl() + "/picturebook/picture/share/box.html?uid=%d&ref=%s";
            case kSharePerusal:
                return getDefaultBaseUrl() + "/picturebook/picture/share/classic-course.html?nodeid=%d&uid=%d&level=%d&sequence=%d";
            case kShareVideo:
                return getDefaultBaseUrl() + "/picturebook/picture/cartoon.html?uid=%d&videoid=%d";
            case kShareVipHelp:
                return getDefaultBaseUrl() + "/picturebook/picture/share/help.html?bookid=%d&uid=%d";
            // The privacy pages ignore both the configured domain and the environment.
            case kPrivateText:
                return "http://appdownload.app-host.example/klian/html/help/privacy.html";
            case kPrivateTextV2:
                return "https://www.app-host.example/main/info/policy/privacy";
            // kSharePictureBookAppWithCode has no case and lands here, returning an empty string.
            default:
                return "";
        }
    }
}
