package com.alvevel.spelling.start;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import appserver.AppServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the app-server stand-in on loopback, the Application the manifest names, then the
 * launcher and each activity it starts, driven by commands read from the file named by
 * -Dstart.script (else standard input; a named file that does not exist: none): screen, tap ID|TEXT, type ID TEXT, back, wait,
 * open LINK, shot FILE.png. Each command prints the screen. Not part of the default test run
 * (its name does not end in Test); README "Start" gives the command.
 */
@RunWith(Start.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {RealTabs.Activity.class, RealTabs.Group.class, RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Manager.class})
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

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private int toastsSeen;

    @Test
    public void run() throws Exception {
        String script = System.getProperty("start.script");
        // A named script that does not exist runs no commands: the start screen alone is printed.
        BufferedReader in = new BufferedReader(script == null || script.isEmpty()
                ? new InputStreamReader(System.in, StandardCharsets.UTF_8)
                : new File(script).exists() ? new InputStreamReader(new FileInputStream(script), StandardCharsets.UTF_8) : new StringReader(""));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        start(launcher);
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
            case "wait": Thread.sleep(1000); break;
            case "back": top.onBackPressed(); break;
            case "tap": find(top, join(w, 1)).performClick(); break;
            case "type": ((EditText) find(top, w[1])).setText(w.length > 2 ? w[2] : ""); break;
            case "open": top.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(w[1]))); break;
            case "shot": shot(top, w[1]); break;
            default: System.out.println("! unknown command " + w[0]);
        }
    }

    private static String join(String[] w, int from) {
        StringBuilder b = new StringBuilder();
        for (int i = from; i < w.length; i++) b.append(i > from ? " " : "").append(w[i]);
        return b.toString();
    }

    private void start(Intent intent) {
        Class<? extends Activity> cls = resolve(intent);
        if (cls == null) {
            System.out.println("! no activity for " + intent);
            return;
        }
        stack.add(Robolectric.buildActivity(cls, intent).setup());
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
            if (next != null) start(next);
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    stack.remove(i).pause().stop().destroy();
                    changed = true;
                }
            }
            if (!changed) return;
            Thread.sleep(20);
        }
    }

    private Activity top() {
        if (stack.isEmpty()) throw new IllegalStateException("no activity open");
        return stack.get(stack.size() - 1).get();
    }

    private static View find(Activity activity, String key) {
        // An open dialog is on top of the activity, so it gets the tap.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
        int id = activity.getResources().getIdentifier(key, "id", activity.getPackageName());
        View view = id != 0 ? root.findViewById(id) : null;
        if (view == null) view = byText(root, key);
        if (view == null) throw new IllegalArgumentException("no view " + key);
        return view;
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
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog " + dialog.getClass().getName());
            dump(dialog.getWindow().getDecorView(), "  ");
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            System.out.println("toast " + ShadowToast.getTextOfLatestToast());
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
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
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
}
