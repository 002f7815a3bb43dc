/*
 * Runs an audio player screen that lists a playlist in a RecyclerView and hands playback to a
 * bound AudioService, while a bound AudioCacheService keeps records of downloaded copies. onCreate
 * either builds the playlist at once from resource arrays or, for an expandable list, asks
 * Audio448832_PlaylistManager to load or expand it; the result comes back as a local broadcast to
 * PlaylistManagerReceiver, which replaces the list. onStart binds both services and registers
 * three receivers, and onStop saves the list, unbinds and unregisters, so the service and receiver
 * fields are live only between those two calls. Buttons and menu actions reach the service as
 * start intents, and its broadcasts drive the seek bar, title and play/pause buttons. Shuffle and
 * repeat modes are stored in private preferences and applied to both the local and the service
 * playlists.
 */
package com.galbetra.FrasesDeLluvia;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click and track callbacks itself, so the control buttons and the list adapter all
 * call back into this activity.
 */
public class Audio448832 extends AndromoActivity
      implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {

   private static boolean sFirstRun = true;
   /**
    * Static, so every instance shares one helper; only isParentReachable uses it.
    */
   private static AndromoActivity.NavigationHelper themeHelper = new AndromoActivity.NavigationHelper();

   /**
    * Name of the private preferences file that getPrefs opens for the shuffle and repeat modes;
    * the scroll position goes to the separate per-activity file from getPreferences.
    */
   private static final String SHARED_PREFS_NAME = "com.galbetra.FrasesDeLluvia.AudioActivity";
   /**
    * Dialog ids for showDialog: DLG_TRACK_INFO shows gathered metadata, and preparing
    * DLG_GETTING_TRACK_INFO starts the metadata lookup.
    */
   static final int DLG_TRACK_INFO = 2;
   static final int DLG_GETTING_TRACK_INFO = 3;

   /**
    * Preference keys whose values are enum constant names, read back with valueOf.
    */
   private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
   private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

   /**
    * Keys for the instance state bundle; onSaveInstanceState writes each value and onCreate reads
    * it back under the same key.
    */
   private static final String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
   private static final String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
   private static final String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
   private static final String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
   private static final String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
   private static final String BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
   private static final String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
   private static final String BUNDLE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
   private static final String BUNDLE_KEY_LAST_BAD_HTML = "LastBad7Html";
   /**
    * Holds the parcelled pendingTrackItem while a lookup is pending, so onCreate can restore it
    * after recreation.
    */
   private static final String BUNDLE_KEY_GET_TRACK_INFO = "GettingTrackInfo";
   /**
    * Stores progressRunning, a refresh spinner requested before the refresh menu item existed.
    */
   private static final String BUNDLE_KEY_PROGRESS_RUNNING = "StartProgressWhenActionReady";
   private static final String BUNDLE_KEY_NEED_REFRESH = "NeedRefreshAction";
   private static final String BUNDLE_KEY_IS_EXPANDABLE = "PlaylistIsExpandable";
   private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";

   /**
    * Intent extra with a track index to start once both service and playlist are ready; a missing
    * extra reads as -1, meaning none.
    */
   private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
   private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

   // For toolbar colors:
   private int toolbarColor;

   // For now playing status:
   private String statusText;
   /**
    * Set only in audioConnection and nulled only in onDestroy, so it can outlive an unbind; every
    * use checks it for null first.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioReceiver;
   /**
    * True from cacheConnection connecting until onStop unbinds; onStart binds again only when it
    * is false.
    */
   private boolean cacheBound;
   private AudioCacheService cacheService;
   /**
    * Each receiver is created and registered in onStart and unregistered and nulled in onStop; a
    * null field means it is not registered.
    */
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * Local broadcasts, so the receivers get only intents sent inside this app.
    */
   private LocalBroadcastManager broadcastManager;
   /**
    * Sync task started each time the cache service connects and cancelled in onStop.
    */
   private CacheSyncTask cacheTask;

   /**
    * Content view of the track info dialog, inflated in onCreateDialog and filled in
    * onPrepareDialog.
    */
   private View trackInfoView;
   /**
    * Vertical scroll of the track info dialog, saved across recreation and reapplied after layout.
    */
   int trackInfoScrollY;
   /**
    * Metadata for the track info dialog; showTrackInfo sets them and onPrepareDialog hides every
    * section whose value is null or empty.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Track whose metadata is being fetched; non-null means a lookup is pending, and it is saved to
    * the bundle so it survives recreation.
    */
   AudioItem pendingTrackItem;
   /**
    * Running metadata task, cancelled when the progress dialog is cancelled or in onDestroy.
    */
   TrackInfoTask trackInfoTask;
   /**
    * Url that isNewHtml treats as not new, so a live item with this url skips the network fetch;
    * volatile makes a write on any thread visible to others.
    */
   volatile String lastBadHtml;
   /**
    * True when the track resources describe a list the playlist manager must build; then the list
    * arrives by broadcast rather than being built in onCreate.
    */
   private boolean playlistExpandable;
   /**
    * When true, the first track plays as soon as the service connects or refreshList finds both
    * service and list.
    */
   private boolean playFirstPending;
   /**
    * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
    */
   private boolean retainingInstance;

   // For the list
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Null while refresh is not offered or before the menu exists; showRefreshProgress then only
    * records progressRunning.
    */
   private MenuItem refreshMenuItem;
   /**
    * Remembers a spinner request until refreshMenuItem exists, when onCreateOptionsMenu shows it.
    */
   private boolean progressRunning;
   /**
    * Decides whether the refresh item stays in the options menu; it follows playlistExpandable.
    */
   private boolean needRefresh;
   boolean showingTrackInfo;

   // Playlist
   private Playlist playlist;
   /**
    * Cleared when the cache service disconnects.
    */
   private AudioCacheControl activeTask;

   // Player U/I
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   /**
    * Only one of the pair is visible at a time; updatePlayPauseButtons switches them.
    */
   private ImageButton playButton, pauseButton;

   /**
    * -1 until onCreate looks it up; it names the theme in the fallback share text.
    */
   int themeId = -1;
   /**
    * With pendingTrackIndex, remembers the sound request (1 ringtone, 2 notification, 3 alarm) and
    * track while a permission prompt is open; -1 means nothing pending.
    */
   private int permissionRequestCode = -1;
   private int pendingTrackIndex = -1;

   // Player type
   private PlayerType playerType = PlayerType.STREAM;

   /**
    * One toast reused by showToast, so a new message replaces the text of the one on screen
    * instead of queueing another.
    */
   private Toast toast = null;

   /**
    * This starting value is replaced by applyThemeColors, which onCreate calls before returning.
    */
   private int accentColor = -536870913;
   private int inactiveColor = -536870913;
   /**
    * bindRequested stops onStart from binding a second time before the first connection arrives;
    * onStop clears both flags when it unbinds.
    */
   private boolean serviceBound = false;
   private boolean bindRequested = false;

   // Sound types
   private boolean ringtoneEnabled = true;
   /**
    * These flags decide which context menu actions are added and whether a picked action is
    * carried out; all start true.
    */
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   /**
    * When true the share action is pinned to the toolbar; when false it is removed from the
    * options menu.
    */
   private boolean shareInMenu = true;

   // Stream blinker:

   private boolean blinkState = false;

   // Misc. support stuff:

   private final Handler handler = new Handler();
   /**
    * Display rotation read in onCreate; stays -1 if there is no display.
    */
   private int rotation = -1;
   /**
    * Consumed once by whichever of onServiceConnected or refreshList first has both service and
    * playlist, then reset to -1 so the track is not started twice.
    */
   private int autoPlayTrack = -1;

   /**
    * Connection for AudioService: on connect it shares one playlist with the service and then runs
    * any pending auto-play.
    */
   private ServiceConnection audioConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
         // Reads the service out of the shared binder type; the result can be null and is checked
         // before use.
         ServiceBinder audioBinder = (ServiceBinder) service;
         audioService = (AudioService) audioBinder.service.get();
         serviceBound = true;
         // Controls are redrawn first so the blink check below sees the current views.
         updatePlayerUi();
         if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
               startBlinking();
            }
         }

         // If the service already holds a list that matches ours, we switch to its instance so
         // both sides share one current index and order; if it holds none, ours is handed over.
         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               if (playlist.matches(servicePlaylist)) {
                  playlist = servicePlaylist;
                  // Same reset of retry count and resume flag as in playTrack when a playlist is
                  // handed to the service.
                  audioService.retryCount = 0;
                  audioService.setResumePending(false);
                  AudioListAdapter playlistAdapter = (AudioListAdapter) recyclerView.getAdapter();
                  if (playlistAdapter != null) {
                     playlistAdapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            else {
               // Give the service the current playlist
               audioService.setPlaylist(playlist);
               audioService.retryCount = 0;
               audioService.setResumePending(false);
            }
            // An explicit auto-play index wins over playFirstPending; both are cleared so
            // refreshList cannot start the track again.
            if (autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               playFirstPending = false;
            }
            else if (playFirstPending) {
               playTrack(0);
               playFirstPending = false;
            }
         }
         // Redraws both indicators now that the service is known.
         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // Only the flag is cleared; audioService keeps its reference until onDestroy.
         serviceBound = false;
      }
   };

   /**
    * Connection for AudioCacheService: on connect it selects the shared cache file, folds in the
    * file named after this screen, then starts CacheSyncTask.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
         ServiceBinder cacheBinder = (ServiceBinder) service;
         cacheService = (AudioCacheService) cacheBinder.service.get();
         cacheBound = true;
         // The shared cache is selected first, and only then is the screen-specific file merged
         // into it and deleted.
         cacheService.selectCache("audio_cache.dat");
         cacheService.mergeAndDelete("Audio448832_cache.dat");
         // The task reads the activity's fields directly, so its activity reference must be set
         // before execute.
         cacheTask = new CacheSyncTask();
         cacheTask.activity = Audio448832.this;
         cacheTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         activeTask = null;
      }
   };

   // Blinks the current time while playback is paused
   private Blinker blinker = new Blinker(new Runnable() {
      @Override
      public final void run() {
         // Each run flips the current time label between visible and invisible; with no label yet
         // it does nothing and the state is not toggled.
         if (currentTimeView != null) {
            if (blinkState) {
               currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkState = !blinkState;
         }
      }
   });

   /**
    * Copies the service position to the seek bar and label, then reposts itself every second only
    * while the service is playing, so it stops by itself on pause or stop.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int seekPosition = audioService.getCurrentPosition();
               // A position of -1 means the service has none; the label then shows 0:00.
               if (seekPosition != -1) {
                  seekBar.setProgress(seekPosition);
                  setCurrentTimeText(TimeFormatter.format(seekPosition));
               }
               else {
                  seekBar.setProgress(seekPosition);
                  setCurrentTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  // Posted on the seek bar; once onStop nulls seekBar, the next run does nothing
                  // and the loop ends.
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
         }
      }
   };

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * Class names listed in a string-array resource, handed to the base activity.
    */
   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isParentReachable() {
      // Delegates to the shared helper with the material style name.
      return themeHelper.isParentReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio448832_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   // ---------------------------------------------------------------------------------------------

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // Order matters: views are wired first, saved state is restored, the playlist is built or
      // requested, and theme colours come last, after the inflated controls exist.
      super.onCreate(savedInstanceState);

      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio448832_activity_title);

      // The controls layout is inflated into the stub; with NO_ID the inflated root keeps whatever
      // id its own layout declares.
      ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
      if (controlsStub != null) {
         controlsStub.setLayoutResource(R.layout.music_controls);
         controlsStub.setInflatedId(View.NO_ID);
         View inflated = controlsStub.inflate();
         if (inflated == null) {
            controlsStub.setVisibility(View.GONE);
         }
      }

      // The buttons may already be cached, so only a missing reference is looked up.
      if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }

      ImageButton button = (ImageButton) findViewById(R.id.prev);
      if (button != null) {
         button.setOnClickListener(this);
      }
      button = (ImageButton) findViewById(R.id.next);
      if (button != null) {
         button.setOnClickListener(this);
      }
      button = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (button != null) {
         button.setOnClickListener(this);
      }
      button = (ImageButton) findViewById(R.id.indicator_repeat);
      if (button != null) {
         button.setOnClickListener(this);
      }

      // The layout must contain this view, since later code calls recyclerView methods without
      // null checks.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);

      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (themeId == -1) {
         themeId = LayoutHelper.getThemeId(this);
      }
      // Check whether we're recreating a previously destroyed instance
      boolean restoringTrackInfo;
      // A pending lookup counts as restoring track info, which later selects a zero max age for
      // loadPlaylist.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
         restoringTrackInfo = showingTrackInfo;
         lastBadHtml = savedInstanceState.getString(BUNDLE_KEY_LAST_BAD_HTML);
         pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_KEY_GET_TRACK_INFO);
         if (pendingTrackItem != null) {
            restoringTrackInfo = true;
         }
         // Restore value of members from saved state
         trackInfoTitle = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_TITLE);
         trackInfoAlbum = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ALBUM);
         trackInfoArtist = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
         trackInfoYear = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_YEAR);
         trackInfoShoutcast = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
         trackInfoDescription = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
         trackInfoScrollY = savedInstanceState.getInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, 0);
         statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
         // setTrackTitleText also stores the text back into statusText, so it is saved again on
         // the next state save.
         if (statusText != null) {
            setTrackTitleText(statusText);
         }
         progressRunning = savedInstanceState.getBoolean(BUNDLE_KEY_PROGRESS_RUNNING);
         needRefresh = savedInstanceState.getBoolean(BUNDLE_KEY_NEED_REFRESH);
         playlistExpandable = savedInstanceState.getBoolean(BUNDLE_KEY_IS_EXPANDABLE);
      }
      else {
         restoringTrackInfo = false;
      }

      Intent intent = getIntent();
      if (intent != null) {
         // A missing extra yields -1, so nothing auto-plays.
         autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
         intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
      }
      playFirstPending = false;

      // While the playlist manager is still loading or expanding, no new request is made; the
      // screen waits for that work's broadcast.
      if (!Audio448832_PlaylistManager.isLoadingOrExpanding(this)) {
         // Determine whether the playlist can be expanded
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio448832_track_types, R.array.Audio448832_track_files);
         if (playlistExpandable) {
            needRefresh = true;
            // Max age is one day on a normal start and 0 when track info was showing or being
            // fetched; for example, a restore with a pending lookup passes 0L.
            loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
         }
         else {
            // A non-expandable list is built right here from the resource arrays under the asset
            // path, so the adapter can be attached in this call.
            Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
            playlistExpander.path = "Audio448832/playlist_4";

            Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this,
                  R.array.Audio448832_track_files, R.array.Audio448832_track_titles,
                  R.array.Audio448832_track_descriptions, R.array.Audio448832_track_types);
            resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            resourceExpander.shuffleMode = getShuffleMode();
            resourceExpander.repeatMode = getRepeatMode();

            // Set the playlist ID
            resourceExpander.id = getClass().getName();

            // audioService is still null at this point, so refreshList attaches the adapter but
            // leaves auto-play to onServiceConnected.
            playlist = resourceExpander.build();
            refreshList();
         }
      }
      else {
         // A playlist manager service is currently loading or creating the playlist
         if (savedInstanceState == null) {
            // Only a fresh start recomputes these; after recreation the values restored from the
            // bundle stand.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio448832_track_types, R.array.Audio448832_track_files);
            needRefresh = playlistExpandable;
         }
         // Only an expansion shows the spinner; a plain load does not.
         if (Audio448832_PlaylistManager.isExpanding(this)) {
            showRefreshProgress();
         }
      }

      // Makes the volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Load a banner ad
      AdBannerLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      // Get current orientation
      WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      // Kept in rotation; with no display it stays -1.
      Display display = wm.getDefaultDisplay();
      if (display != null) {
         rotation = display.getRotation();
      }

      // -1 means no toolbar colour yet, so the accent comes from the toolbar theme;
      // onToolbarSwatchReady may call this again with a real colour.
      applyThemeColors(-1);

   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      // Loads the banner again into the same container once the delayed load is signalled.
      AdBannerLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   public void onStart() {
      // Binding happens here and unbinding in onStop, so the service references are fresh only
      // while the screen is started.
      super.onStart();
      playerType = PodcastPreferences.getPlayerType(this);

      if (!serviceBound && !bindRequested) {
         bindRequested = true;
         Intent intent = new Intent("com.galbetra.FrasesDeLluvia.audio.action.START", null, this, AudioService.class);
         // Player type 0 is sent with the bind, as with every play intent built in this class.
         intent.putExtra("com.galbetra.FrasesDeLluvia.extra.PLAYER_TYPE", 0);
         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      if (!cacheBound) {
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // onStop nulls each receiver field, so a receiver is registered once per start and never
      // twice.
      if (audioReceiver == null) {
         IntentFilter filter = new IntentFilter("com.galbetra.FrasesDeLluvia.broadcast.STATE_CHANGED");
         filter.addAction("com.galbetra.FrasesDeLluvia.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.galbetra.FrasesDeLluvia.broadcast.POSITION_CHANGED");
         filter.addAction("com.galbetra.FrasesDeLluvia.broadcast.TRACK_CHANGED");
         filter.addAction("com.galbetra.FrasesDeLluvia.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null) {
            broadcastManager.registerReceiver(audioReceiver, filter);
         }
      }

      if (ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.galbetra.FrasesDeLluvia.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.galbetra.FrasesDeLluvia.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }

      // Register for refresh and save broadcasts
      if (playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("com.galbetra.FrasesDeLluvia.Audio448832.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.galbetra.FrasesDeLluvia.Audio448832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.galbetra.FrasesDeLluvia.Audio448832.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.galbetra.FrasesDeLluvia.Audio448832.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.galbetra.FrasesDeLluvia.Audio448832.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }

      // Draws the controls from the current service reference, which may still be the one kept
      // from before onStop.
      updatePlayerUi();
   }

   @Override
   public void onPause() {
      super.onPause();
      // Stores the first fully visible row and the player state each time the screen leaves the
      // foreground.
      saveScrollPosition();
      retainingInstance = false;
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      // Only expandable lists reread the manager's status: EXPANDED makes it expand again, SAVED
      // loads the stored file with a one-day max age, and other statuses change nothing.
      if (playlistExpandable) {
         AdBannerLoader.refresh();
         PlaylistStatus status = Audio448832_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
         }
      }
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   public void onSaveInstanceState(Bundle outstate) {
      super.onSaveInstanceState(outstate);
      // A pending lookup is saved only when present, so onCreate restores it only when a lookup
      // was under way.
      if (pendingTrackItem != null) {
         outstate.putParcelable(BUNDLE_KEY_GET_TRACK_INFO, pendingTrackItem);
      }
      outstate.putString(BUNDLE_KEY_LAST_BAD_HTML, lastBadHtml);
      outstate.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
      // The scroll offset is read from the live dialog only while it shows; otherwise nothing is
      // saved and the restore default is 0.
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outstate.putInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
         }
      }
      outstate.putString(BUNDLE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
      outstate.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
      outstate.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
      outstate.putString(BUNDLE_KEY_TRACK_INFO_YEAR, trackInfoYear);
      outstate.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
      outstate.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
      outstate.putBoolean(BUNDLE_KEY_PROGRESS_RUNNING, progressRunning);
      outstate.putBoolean(BUNDLE_KEY_NEED_REFRESH, needRefresh);
      outstate.putBoolean(BUNDLE_KEY_IS_EXPANDABLE, playlistExpandable);
      outstate.putString(BUNDLE_KEY_STATUS_TEXT, statusText);
   }

   @Override
   public void onStop() {
      super.onStop();
      // An expandable list is saved unless the manager is already saving or expanding; then the
      // cache task, both bindings and all three receivers are torn down.
      if (playlistExpandable) {
         if (!Audio448832_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
         }
      }
      if (cacheTask != null) {
         // cancel(true) asks the running sync to stop; its loop checks isCancelled between items.
         cacheTask.cancel(true);
         cacheTask = null;
      }
      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
      }
      if (serviceBound) {
         unbindService(audioConnection);
         serviceBound = false;
         // Clearing bindRequested lets the next onStart bind again.
         bindRequested = false;
      }
      if (audioReceiver != null) {
         broadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }
      if (ringtoneReceiver != null) {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null) {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      // Dropped views are looked up again on the next update, and the null seek bar ends the
      // progressUpdater loop.
      titleView = null;
      seekBar = null;
      // The spinner is collapsed because the broadcast that would hide it can no longer arrive
      // once the receiver is gone.
      hideRefreshProgress();
   }

   @Override
   public void onDestroy() {
      // audioService is nulled only here, so callbacks between onStop and onDestroy still see the
      // last reference.
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingTrackItem = null;
      audioService = null;
      super.onDestroy();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Set just before a configuration change retains this instance; onPause clears it again.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onToolbarSwatchReady(int iconColor, int titleColor) {
      // -1 means no colour for either argument: the controls background changes only for a real
      // icon colour, and a -1 title colour makes applyThemeColors use the theme instead.
      if (iconColor != -1) {
         toolbarColor = iconColor;
         LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
         if (layout != null) {
            layout.setBackgroundColor(toolbarColor);
         }
      }

      applyThemeColors(titleColor);
   }

   /**
    * Sets accentColor from the given title colour, or from a colour that contrasts with the
    * toolbar theme background when it is -1, then blends that background with the accent for
    * inactiveColor; the play, pause, prev and next icons, title and both times take the accent,
    * the shuffle and repeat icons the inactive colour.
    */
   private void applyThemeColors(int titleColor) {
      if (titleColor == -1) {
         int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         // Zero means the theme attribute is not set, which leaves the previous accent in place.
         if (themeResId != 0) {
            accentColor = ThemeUtils.getContrastingColor(ThemeUtils.getBackgroundColor(this, themeResId));
         }
      }
      else {
         accentColor = titleColor;
      }
      // Without a toolbar theme the inactive colour equals the accent, so idle and active
      // indicators look the same.
      inactiveColor = accentColor;
      int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
         inactiveColor = ThemeUtils.blendColors(ThemeUtils.getBackgroundColor(this, themeResId), accentColor);
      }

      // UI elements
      ImageView playImage = (ImageView) findViewById(R.id.play);
      if (playImage != null) {
         playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pauseImage = (ImageView) findViewById(R.id.pause);
      if (pauseImage != null) {
         pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      TextView trackTitle = (TextView) findViewById(R.id.track_title);
      if (trackTitle != null) {
         trackTitle.setTextColor(accentColor);
      }
      TextView currentTime = (TextView) findViewById(R.id.time_current);
      if (currentTime != null) {
         currentTime.setTextColor(accentColor);
      }
      ImageView prevImage = (ImageView) findViewById(R.id.prev);
      if (prevImage != null) {
         prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView nextImage = (ImageView) findViewById(R.id.next);
      if (nextImage != null) {
         nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffleImage != null) {
         shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatImage != null) {
         repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      TextView durationTime = (TextView) findViewById(R.id.time_total);
      if (durationTime != null) {
         durationTime.setTextColor(accentColor);
      }
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Code 50 is the write-settings screen opened by requestWriteSettings; if access is now
      // granted and a request is still pending, setTrackAsSound resumes with it, otherwise the
      // pending request is dropped.
      if (requestCode == 50) {
         if (canWriteSettings()) {
            if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
               setTrackAsSound(permissionRequestCode, pendingTrackIndex);
            }
         }
         else {
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
      // Codes 1, 2 and 3 are the storage permission requests from setTrackAsSound, mapped to
      // ringtone, notification and alarm; an empty or denied result starts nothing.
      switch (requestCode) {
         case 1: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case 2: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case 3: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         }
      }
      // Pending state is cleared in every case, including codes handled by the superclass.
      permissionRequestCode = -1;
      pendingTrackIndex = -1;
   }

   // ---------------------------------------------------------------------------------------------

   @Override
   public final void onTrackClicked(int position) {
      // Negative positions are ignored.
      if (position < 0) return;
      playTrack(position);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
   }

   @Override
   public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
      // Each item's id carries the row position and its group id the action, which
      // onContextItemSelected decodes; track info (group 6) is offered only when the row has an
      // item.
      if (playlist == null || !playlist.isValidIndex(position)) {
         return;
      }
      AudioItem currentItem = playlist.itemAt(position);
      if (currentItem != null) {
         menu.setHeaderTitle(currentItem.title);
         menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Some devices have no telephony service, so only show this if there is one
      if (ringtoneEnabled && hasTelephony()) {
         menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
         menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
         menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
         menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      int itemId = menuItem.getItemId();
      // The item id carries the playlist position and the group id carries the action: groups 1 to
      // 4 and 6 are added in onCreateTrackContextMenu, and the other groups handled below come from other
      // menus. An id of -1 falls through to the superclass.
      if (itemId != -1) {
         int groupId = menuItem.getGroupId();
         if (groupId != 6) {
            switch (groupId) {
               case 1: {
                  // Each sound type needs write-settings access first; without it
                  // requestWriteSettings asks, and onActivityResult resumes with the same code and
                  // position.
                  if (ringtoneEnabled) {
                     if (canWriteSettings()) {
                        setTrackAsSound(1, itemId);
                     }
                     else {
                        requestWriteSettings(1, itemId);
                     }
                  }
                  break;
               }
               case 2: {
                  if (notificationEnabled) {
                     if (canWriteSettings()) {
                        setTrackAsSound(2, itemId);
                     }
                     else {
                        requestWriteSettings(2, itemId);
                     }
                  }
                  break;
               }
               case 3: {
                  if (alarmEnabled) {
                     if (canWriteSettings()) {
                        setTrackAsSound(3, itemId);
                     }
                     else {
                        requestWriteSettings(3, itemId);
                     }
                  }
                  break;
               }
               case 4: {
                  if (shareEnabled) {
                     // Builds a plain text send intent; a missing item or playlist shows a toast
                     // and starts nothing.
                     Intent intent = null;
                     if (playlist != null) {
                        AudioItem item = playlist.itemAt(itemId);
                        if (item != null) {
                           String shareText = getNowPlayingText(item);
                           if (shareText.length() == 0) {
                              shareText = getString(R.string.listening_to, LayoutHelper.getThemeName(this, themeId));
                           }
                           intent = new Intent(Intent.ACTION_SEND);
                           intent.setType("text/plain");
                           intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                           Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                     }
                     else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                     }
                     if (intent != null) {
                        startActivity(intent);
                     }
                  }
                  break;
               }
               case 11: {
                  // Download the track and play it when the download is done
                  if (playlist != null) {
                     AudioItem currentItem = playlist.itemAt(itemId);
                     if (currentItem != null && currentItem.isCacheable() && !currentItem.type.isLive()) {
                        // Two fresh request codes keep the play and load PendingIntents separate,
                        // so creating one does not replace the other.
                        int startRequestCode = RequestCodes.next();
                        Playlist list = playlist;
                        String title = currentItem.title;
                        Intent startIntent = new Intent("com.galbetra.FrasesDeLluvia.audio.action.PLAY", null, this, AudioService.class);
                        startIntent.putExtra("com.galbetra.FrasesDeLluvia.extra.TRACK_INDEX", itemId);
                        startIntent.putExtra("com.galbetra.FrasesDeLluvia.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                           startIntent.putExtra("com.galbetra.FrasesDeLluvia.extra.PLAYLIST_ID", list.id);
                        }
                        // The play intent carries the track index, playlist id, manager prefix
                        // and, below, a pending load intent for the saved playlist file; it is
                        // passed along with the download to be fired later.
                        startIntent.putExtra("com.galbetra.FrasesDeLluvia.extra.PLAYLIST_MANAGER_PREFIX", Audio448832_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                           startIntent.putExtra("com.galbetra.FrasesDeLluvia.extra.TITLE", title);
                        }
                        // Get an intent for the playlist manager that will trigger loading the playlist
                        Intent loadIntent = Audio448832_PlaylistManager.createLoadIntent(this, "Audio448832_playlist.json");
                        startIntent.putExtra("com.galbetra.FrasesDeLluvia.extra.PLAYLIST_LOAD_INTENT",
                              PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent startPendingIntent = PendingIntent.getService(this, startRequestCode, startIntent, 0);
                        if (startPendingIntent != null) {
                           // With the cache service bound the download is requested directly;
                           // otherwise the same request is sent as a start intent with autoplay
                           // on.
                           if (cacheService != null) {
                              cacheService.startDownload(currentItem.url, false, true, startPendingIntent);
                           }
                           else {
                              Intent downloadIntent = new Intent("com.galbetra.FrasesDeLluvia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                              downloadIntent.putExtra("com.galbetra.FrasesDeLluvia.extra.FROM_URI", currentItem.url);
                              downloadIntent.putExtra("com.galbetra.FrasesDeLluvia.extra.AUTOPLAY", true);
                              downloadIntent.putExtra("com.galbetra.FrasesDeLluvia.extra.AUTOPLAY_INTENT", startPendingIntent);
                              startService(downloadIntent);
                           }
                           getAnalyticsEventName();
                           getActivityTitleForAnalytics();
                        }
                        else {
                           Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                     }
                  }
                  break;
               }
               case 12: {
                  // Download only, without autoplay; live and non-cacheable items are skipped.
                  if (playlist != null) {
                     AudioItem currentItem = playlist.itemAt(itemId);
                     if (currentItem != null && currentItem.isCacheable() && !currentItem.type.isLive()) {
                        if (cacheService == null) {
                           Intent downloadIntent = new Intent("com.galbetra.FrasesDeLluvia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                           downloadIntent.putExtra("com.galbetra.FrasesDeLluvia.extra.FROM_URI", currentItem.url);
                           downloadIntent.putExtra("com.galbetra.FrasesDeLluvia.extra.AUTOPLAY", false);
                           startService(downloadIntent);
                        }
                        else {
                           cacheService.download(currentItem.url);
                        }
                     }
                  }
                  break;
               }
               case 13: {
                  // Cancelling needs the bound cache service; without it nothing happens.
                  if (playlist != null && cacheService != null) {
                     AudioItem currentItem = playlist.itemAt(itemId);
                     if (currentItem != null) {
                        cacheService.cancelDownload(currentItem.url);
                     }
                  }
                  break;
               }
               case 14:
               case 15: {
                  // Groups 14 and 15 both play the chosen row.
                  playTrack(itemId);
                  getAnalyticsEventName();
                  getActivityTitleForAnalytics();
                  break;
               }
               case 16: {
                  // Pause acts only when the service plays this same list and the chosen row is
                  // its current track.
                  if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                     audioService.retryCount = 0;
                     audioService.setResumePending(false);
                     Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                     startService(pauseIntent);
                  }
                  break;
               }
               case 17: {
                  if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                     audioService.retryCount = 0;
                     audioService.setResumePending(false);
                     Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                     startService(stopIntent);
                  }
                  break;
               }
               case 18: {
                  // Restarts a track from zero: the service seeks only for its current track, the
                  // cache progress is reset whenever the cache service is bound, and the rows
                  // redraw only if something changed.
                  boolean priorityChanged = false;
                  if (audioService != null && playlist != null) {
                     if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                           cacheService.setProgress(playlist.uriAt(itemId), 0);
                        }
                        priorityChanged = true;
                     }
                     else if (cacheService != null) {
                        cacheService.setProgress(playlist.uriAt(itemId), 0);
                        priorityChanged = true;
                     }
                     if (priorityChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                           adapter.notifyDataSetChanged();
                        }
                     }
                  }
                  break;
               }
               case 19: {
                  // Deletes the cached copy, directly when the cache service is bound and through
                  // a start intent otherwise.
                  if (playlist != null) {
                     AudioItem currentItem = playlist.itemAt(itemId);
                     if (currentItem != null) {
                        if (cacheService == null) {
                           Intent deleteIntent = new Intent("com.galbetra.FrasesDeLluvia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                           deleteIntent.putExtra("com.galbetra.FrasesDeLluvia.extra.FROM_URI", currentItem.url);
                           startService(deleteIntent);
                        }
                        else {
                           cacheService.deleteCached(currentItem.url);
                        }
                     }
                  }
                  break;
               }
               default: {
                  return super.onContextItemSelected(menuItem);
               }
            }
         }
         else if (playlist != null) {
            // Display the metadata for the track at the indicated position
            AudioItem item = playlist.itemAt(itemId);
            if (item != null) {
               pendingTrackItem = item;
               // Showing the progress dialog runs onPrepareDialog, which starts the lookup for
               // pendingTrackItem.
               showDialog(DLG_GETTING_TRACK_INFO);
            }
         }
         return true;
      }
      return super.onContextItemSelected(menuItem);
   }

   @Override
   public void onClick(View view) {
      if (view == null) return;

      int id = view.getId();
      if (id == R.id.play) {
         if (audioService != null) {
            // Play always hands the local list to the service and starts its current index, or 0
            // when there is no list.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galbetra.FrasesDeLluvia.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
            intent.putExtra("com.galbetra.FrasesDeLluvia.extra.PLAYER_TYPE", 0);
            startService(intent);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
         }
      }
      else if (id == R.id.pause) {
         if (audioService != null) {
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
         }
      }
      else if (id == R.id.stop) {
         if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
         }
      }
      else if (id == R.id.prev) {
         // Prev and next go through the service only when it plays this list; otherwise only the
         // local current index moves and the rows redraw.
         if (isPlayingThisPlaylist()) {
            Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
            startService(intent);
         }
         else if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (id == R.id.next) {
         if (isPlayingThisPlaylist()) {
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
         }
         else if (playlist != null) {
            playlist.advance(Playlist.AdvanceMode.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (id == R.id.indicator_shuffle) {
         // Toggle shuffle mode
         if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         }
         else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
      }
      else if (id == R.id.indicator_repeat) {
         // Cycle repeat mode
         Playlist.RepeatMode mode = getRepeatMode();
         // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
         switch (mode) {
            case OFF: {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
               break;
            }
            case ONE_TRACK: {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
               break;
            }
            case ALL_TRACKS: {
               setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
               break;
            }
            default: {
               break;
            }
         }
      }
   }

   // ---------------------------------------------------------------------------------------------

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // Builds the menu from the layout, then prunes share and refresh by the flags below.
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (shareInMenu) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
      else {
         menu.removeItem(R.id.share);
      }
      // The refresh item is kept only while refresh is offered, and a spinner asked for before the
      // menu existed is shown now.
      if (needRefresh) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressRunning) {
            showRefreshProgress();
         }
      }
      else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Each time the menu opens, checks the submenu entries that match the stored shuffle and
      // repeat modes.
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null) {
         SubMenu submenu = shuffleItem.getSubMenu();
         if (submenu != null) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               MenuItem menuItem = submenu.findItem(R.id.shuffle_mode_off);
               if (menuItem != null) {
                  menuItem.setChecked(true);
               }
            }
            else {
               MenuItem menuItem = submenu.findItem(R.id.shuffle_mode_on);
               if (menuItem != null) {
                  menuItem.setChecked(true);
               }
            }
         }
      }
      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null) {
         SubMenu submenu = repeatItem.getSubMenu();
         if (submenu != null) {
            Playlist.RepeatMode mode = getRepeatMode();
            // OFF and any unlisted mode check the off entry.
            int menuId = R.id.repeat_mode_off;
            switch (mode) {
               case ONE_TRACK: {
                  menuId = R.id.repeat_mode_single;
                  break;
               }
               case ALL_TRACKS: {
                  menuId = R.id.repeat_mode_all;
                  break;
               }
               default: {
                  break;
               }
            }
            MenuItem modeItem = submenu.findItem(menuId);
            if (modeItem != null) {
               modeItem.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // handled stays false for unknown ids, the shuffle choices and repeat choices made without a
      // playlist, so those also reach the superclass.
      boolean handled = false;
      switch (item.getItemId()) {
         case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         }
         case R.id.refresh: {
            handled = true;
            // The scroll position is saved before the list is replaced by the expansion.
            saveScrollPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
         }
         case R.id.share: {
            handled = true;
            // Prefers the service's now-playing text, skipping the no_track placeholder, and
            // appends the url for a stream; with nothing playing it describes the local current
            // track, and with neither it names the theme. For example, title Rain on a stream at
            // url U gives listening_to with Rain, then a space and U.
            String message = "";
            if (audioService != null && audioService.hasTrack()) {
               // Use the now playing title if available
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                  message = getString(R.string.listening_to, title);
               }
               // Use the URL of a stream
               AudioItem streamItem = audioService.getCurrentItem();
               if (streamItem != null && streamItem.isStream()) {
                  if (message.length() > 0) {
                     message += " ";
                  }
                  message += streamItem.url;
               }
            }
            else if (playlist != null && playlist.currentIndex() != -1) {
               // Not playing, but use the current track info
               message = getNowPlayingText(playlist.currentItem());
            }
            if (message.length() == 0) {
               message = getString(R.string.listening_to, LayoutHelper.getThemeName(this, themeId));
            }
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(share);
            break;
         }
         case R.id.shuffle_mode_off: {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         }
         case R.id.shuffle_mode_on: {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         }
         case R.id.repeat_mode_off: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         }
         case R.id.repeat_mode_all: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         }
         case R.id.repeat_mode_single: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         }
         case R.id.stop: {
            handled = true;
            if (audioService != null) {
               Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(stopIntent);
            }
            break;
         }
         default: {
            break;
         }
      }
      return (handled || super.onOptionsItemSelected(item));
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      // DLG_TRACK_INFO inflates trackInfoView; both the OK button and cancelling clear
      // showingTrackInfo so it is not shown again after recreation.
      switch (id) {
         case DLG_TRACK_INFO: {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public final void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                     }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                     }
                  })
                  .create();
         }
         case DLG_GETTING_TRACK_INFO: {
            // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
            // next request builds a fresh one; with no task running, cancel leaves the state
            // alone.
            ProgressDialog pDialog = new ProgressDialog(this);
            pDialog.setMessage(getString(R.string.getting_track_info));
            pDialog.setIndeterminate(true);
            pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingTrackItem = null;
                     removeDialog(DLG_GETTING_TRACK_INFO);
                  }
               }
            });
            return pDialog;
         }
      }
      return super.onCreateDialog(id);
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      // Runs every time a managed dialog is shown: for track info it fills the view, and for the
      // progress dialog it starts the lookup.
      super.onPrepareDialog(id, dialog);
      if (id == DLG_TRACK_INFO) {
         if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
               String messageText;
               // An empty or null title shows the track_has_no_title text instead.
               if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                  messageText = trackInfoTitle;
               }
               else {
                  messageText = getString(R.string.track_has_no_title);
               }
               titleText.setText(messageText);
            }

            // Each section (artist, album, year, stream stats, description) shows its heading,
            // divider line and text only for a non-empty value and hides all three otherwise.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (artistText != null) {
                  artistText.setText(trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }
               if (artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if (albumText != null) {
                  albumText.setText(trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }
               if (albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if (yearText != null) {
                  yearText.setText(trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }
               if (yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setText(trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if (descriptionText != null) {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  // Scrolling is posted so it runs after layout has measured the new text; the
                  // stored offset is then applied.
                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }
               if (descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }

         }
      }
      else if (id == DLG_GETTING_TRACK_INFO) {
         // Live items fetch an info page over the network unless the url equals lastBadHtml, in
         // which case the dialog opens with no stream data; other items read metadata from an
         // asset or a url.
         final AudioItem item = pendingTrackItem;
         if (item != null) {
            if (item.type.isLive()) {
               if (isNewHtml(item.url)) {
                  pendingTrackItem = item;
                  TrackInfoDownloadListener listener = new TrackInfoDownloadListener(this, item);
                  Downloader task = new Downloader(listener);
                  trackInfoTask = task;
                  // The listener reports back to this activity through showTrackInfo.
                  task.execute(new String[] { item.url });
               }
               else {
                  showTrackInfo(item, DownloadResult.none());
               }
            }
            else {
               // Show the stored or loaded track metadata
               pendingTrackItem = item;
               TrackInfoLoadListener listener = new TrackInfoLoadListener(this, item);
               if (item.isAsset()) {
                  AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                  trackInfoTask = task;
                  try {
                     // Asset tracks are opened relative to the playlist folder. For example,
                     // folder "rain" with url "a.mp3" opens "rain/a.mp3". A null or empty folder,
                     // or no playlist yet (still loading after a recreation), opens url as it is.
                     String trackFile = item.url;
                     String folder = playlist != null ? playlist.folder : null;
                     if (folder != null && !"".equals(folder)) {
                        trackFile = folder + "/" + trackFile;
                     }
                     // openFd throws IOException for a missing or compressed asset; the failure
                     // path clears the pending state and reports through a posted runnable.
                     AssetFileDescriptor assetFd = getAssets().openFd(trackFile);
                     task.execute(new AssetFileDescriptor[] { assetFd });
                  }
                  catch (IOException e) {
                     e.printStackTrace();
                     trackInfoTask = null;
                     pendingTrackItem = null;
                     if (handler != null) {
                        handler.post(new TrackInfoFailedRunnable(this, item));
                     }
                  }
               }
               else {
                  UrlTrackInfoTask task = new UrlTrackInfoTask(listener);
                  trackInfoTask = task;
                  task.execute(new String[] { item.url });
               }
            }
         }
         else {
            // With nothing pending, such as after the lookup was cancelled, a clearing runnable is
            // posted instead.
            if (handler != null) {
               handler.post(new TrackInfoClearRunnable(this));
            }
         }
      }
   }

   /**
    * True for any non-null url other than lastBadHtml; while lastBadHtml is null, every non-null
    * url counts as new.
    */
   private boolean isNewHtml(String url) {
      return (url != null && !url.equals(lastBadHtml));
   }

   // ---------------------------------------------------------------------------------------------

   void showTrackInfo(final AudioItem item, final DownloadResult downloadResult) {
      // Get the metadata and prepare to show the track info dialog
      trackInfoTask = null;
      // Clearing the pending item first means a recreation from now on will not restart the
      // lookup.
      pendingTrackItem = null;
      if (handler != null) {
         // Posted to the handler, made on the main thread with the activity, so removeDialog and
         // showDialog run there even when a background listener calls this.
         handler.post(new Runnable() {
            @Override
            public final void run() {
               removeDialog(DLG_GETTING_TRACK_INFO);
               String shoutcast = "";
               // DownloadResult.none() marks a lookup without stream data; then only the item
               // title and description are shown.
               if (downloadResult != null && downloadResult != DownloadResult.none()) {
                  String newLine = System.getProperty("line.separator");
                  if (downloadResult.getStreamTitle().length() > 0) {
                     // For example, item title Rain with stream title Song gives Rain, two line
                     // breaks, then Song.
                     trackInfoTitle = item.title + newLine + newLine + downloadResult.getStreamTitle();
                  }
                  else {
                     trackInfoTitle = item.title;
                  }
                  String statusText;
                  if (downloadResult.online != 0) {
                     statusText = getString(R.string.metadata_status_online);
                  }
                  else {
                     statusText = getString(R.string.metadata_status_offline);
                  }
                  // The stream block lists online status, current and total listeners, peak,
                  // maximum and bitrate, one per line.
                  shoutcast = statusText + newLine;
                  shoutcast += getString(R.string.metadata_current_listeners, downloadResult.currentListeners,
                        downloadResult.totalListeners);
                  shoutcast += newLine + getString(R.string.metadata_peak_listeners, downloadResult.peakListeners);
                  shoutcast += newLine + getString(R.string.metadata_max_listeners, downloadResult.maxListeners);
                  shoutcast += newLine + getString(R.string.metadata_bitrate, downloadResult.bitrate);
               }
               else {
                  trackInfoTitle = item.title;
               }
               trackInfoShoutcast = shoutcast;
               // Artist, album and year are set empty, so those sections stay hidden.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               // A new dialog opens scrolled to the top.
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DLG_TRACK_INFO);
               isNewHtml(item.url);
            }
         });
      }
   }

   private void showToast(String message) {
      // Null or empty messages are ignored; the single toast gets the new text and is shown again.
      if (message != null && message.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }

   private void showConfirmDialog(String message,
                                  DialogInterface.OnClickListener clickListener,
                                  DialogInterface.OnCancelListener cancelListener) {
      // Both buttons share clickListener, which tells them apart by the button argument.
      new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
   }

   private void setCurrentTimeText(String timeText) {
      // The label is looked up once and cached; without it the text is dropped.
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(timeText);
      }
   }

   private void setTotalTimeText(String timeText) {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(timeText);
      }
   }

   private void updatePlayPauseButtons(boolean visible) {
      // Pause shows only when the argument is true and the service plays this list; otherwise play
      // shows. For example, true while another list plays still shows play.
      boolean isPlaying = (visible && isPlayingThisPlaylist());

      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (isPlaying) {
            playButton.setVisibility(View.GONE);
         }
         else {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (isPlaying) {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   private void setTrackTitleText(String titleText) {
      // statusText is stored even when no view is found, so it is still saved and restored.
      statusText = titleText;
      if (titleView == null) {
         titleView = (TextView) findViewById(R.id.track_title);
      }
      if (titleView != null) {
         titleView.setText(titleText);
      }
   }

   private void resetSeekBar() {
      // Zeroes the bar and sets the label to 0:00.
      if (seekBar == null) {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }
      if (seekBar != null) {
         seekBar.setProgress(0);
      }
      setCurrentTimeText("0:00");
   }

   // -----------------------------------------------------------------------------

   private void playTrack(int position) {

      // The local current index moves even without a service, so the play button later starts from
      // this row.
      if (playlist != null) {
         playlist.setCurrentIndex(position);
      }
      AudioListAdapter playlistAdapter = (AudioListAdapter) recyclerView.getAdapter();
      AudioItem item = null;
      if (playlistAdapter != null) {
         item = (AudioItem) playlistAdapter.getItem(position);
      }
      // Nothing is sent unless the adapter gives an item for the position and a service reference
      // exists.
      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.retryCount = 0;
         audioService.setResumePending(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.galbetra.FrasesDeLluvia.extra.TRACK_INDEX", position);
         startService(intent);
         // Nulling titleView makes updatePlayerUi write the new now-playing text, since it
         // rewrites the title only when the view or statusText is unset or shows no_track.
         titleView = null;
         // When not bound, the play intent also serves as the bind intent and onServiceConnected
         // redraws the controls; when bound they are redrawn now.
         if (!serviceBound) {
            bindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
         }
         else {
            updatePlayerUi();
         }
      }
   }

   private void restoreScrollPosition() {
      // Scrolls to the row stored by saveScrollPosition in the activity's own preferences, or to
      // row 0 when none is stored.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         int listIndex = prefs.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }
   }

   private void saveScrollPosition() {
      if (layoutManager != null) {
         int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
         // NO_POSITION, such as when no row is fully visible, is stored as 0.
         if (firstVisible == RecyclerView.NO_POSITION) {
            firstVisible = 0;
         }

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", firstVisible);
               if (playlist != null) {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.currentIndex());
               }
               // commit writes synchronously, so the values are on disk before the screen moves
               // on.
               editor.commit();
            }
         }
      }
   }

   private void refreshList() {
      // Creates the adapter on the first call and afterwards only swaps its playlist, then
      // restores the scroll and handles any pending auto-play.
      if (recyclerView == null) return;
      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio448832));
      }
      else {
         AudioListAdapter playlistAdapter = (AudioListAdapter) recyclerView.getAdapter();
         if (playlistAdapter != null) {
            playlistAdapter.setPlaylist(playlist);
         }
      }
      restoreScrollPosition();
      if (playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            boolean isCurrentList = playlist.matches(audioService.getPlaylist());
            // Auto-play starts only when the service is stopped, or paused on another list, so a
            // session on this list is not interrupted; for example, paused on this list with
            // autoPlayTrack 3 plays nothing but still clears the index.
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         }
         else if (playFirstPending) {
            boolean isCurrentList = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
               playTrack(0);
            }
         }
         else {
            // With nothing pending it returns early; playFirstPending is cleared only after one of
            // the branches above.
            return;
         }
         playFirstPending = false;
      }
   }

   // ---------------------------------------------------------------------------------------------

   private Playlist.ShuffleMode getShuffleMode() {
      // The stored preference comes first, and loadShufflePref already defaults a missing key to
      // SEQUENTIAL, so the playlist, service and final fallbacks apply only when no preferences
      // object is returned.
      Playlist.ShuffleMode prefsMode = loadShufflePref();
      if (prefsMode == null) {
         if (playlist != null) {
            prefsMode = playlist.shuffleMode;
         }
         else if (audioService != null) {
            prefsMode = audioService.getShuffleMode();
         }
         else {
            prefsMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return prefsMode;
   }

   private Playlist.RepeatMode getRepeatMode() {
      // Same order as getShuffleMode: the stored preference, defaulting to OFF, then the playlist,
      // the service and OFF.
      Playlist.RepeatMode prefsMode = loadRepeatPref();
      if (prefsMode == null) {
         if (playlist != null) {
            prefsMode = playlist.repeatMode;
         }
         else if (audioService != null) {
            prefsMode = audioService.getRepeatMode();
         }
         else {
            prefsMode = Playlist.RepeatMode.OFF;
         }
      }
      return prefsMode;
   }

   // ---------------------------------------------------------------------------------------------

   private String getSoundTypeName(int ringtoneType) {
      // Any type other than the three RingtoneManager types throws IllegalArgumentException.
      int typeResId = 0;
      switch (ringtoneType) {
         case RingtoneManager.TYPE_RINGTONE: {
            typeResId = R.string.ringtone;
            break;
         }
         case RingtoneManager.TYPE_NOTIFICATION: {
            typeResId = R.string.notification_sound;
            break;
         }
         case RingtoneManager.TYPE_ALARM: {
            typeResId = R.string.alarm_sound;
            break;
         }
         default: {
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
         }
      }
      return getString(typeResId);
   }

   private String getNowPlayingText(AudioItem item) {
      // Builds title (album, artist, year) from the non-empty parts, appends the url for streams,
      // and wraps the result in listening_to; for example title Rain, artist A, no album and year
      // Y gives Rain (A, Y).
      String nowPlayingText = "";
      if (item != null) {
         String trackTitle = item.title;
         if (trackTitle != null && trackTitle.length() > 0) {
            String albumTitle = item.album;
            String artistName = item.artist;
            String year = item.year;
            boolean trackHasAlbum = (albumTitle != null && albumTitle.length() > 0);
            boolean trackHasArtist = (artistName != null && artistName.length() > 0);
            boolean trackHasYear = (year != null && year.length() > 0);
            if (trackHasAlbum || trackHasArtist || trackHasYear) {
               String fullTitle = trackTitle + " (";
               if (trackHasAlbum) {
                  fullTitle += albumTitle;
                  if (trackHasArtist) {
                     fullTitle += ", ";
                     fullTitle += artistName;
                  }
                  if (trackHasYear) {
                     fullTitle += ", ";
                     fullTitle += year;
                  }
               }
               else if (trackHasArtist) {
                  fullTitle += artistName;
                  if (trackHasYear) {
                     fullTitle += ", ";
                     fullTitle += year;
                  }
               }
               else if (trackHasYear) {
                  fullTitle += year;
               }
               trackTitle = fullTitle + ")";
            }
            nowPlayingText = trackTitle;
            if (item.isStream()) {
               // Include the stream link
               if (nowPlayingText.length() > 0) {
                  nowPlayingText += " ";
               }
               nowPlayingText += item.url;
            }
         }
         else {
            // Item with no title metadata; use the URL instead
            String itemUrl = item.url;
            if (itemUrl != null && itemUrl.length() > 0) {
               nowPlayingText = item.url;
            }
         }
      }
      // A null item, or one with neither title nor url, formats listening_to with an empty string.
      return getString(R.string.listening_to, nowPlayingText);
   }

   private void startSetRingtoneService(int position, int type) {
      // Checks in order: external storage mounted, a playlist, a valid item, not live, and
      // telephony for a ringtone; each failure shows its own toast, and only a full pass starts
      // SetRingtoneService with the item, folder and type.
      if (isExternalStorageMounted()) {
         AudioItem item = null;
         if (playlist != null) {
            if (playlist.isValidIndex(position)) {
               item = playlist.itemAt(position);
            }
            if (item != null) {
               if (item.type.isLive()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                 Toast.LENGTH_LONG).show();
               }
               else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                 Toast.LENGTH_LONG).show();
               }
               else {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.galbetra.FrasesDeLluvia.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.galbetra.FrasesDeLluvia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("com.galbetra.FrasesDeLluvia.SetRingtoneService.RINGTONE_TYPE", type);
                  startService(intent);
               }
            }
            else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                        getSoundTypeName(type)),
                        Toast.LENGTH_LONG).show();
      }
   }

   private void setTrackAsSound(int requestCode, int position) {
      // The request is stored first, so the permission callback can finish it with the same code
      // and position.
      permissionRequestCode = requestCode;
      pendingTrackIndex = position;
      // Check if we have permission to write to external storage
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
         PackageManager.PERMISSION_GRANTED) {
         // When a rationale is due a confirm dialog explains it; OK requests permission with the
         // stored code, and the other button or cancelling drops the request.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                              new DialogInterface.OnClickListener() {
                                 @Override
                                 public final void onClick(DialogInterface dialog, int buttonPressed) {
                                    switch (buttonPressed) {
                                       case DialogInterface.BUTTON_POSITIVE: {
                                          ActivityCompat.requestPermissions(Audio448832.this, new String[] {
                                             Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                          break;
                                       }
                                       case DialogInterface.BUTTON_NEGATIVE: {
                                          permissionRequestCode = -1;
                                          pendingTrackIndex = -1;
                                          break;
                                       }
                                       default: {
                                          permissionRequestCode = -1;
                                          pendingTrackIndex = -1;
                                          break;
                                       }
                                    }
                                 }
                              }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                           permissionRequestCode = -1;
                           pendingTrackIndex = -1;
                        }
                     });
            return;
         }
         else {
            // Otherwise the system prompt appears at once; either way this call returns and the
            // work resumes in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                              requestCode);
            return;
         }
      }
      // With permission held, codes 1, 2 and 3 map to ringtone, notification and alarm, and the
      // pending state is then cleared.
      switch (requestCode) {
         case 1: {
            startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
            break;
         }
         case 2: {
            startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
            break;
         }
         case 3: {
            startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
            break;
         }
         default: {
            break;
         }
      }
      permissionRequestCode = -1;
      pendingTrackIndex = -1;
   }

   private void startBlinking() {
      // Starts the blinker that toggles the current time label while paused.
      if (blinker != null) {
         blinker.start();
      }
   }

   private void stopBlinking() {
      if (blinker != null) {
         // Stops only when the label exists and leaves it visible, so the time is never left
         // hidden after a pause.
         if (currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
         }
      }
   }

   private void savePlaylist() {
      // The list goes to the manager through its static setter rather than the intent, and is set
      // before the service is started.
      Intent saveIntent = new Intent("com.galbetra.FrasesDeLluvia.Audio448832.PlaylistManager.action.SAVE", null, this, Audio448832_PlaylistManager.class);
      saveIntent.putExtra("com.galbetra.FrasesDeLluvia.PlaylistManager.extra.FILENAME", "Audio448832_playlist.json");
      Audio448832_PlaylistManager.setCurrentPlaylist(playlist);
      startService(saveIntent);
   }

   private boolean isPlayingThisPlaylist() {
      // Comparison uses matches rather than identity, so a reloaded copy of the same list still
      // counts.
      return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
   }

   private void loadPlaylist(long maxAgeMilliseconds) {
      // Asks the manager to load the saved json file no older than the given age; the answer
      // arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
      Intent intent = new Intent("com.galbetra.FrasesDeLluvia.Audio448832.PlaylistManager.action.LOAD", null, this, Audio448832_PlaylistManager.class);
      intent.putExtra("com.galbetra.FrasesDeLluvia.PlaylistManager.extra.FILENAME", "Audio448832_playlist.json");
      intent.putExtra("com.galbetra.FrasesDeLluvia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
      startService(intent);
   }

   private void expandPlaylist() {
      // Uses the application context so the request is not tied to this activity, and hands the
      // manager a playlist with path, modes and id plus the resource ids to expand from.
      Intent intent = new Intent("com.galbetra.FrasesDeLluvia.Audio448832.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio448832_PlaylistManager.class);
      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
      builder.path = "Audio448832/playlist_4";
      builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();

      // Set the playlist ID
      builder.id = getClass().getName();

      Audio448832_PlaylistManager.setCurrentPlaylist(builder.build());

      // Pass the resource IDs to the service
      intent.putExtra("com.galbetra.FrasesDeLluvia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio448832_track_files);
      intent.putExtra("com.galbetra.FrasesDeLluvia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio448832_track_titles);
      intent.putExtra("com.galbetra.FrasesDeLluvia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio448832_track_descriptions);
      intent.putExtra("com.galbetra.FrasesDeLluvia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio448832_track_types);

      // Pass the filename to the service
      intent.putExtra("com.galbetra.FrasesDeLluvia.PlaylistManager.extra.FILENAME", "Audio448832_playlist.json");

      // Tell the playlist manager to save the playlist after expanding it
      intent.putExtra("com.galbetra.FrasesDeLluvia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(intent);

      // The spinner is hidden again by PLAYLIST_EXPANDED, an expansion error or onStop.
      showRefreshProgress();
   }

   private void showRefreshProgress() {
      // progressRunning stays true only when the menu item is missing; once the action view
      // expands the flag is cleared, and onCreateOptionsMenu shows a remembered request later.
      progressRunning = true;
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         progressRunning = false;
      }
   }

   private void hideRefreshProgress() {
      // Collapses the spinner if the item exists and always clears the remembered request.
      if (refreshMenuItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      progressRunning = false;
   }

   private void updatePlayerUi() {
      // Always looks up the seek bar again and returns if the layout has none.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar == null) {
         return;
      }
      // When the service plays this list the bar is enabled with the duration as maximum, both
      // times are set and the one-second updater starts while playing; otherwise everything resets
      // to 0:00 with the no_track title.
      if (audioService != null && isPlayingThisPlaylist()) {
         seekBar.setEnabled(true);
         if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The title is replaced only when there is no view yet, no stored text, or the
            // no_track placeholder shows, so a text set elsewhere is kept.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
               setTrackTitleText(audioService.getNowPlayingText());
            }
            String currentTimeText;
            int currentPosition = audioService.getCurrentPosition();
            if (currentPosition != -1) {
               seekBar.setProgress(currentPosition);
               currentTimeText = TimeFormatter.format(currentPosition);
            }
            else {
               seekBar.setProgress(0);
               currentTimeText = "0:00";
            }
            setCurrentTimeText(currentTimeText);
            String totalTimeText;
            int dur = audioService.getDuration();
            // A duration of -1 means unknown and shows 0:00.
            if (dur != -1) {
               totalTimeText = TimeFormatter.format(dur);
            }
            else {
               totalTimeText = "0:00";
            }
            setTotalTimeText(totalTimeText);
            if (audioService.isPlaying()) {
               seekBar.postDelayed(progressUpdater, 1000L);
            }
         }
         else {
            seekBar.setProgress(0);
         }
         // A new listener replaces the old one on each update; only user drags seek, and only
         // while the service plays this list.
         seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
               if (fromUser) {
                  if (audioService != null) {
                     if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                     }
                     setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {

            }
         });
         // The button state follows whether the service is currently playing.
         updatePlayPauseButtons(audioService.isPlaying());
      }
      else {
         seekBar.setEnabled(false);
         seekBar.setProgress(0);
         updatePlayPauseButtons(false);
         setCurrentTimeText("0:00");
         setTotalTimeText("0:00");
         setTrackTitleText(getString(R.string.no_track));
         stopBlinking();
         // Rows redraw so no row keeps showing a playing state.
         RecyclerView.Adapter adapter = recyclerView.getAdapter();
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
   }

   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      // SEQUENTIAL sets the plain icon in the inactive colour; SHUFFLE keeps the current icon and
      // tints it with the accent.
      ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (indicator != null) {
         int color;
         switch (mode) {
            case SEQUENTIAL: {
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = inactiveColor;
               break;
            }
            case SHUFFLE: {
               color = accentColor;
               break;
            }
            default: {
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               return;
            }
         }
         indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      // OFF and ALL_TRACKS use the repeat icon and ONE_TRACK the repeat-one icon; only OFF is
      // tinted with the inactive colour, and the accent filter set after the switch replaces the
      // primary colour filter for ALL_TRACKS.
      ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
      if (indicator != null) {
         int color;
         switch (mode) {
            case OFF: {
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = inactiveColor;
               break;
            }
            case ONE_TRACK: {
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = accentColor;
               break;
            }
            case ALL_TRACKS: {
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               color = accentColor;
               break;
            }
            default: {
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               return;
            }
         }
         indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   private void setRepeatMode(Playlist.RepeatMode mode, String title) {
      // Updates the service, the local list, the indicator and the stored preference in that
      // order; a null or empty title skips the toast.
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
      updateRepeatIndicator(mode);
      // Save persistent setting
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(PREF_REPEAT_MODE, mode.name());
            editor.commit();
         }
      }
      if (title != null && title.length() > 0) {
         showToast(title);
      }
   }

   private Playlist.RepeatMode loadRepeatPref() {
      SharedPreferences prefs = getPrefs();
      // A missing key yields OFF; the stored value is a constant name written by setRepeatMode.
      return prefs != null
            ? Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
            : null;
   }

   private void setShuffleMode(Playlist.ShuffleMode mode, String title) {
      // The local list is shuffled first, so the service's list can copy its order through
      // adoptShuffleOrder.
      if (playlist != null) {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      Playlist servicePlaylist;
      if (audioService != null) {
         servicePlaylist = audioService.getPlaylist();
      }
      else {
         servicePlaylist = null;
      }
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         // The service's list shuffles on its own only when there is no local list or adopting its
         // order fails.
         if (mode == Playlist.ShuffleMode.SHUFFLE
               && (playlist == null || !servicePlaylist.adoptShuffleOrder(playlist))) {
            servicePlaylist.shuffle();
         }
      }
      updateShuffleIndicator(mode);
      // Save persistent setting
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            // Stored under PREF_PLAYLIST_MODE, the key loadShufflePref reads.
            editor.putString(PREF_PLAYLIST_MODE, mode.name());
            editor.commit();
         }
      }
      if (title != null && title.length() > 0) {
         showToast(title);
      }
   }

   private SharedPreferences getPrefs() {
      return getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
   }

   private static String getAnalyticsEventName() {
      // Yields audio_event.
      return "Audio".toLowerCase() + "_" + "event";
   }

   // ---------------------------------------------------------------------------------------------

   private Playlist.ShuffleMode loadShufflePref() {
      SharedPreferences prefs = getPrefs();
      // A missing key yields SEQUENTIAL.
      return prefs != null
            ? Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
            : null;
   }

   private boolean canWriteSettings() {
      // Only Android M and later gate writing system settings; earlier versions report true.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }
      return true;
   }

   private void requestWriteSettings(int requestCode, int position) {
      // Stores the request; OK opens the system write-settings screen for this package with
      // request code 50, handled in onActivityResult, and the other button or cancelling drops it.
      permissionRequestCode = requestCode;
      pendingTrackIndex = position;
      showConfirmDialog(getString(R.string.write_settings_permission_request),
                        new DialogInterface.OnClickListener() {
                           @Override
                           public final void onClick(DialogInterface dialog, int buttonPressed) {
                              switch (buttonPressed) {
                                 case DialogInterface.BUTTON_POSITIVE: {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:com.galbetra.FrasesDeLluvia"));
                                    startActivityForResult(intent, 50);
                                    break;
                                 }
                                 case DialogInterface.BUTTON_NEGATIVE: {
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                 }
                                 default: {
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                 }
                              }
                           }
                        }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  permissionRequestCode = -1;
                  pendingTrackIndex = -1;
               }
            });
   }

   private boolean hasTelephony() {
      // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
      // absent.
      TelephonyManager tel = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
      return (tel == null || tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   private static boolean isExternalStorageMounted() {
      // True only when external storage reports MEDIA_MOUNTED.
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   private boolean isCachedFileAvailable(String path) {
      // False for a null or empty path or while no cache service is bound; otherwise checks that
      // the resolved cache file exists.
      return cacheService != null && path != null && path.length() > 0
            && new File(cacheService.getPath(path)).exists();
   }

   /**
    * Handles AudioService broadcasts, ignoring every one of them unless the service plays this
    * list.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent broadcastIntent) {
         String action = broadcastIntent.getAction();
         if (!isPlayingThisPlaylist()) {
            return;
         }
         if ("com.galbetra.FrasesDeLluvia.broadcast.STATE_CHANGED".equals(action)) {
            String state = broadcastIntent.getStringExtra("com.galbetra.FrasesDeLluvia.extra.STATE");
            broadcastIntent.getIntExtra("com.galbetra.FrasesDeLluvia.extra.PLAYER_TYPE", 0);
            switch (AudioService.PlaybackState.valueOf(state)) {
               // Preparing shows the new title, pause button and a zeroed bar.
               case Preparing: {
                  if (audioService != null) {
                     setTrackTitleText(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;
               }
               case Stopped: {
                  resetSeekBar();
                  updatePlayPauseButtons(false);
                  stopBlinking();
                  // On stop the title is blanked unless it already shows no_track.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitleText("");
                  }
                  break;
               }
               case Playing: {
                  updatePlayerUi();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;
               }
               case Paused: {
                  // Pause shows the play button and starts blinking the time.
                  updatePlayPauseButtons(false);
                  startBlinking();
                  break;
               }
               default: {
                  break;
               }
            }
            // Rows redraw after every state change.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.galbetra.FrasesDeLluvia.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               // A missing position extra reads as 0.
               int seekPosition = broadcastIntent.getIntExtra("com.galbetra.FrasesDeLluvia.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);
               setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
         }
         else if ("com.galbetra.FrasesDeLluvia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String trackTitle = broadcastIntent.getStringExtra("com.galbetra.FrasesDeLluvia.extra.NOW_PLAYING_TEXT");
            // An empty text shows no_track; while stopped, a non-empty text blanks the title
            // unless no_track already shows.
            if (trackTitle == null || trackTitle.length() == 0) {
               trackTitle = getString(R.string.no_track);
            }
            else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
               if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  trackTitle = "";
               }
            }
            setTrackTitleText(trackTitle);
         }
         else if ("com.galbetra.FrasesDeLluvia.broadcast.TRACK_CHANGED".equals(action)) {
         }
         else if ("com.galbetra.FrasesDeLluvia.broadcast.ERROR".equals(action)) {
            String errorMessage = broadcastIntent.getStringExtra("com.galbetra.FrasesDeLluvia.extra.ERROR_MESSAGE");
            // The service's error message replaces the title when present.
            if (errorMessage != null) {
               setTrackTitleText(errorMessage);
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent broadcastIntent) {
      }
   }

   /**
    * Registered for the ringtone service's success and error broadcasts.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent broadcastIntent) {
         String action = broadcastIntent.getAction();
         if ("com.galbetra.FrasesDeLluvia.SetRingtoneService.RINGTONE_SET".equals(action)) {
         }
         else if ("com.galbetra.FrasesDeLluvia.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   /**
    * Reacts to the playlist manager: a loaded or expanded list replaces the local one, a failed
    * load starts an expansion, and an expansion error hides the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent broadcastIntent) {
         String action = broadcastIntent.getAction();
         if ("com.galbetra.FrasesDeLluvia.Audio448832.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // isCurrentList must be computed before playlist is replaced below, because it
            // compares the service's list with the old playlist. It is true only when a service is
            // bound and it either has no playlist or has one that matches the old playlist. With
            // no service it is false, so the audioService calls below are never reached with a
            // null service.
            boolean isCurrentList = !(audioService == null
               || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
            // Modes are read before the swap so the new list keeps the stored shuffle and repeat
            // settings.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist filePlaylist = Audio448832_PlaylistManager.getCurrentPlaylist();
            if (filePlaylist != null) {
               playlist = filePlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               // Copies the service's current index and state into the new list and hands it to
               // the service before the rows redraw.
               updateCurrentPlaylistFromService(playlist);
               refreshList();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               // The loaded list is saved again at once.
               savePlaylist();
               if (isCurrentList) {
                  audioService.setPlaylist(playlist);
                  audioService.retryCount = 0;
               }
               updatePlayerUi();
               // Restarts blinking if the service is paused on this list.
               if (audioService != null && isPlayingThisPlaylist()) {
                  if (audioService.getState() == AudioService.PlaybackState.Paused) {
                     startBlinking();
                  }
               }
            }
         }
         else if ("com.galbetra.FrasesDeLluvia.Audio448832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A failed load falls back to expanding the list from its sources.
            expandPlaylist();
         }
         else if ("com.galbetra.FrasesDeLluvia.Audio448832.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same handling as a load, except no save here, since expandPlaylist already asked the
            // manager to save; the spinner is hidden even when no list came back.
            boolean isCurrentList = !(audioService == null
               || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist filePlaylist = Audio448832_PlaylistManager.getCurrentPlaylist();
            if (filePlaylist != null) {
               playlist = filePlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               updateCurrentPlaylistFromService(playlist);
               refreshList();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());
               if (isCurrentList) {
                  audioService.setPlaylist(playlist);
                  audioService.retryCount = 0;
               }
            }
            hideRefreshProgress();
         }
         else if ("com.galbetra.FrasesDeLluvia.Audio448832.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         }
         else if ("com.galbetra.FrasesDeLluvia.Audio448832.PlaylistManager.broadcast.ERROR".equals(action)) {
            // Only ERROR_EXPANDING has an effect, which is to hide the spinner.
            String statusName = broadcastIntent.getStringExtra("com.galbetra.FrasesDeLluvia.PlaylistManager.extra.STATUS");
            if (statusName != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch (status) {
                  case ERROR_EXPANDING: {
                     hideRefreshProgress();
                     break;
                  }
                  default: {
                     break;
                  }
               }
            }
         }
      }
   }

   private void updateCurrentPlaylistFromService(Playlist loadedPlaylist) {
      // Aligns a newly loaded list with the service: if the service's list is the local playlist
      // or matches the loaded one, the loaded list takes the service's current index and state;
      // otherwise it returns before giving the service the list.
      if (audioService != null && loadedPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {

            Playlist.prepare();

            // Callers assign playlist to the loaded list before this call, so this compares the
            // service's list with that same list.
            if (!servicePlaylist.isSame(playlist)) {
               if (!servicePlaylist.matches(loadedPlaylist)) {
                  return;
               }
               // The service is playing an older version of the loaded playlist;
               // make sure the loaded playlist uses the correct current index
               int currentIndex = servicePlaylist.currentIndex();
               // If the service's index is -1 or points at a different item than the one playing,
               // the playing item is found in the loaded list by item and then by url; for
               // example, a playing item now at row 4 while the old index says 2 yields 4.
               if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.itemAt(currentIndex), audioService.getCurrentItem())) {
                  AudioItem playingItem = audioService.getCurrentItem();
                  if (playingItem != null) {
                     currentIndex = loadedPlaylist.indexOf(playingItem);
                     if (currentIndex == -1) {
                        currentIndex = loadedPlaylist.indexOf(playingItem.url);
                     }
                  }
                  else {
                     currentIndex = -1;
                  }
               }
               // An index that was not found stays -1 and leaves the loaded list's current index
               // unchanged.
               if (loadedPlaylist.isValidIndex(currentIndex)) {
                  loadedPlaylist.setCurrentIndex(currentIndex);
               }
            }
            // The service's playback state is copied whether or not the index changed.
            loadedPlaylist.playerState = audioService.getState();
         }

         // Also reached when the service has no list, in which case the loaded list is simply
         // handed over.
         audioService.setPlaylist(loadedPlaylist);
         audioService.retryCount = 0;

      }

   }

   /**
    * Background pass that reconciles the cache service's records with files on disk and with
    * playback, returning whether anything changed so onPostExecute can redraw.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio448832 activity;

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final Object doInBackground(Object[] params) {
         // Reads the activity's fields from the background thread, using whatever playlist and
         // services they hold at that moment.
         Playlist list = activity.playlist;
         boolean updated = false;
         if (list != null && activity.cacheService != null) {
            boolean isOnline = NetworkStatus.isOnline();
            boolean hasWifiConnection = NetworkStatus.isWifi();
            if (activity.audioService != null) {
               boolean isPlayingList = activity.playlist.matches(activity.audioService.getPlaylist());
               // AudioItem.empty() is used as the current item when the service plays another
               // list, so no row matches it.
               AudioItem currentItem = isPlayingList ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = activity.playlist.size();
               updated = false;
               // The loop stops early once cancelled, as onStop requests.
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem item = activity.playlist.itemAt(i);
                  if (item != null) {
                     String uri = item.url;
                     boolean isCurrentItem = item.isSameItem(currentItem);
                     if (activity.cacheService.hasItem(uri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);
                        // A record marked cached is unmarked if the device is offline or its file
                        // is gone.
                        if (cacheItem.cached) {
                           if (!(isOnline && activity.isCachedFileAvailable(cacheItem.path))) {
                              activity.cacheService.setDownloaded(uri, false);
                              updated = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.LoadState.DOWNLOADED) {
                           if (isOnline && activity.isCachedFileAvailable(cacheItem.path)) {
                              activity.cacheService.setDownloaded(uri, true);
                           }
                           else {
                              activity.cacheService.setStatus(uri, CacheItem.LoadState.NONE);
                           }
                           updated = true;
                        }

                        CacheItem.LoadState state = cacheItem.state;
                        // Queued items download only on wifi, and only when cacheable and not
                        // live.
                        if (hasWifiConnection && state == CacheItem.LoadState.QUEUED) {
                           if (item.isCacheable() && !item.type.isLive()) {
                              activity.cacheService.download(item.url);
                           }
                        }
                        else if ((state == CacheItem.LoadState.PLAYING || state == CacheItem.LoadState.STREAMING)
                              && (!isPlayingList || !isCurrentItem)) {
                           // This is playing, but it isn't the current item
                           activity.cacheService.setStatus(uri, CacheItem.LoadState.STOPPED);
                           updated = true;
                        }
                     }

                     // The current item's record then mirrors the service: STREAMING or PLAYING
                     // while playing, PAUSED when paused, and untouched when stopped.
                     if (isPlayingList && isCurrentItem) {
                        CacheItem.LoadState state;
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              state = CacheItem.LoadState.STREAMING;
                           }
                           else {
                              state = CacheItem.LoadState.PLAYING;
                           }
                        }
                        else {
                           if (!activity.audioService.isPaused()) {
                              // Currently stopped
                              continue;
                           }
                           state = CacheItem.LoadState.PAUSED;
                        }
                        activity.cacheService.setStatus(uri, state);
                        updated = true;
                     }
                  }
               }
            }
            else {
               // Without an audio service only the file checks run, with the same rules as above.
               int count = activity.playlist.size();
               updated = false;
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem item = activity.playlist.itemAt(i);
                  if (item != null) {
                     String uri = item.url;
                     if (activity.cacheService.hasItem(uri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);
                        if (cacheItem.cached) {
                           if (isOnline && activity.isCachedFileAvailable(cacheItem.path)) {
                              continue;
                           }
                           activity.cacheService.setDownloaded(uri, false);
                        }
                        else {
                           if (cacheItem.state != CacheItem.LoadState.DOWNLOADED) {
                              continue;
                           }
                           if (isOnline && activity.isCachedFileAvailable(cacheItem.path)) {
                              activity.cacheService.setDownloaded(uri, true);
                           }
                           else {
                              activity.cacheService.setStatus(uri, CacheItem.LoadState.NONE);
                           }
                        }
                        updated = true;
                     }
                  }
               }
            }
         }
         return updated;
      }

      @Override
      protected final void onPostExecute(Object result) {
         // Runs on the main thread; a cancelled task, no change or a missing list leaves the rows
         // as they are.
         Boolean updated = (Boolean) result;
         if (!isCancelled() && updated && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

}
