/*
 * IntentService that saves one registered map per intent, one at a time on its worker thread. It
 * never reads the file itself, so a name with no map registered in AudioCacheService is reported
 * as an error. onCreate runs the service in the foreground with an ongoing notification for as
 * long as it lives. Results go out as local broadcasts whose action ends in the result word.
 */
package com.galbetra.FrasesDeLluvia;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under a cache file's name (extra FILENAME) to that file, then
 * broadcasts SAVED, CANCELLED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    public static final String EXTRA_FILENAME = "com.galbetra.FrasesDeLluvia.extra.FILENAME";
    public static final String BROADCAST_PREFIX = "com.galbetra.FrasesDeLluvia.AudioCacheSaver.broadcast.";

    /** Set when the service is stopped while a save waits: that save is reported cancelled. */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of the saver and the updater while they run, on the cache's channel. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The saver and the updater use different notification ids, so one does not replace the
        // other's notification while both run.
        startForeground(R.id.audio_cache_saver_notification, notification(this));
    }

    @Override
    public void onDestroy() {
        // The flag is set on the main thread and read on the worker thread, hence volatile.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result;
        if (map == null) {
            result = "ERROR";
        } else if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // The action is, for example, prefix + "SAVED"; CATEGORY_DEFAULT is added so that filters
        // declaring it match.
        Intent i = new Intent(BROADCAST_PREFIX + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
