/*
 * Maps URLs to handlers. open sends URLs with one fixed scheme prefix straight to a registered
 * handler. Any other URL goes through redirect rules until it stops changing, is matched against
 * route patterns in the order they were added, and reaches the first matching handler with the
 * caller's params merged with those captured from the path and query. URLs opened through a
 * handler with an activity class are kept in a bounded history that can be searched by class name.
 * One shared instance holds all this state.
 */
package com.obvalia.route;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.obvalia.log.ParamMap;
import com.obvalia.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 提供url路由功能,使用redirect机制,和定义重定向规则
public class Router {
    private static Router instance = new Router();
    /**
     * The first pattern that matches wins, so a specific pattern must be added before a general
     * one that would also match.
     */
    private ArrayList<RoutePattern> routes = new ArrayList<>();
    /**
     * Matched the same way as routes; their targets are RouteRedirect objects.
     */
    private ArrayList<RoutePattern> redirects = new ArrayList<>();

    //最近访问的路由地址集合
    private List<Pair<String, String>> history = new ArrayList<>();
    /**
     * Keyed by scheme prefix; open looks up only one fixed prefix.
     */
    private Map<String, RouteHandler> handlers = new HashMap<>();

    public static Router getInstance() {
        return instance;
    }

    public boolean open(Activity currentActivity, String url) {
        return open(currentActivity, url, null);
    }

    public boolean canHandle(String url) {
        return canHandle(url, true);
    }

    /**
     * Only the route list decides; scheme handlers are not consulted, so a URL that open would
     * pass to one can still give false here.
     */
    public boolean canHandle(String url, boolean isResolveRedirect) {
        if (isResolveRedirect) {
            url = resolveRedirect(url);
        }

        return null != matchRoute(routes, url);
    }

    /**
     * Returns false for null, for an unmatched URL or when the handler throws; otherwise returns
     * the handler's own result.
     */
    public boolean open(Activity currentActivity, String url, ParamMap params) {
        if (url == null) {
            return false;
        }

        //处理离线包的请求
        if (url.startsWith("palfishoffline://")) {
            // The handler gets only the full URL under the key url; no redirects or route patterns
            // are applied.
            RouteHandler handler = handlers.get("palfishoffline://");
            if (handler != null) {
                ParamMap paramMap = new ParamMap();
                paramMap.put("url", url);
                return handler.handle(currentActivity, paramMap);
            }
            return false;
        }

        // Redirects are resolved before matching, but the history entry and the ParamMap name
        // below keep the URL as passed in.
        final String finalUrl = resolveRedirect(url);
        final RouteMatch match = matchRoute(routes, finalUrl);
        if (match == null) {
            return false;
        }

        Map<String, Object> totalParams = new HashMap<>();

        if (params != null) {
            totalParams.putAll(params.getMap());
        }
        // Captured params go in after the caller's, so on a shared key the route's value wins.
        if (match.params != null) {
            totalParams.putAll(match.params);
        }

        try {
            // Route targets come only from addRoute, which stores RouteHandler objects.
            RouteHandler handler = (RouteHandler) match.target;
            //如果设置了路由设定的类,则存储到history
            if (handler.activityClass != null) {
                addHistory(new Pair<>(handler.activityClass.getName(), url));
            }
            ParamMap handlerParamMap = new ParamMap(totalParams);
            handlerParamMap.setName(url);
            return handler.handle(currentActivity, handlerParamMap);
        } catch (Exception e) {
            Logger.error("handle route exception:" + finalUrl);
        }
        return false;
    }

    /**
     * Ignores null pairs and pairs with an empty class name or URL.
     */
    public void addHistory(Pair<String, String> pair) {
        if (null != pair && !TextUtils.isEmpty(pair.first) && !TextUtils.isEmpty(pair.second)) {
            this.history.add(pair);
            trimHistory();
        }
    }

    //删除最旧的40条记录
    private void trimHistory() {
        // Trims once the list reaches 100 entries, dropping the oldest 40 to leave 60; the 100th
        // add keeps entries 41 to 100.
        if (this.history.size() >= 100) {
            this.history.subList(0, 40).clear();
        }
    }

    /**
     * Searches from the newest end and removes only the most recent equal pair.
     */
    public void removeHistory(Pair<String, String> pair) {
        if (null == pair || this.history.isEmpty()) {
            return;
        }

        for (int i = history.size() - 1; i >= 0; --i) {
            if (pair.equals(this.history.get(i))) {
                this.history.remove(i);
                return;
            }
        }
    }

    /**
     * Returns the URL of the newest entry for that class name, or an empty string when none
     * matches.
     */
    public String findHistoryUrl(String key) {
        if (this.history.isEmpty() || TextUtils.isEmpty(key)) {
            return "";
        }

        for (int i = history.size() - 1; i >= 0; --i) {
            Pair<String, String> pair = this.history.get(i);
            if (pair.first.equals(key)) {
                return pair.second;
            }
        }

        return "";
    }

    /**
     * Registering the same scheme again replaces the earlier handler.
     */
    public void registerScheme(String scheme, RouteHandler handler) {
        handlers.put(scheme, handler);
    }

    public void addRoute(String urlPattern, RouteHandler handler) {
        routes.add(new RoutePattern(urlPattern, handler));
    }

    /**
     * Parses the URL once and returns the first pattern match in list order, or null for a null
     * URL or an empty list.
     */
    private RouteMatch matchRoute(List<RoutePattern> patternList, String url) {
        if (null == patternList || 0 == patternList.size() || null == url) {
            return null;
        }

        Uri uri = Uri.parse(url);
        RouteMatch match = null;
        for (int i = 0, size = patternList.size(); i < size; i++) {
            RoutePattern pattern = patternList.get(i);
            match = pattern.match(uri);
            if (match != null) {
                break;
            }
        }

        return match;
    }

    /**
     * Applies redirect rules recursively until no rule matches or a rule returns null or the same
     * URL.
     */
    private String resolveRedirect(String url) {
        RouteMatch redirectMatch = matchRoute(redirects, url);
        if (redirectMatch != null) {
            RouteRedirect redirectHandler = (RouteRedirect) redirectMatch.target;
            ParamMap params = new ParamMap(redirectMatch.params);
            String targetUrl = redirectHandler.redirect(url, params);

            if (targetUrl != null && !targetUrl.equals(url)) {
                url = targetUrl;
                url = resolveRedirect(url);
            }
        }
        return url;
    }

    /**
     * activityClass is optional; when it is null, open records no history.
     */
    public static abstract class RouteHandler {
        public Class<? extends Activity> activityClass;

        public RouteHandler(Class<? extends Activity> activityClass) {
            this.activityClass = activityClass;
        }

        public RouteHandler() {
        }

        public abstract boolean handle(Activity currentActivity, ParamMap paramMap);
    }

    /**
     * Result of one pattern match: the pattern text, the captured params and the pattern's target.
     */
    private static class RouteMatch {
        private String url;
        private Map<String, Object> params;
        private Object target;
    }

    private static class RoutePattern {
        private String url;
        private String scheme;
        private String host;
        private List<String> pathSegments;
        private Object target;

        public RoutePattern(String url, Object target) {
            this.url = url;
            this.target = target;

            // 0. scheme
            // 1. host
            // 2. path component
            // 3. queries

            String clipped = url;
            int index = clipped.indexOf("://");
            if (index >= 0) {
                scheme = clipped.substring(0, index);
                clipped = clipped.substring(index + 3);
            } else {
                scheme = "";
            }

            // String.split drops trailing empty strings, so a trailing slash adds no segment.
            String[] segs = clipped.split("/");
            host = segs[0];

            pathSegments = new ArrayList<>();
            for (int i = 1, size = segs.length; i < size; i++) {
                pathSegments.add(segs[i]);
            }
        }

        public RouteMatch match(Uri uri) {
            String scheme = uri.getScheme();
            if (this.scheme.length() > 0 && !this.scheme.equals(scheme)) {
                return null;
            }

            String host = uri.getHost();
            if (this.host.length() > 0 && !this.host.equals(host)) {
                return null;
            }

            List<String> pathSegments = uri.getPathSegments();
            int size1 = this.pathSegments.size();
            int size2 = pathSegments == null ? 0 : pathSegments.size();
            if (size1 != size2) {
                return null;
            }

            RouteMatch match = new RouteMatch();
            match.url = this.url;
            match.params = new HashMap<>();
            match.target = target;

            for (int i = 0, index = 0; i < size1; i++) {
                String segment1 = this.pathSegments.get(i);
                String segment2 = pathSegments.get(index);
                if (segment1.startsWith(":")) {
                    String key = segment1.substring(1);
                    match.params.put(key, segment2);
                } else if (!segment1.equals(segment2)) {
                    match = null;
                    break;
                }
                index++;
            }

            if (match == null) {
                return null;
            }

            // Query values stay percent-encoded, as getEncodedQuery returns them. Each item splits
            // on =, keeping only the text up to a second =, and a later key replaces an earlier
            // item or a path capture of the same name.
            String query = uri.getEncodedQuery();
            if (query == null) {
                query = "";
            }

            String[] queryItems = query.split("&");
            size1 = queryItems == null ? 0 : queryItems.length;
            for (int i = 0; i < size1; i++) {
                String queryItem = queryItems[i];
                String[] parts = queryItem.split("=");
                String key = parts[0];
                String value = "";
                if (parts.length > 1) {
                    value = parts[1];
                }
                match.params.put(key, value);
            }

            return match;
        }
    }

    /**
     * Gets the URL and the params captured by the redirect pattern; returning null or the same URL
     * ends redirect resolution.
     */
    public interface RouteRedirect {
        String redirect(String url, ParamMap props);
    }
}
