/*
 * An immutable holder of four text fields, all set once by the package-private constructor.
 */
package com.galbetra.FrasesDeLluvia;

/** A track's metadata; a field is null when the file does not hold it. */
public final class TrackInfo {

    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
