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
 * Loads, expands and saves playlists in the background and broadcasts the results locally.
 */
public class Audioplayer_1589232525_c21ed95304_PlaylistManager extends IntentService {

	/**
	 * Action prefix
	 */
	private static final String ACTION_PREFIX = 
			"com.evviTro.Audioplayer_1589232525_c21ed95304.PlaylistManager.";
	
	/**
	 * Action to load playlist from file. Use {@link #createLoadIntent(Context, String)} 
	 * to create an intent with this action.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	/**
	 * Action to expand current playlist with tracks from resource arrays
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	/**
	 * Action to save current playlist to file
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	/**
	 * Action to cancel current load/expand operation
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Name prefix for broadcasts that are sent by this service
	 */
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	
	/**
	 * Broadcast sent when playlist has been loaded
	 */
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = 
			               BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	
	/**
	 * Broadcast sent when playlist has not been loaded
	 */
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = 
							   BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED"; 

	/**
	 * Broadcast sent when playlist has been saved
	 */
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = 
						       BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * Broadcast sent when playlist has been expanded
	 */
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = 
			               BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

	/**
	 * Broadcast sent when error occurs
	 */
	private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";


	/**
	 * Intent extra, contains playlist ID string 
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.evviTro.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Intent extra, contains last loaded/saved playlist file name string 
	 */
	private static final String EXTRA_FILENAME = "com.evviTro.PlaylistManager.extra.FILENAME";
	
	/**
	 * Intent extra, contains string describing loader status or result 
	 */
	private static final String EXTRA_STATUS = "com.evviTro.PlaylistManager.extra.STATUS";
	
	/**
	 * Intent extra, optionally contains max age in milliseconds of saved playlist, 0 for no limit
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.evviTro.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Intent extra, optionally contains ID of resource that is an array of strings of file names
	 * for tracks in playlist
	 */
	private static final String EXTRA_FILES_RES_ID = "com.evviTro.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * Intent extra, optionally contains ID of resource that is an array of strings of track titles
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.evviTro.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Intent extra, optionally contains ID of resource that is an array of strings of track descriptions
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evviTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Intent extra, optionally contains ID of resource that is an array of strings of track types
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evviTro.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Intent extra, can be set to true to save playlist after expanding it
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			                    "com.evviTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Current playlist file loader or saver
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	
	/**
	 * Current builder task
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	/**
	 * Playlist currently loaded or being created
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Status of current load, expand or save operation
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	/**
	 * Manager to send broadcasts 
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Whether a playlist cancel request is pending
	 */
	private volatile boolean cancelRequested;

	
	/**
	 * Constructor
	 */
	public Audioplayer_1589232525_c21ed95304_PlaylistManager() {
		// The name given to super becomes the name of the worker thread on which IntentService
		// runs onHandleIntent, one intent at a time.
		super("Audioplayer_1589232525_c21ed95304_PlaylistManager");
	}

	/**
	 * Sets current playlist
	 * 
	 * @param playlist New current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Static, so the playlist outlives any single service instance; it is written from the
		// worker thread and read elsewhere without synchronisation.
		currentPlaylist = playlist;
	}

	/**
	 * Returns current playlist
	 * 
	 * @return Current playlist, may be null
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Initialiser
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Destroyer
	 */
    @Override
	public void onDestroy() {
		// Cancel loading/expansion if service is killed, unless playlist is being saved
		if ((status != PlaylistStatus.SAVING) &&
			(playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			// A load is cancelled only by setting its state field; no method is called on the
			// loader.
			playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}   
	    
    /**
     * Handles service command
     */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Deal with any actions we can run while we're already running
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches a load or expansion that is still busy on the worker thread.
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
		// The cancel intent is still queued here and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handles intent received via startService()
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Construct playlist, starting with load
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 24*3600*1000 = 86,400,000 ms, one day; the
				// product fits in an int before widening to long. createLoadIntent always passes 0
				// instead, meaning no limit.
				long maxAgeMillis = intent.getLongExtra(
						          EXTRA_MAX_AGE_MILLISECS, 24*3600*1000);
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
					// Checked after loading because a cancel can arrive from the main thread at
					// any point during the load.
					if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else {
						// Create broadcast string according to whether playlist succeeded
						if (playlist != null) {
							// Broadcast what the new playlist is
							this.broadcastPlaylist(
									BROADCAST_ACTION_PLAYLIST_LOADED, playlist, filename);
						} else {
							// Broadcast
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(
									BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							this.broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
				}  else {
					// No filename has been set
					setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String playlistId = null;
				Playlist expandingPlaylist = 
						 Audioplayer_1589232525_c21ed95304_PlaylistManager.currentPlaylist;
				if (expandingPlaylist != null) {
					playlistId = expandingPlaylist.id;
					// All four array IDs are needed for expansion; an absent extra gives 0, which
					// is not a valid resource ID, so getStringArray throws for it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test; savePlaylist then rejects it
					// and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelRequested) {
						playlist = null;
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, expandingPlaylist.id);
						return;
					} else {
						if (expandingPlaylist != null) {
							Resources resources = this.getResources();
							if (resources != null) {
								playlistExpander = new Playlist.PlaylistBuilder(
										expandingPlaylist.id, expandingPlaylist.folder);
								if (playlistExpander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptionUrls = 
											resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// Set up the builder with earlier playlist details so
									// a complete playlist will be built
									playlistExpander.files = 
											expandingPlaylist.files;
									playlistExpander.descriptions = 
											expandingPlaylist.descriptions;
									playlistExpander.titles = 
											expandingPlaylist.titles;
									playlistExpander.trackTypes = 
											expandingPlaylist.trackTypes;
									playlist = playlistExpander.expand(
											files, titles, descriptionUrls, trackTypes).build();
								}
							}
						}
					}
					// Create broadcast string according to whether playlist succeeded
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else if (playlist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							// Broadcast what the new playlist is
							this.broadcastPlaylist(BROADCAST_ACTION_PLAYLIST_EXPANDED, playlist, null);
						}
						if (saveAfterExpanding) {
							// Saving after the broadcast means receivers learn of the expansion
							// even if the save fails; during the save the status is SAVING, so
							// onDestroy leaves it running.
							savePlaylist(playlist, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} else {
					// There's no playlist to expand
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(
						Audioplayer_1589232525_c21ed95304_PlaylistManager.currentPlaylist, 
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Playlist should have been cancelled in onStartCommand()
			}
		}
	}

	/**
	 * Loads playlist from file, unless the saved playlist is too old
	 * @param filename Filename of playlist to load
	 * @param maxAgeMillis Maximum age in milliseconds of saved playlist, 0 or less for no limit
	 * @return Resulting playlist, may be null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistFile();
		if (this.playlistLoader != null) {
			// Load playlist from file
			try {
				// Time is taken before loading, so a slow load does not add to the measured age.
				long dateNow = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);
				if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasError()) {
					// A negative age means the saved time lies in the future and counts as stale
					// when a limit is set. Example: a limit of 86,400,000 and a playlist saved
					// 90,000,000 ms ago give STALE and a null result; with a limit of 0 any age is
					// accepted.
					long cachedTracksAge = dateNow - this.playlistLoader.timestamp;
					if ((maxAgeMillis > 0) && 
						((cachedTracksAge < 0) || (cachedTracksAge > maxAgeMillis))) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						// Only use saved playlist if it is not too old
						playlist = this.playlistLoader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (this.playlistLoader.hasError()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so it must be caught first; a missing
				// file is an expected outcome and is not printed.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves playlist to a file
	 * @param playlist Playlist to save
	 * @param filename Name of file to save playlist to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
		// broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The save replaces the loader field, so a later cancel or onDestroy sees the saver,
			// not the earlier loader.
			this.playlistLoader = new Playlist.PlaylistFile(playlist);
			if (this.playlistLoader == null) {
				return;
			}
			try {
				this.playlistLoader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here keeps a successful save from falling through to the error path
				// below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	/**
	 * Sets playlist status and persists it in preferences storage
	 * @param newStatus Status to set
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		// Persisting lets the static status queries answer from other components, including after
		// this service has stopped.
		persistStatus("STATUS", newStatus);
	}

	/**
	 * Persists playlist status in preferences storage
	 * @param key Key to store status under
	 * @param value Status to store
	 */
	private void persistStatus(String key, PlaylistStatus value) {
		// The preferences file name is ACTION_PREFIX without its trailing dot; readStatus must use
		// exactly the same name.
		SharedPreferences prefs = 
				this.getSharedPreferences(ACTION_PREFIX.substring(0,ACTION_PREFIX.length()-1), 
						                  Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				prefEditor.putString(key, value.name());
				// commit writes synchronously, so a readStatus straight after sees the new value.
				prefEditor.commit();
			}
		}
	} 

	/**
	 * Returns current playlist status
	 * @param contextWrapper ContextWrapper
	 * @return Status of current load/expansion operation or UNKNOWN
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
				contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0,ACTION_PREFIX.length()-1), 
						                  Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws if the stored name matches no PlaylistStatus constant, so
				// renaming a constant breaks reading a status persisted earlier.
				status = 
					PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	} 

	/**
	 * Indicates whether playlist is currently being expanded
	 * @param contextWrapper ContextWrapper
	 * @return Whether playlist is currently being expanded
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return Audioplayer_1589232525_c21ed95304_PlaylistManager.readStatus(
				contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates whether playlist is currently being loaded or expanded
	 * @param contextWrapper ContextWrapper
	 * @return Whether playlist is currently being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audioplayer_1589232525_c21ed95304_PlaylistManager.readStatus(
				contextWrapper); 
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Indicates whether playlist is currently being saved or expanded
	 * @param contextWrapper ContextWrapper
	 * @return Whether playlist is currently being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audioplayer_1589232525_c21ed95304_PlaylistManager.readStatus(
				contextWrapper); 
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Creates intent to load playlist with no limit on the age of the saved playlist
	 * @param context Context in which PlaylistManager is available
	 * @param filename Filename of playlist to be loaded
	 * @return Intent to start PlaylistManager, ready to be started with startService()
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(
				ACTION_LOAD, null, context, 
				                   Audioplayer_1589232525_c21ed95304_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
		
	/**
	 * Broadcasts intent saying playlist was saved
	 * @param filename Name of save file
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * Broadcasts intent with error
	 * @param filename Name of save file, may be null
	 * @param playlistId ID of expanded playlist, may be null
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast intent saying there was an error
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Makes playlist the current one and broadcasts its ID
	 * @param newStatus Broadcast action
	 * @param playlist New playlist
	 * @param filename Name of playlist file, added to broadcast if not null
	 */
	private void broadcastPlaylist(String newStatus, Playlist playlist, String filename) {
		if (playlist != null) {
			Intent playlistIntent = new Intent();
			playlistIntent.setAction(newStatus);
			playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is replaced before sending, so a receiver calling
			// getCurrentPlaylist sees the new playlist.
			Audioplayer_1589232525_c21ed95304_PlaylistManager.currentPlaylist = playlist;
			if (filename != null) {
				playlistIntent.putExtra(EXTRA_FILENAME, filename);
			}
			playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcastManager.sendBroadcast(playlistIntent);
		}
	}
	
	/**
	 * Returns intent filter ACTION prefix
	 * @return String prefix
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
