/*
 * Serializable description of one web page launch, carried in the activity intent. setUrl stores
 * the URL and immediately runs parseUrl, which reads the flags already set on this object and the
 * WebViewManager config, derives fullscreen, immersive, back icon, orientation, background colour,
 * landscape compatibility and route from the query string, and may append an in-app flag
 * parameter. Flags that parseUrl reads must therefore be set before setUrl, and the getters report
 * the parsed result.
 */
package cn.cydevex.webview;

import android.graphics.Color;
import android.net.Uri;

import cn.cydevex.web.DataHolder;
import cn.cydevex.web.WebBridge2;
import com.obvalia.route.Router;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.Map;

public class WebViewParam implements Serializable {

    // 是否允许横屏适配
    private boolean landscapeCompat = false;

    // 是否拼接应用内标识查询参数
    private boolean appendInAppFlag = false;

    // 是否全屏显示
    private boolean fullScreen = false;

    // 是否为沉浸式
    private boolean immersive = true;

    // 外部设置是否支持横屏适配
    private boolean orientationCompatible = false;

    // 是否默认显示关闭按钮
    private boolean disableBackIcon = false;

    // 主动设置是否横屏界面
    private boolean landscape = false;

    // 标题
    private String title = "";

    // 副标题
    private String subTitle = "";

    // 地址
    private String url = "";

    // 请求码
    private int requestCode = 0x3E9;

    // 背景色
    private int bgColor = Color.WHITE;

    private Serializable extra;

    private String routeName;

    private WebViewFragment.RightButtonParam callback;

    private ArrayList<DataHolder> queryParams;

    /**
     * Because it appends to url, running it twice on the same URL adds the flag twice; setUrl
     * always starts again from the URL it is given.
     */
    public void parseUrl() {
        // This value lasts only for URLs without a query: when the URL contains "?",
        // landscapeCompat is reassigned further down.
        if (url.contains("punch/detail")) {
            landscapeCompat = WebViewManager.getInstance().getConfig().punchDetail;
        }

        if (url.contains("?")) {
            try {
                // Everything after the first "?" is parsed; if parseQuery throws
                // UnsupportedEncodingException, fields already set in this block keep their new
                // values and the rest keep theirs.
                Map<String, String> params = WebBridge2.parseQuery(url.substring(url.indexOf('?') + 1));

                // The route is taken only when "route" is the sole query key, the host equals the
                // fixed portal host and the Router can handle it; otherwise routeName stays null.
                if (params.size() == 1 && params.containsKey("route")) {
                    Uri uri = Uri.parse(url);

                    String route = params.get("route");
                    if ("m.portal.example".equals(uri.getHost())
                            && Router.getInstance().canHandle(route)) {
                        routeName = route;
                    }
                }

                if (params.containsKey("palfish_fullscreen")) {
                    // Only the exact value "1" after trimming turns these flags on; any other
                    // value turns them off. The back-icon and immersive keys are read only when
                    // the fullscreen key is present.
                    fullScreen = params.get("palfish_fullscreen").trim().equals("1");

                    if (params.containsKey("disable_back_icon")) {
                        disableBackIcon = params.get("disable_back_icon").trim().equals("1");
                    }

                    // 全屏时由参数决定是否沉浸式，未指定则不沉浸
                    if (fullScreen && params.containsKey("palfish_immersive")) {
                        immersive = params.get("palfish_immersive").trim().equals("1");
                    } else if(fullScreen) {
                        // Example: a fullscreen value of "1" with no immersive key reaches here
                        // and turns immersive off; a fullscreen value other than "1" skips both
                        // branches and immersive stays true by default.
                        immersive = false;
                    }
                }

                if (params.containsKey("palfish_orientation")) {
                    // Only "h" selects landscape; any other value sets landscape to false.
                    landscape = params.get("palfish_orientation").trim().equals("h");
                }

                if (params.containsKey("bg_color")) {
                    // Color.parseColor throws on a bad or empty value; the current colour is kept then.
                    try {
                        bgColor = Color.parseColor(params.get("bg_color"));
                    } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                }


                // Both branches need orientationCompatible and the config's punchDetail to be
                // true; the key, when present, adds one more condition on its trimmed value.
                if (params.containsKey("orientation_compatitable")) {
                    landscapeCompat = !params.get("orientation_compatitable").trim().equals("true")
                            && orientationCompatible && WebViewManager.getInstance().getConfig().punchDetail;
                } else {
                    landscapeCompat = orientationCompatible && WebViewManager.getInstance().getConfig().punchDetail;
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // File URLs never get the flag. Example: a URL without a query gets "?" plus the flag
        // pair, and one with "?a=1" gets it after "&".
        if (appendInAppFlag
                && !WebBridge2.isFileUrl(url)) {

            if (url.contains("?")) {
                url += "&inpalfish=1";
            } else {
                url += "?inpalfish=1";
            }
        }

    }

    public String getRouteName() {
        return routeName;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public String buildQueryString() {
        String query;
        // Example: entries (a,1) and (b,2) give "a=1&b=2", since every entry but the last ends
        // with "&". Keys and values are appended unencoded; a null list gives "".
        if (null == queryParams) {
            query = "";
        } else {
            StringBuilder builder = new StringBuilder("");
            for (int i = 0; i < queryParams.size() - 1; i++) {
                DataHolder jsQueryParam = queryParams.get(i);
                builder.append(jsQueryParam.getKey())
                        .append("=")
                        .append(jsQueryParam.getValue())
                        .append("&");
            }
            DataHolder jsQueryParam = queryParams.get(queryParams.size() - 1);
            builder.append(jsQueryParam.getKey())
                    .append("=")
                    .append(jsQueryParam.getValue());
            query = builder.toString();
        }
        return query;
    }


    public boolean isLandscapeCompat() {
        return landscapeCompat;
    }

    public boolean isImmersive() {
        return immersive;
    }

    public void setAppendInAppFlag(boolean appendInAppFlag) {
        this.appendInAppFlag = appendInAppFlag;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }


    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public void setOrientationCompatible(boolean orientationCompatible) {
        this.orientationCompatible = orientationCompatible;
    }

    public boolean isDisableBackIcon() {
        return disableBackIcon;
    }

    public boolean isLandscape() {
        return landscape;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        // A null URL is stored as "" so parseUrl can call contains on it; WebViewActivity later
        // finishes on an empty URL.
        this.url = url == null ? "" : url;
        parseUrl();
    }



    public WebViewFragment.RightButtonParam getCallback() {
        return callback;
    }

    public void setCallback(WebViewFragment.RightButtonParam callback) {
        this.callback = callback;
    }

    public int getBgColor() {
        return bgColor;
    }

    public Serializable getExtra() {
        return extra;
    }

    public void setExtra(Serializable extra) {
        this.extra = extra;
    }

    @Retention(RetentionPolicy.SOURCE)
    @Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
    public @interface SourceType {
    }
}
