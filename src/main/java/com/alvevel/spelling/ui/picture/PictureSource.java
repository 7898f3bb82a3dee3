/*
 * Names three kinds of picture selection: message image, photo album add, and inner photo.
 */
package com.alvevel.spelling.ui.picture;

public enum PictureSource {
    kMessageImageSelected,
    kPhotoAlbumAddImageSelected,
    kInnerPhotoSelected
}
