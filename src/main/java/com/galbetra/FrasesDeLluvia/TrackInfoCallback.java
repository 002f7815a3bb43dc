/*
 * A single-method callback that delivers a track's metadata.
 */
package com.galbetra.FrasesDeLluvia;

/** Receives a track's metadata on the UI thread; null when it could not be read. */
public interface TrackInfoCallback {

    void onTrackInfo(TrackInfo info);
}
