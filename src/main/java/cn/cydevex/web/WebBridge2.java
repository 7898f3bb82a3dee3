/*
 * Connects JavaScript in a WebView to native features through one exposed object. Page scripts
 * send a JSON message naming a module, a method, a callId and a param object. The call is moved to
 * the main thread, checked against the page's host, and routed to a BridgeHandler stored under the
 * key module.method. Each handler answers through a ResultCallback bound to the callId, which
 * turns the result or a BridgeError into a script that calls a response function on the page. The
 * constructor registers the interface and the utils module, and registerHandlers adds the rest,
 * which share state such as the host, the recorder, audio sessions and stored lifecycle callbacks.
 * Static helpers configure WebSettings, run scripts, parse queries, fill device fields and upload
 * recorded audio.
 */
package cn.cydevex.web;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.image.ImageService;
import cn.cydevex.media.ActivityUtils;
import cn.cydevex.media.StatusBarUtil;
import cn.cydevex.media.VolumeUtils;
import cn.cydevex.media.service.ImageServiceHolder;
import cn.cydevex.res.R;
import cn.cydevex.ui.ViewUtils;
import com.obvalia.account.AccountManager;
import com.obvalia.account.ModifyPhoneRequest;
import com.obvalia.log.LogManager;
import com.obvalia.log.LogManager2;
import com.obvalia.log.LogReporter2;
import com.obvalia.log.ParamMap;
import com.obvalia.network.CollectionHttpTask;
import com.obvalia.network.HttpTask;
import com.obvalia.network.JsonHttpTask;
import com.obvalia.network.NetworkClient;
import com.obvalia.network.NetworkMonitor;
import com.obvalia.route.Router;
import com.obvalia.statistics.ShareUtils;
import com.obvalia.statistics.ShareUtils.SharePlatform;
import com.obvalia.statistics.UmengReporter;
import com.obvalia.utils.AppContext;
import com.obvalia.utils.AppInfoUtils;
import com.obvalia.utils.DeviceUtils;
import com.obvalia.utils.FileUtils;
import com.obvalia.utils.JsonSource;
import com.obvalia.utils.PathManager;
import com.obvalia.utils.RuntimeMode;
import com.obvalia.utils.TimeUtils;
import com.obvalia.utils.device.DeviceInfo;
import com.obvalia.utils.permission.PermissionManager;
import com.obvalia.utils.toast.ToastUtils;

public class WebBridge2 {
    /**
     * Held weakly so the bridge does not keep the WebView alive. Every use reads it again and must
     * handle null once the view is collected.
     */
    private final WeakReference<WebView> webViewRef;
    /**
     * Maps keys of the form module.method to handlers. Registering the same key again replaces the
     * earlier handler, and core.info reports these keys as the method list.
     */
    private final Map<String, BridgeHandler> handlers;
    /**
     * Bound to the main looper. JsBridgeInterface posts each incoming call here, so every handler
     * runs on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private NavigatorHost host;
    /**
     * Set by navigator.enableBack from the page's enable flag; starts as true.
     */
    public boolean backEnabled = true;
    /**
     * Set to true by every social.share call and passed to ShareController.onShareEnabled on the
     * path without a prompt.
     */
    public  boolean shared = false;
    /**
     * These three hold the latest callback registered by navigator.onForeground, onBackground and
     * onBackPressed. Each new registration replaces the previous one, and the handler does not
     * answer it when storing it.
     */
    public ResultCallback onForegroundCallback;
    public ResultCallback onBackgroundCallback;
    public ResultCallback onBackPressedCallback;
    private ShareController shareController;
    /**
     * busParam and busType are copied from the bussparam and busstype values of audio.startRecord.
     * Every later upload of recorded audio sends them.
     */
    public String busParam;
    public String busType;
    /**
     * Observer for the current audio.start playback. It is replaced on each audio.start and set
     * back to null once it has reported a result, after which player events are dropped.
     */
    public AudioPlaybackObserver audioPlayer;
    private PerusalListener perusalListener;
    /**
     * Must be set before any recording handler runs, since startRecord, stopRecord and
     * cancelRecord call it directly.
     */
    public AudioRecorder recorder;
    private AchievementListener achievementListener;
    private BackListener closeHandler;

    /**
     * Comma-separated host list used by the origin check. An entry starting with a dot matches any
     * host ending with it, and other entries need an exact match. A null or empty value falls back
     * to a built-in list.
     */
    public String allowedHosts;
    private CallLogger callLogger;
    private DebugPanel debugPanel;
    private JsonSource deviceInfo;
    /**
     * Stored by audio.registerRecordTimeout. When the recorder reports kRecordSucc, the listener
     * added by startRecord uploads through this callback, and uploadRecordedAudio skips the upload
     * while it is null.
     */
    public ResultCallback recordTimeoutCallback;
    /**
     * Players started by audio.startv2, keyed by URL, so at most one session exists per URL.
     * Entries are removed when playback ends, fails or is stopped.
     */
    public HashMap<String, AudioPlayer> audioSessions = new HashMap<>();
    /**
     * Callbacks from push.listen, keyed by the msgtype value. The handler keeps them unanswered so
     * that a later push can be delivered through them.
     */
    public SparseArray<ResultCallback> pushListeners = new SparseArray<>();
    private Map<String, Timer> timers = new ConcurrentHashMap<>();

    /**
     * Exposes a JsBridgeInterface to page scripts under a fixed object name and registers only the
     * utils handlers; registerHandlers must be called afterwards to add the other modules. The
     * WebView passed in must be non-null, because the interface is attached to it right away.
     */
    public WebBridge2(WebView webView) {
        webViewRef = new WeakReference<>(webView);
        handlers = new HashMap<>();
        webView.addJavascriptInterface(new JsBridgeInterface(WebBridge2.this), "PalfishBridgeAndroid");
        registerUtilHandlers();
    }

    private void registerUtilHandlers() {
        // Answers with barHeight as given by StatusBarUtil for the WebView's context. When the
        // view is gone it reports failure with a null error, which sendErrorCallback turns into an
        // empty error object, and it returns false.
        registerHandler("utils", "getStatusBarHeight", new BridgeHandler() {
            @Override
            public boolean handle(ParamMap param, ResultCallback callback) {
                WebView webView = webViewRef.get();
                boolean call = false;
                if (webView != null) {
                    Context context = webView.getContext();
                    int height = StatusBarUtil.getStatusBarHeight(context);
                    ParamMap paramMap = new ParamMap();
                    paramMap.put("barHeight", height);
                    callback.onSuccess(paramMap);
                    call = true;
                } else {
                    callback.onFailure(null);
                }
                return call;
            }
        });
    }

    // 检测用户是否有微博
    public static boolean isWeiboInstalled(Context context) {
        // A package counts as installed only when the package manager can build a launcher intent
        // for it. An installed package without a launcher entry therefore reports false.
        boolean installed = false;
        Intent mainIntent = context.getPackageManager().getLaunchIntentForPackage("com.sina.weibo");
        if (mainIntent != null) {
            installed = true;
        }
        return installed;
    }

    // 打开微博
    public static boolean openWeibo(Context context) {
        // Starts a fixed launcher component in a new task, since the context need not be an
        // Activity. Any failure to start, such as the component being absent, is swallowed and
        // reported as false.
        boolean ok = false;
        Intent intent = new Intent();
        ComponentName cn = new ComponentName("com.sina.weibo", "com.sina.weibo.SplashActivity");
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(cn);
        try {
            context.startActivity(intent);
            ok = true;
        } catch (Exception e) {
        }
        return ok;
    }

    public static boolean isWeChatInstalled(Context context) {
        // Uses the same launcher-intent test as isWeiboInstalled, applied to another package name.
        return context.getPackageManager().getLaunchIntentForPackage("com.tencent.mm") != null;
    }

    public static boolean openWeChat(Context context) {
        // Checks installation first and then launches a fixed launcher component in a new task. It
        // returns true only when startActivity returned without throwing.
        boolean ok = false;
        if (isWeChatInstalled(context)) {
            Intent intent = new Intent();
            ComponentName cn = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(cn);
            try {
                context.startActivity(intent);
                ok = true;
            } catch (Exception e) {
            }
        }
        return ok;
    }

    public static boolean isFileUrl(String url) {
        return !TextUtils.isEmpty(url) && url.startsWith("file:///");
    }

    public static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
        // Splits on & and then at the first = of each part, URL-decoding both sides as UTF-8; a
        // part without = maps to the value 1. For example, a=1&b&c=x%20y=z yields a to 1, b to 1
        // and c to "x y=z". A repeated key keeps its first position in the LinkedHashMap but takes
        // the last value. An empty query gives one entry with an empty key, and null gives an
        // empty map.
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (query != null) {
            String[] parts = query.split("&");
            String encoding = "UTF-8";
            for (String part : parts) {
                int indexOf = part.indexOf("=");
                if (indexOf >= 0) {
                    params.put(URLDecoder.decode(part.substring(0, indexOf), encoding),
                            URLDecoder.decode(part.substring(indexOf + 1), encoding));
                } else {
                    params.put(URLDecoder.decode(part, encoding), "1");
                }
            }
        }
        return params;
    }

    public static void configureWebSettings(@Nullable WebSettings settings, String cacheDir) {
        // Applies the settings the bridge's pages rely on: JavaScript, DOM storage and databases
        // on, file access allowed and UTF-8 as the default text encoding. The app cache is turned
        // on only when cacheDir is non-null and is then pointed at that directory. Text zoom is
        // pinned at 100 so page text does not follow the system font scale, and wide viewport with
        // overview mode fits pages to the screen width. A null settings object is ignored.
        if (settings == null) {
            return;
        }

        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(cacheDir != null);
        if (cacheDir != null) {
            settings.setAppCachePath(cacheDir);
        }
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setTextZoom(100);
    }

    public static HttpTask postRequest(String path, Collection<NetworkClient.FilePart> files, JSONObject param, HttpTask.TaskCallback cb) {
        // Builds a CollectionHttpTask from the file parts and JSON fields, starts it at once and
        // returns it so the caller can keep a handle. The result arrives only through cb.
        CollectionHttpTask httpTask = new CollectionHttpTask(path, null, files, param, cb);
        httpTask.start();
        return httpTask;
    }

    public static HttpTask uploadAudio(String busParam, String busType, String media, final UploadCallback callback) {
        // Uploads the local file named by the media JSON as the part "data" with type audio/amr.
        // busstype falls back to a fixed default when busType is empty, and bussparam is sent only
        // when non-empty. On success the server data is merged into the original media JSON and
        // handed to onUploadSuccess. On failure the response's error message goes to
        // onUploadFailure, and a null callback means the result is dropped.
        ArrayList<NetworkClient.FilePart> files = new ArrayList<>();
        final MediaInfo originMedia = new MediaInfo().parseJson(media);
        files.add(new NetworkClient.FilePart(new File(originMedia.getPath()), "data", "audio/amr"));
        JSONObject json = new JSONObject();
        try {
            json.put("busstype", TextUtils.isEmpty(busType) ? "palfish_im_audio" : busType);
            if (!TextUtils.isEmpty(busParam)) {
                json.put("bussparam", busParam);
            }
        } catch (JSONException e) {

        }
        return postRequest("/upload/onceaudio", files, json, new HttpTask.TaskCallback() {
            @Override
            public void onTaskFinished(HttpTask task) {
                if (task.response.success) {
                    if (callback != null) {
                        MediaInfo resultMedia = new MediaInfo().mergeJson(media, task.response.data.toString());
                        callback.onUploadSuccess(resultMedia.toJson().toString());
                    }
                } else {
                    if (callback != null) {
                        callback.onUploadFailure(task.response.errorMessage());
                    }

                }
            }
        });
    }

    public static void evaluateScript(final WebView view, final String script) {
        // Runs script in view on the main thread, directly when already on it and otherwise
        // through view.post. From KitKat on it uses evaluateJavascript and falls back to loading a
        // javascript: URL if that throws IllegalStateException; older versions always use the URL
        // form. A destroyed or null view is skipped.
        if (isViewDestroyed(view)) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    view.evaluateJavascript(script, null);
                } catch (IllegalStateException e) {
                    view.loadUrl("javascript:" + script);
                }
            } else {
                view.loadUrl("javascript:" + script);
            }
        } else {
            // The destroyed check is repeated inside the posted task, because the view may be
            // destroyed between posting and running.
            view.post(new Runnable() {
                @Override
                public void run() {
                    if (!isViewDestroyed(view)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            try {
                                view.evaluateJavascript(script, null);
                            } catch (IllegalStateException e) {
                                view.loadUrl("javascript:" + script);
                            }
                        } else {
                            view.loadUrl("javascript:" + script);
                        }
                    }
                }
            });
        }
    }

    private static boolean isViewDestroyed(WebView view) {
        // A null view counts as destroyed. Only views of the subclass checked here can report
        // destruction, so any other WebView is treated as alive.
        if (view == null) {
            return true;
        }

        if (view instanceof PalfishWebView) {
            PalfishWebView palfishWebView = (PalfishWebView) view;
            return palfishWebView.isDestroyed();
        }

        return false;
    }

    /**
     * Cached result of getNetworkType; -1 means it has not been computed yet.
     */
    private static int cachedNetworkType = -1;

    /**
     * Filled lazily by getAppVersion and then reused.
     */
    private static String cachedAppVersion = null;

    public static String getAppVersion() {
        // Reads the version name from the application context on first use and returns the cached
        // value afterwards. If the lookup yields null, it is tried again on the next call.
        if (cachedAppVersion == null) {
            cachedAppVersion = AppInfoUtils.getVersionName(AppContext.getContext());
        }

        return cachedAppVersion;
    }

    public static void fillDeviceInfo(JSONObject json, boolean jsVer) {
        // Resolves the category from RuntimeMode at call time and delegates, so cate always
        // reflects the current mode.
        int category = RuntimeMode.resolveMode();
        fillDeviceInfoWithCategory(json, jsVer, category);
    }

    public static void fillDeviceInfoWithCategory(JSONObject json, boolean jsVer, int category) {
        // Writes the shared header fields into json: app version, a fixed 0 for h_dt, the screen
        // class from getNetworkType, device id, network type and subtype, and user id. It also
        // adds the channel, the current time in milliseconds, the language, the model, the process
        // id, the zone offset in seconds, the current record's name as token, the category and the
        // model category. A JSONException is only printed, so the fields written before it stay in
        // json.
        try {
            json.put("h_av", getAppVersion());
            json.put("h_dt", 0);
            json.put("h_dt_sub", getNetworkType());
            json.put("h_did", RuntimeMode.getHelper().getDeviceId());
            json.put("h_nt", NetworkMonitor.getNetworkType());
            json.put("h_nst", NetworkMonitor.getNetworkSubType());
            json.put("h_m", RuntimeMode.getCurrentRecord().getUserId());
            json.put("h_ch", RuntimeMode.getHelper().getChannel());
            json.put("h_ts", System.currentTimeMillis());
            json.put("h_lc", Locale.getDefault().getLanguage());
            json.put("h_src", DeviceInfo.modelType);
            json.put("h_p", android.os.Process.myPid());
            json.put("zone", TimeUtils.getZoneOffsetSeconds());
            json.put("token", RuntimeMode.getCurrentRecord().getName());
            json.put("cate", category);
            json.put("atype", DeviceInfo.getModelCategory());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static int getNetworkType() {
        // Returns 2 when DeviceUtils reports a large screen and 1 otherwise, and caches the
        // answer. While no application context is available it returns -1 and leaves the cache
        // empty, so a later call tries again.
        int result = -1;
        if (cachedNetworkType != -1) {
            result = cachedNetworkType;
        } else {
            Context context = AppContext.getContext();

            if (context != null) {
                cachedNetworkType = DeviceUtils.isLargeScreen(context) ? 2 : 1;
                result = cachedNetworkType;
            }
        }
        return result;
    }

    public void setAllowedHosts(String hosts) {
        // Replaces the host list for the origin check; it applies to calls handled afterwards.
        allowedHosts = hosts;
    }

    public void registerHandler(String module, String method, BridgeHandler handler) {
        // Stores handler under module.method, for example utils.getStatusBarHeight. A later
        // registration with the same key replaces the earlier one.
        handlers.put(module + "." + method, handler);
    }

    public void setDeviceInfo(JsonSource source) {
        deviceInfo = source;
    }

    public void registerHandlers(int rrecord, int prefusal, PayController p) {
        // Registers all remaining modules in order. rrecord and prefusal are resource ids passed
        // to registerAudioHandlers, where the second supplies the message used when recording
        // permission is missing. Because false is passed, navigator gets its orientation,
        // full-screen and close-button handlers, while log and account run without their optional
        // features.
        registerBaseHandlers();
        registerCoreHandlers(false);
        registerNavigatorHandlers();
        registerAudioHandlers(rrecord, prefusal);
        registerAccountHandlers();
        registerLogHandlers();
        registerAchievementHandler();
        registerBuyHandler(p);
        registerPerusalHandler();
        registerSchemeHandler();
    }

    private void registerBaseHandlers() {
        // Registers the modules that need no outside arguments: share, http, analyze, push, env,
        // weixin and save.
        registerShareHandler();
        registerHttpDefault();
        registerAnalyzeHandler();
        registerPushHandler();
        registerEnvHandlers();
        registerWeixinHandlers();
        registerSaveHandler();
    }

    private void registerPerusalHandler() {
        // perusal.report forwards context, nodeid (default 0) and delaysec (default 1) to
        // perusalListener when one is set. It returns true without answering the callback.
        registerHandler("perusal", "report", new BridgeHandler() {
            @Override
            public boolean handle(ParamMap param, ResultCallback callback) {
                long nodeId = param.getLong("nodeid", 0);
                String context = param.getString("context");
                int delaysec = param.getInt("delaysec", 1);
                if (perusalListener != null) {
                    perusalListener.onReport(context, nodeId, delaysec);
                }
                return true;
            }
        });
    }

    private void registerBuyHandler(final PayController controller) {
        // business.buy returns false when param is missing or empty or no controller was given, so
        // the dispatcher sends a not-supported error. Otherwise it installs a PayListener for this
        // call and starts payment with the paymethod, channel, paytype, amount and paycontext
        // values, in that argument order. A cancel answers success with no data. Completion
        // answers through onFailure with the message, using code 2 for a true result and 1
        // otherwise, or shows a toast when there is no callback.
        registerHandler("business", "buy", new BridgeHandler() {
            @Override
            public boolean handle(ParamMap param, final ResultCallback callback) {
                if (param == null || param.getMap().isEmpty() || controller == null) {
                    return false;
                }

                int businessId = param.getInt("paytype");
                int amount = param.getInt("amount");
                int goodId = param.getInt("paymethod");
                int payment = param.getInt("channel");
                String extra = param.getString("paycontext");
                controller.setPayListener(new PayListener() {
                    @Override
                    public void onComplete(boolean result, String msg) {
                        if (callback != null) {
                            int code = result ? 2 : 1;
                            callback.onFailure(new BridgeError("business", msg, code));
                        } else {
                            ToastUtils.showLong(msg);
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }
                });
                controller.pay2(goodId, payment, businessId, amount, extra);
                return true;
            }
        });
    }

    private void registerWeixinHandlers() {
        // weixin.bind hands the flow to the shared WebBridge instance and maps its outcome.
        // Success answers with no data, cancel answers code 2, and an error answers code 3 with
        // the given message.
        registerHandler("weixin", "bind", new BridgeHandler() {
            @Override
            public boolean handle(ParamMap param, final ResultCallback callback) {
                WebBridge.instance.dispatch(new WebBridge.Callback2() {
                    @Override
                    public void onSuccess() {
                        callback.onSuccess(null);
                    }

                    @Override
                    public void onCancel() {
                        callback.onFailure(new BridgeError("weixin", "auth fail", 2));
                    }

                    @Override
                    public void onError(String msg) {
                        callback.onFailure(new BridgeError("weixin", msg, 3));
                    }
                });
                return true;
            }
        });
        // Answers success right after trying to open the scanner, whether or not the app could be
        // launched. A launch failure only shows a toast.
        registerHandler("weixin", "openScanQRCode", new BridgeHandler() {
            @Override
            public boolean handle(ParamMap param, ResultCallback callback) {
                openWeixinScanner();
                callback.onSuccess(null);
                return true;
            }
        });
    }

    private void openWeixinScanner() {
        // Opens another app's launch intent with a scanner extra. When the package has no launch
        // intent the lookup yields null and putExtra throws, which the catch turns into a toast.
        Context context = webViewRef.get().getContext();
        if (context != null) {
            try {
                PackageManager pm = context.getPackageManager();
                Intent intent = pm.getLaunchIntentForPackage("com.tencent.mm");
                intent.putExtra("LauncherUI.From.Scaner.Shortcut", true);
                context.startActivity(intent);
            } catch (Exception e) {
                if (context != null) {
                    ToastUtils.showLong("无法跳转到微信，请检查是否安装了微信");
                }
            }
        }
    }

    private void registerSaveHandler() {
        // save.saveImage asks for storage permission first and does all the work in the permission
        // result. The image goes to a new file named by the current time in milliseconds under the
        // sdcard directory. http and https URLs are fetched through the image service and saved
        // once loaded, while data:image URLs are decoded inline. Load, decode or write failures
        // answer code -1, and denied permission answers -1 plus a toast. The handler returns false
        // only when the WebView is already gone.
        registerHandler("save", "saveImage", new BridgeHandler() {
            @Override
            public boolean handle(final ParamMap param, final ResultCallback callback) {
                final WebView webView = webViewRef.get();
                if (webView != null) {
                    Context context = webView.getContext();

                    PermissionManager.getInstance().requestStoragePermission(ActivityUtils.getActivity(context), new PermissionManager.PermissionResultCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                File desFile = new File(PathManager.getInstance().getSdcardDir() + System.currentTimeMillis() + ".jpg");

                                final ParamMap paramMap = new ParamMap();
                                final String url = param.getString("url");
                                if (url.startsWith("http") || url.startsWith("https")) {
                                    ImageServiceHolder.getInstance().getImageService().loadImage(url, new ImageService.LoadCallback() {
                                        @Override
                                        public void onLoadComplete(boolean success, Bitmap bmp, String key) {
                                            if (success && bmp != null) {
                                                if (FileUtils.saveBitmap(bmp, desFile)) {
                                                    paramMap.put("path", desFile.getAbsolutePath());
                                                    callback.onSuccess(paramMap);
                                                    // The WebView is read again because the image loads
                                                    // asynchronously and the view may have been
                                                    // collected in the meantime. In that case the media
                                                    // scan and toast are skipped, although the success
                                                    // answer was already sent.
                                                    WebView validWebview = webViewRef.get();
                                                    if (validWebview != null) {
                                                        Context context = validWebview.getContext();
                                                        new MediaScanner(ActivityUtils.getActivity(context), desFile);
                                                        ToastUtils.showLong(context.getString(R.string.save_to, desFile.getAbsolutePath()));
                                                    }
                                                } else {
                                                    BridgeError err = new BridgeError("save", "io错误", -1);
                                                    callback.onFailure(err);
                                                }
                                            } else {
                                                BridgeError err = new BridgeError("save", "io错误", -1);
                                                callback.onFailure(err);
                                            }
                                        }
                                    });
                                } else if (url.startsWith("data:image")) {
                                    if (FileUtils.saveBitmap(decodeBase64Image(url), desFile)) {
                                        paramMap.put("path", desFile.getAbsolutePath());
                                        callback.onSuccess(paramMap);
                                    } else {
                                        BridgeError err = new BridgeError("save", "io错误", -1);
                                        callback.onFailure(err);
                                    }
                                }
                            } else {
                                BridgeError err = new BridgeError("save", "无法申请用户权限", -1);
                                callback.onFailure(err);

                                ToastUtils.showShort(R.string.permission_storage_deny_for_save);
                            }
                        }
                    });
                    return true;
                }
                return false;
            }
        });
    }

    private Bitmap decodeBase64Image(String base64) {
        // Strips a jpeg, png or jpg base64 data prefix, decodes the rest with Base64.DEFAULT and
        // decodes the bytes into a Bitmap, which BitmapFactory returns as null when the bytes are
        // not an image. replaceAll treats the prefix as a regular expression, and it matches
        // literally here because the prefix has no special characters.
        if (base64.startsWith("data:image/jpeg;base64,")) {
            base64 = base64.replaceAll("data:image/jpeg;base64,", "");
        } else if (base64.startsWith("data:image/png;base64,")) {
            base64 = base64.replaceAll("data:image/png;base64,", "");
        } else if (base64.startsWith("data:image/jpg;base64,")) {
            base64 = base64.replaceAll("data:image/jpg;base64,", "");
        }
        byte[] decode = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decode, 0, decode.length);
    }

    private void registerSchemeHandler() {
        // scheme.open tries to view url with any installed app, in a new task. It checks
        // resolveActivityInfo with the given flags before starting, so a URL that no app handles
        // answers code 2 instead of throwing. Without a host Activity it returns false, and the
        // dispatcher sends a not-supported error.
        registerHandler("scheme", "open", new BridgeHandler() {
            @Override
            public boolean handle(ParamMap param, ResultCallback callback) {
                String url = param.getString("url");
                Intent intent = new Intent();
                intent.setData(Uri.parse(url));
                intent.setAction(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                boolean result = false;
                Activity activity = ViewUtils.getActivity(webViewRef.get());
                if (activity == null) {
                    result = false;
                } else {
                    if (intent.resolveActivityInfo(activity.getPackageManager(), 131072) != null) {
                        activity.startActivity(intent);
                        result = true;
                        callback.onSuccess(new ParamMap());
                    } else {
                        callback.onFailure(new BridgeError("scheme", "没有安装APP", 2));
                    }
                }

                return result;
            }
        });
    }

    private void registerLogHandlers() {
        // Passes false, so only log.debug and log.error are registered.
        registerLogHandlersWithBehavior(false);
    }

    private void registerLogHandlersWithBehavior(boolean support) {
        // log.debug and log.error are always registered; log.behavior and log.common are
        // registered only when support is true.
        registerHandler("log", "debug", new BridgeHandler() {
            @Override
            public boolean handle(ParamMap param, ResultCallback callback) {
                LogReporter2.logModuleMessage(param.getString("module"), param.getString("msg"));
                callback.onSuccess(null);
                return true;
            }
        });
        registerHandler("log", "error", new BridgeHandler() {
            @Override
            public boolean handle(ParamMap param, ResultCallback callback) {
                LogReporter2.logModule(param.getString("module"), param.getString("msg"));
                callback.onSuccess(null);
                return true;
            }
        });

        if (support) {
            // Reads name and the nested param object from a JSON copy of the request params and
            // reports them as an event. Any exception is printed, and the call still answers
            // success.
            registerHandler("log", "behavior", new BridgeHandler() {
                @Override
                public boolean handle(ParamMap param, ResultCallback callback) {
                    try {
                        LogReporter2.reportEvent(param.toJsonObject().optString("name"),
                                ParamMap.fromJson(param.toJsonObject().optJSONObject("param")));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    callback.onSuccess(null);
                    return true;
                }
            });

            // Looks up a logger by logType and logs subType with the param value as a string. An
            // unknown logType is skipped silently, and success is answered either way.
            registerHandler("log", "common", new BridgeHandler() {
                @Override
                public boolean handle(ParamMap param, ResultCallback callback) {
                    int logType = param.getInt("logType");
                    int subType = param.getInt("subType");
                    String paramJson = param.toJsonObject().optString("param");
                    LogManager2 manager2 = LogManager.getInstance().getLogger(logType);
                    if (manager2 != null) {
                        manager2.log(subType, paramJson);
                    }
                    callback.onSuccess(null);
                    return true;
                }
            });
        }
    }

    private void registerEnvHandlers() {
        // env.checkAppInstall answers installed as true or false for the two known app names, and
        // false for any other name. It needs a host Activity and returns false without one.
        registerHandler("env", "checkAppInstall", new BridgeHandler() {
            @Override
            public boolean handle(ParamMap param, ResultCallback callback) {
                Activity activity = resolveActivity(host);

                boolean dispatched = false;
                if (activity != null) {
                    ParamMap paramMap = new ParamMap();

                    switch (param.getString("app")) {
                        case "weixin":
                            paramMap.put("installed", isWeChatInstalled(activity));
                            break;
                        case "weibo":
                            paramMap.put("installed", isWeiboInstalled(activity));
                            break;
                        default:
                            paramMap.put("installed", false);
                            break;
                    }

                    callback.onSuccess(paramMap);
                    dispatched = true;
                }

                return dispatched;
            }
        });

        // env.openApp launches one of the two known apps. A launch failure answers code 1 and an
        // unknown name answers code 2. The handler returns false when there is no host Activity.
        registerHandler("env", "openApp", new BridgeHandler() {
            @Override
            public boolean handle(ParamMap param, ResultCallback callback) {
                Activity activity = resolveActivity(host);

                boolean dispatched = false;
                if (activity != null) {
                    switch (param.getString("app")) {
                        case "weixin":
                            if (openWeChat(activity)) {
                                callback.onSuccess(null);
                            } else {
                                callback.onFailure(new BridgeError("env", "open app fail", 1));
                            }
                            break;
                        case "weibo":
                            if (openWeibo(activity)) {
                                callback.onSuccess(null);
                            } else {
                                callback.onFailure(new BridgeError("env", "open app fail", 1));
                            }
                            break;
                        default:
                            callback.onFailure(new BridgeError("env", "unsupport app", 2));
                            break;
                    }

                    dispatched = true;
                }

                return dispatched;
            }
        });
    }

    private void registerAchievementHandler() {
        // achievement.check passes location (default 0) to achievementListener if one is set, and
        // always answers success.
        registerHandler("achievement", "check", new BridgeHandler() {
            @Override
            public boolean handle(ParamMap param, ResultCallback callback) {
                int locate = param.getInt("location", 0);
                if (achievementListener != null) {
                    achievementListener.onLocation(locate);
                }
                callback.onSuccess(null);
                return true;
            }
        });
    }

    private void registerPushHandler() {
        // push.listen keeps the callback under msgtype instead of answering it. A second listen
        // for the same msgtype replaces the first.
        registerHandler("push", "listen", new BridgeHandler() {
            @Override
            public boolean handle(ParamMap param, ResultCallback callback) {
                int pushkey = param.getInt("msgtype");
                pushListeners.put(pushkey, callback);
                return true;
            }
        });
    }

    private void registerAnalyzeHandler() {
        // analyze.event reports event and tag through UmengReporter with the application context,
        // and answers success without waiting for the report.
        registerHandler("analyze", "event", new BridgeHandler() {
            @Override
            public boolean handle(ParamMap param, ResultCallback callback) {
                String event = param.getString("event");
                String tag = param.getString("tag");
                UmengReporter.report(AppContext.getContext(), event, tag);
                callback.onSuccess(null);
                return true;
            }
        });
    }

    private void registerHttpDefault() {
        // The default http handler has no RequestListener, so no visitor is told about requests.
        registerHttpHandler(null);
    }

    private void registerHttpHandler(final RequestListener visitor) {
        // http.post sends the param map to url as a JSON body, or an empty JSON object when param
        // is absent, and notifies visitor first when there is one. Success answers with the
        // response data converted to a ParamMap. Failure answers code 2 with the response's error
        // message and its errorCode under detail.code. The handler returns true at once, and the
        // answer comes when the task finishes.
        registerHandler("http", "post", new BridgeHandler() {
            @Override
            public boolean handle(ParamMap param, final ResultCallback callback) {
                String url = param.getString("url");
                Map<String, Object> map = (Map<String, Object>) param.get("param");

                if (visitor != null) {
                    visitor.onRequest(url);
                }

                new JsonHttpTask(url, null, map == null ? new JSONObject() : ParamMap.mapToJson(map), new HttpTask.TaskCallback() {
                    @Override
                    public void onTaskFinished(HttpTask task) {
                        if (task.response.success) {
                            if (callback != null) {
                                callback.onSuccess(ParamMap.fromJson(task.response.data));
                            }
                        } else {
                            JSONObject extra = new JSONObject();
                            try {
                                extra.put("code", task.response.errorCode);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (callback != null) {
                                callback.onFailure(new BridgeError("http", task.response.errorMessage(), extra, 2));
                            }
                        }
                    }
                }).start();
                return true;
            }
        });
    }

    private void registerAccountHandlers() {
        // Passes false, so updatePhone answers success without the token.
        registerAccountHandlersWithUpdate(false);
    }

    private void registerAccountHandlersWithUpdate(final boolean support) {
        // account.updatePhone submits phone, area, code and pw through the current record, which
        // must be an AccountManager. On success it answers the current record's name under token
        // when support is true, or no data otherwise. A failure answers code 2 with the service
        // message.
        registerHandler("account", "updatePhone", new BridgeHandler() {
            @Override
            public boolean handle(ParamMap param, final ResultCallback callback) {
                String phone = param.getString("phone");
                String zone = param.getString("area");
                String code = param.getString("code");
                String pw = param.getString("pw");

                AccountManager manager = (AccountManager) RuntimeMode.getCurrentRecord();
                manager.getService().modifyPhone(zone, phone, pw, code, new ModifyPhoneRequest.ModifyPhoneCallback() {
                    @Override
                    public void onResult(boolean res, String msg) {
                        if (res) {
                            ParamMap token = new ParamMap();
                            token.put("token", RuntimeMode.getCurrentRecord().getName());
                            callback.onSuccess(support ? token : null);
                        } else {
                            callback.onFailure(new BridgeError("account", msg, 2));
                        }
                    }
                });
                return true;
            }
        });

        // account.userInfo answers the current account's JSON as a ParamMap. A null record answers
        // "no account" and unparseable JSON answers "parse error", both with code -1.
        registerHandler("account", "userInfo", new BridgeHandler() {
            @Override
            public boolean handle(ParamMap param, ResultCallback callback) {
                AccountManager mgr = (AccountManager) RuntimeMode.getCurrentRecord();
                if (mgr != null) {
                    try {
                        callback.onSuccess(ParamMap.fromJson(new JSONObject(mgr.toJson())));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onFailure(new BridgeError("account", "parse error", -1));
                    }
                } else {
                    callback.onFailure(new BridgeError("account", "no account", -1));
                }
                return true;
            }
        });
    }

    private void startAudioSession(final String url, final ResultCallback callback) {
        // Starts a per-URL player for audio.startv2. A running player for the same URL is stopped
        // and replaced first, so replaying a URL restarts it. When the player goes idle after
        // completing, the callback gets success, and after an error it gets code 10; in both cases
        // the URL entry is removed. Going idle without completion or error answers nothing.
        // Playback starts only when a host Activity exists.
        final AudioPlayer player = new AudioPlayer();
        AudioPlayer previous = audioSessions.get(url);
        if (previous != null) {
            previous.stop();
        }
        audioSessions.put(url, player);
        player.setListener(new PlayerStateListener() {
            @Override
            public void onPlayerState(PlayState state) {
                if (state == PlayState.kIdle) {
                    if (player.isCompleted()) {
                        callback.onSuccess(null);
                        audioSessions.remove(url);
                    } else if (player.isError()) {
                        callback.onFailure(new BridgeError("audio", "play audio err", 10));
                        audioSessions.remove(url);
                    }
                }
            }
        });

        Activity activity = resolveActivity(host);

        if (activity != null) {
            player.play(activity, url);
        }
    }

    private void uploadRecordedAudio(final ResultCallback callback) {
        // Uploads the recorder's current file with busParam and busType. The duration is rounded
        // up to whole seconds for both the media JSON and the answer, so 3.2 seconds becomes 4. On
        // success the local file is deleted and url plus duration are answered, while a failure
        // answers code 6 with the upload's reason. A null callback skips the upload entirely.
        if (callback != null) {
            final String path = recorder.getFilePath();
            final double duration = recorder.getDuration();
            String media = new MediaInfo(path, (int) Math.ceil(duration)).toJson().toString();
            uploadAudio(busParam, busType, media, new UploadCallback() {
                @Override
                public void onUploadSuccess(String json) {
                    java.io.File file = new java.io.File(path);
                    file.delete();
                    MediaInfo mediaInfo = new MediaInfo().parseJson(json);
                    ParamMap params = new ParamMap();
                    params.put("url", mediaInfo.getUrl());
                    params.put("duration", (int) Math.ceil(duration));
                    callback.onSuccess(params);
                }

                @Override
                public void onUploadFailure(String text) {
                    callback.onFailure(new BridgeError("audio", text, 6));
                }
            });
        }
    }

    private void registerAudioHandlers(final int ridRequestRecordAudioPermission, final int psRecordAudioFailed) {

        // Registers the recording, permission and playback handlers. psRecordAudioFailed is a
        // string resource id that supplies the message for every permission failure, and all of
        // those failures use code 5.
        registerHandler("audio", "registerRecordTimeout", new BridgeHandler() {
            @Override
            public boolean handle(ParamMap param, ResultCallback callback) {
                // Keeps the callback used to upload recordings reported by the listener added in
                // startRecord; it is not answered when stored.
                recordTimeoutCallback = callback;
                return true;
            }
        });

        registerHandler("audio", "startRecord", new BridgeHandler() {
            @Override
            public boolean handle(ParamMap param, final ResultCallback callback) {
                // Saves busstype and bussparam for the upload, then checks recording permission.
                // Without permission and with a host Activity, it asks for permission and fails
                // with code 5 at once, so the page has to call again after the user grants it.
                // With no host Activity, the permission step is skipped.
                busType = param.getString("busstype");
                busParam = param.getString("bussparam");
                if (!PermissionManager.getInstance().hasRecordAudioPermission(AppContext.getContext())) {
                    Activity activity = resolveActivity(host);
                    if (activity != null) {
                        PermissionManager.getInstance().requestRecordAudioPermission(activity, null);
                        callback.onFailure(new BridgeError("audio", activity.getString(psRecordAudioFailed), 5));
                        return true;
                    }
                }
                // A non-null ApiResult is answered as a failure with its message and code.
                // Otherwise a listener is added that uploads through recordTimeoutCallback on
                // kRecordSucc, and success is answered.
                ApiResult result = recorder.getRecording();
                if (result != null) {
                    callback.onFailure(new BridgeError("audio", result.getMessage(), result.getCode()));
                } else {
                    recorder.addListener(new RecordStateListener() {
                        @Override
                        public void onRecordState(RecordState state) {
                            if (state == RecordState.kRecordSucc) {
                                uploadRecordedAudio(recordTimeoutCallback);
                            }
                        }
                    });
                    callback.onSuccess(new ParamMap());
                }
                return true;
            }
        });
        registerHandler("audio", "stopRecord", new BridgeHandler() {
            @Override
            public boolean handle(ParamMap param, final ResultCallback callback) {
                // The listener is added before stopRecord, so a success reported during the stop
                // call is not missed; the upload result then answers this call. A non-null
                // ApiResult from stopRecord answers failure instead.
                recorder.addListener(new RecordStateListener() {
                    @Override
                    public void onRecordState(RecordState state) {
                        if (state == RecordState.kRecordSucc) {
                            uploadRecordedAudio(callback);
                        }
                    }
                });
                ApiResult result = recorder.stopRecord();
                if (result != null) {
                    callback.onFailure(new BridgeError("audio", result.getMessage(), result.getCode()));
                }
                return true;
            }
        });
        registerHandler("audio", "cancelRecord", new BridgeHandler() {
            @Override
            public boolean handle(ParamMap param, ResultCallback callback) {
                // Cancels any recording and answers success unconditionally.
                recorder.cancelRecord();
                callback.onSuccess(null);
                return true;
            }
        });
        registerHandler("audio", "checkPermission", new BridgeHandler() {
            @Override
            public boolean handle(final ParamMap param, final ResultCallback callback) {
                // Answers success when recording permission is held. Otherwise, with prompt true
                // it asks the user and answers according to the choice, and with prompt false it
                // fails at once. The handler returns false without a host Activity.
                boolean dispatched = false;
                final Activity activity = resolveActivity(host);
                if (activity != null) {
                    boolean prompt = param.getBoolean("prompt");
                    if (PermissionManager.getInstance().hasRecordAudioPermission(activity)) {
                        callback.onSuccess(null);
                    } else {
                        if (prompt) {
                            PermissionManager.getInstance().requestRecordAudioPermission(activity, new PermissionManager.PermissionResultCallback() {
                                @Override
                                public void onResult(boolean result) {
                                    if (result) {
                                        callback.onSuccess(null);
                                    } else {
                                        callback.onFailure(new BridgeError("audio", activity.getString(psRecordAudioFailed), 5));
                                    }
                                }
                            });
                        } else {
                            callback.onFailure(new BridgeError("audio", activity.getString(psRecordAudioFailed), 5));
                        }
                    }

                    dispatched = true;
                }

                return dispatched;
            }
        });
        registerHandler("audio", "start", new BridgeHandler() {
            @Override
            public boolean handle(ParamMap param, ResultCallback callback) {
                // audio.start plays url on the shared VoicePlayer. A fresh AudioPlaybackObserver
                // becomes audioPlayer, and the listener registered for the URL forwards to
                // whatever audioPlayer holds when an event arrives, so only the latest start can
                // answer. loop defaults to false. Without a host Activity the handler returns
                // false and leaves the observer in place.
                boolean result = false;

                String url = param.getString("url", "");

                audioPlayer = new AudioPlaybackObserver(callback);
                VoicePlayer.getInstance().registerListener(url, new PlayerStateListener() {
                    @Override
                    public void onPlayerState(PlayState state) {
                        if (audioPlayer != null) {
                            audioPlayer.onPlayerState(state);
                        }
                    }
                });

                Activity activity = resolveActivity(host);

                if (activity != null) {
                    VoicePlayer.getInstance().play(activity, url);
                    boolean loop = param.getBoolean("loop", false);
                    VoicePlayer.getInstance().setLooping(loop);
                    result = true;
                }

                return result;
            }
        });
        registerHandler("audio", "stop", new BridgeHandler() {
            @Override
            public boolean handle(ParamMap param, ResultCallback callback) {
                // Stops the shared VoicePlayer; this call itself gets no answer.
                VoicePlayer.getInstance().stop();
                return true;
            }
        });

        registerHandler("audio", "startv2", new BridgeHandler() {
            @Override
            public boolean handle(ParamMap param, ResultCallback callback) {
                // Gives each URL its own AudioPlayer in audioSessions, unlike audio.start, which
                // uses the single shared VoicePlayer.
                String url = param.getString("url", "");
                startAudioSession(url, callback);
                return true;
            }
        });
        registerHandler("audio", "stopv2", new BridgeHandler() {
            @Override
            public boolean handle(ParamMap param, ResultCallback callback) {
                // Stops and forgets the session for url. An unknown URL is ignored, and no answer
                // is sent.
                String url = param.getString("url", "");
                AudioPlayer player = audioSessions.get(url);
                if (player != null) {
                    player.stop();
                    audioSessions.remove(url);
                }
                return true;
            }
        });
        registerHandler("audio", "stopAll", new BridgeHandler() {
            @Override
            public boolean handle(ParamMap param, ResultCallback callback) {
                stopAllAudio();
                return true;
            }
        });
        registerHandler("audio", "appMuted", new BridgeHandler() {
            @Override
            public boolean handle(ParamMap param, ResultCallback callback) {
                // Reads the music volume for the host Activity. muted is 1 when the volume is zero
                // or below and 2 otherwise, and realVolume carries the raw value; for example, a
                // volume of 7 answers muted 2 and realVolume 7.
                ParamMap paramMap = new ParamMap();
                int muted = VolumeUtils.getMusicVolume(resolveActivity(host));
                paramMap.put("muted", muted <= 0 ? 1 : 2);
                paramMap.put("realVolume", muted);
                callback.onSuccess(paramMap);
                return true;
            }
        });
    }

    public void stopAllAudio() {
        // Stops the shared player and every session, then empties audioSessions so that later
        // stopv2 calls find nothing.
        VoicePlayer.getInstance().stop();
        for (AudioPlayer player : audioSessions.values()) {
            player.stop();
        }
        audioSessions.clear();
    }

    public void pauseAllAudio() {
        // Pauses the shared player and each session but keeps the sessions, so resumeAllAudio can
        // continue them.
        VoicePlayer.getInstance().pause();
        for (AudioPlayer player : audioSessions.values()) {
            player.pause();
        }
    }

    public void resumeAllAudio() {
        // Resumes the same set of players that pauseAllAudio paused.
        VoicePlayer.getInstance().resume();
        for (AudioPlayer player : audioSessions.values()) {
            player.resume();
        }
    }

    public void setShareController(ShareController controller) {
        shareController = controller;
    }

    private void registerShareHandler() {
        // social.share sets shared on every call. With prompt true it shares through
        // shareController to the platform taken from channel, which defaults to kAll, and answers
        // the chosen platform's id on success or code 1 on failure; onShareSelected is ignored.
        // With prompt false it only passes shared, which is true by then, to onShareEnabled and
        // answers success. shareController must be set before the page calls this.
        registerHandler("social", "share", new BridgeHandler() {
            @Override
            public boolean handle(ParamMap param, final ResultCallback callback) {
                shared = true;
                boolean withUI = param.getBoolean("prompt");
                if (withUI) {
                    ShareCallback shareCallback = new ShareCallback() {
                        @Override
                        public void onShareSelected(SharePlatform platform) {
                        }

                        @Override
                        public void onShareResult(boolean result, SharePlatform platform) {
                            if (result) {
                                ParamMap map = new ParamMap();
                                map.put("channel", platform.getPlatformId());
                                callback.onSuccess(map);
                            } else {
                                BridgeError err = new BridgeError("social", "share failure", 1);
                                callback.onFailure(err);
                            }
                        }
                    };
                    int to = param.getInt("channel", ShareUtils.SharePlatform.kAll.getPlatformId());
                    SharePlatform platform = SharePlatform.fromId(to);
                    shareController.share(param, shareCallback, platform);
                } else {
                    shareController.onShareEnabled(shared);
                    callback.onSuccess(null);
                }
                return true;
            }
        });
    }

    public void setNavigatorHost(NavigatorHost host) {
        this.host = host;
    }

    @Nullable
    private Activity resolveActivity(NavigatorHost host) {
        // Accepts a host that is itself an Activity or a View attached to one. Any other host, or
        // null, gives null, and the handlers that need an Activity then return false.
        if (host == null) {
            return null;
        }

        Activity activity = null;
        if (host instanceof Activity) {
            activity = (Activity) host;
        } else if (host instanceof View) {
            View view = (View) host;
            activity = ViewUtils.getActivity(view);
        }

        return activity;
    }

    public void registerNavigatorHandlers() {
        // Passes false, so orientation, full-screen and close-button control are registered as
        // well.
        registerNavigatorControls(false);
    }

    public void registerNavigatorControls(boolean supportCloseButton) {
        registerHandler("navigator", "open", new BridgeHandler() {
            @Override
            public boolean handle(ParamMap param, final ResultCallback callback) {
                boolean dispatched = false;

                Activity activity = resolveActivity(host);

                if (activity != null) {
                    String url = param.getString("url");
                    String fallback = param.getString("fallback");

                    ParamMap extras = new ParamMap();
                    extras.put("callback", callback);
                    dispatched = Router.getInstance().open(activity, url, extras);

                    if (!dispatched && fallback != null) {
                        if (fallback.startsWith("http:") || fallback.startsWith("https:")) {
                            try {
                                fallback = "/web?url=" + URLEncoder.encode(fallback, "utf-8");
                            } catch (UnsupportedEncodingException e) {
                                throw new RuntimeException(e);
                            }
                        }
                        dispatched = Router.getInstance().open(activity, fallback);
                    }
                }

                return dispatched;
            }
        });
        registerHandler("navigator", "close", new BridgeHandler() {
            @Override
            public boolean handle(ParamMap param, final ResultCallback callback) {
                // Success is answered before closing, since finishing the Activity may take the
                // page with it. closeHandler takes priority; without it the host Activity is
                // finished, or false is returned when there is none.
                callback.onSuccess(null);
                if (closeHandler == null) {
                    Activity activity = resolveActivity(host);
                    if (activity == null) {
                        return false;
                    } else {
                        activity.finish();
                    }
                } else {
                    closeHandler.onClose();
                }
                return true;
            }
        });
        registerHandler("navigator", "enableBack", new BridgeHandler() {
            @Override
            public boolean handle(ParamMap param, ResultCallback callback) {
                // Sets backEnabled from the enable flag; the call is not answered.
                backEnabled = param.getBoolean("enable");
                return true;
            }
        });
        // This handler and the next two store the callback in a public field without answering it,
        // and a later registration replaces the earlier one.
        registerHandler("navigator", "onBackground", new BridgeHandler() {
            @Override
            public boolean handle(ParamMap param, ResultCallback callback) {
                onBackgroundCallback = callback;
                return true;
            }
        });
        registerHandler("navigator", "onForeground", new BridgeHandler() {
            @Override
            public boolean handle(ParamMap param, ResultCallback callback) {
                onForegroundCallback = callback;
                return true;
            }
        });
        registerHandler("navigator", "onBackPressed", new BridgeHandler() {
            @Override
            public boolean handle(ParamMap param, ResultCallback callback) {
                onBackPressedCallback = callback;
                return true;
            }
        });
        registerHandler("navigator", "back", new BridgeHandler() {
            @Override
            public boolean handle(ParamMap param, ResultCallback callback) {
                // Delegates to closeHandler.onBack when it is set, and otherwise to host.goBack2,
                // so host must be set in that case. No answer is sent.
                if (closeHandler == null) {
                    host.goBack2();
                } else {
                    closeHandler.onBack();
                }
                return true;
            }
        });
        registerHandler("navigator", "screenOn", new BridgeHandler() {
            @Override
            public boolean handle(ParamMap param, ResultCallback callback) {
                // A screen_on value of 1 adds FLAG_KEEP_SCREEN_ON to the window, and any other
                // value clears it. The handler returns false when the Activity is destroyed or
                // cannot be found.
                Activity activity = ViewUtils.getActivity(webViewRef.get());
                boolean result = false;
                if (!ActivityUtils.isActivityDestroyed(activity)) {
                    boolean screenOn = param.getInt("screen_on") == 1;
                    if (screenOn) {
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                    result = true;
                }
                return result;
            }
        });

        // These three handlers call host and are registered only when supportCloseButton is false.
        if (!supportCloseButton) {
            // 横竖屏
            registerHandler("navigator", "orientationSetting", new BridgeHandler() {
                @Override
                public boolean handle(ParamMap param, ResultCallback callback) {
                    // set_orientation defaults to 0 and reaches the host as a decimal string, so 2
                    // becomes "2".
                    int type = param.getInt("set_orientation", 0);
                    host.setOrientation(String.valueOf(type));
                    callback.onSuccess(new ParamMap());
                    return true;
                }
            });

            // 全屏模式
            registerHandler("navigator", "setFullScreen", new BridgeHandler() {
                @Override
                public boolean handle(ParamMap param, ResultCallback callback) {
                    int status = param.getInt("set_fullscreen");
                    host.setFullScreen(status);
                    callback.onSuccess(new ParamMap());
                    return true;
                }
            });
            // 关闭按钮 可见性状态
            registerHandler("navigator", "setCloseButtonStatus", new BridgeHandler() {
                @Override
                public boolean handle(ParamMap param, ResultCallback callback) {
                    // set_close_status defaults to 1 when it is absent.
                    int status = param.getInt("set_close_status", 1);
                    host.setCloseButtonVisibility(status);
                    callback.onSuccess(new ParamMap());
                    return true;
                }
            });
        }
    }

    private void registerCoreHandlers(boolean supportInfo) {
        // core.info answers the header fields from fillDeviceInfo plus methods, which lists the
        // handler keys registered at the time of the call in HashMap order.
        registerHandler("core", "info", new BridgeHandler() {
            @Override
            public boolean handle(ParamMap param, final ResultCallback callback) {
                JSONObject param1 = new JSONObject();
                fillDeviceInfo(param1, supportInfo);
                try {
                    param1.put("methods", Arrays.asList(handlers.keySet().toArray()));
                } catch (JSONException e) {
                    throw new RuntimeException();
                }
                callback.onSuccess(ParamMap.fromJson(param1));

                return true;
            }
        });

        // core.showDebugPanel creates the panel on first use from the WebView's context and keeps
        // it, then shows or hides it according to show. It returns false when the WebView is gone
        // before the panel exists.
        registerHandler("core", "showDebugPanel", new BridgeHandler() {
            @Override
            public boolean handle(ParamMap param, final ResultCallback callback) {
                boolean dispatched = false;

                boolean visible = (boolean) param.get("show");

                if (debugPanel == null) {
                    WebView view = webViewRef.get();
                    if (view == null) {
                        return false;
                    }

                    Context context = view.getContext();

                    debugPanel = DebugPanel.show(context);
                }

                debugPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
                callback.onSuccess(null);

                dispatched = true;

                return dispatched;
            }
        });

        // core.log always writes msg to Logcat under the tag WebBridge, but answers success only
        // when the debug panel exists. Otherwise it returns false, and the page gets a
        // not-supported error.
        registerHandler("core", "log", new BridgeHandler() {
            @Override
            public boolean handle(ParamMap param, final ResultCallback callback) {
                boolean dispatched = false;

                String msg = (String) param.get("msg");
                Log.d("WebBridge", msg);

                if (debugPanel != null) {
                    debugPanel.appendLog(msg);
                    callback.onSuccess(null);
                    dispatched = true;
                }

                return dispatched;
            }
        });

        // core.device answers the JSON from the source set by setDeviceInfo, or code -1 when none
        // was set.
        registerHandler("core", "device", new BridgeHandler() {
            @Override
            public boolean handle(ParamMap param, final ResultCallback callback) {
                ParamMap out = new ParamMap();
                if (deviceInfo != null) {
                    out.put("device", deviceInfo.toJson());
                    callback.onSuccess(out);
                } else {
                    callback.onFailure(new BridgeError("core", "native not support", -1));
                }
                return true;
            }
        });
    }

    /**
     * Implementations answer through callback and return true when they took the call. Returning
     * false makes the dispatcher send a not-supported error for the key.
     */
    public interface BridgeHandler {
        boolean handle(ParamMap param, ResultCallback callback);
    }

    /**
     * Recorder driven by the audio handlers. getRecording and stopRecord report problems by
     * returning a non-null ApiResult.
     */
    public interface AudioRecorder {
        void setAutoStop(boolean autoStop);

        void addListener(RecordStateListener listener);

        double getDuration();

        ApiResult getRecording();

        void cancelRecord();

        void startRecord(int maxLen);

        ApiResult stopRecord();

        String getFilePath();
    }

    public interface CallLogger {
        void onCall(String typ, String method, ParamMap param);
    }

    /**
     * Error answered to the page as domain, code, msg and detail. The three-argument form uses an
     * empty detail object.
     */
    public static class BridgeError {
        private final String domain;
        private final int code;
        private final String msg;
        private JSONObject detail;

        public BridgeError(String domain, String msg, int code) {
            this(domain, msg, new JSONObject(), code);
        }

        public BridgeError(String domain, String msg, JSONObject detail, int code) {
            this.domain = domain;
            this.msg = msg;
            this.code = code;
            this.detail = detail;
        }

        /**
         * Used by ResponseCallback.respondError for unknown or refused calls, with domain core and
         * code 1.
         */
        static BridgeError createNotSupported() {
            return new BridgeError("core", "not support", 1);
        }

        JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("domain", domain);
                o.put("code", code);
                o.put("msg", msg);
                o.put("detail", detail);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            return o;
        }
    }

    /**
     * ResponseCallback implements this by sending a script to the page for the call's ID; a null
     * error is sent as an empty object.
     */
    public interface ResultCallback {
        void onSuccess(ParamMap data);

        void onFailure(@Nullable BridgeError error);
    }

    public interface AchievementListener {
        void onLocation(int location);
    }

    public interface PerusalListener {
        void onReport(String context, long nodeid, int delaysec);
    }

    public interface BooleanCallback {
        void onResult(boolean result);
    }

    public interface SwitchListener {
        void onSwitch(boolean enabled);
    }

    public interface UploadCallback {
        void onUploadSuccess(String source);

        void onUploadFailure(String reason);
    }

    public interface PayListener {
        void onComplete(boolean res, String msg);

        void onCancel();
    }

    public interface PayController {
        void pay2(int amount, int buyNodeId, int dstId, int channel, String extra);

        void setPayListener(PayListener listener);
    }

    public interface BackListener {
        void onClose();

        void onBack();
    }

    /**
     * Binds one call ID to the bridge so that a handler's answer reaches the matching page
     * request. Both success and failure go out through evaluateScript.
     */
    private static class ResponseCallback implements ResultCallback {
        private final WebBridge2 wd;
        private final String callId;

        ResponseCallback(WebBridge2 wd, String id) {
            this.wd = wd;
            this.callId = id;
        }

        @Override
        public void onFailure(@Nullable BridgeError error) {
            wd.sendErrorCallback(callId, error);
        }

        @Override
        public void onSuccess(ParamMap data) {
            wd.sendCallback(callId, data);
        }

        public void respondError(String msg) {
            // Builds the core not-support error with msg under detail.detail and sends it; the
            // null check covers errors built with a null detail. Any failure along the way is only
            // logged through LogReporter2.
            try {
                BridgeError err = BridgeError.createNotSupported();
                if (err.detail == null) {
                    err.detail = new JSONObject();
                }
                err.detail.put("detail", msg);
                onFailure(err);
            } catch (Throwable e) {
                LogReporter2.logModule("unsupport_error", "msg : " +
                        msg +
                        ", detail : " +
                        e.getLocalizedMessage());
            }
        }
    }

    /**
     * Object exposed to page scripts. It holds the bridge strongly, while the bridge reaches the
     * WebView only weakly.
     */
    private static class JsBridgeInterface {
        private final WebBridge2 wd;

        JsBridgeInterface(WebBridge2 wd) {
            this.wd = wd;
        }

        @JavascriptInterface
        public void call(final String data) {
            // All work is posted to the main handler, and the origin check runs there against the
            // page URL at that moment. A parsed request is passed to callLogger when one is set,
            // then routed by module.method; an unknown key or a handler returning false answers a
            // not-supported error. Malformed JSON, or a missing callId, module, method or param
            // object, is only printed, so the page gets no answer.
            wd.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isAllowedOrigin()) {
                        try {
                            BridgeRequest request = BridgeRequest.parse(new JSONObject(data));

                            ResponseCallback callback = new ResponseCallback(wd, request.callId);
                            String key = request.module + "." + request.method;
                            BridgeHandler handler = wd.handlers.get(key);

                            if (wd.callLogger != null) {
                                wd.callLogger.onCall(request.module, request.method, request.param);
                            }

                            if (handler == null) {
                                String msg = "handler not found for key : " + key;
                                callback.respondError(msg);
                            } else {
                                boolean call = handler.handle(request.param, callback);
                                if (!call) {
                                    String msg = "handler not supported for key : " + key;
                                    callback.respondError(msg);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

        private boolean isAllowedOrigin() {
            WebView webView = wd.webViewRef.get();
            if (webView == null) {
                return false;
            }

            String origin = webView.getUrl();
            if (origin == null) {
                return false;
            }

            if (origin.startsWith("file:///")) {
                return true;
            } else {
                Uri uri = Uri.parse(origin);
                if (uri != null && uri.getHost() != null) {
                    return TextUtils.isEmpty(wd.allowedHosts)
                            ? matchesHost(uri.getHost(), ".bridge-host.example,bridge-host.example")
                            : matchesHost(uri.getHost(), wd.allowedHosts);
                } else {
                    return false;
                }
            }
        }

        private boolean matchesHost(String host, String allowedHosts) {
            // Checks host against each comma-separated entry, where a leading dot means a suffix
            // match. So .site.test admits m.site.test but not site.test, which needs its own exact
            // entry. Entries are not trimmed, so spaces around commas prevent a match.
            if (TextUtils.isEmpty(host)) {
                return false;
            }

            String[] tokens = allowedHosts.split(",");

            for (String allowedHost : tokens) {
                if (allowedHost.startsWith(".")) {
                    if (host.endsWith(allowedHost)) {
                        return true;
                    }
                } else {
                    if (host.equals(allowedHost)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Parsed form of one page call. parse throws JSONException when callId, module, method or
     * param is missing or has the wrong type.
     */
    private static class BridgeRequest {
        private String callId;
        private String module;
        private String method;
        private ParamMap param;

        public static BridgeRequest parse(JSONObject json) throws JSONException {
            BridgeRequest request = new BridgeRequest();
            request.callId = json.getString("callId");
            request.module = json.getString("module");
            request.method = json.getString("method");
            request.param = ParamMap.fromJson(json.getJSONObject("param"));
            return request;
        }
    }

    private void sendCallback(String callId, ParamMap data) {
        // Sends an object with callId and data to the page's response function, leaving data out
        // when it is null. The script first checks that the page object and its response function
        // exist, so a page without them ignores the answer, as in
        // window.X&&window.X.response&&window.X.response({"callId":"7","data":{}}).
        ParamMap map = new ParamMap();
        map.put("callId", callId);
        if (data != null) {
            map.put("data", data);
        }

        final String js = String.format("window.%s&&window.%s.response&&window.%s.response(%s)",
                "PalfishBridgeWeb", "PalfishBridgeWeb", "PalfishBridgeWeb", map.toJsonObject().toString());

        WebView webView = webViewRef.get();
        if (webView != null) {
            evaluateScript(webView, js);
        }
    }

    private void sendErrorCallback(String callId, @Nullable BridgeError error) {
        // Delivers the answer the same way as sendCallback, but with an error field, which is an
        // empty object when error is null.
        ParamMap map = new ParamMap();
        map.put("callId", callId);
        map.put("error", error == null ? new JSONObject() : error.toJson());

        final String js = String.format("window.%s&&window.%s.response&&window.%s.response(%s)",
                "PalfishBridgeWeb", "PalfishBridgeWeb", "PalfishBridgeWeb", map.toJsonObject().toString());

        WebView webView = webViewRef.get();
        if (webView != null) {
            evaluateScript(webView, js);
        }
    }

    public interface ShareController {
        void share(ParamMap param, ShareCallback callback, SharePlatform platform);

        void onShareEnabled(boolean visible);
    }

    public interface ShareCallback {
        void onShareSelected(SharePlatform platform);

        void onShareResult(boolean result, SharePlatform platform);
    }

    /**
     * States reported through RecordStateListener; the handlers here act only on kRecordSucc.
     */
    public enum RecordState {
        kIdle,
        kRecording,
        kRecordSucc
    }

    public interface RecordStateListener {
        void onRecordState(RecordState state);
    }

    /**
     * Turns states of the shared VoicePlayer into one answer for an audio.start call. Going idle
     * after kPlaying answers success, or code 10 if the player reports an error, while going idle
     * before playing answers only on error. Clearing audioPlayer afterwards stops the URL listener
     * from forwarding further states.
     */
    private class AudioPlaybackObserver {
        public boolean playing;
        public ResultCallback callback;

        AudioPlaybackObserver(ResultCallback callback) {
            this.callback = callback;
        }

        public void onPlayerState(PlayState state) {
            if (state == PlayState.kIdle) {
                if (playing && callback != null) {
                    if (!VoicePlayer.getInstance().hasError()) {
                        callback.onSuccess(null);
                        audioPlayer = null;
                    } else {
                        callback.onFailure(new BridgeError("audio", "play audio err", 10));
                        audioPlayer = null;
                    }
                } else if (VoicePlayer.getInstance().hasError()) {
                    callback.onFailure(new BridgeError("audio", "play audio err", 10));
                    audioPlayer = null;
                }
            } else if (state == PlayState.kPlaying) {
                playing = true;
            }
        }
    }

    public interface PlayerStateListener {
        void onPlayerState(PlayState state);
    }

    /**
     * Implemented by the Activity or View that hosts the page; resolveActivity uses it to find an
     * Activity.
     */
    public interface NavigatorHost {
        void setOrientation(String orientationFromJs);

        void goBack2();

        void setCloseButtonVisibility(int keep_close_visible);

        void setFullScreen(int status);
    }

    /**
     * Receives the url of each http.post call before the request starts, when one is given to
     * registerHttpHandler.
     */
    public interface RequestListener {
        void onRequest(String api);
    }
}
