// Stand-in for the APK channel reader SDK (obfuscated com.b.a.a.g); this is not the vendor's code.
package com.b.a.a;

import android.content.Context;

/** The APK built here carries no channel block, so there is never a channel to read. */
public final class g {
    private g() {
    }

    /** Returns null: no channel; callers fall back to the UMENG_CHANNEL manifest meta-data. */
    public static String a(Context context) {
        return null;
    }
}
