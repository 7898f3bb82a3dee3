/*
 * Exposes the application context from AppContext and a fixed set of share targets, each with a
 * stable numeric id from 0 to 10.
 */
package com.obvalia.statistics;

import android.content.Context;

import com.obvalia.utils.AppContext;

public class ShareUtils {

    public static Context getContext() {
        return AppContext.getContext();
    }

    public enum SharePlatform {
        kAll(0),
        kWeiXinCircle(1),
        kWeiXin(2),
        kSina(3),
        kQzone(4),
        kQQ(5),
        kPalfish(6),
        kCopyLink(7),
        kFaceBook(8),
        kMessenger(9),
        kTwitter(10);

        private final int platformId;

        SharePlatform(int platformId) {
            this.platformId = platformId;
        }

        public int getPlatformId() {
            return platformId;
        }

        /**
         * Linear search over the constants; an unknown id such as 42 maps to kAll rather than
         * null.
         */
        public static SharePlatform fromId(int platformId) {
            for (SharePlatform platform : SharePlatform.values()) {
                if (platform.platformId == platformId) {
                    return platform;
                }
            }
            return SharePlatform.kAll;
        }
    }
}
