/*
 * WebView subclass from the X5 SDK. When QbSdk reports that X5 cannot load, it reaches the system
 * WebSettings by reflection and calls setSafeBrowsingEnabled(false) on API 26 and up. It also
 * records whether destroy() has run, so callers can check isDestroyed().
 */
package cn.cydevex.web;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebSettings;

import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.WebView;
import com.obvalia.utils.Logger;

import java.lang.reflect.Field;

public class PalfishWebView extends WebView  {

    public PalfishWebView(Context context) {
        super(context);
        safetyConfig();
    }

    public PalfishWebView(Context context, AttributeSet attrs){
        super(context,attrs);
        safetyConfig();
    }

    public PalfishWebView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context,attrs,defStyleAttr);
        safetyConfig();
    }


    /**
     * Set once destroy() has run and never reset.
     */
    private boolean destroyed = false;

    public boolean isDestroyed() {
        return destroyed;
    }

    private void safetyConfig(){
        try{
            // With X5 available, nothing is changed and only a log line is written.
            if(!QbSdk.canLoadX5(getContext())) {
                // Reads the private field "e" (the wrapped system WebView in the served X5 build) by reflection; a missing field ends up in the
                // NoSuchFieldException branch.
                Field field_mWebView = WebView.class.getDeclaredField("e");
                field_mWebView.setAccessible(true);
                android.webkit.WebView mWebView = (android.webkit.WebView) field_mWebView.get(this);
                // If the wrapped view is null or the API level is below O, this falls through to
                // the second route instead of returning.
                if (null != mWebView) {
                    WebSettings nativeWebSettings = mWebView.getSettings();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        nativeWebSettings.setSafeBrowsingEnabled(false);
                        Logger.error("safetyConfig : Success");
                        return;
                    }
                }

                // The second route reads private field "b" of the X5 WebSettings as the system
                // WebSettings.
                Field field_mWebViewClassic = com.tencent.smtt.sdk.WebSettings.class.getDeclaredField("b");
                field_mWebViewClassic.setAccessible(true);
                com.tencent.smtt.sdk.WebSettings settings = getSettings();
                if (null != settings) {
                    WebSettings nativeWebSettingsClassic = (WebSettings) field_mWebViewClassic.get(settings);
                    if (null != nativeWebSettingsClassic) {
                        // setSafeBrowsingEnabled exists only from API 26 (O), so older devices
                        // leave both routes without changing anything.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            nativeWebSettingsClassic.setSafeBrowsingEnabled(false);
                            Logger.error("safetyConfig : Success-2");
                            return;
                        }
                    }
                }
            }else {
                Logger.error("Support Tencent X5");
            }
        }catch (NoSuchFieldException e) {
            Logger.error("safetyConfig : NoSuchFieldException");
        } catch (IllegalAccessException e) {
            Logger.error("safetyConfig : IllegalAccessException");
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        destroyed = true;
    }

}
