package com.alvevel.spelling.ui.banner;

/**
 * Gives each banner page an image URL to show and a link URL to open when tapped.
 */
public interface BannerItem {

    String getImageUrl();

    String getLinkUrl();
}
