package com.alvevel.spelling.hotfix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public class HotfixUtils {

    private static boolean blocked = false;

    public static boolean isPatchBlocked() {
        return false;
    }

    public static int checkPrecondition(long estimateFreeBytes, int apiLevel) {
        if (HotfixUtils.isPatchBlocked()) {
            return -20;
        }
        if (apiLevel < 45) {
            return -22;
        }
        if (!HotfixUtils.hasFreeDiskSpace(estimateFreeBytes)) {
            return -21;
        }
        return 0;
    }

    @Deprecated
    public static boolean hasFreeDiskSpace(long estimateFreeBytes) {
        long availableBlocks = 0L;
        long totalBlocks = 0L;
        try {
            StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
            availableBlocks = statFs.getAvailableBlocks() * (long) statFs.getBlockSize();
            totalBlocks = statFs.getBlockCount() * ((long) (statFs.getBlockSize()));
        } catch (Exception ignore) {}
        if (0 == totalBlocks) {
            return false;
        }
        return availableBlocks > estimateFreeBytes;
    }

    /**
     * Returns the stack trace of the root cause, cut off at the first non-ASCII character.
     */
    public static String stackTraceToString(Throwable t) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(bos);
        try {
            while (t.getCause() != null) {
                t = t.getCause();
            }
            t.printStackTrace(ps);
            return stripNonAscii(bos.toString());
        } finally {
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 在第一个非ASCII字符处截断
     */
    private static String stripNonAscii(String content) {
        String result = content;
        if (null != content) {
            char[] content_char = content.toCharArray();
            if (null != content_char) {
                boolean stripped = false;
                int i = 0;
                int len = content_char.length;
                for (; i < len; i++) {
                    if (content_char[i] <= (char) 127) {
                        continue;
                    }
                    content_char[i] = '\u0000';
                    stripped = true;
                    break;
                }
                if (stripped) {
                    result = new String(content_char, 0, i);
                }
            } else {
                result = null;
            }
        } else {
            result = null;
        }
        return result;
    }

    public static void saveDownloadId(Context context, long id) {
        if (null != context && HotfixInfo.getHotfixId() >= 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("common", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong("patch_download_id", id);
            editor.commit();
        }
    }

    public static long getDownloadId(Context context) {
        if (null != context) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("common", Context.MODE_PRIVATE);
            return sharedPreferences.getLong("patch_download_id", -1L);
        }
        return -1L;
    }

    public static void saveApplyId(Context context, long id) {
        if (null != context && id >= 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("common", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong("patch_apply_id", id);
            editor.commit();
        }
    }

    public static long getApplyId(Context context) {
        if (null != context) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("common", Context.MODE_PRIVATE);
            return sharedPreferences.getLong("patch_apply_id", -1L);
        }
        return -1L;
    }

    public static void saveLoadId(Context context, long id) {
        if (null != context && HotfixInfo.getHotfixId() >= 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("common", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong("patch_load_id", id);
            editor.commit();
        }
    }

    public static long getLoadId(Context context) {
        if (null != context) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("common", Context.MODE_PRIVATE);
            return sharedPreferences.getLong("patch_load_id", -1L);
        }
        return -1L;
    }

    public static class ScreenOffListener {

        public ScreenOffListener(final Context context, final ScreenOffCallback callback) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiverContext, Intent intent) {
                    String action = intent == null ? "" : intent.getAction();
                    if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                        if (null != callback) {
                            callback.onScreenOff();
                        }
                    }
                    receiverContext.unregisterReceiver(this);
                }
            };
            context.registerReceiver(broadcastReceiver, intentFilter);
        }

        public interface ScreenOffCallback {

            void onScreenOff();

        }

    }

}
