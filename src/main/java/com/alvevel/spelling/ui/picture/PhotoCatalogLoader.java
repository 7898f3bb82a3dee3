/*
 * Reads the device's image or video store on a background thread and builds two lists: every item
 * whose file still exists, and one catalog per bucket with its count and a cover. Rows are read in
 * the order the query returns them. A catalog is created the first time its bucket ID appears and
 * is updated by every later row from that bucket. Once the rows are read, items are sorted newest
 * first and one catalog named "Camera" is moved to the front. The two lists are kept in instance
 * fields and passed to the callback on the main thread, unless the task was cancelled.
 */
package com.alvevel.spelling.ui.picture;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.SparseArray;

import com.obvalia.utils.PathManager;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PhotoCatalogLoader extends AsyncTask<Void, Void, Void> {

    private final ContentResolver resolver;
    private final boolean images;
    /**
     * Filled only during doInBackground and handed to the callback as the same list objects, so
     * nothing should run this task twice.
     */
    private final ArrayList<PhotoItem> items = new ArrayList<>();
    /**
     * Catalogs keep the order in which their bucket first appears in the cursor; sortCatalogs only
     * moves the camera catalog.
     */
    private final ArrayList<PhotoCatalog> catalogs = new ArrayList<>();
    private final LoadCallback callback;

    public PhotoCatalogLoader(ContentResolver resolver, boolean images, LoadCallback callback) {
        this.resolver = resolver;
        this.callback = callback;
        this.images = images;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Maps a bucket ID to its catalog so each row can find its catalog without scanning the
        // list.
        SparseArray<PhotoCatalog> catalogMapper = new SparseArray<>();
        // The images flag picks the Images or the Video set of MediaStore columns and URI; the
        // rest of the method does not depend on which.
        String mediaId = images ? MediaStore.Images.Media._ID : MediaStore.Video.Media._ID;
        String mediaData = images ? MediaStore.Images.Media.DATA : MediaStore.Video.Media.DATA;
        String mediaDateAdded = images ? MediaStore.Images.Media.DATE_ADDED
                : MediaStore.Video.Media.DATE_ADDED;
        String mediaBucketId = images ? MediaStore.Images.Media.BUCKET_ID
                : MediaStore.Video.Media.BUCKET_ID;
        String mediaBucketName = images ? MediaStore.Images.Media.BUCKET_DISPLAY_NAME
                : MediaStore.Video.Media.BUCKET_DISPLAY_NAME;
        String mediaMimeType = images ? MediaStore.Images.Media.MIME_TYPE
                : MediaStore.Video.Media.MIME_TYPE;
        String[] imageColumns = {mediaId, mediaData, mediaDateAdded,
                mediaBucketId, mediaBucketName, mediaMimeType};
        Uri contentUri = images ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        // No selection or sort order is given, so every row of the chosen store is read and
        // sorting happens afterwards in memory.
        Cursor cursor = resolver.query(contentUri, imageColumns, null, null, null);
        // An empty result and a failed query both skip the loop, leaving both lists empty.
        if (cursor != null && cursor.moveToFirst()) {
            int columnId = cursor.getColumnIndex(mediaId);
            int columnData = cursor.getColumnIndex(mediaData);
            int columnDateAdded = cursor.getColumnIndex(mediaDateAdded);
            int columnBucketId = cursor.getColumnIndex(mediaBucketId);
            int columnBucketName = cursor.getColumnIndex(mediaBucketName);
            int columnMimeType = cursor.getColumnIndex(mediaMimeType);
            do {
                int bucketId = cursor.getInt(columnBucketId);
                PhotoItem item = new PhotoItem();
                item.id = cursor.getInt(columnId);
                item.bucketId = bucketId;
                item.path = cursor.getString(columnData);
                item.mimeType = cursor.getString(columnMimeType);
                // Rows with no path, or whose file is gone from disk, are skipped before their
                // bucket is counted. Such a row never creates a catalog and never adds to its
                // count.
                if (item.path == null || !new File(item.path).exists()) {
                    continue;
                }
                item.dateAdded = cursor.getLong(columnDateAdded);
                items.add(item);

                PhotoCatalog catalog = catalogMapper.get(bucketId);
                if (null == catalog) {
                    catalog = new PhotoCatalog();
                    catalog.id = bucketId;
                    catalog.name = cursor.getString(columnBucketName);
                    catalogMapper.put(bucketId, catalog);
                    catalogs.add(catalog);
                }

                // Cover ID and path are overwritten on every row, so the cover is the last
                // existing item from that bucket in cursor order.
                catalog.count++;
                catalog.coverId = item.id;
                catalog.coverPath = item.path;

            } while (!isCancelled() && cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }

        if (!isCancelled()) {
            sortCatalogs();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (!isCancelled()) {
            callback.onLoaded(items, catalogs);
        }
    }

    private void sortCatalogs() {
        // Newest first: for dateAdded 200 and 100 the comparator returns -1, so the item with 200
        // is placed first; equal values return 0.
        Collections.sort(items, new Comparator<PhotoItem>() {

            @Override
            public int compare(PhotoItem lhs, PhotoItem rhs) {
                return compareByDateAdded(lhs, rhs);
            }

            public int compareByDateAdded(PhotoItem lhs, PhotoItem rhs) {
                return (lhs).dateAdded == (rhs).dateAdded ? 0
                        : ((lhs).dateAdded < (rhs).dateAdded ? 1 : -1);
            }
        });

        // Only the first camera catalog found is moved to index 0. The loop breaks straight after
        // changing the list it iterates.
        for (PhotoCatalog catalog : catalogs) {
            if (catalog.isCameraCatalog()) {
                catalogs.remove(catalog);
                catalogs.add(0, catalog);
                break;
            }
        }
    }

    public interface LoadCallback {
        void onLoaded(ArrayList<PhotoItem> items, ArrayList<PhotoCatalog> catalogs);
    }

    public static class PhotoCatalog {

        /**
         * Both the bucket name and the cover path must match, so a non-camera folder that happens
         * to be named "Camera" stays where it was.
         */
        boolean isCameraCatalog() {
            return name != null
                    && coverPath != null
                    && name.equals("Camera")
                    && coverPath.contains(PathManager.getInstance()
                    .getCameraDir());
        }

        int count;
        int id;
        String name;
        int coverId;
        String coverPath;
    }

    public static class PhotoItem implements Serializable {
        int id;
        int bucketId;
        String path;
        /**
         * mimeType and dateAdded are private, but the outer loader still writes them directly, as
         * Java allows for nested classes.
         */
        private String mimeType;
        private long dateAdded;
        /**
         * Set to true by the two shorter constructors; only the three-argument constructor lets a
         * caller choose it.
         */
        private final boolean local;

        public PhotoItem() {
            local = true;
        }

        public PhotoItem(String path) {
            this.path = path;
            this.local = true;
        }

        public PhotoItem(String path, boolean local) {
            this.path = path;
            this.local = local;
        }

        public String getPath() {
            return path;
        }
    }
}
