/*
 * Created on the UI thread with the target view, then started by ThumbnailCache.get, which passes
 * the cache as the task argument. The background step decodes twice, first only for the dimensions
 * and then at a reduced scale. onPostExecute then stores the result and applies it on the UI
 * thread.
 */
package com.galbetra.FrasesDeLluvia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an asset photo at about the size of its thumbnail view, off the UI thread, puts it in the
 * cache and shows it if the view still waits for that asset (its tag is the asset path).
 */
public class ThumbnailLoadTask extends AsyncTask<ThumbnailCache, Void, BitmapDrawable> {

    private final ImageView target;

    private final String assetPath;

    private final int size;

    private ThumbnailCache cache;

    public ThumbnailLoadTask(ImageView target, String assetPath) {
        this.target = target;
        this.assetPath = assetPath;
        ViewGroup.LayoutParams params = target.getLayoutParams();
        // Only a fixed positive layout width enables scaling; with no params, or with MATCH_PARENT
        // or WRAP_CONTENT, size is not positive and the photo decodes at full size.
        this.size = params == null ? 0 : params.width;
    }

    @Override
    protected BitmapDrawable doInBackground(ThumbnailCache... caches) {
        // Kept for decode and onPostExecute, which need the cache's context and its put.
        cache = caches[0];
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(options);
            // Halve the photo while it stays at least as large as the thumbnail.
            options.inSampleSize = 1;
            // For example, a 1000x800 photo with size 200: 500x400 fits so the sample becomes 2,
            // 250x200 fits so it becomes 4, and 125x100 does not fit, so the photo decodes at
            // 250x200.
            while (size > 0 && options.outWidth / (options.inSampleSize * 2) >= size
                    && options.outHeight / (options.inSampleSize * 2) >= size) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            // The asset is opened again because the first pass has already read its stream.
            Bitmap bitmap = decode(options);
            return bitmap == null ? null : new BitmapDrawable(cache.context.getResources(), bitmap);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private Bitmap decode(BitmapFactory.Options options) throws IOException {
        InputStream in = cache.context.getAssets().open(assetPath);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(BitmapDrawable thumbnail) {
        // Failed loads are not cached, so the next get for the same path tries again.
        if (thumbnail == null) {
            return;
        }
        cache.put(assetPath, thumbnail);
        // The view may now show another asset, for example in a recycled list row, so it is
        // updated only while its tag still names this path.
        if (assetPath.equals(target.getTag())) {
            target.setImageDrawable(thumbnail);
            // Clearing the tag stops another task for the same path from setting the image a
            // second time.
            target.setTag(null);
        }
    }
}
