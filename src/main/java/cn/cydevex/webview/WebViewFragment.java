/*
 * Hosts a web page inside a fragment whose settings arrive as a WebViewParam in its arguments.
 * onCreate reads that parameter (or a default), and onCreateView binds the views, styles the
 * navigation bar from the shared WebViewManager config, loads the content and wires the listeners,
 * so bindViews must run before setupUi and setListeners. The page reports progress, title,
 * full-screen mode, share state and back requests through the web view listener and through the
 * bridge interfaces this class implements. The fragment then updates the navigation bar, the close
 * button and the right-hand buttons, and forwards events to an activity that implements
 * WebViewHost.
 */
package cn.cydevex.webview;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import cn.analytics.auto.track.click.ClickTracker;
import cn.cydevex.res.AppResources;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.media.ActivityUtils;
import cn.cydevex.media.StatusBarUtil;
import cn.cydevex.web.MediaScanner;
import cn.cydevex.web.WebBridge2;
import com.obvalia.route.Router;

import java.io.File;
import java.io.Serializable;

import org.apache.http.util.EncodingUtils;

public class WebViewFragment extends Fragment implements WebBridge2.NavigatorHost, WebBridge2.BooleanCallback {
    public WebViewParam param;
    public BaseWebView webView;
    public ImageView closeButton;
    public ImageView backButton;
    public ProgressBar progressBar;
    public LinearLayout webViewContainer;
    public WebNavigationBar navigationBar;
    public ImageView rightButton;
    public ImageView rightButton2;

    /**
     * Whether the loaded page can share itself; set from the page's load-state callback and from
     * onResult, and read by hasRightButtonAction and onShareClicked.
     */
    private boolean webShareEnabled;

    //web端回调native，全屏或非全屏模式回调
    private ScreenModeListener screenModeListener = new ScreenModeListener() {
        @Override
        public void onScreenModeChanged(int mode) {
            applyScreenMode(mode);
        }
    };

    //web端回调，设置全屏或者非全屏模式callback
    private ScreenModeListener fullScreenCallback = new ScreenModeListener() {
        @Override
        public void onScreenModeChanged(int mode) {
            applyScreenMode(mode);
        }
    };

    /**
     * Reapplies the full-screen layout and resends the stored title to the host each time the
     * fragment resumes.
     */
    private OnResumeCallback resumeCallback = new OnResumeCallback() {
        @Override
        public void onResume2() {
            updateNavigationBar();
        }
    };

    private OnViewCreatedCallback viewCreatedCallback = new OnViewCreatedCallback() {
        @Override
        public void onViewReady() {

        }
    };

    /**
     * The argument key must match the one read back in onCreate.
     */
    public static WebViewFragment newInstance(WebViewParam param) {
        Bundle data = new Bundle();
        data.putSerializable("extra_webview_param", param);
        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instanceof check covers both missing arguments and a value of another type; either
        // way a default WebViewParam is used, so param is never null afterwards.
        if (getArguments() != null &&
                getArguments().getSerializable("extra_webview_param") instanceof WebViewParam) {
            param = (WebViewParam) getArguments().getSerializable("extra_webview_param");
        }
        if (param == null) {
            param = new WebViewParam();
        }

        // A route name means the page is not shown here: the route is opened and the host activity
        // finished.
        if (null != param.getRouteName() && null != getActivity()) {
            Router.getInstance().open(getActivity(), param.getRouteName());
            getActivity().finish();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (viewCreatedCallback != null) {
            viewCreatedCallback.onViewReady();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(AppResources.LayoutRes.fragment_webview_lib,
                container, false);
        bindViews(view);

        setupUi();
        setListeners();
        return view;
    }

    private void bindViews(View view) {
        webView = view.findViewById(AppResources.IdRes.wvWebPage);
        closeButton = view.findViewById(AppResources.IdRes.imvClose);
        backButton = view.findViewById(AppResources.IdRes.ivBack);
        progressBar = view.findViewById(AppResources.IdRes.pBar);
        webViewContainer = view.findViewById(AppResources.IdRes.vgWebViewContainer);
        navigationBar = view.findViewById(AppResources.IdRes.navigator);
        rightButton = view.findViewById(AppResources.IdRes.ivRight);
        rightButton2 = view.findViewById(AppResources.IdRes.ivRight2);

        StatusBarUtil.setStatusBarPadding(getContext(), navigationBar);
        StatusBarUtil.setStatusBarPadding(getContext(), progressBar);
    }

    private void setupUi() {
        if (param.getCallback() != null) {
            navigationBar.setRightImageResource(param.getCallback().getIconResId());
        }

        navigationBar.setLeftText(param.getSubTitle());

        if (getActivity() instanceof WebViewHost) {
            ((WebViewHost) getActivity()).onLandscapeCompatChanged(param.isLandscapeCompat());
            ((WebViewHost) getActivity()).onWebViewAttached(webView);
        }


        navigationBar.setBackgroundColor(
                WebViewManager.getInstance().getConfig().navBackgroundColor);
        navigationBar.setBackIcon(WebViewManager.getInstance().getConfig().backIconRes);
        navigationBar.setTitleColor(WebViewManager.getInstance().getConfig().defaultTextColor);
        navigationBar.setDividerColor(WebViewManager.getInstance().getConfig().dividerColor);
        // On the first call webShareEnabled is still false, so the right buttons at this point
        // depend only on the parameter's extra data and callback.
        onResult(webShareEnabled);

        // 1002 sends the parameter's query string as a UTF-8 POST body to the URL, 1003 treats the
        // URL field as the HTML markup itself, and any other code loads the URL normally.
        switch (param.getRequestCode()) {
            case 1002: {
                byte[] postData = EncodingUtils.getBytes(param.buildQueryString(), "UTF-8");
                webView.postUrl(param.getUrl(), postData);
            }
            break;
            case 1003: {
                webView.loadData(param.getUrl(), "text/html", "utf-8");
            }
            break;
            default:
                webView.loadUrl(param.getUrl());
        }

        webView.setBackgroundColor(param.getBgColor());
        closeButton.setImageResource(WebViewManager.getInstance().getConfig().fullScreenCloseRes);

    }

    protected void setListeners() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.trackClick(v);
                if (!ActivityUtils.isActivityDestroyed(getActivity())) {
                    getActivity().finish();
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.trackClick(v);
                // The activity is finished only when shouldFinishOnBack returns false. That
                // happens when the activity is already invalid, or when the web view reports it
                // can handle back but goBack3 returns false.
                if (!shouldFinishOnBack() && getActivity() != null) {
                    getActivity().finish();
                }
            }
        });

        webView.setWebViewListener(new BaseWebView.WebViewListener() {
            @Override
            public void onProgress(int newProgress) {
                // At 100 the bar is hidden rather than filled, and other values just update its
                // progress.
                if (100 == newProgress) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setProgress(newProgress);
                }
            }

            @Override
            public void onTitle(String title) {
                navigationBar.setLeftText(title);
            }

            @Override
            public void onOrientation(String url) {
                // The reported value is stored as the title so that updateNavigationBar can resend
                // it to the host on the next resume.
                param.setTitle(url);
                if (getActivity() instanceof WebViewHost) {
                    ((WebViewHost) getActivity()).onUrlLoaded(url, param.isLandscape());
                }
            }

            @Override
            public void onFullScreen(int mode) {
                if (screenModeListener != null) {
                    screenModeListener.onScreenModeChanged(mode);
                }
            }

            @Override
            public void onLoadStateChanged(boolean shareEnabled) {
                // Storing the flag before onResult keeps onShareClicked consistent with the icons
                // just shown.
                webShareEnabled = shareEnabled;
                onResult(shareEnabled);
            }

            @Override
            public void onPageStart() {
                // Clearing the title at page start means a resume during loading sends an empty
                // string to the host.
                param.setTitle("");
            }

            @Override
            public void onBack() {
                if (getActivity() instanceof WebViewHost) {
                    ((WebViewHost) getActivity()).onWebRequestClose();
                }
            }
        });

        webView.setShareCallback(this);
        webView.setNavigationCallback(this);
    }

    @Override
    public void onDestroy() {
        // The web view is taken out of its container before being destroyed, and the field is
        // nulled so a second call skips this block.
        if (null != webView) {
            webViewContainer.removeView(webView);
            webView.destroyWebView();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        Activity activity = getActivity();
        boolean isFinish = activity != null && activity.isFinishing();
        // Passing whether the activity is finishing lets the web view tell a final pause from a
        // temporary one.
        webView.pauseWebView(isFinish);
    }

    /**
     * Returns true only for a valid activity in two cases: the web view can handle back and
     * goBack3 succeeds, or the web view cannot handle back at all.
     */
    public boolean shouldFinishOnBack() {
        boolean ret = false;
        if (!this.isActivityInvalid()) {
            if (webView.canHandleBack()) {
                if (webView.goBack3()) {
                    ret = true;
                }
            } else {
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.resumeWebView();
        if (resumeCallback != null) {
            resumeCallback.onResume2();
        }
    }

    private void updateNavigationBar() {
        if (getActivity() instanceof WebViewHost) {
            ((WebViewHost) getActivity()).onUrlLoaded(param.getTitle(), param.isLandscape());
        }

        // Same layout rules as modes 1 and 2 of applyScreenMode, without the status bar calls, so
        // a resume restores the layout recorded in param.
        if (param.isFullScreen()) {
            this.navigationBar.setVisibility(View.GONE);
            // In full screen the close button is the only way out, but it stays hidden for file
            // URLs or when the parameter disables the back icon.
            if (WebBridge2.isFileUrl(param.getUrl()) || param.isDisableBackIcon()) {
                closeButton.setVisibility(View.GONE);
            } else {
                closeButton.setVisibility(View.VISIBLE);
            }
        } else {
            this.navigationBar.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResult(boolean webShareEnabled) {
        this.webShareEnabled = webShareEnabled;
        if (ActivityUtils.isActivityDestroyed(getActivity())) {
            return;
        }
        final RightButtonParam rightParam = param.getCallback();

        // Both share and a callback: the share icon goes first with the share action, and the
        // callback icon second, opening the callback's URL. The navigation bar's own right view
        // loses its listener so only the two buttons react.
        if (hasRightButtonAction() && rightParam != null) {
            navigationBar.getRightView().setOnClickListener(null);
            navigationBar.setRightImages(
                    WebViewManager.getInstance().getConfig().shareIconRes, rightParam.getIconResId());
            rightButton.setOnClickListener(new View.OnClickListener() {
                @AutoClick
                @Override
                public void onClick(View v) {
                    ClickTracker.trackClick(v);
                    WebViewFragment.this.onShareClicked();
                }
            });

            rightButton2.setOnClickListener(new View.OnClickListener() {
                @AutoClick
                @Override
                public void onClick(View view) {
                    ClickTracker.trackClick(view);
                    WebViewActivity.openUrl(getActivity(), rightParam.getUrl());
                }
            });
        } else if (!hasRightButtonAction() && rightParam != null) {
            navigationBar.setRightImages(rightParam.getIconResId(), 0);
            rightButton.setOnClickListener(new View.OnClickListener() {
                @AutoClick
                @Override
                public void onClick(View v) {
                    ClickTracker.trackClick(v);
                    WebViewActivity.openUrl(getActivity(), rightParam.getUrl());
                }
            });
        } else if (hasRightButtonAction()) {
            navigationBar.setRightImages(
                    WebViewManager.getInstance().getConfig().shareIconRes, 0);
            rightButton.setOnClickListener(new View.OnClickListener() {
                @AutoClick
                @Override
                public void onClick(View v) {
                    ClickTracker.trackClick(v);
                    WebViewFragment.this.onShareClicked();
                }
            });

        } else {
            // Neither: both icons are cleared (resource 0) and both buttons lose their listeners.
            navigationBar.setRightImages(0, 0);
            rightButton.setOnClickListener(null);
            rightButton2.setOnClickListener(null);
        }
    }

    private void onShareClicked() {
        // When the page supports sharing, the script asks the page's bridge object to share its
        // document.shareObject. Otherwise the parameter's extra data is handed to the web view
        // helper, which can only be the case that made hasRightButtonAction true.
        if (webShareEnabled) {
            WebBridge2.evaluateScript(webView,
                    "appbridge.shareContent(JSON.stringify(document.shareObject))");
        } else {
            if (!isActivityInvalid()) {
                webView.getIWebViewHelper().setData(param.getExtra());
            }
        }
    }

    public void onFileChooserResult(int requestCode, int resultCode, Intent data) {
        if (isActivityInvalid()) {
            return;
        }

        // Request 10000 is the page's file picker. From Lollipop on it expects an array of URIs,
        // and before that a single URI through a separate callback.
        if (requestCode == 10000) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Nothing is delivered when no page callback is waiting, so a stale result is
                // ignored.
                if (!webView.hasPendingFileCallbacks()) {
                    return;
                }
                // Stays null on cancel or empty data, and the null is still passed on so the
                // page's pending request completes.
                Uri[] results = null;
                // Check that the response is a good one
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        String dataString = data.getDataString();
                        ClipData clipData = data.getClipData();
                        if (clipData != null) {
                            results = new Uri[clipData.getItemCount()];
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                ClipData.Item item = clipData.getItemAt(i);
                                results[i] = item.getUri();
                            }
                        }
                        // A data string replaces any clip data: two picked images with a data
                        // string give a one-element array, and without it they give two elements.
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        }
                    }
                }
                webView.onFilesChosen(results);
            } else {
                if (!webView.hasPendingUploadCallback()) {
                    return;
                }
                Uri result = null;
                if (data != null && resultCode == Activity.RESULT_OK) {
                    result = data.getData();
                }
                webView.onUploadResult(result);
            }
        } else if (1001 == requestCode) {
            if (!webView.hasPendingFileCallbacks()) {
                return;
            }
            if (resultCode != Activity.RESULT_OK) {
                webView.onFilesChosen(null);
            } else {
                String[] results = new String[1];
                results[0] = webView.getPhotoPath();
                // With a null path nothing is delivered and the pending callback is left as it is.
                if (results[0] != null) {
                    // The new photo is handed to the media scanner before its file URI goes to the
                    // page.
                    new MediaScanner(getActivity(), new File(results[0]));
                    webView.onFilesChosen(new Uri[]{Uri.fromFile(new File(results[0]))});
                }
            }
        }
    }

    @Override
    public void setOrientation(String landscape) {
        this.param.setTitle(landscape);
        if (getActivity() instanceof WebViewHost) {
            ((WebViewHost) getActivity()).onUrlLoaded(landscape, param.isLandscape());
        }
    }

    @Override
    public void setFullScreen(int mode) {
        if (fullScreenCallback != null) {
            fullScreenCallback.onScreenModeChanged(mode);
        }
    }

    @Override
    public void setCloseButtonVisibility(int visibility) {
        // 1 hides and 2 shows the close button; any other value leaves it unchanged.
        if (visibility == 1) {
            closeButton.setVisibility(View.GONE);
        } else if (visibility == 2) {
            closeButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void goBack2() {

    }

    private void applyScreenMode(int mode) {
        // Every mode starts with this call, so an unknown mode still changes the status bar but
        // not the layout.
        StatusBarUtil.setFullScreen(getActivity(), true);

        // Mode 1 is full screen with the navigation bar hidden; mode 2 restores the normal layout.
        // The mode is also written to param so updateNavigationBar repeats it on resume.
        if (mode == 1) {
            this.param.setFullScreen(true);
            this.navigationBar.setVisibility(View.GONE);
            if (WebBridge2.isFileUrl(param.getUrl()) || param.isDisableBackIcon()) {
                closeButton.setVisibility(View.GONE);
            } else {
                closeButton.setVisibility(View.VISIBLE);
            }
        } else if (mode == 2) {
            this.param.setFullScreen(false);
            this.navigationBar.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.GONE);
        } else if (mode == 3) {
            this.param.setFullScreen(true);
            this.navigationBar.setVisibility(View.GONE);
            if (WebBridge2.isFileUrl(param.getUrl()) || param.isDisableBackIcon()) {
                closeButton.setVisibility(View.GONE);
            } else {
                closeButton.setVisibility(View.VISIBLE);
            }
            StatusBarUtil.setFullScreen(getActivity(), false);
        }
    }

    private boolean hasRightButtonAction() {
        // True when the page can share or the parameter carries extra data, either of which gives
        // onShareClicked something to do.
        return webShareEnabled || param.getExtra() != null;
    }

    public boolean isActivityInvalid() {
        return ActivityUtils.isActivityDestroyed(getActivity());
    }

    public interface ScreenModeListener {
        void onScreenModeChanged(int mode);
    }

    public interface WebViewHost {
        void onWebViewAttached(BaseWebView webView);

        void onUrlLoaded(String url, boolean landscape);

        void onLandscapeCompatChanged(boolean state);

        void onWebRequestClose();
    }

    /**
     * Part of the WebViewParam stored in the argument Bundle, so it must be Serializable for that
     * parameter to serialize. The icon and URL give the extra right-hand button, which opens the
     * URL in a new web view activity.
     */
    public static class RightButtonParam implements Serializable {

        private int iconResId;
        private String url;

        int getIconResId() {
            return iconResId;
        }

        public String getUrl() {
            return url;
        }
    }

    public interface OnViewCreatedCallback {
        void onViewReady();
    }

    public interface OnResumeCallback {
        void onResume2();
    }
}
