/*
 * Process-wide holder for an ImageService: a Builder creates the holder and sets the service, then
 * setInstance publishes it for getInstance. getInstance returns null until setInstance has been
 * called.
 */
package cn.cydevex.media.service;

import cn.cydevex.image.ImageService;

public class ImageServiceHolder {

    private static ImageServiceHolder instance;

    private ImageService imageService;

    public static void setInstance(ImageServiceHolder instance) {
        ImageServiceHolder.instance = instance;
    }

    public static ImageServiceHolder getInstance() {
        return instance;
    }

    public ImageService getImageService() {
        return imageService;
    }

    public static class Builder {

        private ImageServiceHolder holder;

        public Builder() {
            holder = new ImageServiceHolder();
        }

        public Builder setImageService(ImageService imageService) {
            holder.imageService = imageService;
            return this;
        }

        /**
         * Returns the same holder on every call, so a later setImageService on this builder
         * changes holders already built.
         */
        public ImageServiceHolder build() {
            return holder;
        }
    }
}
