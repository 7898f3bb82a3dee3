/*
 * Feeds a list of photo catalogs to a list widget, one PictureCatalogItemView per row. The
 * selected bucket ID is kept here and passed into every bind call, so the row whose catalog ID
 * matches it is drawn highlighted. Both setters trigger a rebind of the visible rows.
 */
package com.alvevel.spelling.ui.picture;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alvevel.spelling.ui.picture.PhotoCatalogLoader.PhotoCatalog;
import com.obvalia.account.ImageLoader;

import java.util.ArrayList;

class PictureCatalogAdapter extends BaseAdapter {

    private final Context context;
    /**
     * May be null; getCount then reports zero rows, so getItem and getView are never asked for a
     * position.
     */
    private ArrayList<PhotoCatalog> catalogs;
    private final ImageLoader imageLoader;
    private int selectedBucketId;
    private final boolean thumbnailEnabled;

    public PictureCatalogAdapter(Context context,
                                 ArrayList<PhotoCatalog> catalogs,
                                 ImageLoader imageLoader,
                                 int selectedBucketId, boolean thumbnailEnabled) {
        this.context = context;
        this.catalogs = catalogs;
        this.imageLoader = imageLoader;
        this.selectedBucketId = selectedBucketId;
        this.thumbnailEnabled = thumbnailEnabled;
    }

    public void setCatalogs(ArrayList<PhotoCatalog> catalogs) {
        this.catalogs = catalogs;
        notifyDataSetChanged();
    }

    public void setSelectedBucketId(int selectedBucketId) {
        // Changing the selection redraws every row because the highlight is decided inside each
        // bind call.
        this.selectedBucketId = selectedBucketId;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return catalogs == null ? 0 : catalogs.size();
    }

    @Override
    public Object getItem(int position) {
        return catalogs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports ID 0, so any code reading item IDs cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        PictureCatalogItemView view;
        if (convertView != null) {
            // Recycled views are cast without a check, which holds as long as this adapter creates
            // every row view.
            view = (PictureCatalogItemView)convertView;
        }
        else {
            view = new PictureCatalogItemView(context, imageLoader);
        }
        view.bind((PhotoCatalog)getItem(index), selectedBucketId, thumbnailEnabled);
        return view;
    }
}
