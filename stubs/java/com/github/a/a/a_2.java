// Stand-in for the main-thread block monitor SDK (obfuscated com.github.a.a); this is not the vendor's code.
package com.github.a.a;

/** Only holds the block threshold; no monitoring happens. */
public final class a_2 {
    private static volatile int threshold;

    private a_2() {
    }

    /** Sets the block threshold. */
    public static void a(int threshold) {
        a_2.threshold = threshold;
    }

    public static int getThreshold() {
        return threshold;
    }
}
