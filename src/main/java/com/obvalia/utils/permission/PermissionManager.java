/*
 * Checks and requests Android runtime permissions for the microphone, storage, camera and phone
 * state, and reports each outcome as one boolean. Each request method first checks the permission
 * through checkPermission and answers at once when it is held. Otherwise it asks through
 * ActivityCompat and stores an adapter callback in callbackRef. The host Activity must forward its
 * own onRequestPermissionsResult into this shared instance, which hands the arrays to the stored
 * adapter, and the adapter reduces them to a granted flag. Only one pending request is tracked at
 * a time.
 */
package com.obvalia.utils.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;

import com.obvalia.utils.PathManager;

import java.lang.ref.SoftReference;

/**
 * Permission manager for android 6.0.
 * <p>
 * 权限管理类
 */

public class PermissionManager {

    /**
     * Created lazily by getInstance; all callers share this one object and so share callbackRef.
     */
    private static PermissionManager instance;
    /**
     * Holds only the adapter of the most recent request, because each new request replaces it. If
     * the soft reference has been cleared by the time results arrive, the result is dropped and
     * the caller's callback never runs.
     */
    private SoftReference<PermissionRequestCallback> callbackRef;

    public static PermissionManager getInstance() {
        if (instance == null) {
            instance = new PermissionManager();
        }
        return instance;
    }

    /**
     * Below Android 6.0 this returns true without checking, since permissions are granted at
     * install time there. From 6.0 on, apps targeting 6.0 or later use the plain runtime check,
     * while apps with an older target go through PermissionChecker, which also takes app-op state
     * into account.
     */
    private boolean checkPermission(Context context, String permission) {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
                result = ContextCompat.checkSelfPermission(context, permission) ==
                        PackageManager.PERMISSION_GRANTED;
            } else {
                result = PermissionChecker.checkSelfPermission(context, permission) ==
                        PermissionChecker.PERMISSION_GRANTED;
            }
        }
        return result;
    }

    /**
     * Every permission uses request code 1, and onRequestPermissionsResult does not look at the
     * code. So any result forwarded there reaches whichever adapter was stored last.
     */
    private void requestPermissions(final Activity activity, String[] permissions,
                                    final PermissionRequestCallback callback) {
        ActivityCompat.requestPermissions(activity, permissions, 1);
        callbackRef = new SoftReference<>(callback);
    }

    /**
     * Nothing else feeds results into the stored callback, so the host Activity's
     * onRequestPermissionsResult must call this.
     */
    public void onRequestPermissionsResult(@NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (callbackRef != null) {
            PermissionRequestCallback callback = callbackRef.get();
            if (callback != null) {
                callback.onPermissionsResult(permissions, grantResults);
            }
        }
    }

    public boolean hasRecordAudioPermission(Context context) {
        return checkPermission(context, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * call this method when need to use microphone and check permission.
     *
     * @param activity activity
     * @param callback callback
     */
    public void requestRecordAudioPermission(final Activity activity, final
    PermissionResultCallback callback) {
        // When the permission is already granted, the caller is answered synchronously with true
        // and no dialog is shown.
        if (hasRecordAudioPermission(activity)) {
            if (callback != null) {
                callback.onResult(true);
            }
        } else {
            requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO},
                    new PermissionRequestCallback() {
                        @Override
                        public void onPermissionsResult(@NonNull String[] permissions,
                                                        @NonNull int[] grantResults) {
                            if (callback != null) {
                                // An empty grantResults array, as delivered when the request is
                                // interrupted, counts as a denial.
                                if (grantResults != null && grantResults.length > 0) {
                                    callback.onResult(grantResults[0] == PackageManager
                                            .PERMISSION_GRANTED);
                                } else {
                                    callback.onResult(false);
                                }
                            }
                        }
                    });
        }
    }

    public boolean hasPhoneStatePermission(Context context) {
        return checkPermission(context, Manifest.permission.READ_PHONE_STATE);
    }

    public boolean hasStoragePermission(Context context) {
        return checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * call this method when need to access sdcard and check permission.
     *
     * @param activity activity
     * @param callback callback
     */
    public void requestStoragePermission(final Activity activity, final PermissionResultCallback
            callback) {
        // Only WRITE_EXTERNAL_STORAGE is checked here, although the request below asks for both
        // the write and the read permission.
        if (hasStoragePermission(activity)) {
            if (callback != null) {
                callback.onResult(true);
            }
        } else {
            requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE},
                    new PermissionRequestCallback() {
                        @Override
                        public void onPermissionsResult(@NonNull String[] permissions,
                                                        @NonNull int[] grantResults) {
                            if (callback != null) {
                                // Both entries must be granted, in the order they were requested.
                                // For example, results {GRANTED, DENIED} or a one-element array
                                // report false.
                                if (grantResults != null && grantResults.length >= 2) {
                                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                                            && grantResults[1] == PackageManager
                                            .PERMISSION_GRANTED) {
                                        callback.onResult(true);
                                        // Storage migration runs only after a grant obtained
                                        // through the dialog, and only after the caller has been
                                        // told. When the permission was already held, no migration
                                        // is triggered here.
                                        PathManager.getInstance().migrateStorage(activity);
                                    } else {
                                        callback.onResult(false);
                                    }
                                } else {
                                    callback.onResult(false);
                                }
                            }
                        }
                    });
        }
    }

    public boolean hasCameraPermission(Context context) {
        return checkPermission(context, Manifest.permission.CAMERA);
    }

    /**
     * call this method when need to use camera and check permission.
     *
     * @param activity activity
     * @param callback callback
     */
    public void requestCameraPermission(final Activity activity, final PermissionResultCallback
            callback) {
        if (hasCameraPermission(activity)) {
            if (callback != null) {
                callback.onResult(true);
            }
        } else {
            requestPermissions(activity, new String[]{Manifest.permission.CAMERA},
                    new PermissionRequestCallback() {
                        @Override
                        public void onPermissionsResult(@NonNull String[] permissions,
                                                        @NonNull int[] grantResults) {
                            if (callback != null) {
                                // Uses the same reduction as the microphone request: the single
                                // result decides, and a missing result means false.
                                if (grantResults != null && grantResults.length > 0) {
                                    callback.onResult(grantResults[0] == PackageManager
                                            .PERMISSION_GRANTED);
                                } else {
                                    callback.onResult(false);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * call this method when need to get phone state info and check permission.
     *
     * @param activity activity
     * @param callback callback
     */
    public void requestPhoneStatePermission(final Activity activity, final
    PermissionResultCallback callback) {
        // Because activity is an Activity, Java picks the hasPhoneStatePermission(Activity)
        // overload below rather than the Context one. Both perform the same check.
        if (hasPhoneStatePermission(activity)) {
            if (callback != null) {
                callback.onResult(true);
            }
        } else {
            requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE},
                    new PermissionRequestCallback() {
                        @Override
                        public void onPermissionsResult(@NonNull String[] permissions,
                                                        @NonNull int[] grantResults) {
                            if (callback != null) {
                                if (grantResults != null && grantResults.length > 0) {
                                    callback.onResult(grantResults[0] == PackageManager
                                            .PERMISSION_GRANTED);
                                } else {
                                    callback.onResult(false);
                                }
                            }
                        }
                    });
        }
    }

    public boolean hasPhoneStatePermission(Activity activity) {
        return checkPermission(activity, Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * 判断是否允许安装应用
     *
     * @return true if can install application.
     */
    public boolean canInstallApps(Context context) {
        // Before Android 8.0 there is no per-app install-sources setting to query, so the answer
        // defaults to true.
        boolean can = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            can = context.getPackageManager().canRequestPackageInstalls();
        }
        return can;
    }

    /**
     * Callers of the request methods implement this; the flag is true only when every requested
     * permission was granted.
     */
    public interface PermissionResultCallback {
        void onResult(boolean granted);
    }

    /**
     * This is the internal adapter shape, receiving the raw arrays that are passed to
     * onRequestPermissionsResult.
     */
    public interface PermissionRequestCallback {
        void onPermissionsResult(@NonNull String[] permissions, @NonNull int[] grantResults);
    }

}
