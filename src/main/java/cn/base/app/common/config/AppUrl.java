package cn.base.app.common.config;

/**
 * Addresses of the app's own web pages, opened in the web view. The host is the app's default web
 * domain (the one ShareUrl falls back to).
 */
public enum AppUrl {
    kUserMyLevel("https://www.app-host.example/klian/web/dist/mobile/user/level.html");

    private final String url;

    AppUrl(String url) {
        this.url = url;
    }

    public String url() {
        return url;
    }
}
