/*
 * Keeps the per-key cache state in an access-ordered LinkedHashMap: every get, put or merge moves
 * a key to the newest end, and each put of a new key past the size limit evicts the oldest one,
 * deleting its file when it was downloaded and telling deleteListener. All public reads and writes
 * are synchronized on the map. read and write convert it to and from a JSON file. The static
 * directory set by init is shared by every map, so init must run before paths are built.
 */
package com.galbetra.FrasesDeLluvia;

import android.content.Context;
import android.webkit.MimeTypeMap;

import com.galbetra.FrasesDeLluvia.CacheItem.LoadState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache entries by key (the audio URI), least recently used first. At most size entries
 * are kept: the one pushed out takes its downloaded file with it. All files are in one directory.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String keyToPath, String path, boolean deleted);
    }

    /**
     * With a size of 0, a new key put into it is evicted by that same put, so it never keeps an
     * entry.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Empty until init runs.
     */
    private static String directory = "";

    /** Called by the application at start: the cache directory is under the app's own files. */
    static void init(Context context) {
        directory = new File(context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    public AudioCacheControl.StatusListener statusListener;
    public DeleteListener deleteListener;
    private final int size;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
        // The third argument true selects access order, which makes the eldest entry the least
        // recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Eviction happens only once a put takes the count past size. With size 2 holding
                // a then b, reading a reorders them to b, a, and putting c then removes b.
                if (size() <= size) {
                    return false;
                }
                File file = new File(directory, eldest.getValue().path);
                // Only a downloaded entry whose file still exists is deleted and reported, and the
                // listener gets false when the delete fails; the entry itself is removed in every
                // case.
                if (eldest.getValue().cached && file.isFile()) {
                    boolean deleted = file.delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), file.getPath(), deleted);
                    }
                }
                return true;
            }
        };
    }

    /** The entries of other are added to this map; where both hold a key, other's entry wins. */
    public synchronized void merge(AudioCacheMap other) {
        // Locks this map and then other. Putting other's entries also makes them the most recent,
        // and this may evict this map's oldest ones.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** The key's entry, made (state NONE) when there is none yet. */
    private CacheItem entry(String key) {
        // Creating through entry counts as a put, so adding a key can evict the least recently
        // used one.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String key) {
        // containsKey leaves the access order untouched, unlike getItem.
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key yields CacheItem.empty() without adding an entry.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized void setStatus(String key, LoadState state) {
        CacheItem item = entry(key);
        // The listener hears only real changes, and it is called while this map's lock is held.
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    }

    public synchronized LoadState getStatus(String key) {
        return getItem(key).state;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        entry(key).cached = downloaded;
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).cached;
    }

    public synchronized void setProgress(String key, int percent) {
        entry(key).progress = percent;
    }

    public synchronized void setProgressAndStatus(String key, int percent, LoadState state) {
        setProgress(key, percent);
        setStatus(key, state);
    }

    public synchronized void setFileName(String key, String name) {
        entry(key).path = name;
    }

    public synchronized String getFileName(String key) {
        return getItem(key).path;
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * The full path of the key's file. A name that is no key with a file name is taken as a file
     * name in the cache directory (the audio screens pass CacheItem.path).
     */
    public synchronized String getPath(String key) {
        String name = getFileName(key);
        // Uses the key's file name when it has a non-empty one; otherwise the key itself is taken
        // as the name, so "abc.mp3" becomes the directory plus "/abc.mp3".
        return new File(directory, name.length() > 0 ? name : key).getPath();
    }

    /** The key's own file name: the MD5 of the key, with the URL's file extension if it has one. */
    public String createFileName(String key) {
        try {
            // The 128-bit digest is printed as 32 lowercase hex digits with leading zeros kept,
            // and a key ending in ".mp3" gets ".mp3" appended. MD5 and UTF-8 are required on every
            // Java platform, so the catch only wraps checked exceptions.
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            String extension = MimeTypeMap.getFileExtensionFromUrl(key);
            return String.format("%032x", new BigInteger(1, digest)) + (extension.length() > 0 ? "." + extension : "");
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads a map written by write: {"size": n, "items": [{"key", "cached", "path", "state", "progress"}, ...]}. */
    static AudioCacheMap read(File file) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            FileFetcher.copy(in, bytes);
        } finally {
            in.close();
        }
        // The bytes are decoded as UTF-8, matching write.
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(json.getInt("size"), null);
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            // Items are added back in file order, which write takes from oldest to newest, so the
            // access order is restored; a file that lists more items than its size evicts the
            // oldest ones while it is read. An unknown state name makes valueOf throw
            // IllegalArgumentException.
            CacheItem item = map.entry(object.getString("key"));
            item.cached = object.getBoolean("cached");
            item.path = object.getString("path");
            item.state = LoadState.valueOf(object.getString("state"));
            item.progress = object.getInt("progress");
        }
        return map;
    }

    synchronized void write(File file) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // Iterating the entries does not change their order, so the file lists them oldest first.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject().put("key", entry.getKey()).put("cached", item.cached)
                    .put("path", item.path).put("state", item.state.name()).put("progress", item.progress));
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(new JSONObject().put("size", size).put("items", array).toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
