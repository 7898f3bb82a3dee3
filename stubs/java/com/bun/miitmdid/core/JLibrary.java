// Stand-in for the MSA OAID SDK (com.bun.miitmdid); this is not the vendor's code.
package com.bun.miitmdid.core;

import android.content.Context;

/** The stand-in has no native library to load, so InitEntry has nothing to do. */
public final class JLibrary {
    private JLibrary() {
    }

    public static void InitEntry(Context context) {
    }
}
