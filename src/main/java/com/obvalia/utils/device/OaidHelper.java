/*
 * Wraps an identifier SDK. initLibrary sets up the library only in the main process. fetchOaid
 * asks the SDK for the OAID and passes it to a callback, with an empty string when the device does
 * not support it.
 */
package com.obvalia.utils.device;

import android.app.Application;
import android.content.Context;

import com.bun.miitmdid.core.IIdentifierListener;
import com.bun.miitmdid.core.JLibrary;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.supplier.IdSupplier;
import com.obvalia.utils.DeviceUtils;
import com.obvalia.utils.Logger;

public class OaidHelper {

    public interface OaidCallback {
        void onOaid(String oaid);
    }

    public static void initLibrary(Application application) {
        try {
            if (DeviceUtils.isMainProcess(application)) {
                // Other processes skip setup, and any exception is logged instead of thrown.
                JLibrary.InitEntry(application);
            }
        }catch (Exception e){
            Logger.error(e.getMessage());
        }
    }

    public static void fetchOaid(Context context, OaidCallback callback) {
        // The SDK's integer result is dropped here, so callers learn the outcome only through the
        // callback.
        requestOaid(context, callback);
    }

    private static int requestOaid(Context context, final OaidCallback callback) {
        int result = MdidSdkHelper.InitSdk(context, true, new IIdentifierListener() {

            @Override
            public void OnSupport(boolean isSupport, IdSupplier _supplier) {
                // A null supplier or an unsupported device reports an empty string, so the
                // callback still gets a value; a null callback is tolerated on both paths.
                if (_supplier == null || !isSupport) {
                    if (callback != null) callback.onOaid("");
                    return ;
                }
                String oaid = _supplier.getOAID();
                // The supplier is shut down after the id is read and before the callback runs.
                _supplier.shutDown();

                if (callback != null) callback.onOaid(oaid);
            }
        });

        return result;
    }
}
