/*
 * Fetches a remote track's metadata off the UI thread and passes a TrackInfo, or null, to its
 * callback on the UI thread.
 */
package com.galbetra.FrasesDeLluvia;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the metadata of a remote track; the callback gets null when it cannot be read. */
public class UrlTrackInfoTask extends TrackInfoTask<String> {

    private final TrackInfoCallback callback;

    public UrlTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URL is read; the empty header map adds no request headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Frees the retriever whether read succeeded or setDataSource threw.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Object info) {
        callback.onTrackInfo((TrackInfo) info);
    }
}
