/*
 * A plain mutable record of one cached audio file, created blank through empty() and filled in by
 * whoever owns it.
 */
package com.galbetra.FrasesDeLluvia;

/** One entry of the audio cache: whether its file is downloaded, the file's name, state and progress. */
public class CacheItem {

    public enum LoadState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public boolean cached;
    /** The file name in the cache directory; AudioCacheControl.getPath turns it into the full path. */
    public String path = "";
    /**
     * Starts at NONE. Nothing here limits which state may follow which.
     */
    public LoadState state = LoadState.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
