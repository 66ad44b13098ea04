package com.evviTro;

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
 * IntentService runs onHandleIntent on one worker thread, one intent at a time. onStartCommand
 * runs on the main thread, so the fields it shares with the worker are volatile.
 */
public class Audio556031_PlaylistManager extends IntentService {
	
	public Audio556031_PlaylistManager() {
		super("Audio556031_PlaylistManager");
	}
	
	// Current playlist is a playlist that can be shared between components
	private static Playlist currentPlaylist;
	/**
	 * This is static, so it is shared by every component in the process. A successful load or
	 * expand replaces it before its broadcast is sent.
	 */
	static void setCurrentPlaylist(Playlist aList) { currentPlaylist = aList; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	/**
	 * Saving also assigns this field, so it can hold either a reader or a writer. onDestroy uses
	 * the SAVING status to tell the two apart.
	 */
	private volatile Playlist.PlaylistFile loadTask;
	private volatile Playlist.PlaylistBuilder expandTask;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * This is only ever set to true. Once a cancel arrives, every later load in this instance
	 * reports CANCELLED_LOADING.
	 */
	private volatile boolean cancelled;
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// A save in progress is left to finish, while loads and expansions are cancelled.
		if (status != PlaylistStatus.SAVING) {

			if (loadTask != null) {
				if (loadTask.isPending() || loadTask.isRunning()) {
					loadTask.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
			}
		}
		if (expandTask != null) {
			if (expandTask.isPending() || expandTask.isRunning()) {
				expandTask.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			// Cancel is handled here because the worker queues intents in order. A cancel reaching
			// onHandleIntent would only run after the operation it was meant to stop.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				
				cancelled = true;
				
				if (loadTask != null) {
					loadTask.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		
		// The cancel intent is still queued, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 h = 86,400,000 ms. A value of 0 or less turns off the age
				// check.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				
				// A missing or empty filename fails before any file access.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Load the playlist from local storage
				Playlist playlist = loadPlaylist(filename, maxAge);
				// This check runs after the read, so a read that finished is still discarded if a
				// cancel arrived meanwhile.
				if (cancelled || ((loadTask != null) && loadTask.isCancelled())
						|| ((expandTask != null) && expandTask.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
		                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                // The shared playlist is set before sending, so receivers calling
		                // getCurrentPlaylist see the new one.
		                currentPlaylist = playlist;
		                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                broadcastManager.sendBroadcast(broadcastIntent);
					} 
				} else { 
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				
				// The playlist is read once, so a concurrent setCurrentPlaylist cannot change the
				// source mid-expansion.
				final Playlist sourcePlaylist = currentPlaylist;
				
				// We cannot expand without an existing playlist
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				final String playListID = sourcePlaylist.id;
				
				// Save the expanded playlist only when a non-empty filename is given and saving was requested
				
				boolean saveAfterExpand = false;
				
				// All four ids are expected. A missing one becomes 0, and getStringArray throws
				// Resources.NotFoundException for it.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test. If saving was requested, savePlaylist then
				// rejects it with ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else if (sourcePlaylist != null) {
					
					Resources resources = getResources();
					if (resources != null) {
						// Get a new expander
						expandTask = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.folder);
						if (expandTask != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expandTask.author = sourcePlaylist.author;
							expandTask.category = sourcePlaylist.category;
							expandTask.description = sourcePlaylist.description;
							expandTask.artwork = sourcePlaylist.artwork;
							playlist = expandTask.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel during build wins even if build returned a playlist.
				if ((expandTask != null) && expandTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playListID);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(playlist);
					
					// Success!
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
		                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                currentPlaylist = playlist;
		                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving runs after the EXPANDED broadcast, so the status moves on to SAVING
					// and then SAVED or ERROR_SAVING.
					if (saveAfterExpand) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playListID);
				}
			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// currentPlaylist may be null here, which ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null on every failure; the status records why.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		
		Playlist result = null;
		
		// Create a playlist task	
		loadTask = new Playlist.PlaylistFile();
    	
		if (loadTask != null) {
			
			try {
				
				// The time is taken before the read, so the read's duration does not count toward
				// the age.
				final long currentTime = System.currentTimeMillis();
				
				loadTask.load(this, filename);
				
				if (!loadTask.isCancelled() && !loadTask.hasError()) {
					// We have not been cancelled and we have not timed out
					
					final long age = currentTime - loadTask.timestamp;
					// A negative age means the file's timestamp is later than now, and it is
					// treated as stale. For example, with maxAge 86,400,000 a file written 25 h
					// earlier has age 90,000,000 and is STALE.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						// Too stale
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loadTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loadTask.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// Save the result
		setStatus(PlaylistStatus.SAVING);
		// The writer goes in loadTask so CANCEL can reach it. onDestroy skips it while the status
		// is SAVING.
		loadTask = new Playlist.PlaylistFile(playlist);
		if (loadTask == null) {
			return;
		}
		
		try {
			loadTask.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The status is kept in memory for broadcasts and in shared preferences for readers outside
	 * the service.
	 */
	private void setStatus(final PlaylistStatus aStatus) {
		status = aStatus;
		persistStatus(STATUS, aStatus);
	}

	private void persistStatus(final String key,
			final PlaylistStatus aValue) {
		final SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, aValue.name());
				// commit writes synchronously on the worker thread, so the stored status is
				// current before any broadcast that follows.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN if no status was ever stored. valueOf throws IllegalArgumentException if the
	 * stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper aContext) {
		
		// Default is unknown
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = aContext.getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				final String stringValue = prefs.getString(STATUS,
						PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(stringValue);
			}
		}
		return result;
	}
	
	static boolean isExpanding(final ContextWrapper aContext) {
		return (getStatus(aContext) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper aContext) {
		final PlaylistStatus status = getStatus(aContext);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper aContext) {
		final PlaylistStatus status = getStatus(aContext);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Create an intent to load the given playlist file from local storage.
	 * 
	 * @param context Context to launch from
	 * @param filename Filename of the playlist
	 * @return Intent carrying the provided parameters
	 */
	static Intent createLoadIntent(final Context context, final String filename) {

		// A max age of 0 disables the staleness check, so a file of any age is accepted.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio556031_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void broadcastSaved(final String filename) {
		
		final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(final String filename, final String playlistID) {
		
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at send time, so setStatus must come before every broadcastError
		// call.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	public static String getActionPrefix() { return PACKAGE_PREFIX; }
	
	/**
	 * Common prefix for actions and broadcasts: "com.evviTro.Audio556031.PlaylistManager.".
	 */
	private static final String PACKAGE_PREFIX = "com.evviTro.Audio556031.PlaylistManager.";
	
	/**
	 * Name of the shared preferences holding the status.
	 */
	private static final String PREFS_NAME = "com.evviTro.Audio556031.PlaylistManager";
	
	/**
	 * Action prefix for "com.evviTro.Audio556031.PlaylistManager.action."
	 */
	private static final String ACTION_PREFIX = PACKAGE_PREFIX + "action.";
	
	/**
	 * Requests the playlist manager to load the given file.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	
	/**
	 * Requests the playlist manager to expand the current playlist.
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	
	/**
	 * Requests the playlist manager to save the current playlist to the given file.
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	
	/**
	 * Requests the playlist manager to cancel any currently running operations.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	/**
	 * Broadcast prefix for "com.evviTro.Audio556031.PlaylistManager.broadcast.".
	 */
	private static final String BROADCAST_PREFIX = PACKAGE_PREFIX + "broadcast.";
	
	/**
	 * Broadcast when a playlist has been expanded.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	/**
	 * Broadcast when a playlist has been loaded.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	
	/**
	 * Broadcast when a playlist has been saved.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * Broadcast when a playlist could not be loaded.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	/**
	 * Broadcast when an error has occured.
	 */
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/** 
	 * Extra prefix for "com.evviTro.PlaylistManager.extra.".
	 */
	private static final String EXTRA_PREFIX = "com.evviTro.PlaylistManager.extra.";
	
	/**
	 * Name of the file extra. A playlist filename.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	
	/**
	 * Name of the playlist id extra.
	 */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * The max age of a file in order to use it.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	/**
	 * String resource id for a file list.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	
	/**
	 * String resource id for a title list.
	 */
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	
	/**
	 * String resource id for a description list.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	
	/**
	 * String resource id for a track type list.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	/**
	 * Whether to save after expanding.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";	

	/**
	 * Status extra. A PlaylistStatus name.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/* Preference key of the persisted status. */
	private static final String STATUS = "STATUS";
}
