/*
 * Keeps an in-memory cache of downloaded audio for one selected cache file, and downloads audio
 * into it through FileDownloader. It loads, saves and updates maps through AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater, whose results come back as local broadcasts to four inner
 * receivers. Those receivers change shared fields (currentFile, loadingFile, savingFile, nextFile,
 * pending, activeCount and the change and save times) and re-broadcast AudioCache events to the
 * app. Each download request raises activeCount under a foreground notification, and finishOne
 * lowers it, saving a changed cache when it reaches zero. Maps pass to the saver by name through a
 * static table, so putMap must run before the saver starts.
 */
package com.galbetra.FrasesDeLluvia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.galbetra.FrasesDeLluvia.CacheItem.LoadState;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Entries for the cache file named by currentFile live in the audioCache field. Control calls from
 * binders and start commands, and helper results from the receivers, all read and change that
 * field and the name fields declared below.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * Handles loader results in two modes. A plain load comes from loadFile for the current cache
     * file. A merge-and-delete load comes from mergeAndDelete and carries MERGE_AND_DELETE=true.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galbetra.FrasesDeLluvia.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.galbetra.FrasesDeLluvia.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // A merge-and-delete load never becomes the current file. mergeCache folds the
                    // current entries into the loaded map and deletes the source file. Only a
                    // successful merge is announced as LOADED.
                    if (intent.getBooleanExtra("com.galbetra.FrasesDeLluvia.extra.MERGE_AND_DELETE", false)) {
                        if (mergeCache(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFile)) {
                        // With forcing=true, setCurrent merges the entries gathered in the
                        // placeholder map into the map now registered under this name. Downloads
                        // recorded while the file was loading are therefore kept.
                        setCurrent(filename, true);
                        if (filename.equals(nextFile)) {
                            nextFile = "";
                        }
                        // Marking a change makes hasChanged true, so the merged map is written
                        // back by the next saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Clearing loadingFile lets loadFile accept this name again. Results for
                        // other names stop matching.
                        loadingFile = "";
                    }
                }
            }
            else if ("com.galbetra.FrasesDeLluvia.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.galbetra.FrasesDeLluvia.extra.FILENAME");
                // Only the load in flight is cancelled. A stale cancellation for another name is
                // dropped without a broadcast.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.galbetra.FrasesDeLluvia.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.galbetra.FrasesDeLluvia.extra.FILENAME");
                // A merge source with no file on disk is recorded in preferences. mergeAndDelete
                // then skips that name from now on, and no error is shown.
                if (intent.getBooleanExtra("com.galbetra.FrasesDeLluvia.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.galbetra.FrasesDeLluvia.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.galbetra.FrasesDeLluvia.extra.FILENAME");
                // Failures of merge-and-delete loads are silent. They never touch loadingFile,
                // which belongs to plain loads only.
                if (intent.getBooleanExtra("com.galbetra.FrasesDeLluvia.extra.MERGE_AND_DELETE", false)) {
                    return;
                }
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles saver results. SAVED, CANCELLED and ERROR each clear savingFile for the matching
     * name and then start the load deferred in nextFile, so a pending load waits for the save to
     * end.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galbetra.FrasesDeLluvia.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.galbetra.FrasesDeLluvia.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // lastSavedTime takes the save's start time, not the current time. Example:
                    // the save starts at 1500, a status change comes at 1700 and SAVED arrives at
                    // 2000. lastSavedTime becomes 1500, which is less than 1700, so hasChanged
                    // stays true and the later change is saved next time.
                    lastSavedTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        // loadFile clears nextFile itself only when it actually starts a load.
                        // This explicit clear also covers the case where loadFile skipped because
                        // the name was already loading.
                        nextFile = "";
                    }
                }
            }
            else if ("com.galbetra.FrasesDeLluvia.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.galbetra.FrasesDeLluvia.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
            else if ("com.galbetra.FrasesDeLluvia.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.galbetra.FrasesDeLluvia.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. Each event carries AUDIO_CACHE_FILENAME, the cache file that
     * was current when the download started. Events for the current file, or for URIs already in
     * the current map, change the current map. Finished downloads for other cache files go to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.galbetra.FrasesDeLluvia.extra.AUDIO_CACHE_FILENAME");
            // isCurrent is false when the extra is missing. The event can still act on the current
            // map if that map already holds the URI.
            boolean isCurrent = (filename != null && filename.equals(currentFile));
            if ("com.galbetra.FrasesDeLluvia.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra("com.galbetra.FrasesDeLluvia.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 &&
                        (isCurrent || audioCache.hasItem(fromURI))) {
                    String toPath = intent.getStringExtra("com.galbetra.FrasesDeLluvia.extra.TO_PATH");
                    audioCache.setStatus(fromURI, LoadState.DOWNLOADING);
                    // Downloads seen here are tracked in pending, so their end calls finishOne.
                    // Adding a URI that is already pending changes nothing.
                    addPending(fromURI);
                    broadcastDownloading(fromURI, toPath);
                }
            }

            // This chain is separate from the DOWNLOADING check above, but the actions differ, so
            // at most one branch runs for an event.
            if ("com.galbetra.FrasesDeLluvia.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra("com.galbetra.FrasesDeLluvia.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (isCurrent || audioCache.hasItem(fromURI)) {
                        String toPath = intent.getStringExtra("com.galbetra.FrasesDeLluvia.extra.TO_PATH");
                        audioCache.setDownloaded(fromURI, true);
                        audioCache.setStatus(fromURI, LoadState.DOWNLOADED);
                        // The autoplay request is sent only after the entry is marked downloaded
                        // and DOWNLOADED. A cancelled PendingIntent is ignored, and the rest of
                        // the handling goes on.
                        if (intent.getBooleanExtra("com.galbetra.FrasesDeLluvia.extra.AUTOPLAY", false)) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.galbetra.FrasesDeLluvia.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // NOP (?)
                                }
                            }
                        }
                        // finish must be read before removePending, which would make isPending
                        // false. A download counts once, either because it belongs to the current
                        // file or because it was tracked.
                        boolean finish = (isCurrent || isPending(fromURI));
                        removePending(fromURI);
                        broadcastDownloaded(fromURI, toPath);
                        if (finish) {
                            // This balances the startForegroundWith that startDownload made for
                            // the download. When it is the last one, the cache is saved if changed
                            // and the notification is removed.
                            finishOne();
                        }
                    }
                    // When the tag names another cache file, AudioCacheUpdater records the
                    // download in that file's saved map. This runs even if the URI is also in the
                    // current map. Its reply comes to AudioCacheUpdaterReceiver.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.galbetra.FrasesDeLluvia.extra.TO_PATH");
                        updateDownloadedFile(filename, fromURI, toPath, intent);
                    }
                }
            }

            else if ("com.galbetra.FrasesDeLluvia.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURI = intent.getStringExtra("com.galbetra.FrasesDeLluvia.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (isCurrent || audioCache.hasItem(fromURI)) {
                        // Both byte counts default to 0 when the extra is missing. setProgress(0,
                        // 0, false) then shows an empty bar.
                        long progressBytes =
                                intent.getLongExtra("com.galbetra.FrasesDeLluvia.extra.PROGRESS_BYTES", 0L);
                        long totalBytes =
                                intent.getLongExtra("com.galbetra.FrasesDeLluvia.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.galbetra.FrasesDeLluvia.extra.TO_PATH");
                        // The notification text is the last path segment of the target file, or
                        // empty when no path was sent.
                        String text = (toPath != null ? fileNameOf(toPath) : "");
                        Notification notification =
                                getNotificationBuilder()
                                        .setContentText(text)
                                        .setProgress((int) totalBytes, (int) progressBytes, false)
                                        .build();
                        // The id matches the one used by startForeground, so each progress event
                        // replaces the foreground notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            else if ("com.galbetra.FrasesDeLluvia.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.galbetra.FrasesDeLluvia.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (isCurrent || audioCache.hasItem(fromURI)) {
                        // A cancellation releases one activeCount slot, and only for a download
                        // that belongs to the current file or was tracked. It sends no AudioCache
                        // broadcast of its own; the status change goes out through
                        // internalStatusListener.
                        audioCache.setStatus(fromURI, LoadState.CANCELLED);
                        if (isCurrent || isPending(fromURI)) {
                            removePending(fromURI);
                            finishOne();
                        }
                    }
                }
            }

            else if ("com.galbetra.FrasesDeLluvia.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.galbetra.FrasesDeLluvia.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (isCurrent || audioCache.hasItem(fromURI)) {
                        audioCache.setStatus(fromURI, LoadState.ERROR);
                        String errorMessage =
                                intent.getStringExtra("com.galbetra.FrasesDeLluvia.extra.ERROR_MESSAGE");
                        // A downloader message is passed on in the FILE extra. Without one,
                        // broadcastError sends the same ERROR action with an empty FILE.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.galbetra.FrasesDeLluvia.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.galbetra.FrasesDeLluvia.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }
                        // Like a cancellation, a failure ends the tracked request and may drop the
                        // foreground state.
                        if (isCurrent || isPending(fromURI)) {
                            removePending(fromURI);
                            finishOne();
                        }
                    }
                }
            }

        }

    }

    /**
     * Handles AudioCacheUpdater results, keyed by the URI in KEY. These are downloads written into
     * a cache file that was no longer current when they finished.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galbetra.FrasesDeLluvia.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.galbetra.FrasesDeLluvia.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.galbetra.FrasesDeLluvia.extra.PATH");
                    // The AUTOPLAY extras arrive here because updateDownloadedFile copied every
                    // downloader extra into the updater intent.
                    if (intent.getBooleanExtra("com.galbetra.FrasesDeLluvia.extra.AUTOPLAY", false)) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.galbetra.FrasesDeLluvia.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // NOP (?)
                            }
                        }
                    }
                    // Both branches announce DOWNLOADED. Only a still-tracked key releases an
                    // activeCount slot. The downloader receiver has usually removed the key
                    // already when the URI was in the current map.
                    if (isPending(key)) {
                        removePending(key);
                        broadcastDownloaded(key, path);
                        finishOne();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.galbetra.FrasesDeLluvia.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.galbetra.FrasesDeLluvia.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(key);
                        finishOne();
                    }
                }
            }
            else if ("com.galbetra.FrasesDeLluvia.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.galbetra.FrasesDeLluvia.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePending(key);
                        finishOne();
                    }
                }
            }
        }
    }

    /**
     * The capacity argument handed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight, or "" when none is running. startSaver refuses to start a second
     * save of the same name. Starting a save of another name replaces it, so a late SAVED for the
     * earlier name is then ignored.
     */
    private String savingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the plain load in flight, or "" when none is running. Loader results are acted on
     * only when their name matches it. Merge-and-delete loads never set it.
     */
    private String loadingFile;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * The number of download requests still open under the foreground notification. It is raised
     * by startForegroundWith and lowered by finishOne.
     */
    private int activeCount;

    /**
     * Static, so the map table outlives any one service instance. It is a ConcurrentHashMap
     * created on the first putMap and stays null until then. startSaver registers a map here and
     * passes only its name to the saver.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps = null;
    /**
     * Wall-clock millis of the last status change or load merge. hasChanged compares it with
     * lastSavedTime.
     */
    private long lastChangeTime;
    private long lastSavedTime;
    /** When the save in flight started: changes after it are not in that save. */
    private long saveStartTime;

    /**
     * Name of the selected cache file. It is "" until selectCache picks one, and then empty names
     * fall back to it in SAVE_CACHE and LOAD_CACHE.
     */
    private String currentFile = "";

    /**
     * Every call must be matched by one finishOne call, or the notification stays and the cache is
     * not saved at the end.
     */
    private void startForegroundWith(Notification notification) {
        activeCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null map removes the name, and a null or empty name does nothing. This check also keeps
     * null keys, which ConcurrentHashMap rejects, out of the table.
     */
    public static void putMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<>();
            }
            if (audioCacheMaps != null) {
                if (map != null) {
                    audioCacheMaps.put(filename, map);
                } else {
                    audioCacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any putMap, or when nothing is registered under the
     * name.
     */
    public static AudioCacheMap getMap(String filename) {
        if (filename != null && filename.length() > 0 && audioCacheMaps != null) {
            return audioCacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Stores "notfound_" plus the name as true in the private "AudioCacheService" preferences.
     * apply writes them asynchronously, and isMarkedNotFound reads them back.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPrefs =
                    context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    String prefsKey = "notfound_" + filename;
                    editor.putBoolean(prefsKey, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Skips bad input and a repeat of the save in flight. Order matters: the map is registered
     * before the saver starts, and saveStartTime is taken before it, so changes from now on count
     * as newer than this save. startForegroundService requires the saver to call startForeground
     * soon after it starts.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0 || map == null || filename.equals(savingFile)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putMap(filename, map);
        intent.putExtra("com.galbetra.FrasesDeLluvia.extra.FILENAME", filename);
        savingFile = filename;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * A load waiting for the current save to end. The saver receivers start it and then clear it.
     */
    private String nextFile = "";
    /**
     * Makes the map registered under filename current, or registers a placeholder and starts a
     * load when none exists. In both cases this service's listeners are attached and currentFile
     * is updated last.
     */
    private void setCurrent(String filename, boolean forcing)
    {
        AudioCacheMap map = getMap(filename);
        if (map == null) {
            // No map is registered under this name yet. A placeholder is registered and a load is
            // started; the LOADED broadcast later calls setCurrent with forcing, which merges this
            // placeholder into the loaded map. With forcing, the current map is the placeholder,
            // so the entries gathered so far are kept; otherwise it is a new, empty one.
            if (!forcing || audioCache == null) {
                audioCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            }
            audioCache.statusListener = internalStatusListener;
            putMap(filename, audioCache);
            loadFile(filename);
        }
        else {
            // The listeners are attached so that deletions and status changes in this map reach
            // this service's broadcasts.
            map.deleteListener = deleteListener;
            map.statusListener = internalStatusListener;
            // Only a forced switch carries the old current entries over. The identity check stops
            // a map from being merged into itself. Example: a placeholder was filled during a
            // load, and the loaded map then receives those entries.
            if (forcing && audioCache != null && map != audioCache) {
                map.merge(audioCache);
            }
            audioCache = map;
        }
        currentFile = filename;
    }

    /**
     * Optional outside listener. It is called after the local STATUS_CHANGE broadcast and may stay
     * null.
     */
    private AudioCacheControl.StatusListener statusListener;
    /**
     * Every status change in the current map raises lastChangeTime. The next finishOne or
     * onDestroy therefore saves the cache.
     */
    private AudioCacheControl.StatusListener internalStatusListener =
            new AudioCacheControl.StatusListener() {
                @Override
                public void onStatusChanged(String keyToPath, CacheItem.LoadState status) {
                    lastChangeTime = System.currentTimeMillis();
                    broadcastStatusChanged(keyToPath, status);
                    if (statusListener != null) {
                        statusListener.onStatusChanged(keyToPath, status);
                    }
                }
            };

    /**
     * Returns false for an empty name or when the flag was never stored.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPrefs =
                    context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPrefs != null) {
                String prefsKey = "notfound_" + filename;
                return sharedPrefs.getBoolean(prefsKey, false);
            }
        }
        return false;
    }

    /**
     * Makes the map loaded for filename the current map. The old current entries are merged into
     * it, and it is registered under currentFile. Then the source file is deleted, marked not
     * found and dropped from the table. Example: with current "a", merging "b" gives map b with
     * a's entries, registered as "a", while "b" is removed. Returns false for the current name or
     * when no map is registered.
     */
    private boolean mergeCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
            AudioCacheMap map = getMap(filename);
            if (map != null) {
                if (map != null) {
                    map.deleteListener = deleteListener;
                    map.statusListener = internalStatusListener;
                    if (map != audioCache && audioCache != null) {
                        map.merge(audioCache);
                    }
                    audioCache = map;
                    putMap(currentFile, audioCache);
                }
                // getFileStreamPath resolves the name inside the app's private files directory,
                // where the saved cache file lives.
                File file = getFileStreamPath(filename);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    // The deletion runs asynchronously, and its result is not used. The not-found
                    // mark below already keeps the name from being merged again.
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onFinished(boolean deleted) {
                        }
                    }).execute(path);
                }
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && audioCacheMaps != null) {
                    audioCacheMaps.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Saves under currentFile, so the saved name follows the selection at the time of the call.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFile, audioCache);
        }
    }

    /**
     * Registers, then saves, the current map under its own name. selectCache calls this before
     * switching, so the old file's entries are written out.
     */
    private void persistCurrent() {
        putMap(currentFile, audioCache);
        saveMap(currentFile);
    }

    /**
     * Both values are wall-clock milliseconds. For example, a change at 1000 and a save started at
     * 1500 give false; a new change at 2000 gives true. Cancelled or failed saves leave lastSavedTime
     * unchanged, so the cache still counts as changed.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Built once and reused, so callers must reset the content text. startDownload sets it to ""
     * and the progress handler sets the file name. The "audio_cache" channel is created in
     * onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(),
                        "audio_cache")
                        .setContentTitle(getString(R.string.status_downloading))
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setTicker("")
                        .setOnlyAlertOnce(true)
                        .setOngoing(true)
                        .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * URIs of downloads tracked for finishOne. It is null whenever empty, which is why every
     * access checks for null first.
     */
    private Set<String> pending;
    /*package*/ final boolean isPending(String key) {
        // Null-safe; a null key or a missing set gives false.
        return (pending != null && key != null && pending.contains(key));
    }

    private void addPending(String key) {
        if (pending == null) {
            pending = new android.support.v4.util.ArraySet<>();
        }
        pending.add(key);
    }

    private void removePending(String key) {
        if (pending != null) {
            // Dropping the empty set frees it; the next addPending creates a new one.
            pending.remove(key);
            if (pending.isEmpty()) {
                pending = null;
            }
        }
    }

    /**
     * activeCount goes up once per startForegroundWith call, and each finished, cancelled or
     * failed tracked download, and each request that starts none, brings it down by one. When it
     * reaches zero, the cache is saved if it changed and the notification is removed. It is clamped at zero so extra finishes cannot
     * push it negative.
     */
    private void finishOne() {
        activeCount--;
        if (activeCount <= 0) {
            activeCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Returns the text after the last occurrence of the first character code, or else after the
     * last occurrence of the second. If neither occurs it returns the whole path, and null gives
     * "".
     */
    private static String fileNameOf(String path) {
        if (path == null) {
            return "";
        }
        int index = path.lastIndexOf(47);
        if (index < 0) {
            index = path.lastIndexOf(92);
        }
        if (index >= 0) {
            return path.substring(index + 1);
        }
        return path;
    }

    /*package*/ final void loadFile(String filename) {
        // A repeat request while the same name is loading starts nothing. A load of another name
        // replaces loadingFile, so later results for the first name are ignored. A load that
        // starts clears a matching nextFile, so the saver receivers will not start it again.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.galbetra.FrasesDeLluvia.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(nextFile)) {
                nextFile = "";
            }
        }
    }

    /**
     * Always saves the current map, audioCache, under the given name, whichever name is passed.
     */
    private void saveMap(String filename) {
        startSaver(filename, audioCache);
    }

    /**
     * Needs all three values non-empty. Every downloader extra is copied first, then the file
     * name, key and path are overwritten. startForegroundService requires the updater to call
     * startForeground soon after it starts.
     */
    private void updateDownloadedFile(String filename, String fromURI, String toPath, Intent intent) {
        if (filename != null && !filename.isEmpty() &&
                fromURI != null && !fromURI.isEmpty() && toPath != null && !toPath.isEmpty()) {
            Intent updaterIntent =
                    new Intent("com.galbetra.FrasesDeLluvia.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
                updaterIntent.putExtras(intent.getExtras());
            }
            updaterIntent.putExtra("com.galbetra.FrasesDeLluvia.extra.AUDIO_CACHE_FILENAME", filename);
            updaterIntent.putExtra("com.galbetra.FrasesDeLluvia.extra.KEY", fromURI);
            updaterIntent.putExtra("com.galbetra.FrasesDeLluvia.extra.PATH", toPath);
            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    /**
     * Shared by every map this service makes current. A failed deletion is reported as an ERROR
     * broadcast with a message that names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

        @Override
        public void onDeleted(String keyToPath, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(keyToPath, path);
            }
            else {
                broadcastErrorMessage(keyToPath, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Exists from construction. onCreate attaches the status listener, and onDestroy sets it to
     * null, which the AudioCacheControl methods check for.
     */
    private AudioCacheMap audioCache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned on each bind, each wrapping this service as AudioCacheControl.
        return new ServiceBinder<AudioCacheControl>(this);
    }

    /**
     * Sets up notifications and the current map, then registers each receiver once on the local
     * broadcast manager. The null checks keep a receiver from being registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Android O and later require a channel before notifications can be posted to
        // "audio_cache". It has low importance, is hidden on the lock screen, and shows no badge,
        // light or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channel creation is idempotent
            NotificationChannel channel =
                    new NotificationChannel(
                            "audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY map with a private one before listeners are
        // attached to it.
        if (audioCache == null || audioCache == AudioCacheMap.EMPTY) {
            audioCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        audioCache.statusListener = internalStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galbetra.FrasesDeLluvia.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.galbetra.FrasesDeLluvia.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.galbetra.FrasesDeLluvia.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.galbetra.FrasesDeLluvia.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.galbetra.FrasesDeLluvia.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galbetra.FrasesDeLluvia.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.galbetra.FrasesDeLluvia.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.galbetra.FrasesDeLluvia.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // The name fields are reset only when a receiver is registered, so a stale name
                // cannot block the first save or load.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galbetra.FrasesDeLluvia.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.galbetra.FrasesDeLluvia.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.galbetra.FrasesDeLluvia.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.galbetra.FrasesDeLluvia.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galbetra.FrasesDeLluvia.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.galbetra.FrasesDeLluvia.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.galbetra.FrasesDeLluvia.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }

    }

    /**
     * Receivers go first, so helper results arriving after this point are not seen. A changed
     * cache is still handed to the saver. Detaching the listeners stops the map, which the static
     * table may still hold, from calling into this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (audioCache != null) {
            audioCache.statusListener = null;
            audioCache.deleteListener = null;
        }
        audioCache = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the platform call onRebind, not onBind, when clients bind again
        // later.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The intent and its action are used without a null check. Intents sent to this service
        // must always carry an action.
        String action = intent.getAction();

        //START

        if (action.equals("com.galbetra.FrasesDeLluvia.AudioCache.action.START")) {
            // NOP
        }

        else if (action.equals("com.galbetra.FrasesDeLluvia.AudioCache.action.SAVE_CACHE")) {
            // An empty FILENAME falls back to currentFile. If both are empty, startSaver ignores
            // the request.
            String filename = intent.getStringExtra("com.galbetra.FrasesDeLluvia.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null &&
                    currentFile.length() > 0) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED, the save runs only if something changed since the last
            // completed save started.
            if (intent.getBooleanExtra("com.galbetra.FrasesDeLluvia.extra.ONLY_IF_CHANGED", false)) {
                if (hasChanged()) {
                    saveMap(filename);
                }
            }
            else {
                saveMap(filename);
            }
        }

        else if (action.equals("com.galbetra.FrasesDeLluvia.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.galbetra.FrasesDeLluvia.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null &&
                    currentFile.length() > 0) {
                filename = currentFile;
            }
            loadFile(filename);
        }

        else if (!action.equals("com.galbetra.FrasesDeLluvia.AudioCache.action.SET_ITEM")) {
            // SET_ITEM is excluded by the branch above, so it starts nothing, and unknown actions
            // are ignored as well.
            if (action.equals("com.galbetra.FrasesDeLluvia.AudioCache.action.DOWNLOAD")) {
                startDownload(intent.getStringExtra("com.galbetra.FrasesDeLluvia.extra.FROM_URI"),
                        intent.getBooleanExtra("com.galbetra.FrasesDeLluvia.extra.OVERWRITE", false),
                        intent.getBooleanExtra("com.galbetra.FrasesDeLluvia.extra.AUTOPLAY", false),
                        (PendingIntent) intent.getParcelableExtra("com.galbetra.FrasesDeLluvia.extra.AUTOPLAY_INTENT"));
            }
            else if (action.equals("com.galbetra.FrasesDeLluvia.AudioCache.action.DELETE")) {
                deleteCached(intent.getStringExtra("com.galbetra.FrasesDeLluvia.extra.FROM_URI"));
            }
        }

        // START_NOT_STICKY: after the process is killed, the service is restarted only for start
        // intents still pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

// AudioCacheControl

    @Override
    public final void selectCache(String filename) {
        // filename must be non-null. Selecting the current name does nothing. With a previous
        // name, that cache is saved first and the new one starts without its entries. With no name
        // yet, forcing carries entries gathered before any selection into the chosen cache. After
        // onDestroy, when audioCache is null, a fresh placeholder is made.
        if (filename.length() > 0) {
            if (audioCache != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if (currentFile != null && currentFile.length() > 0) {
                    persistCurrent();
                    setCurrent(filename, false);
                }
                else {
                    setCurrent(filename, true);
                }
            }
            else {
                setCurrent(filename, false);
            }
        }
    }

    @Override
    public final void mergeAndDelete(String filename) {
        // Names marked not found and the current name are skipped. The load carries
        // MERGE_AND_DELETE, and the loader receiver passes its result to mergeCache. loadingFile
        // is not set, so this can run alongside a plain load.
        if (filename.length() > 0) {
            if (!isMarkedNotFound(this, filename) &&
                    !filename.equals(currentFile)) {
                Intent cacheIntent = new Intent(this, AudioCacheLoader.class);
                cacheIntent.putExtra("com.galbetra.FrasesDeLluvia.extra.FILENAME", filename);
                cacheIntent.putExtra("com.galbetra.FrasesDeLluvia.extra.MERGE_AND_DELETE", true);
                startService(cacheIntent);
            }
        }
    }

    @Override
    public final boolean download(String fromURI) {
        // This is startDownload with no overwrite and no autoplay.
        return startDownload(fromURI, false, false, null);
    }

    @Override
    public final boolean startDownload(String fromURI, boolean overwrite, boolean autoplay,
                     PendingIntent autoplayIntent) {

        if (isPending(fromURI)) {
            return true;
        }

        Notification notification =
                getNotificationBuilder().setContentText("").build();
        startForegroundWith(notification);

        if (audioCache != null && fromURI != null && fromURI.length() > 0) {
            // With overwrite off, a recorded download is served only if its file still exists on
            // disk. A missing file falls through to a new download.
            if (!overwrite && audioCache.isDownloaded(fromURI)) {
                String pathName = audioCache.getPath(fromURI);
                File file = new File(pathName);
                if (file.exists()) {
                    audioCache.setStatus(fromURI, LoadState.READY);
                    broadcastAlreadyInCache(fromURI, pathName);
                    finishOne();
                    return true;
                }
            }

            // No está en caché

            if (NetworkStatus.isOnline()) {
                audioCache.setStatus(fromURI, LoadState.QUEUED);
                // mkdirs makes sure the cache directory exists before the target name is chosen.
                // Its result is not checked, and it also returns false when the directory already
                // exists.
                new File(audioCache.getDirectory()).mkdirs();
                // The file name is stored before getPath is read, so TO_PATH points at the new
                // name.
                audioCache.setFileName(fromURI, audioCache.createFileName(fromURI));
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.galbetra.FrasesDeLluvia.extra.FROM_URI", fromURI);
                downloadIntent.putExtra("com.galbetra.FrasesDeLluvia.extra.TO_PATH",
                        audioCache.getPath(fromURI));
                downloadIntent.putExtra("com.galbetra.FrasesDeLluvia.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.galbetra.FrasesDeLluvia.extra.AUTOPLAY", autoplay);
                // The download is tagged with the cache file current now. If the selection changes
                // before it finishes, the downloader receiver sends the result to
                // AudioCacheUpdater.
                downloadIntent.putExtra("com.galbetra.FrasesDeLluvia.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.galbetra.FrasesDeLluvia.extra.TIMESTAMP", (new Date()).getTime());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.galbetra.FrasesDeLluvia.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.galbetra.FrasesDeLluvia.extra.OVERWRITE", false);
                // Responses of type text/html are rejected, so a web page sent in place of audio
                // is not stored as an audio file.
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra(
                        "com.galbetra.FrasesDeLluvia.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(downloadIntent);
                // Tracking starts after the request is queued. A later startDownload for the same
                // URI returns early until the download ends.
                addPending(fromURI);
                return true;
            }

        }
        // Reached when offline, when the URI is null or empty, or after onDestroy. It undoes this
        // call's startForegroundWith, and false tells the caller that nothing was started.
        finishOne();
        return false;
    }

    @Override
    public final void cancelDownload(String key) {
        // Acts only on QUEUED or DOWNLOADING entries of the current map. The downloader answers
        // with CANCELLED, and that handler releases the activeCount slot.
        if (audioCache != null && key != null && key.length() > 0) {
            CacheItem.LoadState state = audioCache.getStatus(key);
            if (state == LoadState.QUEUED || state == LoadState.DOWNLOADING) {
                Intent cancelIntent =
                        new Intent("com.galbetra.FrasesDeLluvia.FileDownloader.action.CANCEL", null, getApplicationContext(),
                        FileDownloader.class);
                cancelIntent.putExtra("com.galbetra.FrasesDeLluvia.extra.FROM_URI", key);
                cancelIntent.putExtra("com.galbetra.FrasesDeLluvia.extra.TIMESTAMP", (new Date()).getTime());
                cancelIntent.putExtra("com.galbetra.FrasesDeLluvia.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancelIntent);
            }
        }
    }

    @Override
    public final boolean deleteCached(final String key) {
        // This requires a network connection, as coded. It returns true for any downloaded key,
        // even when the path is empty. The outcome of an actual deletion arrives later as DELETED
        // or ERROR.
        if (audioCache != null && key != null && key.length() > 0 && NetworkStatus.isOnline()) {
            if (audioCache.isDownloaded(key)) {
                final String path = audioCache.getPath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // FileDeleter calls back when done. On success the entry is reset to not
                        // downloaded and READY, and DELETED is broadcast.
                        new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onFinished(boolean deleted) {
                                if (deleted) {
                                    audioCache.setDownloaded(key, false);
                                    audioCache.setStatus(key, LoadState.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key,
                                            getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        // The file is already gone, so the entry is reset without a deletion or a
                        // broadcast.
                        audioCache.setDownloaded(key, false);
                        audioCache.setStatus(key, LoadState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean hasItem(String key) {
        // These accessors delegate to the current map. After onDestroy they return false, "" or
        // CacheItem.empty().
        return (audioCache != null ? audioCache.hasItem(key) : false);
    }

    @Override
    public final boolean isDownloaded(String key) {
        return (audioCache != null ? audioCache.isDownloaded(key) : false);
    }

    @Override
    public final String getPath(String key) {
        return (audioCache != null ? audioCache.getPath(key) : "");
    }

    @Override
    public final String getFileName(String key) {
        return (audioCache != null ? audioCache.getFileName(key) : "");
    }

    @Override
    public final void setProgress(String key, int percentProgress) {
        if (audioCache != null) {
            // Progress and status updates are dropped while no map is current.
            audioCache.setProgress(key, percentProgress);
        }
    }

    @Override
    public final void setProgressAndStatus(String key, int percentProgress, LoadState state) {
        if (audioCache != null) {
            audioCache.setProgressAndStatus(key, percentProgress, state);
        }
    }

    @Override
    public final void setStatus(String key, LoadState state) {
        if (audioCache != null) {
            audioCache.setStatus(key, state);
        }
    }

    @Override
    public final CacheItem getItem(String key) {
        return (audioCache != null ? audioCache.getItem(key) : CacheItem.empty());
    }

    @Override
    public final void setDownloaded(String key, boolean downloaded) {
        if (audioCache != null) {
            audioCache.setDownloaded(key, downloaded);
        }
    }

    @Override
    public final String getCachePath() {
        // This is the directory of the current map, where startDownload places new files.
        if (audioCache != null) {
            return audioCache.getDirectory();
        }
        return "";
    }

// broadcasts

    private void broadcastSaved(String filename) {
        // Every broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT, so only
        // receivers in this app's process see it.
        Intent intent = new Intent();
        intent.setAction("com.galbetra.FrasesDeLluvia.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galbetra.FrasesDeLluvia.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /*package*/ final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.galbetra.FrasesDeLluvia.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galbetra.FrasesDeLluvia.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /*package*/ final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.galbetra.FrasesDeLluvia.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galbetra.FrasesDeLluvia.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /*package*/ final void broadcastError() {
        // This shares the ERROR action with broadcastErrorMessage. An empty FILE and no
        // ERROR_MESSAGE mark it as the generic error.
        Intent intent = new Intent();
        intent.setAction("com.galbetra.FrasesDeLluvia.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galbetra.FrasesDeLluvia.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /*package*/ final void broadcastDownloaded(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.galbetra.FrasesDeLluvia.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galbetra.FrasesDeLluvia.extra.FROM_URI", fromURI);
        intent.putExtra("com.galbetra.FrasesDeLluvia.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when FileDownloader reports that a download started, with the source and target path.
     */
    private void broadcastDownloading(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.galbetra.FrasesDeLluvia.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galbetra.FrasesDeLluvia.extra.FROM_URI", fromURI);
        intent.putExtra("com.galbetra.FrasesDeLluvia.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChanged(String key, CacheItem.LoadState status) {
        Intent intent = new Intent();
        intent.setAction("com.galbetra.FrasesDeLluvia.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as the enum constant's name, so a receiver can turn it back with
        // LoadState.valueOf.
        intent.putExtra("com.galbetra.FrasesDeLluvia.extra.STATUS", status.name());
        intent.putExtra("com.galbetra.FrasesDeLluvia.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /*package*/ final void broadcastDeleted(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.galbetra.FrasesDeLluvia.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galbetra.FrasesDeLluvia.extra.FROM_URI", fromURI);
        intent.putExtra("com.galbetra.FrasesDeLluvia.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent in place of a download when the file is already on disk. No DOWNLOADED broadcast
     * follows.
     */
    private void broadcastAlreadyInCache(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.galbetra.FrasesDeLluvia.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galbetra.FrasesDeLluvia.extra.FROM_URI", fromURI);
        intent.putExtra("com.galbetra.FrasesDeLluvia.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /*package*/ final void broadcastErrorMessage(String key, String message) {
        // The key goes in FILE and the text in ERROR_MESSAGE. This is used for deletion failures
        // from both the map and deleteCached.
        Intent intent = new Intent();
        intent.setAction("com.galbetra.FrasesDeLluvia.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galbetra.FrasesDeLluvia.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.galbetra.FrasesDeLluvia.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

}
