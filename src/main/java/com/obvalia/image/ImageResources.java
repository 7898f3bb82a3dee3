/*
 * Fixed drawable resource ids that UrlPicture passes to getResourceBitmap as its placeholder
 * images.
 */
package com.obvalia.image;

public final class ImageResources {
    public static final class DrawableIds {

        public static final int default_avatar = 2131230968;
        public static final int pic_default = 2131231353;
        public static final int pic_default_blur = 2131231354;
    }
}
