/*
 * Holds the id, description, download link and MD5 of the hotfix currently being handled, in
 * static fields shared by the whole process. HotfixManager fills them from the server config, then
 * reads them back while downloading and verifying. An id of -1 means no hotfix is known.
 */
package com.alvevel.spelling.hotfix;

/**
 * 服务器返回的热更新信息
 */
public class HotfixInfo {

    private static long hotfixId = -1L;
    private static String detail;
    private static String link;
    private static String md5;

    public static long getHotfixId() {
        return hotfixId;
    }

    public static void setHotfixId(long hotfixId) {
        HotfixInfo.hotfixId = hotfixId;
    }

    public static void setDetail(String detail) {
        HotfixInfo.detail = detail;
    }

    public static String getLink() {
        return link;
    }

    public static void setLink(String link) {
        HotfixInfo.link = link;
    }

    public static String getMd5() {
        return md5;
    }

    public static void setMd5(String md5) {
        HotfixInfo.md5 = md5;
    }

}
