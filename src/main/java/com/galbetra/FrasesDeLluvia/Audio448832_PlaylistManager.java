/*
 * Runs playlist loading, track expansion and saving one request at a time on the IntentService
 * worker thread, and reports each outcome to the app through local broadcasts. onHandleIntent
 * picks a branch from the intent action. Loading goes through loadPlaylist, expansion builds a new
 * playlist from string-array resources, and saving goes through savePlaylist. Every status change
 * is written both to the volatile mStatus and to private shared preferences, so other components
 * can read progress through readStatus and the is* helpers. The static mCurrentPlaylist is shared
 * state: a successful load or expansion stores its result there, and EXPAND and SAVE read it, so
 * one of those steps (or setCurrentPlaylist) must come first.
 */
package com.galbetra.FrasesDeLluvia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The action strings use a longer prefix than the extra keys, so callers must use these constants
 * rather than rebuild the strings by hand.
 */
public class Audio448832_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX =
            "com.galbetra.FrasesDeLluvia.Audio448832.PlaylistManager.";
    private static final String EXTRA_PREFIX =
            "com.galbetra.FrasesDeLluvia.PlaylistManager.";
    private static final String ACTION_PREFIX_BROADCAST =
            ACTION_PREFIX + "broadcast.";
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    static final String BROADCAST_ERROR =
            ACTION_PREFIX_BROADCAST + "ERROR";
    static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";

    static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";

    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

    /**
     * This is ACTION_PREFIX with its trailing dot removed, and it names the preferences file that
     * both storeStatus and readStatus use.
     */
    private static final String SHARED_PREF_NAME = ACTION_PREFIX.substring(
            0, ACTION_PREFIX.length() - 1);


    private static final String KEY_STATUS = "STATUS";

    /**
     * This is static, so it outlives each service instance and is visible to callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist mCurrentPlaylist;
    private LocalBroadcastManager mBroadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread, and
     * they cancel objects that the worker thread is using.
     */
    private volatile Playlist.PlaylistExpander mExpander;
    private volatile Playlist.Loader mLoader;
    private volatile boolean mCancelled;

    public Audio448832_PlaylistManager() {
        super(Audio448832_PlaylistManager.class.getSimpleName());
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * The max age is 0, and loadPlaylist treats a non-positive age as never expiring, so a
     * playlist loaded with this intent is never reported as STALE.
     */
    static Intent createLoadIntent(Context context, String playlistBaseFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio448832_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistBaseFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * This returns null whenever no fresh playlist is produced. In that case the status stays
     * LOADING if the loader was cancelled or failed without throwing; otherwise it becomes STALE,
     * NOT_FOUND or ERROR_LOADING, and the caller reads that status to pick a broadcast.
     */
    private Playlist loadPlaylist(String baseFilename, long maxAgeMillisecs) {
        Playlist playlist = null;
        PlaylistStatus status;
        mLoader = new Playlist.Loader();
        if (mLoader != null) {
            try {
                // The time is taken before load runs, so the time spent loading does not count
                // toward the playlist's age.
                long nowMillisecs = System.currentTimeMillis();
                mLoader.load(this, baseFilename);
                if (!mLoader.isCancelled() && !mLoader.isFailed()) {
                    long savedAgeMillisecs = nowMillisecs - mLoader.savedMillisecs;
                    // A non-positive max age means the saved playlist never expires.
                    boolean isExpired = (0 < maxAgeMillisecs)
                            && (savedAgeMillisecs < 0 || savedAgeMillisecs > maxAgeMillisecs);
                    // Example: with a max age of 86,400,000 ms and a save 90,000,000 ms ago, the
                    // age exceeds the limit, so the result is STALE and null. A saved time in the
                    // future gives a negative age, which also counts as expired.
                    if (isExpired) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = mLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.notifyPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException ex) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status);
        }
        return playlist;
    }

    /**
     * This reads the persisted status, so any component holding a context can see progress without
     * binding to the service; with no stored value it returns UNKNOWN. A stored name with no
     * matching constant makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref =
                contextWrapper.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            if (sharedPref.contains(KEY_STATUS)) {
                String statusString = sharedPref.getString(KEY_STATUS, status.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }


    /**
     * Every status change goes through here, which keeps the in-memory field, read by broadcasts
     * and onDestroy, in step with the persisted copy.
     */
    private void setStatus(PlaylistStatus status) {
        mStatus = status;
        storeStatus(KEY_STATUS, status);
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        mCurrentPlaylist = currentPlaylist;
    }


    /**
     * A null playlist or a null or empty filename is rejected before any I/O, with the status set
     * to ERROR_SAVING and an error broadcast. Otherwise the status goes SAVING, then SAVED or
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String baseFilename) {
        if (playlist == null || baseFilename == null || "".equals(baseFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(baseFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            mLoader = new Playlist.Loader(playlist);
            if (mLoader != null) {
                try {
                    mLoader.save(this, baseFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(baseFilename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(baseFilename, null);
                }
            }
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader is left running while the status is SAVING so that an in-progress save is not
     * abandoned. Pending or running loads and expansions are cancelled.
     */
    @Override
    public void onDestroy() {
        if (mStatus != PlaylistStatus.SAVING &&
                mLoader != null && (mLoader.isPending() || mLoader.isRunning())) {
            mLoader.state = Playlist.Loader.LoaderState.CANCELLED;
        }
        if (mExpander != null && (mExpander.isPending() || mExpander.isRunning())) {
            mExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // A missing filename reaches the empty check as null. A missing max-age extra defaults
            // to one day, while createLoadIntent always supplies 0.
            if (ACTION_LOAD.equals(action)) {
                String baseFilename = null;
                setStatus(PlaylistStatus.LOADING);
                baseFilename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (baseFilename == null || "".equals(baseFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(baseFilename, null);
                } else {
                    Playlist playlist = loadPlaylist(baseFilename, maxAgeMillisecs);
                    boolean isLoaded = (playlist != null);
                    // Cancellation is checked after loading. A cancel request from onStartCommand,
                    // or an expander cancelled earlier, therefore overrides a successful load and
                    // reports CANCELLED_LOADING instead.
                    if (mCancelled || (mLoader != null && mLoader.isCancelled()) ||
                            (mExpander != null && mExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(baseFilename, null);
                    } else if (isLoaded) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(baseFilename, playlist);
                        }
                    } else {
                        // This covers STALE, NOT_FOUND, ERROR_LOADING, and failed loads that leave
                        // LOADING. The status travels in EXTRA_STATUS so receivers can tell these
                        // cases apart.
                        broadcastPlaylistNotLoaded(baseFilename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is copied into a local once, so a concurrent setCurrentPlaylist
                // cannot swap the playlist partway through expansion.
                Playlist currentPlaylist = mCurrentPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = currentPlaylist.id;
                    // The resource ids default to 0 when absent, and each id is passed straight to
                    // getStringArray, so all four must be supplied.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string blocks saving here. A null filename still reaches
                    // savePlaylist, which rejects it with ERROR_SAVING after the expansion has
                    // been broadcast.
                    boolean isFilenameEmpty = "".equals(filename);
                    boolean shouldSave =
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !isFilenameEmpty;

                    Playlist expandedPlaylist = null;
                    if (mCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            mExpander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                    currentPlaylist.title);
                            if (mExpander != null) {
                                String[] fileLabels = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions =
                                        res.getStringArray(descriptionsResId);
                                String[] trackTypeLabels =
                                        res.getStringArray(trackTypesResId);

                                mExpander.description = currentPlaylist.description;
                                mExpander.category = currentPlaylist.category;
                                mExpander.author = currentPlaylist.author;
                                mExpander.coverImage = currentPlaylist.coverImage;
                                // The source playlist's folder becomes the expander's path, and
                                // its id and title went into the constructor, so the expanded
                                // playlist keeps the original identity.
                                mExpander.path = currentPlaylist.folder;

                                expandedPlaylist = mExpander
                                        .addTracks(fileLabels, titles, descriptions, trackTypeLabels)
                                        .build();
                            }
                        }
                    }

                    // This is checked after building because onStartCommand may cancel the
                    // expander while addTracks or build is running.
                    if (mExpander != null && mExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the pre-expansion playlist here, while the
                        // broadcast below carries the expanded one and also stores it in
                        // mCurrentPlaylist. That store happens before savePlaylist, so a later
                        // SAVE writes the expanded playlist.
                        AudioService.notifyPlaylistExpanded(currentPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (shouldSave) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This saves whatever mCurrentPlaylist currently holds. If nothing has been loaded
                // or set, savePlaylist gets null and reports ERROR_SAVING.
                savePlaylist(mCurrentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier intent. The cancel intent is still passed to super and
     * later reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // mCancelled is never reset on this instance, so until the service is recreated every
            // later LOAD or EXPAND it handles reports a cancellation.
            mCancelled = true;
            if (mLoader != null) {
                mLoader.state = Playlist.Loader.LoaderState.CANCELLED;
            }
            if (mExpander != null) {
                mExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }


    private void broadcastPlaylistSaved(String baseFilename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, baseFilename);
        mBroadcastManager.sendBroadcast(savedIntent);
    }


    /**
     * The current mStatus name is always attached so receivers learn which step failed. The
     * filename and playlist id are attached only when known, so receivers must handle either being
     * absent.
     */
    private void broadcastError(String baseFilename, String playlistId) {
        Intent exceptionIntent = new Intent();
        exceptionIntent.setAction(BROADCAST_ERROR);
        exceptionIntent.addCategory(Intent.CATEGORY_DEFAULT);
        exceptionIntent.putExtra(EXTRA_STATUS, mStatus.name());
        if (baseFilename != null) {
            exceptionIntent.putExtra(EXTRA_FILENAME, baseFilename);
        }
        if (playlistId != null) {
            exceptionIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        mBroadcastManager.sendBroadcast(exceptionIntent);
    }

    /**
     * Besides broadcasting, this publishes the loaded playlist as mCurrentPlaylist, which later
     * EXPAND and SAVE requests depend on. Only the id is sent, so receivers fetch the playlist
     * through getCurrentPlaylist.
     */
    private void broadcastPlaylistLoaded(String baseFilename, Playlist loadedPlaylist) {
        if (loadedPlaylist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            mCurrentPlaylist = loadedPlaylist;
            loadedIntent.putExtra(EXTRA_FILENAME, baseFilename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
            mBroadcastManager.sendBroadcast(loadedIntent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            mCurrentPlaylist = expandedPlaylist;
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            mBroadcastManager.sendBroadcast(expandedIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String baseFilename) {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notLoadedIntent.putExtra(EXTRA_STATUS, mStatus.name());
        notLoadedIntent.putExtra(EXTRA_FILENAME, baseFilename);
        mBroadcastManager.sendBroadcast(notLoadedIntent);
    }

    /**
     * commit writes synchronously, so a readStatus call from another component made after this
     * returns sees the new value.
     */
    private void storeStatus(String statusKey, PlaylistStatus status) {
        SharedPreferences sharedPref =
                getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(statusKey, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return mCurrentPlaylist;
    }


    /**
     * These helpers use the persisted status rather than mStatus, so they work without a service
     * instance. They report a state that was never replaced, such as LOADING after a process
     * death, as still in progress.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
