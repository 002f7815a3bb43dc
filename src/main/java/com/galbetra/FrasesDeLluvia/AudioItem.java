/*
 * Describes one playlist track by location, type and display text, and is Parcelable so it can
 * travel in intents and bundles. TrackType decides how a track is handled: only URL tracks can be
 * cached, URL and STREAM tracks play from the network, and ASSET files are opened relative to the
 * playlist's folder. isSameItem, used through areSame, is how the player tells whether a requested
 * track is the one already loaded.
 */
package com.galbetra.FrasesDeLluvia;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/** One track of a playlist. */
public class AudioItem implements Parcelable {

    /** The track types named by the *_track_types arrays: asset, url, stream and playlist. */
    public enum TrackType {
        ASSET, URL, STREAM, PLAYLIST;

        /** A live stream: it has no end, cannot be downloaded or set as a ringtone. */
        public boolean isLive() {
            return this == STREAM;
        }

        static TrackType of(String word) {
            // Trimmed and upper-cased with Locale.US, so the result does not depend on the device
            // language: " url " gives URL, and an unknown word makes valueOf throw
            // IllegalArgumentException.
            return valueOf(word.trim().toUpperCase(Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, TrackType.ASSET, null, null);

    /** An asset file name relative to Playlist.folder, or the URL of a remote file or stream. */
    String url;
    TrackType type;
    String title;
    String description;
    String artist;
    String album;
    String year;

    AudioItem(String url, TrackType type, String title, String description) {
        this.url = url;
        this.type = type;
        this.title = title;
        this.description = description;
    }

    /** A placeholder that is the same item as no track. */
    static AudioItem empty() {
        return EMPTY;
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; null against an item does not.
        return a == null ? b == null : a.isSameItem(b);
    }

    /** Same type, location and title. */
    boolean isSameItem(AudioItem other) {
        // An item with no url is never the same as anything, itself included, so EMPTY never
        // matches.
        return other != null && url != null && url.equals(other.url) && type == other.type
                && (title == null ? other.title == null : title.equals(other.title));
    }

    /** A remote file, which can be downloaded to the cache. */
    boolean isCacheable() {
        return type == TrackType.URL;
    }

    /** Played from the network (a remote file or a live stream). */
    boolean isStream() {
        return type == TrackType.URL || type == TrackType.STREAM;
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(type.name());
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates constructor arguments left to right, so the four strings are read in
            // the order they were written.
            AudioItem item = new AudioItem(in.readString(), TrackType.valueOf(in.readString()),
                    in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
