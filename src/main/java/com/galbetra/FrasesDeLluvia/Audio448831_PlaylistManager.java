/*
 * A background IntentService that loads, expands and saves a Playlist off the main thread, one
 * queued intent at a time, and reports each outcome through local broadcasts. onHandleIntent
 * dispatches on the action. Load reads a file through a Playlist.Loader and can reject it as too
 * old; expand builds a larger playlist from four string-array resources with a
 * Playlist.PlaylistExpander; save writes a playlist through a loader. Each step records a
 * PlaylistStatus in a field and in private shared preferences, so other components can poll it
 * through the static readStatus helpers. The static currentPlaylist links the actions: load sets
 * it, expand reads and replaces it, and save writes it.
 */
package com.galbetra.FrasesDeLluvia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService hands each started intent to onHandleIntent on a single worker thread, so load,
 * expand and save requests run strictly in the order they were started.
 */
public class Audio448831_PlaylistManager extends IntentService
{
	// action strings
	private static final String ACTION_LOAD = "com.galbetra.FrasesDeLluvia.Audio448831.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.galbetra.FrasesDeLluvia.Audio448831.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.galbetra.FrasesDeLluvia.Audio448831.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.galbetra.FrasesDeLluvia.Audio448831.PlaylistManager.action.CANCEL";
	
	// extras
	private static final String EXTRA_FILENAME = "com.galbetra.FrasesDeLluvia.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.galbetra.FrasesDeLluvia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RESID = "com.galbetra.FrasesDeLluvia.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESID = "com.galbetra.FrasesDeLluvia.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESID = "com.galbetra.FrasesDeLluvia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESID = "com.galbetra.FrasesDeLluvia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galbetra.FrasesDeLluvia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.galbetra.FrasesDeLluvia.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.galbetra.FrasesDeLluvia.PlaylistManager.extra.PLAYLIST_ID";	
	
	// Broadcast intent strings that are actions
	private static final String BROADCAST_PLAYLIST_LOADED = "com.galbetra.FrasesDeLluvia.Audio448831.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galbetra.FrasesDeLluvia.Audio448831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.galbetra.FrasesDeLluvia.Audio448831.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.galbetra.FrasesDeLluvia.Audio448831.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.galbetra.FrasesDeLluvia.Audio448831.PlaylistManager.broadcast.ERROR";
	
	// name of the shared preferences holding the status
	private static final String PREFS_NAME = "com.galbetra.FrasesDeLluvia.Audio448831.PlaylistManager";
	
	// the current playlist that all clients want 
	private static Playlist currentPlaylist;
	
	// Lets hold on to the playlist loader so we can abort a load that's in progress
	private volatile Playlist.Loader playlistLoader;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel this object
	 * while onHandleIntent may be using it on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Passes a max age of 0, and loadPlaylist only checks age when it is above 0, so playlists
	 * loaded through this intent are never rejected as stale.
	 */
	static Intent createLoadIntent(Context context, String inRelativePath)
	{
		Intent intent = new Intent(Audio448831_PlaylistManager.ACTION_LOAD, null, context, Audio448831_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, inRelativePath);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Returns null whenever no usable playlist results: missing file (NOT_FOUND), read error
	 * (ERROR_LOADING), too old (STALE), or a loader that ends cancelled or failed, where the
	 * status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String inRelativePath, long max_age_millisecs)
	{
		Playlist result = null;
	
	    playlistLoader = new Playlist.Loader();
	    if (playlistLoader == null)
	    	return result;
	    
	    try
		{
	    	// Read before the load, so the time spent reading the file does not count toward the
	    	// playlist's age.
	    	long now = System.currentTimeMillis();
		    
			// Just loads the file but does not parse it
			playlistLoader.load(this, inRelativePath);

			// Only go on if the loader was neither cancelled nor failed
			if (playlistLoader.isCancelled() || playlistLoader.isFailed())
				return result;
			
			// Example: with a max age of 86,400,000 (one day) and a file saved 90,000,000 ms
			// before the load began, age exceeds the limit and the result is STALE. A negative
			// age, meaning a saved time later than now, is treated as stale too.
			long age = now - playlistLoader.savedMillisecs;

			// If it is too old, report it as stale
			if ((max_age_millisecs > 0) && ((age < 0) || (age > max_age_millisecs)))
			{
				setStatus(PlaylistStatus.STALE);
    			return result;
			}
			
			result = playlistLoader.getPlaylist(this);
			
			setStatus(PlaylistStatus.FRESH);

			// AudioService is told about the playlist only on a fresh load; stale or failed loads
			// skip this call.
			AudioService.notifyPlaylistLoaded(result);
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);					
		}
		catch (IOException e)
		{
			e.printStackTrace();			
			setStatus(PlaylistStatus.ERROR_LOADING);					
		}
	
		return result;
	}

	/**
	 * get the status of the playlist manager, note, this could be a stale value!
	 * @return the PlaylistStatus
	 */
	static PlaylistStatus readStatus(ContextWrapper inContext)
	{
		// Stays UNKNOWN when no status was ever saved under the "STATUS" key.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = inContext.getSharedPreferences(
			      PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null)
		{
			if (sharedPref.contains("STATUS"))
			{
				// saveStatus stores the enum's name(), so valueOf turns it back into the same
				// constant.
				result = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * Update the currentPlaylist Obj. so clients can know the playlist
	 * without parsing it themselves.
	 */
	static void setCurrentPlaylist(Playlist inPlaylist)
	{
		currentPlaylist = inPlaylist;
	}

	/**
	 * Reads the persisted status rather than the instance field, so any component can call this
	 * without a reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper inContext)
	{
		boolean result = false;
		
		PlaylistStatus status = readStatus(inContext);
		if (status == PlaylistStatus.EXPANDING)
			result = true;
		
		return result;
	}

	// will only say true if the playlist actually loading or expanding
	static boolean isLoadingOrExpanding(ContextWrapper inContext)
	{
		boolean result = false;
		
		PlaylistStatus status = readStatus(inContext);
		
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING))
			result = true;
		
		return result;
	}
	
	/**
	 * True during expansion as well because an expand intent may go on to save its result.
	 */
	static boolean isSavingOrExpanding(ContextWrapper inContext)
	{
		boolean result = false;
		PlaylistStatus status = readStatus(inContext);
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING))
			result = true;
		
		return result;
	}

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent in onStartCommand; nothing in this class clears it, so every
	 * later load or expand handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	public Audio448831_PlaylistManager()
	{
		super("Audio448831_PlaylistManager");
	}
	
	/**
	 * This prefix matches the action and broadcast strings, but not the extra keys, which use a
	 * different prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.galbetra.FrasesDeLluvia.Audio448831.PlaylistManager.";
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Obtained here because onCreate runs before any intent is handled, so every broadcast
		// below has a manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader is cancelled only when no save is underway, so destroying the service does not
		// interrupt a save that is writing a file.
		if ((status != PlaylistStatus.SAVING) && 
			(playlistLoader != null) && 
			(playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			playlistLoader.state = Playlist.Loader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
			
		super.onDestroy();
	}

	/**
	 * called when another client does startService()
	 * @param inIntent the intent sent by startService()
	 */
	@Override
	protected void onHandleIntent(Intent inIntent)
	{
		// Runs on the worker thread; the null check covers a service restarted by the system
		// without an intent.
		if (inIntent != null)
		{
			String action = inIntent.getAction();
			
			if (ACTION_LOAD.equals(action)) 
			{
				// tell the world the playlist is loading
				setStatus(PlaylistStatus.LOADING);
				
				String filename = inIntent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the limit defaults to 24 * 60 * 60 * 1000 = 86,400,000
				// ms.
				long max_age_millisecs = inIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);   // 1 day default, in milliseconds
				if ((filename != null) && (!"".equals(filename)))
				{
					Playlist playlist = loadPlaylist(filename, max_age_millisecs);
				
					// we check to see if we were interrupted
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) 
						|| (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);					
						return;
					}
					
					if (playlist != null)
					{
						if (playlist != null)
						{
			    	    	Intent intent = new Intent();
			    	    	intent.setAction(BROADCAST_PLAYLIST_LOADED);
			    	    	intent.addCategory(Intent.CATEGORY_DEFAULT);    // Must be included for the implicit 
			    	    		// intent to resolve to a matching receiver
			    	    	currentPlaylist = playlist;
			    	    	intent.putExtra(EXTRA_FILENAME, filename);
			    	    	intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    	    	broadcastManager.sendBroadcast(intent);
						}
					}
					else
					{
		    	    	// The status extra tells receivers why nothing loaded, for example STALE
		    	    	// versus NOT_FOUND.
		    	    	Intent intent = new Intent();
		    	    	intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    	    	intent.addCategory(Intent.CATEGORY_DEFAULT);    // Must be included for the implicit 
		    	    		// intent to resolve to a matching receiver
		    	    	intent.putExtra(EXTRA_STATUS, status.name());
		    	    	intent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);					
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works only on a playlist set by an earlier load or by
				// setCurrentPlaylist; without one the intent ends in ERROR_EXPANDING.
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (playlist != null)
				{
					String playlistId = playlist.id;
					
					// All four ids must name string-array resources; getStringArray throws
					// Resources.NotFoundException for an id, such as the default 0, that names
					// none.
					int filesResId = inIntent.getIntExtra(EXTRA_FILES_RESID, 0);
					int titlesResId = inIntent.getIntExtra(EXTRA_TITLES_RESID, 0);
					int descriptionsResId = inIntent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
					int trackTypesResId = inIntent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
					String saveFilename = inIntent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A missing filename leaves the flag in
					// charge, and savePlaylist then rejects the null path with ERROR_SAVING.
					boolean save = (("".equals(saveFilename)) ? false : 
														inIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);						
						broadcastError(null, playlist.id);
					}
					else if (playlist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// The new expander copies the source playlist's id, title and
							// metadata, so the expanded playlist keeps the same identity with more
							// tracks.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.description = playlist.description;
								playlistExpander.category = playlist.category;
								playlistExpander.author = playlist.author;
								playlistExpander.coverImage = playlist.coverImage;
								playlistExpander.path = playlist.folder;
								expandedPlaylist = 
									playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Checked after building so a cancel that arrives during addTracks or build
					// wins over any result that was produced.
					if ((playlistExpander != null) && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);						
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// Called with the original playlist, before currentPlaylist is replaced by
						// the expanded one.
						AudioService.notifyPlaylistExpanded(playlist);  // unregister the original playlist
						if (expandedPlaylist != null)
						{
			    	    	Intent intent = new Intent();
			    	    	intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			    	    	intent.addCategory(Intent.CATEGORY_DEFAULT);    // Must be included for the implicit 
			    	    		// intent to resolve to a matching receiver
			    	    	currentPlaylist = expandedPlaylist;   // probably should not do this, maybe handle this on the broadcast client
			    	    	intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(intent);
						}
						// The save runs inline on the same worker thread, so the status moves from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (save)
							savePlaylist(expandedPlaylist, saveFilename);  // will update the status once done
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
		   }
		   else if (ACTION_SAVE.equals(action))
		   {
		   	   setStatus(PlaylistStatus.SAVING);

		   	   // Saves whatever currentPlaylist holds at the time this intent is reached, possibly
		   	   // an expanded one.
		   	   savePlaylist(currentPlaylist, inIntent.getStringExtra(EXTRA_FILENAME));   // will also update status
		   }
		   else if (ACTION_CANCEL.equals(action))
		   {
		   	   // onStartCommand still queues cancel intents, so they arrive here after the cancel
		   	   // has already taken effect.
		   	   ;   // cancelling is handled in onStartCommand
		   }
		}
	}

	/**
	 * Rejects a null playlist and a null or empty path with ERROR_SAVING and an error broadcast
	 * before anything is written.
	 */
	private void savePlaylist(Playlist inPlaylist, String inFilepath)
	{
		if ((inPlaylist == null) || (inFilepath == null) || ("".equals(inFilepath)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(inFilepath, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		// Kept in the shared field so a cancel intent can mark this loader cancelled while it
		// saves.
		playlistLoader = new Playlist.Loader(inPlaylist);
		if (playlistLoader == null)
			return;
		
		try
		{
			playlistLoader.save(this, inFilepath);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(inFilepath);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(inFilepath, null);
		}
	}

	/**
	 * Sets the status and saves it in the shared preferences
	 */
	private void setStatus(PlaylistStatus inNewStatus)
	{
		// The field feeds the status extra of later broadcasts; the persisted copy serves
		// readStatus in other components.
		status = inNewStatus;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String inFilepath)
	{
		Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);    // Must be included for the implicit 
    		// intent to resolve to a matching receiver
		intent.putExtra(EXTRA_FILENAME, inFilepath);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String inKey, PlaylistStatus inValue)
	{
		SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPref == null)
			return;
		
		SharedPreferences.Editor prefEditor = sharedPref.edit();
		if (prefEditor == null)
			return;
		
		prefEditor.putString(inKey, inValue.name());
		// commit writes synchronously, so the new status is stored before setStatus returns and
		// before any broadcast that follows it.
		prefEditor.commit();
	}

	private void broadcastError(String inFilepath, String inPlaylistID)
	{
		Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);    // Must be included for the implicit 
    		// intent to resolve to a matching receiver
		intent.putExtra(EXTRA_STATUS, status.name());
		if (inFilepath != null)
			intent.putExtra(EXTRA_FILENAME, inFilepath);
		if (inPlaylistID != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, inPlaylistID);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		// Shared by every instance in the process; null until a load succeeds or
		// setCurrentPlaylist is called.
		return currentPlaylist;
	}

    @Override
    public int onStartCommand(Intent inIntent, int inFlags, int inStartID)
    {
		// Runs on the main thread before the intent is queued, so a cancel reaches work already
		// running on the worker thread instead of waiting behind it.
		if (inIntent != null)
		{
	        String action = inIntent.getAction();
	        if ((action != null) && (ACTION_CANCEL.equals(action)))
	        {
	        	cancelled = true;   // make sure no other action starts up
	        	if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.Loader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
					playlistExpander.cancel();
	        	// Stopping the service also runs onDestroy, which cancels any pending or running
	        	// loader and expander again.
	        	stopSelf();   // stop our (async) processing
	        }
		}

        return super.onStartCommand(inIntent, inFlags, inStartID);
    }

}
