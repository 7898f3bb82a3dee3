// Stand-in for the MSA OAID SDK (com.bun.miitmdid); this is not the vendor's code.
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.supplier.IdSupplier;

/**
 * No device identifier provider exists on this host, so InitSdk always reports "not supported":
 * it calls the listener at once with false and a supplier whose OAID is "", and returns
 * CODE_NOT_SUPPORTED.
 */
public final class MdidSdkHelper {
    public static final int CODE_NOT_SUPPORTED = 1;

    private MdidSdkHelper() {
    }

    public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        if (listener != null) {
            listener.OnSupport(false, new EmptySupplier());
        }
        return CODE_NOT_SUPPORTED;
    }

    private static final class EmptySupplier implements IdSupplier {
        @Override
        public String getOAID() {
            return "";
        }

        @Override
        public void shutDown() {
        }
    }
}
