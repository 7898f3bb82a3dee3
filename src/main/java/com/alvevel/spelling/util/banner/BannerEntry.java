/*
 * Banner data object filled through setters and handed to banner UI code as a BannerItem; its
 * getters return values previously stored by setTitle and setImageUrl.
 */
package com.alvevel.spelling.util.banner;

import com.alvevel.spelling.ui.banner.BannerItem;

public class BannerEntry implements BannerItem {

    private String title;
    private String imageUrl;
    private int sortOrder;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public String getImageUrl() {
        return title;
    }

    @Override
    public String getLinkUrl() {
        return imageUrl;
    }
}
