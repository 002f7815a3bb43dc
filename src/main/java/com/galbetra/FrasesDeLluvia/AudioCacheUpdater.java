/*
 * IntentService that marks one key downloaded in a given cache file. It prefers the map registered
 * in AudioCacheService under that name, so the change is also seen by whoever holds that map;
 * otherwise it reads the file, or starts an empty map of the default size when there is no file.
 * The map is then written back unless the service has been stopped. A foreground notification,
 * shared with AudioCacheSaver, is shown while it runs.
 */
package com.galbetra.FrasesDeLluvia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (extras KEY and PATH) in a cache file that is not the current one
 * (extra AUDIO_CACHE_FILENAME): the map registered under that name, or else the file's own
 * entries, gets the key marked downloaded and is written to the file. Broadcasts SAVED, CANCELLED
 * or ERROR with all the extras it was given. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.galbetra.FrasesDeLluvia.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.galbetra.FrasesDeLluvia.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.galbetra.FrasesDeLluvia.extra.KEY";
    public static final String EXTRA_PATH = "com.galbetra.FrasesDeLluvia.extra.PATH";
    public static final String BROADCAST_PREFIX = "com.galbetra.FrasesDeLluvia.AudioCacheUpdater.broadcast.";

    /** Set when the service is stopped while an update runs: that update is reported cancelled. */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result;
        try {
            // Resolved in the app's private files directory, like the loader and the saver.
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                map = file.exists() ? AudioCacheMap.read(file)
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            map.setDownloaded(key, true);
            // Only the last path segment is stored, because every cached file lives in the shared
            // directory: ".../audio_cache/abc.mp3" stores "abc.mp3".
            map.setFileName(key, new File(path).getName());
            // On a registered map this may notify its statusListener; a map just read has no
            // listener.
            map.setStatus(key, CacheItem.LoadState.DOWNLOADED);
            // A registered map already holds the changes above even when the write is skipped.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                map.write(file);
                result = "SAVED";
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent i = new Intent(BROADCAST_PREFIX + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // All extras of the request are echoed, so a receiver can tell which key and which file
        // the result is for.
        i.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
