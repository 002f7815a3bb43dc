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
import android.graphics.Color;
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
import android.support.v4.view.MenuItemCompat;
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

public class Audio448831 extends AndromoActivity
		implements View.OnClickListener, AudioListAdapter.OnTrackClickListener,
		AudioListAdapter.OnTrackContextMenuListener {
	/**
	 * Set in onCreate. The service connection, the receivers and playTrack call getAdapter() on it
	 * directly, so they rely on onCreate having run first.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * serviceBound is true from onServiceConnected until onStop or a disconnect. bindPending stops
	 * onStart from issuing a second bindService while one is still in flight; onStop clears both
	 * together.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;

	/**
	 * The list this screen shows. It can be swapped for the service's own instance in
	 * onServiceConnected, or for the manager's loaded list, so comparisons with the service's list
	 * go through matches rather than identity.
	 */
	private Playlist playlist;

	private boolean retainingConfig;
	/**
	 * Stays -1 until onCreate resolves it with LayoutHelper.getThemeId. Share text uses it to name
	 * the app when a track gives no description.
	 */
	int appNameResId = -1;
	/**
	 * Index from the launching intent's AutoPlayTrack extra, or -1 for none. It is used once, by
	 * onServiceConnected or refreshList, whichever first finds both a playlist and a service, and
	 * is then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When set and no track index was given, index 0 is played; onCreate sets it false.
	 */
	private boolean autoPlayFirst;
	/**
	 * True when Playlist.isExpandable reports that the resource arrays need the manager to expand
	 * them. It decides whether the list goes through the manager's load and save, and whether
	 * onRestart reloads it. It is kept in the saved instance state.
	 */
	private boolean playlistExpandable;

	private AudioCacheControl pendingCache;

	/**
	 * The visibility the blinker applies to the current-time label on its next tick; it flips on
	 * every tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * The last text passed to setTrackTitle, kept even when the view is missing. Several paths
	 * compare it with the no_track string to tell whether a real title is showing. It is saved
	 * across recreation.
	 */
	private String statusText;
	/**
	 * Set when the refresh animation was asked for before refreshMenuItem existed.
	 * onCreateOptionsMenu starts the animation once the item is there.
	 */
	private boolean progressActive;
	/**
	 * Whether the options menu keeps its refresh item. It becomes true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Null while the menu is not built or when the refresh item was removed; the animation helpers
	 * check it.
	 */
	private MenuItem refreshMenuItem;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Created together with the activity, so runnables posted from the info lookup callbacks run
	 * on the activity's thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * These switches gate both the context menu entries and their handlers; each one starts out
	 * true.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInMenu = true;
	private int toolbarColor;

	/**
	 * The sound action (1 ringtone, 2 notification, 3 alarm) and the track index that are waiting
	 * for a permission answer, with -1 meaning nothing is pending. They must outlast the trip to
	 * the settings screen or the permission prompt, and they are cleared on denial, cancel or
	 * completion.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * Tints for the control icons. applyThemeColors recomputes both, and the inactive tint is a
	 * blend of the toolbar background and the active tint.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * State of the track info dialog (id 2): whether it is open, its scroll offset and the field
	 * texts it shows. All of it is saved and restored across recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched while the progress dialog (id 3) is up. onPrepareDialog
	 * reads it to start the lookup.
	 */
	AudioItem pendingInfoItem;
	/**
	 * The running lookup. It is cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * The URL of the last live-stream status download that failed with CONNECTION_FAILED or
	 * NOT_A_STATUS_PAGE. A new info request for that same URL skips the download. Declared
	 * volatile because the downloader's status callback also writes it.
	 */
	volatile String lastFailedHtml;

	private AudioService audioService;
	/**
	 * Reconciles this screen's list with the one the service already holds each time the bind
	 * completes.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Takes the service out of the binder. audioService is still checked for null below.
			audioService = (AudioService) ((ServiceBinder) service).service.get();
			serviceBound = true;
			updatePlaybackUi();
			// A service that is paused on this list starts the blinking time label as soon as the
			// connection comes back.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
				startBlinking();
			// If the service holds a non-empty list that matches this one, the screen adopts the
			// service's instance so both share index and modes. A service with no list, or an
			// empty one, is given this list. A service playing another screen's list is left
			// alone.
			if (playlist != null && audioService != null) {
				Playlist curr = audioService.getPlaylist();
				if (curr != null && curr.size() != 0) {
					if (playlist.matches(curr)) {
						playlist = curr;
						audioService.retryCount = 0;
						audioService.setResumePending(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(curr);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setResumePending(false);
				}
				// Pending autoplay runs here only when the playlist already exists; otherwise
				// refreshList handles it later.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			// The indicators read the saved preferences, so they show the stored modes even when
			// the service's list differs.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the flag is cleared here; audioService keeps its reference until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private AudioCacheService cacheService;
	private boolean cacheBound;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Selects audio_cache.dat and calls mergeAndDelete with this screen's own cache file
			// before the first sync. Then it starts a CacheSyncTask that checks the cache entries
			// against this playlist.
			cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio448831_cache.dat");
			// Kept in cacheTask so onStop can cancel it.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio448831.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingCache = null;
		}
	};

	// Toggles the current time display while playback is paused.
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// Does nothing until setCurrentTime has looked the label up.
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays, rescheduling itself on the seek bar, and
	 * stops rescheduling once isPlaying turns false. It does nothing while no service is set.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null)
				return;
			if (seekBar != null) {
				int position = audioService.getCurrentPosition();
				// A position of -1 means the service has none, and the label then shows 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	private static boolean isFirstLaunch = true;
	/**
	 * Shared by all instances and used only by isParentReachable.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	/**
	 * One Toast is reused, so each message replaces the previous text.
	 */
	private Toast toast = null;

	/**
	 * Looked up lazily and cached. onStop clears trackTitleView and seekBar so their next use
	 * looks them up again.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private TextView trackTitleView;

	private int displayRotation = -1;

	private CacheSyncTask cacheTask;

	/**
	 * Request code for the system write-settings screen. It is kept apart from codes 1 to 3, which
	 * the storage permission requests use for the sound types.
	 */
	private static final int INTENT_CODE_WRITE_SETTINGS = 50;

	/**
	 * Mirrors the service's broadcasts into the controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored while the service holds a different list, so another
			// screen's playback never changes these controls.
			if (!isPlayingThisPlaylist())
				return;
			if ("com.galbetra.FrasesDeLluvia.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.galbetra.FrasesDeLluvia.extra.STATE");
				intent.getIntExtra("com.galbetra.FrasesDeLluvia.extra.PLAYER_TYPE", 0);
				// valueOf throws when the STATE extra is missing or is not a PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Playing :
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused :
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				// On Stopped, the title is blanked only when it shows a real track. The no_track
				// text, or a null status, stays as it is.
				case Stopped :
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				// Preparing counts as playing for the buttons, and it shows the service's
				// now-playing text with the time reset to 0:00.
				case Preparing :
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
				default :
					break;
				}
				// Every state change redraws the rows, so the per-row state follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.galbetra.FrasesDeLluvia.broadcast.POSITION_CHANGED".equals(action)) {
				// SEEK_POSITION defaults to 0 when the extra is absent.
				if (seekBar != null) {
					int position = intent
										   .getIntExtra("com.galbetra.FrasesDeLluvia.extra.SEEK_POSITION",
																0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.galbetra.FrasesDeLluvia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent
											.getStringExtra("com.galbetra.FrasesDeLluvia.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows no_track. While the service is stopped, a
				// non-empty text is replaced by "" if a real title is already showing.
				if (nowPlaying == null || nowPlaying.length() == 0)
					nowPlaying = getString(R.string.no_track);
				else
				if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlaying = "";
				setTrackTitle(nowPlaying);
			} else
			if ("com.galbetra.FrasesDeLluvia.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.galbetra.FrasesDeLluvia.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
											  .getStringExtra("com.galbetra.FrasesDeLluvia.extra.ERROR_MESSAGE");
				// An ERROR broadcast without a message leaves the title unchanged.
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.galbetra.FrasesDeLluvia.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else
			if ("com.galbetra.FrasesDeLluvia.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the manager service's answers. A loaded or expanded list replaces this screen's
	 * list, NOT_LOADED starts an expansion from the resource arrays, and an expansion error stops
	 * the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean relink;
			String action = intent.getAction();
			if ("com.galbetra.FrasesDeLluvia.Audio448831.PlaylistManager.broadcast.PLAYLIST_LOADED"
						.equals(action)) {
				// Decided before the playlist field is replaced, because afterwards matches would
				// compare against the new list. The service is relinked only if it had no list or
				// was already on this screen's list.
				relink = audioService != null &&
								(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// The modes are read before the swap, because getRepeatMode and getShuffleMode can
				// fall back to the current playlist. They are then copied onto the new list so a
				// reload keeps the user's choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Audio448831_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist carries the service's current track over to the new list
					// before the rows are rebuilt.
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded list is written back through the manager straight away, now
					// carrying the current modes.
					savePlaylist();
					if (relink) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() ==
																								 AudioService.PlaybackState.Paused)
						startBlinking();
				}
			} else if (
			 "com.galbetra.FrasesDeLluvia.Audio448831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
						.equals(action)) {
				// No saved list could be loaded, so it is rebuilt from the resource arrays; the
				// answer comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if (
			 "com.galbetra.FrasesDeLluvia.Audio448831.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
						.equals(action)) {
				relink = audioService != null &&
								(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Audio448831_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Unlike the loaded case, nothing is saved here, because expandPlaylist
					// already asked the manager to save after expanding.
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (relink) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// The animation stops even when the manager returns no list.
				stopRefreshAnimation();
			} else if (
			 "com.galbetra.FrasesDeLluvia.Audio448831.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.galbetra.FrasesDeLluvia.Audio448831.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString =
													 intent.getStringExtra("com.galbetra.FrasesDeLluvia.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws on an unknown status name. Only ERROR_EXPANDING changes
					// anything on screen.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING :
						stopRefreshAnimation();
						break;
					default :
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Runs off the main thread and walks the playlist once. It corrects each cache entry's
	 * recorded state against the files on storage and the service's current track, then redraws
	 * the rows if any entry changed. It reads the activity's fields directly, so activity must be
	 * set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Assigned by the cache connection just before execute.
		 */
		Audio448831 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean sent = false;
			int count;
			AudioItem item;
			String uri;
			// With no playlist or no cache service nothing is checked, and the result is FALSE.
			if (activity.playlist != null && activity.cacheService != null) {
				// A cached file counts as present only when isOnline is true and the file exists.
				// Downloads of queued items start only when isWifi is true.
				boolean hasNetwork = NetworkStatus.isOnline();
				boolean canStartDownloads = NetworkStatus.isWifi();
				if (activity.audioService != null) {
					// The service's current item counts only when this screen's list is the
					// service's list. Otherwise an empty item is compared, so isSameItem matches
					// no track.
					boolean sameList = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem current = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						// onStop cancels the task, so every item first checks for cancellation and
						// the loop stops early.
						if (isCancelled())
							break;
						item = activity.playlist.itemAt(i);
						if (item != null) {
							uri = item.url;
							boolean isCurrent = item.isSameItem(current);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A cached entry whose file is not available is marked not
								// downloaded. A DOWNLOADED entry not yet marked cached is either
								// confirmed or reset to NONE, depending on the file.
								if (cacheItem.cached) {
									boolean onCard = hasNetwork && activity.isCachedFileAvailable(cacheItem.path);
									if (!onCard) {
										activity.cacheService.setDownloaded(uri, false);
										sent = true;
									}
								} else
								if (cacheItem.state == CacheItem.LoadState.DOWNLOADED) {
									if (hasNetwork && activity.isCachedFileAvailable(cacheItem.path))
										activity.cacheService.setDownloaded(uri, true);
									else
										activity.cacheService.setStatus(uri, CacheItem.LoadState.NONE);
									sent = true;
								}
								CacheItem.LoadState loadState = cacheItem.state;
								// Queued, cacheable, non-live items start downloading. PLAYING or
								// STREAMING marks on any track other than the service's current
								// one are reset to STOPPED.
								if (canStartDownloads && loadState == CacheItem.LoadState.QUEUED) {
									if (item.isCacheable() && !item.type.isLive())
										activity.cacheService
												.download(item.url);
								} else if (
								(loadState == CacheItem.LoadState.PLAYING || loadState == CacheItem.LoadState.STREAMING) &&
										(!sameList || !isCurrent)) {
									activity.cacheService.setStatus(uri, CacheItem.LoadState.STOPPED);
									sent = true;
								}
							}
							// The service's current track then gets STREAMING, PLAYING or PAUSED
							// to match the player. A stopped player leaves it unchanged.
							if (sameList && isCurrent)
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										activity.cacheService
												.setStatus(uri, CacheItem.LoadState.STREAMING);
									else
										activity.cacheService
												.setStatus(uri, CacheItem.LoadState.PLAYING);
									sent = true;
								} else
								if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.LoadState.PAUSED);
									sent = true;
								}
						}
					}
				} else {
					// Without a bound audio service, only the file checks run.
					sent = false;
					count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled())
							break;
						item = activity.playlist.itemAt(i);
						if (item != null) {
							uri = item.url;
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.cached) {
									boolean cached = hasNetwork && activity.isCachedFileAvailable(cacheItem.path);
									if (!cached) {
										activity.cacheService.setDownloaded(uri, false);
										sent = true;
									}
								} else
								if (cacheItem.state == CacheItem.LoadState.DOWNLOADED) {
									boolean cached = hasNetwork && activity.isCachedFileAvailable(cacheItem.path);
									if (cached)
										activity.cacheService.setDownloaded(uri, true);
									else
										activity.cacheService.setStatus(uri, CacheItem.LoadState.NONE);
									sent = true;
								}
							}
						}
					}
				}
			}
			return sent ? Boolean.TRUE : Boolean.FALSE;
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * sent is TRUE when any set call was made. A cancelled task never redraws.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean sent = (Boolean)result;
			if (!isCancelled() && sent.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Handles the transport and indicator buttons. Play, pause and stop do nothing until the
	 * service is bound.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;
		int viewId = view.getId();
		// Play hands this list to the service, which takes it over even if another list was
		// playing. Playback starts at the list's current index, or at 0 when there is no list.
		if (viewId == R.id.play) {
			if (audioService == null)
				return;
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			int index = (playlist != null) ? playlist.currentIndex() : 0;
			intent.putExtra("com.galbetra.FrasesDeLluvia.extra.TRACK_INDEX", index);
			intent.putExtra("com.galbetra.FrasesDeLluvia.extra.PLAYER_TYPE", 0);
			startService(intent);
			getEventPrefix();
			getActivityTitleForAnalytics();
		}
		else
		if (viewId == R.id.pause) {
			if (audioService == null)
				return;
			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(intent);
		} else if (viewId == R.id.stop) {
			if (audioService == null)
				return;
			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		} else if (viewId == R.id.prev) {
			// While this list is the one playing, previous and next go to the service. Otherwise
			// they only move the list's own current index and redraw the rows, without starting
			// playback.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		} else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
			// state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (viewId == R.id.indicator_repeat) {
			// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
			// each step.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF :
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
			case ONE_TRACK :
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
			case ALL_TRACKS :
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			default :
					break;
			}
		}

	}

	/**
	 * Rebuilds every control from the service. The seek bar is looked up again each time, and
	 * without it nothing is updated.
	 */
	private void updatePlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
			return;
		// With no service, or with another list playing, all controls go back to the idle state
		// and the rows are redrawn.
		if (audioService == null || !isPlayingThisPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
			return;
		}
		// From here the service is known to hold this list. The seek bar range, progress, times
		// and title come from the service, and the once-a-second updater is posted if it is
		// playing.
		seekBar.setEnabled(true);
		if (audioService.hasTrack()) {
			int duration = audioService.getDuration();
			// The seek bar's maximum is the service's duration, and its progress uses the same
			// position units. TimeFormatter formats both for the labels.
			seekBar.setMax(duration);
			// The title is overwritten only when no real title is showing, so an error message set
			// by a broadcast stays visible.
			if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track)))
				setTrackTitle(audioService.getNowPlayingText());
			int position = audioService.getCurrentPosition();
			// A position or duration of -1 shows 0:00.
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			duration = audioService.getDuration();
			if (duration != -1)
				setTotalTime(TimeFormatter.format(duration));
			else
				setTotalTime("0:00");
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		} else
			seekBar.setProgress(0);
		// Only user drags seek, and only while this list is the service's list. Otherwise the
		// label moves but the player does not.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingThisPlaylist())
							audioService.seekTo(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar bar) { }

				@Override
				public final void onStopTrackingTouch(SeekBar bar) { }

		});
		// The final button state comes from the service, with this list already known to be its
		// list.
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Exactly one of play and pause is visible when both exist. Pause shows only when playing is
	 * true and this list is the one in the service.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True when the service holds a list matching this one. It does not look at the player state.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null &&
				playlist != null &&
				playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Binds the audio service with a START intent and binds the cache service, then registers the
	 * receivers. Each receiver is created only when its field is null, and onStop nulls them, so
	 * each start registers once.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// bindPending keeps a second onStart from binding again before onServiceConnected arrives.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.galbetra.FrasesDeLluvia.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.galbetra.FrasesDeLluvia.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// Each receiver's filter lists the actions its onReceive tests, plus the default category.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galbetra.FrasesDeLluvia.broadcast.STATE_CHANGED");
			filter.addAction("com.galbetra.FrasesDeLluvia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galbetra.FrasesDeLluvia.broadcast.POSITION_CHANGED");
			filter.addAction("com.galbetra.FrasesDeLluvia.broadcast.TRACK_CHANGED");
			filter.addAction("com.galbetra.FrasesDeLluvia.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.galbetra.FrasesDeLluvia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galbetra.FrasesDeLluvia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.galbetra.FrasesDeLluvia.Audio448831.PlaylistManager.broadcast" +
							".PLAYLIST_LOADED");
			filter.addAction(
					"com.galbetra.FrasesDeLluvia.Audio448831.PlaylistManager.broadcast" +
							".PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.galbetra.FrasesDeLluvia.Audio448831.PlaylistManager.broadcast" +
							".PLAYLIST_SAVED");
			filter.addAction(
					"com.galbetra.FrasesDeLluvia.Audio448831.PlaylistManager.broadcast" +
							".PLAYLIST_EXPANDED");
			filter.addAction(
					"com.galbetra.FrasesDeLluvia.Audio448831.PlaylistManager.broadcast" +
							".ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		// Until the service connects, this shows the idle state; onServiceConnected calls it
		// again.
		updatePlaybackUi();
	}

	/**
	 * Undoes onStart. An expandable list is saved unless the manager is still saving or expanding
	 * it, and the sync task is cancelled before the cache service is unbound.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Audio448831_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Both binding flags are reset so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = bindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The cached views are dropped, and the refresh animation is collapsed along with the menu
		// item.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Negative indexes are ignored.
	 */
	@Override
	public final void onTrackClicked(int index)
	{
		if (index < 0)
			return;
		playTrack(index);
		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each menu item carries the track index as its item id and the action as its group id: 6
	 * info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes both.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		if (playlist == null || !playlist.isValidIndex(index))
			return;
		AudioItem item = playlist.itemAt(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		// The ringtone entry appears only on devices that report a phone type.
		if (ringtoneEnabled && hasPhone())
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		if (notificationEnabled)
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			menu.add(4, index, 0, R.string.audio_context_menu_share);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio448831_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Sets the list's current index first, then gets the item through the adapter. With no item or
	 * no service, only the index moves. Otherwise the service receives this list and a PLAY intent
	 * for the index.
	 */
	private void playTrack(int index)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		// An index outside the adapter yields a null item, so nothing is played.
		if (item == null || audioService == null)
			return;
		audioService.setPlaylist(playlist);
		audioService.retryCount = 0;
		audioService.setResumePending(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.galbetra.FrasesDeLluvia.extra.TRACK_INDEX", index);
		startService(intent);
		trackTitleView = null;
		// If the service is not bound yet, it is bound with the same intent, and
		// onServiceConnected refreshes the controls; otherwise they are refreshed at once.
		if (!serviceBound) {
			bindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else
			updatePlaybackUi();
	}

	/**
	 * The item id is the track index and the group id is the action. Groups 11 to 19 download,
	 * play, pause, stop, restart or delete the item at that index. Any handled group returns true,
	 * even when its checks stopped it from acting.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		// An id of -1 is not a track row, so the base class handles it.
		if (index == -1)
			return super.onContextItemSelected(item);
		boolean handled = false;
		Intent intent = null;
		switch (item.getGroupId()) {
		case 1 : 
			// The sound groups first check the system write-settings permission. Without it, the
			// request is remembered and the user is sent to the settings screen, and
			// onActivityResult finishes the job.
			if (ringtoneEnabled) {
				if (!canWriteSettings())
					requestWriteSettingsAndApply(1, index);
				else
					applySoundWithPermission(1, index);
			}
			break;
		case 2 : 
			if (notificationEnabled) {
				if (!canWriteSettings())
					requestWriteSettingsAndApply(2, index);
				else
					applySoundWithPermission(2, index);
			}
			break;
		case 3 : 
			if (alarmEnabled) {
				if (!canWriteSettings())
					requestWriteSettingsAndApply(3, index);
				else
					applySoundWithPermission(3, index);
			}
			break;
		case 4 : 
			if (shareEnabled) {
				if (playlist != null) {
					AudioItem audioItem = playlist.itemAt(index);
					if (audioItem != null) {
						// The share text is built from the item's title, artist, album and year,
						// with the URL added for streams.
						String desc = buildTrackDescription(audioItem);
						if (desc.length() == 0)
							desc = getString(R.string.listening_to,
									LayoutHelper.getThemeName(this, appNameResId));
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, desc);
					} else
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				if (intent != null)
					startActivity(intent);
			}
			break;
		case 6 : 
			if (playlist != null) {
				AudioItem audioItem = playlist.itemAt(index);
				if (audioItem != null) {
					// Stores the item and shows the progress dialog; onPrepareDialog for id 3
					// starts the lookup.
					pendingInfoItem = audioItem;
					showDialog(3);
				}
			}
			break;
		case 11: 
			if (playlist != null) {
				AudioItem audioItem = playlist.itemAt(index);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
					// Download then play. A PendingIntent for the audio service's PLAY action
					// carries the track index, the playlist id, the manager's action prefix, the
					// title and a second PendingIntent that runs the manager's load of the
					// playlist file. Each PendingIntent takes its own code from
					// RequestCodes.next().
					int playRequestCode = RequestCodes.next();
					Playlist owner = playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.galbetra.FrasesDeLluvia.audio.action.PLAY", null, this,
									AudioService.class);
					playIntent.putExtra("com.galbetra.FrasesDeLluvia.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.galbetra.FrasesDeLluvia.extra.PLAYER_TYPE", 0);
					if (owner != null)
						playIntent.putExtra("com.galbetra.FrasesDeLluvia.extra.PLAYLIST_ID",
								owner.id);
					playIntent.putExtra("com.galbetra.FrasesDeLluvia.extra.PLAYLIST_MANAGER_PREFIX",
										Audio448831_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
						playIntent.putExtra("com.galbetra.FrasesDeLluvia.extra.TITLE", title);
					Intent loadIntent = Audio448831_PlaylistManager.createLoadIntent(this,
							"Audio448831_playlist.json");
					playIntent.putExtra(
											"com.galbetra.FrasesDeLluvia.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent,
																		0);
					// Without the play PendingIntent nothing is downloaded.
					if (playPendingIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									   Toast.LENGTH_LONG).show();
						break;
					}
					// The bound cache service takes the PendingIntent directly. Otherwise a
					// DOWNLOAD intent with AUTOPLAY true and the PendingIntent starts the cache
					// service.
					if (cacheService != null) {
						cacheService.startDownload(audioItem.url, false, true, playPendingIntent);
					} else {
						intent = new Intent("com.galbetra.FrasesDeLluvia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.galbetra.FrasesDeLluvia.extra.FROM_URI", audioItem.url);
						intent.putExtra("com.galbetra.FrasesDeLluvia.extra.AUTOPLAY", true);
						intent.putExtra("com.galbetra.FrasesDeLluvia.extra.AUTOPLAY_INTENT",
										playPendingIntent);
						startService(intent);
					}
					getEventPrefix();
					getActivityTitleForAnalytics();
				}
			}
			break;
		// Download only, for cacheable non-live items, either through the bound service or with a
		// DOWNLOAD intent with AUTOPLAY false.
		case 12: 
			if (playlist != null) {
				AudioItem audioItem = playlist.itemAt(index);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
					if (cacheService != null) {
						cacheService.download(audioItem.url);
					} else {
						intent = new Intent("com.galbetra.FrasesDeLluvia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.galbetra.FrasesDeLluvia.extra.FROM_URI", audioItem.url);
						intent.putExtra("com.galbetra.FrasesDeLluvia.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		case 13: 
			// Cancelling a download needs the bound cache service; there is no intent fallback.
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.itemAt(index);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.url);
				}
			}
			break;
		// Groups 14 and 15 both play the track.
		case 14 : 
		case 15 : 
			playTrack(index);
			getEventPrefix();
			getActivityTitleForAnalytics();
			break;
		case 16 : 
			// Pause and stop act only when the index is the service's current track in this list.
			if (audioService != null && playlist != null &&
					playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
				audioService.retryCount = 0;
				audioService.setResumePending(false);
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case 17 : 
			if (audioService != null && playlist != null &&
					playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
				audioService.retryCount = 0;
				audioService.setResumePending(false);
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case 18 : 
			// Restart: for the playing track, seeks to 0 and zeroes the cache's saved progress.
			// For any other track, only the cached progress is zeroed, which needs the cache
			// service. The rows are redrawn only when something was reset.
			if (audioService != null && playlist != null) {
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
					audioService.retryCount = 0;
					audioService.setResumePending(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						String uri = playlist.uriAt(index);
						cacheService.setProgress(uri, 0);
					}
					handled = true;
				} else if (cacheService != null) {
					String uri = playlist.uriAt(index);
					cacheService.setProgress(uri, 0);
					handled = true;
				}
				if (handled) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		case 19 : 
			if (playlist != null) {
				AudioItem audioItem = playlist.itemAt(index);
				// Deleting a cached copy goes through the bound service, or else through a DELETE
				// intent.
				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteCached(audioItem.url);
					} else {
						intent = new Intent("com.galbetra.FrasesDeLluvia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.galbetra.FrasesDeLluvia.extra.FROM_URI", audioItem.url);
						startService(intent);
					}
				}
			}
			break;
		default :
			return super.onContextItemSelected(item);
		}
		// Every listed group reports the event as consumed.
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Inflates the controls, wires the buttons, restores the saved state and picks how the list is
	 * obtained.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		boolean restoringTrackInfo = false;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio448831_activity_title);
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated root keep the id from its own layout; onToolbarSwatchReady
			// looks up music_controls afterwards.
			controls.setInflatedId(View.NO_ID);
			if (controls.inflate() == null)
				controls.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button;
		button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Resolved once per instance.
		if (appNameResId == -1)
			appNameResId = LayoutHelper.getThemeId(this);
		// An open info dialog, or an unfinished lookup, marks this recreation as restoring track
		// info.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			// The key is LastBad7Html, matching onSaveInstanceState.
			lastFailedHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// A restored status text is shown at once, before any service connects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// The AutoPlayTrack extra is read on every create, including recreation.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		// If the manager is idle, an expandable list is loaded from its JSON file, and any other
		// list is built from the resource arrays now. If the manager is busy, its answer arrives
		// later as a broadcast.
		if (!Audio448831_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
											R.array.Audio448831_track_types,
											R.array.Audio448831_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age sent to the manager is one day on a normal create and 0 when the
				// info dialog is being restored.
				long limit = 0;
				if (!showingTrackInfo)
					if (!restoringTrackInfo)
						limit = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(limit);
			} else {
				// A non-expandable list is built directly from the four resource arrays and the
				// playlist_2 path.
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				expander.path = "Audio448831/playlist_2";
				Playlist.PlaylistExpander tracks = expander.withResources(this,
						R.array.Audio448831_track_files,
						R.array.Audio448831_track_titles,
						R.array.Audio448831_track_descriptions,
						R.array.Audio448831_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode =
						getShuffleMode();
				tracks.repeatMode =
						getRepeatMode();
				// The list id is the class name, the same id that expandPlaylist gives its list.
				tracks.id = getClass().getName();
				playlist = tracks.build();
				refreshList();
			}
		} else {
			// On a fresh create while the manager is busy, the expandable flag is worked out
			// again; after a recreation the saved flag stands. A running expansion shows the
			// refresh animation.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
												R.array.Audio448831_track_types,
												R.array.Audio448831_track_files);
			if (Audio448831_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdBannerLoader.load(this, contentAdLayout);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		// White means no swatch color yet, so applyThemeColors derives the tints from the toolbar
		// theme.
		applyThemeColors(Color.WHITE);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventPrefix()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdBannerLoader.load(this, contentAdLayout);
	}

	/**
	 * Cancels any info lookup and drops the service reference, which earlier callbacks kept after
	 * onStop unbound it.
	 */
	@Override
	public void onDestroy()
	{
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * A white primary color is treated as no color and leaves the control bar background as it
	 * was.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor)
	{
		if (primaryColor != Color.WHITE) {
			toolbarColor = primaryColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(textColor);
	}

	/**
	 * White text means a contrasting color is taken from the toolbar theme's background. White
	 * with no theme attribute keeps the previous active tint, and any other color is used as
	 * given.
	 */
	private void applyThemeColors(int textColor)
	{
		if (textColor == Color.WHITE) {
			int theme = ThemeUtils.getAttrResourceId(
											 this, R.attr.toolbar_theme);
			if (theme != 0) {
				textColor = ThemeUtils.getContrastingColor(
												  ThemeUtils.getBackgroundColor(this,
																					   theme));
				activeColor = textColor;
			}
		} else
			activeColor = textColor;
		// With no theme attribute, the inactive tint equals the active one. Shuffle and repeat get
		// the inactive tint here, and their indicators re-tint them by mode afterwards.
		inactiveColor = activeColor;
		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			int backgroundColor = ThemeUtils.getBackgroundColor(this, theme);
			inactiveColor = ThemeUtils.blendColors(backgroundColor, activeColor);
		}
		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null)
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		button = (ImageView) findViewById(R.id.pause);
		if (button != null)
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(activeColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(activeColor);
		button = (ImageView) findViewById(R.id.prev);
		if (button != null)
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		button = (ImageView) findViewById(R.id.next);
		if (button != null)
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(activeColor);
	}

	/**
	 * The share item is pinned as an action with its icon when shareInMenu is set, and removed
	 * otherwise.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareInMenu) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);
		// The refresh item stays only for expandable lists, and an animation requested earlier
		// starts now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive)
				startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				item = sub.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id
											.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
					item.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
				case ALL_TRACKS :
						id = R.id.repeat_mode_all;
						break;
				case ONE_TRACK :
						id = R.id.repeat_mode_single;
						break;
				default :
						break;
				}
				item = sub.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Options that are not handled here fall through to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId()) {
		// The goto_current_track item only shows a toast.
		case R.id.goto_current_track:
			Toast.makeText(this, getString(R.string.no_current_track),
						   Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// The list position is saved first, so the rebuilt list scrolls back to it.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventPrefix();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		// The share text uses the service's track when it has one, then the list's current item,
		// then the app name. Stream URLs are appended.
		case R.id.share: {
			String desc = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					desc = getString(R.string.listening_to, title);
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isStream()) {
					if (desc.length() > 0)
						desc = desc + " ";
					desc = desc + currentItem.url;
				}
			} else if (playlist != null) {
				int index = playlist.currentIndex();
				if (index != -1) {
					desc = buildTrackDescription(playlist.currentItem());
				}
			}
			if (desc.length() == 0) {
				desc = getString(R.string.listening_to,
								 LayoutHelper.getThemeName(this, appNameResId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, desc);
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService
								.getClass());
				startService(intent);
			}
			handled = true;
			break;
		// Shuffle items leave handled false, so the base class also sees them.
		case R.id.shuffle_mode_off:
		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode mode = item.getItemId() == R.id.shuffle_mode_on
										  ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(mode, null);
			break;
		}
		case R.id.repeat_mode_all:
		case R.id.repeat_mode_off:
		case R.id.repeat_mode_single: {
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			if (item.getItemId() == R.id.repeat_mode_single)
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
			else if (item.getItemId() == R.id.repeat_mode_all)
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
			// Repeat items are applied only when a playlist exists.
			if (playlist != null) {
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		}
		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The lookup goes through the shared navigation helper with "material".
	 */
	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Stores everything onCreate reads back, under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		outState.putString("LastBad7Html", lastFailedHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the open dialog's scroll view so onPrepareDialog can
		// restore it.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * On return from the background, an expandable list checks the manager's status. EXPANDED
	 * expands again, and SAVED loads with a one-day maximum age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable) {
			AdBannerLoader.refresh();
			PlaylistStatus status = Audio448831_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	/**
	 * The first fully visible row is stored on every pause.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dialog 2 shows track info from a layout kept in trackInfoView, so onPrepareDialog can fill
	 * it.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		View view;
		switch (id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			view = inflater.inflate(R.layout.audio_track_info, null);
			// Closing dialog 2 with OK or by cancel clears showingTrackInfo, so it is not reopened
			// after recreation.
			trackInfoView = view;
			dialog = new AlertDialog.Builder(this)
						   .setTitle(R.string.track_info_dialog_title)
						   .setView(view)
						   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
					}).create();
			break;
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running lookup and removes the dialog so
			// it is built again next time. Nothing happens if no task is set.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(3);
						}
					}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * For dialog 2, fills the fields from the stored texts. For dialog 3, starts the lookup for
	 * pendingInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		TextView textView;
		View headingView;
		View underlineView;
		String titleText;
		// Each optional section (artist, album, year, stream status, description) shows its
		// heading, line and text only when its text is non-empty.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					titleText = trackInfoTitle;
					if (trackInfoTitle == null || trackInfoTitle.length() == 0)
						titleText = getString(R.string.track_has_no_title);
					textView.setText(titleText);
				}
				headingView = trackInfoView.findViewById(R.id.artist_heading);
				underlineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (underlineView != null)
						underlineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (underlineView != null)
						underlineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				underlineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (underlineView != null)
						underlineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (underlineView != null)
						underlineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				headingView =
									   trackInfoView.findViewById(R.id.year_heading);
				underlineView =
										   trackInfoView.findViewById(R.id.year_line);
				textView =
										 (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (underlineView != null)
						underlineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (underlineView != null)
						underlineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				underlineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (underlineView != null)
						underlineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (underlineView != null)
						underlineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				underlineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (underlineView != null)
						underlineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text has been laid
							// out.
							scrollView.post(new Runnable() {
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
							});
						}
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (underlineView != null)
						underlineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// The item is captured here because the callbacks run later, after the field may have
			// changed.
			final AudioItem item = pendingInfoItem;
			if (item != null) {
				// A live item fetches a stream status page with Downloader. Other items read the
				// file's tags through an asset or URL task.
				if (item.type.isLive()) {
					// The same URL as the last failed status download skips the network and shows
					// the title only.
					if (isDifferentFromLastHtml(item.url)) {
						pendingInfoItem = item;
						Downloader downloader = new Downloader(new Downloader.DownloadListener() {
							@Override
							public void onDownloadComplete(DownloadResult result)
							{
								showTrackInfo(item, result);
							}

							@Override
							public void onDownloadStatus(String message, int code)
							{
								// Only codes -3 and -1 store the message, the URL that failed.
								if (code == Downloader.CONNECTION_FAILED || code == Downloader.NOT_A_STATUS_PAGE)
									lastFailedHtml = message;
							}
						});
						infoTask = downloader;
						downloader.execute(item.url);
					} else {
						showTrackInfo(item, DownloadResult.none());
					}
					return;
				}
				pendingInfoItem = item;
				// The callback clears the task state at once and posts the dialog change to the
				// handler.
				TrackInfoCallback infoListener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(final TrackInfo info)
					{
						infoTask = null;
						pendingInfoItem = null;
						if (handler != null)
							handler.post(new Runnable() {
								@Override
								public final void run()
								{
									removeDialog(3);
									// An empty title from the lookup falls back to the item's own
									// title. A null info (the track could not be read) has no fields.
									trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
									trackInfoAlbum = info != null ? info.album : null;
									trackInfoArtist = info != null ? info.artist : null;
									trackInfoYear = info != null ? info.year : null;
									// An empty stream field hides that section of the dialog.
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
					}
				};
				// Asset tracks are opened from the app's assets.
				if (item.isAsset()) {
					AssetTrackInfoTask task = new AssetTrackInfoTask(infoListener);
					infoTask = task;
					try {
						String trackUri = item.url;
						String folder = playlist != null ? playlist.folder : null;
						// Asset paths are prefixed with the playlist folder when it is not empty.
						// For example, folder "audio" and uri "a.mp3" open "audio/a.mp3". No playlist
						// yet (still loading after a recreation) opens uri as it is.
						String assetFile = folder != null && !"".equals(folder) ? (folder + "/" + trackUri) : trackUri;
						AssetFileDescriptor descriptor =
													 getAssets().openFd(assetFile);
						task.execute(descriptor);
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						pendingInfoItem = null;
						if (handler != null)
							handler.post(new Runnable() {
								@Override
								public final void run()
								{
									removeDialog(3);
								}
							});
					}
					return;
				}
				// Any other item is read from its URL.
				UrlTrackInfoTask fileTask = new UrlTrackInfoTask(infoListener);
				infoTask = fileTask;
				fileTask.execute(item.url);
			} else if (handler != null)
				handler.post(new Runnable() {
					@Override
					public final void run()
					{
						removeDialog(3);
					}
				});
		}
	}

	/**
	 * Builds the share text as the title, followed by the non-empty ones of artist, album and year
	 * in parentheses. For example, title "Song", artist "Band" and album "Record" give "Song
	 * (Band, Record)". The result is always wrapped in the listening_to string.
	 */
	private String buildTrackDescription(AudioItem audioItem)
	{
		String description = "";
		if (audioItem != null) {
			String caption = audioItem.title;
			String file = audioItem.url;
			if (caption != null && caption.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// When none of the three extras are set, the title alone is used.
				if (haveArtist || haveAlbum || haveYear) {
					description = caption + " (";
					if (haveArtist) {
						description += artist;
						if (haveAlbum)
							description += ", " + album;
						if (haveYear)
							description += ", " + year;
					} else
					if (haveAlbum) {
						description += album;
						if (haveYear)
							description += ", " + year;
					} else if (haveYear)
						description += year;
					description += ")";
				} else
					description = caption;
				// Streams add a space and their URL. An item with no title uses its URL, and with
				// neither the description is empty.
				if (audioItem.isStream()) {
					if (description.length() > 0)
						description += " ";
					description += audioItem.url;
				}
			} else if (file != null && file.length() > 0)
				description = audioItem.url;
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Pushes the mode to the service and to this list, updates the indicator and stores it under
	 * REPEAT_MODE with a synchronous commit. The toast is optional.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * The same listener serves OK and Cancel; it tells them apart by its which argument.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener yesNoListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(msg)
			.setPositiveButton(android.R.string.ok, yesNoListener)
			.setNegativeButton(android.R.string.cancel, yesNoListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * statusText is updated even when the title view cannot be found.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent(
				"com.galbetra.FrasesDeLluvia.Audio448831.PlaylistManager.action.LOAD",
				null, this, Audio448831_PlaylistManager.class);
		intent.putExtra(
				"com.galbetra.FrasesDeLluvia.PlaylistManager.extra.FILENAME",
				"Audio448831_playlist.json");
		intent.putExtra(
				"com.galbetra.FrasesDeLluvia.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * The intent carries only the file name, so the list itself is handed to the manager through
	 * setCurrentPlaylist before the service starts.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
				"com.galbetra.FrasesDeLluvia.Audio448831.PlaylistManager.action.SAVE",
				null, this, Audio448831_PlaylistManager.class);
		intent.putExtra(
						"com.galbetra.FrasesDeLluvia.PlaylistManager.extra.FILENAME",
						"Audio448831_playlist.json");
		Audio448831_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands the reloaded playlist to the service, keeping its current track where possible.
	private void syncServicePlaylist(Playlist newList)
	{
		if (audioService == null || newList == null)
			return;
		Playlist curr = audioService.getPlaylist();
		if (curr != null) {
			Playlist.prepare();
			// prepare is called before isSame. If the contents differ and the
			// service plays some other screen's list, the service is left untouched.
			if (!curr.isSame(playlist)) {
				if (!curr.matches(newList))
					return;
				// If the service's index does not point at its current item, that item is looked
				// up in the new list, first as an item and then by URL. When both fail, the index
				// stays -1 and the new list's index is left unchanged.
				int index = curr.currentIndex();
				if (index == -1 || !AudioItem.areSame(curr.itemAt(index), audioService.getCurrentItem())) {
					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						index = newList.indexOf(item);
						if (index == -1)
							index = newList.indexOf(item.url);
					} else
						index = -1;
				}
				if (newList.isValidIndex(index))
					newList.setCurrentIndex(index);
			}
			// The new list records the service's player state.
			newList.playerState = audioService.getState();
		}
		audioService.setPlaylist(newList);
		audioService.retryCount = 0;
	}

	/**
	 * Resolves the stored name through the cache service's path and checks that the file exists.
	 * It is false without a cache service or with an empty name.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0 &&
				new File(cacheService.getPath(fileName)).exists();
	}

	/**
	 * The blinker only starts, so the label's current visibility is kept until the next tick.
	 */
	private void startBlinking()
	{
		if (blinker != null)
			blinker.start();
	}

	/**
	 * Needs the label to exist; the label is left visible after stopping.
	 */
	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Empty or null messages are dropped.
	 */
	private void showToast(String message)
	{
		if (message == null || message.length() <= 0)
			return;
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Looks up the label on first use and caches it for the blinker too.
	 */
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * Creates the adapter the first time and reuses it afterwards, then scrolls to the saved
	 * position.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new AudioListAdapter(this, this,
										   this, playlist,
											R.layout.audio_list_row_audio448831));
		else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListPosition();
		if (playlist == null || audioService == null)
			return;
		// An autoplay request plays only when the service is stopped, or paused on another list,
		// so a running track is not interrupted. The index is used up either way.
		if (autoPlayTrack >= 0) {
			boolean sameList = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !sameList))
				playTrack(autoPlayTrack);
			autoPlayTrack = -1;
		} else {
			if (!autoPlayFirst)
				return;
			boolean sameList = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !sameList))
				playTrack(0);
		}
		autoPlayFirst = false;
	}

	/**
	 * Hands the manager a list built from the path, modes and id only. It then asks the manager to
	 * expand the four resource arrays into it and save the result to the JSON file; the answer
	 * arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
				"com.galbetra.FrasesDeLluvia.Audio448831.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio448831_PlaylistManager.class);
		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);
		expander.path = "Audio448831/playlist_2";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode =
				getShuffleMode();
		expander.repeatMode =
				getRepeatMode();
		expander.id = getClass().getName();
		Audio448831_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra(
				"com.galbetra.FrasesDeLluvia.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio448831_track_files);
		intent.putExtra(
				"com.galbetra.FrasesDeLluvia.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio448831_track_titles);
		intent.putExtra(
				"com.galbetra.FrasesDeLluvia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio448831_track_descriptions);
		intent.putExtra(
				"com.galbetra.FrasesDeLluvia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio448831_track_types);
		intent.putExtra(
				"com.galbetra.FrasesDeLluvia.PlaylistManager.extra.FILENAME",
				"Audio448831_playlist.json");
		// SAVE_AFTER_EXPANDING is why the PLAYLIST_EXPANDED handler does not save again.
		intent.putExtra(
				"com.galbetra.FrasesDeLluvia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Defaults to SEQUENTIAL, and valueOf throws on an unknown stored name. It returns null only
	 * without a preferences object.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			return Playlist.ShuffleMode.valueOf(
							  prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		return null;
	}

	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		return null;
	}

	/**
	 * Preferences decide. The playlist, then the service, then OFF are used only when no
	 * preferences object is available.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		mode = loadSavedRepeatMode();
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		mode = loadSavedShuffleMode();
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * This screen's list is shuffled first, so the service's list can copy that order with
	 * adoptShuffleOrder. The service's list shuffles itself only when that returns false or there
	 * is no local list. SEQUENTIAL changes only the mode, not the order.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean reshuffle = true;
				if (playlist != null)
					reshuffle = !serviceList.adoptShuffleOrder(playlist);
				if (reshuffle)
					serviceList.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * OFF shows the plain icon with the inactive tint, ONE_TRACK the repeat-one icon with the
	 * active tint, and ALL_TRACKS the plain icon with the active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button == null)
			return;
		switch (repeatMode) {
		case OFF :
				button.setImageDrawable(getResources()
											.getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
		case ONE_TRACK :
				button.setImageDrawable(getResources()
											.getDrawable(R.drawable.ic_repeat_one_black_24dp));
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
		case ALL_TRACKS :
				button.setImageDrawable(getResources()
											.getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(ThemeUtils.getAttrColor(this,
									 R.attr.colorPrimary));
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
		default :
				button.setImageDrawable(getResources()
											.getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * SHUFFLE changes only the tint and keeps whatever drawable is showing.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button == null)
			return;
		switch (shuffleMode) {
		case SEQUENTIAL :
				button.setImageDrawable(getResources()
											.getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
		case SHUFFLE :
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
		default :
				button.setImageDrawable(getResources()
											.getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * Reads the activity-private preferences, not getPrefs, and starts at row 0 when nothing was
	 * saved.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row along with the list's player state and current index.
	 */
	private void saveListPosition()
	{
		int index = -1;
		if (layoutManager == null)
			return;
		index = layoutManager.findFirstCompletelyVisibleItemPosition();
		// No fully visible row gives -1, which is stored as 0.
		if (index == -1)
			index = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.currentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * One preferences file holds the shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.galbetra.FrasesDeLluvia.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * A missing TelephonyManager is treated as having a phone.
	 */
	private boolean hasPhone()
	{
		boolean result = true;
		TelephonyManager phone = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (phone != null)
			result = phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return result;
	}

	/**
	 * Below API 23 the write-settings check always passes.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Remembers the action and track, then asks for confirmation before opening the system
	 * write-settings screen for this package.
	 */
	private void requestWriteSettingsAndApply(int requestCode, int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		// OK leaves the pending request set so onActivityResult can finish it; any other button
		// clears it.
		DialogInterface.OnClickListener yesNoListener = new
											DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							Uri uri = Uri.parse("package:com.galbetra.FrasesDeLluvia");
							intent.setData(uri);
							startActivityForResult(intent, INTENT_CODE_WRITE_SETTINGS);
							return;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							return;
					}
				}
			};
		DialogInterface.OnCancelListener cancelListener = new
													   DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			};
		showConfirmDialog(getString(R.string.write_settings_permission_request), yesNoListener,
						  cancelListener);
	}

	/**
	 * The result code is ignored and canWrite is checked again. On success the remembered action
	 * continues, and otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == INTENT_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 &&
						pendingItemIndex != -1)
					applySoundWithPermission(pendingRequestCode, pendingItemIndex);
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * True only when the external storage state is MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Asks for storage permission using the sound type as the request code, so
	 * onRequestPermissionsResult can map 1 to 3 back to a sound type. With the permission already
	 * granted, it starts the service and clears the pending request.
	 */
	private void applySoundWithPermission(int requestCode, int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		// When the system asks for a rationale, a confirmation dialog comes before the permission
		// prompt.
		if (ContextCompat.checkSelfPermission(
										this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
														   this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								switch(which) {
								case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
																	 Audio448831.this,
																	 new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
				return;
			} else
				ActivityCompat.requestPermissions(
												 this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}
		// Only codes 1 to 3 start anything.
		switch (requestCode) {
		case 1:
				startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
		case 2:
				startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
		case 3:
				startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
		default:
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Uses the remembered track index, and clears the pending request whatever the answer was.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
		case 1:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
		case 2:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
		case 3:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
		default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Checks, in order: mounted storage, a playlist, a valid item, a non-live item and, for
	 * ringtones, a phone. Only then does SetRingtoneService get the item, the playlist folder and
	 * the type.
	 */
	private void startSetRingtone(int index, int type)
	{
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
						   getString(R.string.unable_to_set_no_external_storage,
									 getSoundTypeName(type)),
						   Toast.LENGTH_LONG).show();
		} else if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			// An invalid index gives a null item and the could-not-get-item toast.
			AudioItem item = playlist.isValidIndex(index) ? playlist.itemAt(index) : null;
			if (item != null) {
				if (item.type.isLive())
					Toast.makeText(this,
								   getString(R.string.unable_to_set_live_stream,
											 getSoundTypeName(type)),
								   Toast.LENGTH_LONG).show();
				else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE)
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								   Toast.LENGTH_LONG).show();
				else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra(
								"com.galbetra.FrasesDeLluvia.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra(
								"com.galbetra.FrasesDeLluvia.SetRingtoneService.AUDIO_FOLDER", playlist
										.folder);
					intent.putExtra(
								"com.galbetra.FrasesDeLluvia.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			} else
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
							   Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Any type other than the three RingtoneManager types throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	// Before the options menu exists, the animation is remembered and started once it does.
	private void startRefreshAnimation()
	{
		progressActive = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressActive = false;
		}
	}

	/**
	 * Also clears a pending request, so a later menu build does not start the animation.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		progressActive = false;
	}

	/**
	 * Clears the lookup state, then on the handler closes the progress dialog and opens the info
	 * dialog for a live item.
	 */
	private void showTrackInfo(final AudioItem item, final DownloadResult result)
	{
		infoTask = null;
		pendingInfoItem = null;
		if (handler != null)
			handler.post(new Runnable() {
				@Override
				public final void run()
				{
					String title, info;
					removeDialog(3);
					// With no download result, only the item's title is shown and the stream
					// section stays hidden.
					if (result == null || (result == DownloadResult.none())) {
						title = item.title;
						info = "";
					} else {
						// The stream title follows the item title after a blank line. The status
						// lines cover online state, current and total listeners, peak, maximum and
						// bitrate. Artist, album and year are set to "" so those sections hide.
						String newline = System.getProperty("line.separator");
						title = result.getStreamTitle();
						if (title.length() > 0)
							title = item.title + newline + newline + title;
						else
							title = item.title;
						info = getString((result.online != 0) ? R.string.metadata_status_online :
								R.string.metadata_status_offline);
						info += newline;
						info += getString(R.string.metadata_current_listeners,
								result.currentListeners, result.totalListeners);
						info += newline;
						info += getString(R.string.metadata_peak_listeners,
								result.peakListeners);
						info += newline;
						info += getString(R.string.metadata_max_listeners,
								result.maxListeners);
						info += newline;
						info += getString(R.string.metadata_bitrate,
								result.bitrate);
					}
					trackInfoTitle = title;
					trackInfoShoutcast = info;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastHtml(item.url);
				}
		});
	}

	/**
	 * False for a null URL, or for the URL stored as the last failure.
	 */
	private boolean isDifferentFromLastHtml(String url)
	{
		return url != null && !url.equals(lastFailedHtml);
	}

}
