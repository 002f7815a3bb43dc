/*
 * Holds an ordered list of AudioItems and a current index, and moves through them under the repeat
 * mode, in either list order or a shuffled order array. PlaylistExpander builds a Playlist from
 * parallel resource arrays and reads .m3u entries in place. Loader writes a playlist to a JSON
 * file and reads it back. current always names an item index, never a position in order, and step
 * converts between the two. addItems resets order to the identity, so shuffle or a loaded order
 * must come after it, as build and getPlaylist do.
 */
package com.galbetra.FrasesDeLluvia;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** A list of tracks with a current track, a play order and the repeat and shuffle modes. */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL: the listener asked for another track. AUTOMATIC: the current track has ended. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** AUTOMATIC: `playlist` entries are replaced by their tracks while the list is built. */
    public enum ExpandMode { AUTOMATIC }

    private static final Random random = new Random();

    String id;
    String title;
    String description;
    String category;
    String author;
    String coverImage;
    /** The asset folder that asset tracks are named relative to. */
    String folder;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Loader.save does not write this field, so a loaded playlist starts as Stopped.
     */
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** The item indexes in shuffled play order, used while shuffleMode is SHUFFLE. */
    private int[] order = new int[0];
    /**
     * -1 means no current track. setCurrentIndex does not bound it, so readers go through
     * isValidIndex.
     */
    private int current = -1;

    /** True when any track type is `playlist`; the files need not be read for that. */
    static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        for (String type : context.getResources().getStringArray(trackTypesRes)) {
            if (AudioItem.TrackType.of(type) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Nothing needs preparing: isSame compares the lists directly. */
    static void prepare() {
    }

    private void addItems(List<AudioItem> tracks) {
        items.addAll(tracks);
        // Rebuilding order as 0..n-1 discards any earlier shuffle, so a shuffle must follow each
        // call.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    int size() {
        return items.size();
    }

    /** The same playlist, by id, whatever its tracks. */
    boolean matches(Playlist other) {
        // A null id never matches, not even when a playlist is compared with itself.
        return other != null && id != null && id.equals(other.id);
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String uriAt(int index) {
        AudioItem item = itemAt(index);
        return item == null ? null : item.url;
    }

    int currentIndex() {
        return current;
    }

    void setCurrentIndex(int index) {
        current = index;
    }

    boolean isCurrent(int index) {
        // Returns false whenever current is -1 or past the end of the list, even if index equals
        // it.
        return index == current && isValidIndex(index);
    }

    AudioItem currentItem() {
        return itemAt(current);
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first equal item, so later duplicates of a track are never found.
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /** Moves to the track before the current one in play order, by the rules of advance. */
    boolean previous() {
        return step(-1);
    }

    /**
     * Moves to the next track in play order. After a track ends (AUTOMATIC), ONE_TRACK stays on
     * it. Past either end the list wraps, unless repeat is OFF: then it stays and returns false.
     */
    boolean advance(AdvanceMode mode) {
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            // Under ONE_TRACK the playlist stays on the same track and returns false only when
            // there is no current track.
            return isValidIndex(current);
        }
        return step(1);
    }

    private boolean step(int delta) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        // Works in play-order positions: the current item's position plus delta. With no current
        // track, moving forward starts at the first position and moving backward at the last.
        int position = isValidIndex(current) ? positionOf(current) + delta : (delta > 0 ? 0 : count - 1);
        if (position < 0 || position >= count) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            // Wraps in both directions: with 4 items, position 4 becomes 0 and position -1 becomes
            // 3. Under ONE_TRACK only a manual advance or previous() reaches step, and it wraps as
            // ALL_TRACKS does.
            position = (position + count) % count;
        }
        // Maps the position back to an item index. With order [2,0,3,1] and current 0, the
        // position is 1 and the next position is 2, so current becomes order[2] = 3.
        current = shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
        return true;
    }

    private int positionOf(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        int position = 0;
        // Relies on order holding every item index; step calls this only when current is valid.
        while (order[position] != index) {
            position++;
        }
        return position;
    }

    /** A new random play order, starting with the current track. */
    void shuffle() {
        // A Fisher-Yates shuffle: each slot, from the end backward, swaps with a random slot at or
        // before it, so every order is equally likely.
        for (int i = order.length - 1; i > 0; i--) {
            swap(i, random.nextInt(i + 1));
        }
        // Then the current item is moved to the front, so it is the first track of the new play
        // order. After that swap no later slot holds it, so at most one swap happens. With no
        // current track the order stays fully random.
        for (int i = 0; isValidIndex(current) && i < order.length; i++) {
            if (order[i] == current) {
                swap(0, i);
            }
        }
    }

    private void swap(int i, int j) {
        int kept = order[i];
        order[i] = order[j];
        order[j] = kept;
    }

    /** Takes the other list's play order when it holds the same tracks; true when taken. */
    boolean adoptShuffleOrder(Playlist other) {
        if (!sameTracks(other)) {
            return false;
        }
        // The order is cloned, so a later shuffle of either list leaves the other's order alone.
        order = other.order.clone();
        return true;
    }

    /** The same playlist with the same tracks and the same current track. */
    boolean isSame(Object other) {
        // Compares only ids, tracks and the current index; the repeat mode, shuffle mode and play
        // order may differ.
        return other instanceof Playlist && sameTracks((Playlist) other)
                && current == ((Playlist) other).current;
    }

    private boolean sameTracks(Playlist other) {
        // The two lists match when they have the same id and the same tracks in the same list
        // order, compared item by item.
        if (!matches(other) || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameItem(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a playlist from the four track arrays; each `playlist` entry is an .m3u file (an
     * asset in path, or a URL) whose tracks take its place.
     */
    public static class PlaylistExpander {

        /**
         * Reads asset .m3u files. The managers build without a Context of their own, and only
         * expand a list that a screen has built here first, with its context.
         */
        private static Context appContext;

        String path;
        String id;
        String title;
        String description;
        String category;
        String author;
        String coverImage;
        ExpandMode expandMode;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * These flags are volatile, so another thread can poll them, and set cancelled, while
         * addTracks runs.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;

        /**
         * Stores only the application context, in the static field, so an instance made this way
         * mainly serves to set it. Every expander, including those built with the (id, title)
         * constructor, reads asset .m3u files through the context stored last.
         */
        PlaylistExpander(Context context) {
            appContext = context.getApplicationContext();
        }

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /**
         * files, titles, descriptions and trackTypes are parallel: entry i of each describes one
         * track, and the last three arrays must be at least as long as files. Cancelling stops the
         * loop before the next entry and keeps the tracks already added.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            running = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.of(trackTypes[i]);
                if (type == AudioItem.TrackType.PLAYLIST) {
                    // A `playlist` entry's own title is not used; its description goes to every
                    // track it expands to.
                    addPlaylist(files[i], descriptions[i]);
                } else {
                    tracks.add(new AudioItem(files[i], type, titles[i], descriptions[i]));
                }
            }
            running = false;
            return this;
        }

        /** Each line that is not a comment is a track; an #EXTINF line before it gives its title. */
        private void addPlaylist(String file, String description) {
            // try-with-resources closes the stream, whether it came from the network or from the
            // assets.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(open(file), "UTF-8"))) {
                String title = null;
                for (String line = in.readLine(); line != null && !cancelled; line = in.readLine()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // The title is the text after the first comma: "#EXTINF:215,Artist - Song"
                        // gives "Artist - Song".
                        title = line.substring(line.indexOf(',') + 1);
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Each line is typed by its own scheme, so one .m3u may mix remote URLs
                        // and asset names.
                        AudioItem.TrackType type = isRemote(line) ? AudioItem.TrackType.URL : AudioItem.TrackType.ASSET;
                        tracks.add(new AudioItem(line, type, title != null ? title : line, description));
                        // A title is used only once: a track with no #EXTINF line since the
                        // previous track is titled by its own location.
                        title = null;
                    }
                }
            } catch (IOException e) {
                // Tracks read before the error stay in the list, but failed makes build return
                // null for the whole expander.
                failed = true;
            }
        }

        private InputStream open(String file) throws IOException {
            if (isRemote(file)) {
                // A remote .m3u is fetched on the calling thread, so addTracks must not run on the
                // main thread when a URL entry exists.
                return new URL(file).openStream();
            }
            // Asset names are relative to path when one is set: path "Audio448831" and file
            // "list.m3u" open "Audio448831/list.m3u".
            return appContext.getAssets().open(path == null || path.length() == 0 ? file : path + "/" + file);
        }

        private static boolean isRemote(String location) {
            return location.startsWith("http://") || location.startsWith("https://");
        }

        /** Null when cancelled or when a `playlist` entry could not be read. */
        Playlist build() {
            if (cancelled || failed) {
                return null;
            }
            // Each call makes a new Playlist from the same tracks and settings, with current left
            // at -1.
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.coverImage = coverImage;
            playlist.folder = path;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.addItems(tracks);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // With no current track yet, the whole play order comes out random.
                playlist.shuffle();
            }
            return playlist;
        }

        /** No tracks added yet. */
        boolean isPending() {
            return !started;
        }

        boolean isRunning() {
            return running;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }
    }

    /** Saves a playlist to, and loads it from, a JSON file in the app's files directory. */
    public static class Loader {

        /**
         * A load moves through LOADING, LOADED, PARSING and PARSED, and a save moves through
         * SAVING and SAVED. FAILED marks JSON that cannot be read or written.
         */
        enum LoaderState { IDLE, LOADING, LOADED, PARSING, PARSED, SAVING, SAVED, FAILED, CANCELLED }

        /** The managers write CANCELLED into it from the main thread. */
        volatile LoaderState state = LoaderState.IDLE;
        /** When the loaded file was saved, in ms since 1970. */
        long savedMillisecs;
        private Playlist playlist;
        private JSONObject json;

        Loader() {
        }

        Loader(Playlist toSave) {
            playlist = toSave;
        }

        private void moveTo(LoaderState next) {
            // CANCELLED is final: once the managers set it, no later step of a load or save
            // changes the state, though the step itself still runs.
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
        }

        boolean isPending() {
            return state == LoaderState.LOADING;
        }

        boolean isRunning() {
            return state == LoaderState.PARSING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /** Reads the file: FileNotFoundException when there is none, FAILED when it is no playlist. */
        void load(Context context, String baseFilename) throws IOException {
            moveTo(LoaderState.LOADING);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // A missing or unreadable file throws from here, before any JSON is parsed.
            try (InputStream in = context.openFileInput(baseFilename)) {
                FileFetcher.copy(in, bytes);
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a numeric saved field counts as no playlist, the same as text
                // that is not JSON.
                savedMillisecs = json.getLong("saved");
                moveTo(LoaderState.LOADED);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
            }
        }

        Playlist getPlaylist(Context context) {
            // Needs a successful load first, because it reads json, which only load sets.
            moveTo(LoaderState.PARSING);
            Playlist loaded = new Playlist();
            loaded.id = text(json, "id");
            loaded.title = text(json, "title");
            loaded.description = text(json, "description");
            loaded.category = text(json, "category");
            loaded.author = text(json, "author");
            loaded.coverImage = text(json, "coverImage");
            loaded.folder = text(json, "folder");
            loaded.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            loaded.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            JSONArray items = json.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject o = items.optJSONObject(i);
                AudioItem item = new AudioItem(text(o, "url"), AudioItem.TrackType.valueOf(o.optString("type")),
                        text(o, "title"), text(o, "description"));
                item.artist = text(o, "artist");
                item.album = text(o, "album");
                item.year = text(o, "year");
                tracks.add(item);
            }
            // addItems sets the identity order first. A saved order replaces it only when its
            // length equals the item count, so a saved order of another length leaves the tracks
            // in list order.
            loaded.addItems(tracks);
            JSONArray order = json.optJSONArray("order");
            for (int i = 0; order != null && order.length() == loaded.order.length && i < order.length(); i++) {
                loaded.order[i] = order.optInt(i);
            }
            loaded.current = json.optInt("current", -1);
            moveTo(LoaderState.PARSED);
            return loaded;
        }

        private static String text(JSONObject o, String key) {
            // Both a missing key and a JSON null give null, so a field saved as null comes back as
            // null.
            return o.isNull(key) ? null : o.optString(key);
        }

        void save(Context context, String baseFilename) throws IOException {
            moveTo(LoaderState.SAVING);
            try {
                JSONObject out = new JSONObject();
                // load reads this value back as savedMillisecs.
                out.put("saved", System.currentTimeMillis());
                // org.json's put with a null value stores no key, and text() reads the absent key
                // back as null.
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("description", playlist.description);
                out.put("category", playlist.category);
                out.put("author", playlist.author);
                out.put("coverImage", playlist.coverImage);
                out.put("folder", playlist.folder);
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // The type is stored by enum name and turned back with valueOf, so a saved
                    // file reads only while its TrackType names still exist.
                    items.put(new JSONObject().put("url", item.url).put("type", item.type.name())
                            .put("title", item.title).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                out.put("items", items);
                JSONArray order = new JSONArray();
                for (int index : playlist.order) {
                    order.put(index);
                }
                out.put("order", order);
                out.put("current", playlist.current);
                // MODE_PRIVATE replaces any earlier file of the same name.
                try (OutputStream file = context.openFileOutput(baseFilename, Context.MODE_PRIVATE)) {
                    file.write(out.toString().getBytes("UTF-8"));
                }
                moveTo(LoaderState.SAVED);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                // A JSON error is reported both through FAILED and as an IOException, so callers
                // handle it like a write failure.
                throw new IOException(e);
            }
        }
    }
}
