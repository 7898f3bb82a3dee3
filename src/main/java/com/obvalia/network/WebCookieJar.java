/*
 * Bridges OkHttp and the WebView cookie store by host: cookies from responses are written into the
 * imported CookieManager, and each request reads the host's cookie line back and parses it into
 * OkHttp cookies. Errors from the cookie store are logged instead of thrown.
 */
package com.obvalia.network;

import android.text.TextUtils;

import com.tencent.smtt.sdk.CookieManager;
import com.obvalia.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class WebCookieJar implements CookieJar {

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        try {
            CookieManager cm = CookieManager.getInstance();
            String host = url.host();
            cm.setAcceptCookie(true);
            // Each cookie is written in its Set-Cookie text form and keyed by host alone, not by
            // path.
            for (Cookie cookie : cookies) {
                cm.setCookie(host, cookie.toString());
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        String cookieLine = null;
        try {
            CookieManager cm = CookieManager.getInstance();
            cookieLine = cm.getCookie(url.host());
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        if (!TextUtils.isEmpty(cookieLine)) {
            // The store returns name=value pairs joined by semicolons; each piece is parsed
            // against the request URL, and pieces that do not parse are dropped.
            String[] cookieStrings = cookieLine.split(";");
            List<Cookie> cookies = new ArrayList<>(cookieStrings.length);
            for (String cookieString : cookieStrings) {
                Cookie cookie = Cookie.parse(url, cookieString);
                if (cookie != null) {
                    cookies.add(cookie);
                }
            }
            return cookies;
        }
        return Collections.emptyList();
    }
}
