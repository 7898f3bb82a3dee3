/*
 * Callers on any thread queue thumbnail requests into a list that is guarded by its own monitor. A
 * single worker thread, created by start(), takes one request at a time, loads it outside the lock
 * and posts the result to the main looper. The volatile released flag is read by the caller, the
 * worker and every posted delivery. Once it is set, the worker exits at its next check and
 * deliveries still pending are dropped. A null bitmap is still delivered when neither the store
 * nor the file yields one.
 */
package com.obvalia.account;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Loads MediaStore thumbnails of local pictures and videos on one background thread, newest
 * request first, and hands each bitmap to its callback on the main thread together with the tag
 * it was requested with. Requests wait until start(); release() ends the thread.
 */
public class ImageLoader {

    public interface Callback {
        void onImageLoaded(Object tag, Bitmap bitmap);
    }

    private static class Request {
        Object tag;
        boolean isImage;
        int id;
        String path;
        Callback callback;
    }

    private final ContentResolver resolver;
    /**
     * Guarded by synchronizing on the list itself, and its head holds the newest request.
     */
    private final LinkedList<Request> requests = new LinkedList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Only written inside the synchronized start(), so at most one worker is ever created.
     */
    private Thread worker;
    /**
     * Volatile so the worker thread and the main-thread deliveries see a release without taking
     * the lock.
     */
    private volatile boolean released;

    public ImageLoader(ContentResolver resolver) {
        this.resolver = resolver;
    }

    public void loadImage(Object tag, boolean isImage, int id, String path, Callback callback) {
        Request request = new Request();
        request.tag = tag;
        request.isImage = isImage;
        request.id = id;
        request.path = path;
        request.callback = callback;
        synchronized (requests) {
            // Adding at the head, with the worker's removeFirst, makes the queue last-in
            // first-out: if A then B are queued, B loads first. notifyAll wakes the worker waiting
            // in the loop below.
            requests.addFirst(request);
            requests.notifyAll();
        }
    }

    /**
     * Drops the requests still waiting for this tag.
     */
    public void cancel(Object tag) {
        synchronized (requests) {
            Iterator<Request> it = requests.iterator();
            while (it.hasNext()) {
                // Compares by identity, not equals. A request the worker has already taken is no
                // longer in the list, so its callback still arrives.
                if (it.next().tag == tag) {
                    it.remove();
                }
            }
        }
    }

    public synchronized void start() {
        // A second call, or a call after release, does nothing.
        if (worker != null || released) {
            return;
        }
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!released) {
                    final Request request;
                    synchronized (requests) {
                        // The condition is rechecked after every wake, because release() also
                        // notifies while the list is empty.
                        while (requests.isEmpty() && !released) {
                            try {
                                requests.wait();
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                        if (released) {
                            return;
                        }
                        // The request is taken under the lock but loaded after leaving it, so
                        // loadImage and cancel never wait on a decode.
                        request = requests.removeFirst();
                    }
                    final Bitmap bitmap = loadThumbnail(request);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Rechecked on the main thread, so a result loaded before release but
                            // delivered after it is dropped.
                            if (!released) {
                                request.callback.onImageLoaded(request.tag, bitmap);
                            }
                        }
                    });
                }
            }
        }, "ImageLoader");
        worker.start();
    }

    public void release() {
        // Set before the lock is taken, so a worker woken by notifyAll sees it. A load already in
        // progress finishes, but its result is dropped at delivery.
        released = true;
        synchronized (requests) {
            requests.clear();
            requests.notifyAll();
        }
    }

    private Bitmap loadThumbnail(Request request) {
        Bitmap bitmap = null;
        try {
            bitmap = request.isImage
                    ? MediaStore.Images.Thumbnails.getThumbnail(resolver, request.id, MediaStore.Images.Thumbnails.MINI_KIND, null)
                    : MediaStore.Video.Thumbnails.getThumbnail(resolver, request.id, MediaStore.Video.Thumbnails.MINI_KIND, null);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // Only images that have a path fall back to the file, so a video without a store thumbnail
        // yields null.
        if (bitmap == null && request.isImage && request.path != null) {
            // No thumbnail in the store: a reduced decode of the file itself.
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 8 keeps one pixel in eight per side; for example, 4000x3000 decodes
            // to 500x375.
            options.inSampleSize = 8;
            bitmap = BitmapFactory.decodeFile(request.path, options);
        }
        return bitmap;
    }
}
