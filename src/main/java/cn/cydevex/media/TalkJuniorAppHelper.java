package cn.cydevex.media;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * The companion junior app: whether it is installed, opening it, or its market page.
 */
public class TalkJuniorAppHelper {
    // The junior app's package name (left empty in the tree, like the reading app's).
    private static final String kPackageName = "";

    public static boolean isTalkJuniorInstalled(Context context) {
        return AndroidUtils.isAppInstalled(context, kPackageName);
    }

    public static void launchTalkJunior(Activity activity) {
        AndroidUtils.launchApp(activity, kPackageName);
    }

    public static void openInMarket(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + kPackageName)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
