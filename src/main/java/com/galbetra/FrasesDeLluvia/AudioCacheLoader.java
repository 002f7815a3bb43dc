/*
 * IntentService that loads one cache file per intent on its worker thread, one at a time. A file
 * that is missing, unreadable or malformed never reaches AudioCacheService; a readable one is
 * registered under its file name unless the service has been stopped. The MERGE_AND_DELETE flag is
 * passed through untouched and defaults to false.
 */
package com.galbetra.FrasesDeLluvia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file (extra FILENAME) into a map and registers it with AudioCacheService.putMap,
 * then broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public static final String EXTRA_FILENAME = "com.galbetra.FrasesDeLluvia.extra.FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE = "com.galbetra.FrasesDeLluvia.extra.MERGE_AND_DELETE";
    public static final String BROADCAST_PREFIX = "com.galbetra.FrasesDeLluvia.AudioCacheLoader.broadcast.";

    /** Set when the service is stopped while a load runs: that load is reported cancelled. */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        // onDestroy runs on the main thread while a load may still be running on the worker
        // thread, which is why the flag is volatile.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The name is resolved in the app's private files directory, the same place
        // AudioCacheSaver writes it.
        File file = getFileStreamPath(filename);
        String result;
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheMap map = AudioCacheMap.read(file);
                // The file is read before the flag is checked, so a stop during the read still
                // keeps the map out of AudioCacheService.
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.putMap(filename, map);
                    result = "LOADED";
                }
            } catch (IOException | JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // The action is the prefix plus the result, for example prefix + "LOADED"; receivers must
        // list CATEGORY_DEFAULT in their filter, because a local broadcast matches only filters
        // that contain every one of its categories.
        Intent i = new Intent(BROADCAST_PREFIX + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
