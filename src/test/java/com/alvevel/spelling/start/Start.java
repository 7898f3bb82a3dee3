package com.alvevel.spelling.start;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.io.StringReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import appserver.AppServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the app-server stand-in on loopback, the Application the manifest names, then the
 * launcher and each activity it starts, driven by commands read from the file named by
 * -Dstart.script (else standard input; a named file that does not exist: none): screen, tap ID|TEXT,
 * long ID|TEXT, hold ID SECONDS [fingers=N], pull ID, swipe ID left|right, type ID TEXT, back, wait, open LINK, bridge MODULE.METHOD JSON, link URL,
 * reply ok|cancel [FILE], media FILE..., permission allow|deny, shot FILE.png, message FROM TEXT,
 * notification N, fail PATH, heal PATH, scan, home, launcher, choose [ACCEPT] [capture], logs [TYPE], wechat ok|cancel (an ID may be PARENT/ID). Each command prints the screen. Not part of the default test run
 * (its name does not end in Test); README "Start" gives the command.
 */
@RunWith(Start.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {RealTabs.Activity.class, RealTabs.Group.class, RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Manager.class,
        device.WebEngine.class})
public class Start {

    /** Starts the stand-in before Robolectric creates the Application. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
            try {
                AppServer.start();
            } catch (Exception e) {
                throw new InitializationError(e);
            }
        }
    }

    /** An activity on the stack with the one that started it, the intent and its request code (-1: no result asked). */
    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Activity requester;
        final Intent intent;
        final int requestCode;
        /** Paused while another activity covers it. */
        boolean paused;

        Entry(ActivityController<? extends Activity> controller, Activity requester, Intent intent, int requestCode) {
            this.controller = controller;
            this.requester = requester;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    /** The system's permission request and answer carry these (PackageManager's hidden extras). */
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private final List<Entry> stack = new ArrayList<>();
    /** Intents that no activity here resolves (an outside app's), newest last, until answered by reply. */
    private final List<Entry> unanswered = new ArrayList<>();
    /** The system's permission dialog open (the activity that asked, the request), until the permission command answers it. */
    private Entry permissionAsked;
    /** The activity the home key stopped (the app behind the launcher), until the launcher icon brings the app back. */
    private Entry hidden;
    private int toastsSeen;
    private int notificationsSeen;
    private int bridgeCalls;
    /** The page's last reply printed; one the page gets later (a call answered when it ends) prints with the screen. */
    private String pageGot;

    @Test
    public void run() throws Exception {
        String script = System.getProperty("start.script");
        // A named script that does not exist runs no commands: the start screen alone is printed.
        BufferedReader in = new BufferedReader(script == null || script.isEmpty()
                ? new InputStreamReader(System.in, StandardCharsets.UTF_8)
                : new File(script).exists() ? new InputStreamReader(new FileInputStream(script), StandardCharsets.UTF_8) : new StringReader(""));
        // Another device (e.g. -Dstart.qualifiers=large, a tablet): Robolectric's device qualifiers.
        if (System.getProperty("start.qualifiers", "").length() > 0) RuntimeEnvironment.setQualifiers(System.getProperty("start.qualifiers"));
        // The phone has a camera app; it is an outside app, answered with reply.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // The phone has an app market: it resolves market:// links, an outside app as the camera is.
        android.content.ComponentName market = new android.content.ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        android.content.IntentFilter marketLinks = new android.content.IntentFilter(Intent.ACTION_VIEW);
        marketLinks.addCategory(Intent.CATEGORY_DEFAULT);
        marketLinks.addDataScheme("market");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(market);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(market, marketLinks);
        // -Dstart.wechat=true: the phone has WeChat (device.WeChat), answered with wechat ok|cancel.
        if (Boolean.getBoolean("start.wechat")) device.WeChat.install();
        // The phone's media player (a device stand-in): any source plays for as long as its file runs.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source ->
                sound(org.robolectric.util.ReflectionHelpers.getField(source, "dataSource")));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        start(launcher, null, -1);
        settle();
        print("start");
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] words = line.split("\\s+", 3);
            try {
                command(words);
            } catch (Exception | AssertionError e) {
                System.out.println("! " + line + ": " + e);
            }
            settle();
            print(line);
        }
    }

    private void command(String[] w) throws Exception {
        Activity top = top();
        switch (w[0]) {
            case "screen": break;
            case "wait": pass(1000); break;
            case "back": key(top, KeyEvent.KEYCODE_BACK); break;
            case "tap": tap(find(top, join(w, 1))); break;
            case "long": longPress(find(top, join(w, 1))); break;
            case "hold": String[] held = w[2].split("\\s+(fingers=)?"); hold(find(top, w[1]), Double.parseDouble(held[0]), held.length > 1 ? Integer.parseInt(held[1]) : 1); break;
            case "pull": pull(find(top, w[1])); break;
            case "swipe": swipe(find(top, w[1]), w[2].equals("left")); break;
            case "type": ((EditText) find(top, w[1])).setText(w.length > 2 ? w[2] : ""); break;
            case "open": top.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(w[1]))); break;
            case "bridge": bridge(top, w[1], w.length > 2 ? w[2] : "{}"); break;
            case "link": link(top, w[1]); break;
            case "choose": choose(top, w.length > 1 ? w[1] : "", join(w, 1).endsWith("capture")); break;
            case "reply": reply(w[1].equals("ok"), w.length > 2 ? new File(w[2]) : null); break;
            case "permission": permission(w[1].equals("allow")); break;
            case "media": for (String file : join(w, 1).split("\\s+")) Gallery.add(new File(file)); break;
            case "camera": device.Camera.sees(new File(w[1])); break;
            case "shot": shot(top, w[1]); break;
            case "message": AppServer.start().imSend(Long.parseLong(w[1]), com.obvalia.account.UserAccount.getInstance().getUserId(), w[2]); break;
            case "notification": notification(Integer.parseInt(w[1])); break;
            case "fail": AppServer.start().setPathFailing(w[1], true); break;
            case "heal": AppServer.start().setPathFailing(w[1], false); break;
            case "logs": logs(w.length > 1 ? w[1] : null); break;
            case "scan": appserver.AccountApi.scanQr(AppServer.start()); break;
            case "home": home(); break;
            case "launcher": launcher(); break;
            case "wechat": device.WeChat.answer(w[1].equals("ok")); break;
            default: System.out.println("! unknown command " + w[0]);
        }
    }

    /** The home key: the top activity paused and stopped, the app told its UI is hidden; prints the pages of the log upload it makes. */
    private void home() throws Exception {
        if (hidden != null) throw new IllegalStateException("the app is behind the launcher already");
        hidden = stack.get(stack.size() - 1);
        if (!hidden.paused) hidden.controller.pause();
        hidden.paused = true;
        hidden.controller.stop();
        List<Map<String, Object>> logs = AppServer.start().logs;
        int before = logs.size();
        RuntimeEnvironment.getApplication().onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        for (int i = 0; i < 50 && logs.size() == before; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // what the stand-in received of log type 7: the page flow (refobj → obj), page times (stayseconds), events
        for (Map<String, Object> entry : records(logs.subList(before, logs.size()), "7")) System.out.println("log upload: " + entry.get("content"));
    }

    /** The launcher's icon of the app: the task's top activity started and resumed again. */
    private void launcher() {
        if (hidden == null) throw new IllegalStateException("the app is in front");
        if (!hidden.controller.get().isDestroyed()) hidden.controller.restart();
        hidden = null;
    }

    /** A key pressed and let go through the activity's key dispatch, as the phone's keys are. */
    private static void key(Activity top, int code) {
        long down = SystemClock.uptimeMillis();
        top.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0));
        top.dispatchKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
    }

    /** A sound's length, read from its file or URL (fetched through the stand-in): a recording ("#!AMR" and its
     * length in ms, as the microphone stand-in writes it), else 1 s a 16 kB (128 kbit/s); null: unreadable. */
    private static org.robolectric.shadows.ShadowMediaPlayer.MediaInfo sound(String source) {
        try (java.io.InputStream in = new java.net.URL(source.startsWith("/") ? "file:" + source : source).openStream()) {
            String text = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            java.util.regex.Matcher amr = java.util.regex.Pattern.compile("#!AMR\n(\\d+) ms").matcher(text);
            return new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(amr.lookingAt() ? Integer.parseInt(amr.group(1))
                    : (int) (text.length() * 1000L / 16000), 0);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    private static String join(String[] w, int from) {
        StringBuilder b = new StringBuilder();
        for (int i = from; i < w.length; i++) b.append(i > from ? " " : "").append(w[i]);
        return b.toString();
    }

    private void start(Intent intent, Activity requester, int requestCode) {
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            // the system's permission dialog: answered by the permission command
            System.out.println("permission asked: " + String.join(", ", intent.getStringArrayExtra(PERMISSION_NAMES)));
            permissionAsked = new Entry(null, requester, intent, requestCode);
            return;
        }
        if (intent.getData() != null && "market".equals(intent.getData().getScheme())
                && RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0) != null) {
            // the phone's app market (an outside app) shows the page
            System.out.println("app market opens " + intent.getData());
            return;
        }
        if (device.WeChat.takes(intent)) return; // the phone's WeChat (-Dstart.wechat=true), answered with wechat
        Class<? extends Activity> cls = resolve(intent);
        if (cls == null) {
            System.out.println("! no activity for " + intent);
            unanswered.add(new Entry(null, requester, intent, requestCode));
            return;
        }
        // As the phone does: the activity covered is paused, and resumed when it is on top again.
        Entry covered = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (covered != null && !covered.paused && !covered.controller.get().isFinishing()) {
            covered.controller.pause();
            covered.paused = true;
        }
        stack.add(new Entry(Robolectric.buildActivity(cls, intent).setup(), requester, intent, requestCode));
    }

    /** A click; on a part of a list's or grid's row that takes no clicks itself, the list's item click, as a touch does. */
    private static void tap(View view) {
        for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
            // the touch lands on the nearest part that takes clicks
            if (row.isClickable()) {
                row.performClick();
                return;
            }
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        view.performClick();
    }

    /** A long press: the nearest part that takes long presses, as a touch does. */
    private static void longPress(View view) {
        while (!view.isLongClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performLongClick();
    }

    /** Time passes on the main looper's clock, and for the other threads. */
    private static void pass(long millis) throws InterruptedException {
        for (long step = 0; step < millis; step += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Presses the view with one finger or more (each next one down after the last), holds it for the given seconds, releases it (the last one down up first). */
    private static void hold(View view, double seconds, int fingers) throws InterruptedException {
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        for (int n = 1; n <= fingers; n++) {
            view.dispatchTouchEvent(touch(down, n == 1 ? MotionEvent.ACTION_DOWN
                    : MotionEvent.ACTION_POINTER_DOWN | (n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT, n, x, y));
        }
        pass((long) (seconds * 1000));
        for (int n = fingers; n >= 1; n--) {
            view.dispatchTouchEvent(touch(down, n == 1 ? MotionEvent.ACTION_UP
                    : MotionEvent.ACTION_POINTER_UP | (n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT, n, x, y));
        }
    }

    /** A touch event of the given fingers down on the screen (finger i a little right of the one before). */
    private static MotionEvent touch(long down, int action, int fingers, float x, float y) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = x + 20 * i;
            at[i].y = y;
            at[i].pressure = 1;
            at[i].size = 1;
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, fingers, ids, at, 0, 0, 1, 1, 0, 0,
                android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** Drags the view down from its top by half the screen, step by step, and lets go (pull to refresh). */
    private static void pull(View view) throws InterruptedException {
        float x = view.getWidth() / 2f, travel = view.getResources().getDisplayMetrics().heightPixels / 2f;
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 1, 0));
        for (float y = 1; y < travel; y += travel / 10) {
            pass(100);
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, travel, 0));
    }

    /** Drags across the view, step by step, right to left (to the next page) or left to right, and lets go. */
    private static void swipe(View view, boolean left) throws InterruptedException {
        float y = view.getHeight() / 2f, from = view.getWidth() * (left ? 0.9f : 0.1f), to = view.getWidth() * (left ? 0.1f : 0.9f);
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int step = 1; step <= 10; step++) {
            pass(20);
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, from + (to - from) * step / 10, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, to, y, 0));
        pass(1000);
    }

    /** The page's script calls the app through the bridge's JavascriptInterface; prints the app's reply to the page. */
    private void bridge(Activity top, String call, String param) throws Exception {
        WebView web = webView(top.getWindow().getDecorView());
        if (web == null) throw new IllegalStateException("no web page open");
        Object js = shadowOf(web).getJavascriptInterface("PalfishBridgeAndroid");
        Method method = js.getClass().getMethod("call", String.class);
        method.setAccessible(true);
        String id = "start" + (++bridgeCalls);
        int dot = call.indexOf('.');
        method.invoke(js, "{\"callId\":\"" + id + "\",\"module\":\"" + call.substring(0, dot) + "\",\"method\":\""
                + call.substring(dot + 1) + "\",\"param\":" + param + "}");
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String reply = shadowOf(web).getLastEvaluatedJavascript();
            if (reply != null && reply.contains("\"" + id + "\"")) {
                System.out.println("page got " + (pageGot = reply));
                return;
            }
            Thread.sleep(100);
        }
        System.out.println("page got no reply");
    }

    /** Prints the log records that the stand-in has received (of the log type TYPE): type, subtype, content. */
    private static void logs(String type) throws Exception {
        for (Map<String, Object> record : records(AppServer.start().logs, type)) {
            System.out.println("log " + record.get("logtype") + "/" + record.get("subtype") + ": " + record.get("content"));
        }
    }

    /** The log records in these uploads to the stand-in (of the log type TYPE; null: all). */
    private static List<Map<String, Object>> records(List<Map<String, Object>> uploads, String type) {
        List<Map<String, Object>> records = new ArrayList<>();
        for (Map<String, Object> upload : uploads) {
            for (Object item : (List<?>) upload.get("data")) {
                Map<String, Object> record = appserver.Json.object(String.valueOf(item));
                if (type == null || type.equals(String.valueOf(record.get("logtype")))) records.add(record);
            }
        }
        return records;
    }

    /** The user taps the N-th notification shown (1 the oldest): its content intent is sent. */
    private static void notification(int n) throws Exception {
        List<android.app.Notification> shown = shadowOf((android.app.NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications();
        if (n < 1 || n > shown.size()) throw new IllegalStateException(shown.size() + " notifications shown");
        shown.get(n - 1).contentIntent.send();
    }

    /** The user answers the system's permission dialog: its result goes back to the activity that asked, as the system hands it. */
    private void permission(boolean allow) {
        if (permissionAsked == null) throw new IllegalStateException("no permission asked");
        Entry asked = permissionAsked;
        permissionAsked = null;
        String[] names = asked.intent.getStringArrayExtra(PERMISSION_NAMES);
        int[] results = new int[names.length];
        if (allow) shadowOf(asked.requester.getApplication()).grantPermissions(names);
        else shadowOf(asked.requester.getApplication()).denyPermissions(names);
        java.util.Arrays.fill(results, allow ? android.content.pm.PackageManager.PERMISSION_GRANTED
                : android.content.pm.PackageManager.PERMISSION_DENIED);
        shadowOf(asked.requester).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PERMISSION_NAMES, names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /** The page follows a link: the web view client may take it, else the page loads it. */
    private static void link(Activity top, String url) {
        WebView web = webView(top.getWindow().getDecorView());
        if (web == null) throw new IllegalStateException("no web page open");
        if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url)) web.loadUrl(url);
    }

    /** The open page's file input (ACCEPT: its accept type; capture: it asks for a new picture) asks for a file, as the
     * engine does; prints what the page's callback gets. */
    private static void choose(Activity top, String accept, boolean capture) {
        WebView web = webView(top.getWindow().getDecorView());
        if (web == null) throw new IllegalStateException("no web page open");
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, files -> System.out.println("page got "
                + (files == null ? "no file" : "files " + java.util.Arrays.toString(files))), new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{accept.equals("capture") ? "" : accept}; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        });
    }

    private static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The outside app answers the newest intent that nothing here resolves; FILE is what it made or picked. */
    private void reply(boolean ok, File file) throws Exception {
        if (unanswered.isEmpty()) throw new IllegalStateException("no outside app is waiting");
        Entry asked = unanswered.remove(unanswered.size() - 1);
        Intent data = null;
        Uri output = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (ok && file != null && output != null) {
            try (OutputStream out = "file".equals(output.getScheme()) ? new FileOutputStream(output.getPath())
                    : RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
                out.write(Files.readAllBytes(file.toPath()));
            }
        } else if (ok && file != null) {
            data = new Intent().setData(Uri.fromFile(file));
        }
        // the system's page of the apps allowed to install apps: OK is the user's switch on for this app, cancel leaves it
        if (android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(asked.intent.getAction())) {
            if (ok) shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
            return;
        }
        if (asked.requestCode < 0 || asked.requester == null) {
            System.out.println("! not started for a result: " + asked.intent);
            return;
        }
        shadowOf(asked.requester).receiveResult(asked.intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> resolve(Intent intent) {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (info == null) return null;
            name = info.activityInfo.name;
        }
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Runs the main looper, opens each activity that was started, drops the finished ones. */
    private void settle() throws InterruptedException {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            boolean changed = next != null;
            if (next != null) {
                // The started-for-result list runs beside the started list: its newest is this start's.
                ShadowActivity.IntentForResult asked = stack.isEmpty() ? null : shadowOf(top()).getNextStartedActivityForResult();
                start(next, stack.isEmpty() ? null : top(), asked == null ? -1 : asked.requestCode);
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                Activity activity = stack.get(i).controller.get();
                if (activity.isFinishing()) {
                    Entry done = stack.remove(i);
                    if (!done.paused) done.controller.pause();
                    done.controller.stop().destroy();
                    // As the phone does: the result goes back to the activity that asked for it.
                    if (done.requestCode >= 0 && !done.requester.isDestroyed()) {
                        shadowOf(done.requester).receiveResult(done.intent, shadowOf(activity).getResultCode(),
                                shadowOf(activity).getResultIntent());
                    }
                    changed = true;
                }
            }
            Entry shown = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            if (shown != null && shown.paused && hidden == null && !shown.controller.get().isFinishing()) {
                shown.paused = false;
                shown.controller.resume();
                changed = true;
            }
            if (!changed) return;
            Thread.sleep(20);
        }
    }

    private Activity top() {
        if (stack.isEmpty()) throw new IllegalStateException("no activity open");
        return stack.get(stack.size() - 1).controller.get();
    }

    private static View find(Activity activity, String key) {
        // An open dialog is on top of the activity, so it gets the tap.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
        int slash = key.indexOf('/');
        View parent = slash > 0 ? find(activity, root, key.substring(0, slash)) : null;
        View view = parent != null ? find(activity, parent, key.substring(slash + 1)) : null;
        if (view == null) view = find(activity, root, key);
        if (view == null) throw new IllegalArgumentException("no view " + key);
        return view;
    }

    private static View find(Activity activity, View root, String key) {
        // a number: the row or cell at that index among the view's children (a grid's cells have no id or text)
        if (key.matches("\\d+") && root instanceof ViewGroup) return ((ViewGroup) root).getChildAt(Integer.parseInt(key));
        int id = activity.getResources().getIdentifier(key, "id", activity.getPackageName());
        // the shown view with that id (a list's rows hide theirs), else any
        View view = id != 0 ? shown(root, id) : null;
        if (view == null && id != 0) view = root.findViewById(id);
        // an id of the platform's (a list's android:id/list prints as #list too)
        int platform = activity.getResources().getIdentifier(key, "id", "android");
        if (view == null && platform != 0) view = shown(root, platform);
        if (view == null && platform != 0) view = root.findViewById(platform);
        return view != null ? view : byText(root, key);
    }

    private static View shown(View view, int id) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view.getId() == id) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shown(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View byText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = byText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void print(String after) {
        System.out.println("=== after: " + after);
        if (stack.isEmpty()) {
            System.out.println("(no activity open)");
        } else {
            Activity top = top();
            System.out.println("activity " + top.getClass().getName());
            dump(top.getWindow().getDecorView(), "  ");
            WebView web = webView(top.getWindow().getDecorView());
            String got = web == null ? null : shadowOf(web).getLastEvaluatedJavascript();
            if (got != null && got.contains(".response(") && !got.equals(pageGot)) System.out.println("page got " + (pageGot = got));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog " + dialog.getClass().getName());
            dump(dialog.getWindow().getDecorView(), "  ");
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            System.out.println("toast " + toastText(toasts.get(toastsSeen)));
        }
        List<android.app.Notification> shown = shadowOf((android.app.NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (int i = notificationsSeen; i < shown.size(); i++, notificationsSeen++) {
            System.out.println("notification " + (i + 1) + ": " + shown.get(i).extras.getCharSequence(android.app.Notification.EXTRA_TITLE)
                    + " / " + shown.get(i).extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
        }
    }

    /** A toast's text: set on the toast itself (API 30+ keeps it in mText), else the texts of its view. */
    private static String toastText(Toast toast) {
        try {
            java.lang.reflect.Field field = Toast.class.getDeclaredField("mText");
            field.setAccessible(true);
            Object text = field.get(toast);
            if (text != null && text.toString().length() > 0) return text.toString();
        } catch (ReflectiveOperationException ignored) {
            // no such field on this platform: the view's texts follow
        }
        StringBuilder texts = new StringBuilder();
        if (toast.getView() != null) collectTexts(toast.getView(), texts);
        return texts.length() > 0 ? texts.toString().trim() : ShadowToast.getTextOfLatestToast();
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view instanceof TextView) texts.append(((TextView) view).getText()).append(' ');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private static void dump(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = "";
        if (view.getId() > 0) {
            try {
                id = " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (Exception ignored) {
                id = "";
            }
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\""
                : view instanceof AdapterView ? " [" + ((AdapterView<?>) view).getChildCount() + " rows or cells]" : "";
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + id + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) dump(group.getChildAt(i), indent + "  ");
        }
    }

    private static void shot(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("shot " + file);
    }

    /** The device's gallery: the media store's images and videos that the media command put there. */
    public static class Gallery extends ContentProvider {
        private static final List<File> files = new CopyOnWriteArrayList<>();

        public static void add(File file) {
            if (files.isEmpty()) Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
            files.add(file.getAbsoluteFile());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            boolean video = uri.getPath().contains("/video/");
            String[] columns = projection != null ? projection : new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA};
            MatrixCursor cursor = new MatrixCursor(columns);
            for (int i = 0; i < files.size(); i++) {
                File file = files.get(i);
                String name = file.getName().toLowerCase();
                String mime = name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".png") ? "image/png" : "image/jpeg";
                if (video != mime.startsWith("video")) continue;
                Object[] row = new Object[columns.length];
                for (int c = 0; c < columns.length; c++) {
                    switch (columns[c]) {
                        case MediaStore.MediaColumns._ID: row[c] = (long) i + 1; break;
                        case MediaStore.MediaColumns.DATA: row[c] = file.getPath(); break;
                        case MediaStore.MediaColumns.DISPLAY_NAME: row[c] = file.getName(); break;
                        case MediaStore.MediaColumns.SIZE: row[c] = file.length(); break;
                        case MediaStore.MediaColumns.MIME_TYPE: row[c] = mime; break;
                        case MediaStore.MediaColumns.DATE_ADDED: row[c] = file.lastModified() / 1000; break;
                        case MediaStore.MediaColumns.BUCKET_ID: row[c] = (long) file.getParent().hashCode(); break;
                        case MediaStore.MediaColumns.BUCKET_DISPLAY_NAME: row[c] = file.getParentFile().getName(); break;
                        default: row[c] = null;
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
