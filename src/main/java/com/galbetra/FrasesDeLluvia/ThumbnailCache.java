/*
 * Keeps one process-wide cache of decoded thumbnails. A miss in get starts the caller's
 * ThumbnailLoadTask, which decodes the image later and stores it back through put.
 */
package com.galbetra.FrasesDeLluvia;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.LruCache;

/** The app's thumbnails by asset path, kept in memory up to an eighth of the heap. */
public final class ThumbnailCache {

    private static ThumbnailCache instance;

    final Context context;

    private final LruCache<String, BitmapDrawable> thumbnails =
            new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String assetPath, BitmapDrawable thumbnail) {
                    return thumbnail.getBitmap().getByteCount();
                }
            };

    private ThumbnailCache(Context context) {
        this.context = context;
    }

    static synchronized ThumbnailCache getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, so the singleton never holds an activity.
            instance = new ThumbnailCache(context.getApplicationContext());
        }
        return instance;
    }

    /** Returns the cached thumbnail, or null after starting the task that loads it. */
    BitmapDrawable get(String assetPath, ThumbnailLoadTask task) {
        BitmapDrawable thumbnail = thumbnails.get(assetPath);
        if (thumbnail == null) {
            // An AsyncTask can be executed only once, so callers must pass a new task on every
            // get; two misses for the same path before the first load ends start two loads.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        }
        return thumbnail;
    }

    void put(String assetPath, BitmapDrawable thumbnail) {
        thumbnails.put(assetPath, thumbnail);
    }
}
