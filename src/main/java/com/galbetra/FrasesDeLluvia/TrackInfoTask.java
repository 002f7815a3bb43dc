/*
 * Holds the steps every track info lookup shares: reading four metadata keys from a retriever into
 * a TrackInfo, and releasing that retriever. A subclass such as UrlTrackInfoTask sets the data
 * source in the background.
 */
package com.galbetra.FrasesDeLluvia;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that fetch a track's info in the background and hand it over on the UI
 * thread; a screen keeps the running one so that it can cancel it.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Object> {

    /** Reads title, artist, album and year from a retriever whose data source is set. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        // extractMetadata gives null for a key the file lacks, so any of the four may be null.
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    /**
     * Meant for finally blocks, so it swallows release's IOException rather than replacing the
     * lookup's result.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing more to free
        }
    }
}
