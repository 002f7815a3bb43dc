/*
 * Interface through which bound clients drive the audio cache: choosing and merging cache files,
 * starting or cancelling downloads, and reading or setting each key's state, progress, downloaded
 * flag and file. Status changes reach a StatusListener with the key and its new LoadState.
 */
package com.galbetra.FrasesDeLluvia;

import android.app.PendingIntent;

/** What a bound client may ask of the audio cache; AudioCacheService implements it. */
public interface AudioCacheControl {

    interface StatusListener {
        void onStatusChanged(String keyToPath, CacheItem.LoadState status);
    }

    void selectCache(String filename);

    void mergeAndDelete(String filename);

    boolean download(String fromURI);

    boolean startDownload(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String key);

    boolean deleteCached(String key);

    boolean hasItem(String key);

    boolean isDownloaded(String key);

    String getPath(String key);

    String getFileName(String key);

    void setProgress(String key, int percentProgress);

    void setProgressAndStatus(String key, int percentProgress, CacheItem.LoadState state);

    void setStatus(String key, CacheItem.LoadState state);

    CacheItem getItem(String key);

    void setDownloaded(String key, boolean downloaded);

    String getCachePath();
}
