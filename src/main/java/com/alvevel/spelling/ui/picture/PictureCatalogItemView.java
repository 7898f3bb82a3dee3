/*
 * Shows one catalog row: a rounded cover thumbnail, the catalog name and its item count in
 * parentheses. bind() resets the row and starts an asynchronous cover load, and onImageLoaded
 * receives the result later. The catalog object is the request tag, so only a result whose tag
 * matches the currently bound catalog is applied.
 */
package com.alvevel.spelling.ui.picture;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.media.AndroidUtils;

import com.alvevel.spelling.R;
import com.alvevel.spelling.ui.picture.PhotoCatalogLoader.PhotoCatalog;
import com.obvalia.account.ImageLoader;
import com.obvalia.utils.BitmapUtils;

class PictureCatalogItemView extends LinearLayout implements ImageLoader.Callback {

    private final ImageView thumbnail;
    private final TextView nameText;
    private final TextView countText;
    private final ImageLoader imageLoader;
    private PhotoCatalog catalog;

    public PictureCatalogItemView(Context context, ImageLoader imageLoader) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_picture_catalog_item, this, true);
        thumbnail = (ImageView) findViewById(R.id.imgThumbnail);
        nameText = (TextView) findViewById(R.id.textCatalogName);
        countText = (TextView) findViewById(R.id.textPictureCount);
        this.imageLoader = imageLoader;
    }

    public void bind(PhotoCatalog catalog, int selectedBucketId, boolean thumbnailEnabled) {
        this.catalog = catalog;
        // Clears the thumbnail first so a recycled row does not show the previous catalog's cover
        // while the new one loads.
        thumbnail.setImageBitmap(null);
        // The catalog object is passed as the tag, and onImageLoaded compares it to decide whether
        // the result still belongs to this row.
        imageLoader.loadImage(this.catalog, thumbnailEnabled,
                catalog.coverId, catalog.coverPath, this);
        nameText.setText(this.catalog.name);
        // For a catalog with 12 items this shows "(12)".
        countText.setText("(" + this.catalog.count + ")");
        // The matching row gets a fixed pressed colour; every other row gets the selector
        // drawable, which reacts to touch.
        if (selectedBucketId == this.catalog.id) {
            this.setBackgroundResource(R.color.bg_picture_catalog_pressed);
        } else {
            this.setBackgroundResource(R.drawable.picture_catalog_selector);
        }
    }

    @Override
    public void onImageLoaded(Object tag, Bitmap bitmap) {
        // A failed load leaves the cleared thumbnail blank.
        if (bitmap == null) {
            return;
        }
        // Compared by reference: if the row was rebound to another catalog before this load
        // finished, the stale bitmap is dropped.
        if (catalog == tag) {
            // The corner radius is 3dp, converted to pixels for the current screen density.
            thumbnail.setImageBitmap(BitmapUtils.getRoundedCornerBitmap(bitmap, AndroidUtils.dpToPx(3.0F, getContext())));
        }
    }
}
