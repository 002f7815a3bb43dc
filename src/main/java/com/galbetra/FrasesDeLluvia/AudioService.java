/*
 * Service that owns one MediaPlayer and plays the current track of its Playlist. Commands arrive
 * as start intents (PLAY, PAUSE, STOP, PREV, NEXT) handled in onStartCommand, while bound screens
 * read state and seek through the ServiceBinder; every change of state, track, text, position or
 * error goes out as a local broadcast. A PLAY that names a playlist not yet registered fires the
 * manager's load intent and waits for its PLAYLIST_LOADED broadcast. Player callbacks drive the
 * rest: prepared starts playback, completion advances, errors stop and count a retry.
 */
package com.galbetra.FrasesDeLluvia;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the current track of its playlist. The audio screens bind it to read its state and start
 * it with the PLAY, PAUSE, STOP, PREV and NEXT actions; it reports through local broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Playing, Paused, Stopped, Preparing }

    private static final String ACTION = "com.galbetra.FrasesDeLluvia.audio.action.";
    static final String ACTION_PLAY = ACTION + "PLAY";
    static final String ACTION_PAUSE = ACTION + "PAUSE";
    static final String ACTION_STOP = ACTION + "STOP";
    static final String ACTION_PREV = ACTION + "PREV";
    static final String ACTION_NEXT = ACTION + "NEXT";

    private static final String EXTRA = "com.galbetra.FrasesDeLluvia.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA + "TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = EXTRA + "PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA + "PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_TITLE = EXTRA + "TITLE";
    static final String EXTRA_STATE = EXTRA + "STATE";
    static final String EXTRA_SEEK_POSITION = EXTRA + "SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA + "NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = EXTRA + "ERROR_MESSAGE";

    private static final String BROADCAST = "com.galbetra.FrasesDeLluvia.broadcast.";
    static final String BROADCAST_STATE_CHANGED = BROADCAST + "STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST + "POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST + "TRACK_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST + "ERROR";

    /** Playlists the playlist managers have loaded, by id, for PLAY intents that name one. */
    private static final Map<String, Playlist> loadedPlaylists = new HashMap<String, Playlist>();

    /** Failed attempts since a track last started; the screens reset it when they hand over a list. */
    int retryCount;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private int playerType;
    /** Set by STOP: the next PLAY of the same track goes on from where it stopped. */
    private boolean resumePending;
    private int resumePosition;

    private String awaitedPlaylistId;
    private int awaitedTrackIndex;
    private final BroadcastReceiver loadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A PLAYLIST_LOADED broadcast leads to playback only once the awaited id is
            // registered; broadcasts for other lists leave the receiver waiting.
            Playlist loaded = registeredPlaylist(awaitedPlaylistId);
            if (loaded != null) {
                broadcastManager.unregisterReceiver(this);
                awaitedPlaylistId = null;
                playlist = loaded;
                play(awaitedTrackIndex);
            }
        }
    };

    /**
     * A later list with the same id replaces the earlier one.
     */
    static void notifyPlaylistLoaded(Playlist playlist) {
        if (playlist != null) {
            synchronized (loadedPlaylists) {
                loadedPlaylists.put(playlist.id, playlist);
            }
        }
    }

    /** The list with the original's id is out of date once it has been expanded anew. */
    static void notifyPlaylistExpanded(Playlist original) {
        if (original != null) {
            synchronized (loadedPlaylists) {
                loadedPlaylists.remove(original.id);
            }
        }
    }

    private static Playlist registeredPlaylist(String id) {
        synchronized (loadedPlaylists) {
            return loadedPlaylists.get(id);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart with no intent does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            // -1 when absent, which play treats as the playlist's current track.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // The registry is consulted only when the intent names a list other than the current
            // one, and naming none keeps the current list; a list not registered yet defers
            // playback to awaitPlaylist.
            if (id != null && !(playlist != null && id.equals(playlist.id))) {
                Playlist loaded = registeredPlaylist(id);
                if (loaded == null) {
                    awaitPlaylist(intent, id, index);
                    return START_NOT_STICKY;
                }
                playlist = loaded;
            }
            play(index);
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause applies only while Playing; a track that is still preparing is not paused.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null && playlist.previous()) {
                // start is called directly, so the new current track always restarts, even when it
                // is the one already loaded.
                start(playlist.currentItem());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL)) {
                start(playlist.currentItem());
            }
        }
        return START_NOT_STICKY;
    }

    /** Asks the playlist's manager to load it, and plays once the manager reports it loaded. */
    private void awaitPlaylist(Intent intent, String id, int index) {
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Without the manager prefix or the load intent nothing is awaited, and the PLAY is
        // dropped.
        if (managerPrefix == null || loadIntent == null) {
            return;
        }
        // Only one playlist is awaited at a time: the receiver of an earlier wait is unregistered
        // before the new filter is added.
        if (awaitedPlaylistId != null) {
            broadcastManager.unregisterReceiver(loadedReceiver);
        }
        awaitedPlaylistId = id;
        awaitedTrackIndex = index;
        // A manager prefix "x." makes the service listen for "x.broadcast.PLAYLIST_LOADED".
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(loadedReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent is reported with the intent's title, or with the id when
            // there is no title.
            String title = intent.getStringExtra(EXTRA_TITLE);
            fail(getString(R.string.playback_cannot_play, title != null ? title : id));
        }
    }

    /** Plays the track at index, or resumes it when it is the paused one. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // An invalid index falls back to the current one, and when that is invalid too the
        // playlist is advanced once. A PLAY with -1 on a list whose current index is 2 plays track
        // 2.
        if (!playlist.isValidIndex(index)) {
            index = playlist.currentIndex();
        }
        if (!playlist.isValidIndex(index) && playlist.advance(Playlist.AdvanceMode.MANUAL)) {
            index = playlist.currentIndex();
        }
        AudioItem item = playlist.itemAt(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // Asking for the track already loaded does not restart it: a paused one resumes where it
        // is, and a playing or preparing one is left alone.
        if (AudioItem.areSame(item, currentItem) && state != PlaybackState.Stopped) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        start(item);
    }

    private void start(AudioItem item) {
        releasePlayer();
        // A resume position saved by STOP survives only when the same track is started again; any
        // other track starts from the beginning.
        resumePending = resumePending && AudioItem.areSame(item, currentItem);
        currentItem = item;
        // Listeners hear of the new track and its text before the state turns to Preparing.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setNowPlayingText(item.title != null ? item.title : item.url);
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Folder "audio" and url "rain.mp3" open the asset "audio/rain.mp3"; with an empty
                // or null folder the url is used as it is.
                String file = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
                AssetFileDescriptor asset = getAssets().openFd(file);
                try {
                    player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                } finally {
                    // The descriptor is closed right after setDataSource, which has taken what it
                    // needs from it during the call.
                    asset.close();
                }
            } else {
                player.setDataSource(item.url);
            }
            // Preparation is asynchronous, so onPrepared or onError follows in a later callback;
            // any exception before that point becomes a failure reported with the track's text.
            player.prepareAsync();
        } catch (Exception e) {
            fail(getString(R.string.playback_cannot_play, nowPlayingText));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (resumePending) {
            // The seek comes before start, so a track started again after STOP picks up at the
            // saved position.
            mp.seekTo(resumePosition);
            resumePending = false;
        }
        mp.start();
        // A track that starts clears the failure count.
        retryCount = 0;
        setState(PlaybackState.Playing);
    }

    /** Goes on by the playlist's repeat and shuffle rules, or stops at the end. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC lets the playlist apply its repeat and shuffle modes; when it declines to
        // advance, playback stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
            start(playlist.currentItem());
        } else {
            stop();
            resumePending = false;   // a track that ended starts over
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.playback_cannot_play, nowPlayingText));
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void fail(String message) {
        // Each failure adds one; onPrepared and the screens reset it.
        retryCount++;
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void stop() {
        // The position is saved only while a track is playing or paused; a stop during preparation
        // saves nothing, though a flag set earlier stays set.
        if (hasTrack()) {
            resumePosition = player.getCurrentPosition();
            resumePending = true;
        }
        releasePlayer();
        setNowPlayingText("");
        setState(PlaybackState.Stopped);
        // stopSelf ends the started service; screens that are still bound keep it alive until they
        // unbind.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // The receiver is registered only while a playlist is awaited, so it is unregistered only
        // then.
        if (awaitedPlaylistId != null) {
            broadcastManager.unregisterReceiver(loadedReceiver);
        }
        super.onDestroy();
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;   // the screens' row marks follow it
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // The player type from the last PLAY goes with every state change.
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Because every broadcast carries CATEGORY_DEFAULT, receivers' filters must include that
        // category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    PlaybackState getState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        // Replaces the list without touching the player, so the loaded track goes on until the
        // next command.
        this.playlist = playlist;
    }

    void setResumePending(boolean resumePending) {
        this.resumePending = resumePending;
    }

    /** A track is loaded: playing or paused. */
    boolean hasTrack() {
        // Preparing counts as no track, so position and duration read -1 and seekTo is ignored
        // until onPrepared.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /** In ms, or -1 when no track is loaded. */
    int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** In ms, or -1 when no track is loaded. */
    int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    void seekTo(int millisecs) {
        if (hasTrack()) {
            player.seekTo(millisecs);
            // POSITION_CHANGED carries the requested position and is sent as soon as the seek is
            // asked for.
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, millisecs);
            broadcast(intent);
        }
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The track comes over the network. */
    boolean isStreaming() {
        return currentItem != null && currentItem.isStream();
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The track last started, or null. */
    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPrevAction() {
        return ACTION_PREV;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        // Also kept in the service, so a mode chosen before any playlist is set is still reported;
        // it is not copied onto a playlist set later.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    Playlist.ShuffleMode getShuffleMode() {
        // With no playlist the shuffle mode reads SEQUENTIAL.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
