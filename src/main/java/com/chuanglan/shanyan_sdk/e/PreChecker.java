/*
 * Contract for a context check gated by a Boolean flag.
 */
package com.chuanglan.shanyan_sdk.e;

import android.content.Context;

public abstract class PreChecker {
    public abstract void check(Context context, Boolean check);
}
