/*
 * Sends the app's HTTP requests through one shared OkHttp client and turns each response or
 * exception into an HttpResult. Relative paths are joined to a base URL, and JSON posts get common
 * parameters plus a signature. Sync methods return the result to the caller; async methods enqueue
 * the call and deliver the result to a callback on the main looper. DNS goes through an HttpDNS
 * resolver that falls back to system DNS. A network interceptor records each call's server IP and
 * timings in static maps, and it holds back routes to IPs that timed out in the last 30 minutes.
 * getInstance(Context) or initInstance must run before the no-argument getInstance.
 */
package com.obvalia.network;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.alibaba.sdk.android.httpdns.DegradationFilter;
import com.alibaba.sdk.android.httpdns.HttpDns;
import com.alibaba.sdk.android.httpdns.HttpDnsService;
import com.obvalia.network.statistics.StatisticsManager;
import com.obvalia.utils.AppContext;
import com.obvalia.utils.DeviceUtils;
import com.obvalia.utils.FileUtils;
import com.obvalia.utils.HexCodec;
import com.obvalia.utils.Logger;
import com.obvalia.utils.jni.StringKit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Connection;
import okhttp3.Dns;
import okhttp3.EventListener;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Route;
import okhttp3.internal.Internal;
import okhttp3.internal.Util;
import okhttp3.internal.connection.RouteDatabase;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance exists per process. The OkHttp client, the DNS resolver, the interceptor and
 * all listeners are static, so every request shares them, and the interceptor can run even while
 * instance is still null.
 */
public class NetworkClient {

    /**
     * Content type for signed JSON posts and for POST bodies in downloadFile.
     */
    private static final MediaType jsonType = MediaType.parse("application/json");
    /**
     * Content type of the raw body sent by postBytesAsync.
     */
    private static final MediaType octetType = MediaType.parse("application/octet-stream");
    private static final MediaType jpegType = MediaType.parse("image/jpeg");
    private static final MediaType amrType = MediaType.parse("audio/amr");
    /**
     * Built once in initClient under the class lock. It is volatile so that the double-checked
     * read outside the lock sees a fully built client.
     */
    private static volatile OkHttpClient httpClient;
    /**
     * One interceptor object shared by every network request. It reads and writes callHosts and
     * failedHosts.
     */
    private static final StatsInterceptor statsInterceptor = new StatsInterceptor();
    /**
     * Must exist before initClient runs, because the client builder is given this object as its
     * Dns.
     */
    private static volatile HttpDnsResolver httpDns = null;
    /**
     * Optional. Every use checks for null, so DNS, response and failure events are dropped while
     * it is unset.
     */
    private static NetworkListener statsListener;
    private static volatile NetworkClient instance = null;
    /**
     * Receives the slow and fast reports from reportSlow and reportFast, keyed by protocol, host
     * and server IP.
     */
    private static ReportListener reportListener;
    /**
     * Told about every setBaseUrl call.
     */
    private static HostListener hostListener;
    /**
     * Receives the MD5 problems that downloadFile finds.
     */
    private static ErrorListener errorListener;

    /**
     * Prefix for relative paths in resolveUrl. While it is null, urls pass through unchanged and
     * the interceptor records no per-API statistics.
     */
    private String baseUrl;
    /**
     * Optional hook that adds the common fields to every body or query built through applyParams.
     */
    private ParamsInterceptor paramsInterceptor;

    /**
     * Call to the wall-clock time seen at callStart, written by the event listener that initClient
     * installs.
     */
    public static Map<Call, Long> callStartTimes = new ConcurrentHashMap<>();
    /**
     * Call to the IP of the server it connected to. StatsInterceptor writes it, and it is read for
     * timeout marking and for the slow/fast reports. Result delivery removes the entry afterwards.
     */
    public static Map<Call, String> callHosts = new ConcurrentHashMap<>();
    /**
     * IP to the time of its last timeout. For 30 minutes after that time, StatsInterceptor marks
     * routes to this IP as failed. After that it drops the entry.
     */
    public static Map<String, Long> failedHosts = new ConcurrentHashMap<>();
    /**
     * Path suffixes that isUploadPath matches with endsWith. A match makes postMultipart swap in
     * the upload host.
     */
    public static final String[] uploadPaths = new String[] { "/base/storage/upload/video/once", "/upload/picturebook/audio", "/upload/onceaudio", "/upload/oncepic", "/upload/once", "/upload/photo", "/upload/blockdata" };
    /**
     * When true, replaceUploadHost leaves every url unchanged.
     */
    private static Boolean uploadHostDisabled = false;

    /**
     * Handed to the resolver once, in the constructor. If it were false, shouldDegradeHttpDNS
     * would send every host to system DNS.
     */
    private boolean httpDnsEnabled = true;

    public static void setStatsListener(NetworkListener listener) {
        statsListener = listener;
    }

    public static void setReportListener(ReportListener reportListener) {
        NetworkClient.reportListener = reportListener;
    }

    public static void setHostListener(HostListener listener) {
        hostListener = listener;
    }

    public static void setErrorListener(ErrorListener listener) {
        NetworkClient.errorListener = listener;
    }

    /**
     * The order of these steps matters: initHttpDns must run before initClient, because the client
     * builder is handed httpDns as its Dns.
     */
    private NetworkClient(Context context) {
        NetworkMonitor.register(context);
        initHttpDns(context, httpDnsEnabled);
        initClient();
    }

    /**
     * Creates the shared instance on first use and then returns it. Later calls ignore the
     * context.
     */
    public static NetworkClient getInstance(Context context) {
        initInstance(context);
        return instance;
    }

    public static void initInstance(Context context) {
        // Double-checked locking. The volatile field makes the check outside the lock correct, and
        // the check inside stops two threads from both building an instance.
        if (instance == null) {
            synchronized (NetworkClient.class) {
                if (instance == null) {
                    // The application context is stored instead of the caller's context, so an
                    // activity passed in here is not kept alive by the singleton.
                    instance = new NetworkClient(context.getApplicationContext());
                }
            }
        }
    }

    /**
     * Throws a RuntimeException unless getInstance(Context) or initInstance has already run.
     */
    public static NetworkClient getInstance() {
        if (instance == null) {
            throw new RuntimeException("Should call init before call getInstance");
        }

        return instance;
    }

    /**
     * Builds a JsonHttpTask on the shared instance and starts it. If starting throws
     * RejectedExecutionException, the exception is swallowed and the task is still returned.
     */
    public static JsonHttpTask runJsonTask(final String path,
                                           JSONObject json,
                                           HttpTask.TaskCallback callback) {
        NetworkClient httpClient = getInstance(AppContext.getContext());
        JsonHttpTask task = new JsonHttpTask(path, httpClient, json, callback);
        try {
            task.start();
        } catch (RejectedExecutionException e) {
            // ignore
        }
        return task;
    }

    /**
     * Pairs an OkHttp request with its call and an optional callback. enqueue and executeSync set
     * call and read callback. A null request makes both of them throw InvalidParameterException.
     */
    public static class HttpRequest {
        private Request request;
        private Call call;
        /**
         * Holds a category separate from HttpResult's; the code here never reads or changes it.
         */
        public HttpResult.ErrorCategory errorCategory = HttpResult.ErrorCategory.kErrorCateDefault;
        /**
         * Read only by the async failure path, which drops the result without calling back when
         * this is true.
         */
        private volatile boolean cancelled = false;

        private ResultCallback callback;
        private long startTime;

        public HttpRequest(Request request) {
            this.request = request;
        }

        /**
         * callback may be null, as getSync passes. executeSync then just returns the result.
         */
        public HttpRequest(Request request, ResultCallback callback) {
            this.request = request;
            this.callback = callback;
            startTime = System.currentTimeMillis();
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public interface ResultCallback {
            void onResult(HttpResult result);
        }

    }

    /**
     * One file field of a multipart form. contentType is parsed with MediaType.parse when
     * postMultipart builds the body.
     */
    public static class FilePart {

        public final String contentType;
        public final File file;

        public final String fieldName;

        public FilePart(File file, String field, String contentType) {
            this.file = file;
            this.fieldName = field;
            this.contentType = contentType;
        }

    }

    /**
     * The outcome of any request. parseResult judges success from the JSON ret field for web APIs,
     * or from the HTTP status otherwise, and then fills errorCode, errorMessage and data.
     * parseThrowable fills the same fields for transport failures.
     */
    public static class HttpResult {
        public enum ErrorCategory {
            kErrorCateDefault, kErrorCateServerRet
        }

        public boolean success;
        public JSONObject data;
        public int httpCode;
        public ErrorCategory errorCategory = ErrorCategory.kErrorCateDefault;
        /**
         * Holds the HTTP status, the server's ret, or 1000, 1001 or 1002 for local failures.
         * errorCategory tells which kind it is.
         */
        public int errorCode = 0;

        // 非错误时候，服务器返回的提示文本
        private String serverMessage;

        private String errorMessage;

        /**
         * Starts empty so that the optInt and optJSONObject lookups return defaults when the body
         * was never parsed.
         */
        private JSONObject rawJson = new JSONObject();
        public Headers headers;

        public String responseBody;

        private Throwable exception;

        /**
         * Example: a 200 web-API response whose body has ret -11 is put in kErrorCateServerRet
         * with errorCode -11, so this returns true. An HTTP 401 in the default category also
         * returns true.
         */
        public boolean isTokenInvalid() {
            return ((ErrorCategory.kErrorCateDefault == errorCategory) && (401 == errorCode)) || ((ErrorCategory.kErrorCateServerRet == errorCategory) && (-11 == errorCode));
        }

        /**
         * Fills success, errorCode, errorMessage and data. A failure is checked in this order:
         * offline first (1001), then a non-2xx status (errorCode becomes the status), then a 2xx
         * whose ret is not 1. Example: a web API with status 200 and body {"ret":0,"msg":"x"}
         * gives success false, the server category, errorCode 0 and message x.
         */
        private void parseResult(boolean isWebApi) {
            // Results filled by parseThrowable also stop here, so success stays false and data
            // stays null for them.
            if (null != errorMessage) {
                // 已设置过错误信息，一般是头部校验失败，或者解析JSON失败
                return;
            } else {
                if (isWebApi) {
                    parseRet();// 如果是webapi,ret通过错误码判断。
                } else {
                    success = isHttpSuccess();// 如果不是webapi,ret通过http状态码判断。
                }
                if (!success) {
                    // Being offline is checked before the status, so the connection message wins
                    // over any HTTP code.
                    if (!NetworkMonitor.isConnected()) {
                        errorCode = 1001;
                        errorMessage = DeviceUtils.isChineseLocale() ? "您的网络状况较差，请检查网络连接~" : "Your network connection is poor, please check it.";
                        data = new JSONObject();
                    } else if (!isHttpSuccess()) {
                        errorCode = httpCode;
                        errorMessage = buildErrorMessage(isWebApi);
                        data = new JSONObject();
                    } else {
                        // The status was 2xx but ret was not 1. The server's own ret and msg are
                        // reported, and its data is kept when present.
                        errorCategory = ErrorCategory.kErrorCateServerRet;
                        errorCode = rawJson.optInt("ret");
                        errorMessage = readServerMsg();
                        data = rawJson.optJSONObject("data");
                        if (data == null) {
                            data = new JSONObject();
                        }
                    }
                } else {
                    // Plain requests keep data null on success. Only web-API results get data and
                    // serverMessage.
                    if (isWebApi) {
                        data = rawJson.optJSONObject("data");
                        serverMessage = rawJson.optString("msg");
                        if (data == null) {
                            data = new JSONObject();
                        }
                    }
                }
            }
        }

        /**
         * Only ret == 1 marks success. A missing ret reads as 0 through optInt and so counts as
         * failure. parseResult ignores the return value.
         */
        private int parseRet() {
            int ret = 0;
            if (rawJson != null) {
                ret = rawJson.optInt("ret");
            }
            if (ret == 1) {

                success = true;
            }
            return ret;
        }

        /**
         * 401, 400 and 404 map to fixed texts, and the 404 text depends on isWebApi. Any other
         * status is appended to a generic text: 503 gives "Server process error, msg: 503" in a
         * non-Chinese locale.
         */
        private String buildErrorMessage(boolean isWebApi) {
            final String errMsg;
            if (401 == httpCode) {
                errMsg = DeviceUtils.isChineseLocale() ? "服务器认证失败" : " Server authorization failure";

            } else if (400 == httpCode) {
                errMsg = DeviceUtils.isChineseLocale() ? "请求参数错误" : "Requested parameters error";
            } else if (404 == httpCode) {
                if (isWebApi) {
                    errMsg = DeviceUtils.isChineseLocale() ? "请求服务不存在" : "non-existent requested service";
                } else {
                    errMsg = DeviceUtils.isChineseLocale() ? "请求文件不存在" : "non-existent requested doc";
                }
            } else {
                errMsg = (DeviceUtils.isChineseLocale() ? "服务器处理失败，错误码: " : "Server process error, msg: ") + httpCode;
            }
            return errMsg;
        }

        private String readServerMsg() {
            return rawJson.optString("msg");
        }

        /**
         * call is null when the request was never sent, as in the catch blocks of the sync and
         * async builders. Timeouts also put the call's server IP into failedHosts, which makes
         * StatsInterceptor hold back that route. Example: an UnknownHostException while online
         * gives code 1002 and the network-exception text followed by the class name.
         */
        private void parseThrowable(Call call, Throwable throwable) {
            exception = throwable;
            Logger.warn(throwable.toString());
            if (!NetworkMonitor.isConnected()) {
                errorCode = 1001;
                errorMessage = DeviceUtils.isChineseLocale() ? "您的网络状况较差，请检查网络连接~" : "Your network connection is poor, please check it.";
            } else {
                // The default text is the exception's simple class name. Only timeouts and the
                // listed socket, interrupt, SSL and unknown-host classes get a friendlier text.
                String clazz = throwable.getClass().getSimpleName();
                String errorText = clazz;
                if (throwable instanceof SocketTimeoutException || throwable instanceof ConnectTimeoutException) {
                    errorText = DeviceUtils.isChineseLocale() ? "网络连接超时" : "Connection timeout";
                    if (callHosts.containsKey(call)) {
                        String host = callHosts.get(call);
                        if (!TextUtils.isEmpty(host)) {
                            failedHosts.put(host, System.currentTimeMillis());
                        }
                    }
                } else if (throwable instanceof SocketException || throwable instanceof InterruptedException || throwable instanceof SSLException || throwable instanceof UnknownHostException) {
                    errorText = (DeviceUtils.isChineseLocale() ? "网络连接异常，请检查网络后重试: " : "Network exception, please check it: ") + clazz;
                }
                if (throwable instanceof UnknownHostException) {
                    errorCode = 1002;
                } else {
                    errorCode = 1000;
                }
                // getSimpleName returns an empty string for anonymous classes, which would
                // otherwise leave the message blank.
                if (TextUtils.isEmpty(errorText)) {
                    errorText = (DeviceUtils.isChineseLocale() ? "网络连接异常，请检查网络后重试" : "Network exception, please check it.");
                }
                errorMessage = errorText;
            }
        }

        public HttpResult() {

        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        /**
         * Integer division by 100, so any code from 200 to 299 passes. For example, 206 from a
         * ranged download passes and 304 does not.
         */
        public boolean isHttpSuccess() {
            return 2 == (httpCode / 100);
        }

        public Throwable getException() {
            return exception;
        }

        public String errorMessage() {
            return errorMessage;
        }

    }

    /**
     * Called by applyParams. It changes the given JSON in place.
     */
    public interface ParamsInterceptor {
        void apply(JSONObject json);
    }

    /**
     * onConnectionResponse and onRequestFailed come from StatsInterceptor, with retry always 0.
     * onResponse2 comes from buildResult, only for failed results. onDnsResolved comes from
     * HttpDnsResolver.lookup, with the IP source "ali-httpdns" or "local".
     */
    public interface NetworkListener {
        void onConnectionResponse(Call call, Response response, Connection connection, int retry);

        void onResponse2(Call call, Response response, int length, String msg);

        void onDnsResolved(String host, List<InetAddress> ips, int spent, String msg, String server);

        void onRequestFailed(long startTime, Call call, Request request, Connection connection, int spent, IOException exception);
    }

    /**
     * The ip argument is the server IP from callHosts, or an empty string when none was recorded
     * for the call.
     */
    public interface ReportListener {
        void onFastRequest(String protocol, String host, String ip);

        void onSlowRequest(String protocol, String host, String ip);
    }

    public interface ErrorListener {
        void onError(String message);
    }

    /**
     * Called synchronously from setBaseUrl with the new value, which may be null.
     */
    public interface HostListener {
        void onHostChanged(String url);
    }

    public void setParamsInterceptor(ParamsInterceptor interceptor) {
        this.paramsInterceptor = interceptor;
    }

    /**
     * The new base applies only to urls resolved after this call. Requests already built keep
     * their full url.
     */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        if (hostListener != null) {
            hostListener.onHostChanged(baseUrl);
        }
    }

    /**
     * 将所有的公共参数向json中添加
     */
    public JSONObject applyParams(JSONObject json) {
        // A null input becomes a fresh object, so callers always get a non-null JSON. A given
        // object is changed in place and returned.
        if (null == json) {
            json = new JSONObject();
        }

        if (paramsInterceptor != null) {
            paramsInterceptor.apply(json);
        }

        return json;
    }

    /**
     * 将json转换成url参数的query表达式
     *
     * @param json 要转换的参数
     * @return url参数的query表达式
     */
    private static String toQueryString(JSONObject json) {
        // Null gives an empty string. Pairs follow the JSONObject's key iteration order.
        if (json == null) {
            return "";
        }
        Iterator<String> i = json.keys();
        StringBuilder builder = new StringBuilder();
        try {
            while (i.hasNext()) {
                String key = i.next();
                Object value = json.opt(key);
                // Values are URL-encoded as UTF-8 but keys are not. For example, {"a":"x y"} gives
                // a=x+y.
                builder.append(key).append('=').append(URLEncoder.encode(value.toString(), "utf-8"));
                if (i.hasNext()) {
                    builder.append('&');
                }
            }
        } catch (Exception ignored) {

        }
        return builder.toString();
    }

    String resolveUrl(String url) {
        if (baseUrl == null) {
            return url;
        }
        if (url == null || url.length() == 0) {
            url = baseUrl;
        } else if (!(url.startsWith("http:") || url.startsWith("https:"))) {

            if (baseUrl.endsWith("/") && url.startsWith("/")) {
                url = baseUrl + url.substring(1);
            } else {
                url = baseUrl + url;
            }
        }
        return url;
    }

    /**
     * The name is fixed, so a later resumable download for the same path finds and continues the
     * same partial file.
     */
    private static File tempFile(String destFilePath) {
        return new File(destFilePath + ".tmp");
    }

    /**
     * addHeader adds a header without replacing an existing one of the same name. The map's
     * insertion order becomes the header order.
     */
    private static void addHeaders(Request.Builder builder, LinkedHashMap<String, String> headers) {
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * 构建http请求的结果对象。
     *
     * @param call     http请求的call对象
     * @param response okhttp的返回结果
     * @param useRet   是否使用ret解析错误。
     * @return 解析后的http请求结果
     */
    private static HttpResult buildResult(Call call, Response response, boolean useRet) throws IOException {
        // Stays -1 when the response has no body, and onResponse2 then receives -1.
        int length = -1;
        HttpResult result = new HttpResult();
        result.httpCode = response.code();
        result.headers = response.headers();
        ResponseBody body = response.body();
        if (null != body) {
            // The whole body is read into memory and then closed. The response cannot be read
            // again after this.
            final byte[] bytes = body.bytes();

            MediaType mediaType = body.contentType();
            // Uses the charset from Content-Type, and UTF-8 when there is none or OkHttp gives
            // none.
            Charset charset = mediaType != null ? mediaType.charset(Util.UTF_8) : Util.UTF_8;
            if (charset == null) {
                charset = Util.UTF_8;
            }

            result.responseBody = new String(bytes, charset.name());
            length = bytes.length;

            body.close();
        }
        // Only a 200 with useRet is parsed as JSON. Any other 2xx leaves rawJson empty, so ret
        // reads as 0 and parseResult reports a server-category failure.
        if (200 == result.httpCode && useRet) {
            try {
                result.rawJson = new JSONObject(result.responseBody);
            } catch (JSONException e) {
                // Setting the message here makes parseResult return early, so success stays false
                // and data stays null.
                result.rawJson = new JSONObject();
                Logger.warn("json parse fail, _respondStr: " + result.responseBody);
                result.setErrorMessage("响应解析失败");
            }

        }
        result.parseResult(useRet);
        // statsListener hears only about failed results from this method.
        if (!result.success) {
            if (statsListener != null) {
                statsListener.onResponse2(call, response, length, result.errorMessage);
            }
        }

        return result;
    }

    private static void initHttpDns(Context context, boolean httpDnsEnabled) {
        // Same double-checked pattern as initInstance. The resolver is created once per process.
        if (httpDns == null) {
            synchronized (NetworkClient.class) {
                if (httpDns == null) {
                    httpDns = new HttpDnsResolver(context, httpDnsEnabled);
                }
            }
        }
    }

    /**
     * Builds the shared client only on first use. A later instance would reuse it along with its
     * resolver and interceptor.
     */
    private void initClient() {
        if (httpClient == null) {
            synchronized (NetworkClient.class) {
                if (httpClient == null) {
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    builder.connectTimeout(15, TimeUnit.SECONDS);
                    builder.readTimeout(15, TimeUnit.SECONDS);
                    builder.writeTimeout(15, TimeUnit.SECONDS);
                    builder.retryOnConnectionFailure(true);

                    // Every host lookup by this client goes through HttpDnsResolver.lookup.
                    builder.dns(httpDns);
                    builder.hostnameVerifier(SecureHostnameVerifier.createVerifier());
                    // A network interceptor runs after a connection is chosen. This is why
                    // StatsInterceptor can read the socket address and route.
                    builder.addNetworkInterceptor(statsInterceptor);
                    builder.cookieJar(new WebCookieJar());

                    // A new listener for each call, used only to stamp callStartTimes at
                    // callStart.
                    builder.eventListenerFactory(new EventListener.Factory() {
                        @Override
                        public EventListener create(final Call call) {
                            return new EventListener() {

                                @Override
                                public void callStart(Call call) {
                                    callStartTimes.put(call, System.currentTimeMillis());
                                }

                            };
                        }
                    });
                    // Right after building, the dispatcher's per-host limit is raised from
                    // OkHttp's default of 5 to 10.
                    httpClient = builder.build();

                    // 设置每台主机最多的并发请求数。
                    httpClient.dispatcher().setMaxRequestsPerHost(10);
                }
            }
        }
    }

    // 以multipart表单上传文件，上传前先添加公共参数。
    public HttpResult upload(String requestUrl, Collection<FilePart> files, JSONObject postBodyJson) {
        return postMultipart(requestUrl, files, applyParams(postBodyJson));
    }

    // 以multipart表单上传文件，json参数作为“json”字段上传。
    public HttpResult postMultipart(String path, Collection<FilePart> files, JSONObject postBodyJson) {
        // Any exception while building or running the request becomes a failed result, so the
        // caller never gets null.
        HttpResult result = null;
        try {
            path = resolveUrl(path);
            // Runs after resolveUrl, so relative upload paths also get the upload host.
            path = replaceUploadHost(path);
            MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder();
            requestBodyBuilder.setType(MultipartBody.FORM);
            if (files != null) {
                for (FilePart part : files) {
                    // Each part streams from its file. The file name sent in the form is
                    // File.getName.
                    requestBodyBuilder.addFormDataPart(part.fieldName, part.file.getName(), RequestBody.create(MediaType.parse(part.contentType), part.file));
                }
            }
            if (postBodyJson != null) {
                requestBodyBuilder.addFormDataPart("json", postBodyJson.toString());
            }
            Request.Builder builder = new Request.Builder();
            builder.url(path);
            builder.post(requestBodyBuilder.build());
            HttpRequest httpReq = new HttpRequest(builder.build());
            // useRet is true, so success is judged by the JSON ret field of a 200 response.
            result = executeSync(httpReq, true);

        } catch (Exception ex) {
            ex.printStackTrace();
            // A request that could not be built still gives a failed result, not null.
            result = new HttpResult();
            result.parseThrowable(null, ex);
        }
        return result;
    }

    /**
     * 同步下载，并支持断点续传
     *
     * @param subUrl           文件地址
     * @param destFilePath     目标文件路径
     * @param postData         请求参数
     * @param allowRange       是否断点续传
     * @param checkIntegrity   是否校验文件完整性
     * @param listener         下载进度监听
     * @param progressInterval 进度回调的最小间隔（毫秒）
     * @return 下载结果对象
     */
    public HttpResult downloadFile(String subUrl,
                                   String destFilePath,
                                   JSONObject postData,
                                   boolean allowRange,
                                   boolean checkIntegrity,
                                   DownloadRequest.ProgressListener listener,
                                   int progressInterval) {

        // Only the url is resolved. No common params or signature are added to downloads.
        String fileUrl = resolveUrl(subUrl);
        File tempDest;
        // A resumable download reuses the fixed .tmp name. Any other download picks a random
        // suffix from 0 to 999 and first deletes a leftover file with that name.
        if (allowRange) {
            tempDest = tempFile(destFilePath);
        } else {
            tempDest = new File(destFilePath + ".tmp." + (int) (Math.random() * 1000));
            // noinspection ResultOfMethodCallIgnored
            tempDest.delete();
        }
        File dir = tempDest.getParentFile();
        if (dir != null && !dir.exists()) {
            // noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }

        Request.Builder builder = new Request.Builder();
        builder.url(fileUrl);

        // A POST body is the JSON exactly as given, without applyParams.
        if (postData == null) {
            builder.get();
        } else {
            builder.post(RequestBody.create(jsonType, postData.toString()));
        }

        // 断点续传，设置Range头
        if (allowRange) {
            // The resume point is the partial file's length. For example, 4096 bytes already on
            // disk sends Range: bytes=4096-.
            long size = tempDest.length();
            if (size > 0) {
                builder.header("Range", "bytes=" + size + "-");
            }
        }
        final Request request = builder.build();
        final HttpResult result = new HttpResult();
        final Call call = httpClient.newCall(request);
        FileOutputStream outStream = null;
        InputStream inStream = null;
        try {
            Response response = call.execute();
            result.httpCode = response.code();
            result.headers = response.headers();
            boolean success = result.isHttpSuccess();
            if (success && checkIntegrity) {
                // 从http响应的头中看看有没有“sdserververify”字段。
                List<String> serververify = response.headers("sdserververify");
                // Only the presence of the header counts. Its value is not checked.
                success = (serververify != null) && (serververify.size() > 0);
                if (!success) {
                    result.setErrorMessage("响应头校验失败");
                }
            }
            // Read now and used after the rename for the MD5 comparison.
            String responseMd5 = result.headers == null ? "" : result.headers.get("Content-MD5");

            if (!success) {
                response.close();
            } else {
                List<String> contentRange = response.headers("Content-Range");
                // A server that ignores Range answers without Content-Range. The stale partial
                // file is then deleted, so the full body is written from byte zero.
                if (tempDest.length() > 0 && (contentRange == null || contentRange.size() == 0)) {
                    // 如果没有命中断点，则从头开始下载
                    //noinspection ResultOfMethodCallIgnored
                    tempDest.delete();
                }

                ResponseBody body = response.body();
                if (null != body) {

                    // The progress total is the bytes on disk plus Content-Length. For example,
                    // 4096 on disk plus a 1000-byte remainder gives total 5096, with current
                    // starting at 4096.
                    int total = (int) tempDest.length();
                    int current = total;
                    total += body.contentLength();
                    if (listener != null) {
                        listener.onProgress(total, current);
                    }
                    final byte[] buf = new byte[1024 * 16];
                    // 追加内容
                    long lastProgressTime = 0L;
                    inStream = body.byteStream();
                    // Appends only for resumable downloads. Otherwise the temp file is
                    // overwritten.
                    outStream = new FileOutputStream(tempDest, allowRange);
                    int readed;
                    while (-1 != (readed = inStream.read(buf))) {
                        outStream.write(buf, 0, readed);
                        if (listener != null) {
                            current += readed;
                            long now = System.currentTimeMillis();
                            // At most one callback per progressInterval ms. The first chunk always
                            // reports because lastProgressTime starts at 0. Bytes read after the
                            // last report within an interval are not reported.
                            if (now > progressInterval + lastProgressTime) {
                                listener.onProgress(total, current);
                                lastProgressTime = now;
                            }
                        }
                    }
                }
                // An empty temp file after a successful response is reported as status 404, which
                // parseResult treats as a failure.
                if (0 == tempDest.length()) {
                    result.httpCode = 404;
                } else {
                    File destFile = new File(destFilePath);
                    // 重命名临时文件名为文件最终文件名
                    // 下载文件的md5要跟http响应头里的Content-md5一致。
                    destFile.delete();
                    if (!tempDest.renameTo(destFile)) {
                        result.setErrorMessage("重命名文件失败");
                    } else {
                        // The check runs only when the server sent Content-MD5. It is compared
                        // with the Base64 digest, both trimmed because Base64.DEFAULT output ends
                        // in a newline. A mismatch deletes the file and reports through
                        // errorListener.
                        if (!TextUtils.isEmpty(responseMd5)) {
                            String fileMd5 = computeMd5(destFile);
                            if (!TextUtils.isEmpty(fileMd5)) {
                                if (!TextUtils.equals(responseMd5.trim(), fileMd5.trim())) {
                                    result.setErrorMessage("文件MD5校验失败");
                                    if (!destFile.delete()) {
                                        Log.e("download", "delete file failure: " + destFile.getAbsolutePath());
                                    }

                                    Log.i("download", "check failure");

                                    reportError("getFile response data MD5 error, fileUrl: " + fileUrl + ", data length: " + destFile.length() + ", responseMD5: " + responseMd5 + ", fileMD5:" + fileMd5.trim());
                                } else {
                                    Log.i("download", "check success");
                                }
                            } else {
                                // An empty local digest means computeMd5 failed. This case is
                                // reported, but the file is kept and no error message is set.
                                reportError("getFile response data Content-MD5 Base64 decode error, fileUrl: " + fileUrl + ", data length: " + destFile.length() + ", Content-MD5: " + responseMd5);
                            }

                        }

                    }
                }
            }

        } catch (IOException exception) {
            String msg = exception == null ? "IOException" : exception.getMessage();
            Log.e(getClass().getSimpleName(), msg);
            result.setErrorMessage(msg);
            // parseThrowable overwrites the message set just above with its own text and keeps the
            // exception.
            result.parseThrowable(call, exception);
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        // After a successful rename the temp path no longer exists. This delete therefore only
        // clears the temp file left by failures or empty bodies.
        if (!allowRange) {
            // 不需要断点续传，则删除本地文件
            // noinspection ResultOfMethodCallIgnored
            tempDest.delete();
        }

        // Success follows the status code alone unless an error message was already set. For
        // example, a 200 with an MD5 mismatch gives success false.
        result.parseResult(false);
        return result;
    }

    private void reportError(String msg) {
        if (errorListener != null) {
            errorListener.onError(msg);
        }
    }

    /**
     * The hex digest from FileUtils is decoded to raw bytes and then Base64-encoded to match the
     * form of Content-MD5. Any failure gives an empty string.
     */
    private String computeMd5(File file) {
        String md5 = null;
        if (file != null) {
            try {
                md5 = Base64.encodeToString(HexCodec.decodeHex(FileUtils.computeMd5(file)), Base64.DEFAULT);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        return md5 == null ? "" : md5;
    }

    /**
     * On a 2xx response this returns the open body stream, which the caller must close. It returns
     * null on a non-2xx status, a missing body or an IOException. No params or signature are
     * added.
     */
    public InputStream openStream(String url) {
        InputStream stream = null;
        url = resolveUrl(url);
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.get();

        final HttpResult result = new HttpResult();
        final Call call = httpClient.newCall(builder.build());
        try {
            Response response = call.execute();
            result.httpCode = response.code();
            result.headers = response.headers();
            if (result.isHttpSuccess()) {
                ResponseBody body = response.body();
                if (null != body) {
                    stream = body.byteStream();
                }
            } else {
                // Closing releases the connection, because no stream is handed out for a failed
                // status.
                response.close();
            }
        } catch (IOException exception) {
            exception.printStackTrace();
        }
        return stream;
    }

    /**
     * Defaults to adding the common params to the query string.
     */
    public HttpResult getSync(String url, boolean useRet, LinkedHashMap<String, String> headers) {
        return getSync(url, useRet, headers, true);
    }

    public HttpResult getSync(String url, boolean useRet, LinkedHashMap<String, String> headers, boolean isApplyParams) {
        HttpResult result = null;
        try {
            url = resolveUrl(url);
            Request.Builder builder = new Request.Builder();
            if (isApplyParams) {
                if (!url.contains("?")) {
                    url = url + "?";
                }
                if (!url.endsWith("&")) {
                    url = url + "&";
                }
                url = url + toQueryString(applyParams(null));
            }

            builder.url(url);
            builder.get();
            addHeaders(builder, headers);
            // The callback is null, so executeSync only returns the result.
            HttpRequest httpReq = new HttpRequest(builder.build(), null);
            result = executeSync(httpReq, useRet);

        } catch (Exception ex) {
            ex.printStackTrace();
            // A request that could not be built still gives a failed result, not null.
            result = new HttpResult();
            result.parseThrowable(null, ex);
        }
        return result;
    }

    /**
     * Returns null when building fails. The callback still receives the failure on the main
     * looper.
     */
    public HttpRequest getAsync(String url, LinkedHashMap<String, String> headers, HttpRequest.ResultCallback callback) {
        HttpRequest httpReq = null;
        try {
            url = resolveUrl(url);
            Request.Builder builder = new Request.Builder();
            builder.url(url);
            builder.get();
            addHeaders(builder, headers);
            httpReq = new HttpRequest(builder.build(), callback);
            // shouldUseHttpDns's answer is passed as enqueue's useRet argument. For urls it
            // accepts, success is judged by JSON ret; for others, by the status code.
            boolean useHttpDns = shouldUseHttpDns(url);
            enqueue(httpReq, useHttpDns);

        } catch (Exception ex) {
            ex.printStackTrace();
            postFailure(callback, ex);
        }
        return httpReq;
    }

    /**
     * A request that could not be built still answers its callback, on the main looper as enqueue's do.
     */
    private static void postFailure(final HttpRequest.ResultCallback callback, Exception ex) {
        // Does nothing without a callback. The result is always posted, even from the main thread,
        // so the callback never runs inside the caller's own frame.
        if (null != callback) {
            final HttpResult failedResult = new HttpResult();
            failedResult.parseThrowable(null, ex);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(failedResult);
                }
            });
        }
    }

    /**
     * Raw bytes are posted without common params or a signature. enqueue is called with useRet
     * true, so the response is judged by JSON ret.
     */
    public void postBytesAsync(String url, byte[] bytes, HttpRequest.ResultCallback callback) {
        try {
            url = resolveUrl(url);

            Request.Builder builder = new Request.Builder();
            builder.url(url);
            builder.post(RequestBody.create(octetType, bytes));
            HttpRequest httpReq = new HttpRequest(builder.build(), callback);
            enqueue(httpReq, true);

        } catch (Exception ex) {
            ex.printStackTrace();
            postFailure(callback, ex);
        }

    }

    public HttpResult postJsonSync(String url, JSONObject postData) {
        HttpResult result = null;
        try {
            url = resolveUrl(url);
            // applyParams never returns null, so the body is the JSON with the common fields
            // added.
            postData = applyParams(postData);

            final String rawData;
            if (postData == null) {
                rawData = "{}";
            } else {
                rawData = postData.toString();
            }

            Request.Builder builder = new Request.Builder();
            // The signature is the native MD5 of the exact body string, added as sign with v=1.
            // The body must not change after this point, or the signature no longer matches it.
            builder.url(appendSign(url, md5(rawData)));
            builder.post(RequestBody.create(jsonType, rawData));
            HttpRequest httpReq = new HttpRequest(builder.build());
            result = executeSync(httpReq, true);
        } catch (Exception ex) {
            ex.printStackTrace();
            // A request that could not be built still gives a failed result, not null.
            result = new HttpResult();
            result.parseThrowable(null, ex);
        }
        return result;
    }

    /**
     * Same signing as postJsonSync. If building fails, the method returns null and the callback
     * gets the failure on the main looper.
     */
    public HttpRequest postJsonAsync(String url, JSONObject postData, HttpRequest.ResultCallback callback) {
        HttpRequest httpReq = null;
        try {
            url = resolveUrl(url);
            postData = applyParams(postData);

            Request.Builder builder = new Request.Builder();
            final String rawData = postData.toString();
            builder.url(appendSign(url, md5(rawData)));
            builder.post(RequestBody.create(jsonType, rawData));
            httpReq = new HttpRequest(builder.build(), callback);
            enqueue(httpReq, true);

        } catch (Exception ex) {
            ex.printStackTrace();
            postFailure(callback, ex);
        }
        return httpReq;
    }

    public static void setUploadHostDisabled(boolean isUploadReplaceDisabled) {
        uploadHostDisabled = isUploadReplaceDisabled;
    }

    /**
     * String.replace changes every occurrence of the host text in the url, not only the authority
     * part.
     */
    private String replaceUploadHost(String url) {
        //上传的时候修改成upload host
        if (isUploadPath(url) && !uploadHostDisabled) {
            String host = Uri.parse(url).getHost();
            if (!TextUtils.isEmpty(host)) {
                url = url.replace(host, "upload.kidsapp.example");
            }
        }
        return url;
    }

    /**
     * Only the parsed path is compared, so a query string does not affect the match. For example,
     * .../upload/photo?x=1 matches /upload/photo.
     */
    private boolean isUploadPath(String url) {
        String path;
        if (!TextUtils.isEmpty(url)) {
            path = Uri.parse(url).getPath();
            for (String uploadPath : uploadPaths) {
                if (!TextUtils.isEmpty(path)) {
                    if (path.endsWith(uploadPath)) {
                        return true;
                    }

                }
            }
            return false;
        }
        return false;
    }

    /**
     * Null gives false. A url without an http or https prefix gives true. An absolute url must be
     * known to DomainManager or contain the app's domain.
     */
    private boolean shouldUseHttpDns(String url) {
        boolean useHttpDns;
        if (url == null) {
            useHttpDns = false;
        } else if (url.startsWith("http:") || url.startsWith("https:")) {
            // 判断是否为已知服务器
            boolean isKnownHost = DomainManager.isKnownHost(url);
            if (!isKnownHost) {
                // 未知域名，须属于.kidsapp.example
                useHttpDns = url.contains(".kidsapp.example");
            } else {
                useHttpDns = true;
            }
        } else {
            useHttpDns = true;
        }
        return useHttpDns;
    }

    /**
     * Native MD5 of the text through StringKit. The returned bytes are decoded with the platform
     * default charset.
     */
    private String md5(String text) {
        StringKit kit = new StringKit();
        return new String(kit.encodeMD5Native(text));
    }

    private String appendSign(String url, String sign) {
        if (url.contains("?")) {
            return url + "&sign=" + sign + "&v=1";
        } else {
            return url + "?sign=" + sign + "&v=1";
        }
    }

    /**
     * Serves both as OkHttp's Dns and as the HTTPDNS service's degradation filter. Lookups use the
     * service's async cache and fall back to system DNS when it returns nothing.
     */
    private static class HttpDnsResolver implements DegradationFilter, Dns {
        HttpDnsService service;

        private volatile boolean httpDnsEnabled;

        public HttpDnsResolver(Context context, boolean httpDnsEnabled) {
            service = HttpDns.getService(context.getApplicationContext(), "YOUR_HTTPDNS_ACCOUNT_ID");
            // Lets the service return cached IPs whose lifetime has passed.
            service.setExpiredIPEnabled(true);
            // Registered so the service asks shouldDegradeHttpDNS for each host.
            service.setDegradationFilter(this);
            //预解析域名
            service.setPreResolveHosts(new ArrayList<>(Arrays.asList("m.kidsapp.example", "picturebook.kidsapp.example", "www.kidsapp.example")));
            this.httpDnsEnabled = httpDnsEnabled;
        }

        /**
         * Literal IPs are parsed without a DNS query. Entries that fail to parse are skipped, so
         * the list can be shorter than the input or empty.
         */
        public static List<InetAddress> toInetAddresses(String[] ips) {
            int length = ips.length;
            List<InetAddress> result = new ArrayList<>();
            for (int i = 0; i < length; i++) {
                try {
                    result.add(InetAddress.getByName(ips[i]));
                } catch (Exception ex) {

                }
            }
            return result;
        }

        /**
         * Both the http.proxyHost and http.proxyPort system properties must be set.
         */
        public static boolean isProxyConfigured() {
            String host = System.getProperty("http.proxyHost");
            String port = System.getProperty("http.proxyPort");
            int aPort = Integer.parseInt(port != null ? port : "-1");
            return host != null && aPort != -1;
        }

        @Override
        public List<InetAddress> lookup(String hostname) throws UnknownHostException {
            String method = "ali-httpdns";
            long startTime = System.currentTimeMillis();
            try {
                // The async call answers from the cache at once and may return null or an empty
                // array.
                String[] IPList = service.getIpsByHostAsync(hostname);
                //如果httpdns没有返回ip列表，降级系统dns
                List<InetAddress> addresses = null;
                if (IPList != null && IPList.length > 0) {
                    addresses = toInetAddresses(IPList);
                }

                // An empty HTTPDNS answer falls back to system DNS and labels the source local.
                if (addresses == null || addresses.size() == 0) {
                    addresses = Dns.SYSTEM.lookup(hostname);
                    method = "local";
                }
                int time = (int) (System.currentTimeMillis() - startTime);
                if (statsListener != null) {
                    statsListener.onDnsResolved(hostname, addresses, time, null, method);
                }
                return addresses;
            } catch (Exception e) {
                String msg = e.getMessage();
                int time = (int) (System.currentTimeMillis() - startTime);
                if (statsListener != null) {
                    statsListener.onDnsResolved(hostname, null, time, msg, "local");
                }
                if (e instanceof UnknownHostException) {
                    throw e;
                } else {
                    throw new UnknownHostException(hostname + ":" + msg);
                }
            }
        }

        @Override
        public boolean shouldDegradeHttpDNS(String hostname) {
            return isProxyConfigured() || !httpDnsEnabled;
        }
    }

    /**
     * Runs once per network request. It records the connected IP, applies the failed-IP route
     * rule, and times the exchange for StatisticsManager.
     */
    private static class StatsInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            try {

                //失败的连接检测
                Connection connection = chain.connection();
                if (connection != null) {
                    // Any exception in this block is caught and printed below, so the request
                    // still proceeds.
                    String host = connection.socket().getInetAddress().getHostAddress();
                    if (!TextUtils.isEmpty(host)) {
                        Call call = chain.call();
                        callHosts.put(call, host);
                        // Within 30 minutes (1,800,000 ms) of a timeout, the route is marked
                        // failed in OkHttp's route database, so later connections try other routes
                        // first. After that, the entry is dropped and the route is marked
                        // connected again.
                        if (failedHosts.containsKey(host)) {
                            long time = failedHosts.get(host);
                            RouteDatabase routeDatabase = Internal.instance.routeDatabase(httpClient.connectionPool());
                            Route connRoute = connection.route();
                            if (System.currentTimeMillis() - time < 1000 * 60 * 30) {
                                if (!routeDatabase.shouldPostpone(connRoute)) {
                                    routeDatabase.failed(connRoute);
                                }
                            } else {
                                failedHosts.remove(host);
                                routeDatabase.connected(connRoute);
                            }
                        }
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            Request request = chain.request();
            String path = request.url().toString();
            if (!TextUtils.isEmpty(path)) {
                if (instance != null && instance.baseUrl != null && path.contains(instance.baseUrl)) {
                    path = path.replace(instance.baseUrl, "");
                    if (path.contains("?")) {
                        int index = path.indexOf("?");
                        path = path.substring(0, index);
                    }

                } else {
                    path = "";
                }
            }
            long start = System.currentTimeMillis();
            try {
                Response response = chain.proceed(request);
                if (statsListener != null) {
                    statsListener.onConnectionResponse(chain.call(), response, chain.connection(), 0);
                }

                if (!TextUtils.isEmpty(path)) {
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("apiname", path);
                        // Type 1 records server time, from the request's sent timestamp to the
                        // response's received timestamp. Type 2 below records the wall time until
                        // a failure.
                        StatisticsManager.getInstance().recordValue(1
                                , (int) (response.receivedResponseAtMillis() - response.sentRequestAtMillis())
                                , obj);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }

                }

                return response;
            } catch (IOException e) {
                int time = (int) (System.currentTimeMillis() - start);
                if (statsListener != null) {
                    statsListener.onRequestFailed(start, chain.call(), request, chain.connection(), time, e);
                }
                if (!TextUtils.isEmpty(path)) {
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("apiname", path);
                        StatisticsManager.getInstance().recordValue(2, time, obj);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
                // Rethrown so OkHttp's own failure and retry handling still runs.
                throw e;
            }
        }

    }

    /**
     * Gives https when the url is empty or malformed.
     */
    private String getProtocol(String url) {
        String protocol;
        if (TextUtils.isEmpty(url)) {
            protocol = "https";
        } else {
            try {
                URL aUrl = new URL(url);
                protocol = aUrl.getProtocol();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                protocol = "https";
            }
        }
        return protocol;
    }

    /**
     * Gives an empty string when the url is empty or malformed.
     */
    private String getHost(String url) {
        String host;
        if (TextUtils.isEmpty(url)) {
            host = "";
        } else {
            try {
                URL aUrl = new URL(url);
                host = aUrl.getHost();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                host = "";
            }
        }
        return host;
    }

    /**
     * The IP comes from callHosts, so this has to run before result delivery removes the call's
     * entry.
     */
    private void reportSlow(Call call) {
        if (call != null && reportListener != null) {
            String protocol = getProtocol(call.request().url().toString());
            String host = getHost(call.request().url().toString());
            reportListener.onSlowRequest(protocol, host, callHosts.containsKey(call) ? callHosts.get(call) : "");
        }
    }

    private void reportFast(Call call) {
        if (call != null && reportListener != null) {
            String protocol = getProtocol(call.request().url().toString());
            String host = getHost(call.request().url().toString());
            reportListener.onFastRequest(protocol, host, callHosts.containsKey(call) ? callHosts.get(call) : "");
        }
    }

    /**
     * The callbacks run on OkHttp's dispatcher threads. Each result is handed to the request's
     * callback on the main looper, and the call's callHosts entry is removed afterwards.
     */
    private void enqueue(final HttpRequest req, final boolean useRet) {
        if (req.request == null) {
            throw new InvalidParameterException("should set mRawRequest for req parameter");
        }

        req.call = httpClient.newCall(req.request);

        // 注意：以下内容处于非主线程中。
        final long startTime = System.currentTimeMillis();
        req.call.enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                // A cancelled request gets no callback at all.
                if (req.isCancelled()) {
                    return;
                }
                // A failure hands the url to DomainManager.promoteHost and sends a slow report.
                if (e != null) {
                    final String url = call.request().url().toString();
                    DomainManager.promoteHost(url);
                    reportSlow(call);
                } else {
                    reportFast(call);
                }

                // The exception decides the error, as on the sync path: 1001 offline, 1002 for an
                // unknown host, otherwise 1000.
                HttpResult result = new HttpResult();
                result.parseThrowable(call, e);
                // Returns at once, because parseThrowable has already set errorMessage.
                result.parseResult(useRet);
                if (null != req.callback) {
                    // If this is already the main thread, the callback runs inline. Otherwise it
                    // is posted to the main looper.
                    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                        req.callback.onResult(result);
                    } else {

                        final Handler mHandler = new Handler(Looper.getMainLooper());
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                req.callback.onResult(result);
                            }
                        });
                    }
                }
                if (e instanceof SocketTimeoutException || e instanceof ConnectTimeoutException) {
                    if (callHosts.containsKey(call)) {
                        String host = callHosts.get(call);
                        if (!TextUtils.isEmpty(host)) {
                            failedHosts.put(host, System.currentTimeMillis());
                        }

                    }
                }
                // Removed last, after reportSlow, reportFast and parseThrowable have read it.
                if (callHosts.containsKey(call)) {
                    callHosts.remove(call);
                }
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                // Slow means more than 3000 ms since enqueue, queue time included, or a 5xx
                // status. Either one hands the url to DomainManager.promoteHost.
                if (System.currentTimeMillis() - startTime > 3000 || isServerError(response)) {
                    final String url = call.request().url().toString();
                    DomainManager.promoteHost(url);
                    reportSlow(call);
                } else {
                    reportFast(call);
                }
                HttpResult built;
                // A failure while reading the body becomes a transport error in the result, so the
                // callback still runs.
                try {
                    built = buildResult(call, response, useRet);
                } catch (IOException e) {
                    built = new HttpResult();
                    built.parseThrowable(call, e);
                    built.parseResult(useRet);
                }
                final HttpResult result = built;
                if (null != req.callback) {
                    if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                        req.callback.onResult(result);
                    } else {
                        final Handler mHandler = new Handler(Looper.getMainLooper());
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                req.callback.onResult(result);
                            }
                        });
                    }
                }
                if (callHosts.containsKey(call)) {
                    callHosts.remove(call);
                }
            }
        });
    }

    /**
     * True only for status codes 500 to 599, inclusive.
     */
    private boolean isServerError(Response response) {
        boolean isServerError = false;
        if (response != null) {
            int code = response.code();
            if (code >= 500 && code <= 599) {
                isServerError = true;
            }
        }
        return isServerError;
    }

    /**
     * Blocks the calling thread until the body is read, then runs any callback on that same
     * thread.
     */
    private HttpResult executeSync(HttpRequest req, boolean useRet) {
        if (req.request == null) {
            throw new InvalidParameterException("should set mRawRequest for req parameter");
        }
        req.call = httpClient.newCall(req.request);
        HttpResult result;
        try {
            long startTime = System.currentTimeMillis();
            Response response = req.call.execute();
            // Same slow rule as the async path, but timed from execute, so there is no queue wait.
            if (System.currentTimeMillis() - startTime > 3000 || isServerError(response)) {
                final String url = req.call.request().url().toString();
                DomainManager.promoteHost(url);
                reportSlow(req.call);
            } else {
                reportFast(req.call);
            }
            result = buildResult(req.call, response, useRet);
        } catch (SSLHandshakeException e) {
            result = new HttpResult();
            result.parseThrowable(req.call, e);
            final String url = req.call.request().url().toString();
            DomainManager.promoteHost(url);
            reportSlow(req.call);
        } catch (IOException e) {
            result = new HttpResult();
            result.parseThrowable(req.call, e);
            final String url = req.call.request().url().toString();
            DomainManager.promoteHost(url);
            reportSlow(req.call);
        }

        // The callback, if any, runs on the calling thread and is not posted.
        if (null != req.callback) {
            req.callback.onResult(result);
        }
        if (callHosts.containsKey(req.call)) {
            callHosts.remove(req.call);
        }
        return result;
    }

}
