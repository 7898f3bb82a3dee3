/*
 * Holds the options for one picture-picking session, with their defaults, as a serializable
 * object.
 */
package com.alvevel.spelling.ui.picture;

import java.io.Serializable;

public class PictureOptions implements Serializable {

    /**
     * 最大可选择图片数量
     **/
    public int maxCount = 9;
    /**
     * 是否启用压缩
     **/
    public boolean compress = false;
    /**
     * 是否显示Camera
     **/
    public boolean showCamera = true;
    /**
     * 是否选择图片（false 时选择视频）
     **/
    public boolean isImage = true;
    /**
     * 是否显示GIF
     **/
    public boolean showGif = true;
    /**
     * 是否显示大图预览
     **/
    public boolean allowPreview = false;
    /**
     * 图片选择的场景
     **/
    public PictureScene scene = PictureScene.kDefault;
    /**
     * 是否横屏显示
     **/
    public boolean landscape = false;
    /**
     * 是否直接打开相机
     **/
    public boolean openCameraDirectly = false;

    /**
     * Tells apart the situations the picker is opened for, with kDefault as the starting value.
     */
    public enum PictureScene {
        kDefault,
        kPhotoAlbumImage,
        kInnerPhoto,
        kChatImage
    }

}
