/*
 * A web view subclass that sets up a JavaScript bridge, page and chrome clients, a download
 * handler and long-press image saving, and passes page events to a WebViewListener and navigation
 * requests to a NavigatorHost. Every constructor runs setupWebView through initView, and
 * setupWebView creates the WebBridge2 that most methods later use, so bridge is set from
 * construction on. Attaching to a window registers for app-wide memory and activity-lifecycle
 * callbacks, and detaching unregisters them; those callbacks drive the bridge's foreground and
 * background callbacks. A file chooser request keeps its ValueCallback in a field until
 * onFilesChosen, onUploadResult or a refusal path answers it with a result or null. A host calls
 * pauseWebView and resumeWebView around its own lifecycle, and destroyWebView at the end.
 */
package cn.cydevex.webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.cydevex.image.ImageService;
import cn.cydevex.media.ActivityUtils;
import cn.cydevex.media.AndroidUtils;
import cn.cydevex.media.service.ImageServiceHolder;
import cn.cydevex.res.AppResources;
import cn.cydevex.ui.ViewUtils;
import cn.cydevex.ui.widget.SelectSheet;
import cn.cydevex.ui.widget.XCEditSheet;
import cn.cydevex.web.MediaScanner;
import cn.cydevex.web.PalfishWebView;
import cn.cydevex.web.UrlParams;
import cn.cydevex.web.WebBridge2;
import cn.cydevex.web.WebViewTimer;

import com.tencent.smtt.export.external.DexLoader;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.obvalia.log.LogReporter2;
import com.obvalia.log.ParamMap;
import com.obvalia.statistics.ShareUtils;
import com.obvalia.utils.AppContext;
import com.obvalia.utils.FileUtils;
import com.obvalia.utils.JsonSource;
import com.obvalia.utils.PathManager;
import com.obvalia.utils.permission.PermissionManager;
import com.obvalia.utils.toast.ToastUtils;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseWebView extends PalfishWebView implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2, View.OnLongClickListener, WebBridge2.NavigatorHost {
    /**
     * Optional helper supplied through setWebViewHelper. Every use in this class checks it for
     * null, and canHandleBack returns false while it is unset.
     */
    private WebViewBridge webHelper;//js处理对象
    /**
     * Receives the orientation, full-screen and close-button requests that the NavigatorHost
     * methods below forward; while it is null those requests are dropped.
     */
    private WebBridge2.NavigatorHost navigationCallback;
    private WebBridge2.RequestListener interceptor;
    private WebChromeClient chromeClient;
    /**
     * Pending multi-file answer from onShowFileChooser. Each delivery sets it back to null, so the
     * WebView gets at most one answer per request.
     */
    private ValueCallback<Uri[]> filePathsCallback;
    /**
     * Pending single-file answer from the older openFileChooser path, answered and cleared by
     * onUploadResult.
     */
    private ValueCallback<Uri> filePathCallback;
    private WebBridge2 bridge;
    private WebViewListener listener;
    /**
     * Set when onTrimMemory reports UI_HIDDEN and cleared on every activity resume, whichever
     * activity it is. While set, onActivityPaused sends no background notice, and
     * onActivityResumed reports type 0 instead of 1.
     */
    private boolean memoryTrimmed;
    /**
     * Kept so getUpLoadDeviceInfoImp can return it. setupWebView hands it to the bridge while it
     * is still null, because constructors run before any setter can.
     */
    private JsonSource deviceInfoImp;
    /**
     * Cached target path for a camera capture. takePhoto clears it, so each capture gets a new
     * name built from the current time.
     */
    private String photoPath;

    /**
     * Each constructor calls initView after super, so the view is fully configured before any
     * public setter can run.
     */
    public BaseWebView(Context context) {
        super(context);
        initView();
    }

    public BaseWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BaseWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * Stores the source for later reads and passes it to the bridge at once, replacing the null
     * value that setupWebView gave during construction.
     */
    public void setUpLoadDeviceInfoImp(JsonSource importModule) {
        this.deviceInfoImp = importModule;
        if (null != bridge) {
            bridge.setDeviceInfo(importModule);
        }
    }

    public JsonSource getUpLoadDeviceInfoImp() {
        return this.deviceInfoImp;
    }

    /**
     * Finds the hosting activity from this view's context and builds the whole WebView setup; that
     * activity is captured by the JavaScript interface object created there.
     */
    private void initView() {
        setupWebView(ViewUtils.getActivity(this));
    }

    /**
     * Registration follows window attachment, so the view listens only while it is attached, and
     * each attach is paired with the unregister in onDetachedFromWindow.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerCallbacks();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterCallbacks();
    }

    private void registerCallbacks() {
        //监听内存紧张信号
        AppContext.getContext().registerComponentCallbacks(this);
        //监听Activity生命周期
        if (AppContext.getContext() instanceof Application) {
            ((Application) AppContext.getContext()).registerActivityLifecycleCallbacks(this);
        } else {
            // Reached when the shared context is not an Application. Only the memory callbacks are
            // registered then, so the page's foreground and background callbacks can fire only
            // from onTrimMemory.
            LogReporter2.logModule("webview", "depend on application context");
        }
    }

    /**
     * Mirrors registerCallbacks. It is public, so a host may call it before detachment as well as
     * through onDetachedFromWindow.
     */
    public void unregisterCallbacks() {
        AppContext.getContext().getApplicationContext().unregisterComponentCallbacks(this);
        if (AppContext.getContext() instanceof Application) {
            ((Application) AppContext.getContext()).unregisterActivityLifecycleCallbacks(this);
        } else {
            LogReporter2.logModule("webview", "depend on application context2");
        }
    }


    /**
     * 配置WebView
     *
     * @param activity
     */
    private void setupWebView(Activity activity) {
        //初始化Web组件
        bridge = new WebBridge2(this);
        WebSettings webSettings = getSettings();
        // The cache path is the shared cache dir with "webcache/" appended directly, with no
        // separator added; e.g. a cache dir of /data/app/cache/ gives /data/app/cache/webcache/.
        String cachePath = PathManager.getInstance().getCacheDir() + "webcache/";
        File file = new File(cachePath);
        // The directory is created before configureWebSettings receives the path.
        if (!file.exists()) {
            file.mkdirs();
        }
        WebBridge2.configureWebSettings(webSettings, cachePath);
        // Must run before setWebChromeClient below, which installs the chromeClient field that
        // this call fills.
        initChromeClient();
        // setMediaPlaybackRequiresUserGesture(false) lets pages start audio or video without a
        // tap; the version guard skips it below API 17.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //混合内容只允许图片、音视频，禁止脚本
            webSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        //长按
        setOnLongClickListener(this);
        //网页载入完毕处理类
        setWebChromeClient(chromeClient);
        //网页跳转处理类
        setWebViewClient(new PageWebViewClient());
        //添加下载处理类
        setDownloadListener(new FileDownloadListener());
        //添加js接口
        addJavascriptInterface(new JsBridge(activity, this), "palfish");
        //处理h5传递的消息
        bridge.setNavigatorHost(this);
        //设置设备信息
        bridge.setDeviceInfo(deviceInfoImp);
    }

    /**
     * 超时监听
     *
     * @param listener
     */
    public void setAudioRecorder(WebBridge2.AudioRecorder listener) {
        // A null listener is ignored and any earlier recorder stays in place. A non-null one
        // replaces bridge.recorder and starts recording at once with 3 * 60 * 1000 = 180000 ms,
        // i.e. three minutes, then has auto-stop switched on after the start call.
        if (listener != null) {
            bridge.recorder = listener;
            bridge.recorder.startRecord(3 * 60 * 1000);
            bridge.recorder.setAutoStop(true);
        }
    }

    /**
     * 设置打印模式
     *
     * @param enabledDebug
     */
    public void setEnableDebug(boolean enabledDebug) {
        // Called statically on WebView rather than on this instance, so the setting is not tied to
        // this view alone.
        WebView.setWebContentsDebuggingEnabled(enabledDebug);
    }


    /**
     * 注册js回调
     *
     * @param methodName： 方法名
     * @param params：     参数
     * @param handler      回调
     */
    public void registerHandler(String methodName, String params, WebBridge2.BridgeHandler handler) {
        // Handlers are kept by the bridge; resetCallbacks, run on each page start, does not touch
        // handlers registered here.
        bridge.registerHandler(methodName, params, handler);
    }

    /**
     * 免费评测点击试听请求录音权限
     *
     * @param controller 去设置权限铺了提示
     */
    public void registerBuyHandler(WebBridge2.PayController controller) {
        // A null controller is ignored. Otherwise the bridge gets two string resource ids, an
        // audio-permission prompt and a permission-required text, together with the controller.
        if (controller != null) {
            bridge.registerHandlers(AppResources.string.permission_grant_audio_prompt,
                    AppResources.string.permission_require, controller);
        }
    }

    //统计打点
    @Deprecated
    private void logEvent(ParamMap params) {
        logEventInternal(params, false);
    }

    @Deprecated
    private void logErrorEvent(ParamMap params) {
        logEventInternal(params, true);
    }

    @Deprecated
    private void logEventInternal(ParamMap params, boolean error) {
        if (null != params) {
            // Records only when the manager config has debugEnabled. Error events then go to
            // Logcat at error level under this class's simple name, and other events go to the
            // module log reporter; with debug off nothing is recorded.
            if (WebViewManager.getInstance().getConfig().debugEnabled) {
                String tag = getClass().getSimpleName();
                if (error) {
                    Log.e(tag, params.toString());
                } else {
                    LogReporter2.logModuleMessage(tag, params.toString());
                }
            }
        }
    }

    /**
     * 设置请求拦截器
     *
     * @param interceptor
     */
    public void setWebInterceptor(WebBridge2.RequestListener interceptor) {
        this.interceptor = interceptor;
    }

    /**
     * 初始创WebChromeClient
     */
    private void initChromeClient() {
        // The anonymous client reads listener at call time, so a listener set after construction
        // still gets progress and title updates.
        chromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (listener != null) {
                    listener.onProgress(newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (listener != null) {
                    listener.onTitle(title);
                }
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> valueCallback, String s, String s1) {
                // Older single-file chooser path. If the activity is gone, the method returns
                // without storing or answering the callback.
                Activity activity = ViewUtils.getActivity(BaseWebView.this);
                if (!ActivityUtils.isActivityDestroyed(activity)) {
                    //webview选择文件回调
                    filePathCallback = valueCallback;
                    //选择文件
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    if (TextUtils.isEmpty(s)) {
                        intent.setType("*/*");
                    } else {
                        intent.setType(s);
                    }
                    //兼容5.0以下
                    activity.startActivityForResult(Intent.createChooser(intent,
                            BaseWebView.this.getContext().getString(AppResources.string.file_chooser)),
                            10000);
                }
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returns true when this class takes the request and will answer through
                // filePathsCallback, and false when the activity is destroyed, in which case the
                // callback is not stored.
                boolean status = false;
                Activity activity = ViewUtils.getActivity(BaseWebView.this);
                if (!ActivityUtils.isActivityDestroyed(activity)) {
                    // The parameter has the same name as the field, hence the BaseWebView.this
                    // qualifier. It is stored before branching, so both the capture sheet and the
                    // plain picker deliver into the same pending callback.
                    BaseWebView.this.filePathsCallback = filePathCallback;
                    // When capture is requested, the user gets a two-item sheet (camera or
                    // gallery) instead of the system picker, and the method still returns true.
                    if (fileChooserParams.isCaptureEnabled()) {
                        //拍照功能
                        showImageChooser();
                        status = true;
                    } else {
                        //选择文件
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        //只选取可打开的文件
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        String[] types = fileChooserParams.getAcceptTypes();
                        if (types != null && types.length != 0 && !TextUtils.isEmpty(types[0])) {
                            intent.setType(fileChooserParams.getAcceptTypes()[0]);
                        } else {
                            intent.setType("*/*");
                        }
                        activity.startActivityForResult(Intent.createChooser(intent,
                                activity.getString(AppResources.string.file_chooser)), 10000);
                        status = true;
                    }
                }
                return status;
            }
        };
    }

    /**
     * Runs on every page start, so callbacks that an earlier page set through the bridge are
     * dropped and back handling is switched on again; onBackPressedCallback is not cleared here.
     */
    private void resetCallbacks() {
        bridge.onBackgroundCallback = null;
        bridge.onForegroundCallback = null;
        bridge.recordTimeoutCallback = null;
        bridge.backEnabled = true;
    }

    /**
     * 拍照
     *
     * @param activity 需要权限
     */
    private void takePhoto(Activity activity) {
        // Camera permission is asked for first. On refusal a toast is shown and the pending file
        // callback is answered with null, so the chooser request ends with no files.
        PermissionManager.getInstance().requestCameraPermission(activity, new PermissionManager.PermissionResultCallback() {
            @Override
            public void onResult(boolean ret) {
                if (ret) {
                    // Clearing the cache makes getPhotoPath build a new name from the current
                    // millis for this capture.
                    photoPath = null;
                    String picPath = getPhotoPath();
                    if (picPath != null) {
                        //托底提示权限
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        File imgFile = new File(picPath);
                        // From API 24 the camera app gets a content Uri from FileProvider, with
                        // the package name as authority, because handing a file Uri to another app
                        // fails on those versions; older versions get a plain file Uri.
                        if (AndroidUtils.isApiLevelAtLeast(24)) {
                            Uri uri = FileProvider.getUriForFile(activity, AppContext.getContext().getPackageName(), imgFile);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        } else {
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imgFile));
                        }
                        // The camera writes to picPath. filePathsCallback stays pending here until
                        // a later call such as onFilesChosen answers it.
                        activity.startActivityForResult(intent, 1001);
                    } else if (filePathsCallback != null) {
                        filePathsCallback.onReceiveValue(null);
                        filePathsCallback = null;
                    }
                } else {
                    ToastUtils.showLong(AppResources.string.permission_camera_deny);
                    if (filePathsCallback != null) {
                        filePathsCallback.onReceiveValue(null);
                        filePathsCallback = null;
                    }
                }
            }
        });
    }

    //需要sdcard存储权限
    public String getPhotoPath() {
        // Builds the path lazily and caches it as pictures dir + "/" + current millis + ".jpg";
        // e.g. dir /sd/pic at millis 12345 gives /sd/pic/12345.jpg. When the dir is null it shows
        // a toast and returns null without caching, so the next call tries again.
        if (photoPath == null) {
            String picPath = PathManager.getInstance().getPicDir();
            if (picPath == null) {
                ToastUtils.showShort(AppResources.string.permission_storage_take_photo);
            } else {
                photoPath = picPath + "/" + System.currentTimeMillis() + ".jpg";
            }
        }
        return photoPath;
    }

    /**
     * 显示文件选择弹窗
     */
    private void showImageChooser() {
        // With a destroyed activity no sheet is shown and filePathsCallback stays pending. Item id
        // 1 starts the camera and id 2 the gallery, and any other id is taken as dismissal, which
        // answers the pending callback with null.
        Activity activity = ViewUtils.getActivity(this);
        if (!ActivityUtils.isActivityDestroyed(activity)) {
            ArrayList<SelectSheet.SheetItem> items = new ArrayList<>();
            items.add(new SelectSheet.SheetItem(1, activity.getString(AppResources.string.im_camera)));
            items.add(new SelectSheet.SheetItem(2, activity.getString(AppResources.string.im_photo)));
            SelectSheet.show(activity, "", items, new SelectSheet.OnItemClickListener() {
                @Override
                public void onItemClick(int i) {
                    if (i == 1) {
                        //拍照
                        takePhoto(activity);
                    } else if (i == 2) {
                        //选择文件
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        // The gallery branch limits the picker to images and uses the same request
                        // code as the plain file picker.
                        intent.setType("image/*");
                        activity.startActivityForResult(Intent.createChooser(intent,
                                activity.getString(AppResources.string.file_chooser)), 10000);
                    } else {
                        if (filePathsCallback != null) {
                            //弹窗被取消
                            filePathsCallback.onReceiveValue(null);
                            filePathsCallback = null;
                        }
                    }
                }
            });
        }
    }

    /**
     * 长按保存图片
     *
     * @param v
     * @return
     */
    @Override
    public boolean onLongClick(View v) {
        // Returns true only when the press lands on an image, which consumes the long click; any
        // other target returns false so default long-press handling goes on.
        boolean status = false;
        if (longClickEnabled) {
            Activity act = ViewUtils.getActivity(BaseWebView.this);
            if (!ActivityUtils.isActivityDestroyed(act)) {
                HitTestResult result = getHitTestResult();
                if (null != result) {
                    if (result.getType() == HitTestResult.IMAGE_TYPE) {
                        //获取点击图片地址
                        hitTestUrl = result.getExtra();
                        ArrayList<XCEditSheet.SheetItem> items = new ArrayList<>();
                        items.add(new XCEditSheet.SheetItem(0, getContext().getString(AppResources.string.save_picture)));
                        XCEditSheet.show(act, null, items, new XCEditSheet.OnItemClickListener() {
                            @Override
                            public void onItemClick(int i) {
                                if (i == 0) {
                                    // The activity is looked up again from the pressed view at
                                    // selection time, because the sheet may have been shown some
                                    // time earlier.
                                    final Activity activity = ViewUtils.getActivity(v);
                                    if (!ActivityUtils.isActivityDestroyed(activity)) {
                                        PermissionManager.getInstance().requestStoragePermission(activity, new PermissionManager.PermissionResultCallback() {
                                            @Override
                                            public void onResult(boolean ret) {
                                                if (ret) {
                                                    // The bitmap loads asynchronously. The callback
                                                    // checks the activity again before writing, so no
                                                    // file or toast is made after the activity is
                                                    // destroyed or when loading fails.
                                                    ImageServiceHolder.getInstance().getImageService().loadImage(hitTestUrl, new ImageService.LoadCallback() {
                                                        @Override
                                                        public void onLoadComplete(boolean success, Bitmap picBmp, String errorMsg) {
                                                            if (success && picBmp != null && !ActivityUtils.isActivityDestroyed(activity)) {
                                                                // The file name is the sdcard dir string joined
                                                                // directly to the current millis and ".jpg"; e.g.
                                                                // "/sd/" and 12345 give /sd/12345.jpg.
                                                                File file = new File(PathManager.getInstance().getSdcardDir() +
                                                                        System.currentTimeMillis() + ".jpg");
                                                                FileUtils.saveBitmap(picBmp, file);
                                                                new MediaScanner(activity, file);
                                                                ToastUtils.showLong(getContext().getString(AppResources.string.save_to, file.getAbsolutePath()));
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    ToastUtils.showShort(AppResources.string.permission_storage_deny_for_save);
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        });
                        status = true;
                    }
                }
            }
        }
        return status;
    }

    //图片长按时保存按钮
    private String hitTestUrl = "";
    /**
     * Starts as true, so long-press saving is on by default.
     */
    private boolean longClickEnabled = true;

    /**
     * 回退
     */
    @Override
    public void goBack2() {
        // Acts only when canHandleBack holds: a helper is set, it reports not loaded, and the page
        // has not turned back handling off. A page-registered back callback wins and is used once;
        // otherwise the web history steps back and all audio stops; with no history the listener's
        // onBack is called.
        if (canHandleBack()) {
            if (bridge.onBackPressedCallback != null) {
                bridge.onBackPressedCallback.onSuccess(null);
                bridge.onBackPressedCallback = null;
            } else if (canGoBack()) {
                goBack();
                bridge.stopAllAudio();
            } else {
                if (listener != null) {
                    listener.onBack();
                }
            }
        }
    }

    /**
     * Same order as goBack2 but without the canHandleBack check. Returns false only when there was
     * neither a page callback nor history, so the caller can handle back itself.
     */
    public boolean goBack3() {
        boolean status = true;
        if (bridge.onBackPressedCallback != null) {
            bridge.onBackPressedCallback.onSuccess(null);
            bridge.onBackPressedCallback = null;
        } else if (canGoBack()) {
            goBack();
            bridge.stopAllAudio();
        } else {
            status = false;
        }
        return status;
    }

    /**
     * 选择文件回传
     *
     * @return
     */
    public boolean hasPendingFileCallbacks() {
        return filePathsCallback != null;
    }

    /**
     * Delivers the chosen Uris, or null for none, to the pending multi-file callback once and
     * clears it; a call with nothing pending is ignored.
     */
    public void onFilesChosen(Uri[] clipData) {
        if (filePathsCallback != null) {
            filePathsCallback.onReceiveValue(clipData);
            filePathsCallback = null;
        }
    }

    public boolean hasPendingUploadCallback() {
        return filePathCallback != null;
    }

    /**
     * Single-file version of onFilesChosen for the openFileChooser path, with the same once-only
     * delivery.
     */
    public void onUploadResult(Uri result) {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(result);
            filePathCallback = null;
        }
    }

    //生命周期

    /**
     * web暂停
     *
     * @param release:是否释放缓存
     */
    public void pauseWebView(boolean release) {
        // JavaScript timers are paused only when the manager config enables timers. A release of
        // true stops all audio; false only pauses it, so resumeWebView's resumeAllAudio has
        // something to resume.
        onPause();
        if (WebViewManager.getInstance().getConfig().timersEnabled) {
            pauseTimers();
        }
        if (webHelper != null) {
            webHelper.onBackPressed();
        }
        if (release) {
            bridge.stopAllAudio();
        } else {
            bridge.pauseAllAudio();
        }
    }

    /**
     * web继续
     */
    public void resumeWebView() {
        // Mirrors pauseWebView: timers are again gated by the config, then the helper reloads if
        // set, and the bridge resumes audio.
        onResume();
        if (WebViewManager.getInstance().getConfig().timersEnabled) {
            resumeTimers();
        }
        if (webHelper != null) {
            webHelper.reload();
        }
        bridge.resumeAllAudio();
    }

    /**
     * web销毁
     */
    public void destroyWebView() {
        // Teardown order: cancel any recording, stop loading, remove child views, turn JavaScript
        // off, load about:blank, stop audio, release the helper, then clear engine-held state
        // through releaseTbsDex. webHelper is nulled after release, so later canHandleBack calls
        // return false.
        if (bridge.recorder != null) {
            bridge.recorder.cancelRecord();
        }
        stopLoading();
        removeAllViews();
        getSettings().setJavaScriptEnabled(false);
        loadBlankPage();
        bridge.stopAllAudio();
        if (webHelper != null) {
            webHelper.release();
            webHelper = null;
        }

        releaseTbsDex();
    }

    // 通过反射清除X5内核引擎中持有的对象
    private void releaseTbsDex() {
        // Walks the engine SDK's internal classes by reflection: static a(false) on class o, b()
        // on that result, then b() on its result to get a DexLoader whose class loader loads
        // TbsUgEngine. From that engine's mClassLoader it loads class g, reads g's static field a,
        // and sets field b of that object to null. Each step's result feeds the next, so an absent
        // class or member, or a null result, throws and ends the walk in the catch.
        try {
            boolean multiProcess = false;
            Log.d("cccc", "start");
            Class<?> classExport = Class.forName("com.tencent.smtt.sdk.o");
            Method m = classExport.getDeclaredMethod("a", new Class[]{boolean.class});
            // Method.invoke ignores the receiver argument for a static method, so passing the
            // Class object has no effect on the call.
            Object dd = m.invoke(classExport, multiProcess);
            Log.d("cccc", "dd=" + dd);
            Method m2 = classExport.getDeclaredMethod("b");
            Object r = m2.invoke(dd);
            Log.d("cccc", "r=" + r);
            Method m3 = r.getClass().getDeclaredMethod("b");

            DexLoader dexLoader = (DexLoader) m3.invoke(r);
            Log.d("cccc", "dexLoader=" + dexLoader);
            DexClassLoader classLoader = dexLoader.getClassLoader();
            Log.d("cccc", "classLoader=" + classLoader);
            Class<?> clz2 = classLoader.loadClass("com.tencent.tbs.tbsshell.partner.ug.TbsUgEngine");
            Log.d("cccc", "clz2=" + clz2);
            Method m4 = clz2.getDeclaredMethod("getInstance");
            Object ins = m4.invoke(clz2);
            Field mClassLoader = clz2.getDeclaredField("mClassLoader");
            // setAccessible lets the field be read even if it is not public; otherwise get would
            // throw IllegalAccessException.
            mClassLoader.setAccessible(true);
            DexClassLoader classLoader2 = (DexClassLoader) mClassLoader.get(ins);
            Log.d("cccc", "classLoader2=" + classLoader2);
            Class<?> clz3 = classLoader2.loadClass("com.tencent.tbs.ug.core.gsp.g");
            Log.d("cccc", "clz3=" + clz3);
            Field field_a = clz3.getDeclaredField("a");
            field_a.setAccessible(true);

            // get(null) reads a static field; if a were an instance field this would throw and end
            // the walk in the catch.
            Object aa = field_a.get(null);
            Log.d("cccc", "aa=" + aa);
            Field field_b = clz3.getDeclaredField("b");
            field_b.setAccessible(true);
            Object b2 = field_b.get(aa);
            Log.d("cccc", "b2=" + b2);
            // The only step that changes state; everything before it is lookup and logging.
            field_b.set(aa, null);
            Log.d("cccc", "end");
        } catch (Throwable e) {
            e.printStackTrace();
            Log.d("cccc", "throw");
        }
    }

    /**
     * 加载空白页
     */
    public void loadBlankPage() {
        loadUrl("about:blank");
    }

    /**
     * 判断能否处理back事件
     *
     * @return
     */
    public boolean canHandleBack() {
        // All three must hold: a helper exists, it reports isLoaded false, and bridge.backEnabled
        // is true, which resetCallbacks restores on each page start.
        return webHelper != null && !webHelper.isLoaded() && bridge.backEnabled;
    }


    /**
     * Routes navigation, and reports page start, finish and errors to the debug log and to
     * WebViewTimer.
     */
    private class PageWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            Activity activity = ViewUtils.getActivity(BaseWebView.this);
            boolean handled = false;
            // While the activity is alive, every navigation attempt cancels recording and stops
            // audio first, even when the URL then loads normally.
            if (!ActivityUtils.isActivityDestroyed(activity)) {
                if (bridge.recorder != null) {
                    bridge.recorder.cancelRecord();
                }
                bridge.stopAllAudio();
                try {
                    //拦截全屏
                    if (UrlParams.getQueryParam(url, "set_fullscreen") != null) {
                        try {
                            int flag = Integer.valueOf(UrlParams.getQueryParam(url, "set_fullscreen"));
                            if (listener != null) {
                                listener.onFullScreen(flag);
                            }
                        } catch (NumberFormatException excep) {
                            excep.printStackTrace();
                        }
                    }
                    //拦截方向
                    String orientation = UrlParams.getQueryParam(url, "set_orientation");
                    if (listener != null) {
                        listener.onOrientation(orientation);
                    }
                } catch (Exception excep) {
                    excep.printStackTrace();
                }
                // Routing order: a valid native route is handled, and returning true keeps the
                // WebView from loading it; any scheme other than http, https or file, e.g. tel: or
                // mailto:, goes to ACTION_VIEW; http, https and file URLs return false and load in
                // place. If no app takes the intent, the exception is swallowed and false lets the
                // WebView try the URL itself.
                if (webHelper != null && webHelper.isValidRoute(url)) {
                    //处理native页面跳转
                    handled = true;
                } else if (!WebBridge2.isFileUrl(url) && !url.startsWith("http:") && !url.startsWith("https:")) {
                    //跳转到其他项目
                    try {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        webView.getContext().startActivity(intent);
                        handled = true;
                    } catch (Exception excep) {

                    }
                }
            }
            return handled;
        }


        @Override
        public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
            super.onPageStarted(webView, s, bitmap);
            // Runs before the listener's onPageStart, so the new page starts with cleared bridge
            // callbacks. markStart below opens the timing that reportSuccess or reportResult
            // closes later.
            resetCallbacks();
            if (listener != null) {
                //js重新配置
                listener.onPageStart();
            }
            ParamMap paramMap = new ParamMap();
            paramMap.put("method", "onPageStarted");
            paramMap.put("url", s);
            logEvent(paramMap);
            //优化页面统计
            WebViewTimer.markStart(webView, s);
        }

        @Override
        public void onPageFinished(WebView webView, String s) {
            // Logs the finish, then asks the page to pass the JSON of document.shareObject back to
            // configShareData on the JavaScript interface, and closes the onPageStarted timing as
            // a success.
            super.onPageFinished(webView, s);
            ParamMap paramMap = new ParamMap();
            paramMap.put("method", "onPageFinished");
            paramMap.put("url", s);
            logEvent(paramMap);
            //获取页面分享数据
            WebBridge2.evaluateScript(webView, "palfish.configShareData(JSON.stringify(document.shareObject))");
            //优化页面统计
            WebViewTimer.reportSuccess(webView, s);
        }

        @Override
        public void onReceivedError(WebView webView, int errornCode, String description, String failingUrl) {
            // Older error callback. Like the newer overload, it sends the code and description to
            // WebViewTimer for the failing URL.
            super.onReceivedError(webView, errornCode, description, failingUrl);
            ParamMap paramMap = new ParamMap();
            paramMap.put("method", "onReceivedError");
            paramMap.put("errorCode", errornCode);
            paramMap.put("description", description);
            paramMap.put("url", failingUrl);
            logErrorEvent(paramMap);
            //优化页面统计
            WebViewTimer.reportResult(webView, failingUrl, errornCode, description);
        }

        @Override
        public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(webView, request, error);
            // The detailed error log is written only on API 23 and up, but WebViewTimer is told on
            // every version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ParamMap paramMap = new ParamMap();
                paramMap.put("method", "onReceivedError");
                paramMap.put("url", request.getUrl());
                paramMap.put("errorCode", error.getErrorCode());
                paramMap.put("description", error.getDescription());
                logErrorEvent(paramMap);
            }
            //优化页面统计
            WebViewTimer.reportResult(webView, request.getUrl().toString(), error.getErrorCode(), error.getDescription().toString());
        }

        @Override
        public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(webView, request, errorResponse);
            // The HTTP status, e.g. 404, is reported to WebViewTimer as the error code together
            // with the reason phrase.
            ParamMap paramMap = new ParamMap();
            paramMap.put("method", "onReceivedHttpError");
            paramMap.put("statusCode", errorResponse.getStatusCode());
            paramMap.put("description", errorResponse.getReasonPhrase());
            paramMap.put("url", request.getUrl());
            logErrorEvent(paramMap);
            //优化页面统计
            WebViewTimer.reportResult(webView, request.getUrl().toString(), errorResponse.getStatusCode(), errorResponse.getReasonPhrase());
        }

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(webView, handler, error);
            // webView.getUrl() can be null here, so an empty string is logged and reported
            // instead. The primary SSL error is the code, with the fixed description "SslError".
            String url = webView.getUrl() == null ? "" : webView.getUrl();
            ParamMap paramMap = new ParamMap();
            paramMap.put("method", "onReceivedSslError");
            paramMap.put("primaryError", error.getPrimaryError());
            paramMap.put("url", url);
            logErrorEvent(paramMap);
            //优化页面统计
            WebViewTimer.reportResult(webView, url, error.getPrimaryError(), "SslError");
        }
    }

    private class JsBridge {
        private final Context context;
        private final WebView webView;

        JsBridge(Context context, WebView webView) {
            this.context = context;
            this.webView = webView;
        }

        @JavascriptInterface
        public void sharePalFish(final String data) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // null, empty and the literal "undefined" are skipped. Anything else must be a
                    // JSON object; otherwise the JSONException is printed and nothing happens.
                    if (null != data && data.length() > 0 && !data.equals("undefined")) {
                        try {
                            JSONObject object = new JSONObject(data);
                            final ParamMap params = ParamMap.fromJson(object);
                            // When prompt is true the platform comes from share_type; otherwise
                            // kAll is used. E.g. {"prompt":true,"share_type":2} picks
                            // SharePlatform.fromId(2). Nothing is shared while webHelper is null.
                            boolean share = params.getBoolean("prompt", false);
                            ShareUtils.SharePlatform type = share ? ShareUtils.SharePlatform.fromId(params.getInt("share_type")) :
                                    ShareUtils.SharePlatform.kAll;
                            final String callback = object.optString("callback");
                            if (null != webHelper) {

                                webHelper.registerJsApi(params, new WebBridge2.ShareCallback() {
                                    @Override
                                    public void onShareResult(boolean ret, ShareUtils.SharePlatform type) {
                                        // The result goes back by evaluating callback + "(" + ret
                                        // + ")"; e.g. callback "onShared" with ret true runs
                                        // onShared(true). An empty callback sends nothing.
                                        if (!TextUtils.isEmpty(callback)) {
                                            String script = callback + "(" + ret + ")";
                                            WebBridge2.evaluateScript(BaseWebView.this, script);
                                        }
                                    }

                                    @Override
                                    public void onShareSelected(ShareUtils.SharePlatform sharePlatform) {

                                    }
                                }, type);
                            }
                        } catch (JSONException excep) {
                            excep.printStackTrace();
                        }
                    }
                }
            });
        }

        @JavascriptInterface
        public void configShareData(final String data) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // bridge.shared becomes true for any non-empty value other than "undefined",
                    // without parsing it, and the listener gets that same flag.
                    bridge.shared = null != data && data.length() > 0 && !data.equals("undefined");
                    if (listener != null) {
                        listener.onLoadStateChanged(bridge.shared);
                    }
                }
            });
        }
    }

    public void setNavigationCallback(WebBridge2.NavigatorHost callback) {
        this.navigationCallback = callback;
    }

    /**
     * Each NavigatorHost request from the bridge is passed to navigationCallback, or dropped if
     * none is set; the same holds for the two methods below.
     */
    @Override
    public void setOrientation(String callback) {
        if (null != navigationCallback) {
            navigationCallback.setOrientation(callback);
        }
    }

    @Override
    public void setFullScreen(int callback) {
        if (null != navigationCallback) {
            navigationCallback.setFullScreen(callback);
        }
    }

    @Override
    public void setCloseButtonVisibility(int callback) {
        if (null != navigationCallback) {
            navigationCallback.setCloseButtonVisibility(callback);
        }
    }

    /**
     * Installs a controller on the bridge. Share requests go to webHelper and are dropped while it
     * is null; share-enabled changes go to callback, which is called without a null check and so
     * must be non-null.
     */
    public void setShareCallback(final WebBridge2.BooleanCallback callback) {
        bridge.setShareController(new WebBridge2.ShareController() {

            @Override
            public void share(ParamMap params, WebBridge2.ShareCallback cb, ShareUtils.SharePlatform type) {
                if (webHelper != null) {
                    webHelper.registerJsApi(params, cb, type);
                }
            }

            @Override
            public void onShareEnabled(boolean state) {
                callback.onResult(state);
            }
        });
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    /**
     * The callbacks are app-wide, so the activity is matched by comparing its class with the class
     * of this view's context; another instance of the same activity class also matches. type is 0
     * when onTrimMemory marked the app hidden since the last resume, otherwise 1.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        if (getContext().getClass() == activity.getClass() && bridge.onForegroundCallback != null) {
            ParamMap paramMap = new ParamMap();
            paramMap.put("type", memoryTrimmed ? 0 : 1);
            bridge.onForegroundCallback.onSuccess(paramMap);
        }
        memoryTrimmed = false;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Sends background type 1 only while memoryTrimmed is false; once onTrimMemory has
        // reported the app hidden, a pause sends nothing until the next resume clears the flag.
        if (getContext().getClass() == activity.getClass() && !memoryTrimmed) {
            if (bridge.onBackgroundCallback != null) {
                ParamMap paramMap = new ParamMap();
                paramMap.put("type", 1);
                bridge.onBackgroundCallback.onSuccess(paramMap);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onTrimMemory(int level) {
        // Only TRIM_MEMORY_UI_HIDDEN, which the system sends when the app's UI is no longer
        // visible, counts. It reports background type 0 and sets memoryTrimmed; every other level
        // is ignored.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            if (bridge.onBackgroundCallback != null) {
                ParamMap paramMap = new ParamMap();
                paramMap.put("type", 0);
                bridge.onBackgroundCallback.onSuccess(paramMap);
            }
            memoryTrimmed = true;
        }
    }

    @Override
    public void onLowMemory() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    /**
     * Passes the helper's current URL to bridge.setAllowedHosts; does nothing until a helper is
     * set.
     */
    private void syncDeviceInfo() {
        if (null != webHelper) {
            bridge.setAllowedHosts(webHelper.getCurrentUrl());
        }
    }

    /**
     * 设置WebHelper
     *
     * @param helper
     */
    public void setWebViewHelper(WebViewBridge helper) {
        // Also refreshes the bridge's allowed hosts from the new helper's URL; passing null clears
        // the field and skips that step.
        webHelper = helper;
        syncDeviceInfo();
    }

    /**
     * 获取webHelper
     *
     * @return
     */
    public WebViewBridge getIWebViewHelper() {
        return webHelper;
    }

    /**
     * Called from the chrome client, the page client and JsBridge. onLoadStateChanged carries
     * whether the page supplied share data.
     */
    public interface WebViewListener {
        void onPageStart();

        void onProgress(int progress);

        void onTitle(String title);

        void onLoadStateChanged(boolean ret);

        void onBack();

        void onOrientation(String orientation);

        void onFullScreen(int flag);
    }

    public void setWebViewListener(WebViewListener callback) {
        this.listener = callback;
    }

    /**
     * Downloads are handed to any app that can view the URL instead of being fetched here; if none
     * exists the exception is printed and the download is dropped. The user agent, content
     * disposition, mime type and length are not used.
     */
    private class FileDownloadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                    String mimeType, long contentLength) {
            Activity activity = ViewUtils.getActivity(BaseWebView.this);
            if (!ActivityUtils.isActivityDestroyed(activity)) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException excep) {
                    excep.printStackTrace();
                }
            }
        }
    }
}
