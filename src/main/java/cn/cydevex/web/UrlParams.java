/*
 * Extracts one query parameter's value from a URL string with a regular expression.
 */
package cn.cydevex.web;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlParams {
    /**
     * 通过name来获取url参数
     */
    public static String getQueryParam(String url, String name) {
        // Appending & lets the last parameter match too, since the pattern requires a trailing &.
        url += "&";
        String valueStr = null;

        // ?或&+name+=+值+& 如果是以#号开头的参数，会有一个#号的干扰，所以用#{0,1}匹配掉
        String regStr = "(\\?|&){1}#{0,1}" + name + "=[a-zA-Z0-9._%-]*(&{1})";
        Pattern pattern = Pattern.compile(regStr);
        Matcher matcher = pattern.matcher(url);
        if (matcher.find()) {
            System.out.println(matcher.group(0));
            // For "a?x=1&id=42" and name "id", the match is "&id=42&"; splitting on = gives "42&",
            // and removing & leaves "42". No match, or a value with other characters, returns
            // null.
            valueStr = matcher.group(0).split("=")[1].replace("&", "");
        }
        return valueStr;
    }
}
