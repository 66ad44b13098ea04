package com.evviTro;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.evviTro.Playlist.PlaylistBuilder;
import com.evviTro.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>An {@link IntentService} subclass for handling asynchronous operations on a playlist.
 * All requests are serialized and then processed one at a time on a single worker thread.</p>
 * 
 */
public class Audio556029_PlaylistManager extends IntentService
{
	/*
	 *********************************************************************************************************************
	 * PRIVATE FIELDS
	 *********************************************************************************************************************
	 */

	private LocalBroadcastManager broadcaster = null;

	/**
	 * The status of the last operation on the playlist.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * An instance used to load a {@link Playlist} from persistent storage or save it there.<br/>
	 * Note: Only one load can occur at any given time.
	 */
	private volatile PlaylistFile loader = null;
	
	/**
	 * An instance used to expand string array resources into a {@link Playlist}.
	 * Note: Only one expansion can occur at any given time.
	 */
	private volatile PlaylistBuilder expander = null;

	/**
	 * Flag to indicate that a request has been received to cancel both a loading or expansion operation.
	 */
	private volatile boolean cancelled = false;
	
	
	/*
	 *********************************************************************************************************************
	 * PRIVATE STATIC FIELDS
	 *********************************************************************************************************************
	 */

	/**
	 * The current playlist used across the whole app.
	 */
	private  static Playlist currentPlaylist = null;

	/*
	 *********************************************************************************************************************
	 * STATIC CLASS METHODS
	 *********************************************************************************************************************
	 */
	
	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audio556029_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Static, so it outlives any one service instance. Load and expand replace it on the worker
	 * thread.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/*
	 *********************************************************************************************************************
	 * ACTION CONSTANTS
	 *********************************************************************************************************************
	 */

	/**
	 * Intent action prefix.
	 */
	private static final String ACTION_PREFIX = "com.evviTro.Audio556029.PlaylistManager.";

	/**
	 * Start a load operation. This action should also contain as an extra the name of the file to load plus an optional maximum age in
	 * milliseconds. If the age is exceeded then the return status will be {@link PlaylistStatus#STALE}.
	 * 
	 * @see #EXTRA_FILENAME
	 * @see #EXTRA_MAX_AGE_MILLISECS
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * Start a file expansion operation. This action should also contain as additional extras to control the expansion:
	 * 
	 * {@link #EXTRA_FILES_RES_ID}<br/>
	 * {@link #EXTRA_TITLES_RES_ID}<br/>
	 * {@link #EXTRA_DESCRIPTIONS_RES_ID}<br/>
	 * {@link #EXTRA_TRACK_TYPES_RES_ID}<br/>
	 * {@link #EXTRA_SAVE_AFTER_EXPANDING}<br/>
	 * {@link #EXTRA_FILENAME}
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * Start a save operation. The action should additionally contain the name of the file to persist the playlist into.
	 * 
	 * @see #EXTRA_FILENAME
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Cancel any current expansion or load operation.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/*
	 *********************************************************************************************************************
	 * BROADCAST CONSTANTS
	 *********************************************************************************************************************
	 */

	/**
	 * Broadcast prefix.
	 */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	/**
	 * Broadcast that the playlist has been loaded from persistent storage.
	 * 
	 * @see #EXTRA_PLAYLIST_ID
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

	/**
	 * Broadcast that the playlist could not be loaded from persistent storage.
	 * 
	 * @see #EXTRA_STATUS
	 * @see #EXTRA_FILENAME
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast that the playlist has been expanded.
	 * 
	 * @see #EXTRA_PLAYLIST_ID
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	/**
	 * Broadcast that the playlist has been saved to persistent storage.
	 * 
	 * @see #EXTRA_FILENAME
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/**
	 * Broadcast that as an error. The type of error being reported is given by the {@link #EXTRA_STATUS} extra.
	 * 
	 * @see #EXTRA_STATUS
	 */
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/*
	 *********************************************************************************************************************
	 * EXTRA DATA CONSTANTS
	 *********************************************************************************************************************
	 */

	/**
	 * Extra prefix.
	 */
	private static final String EXTRA_PREFIX = "com.evviTro.PlaylistManager.extra.";

	/**
	 * Filename of playlist to load from persistent storage or save to persistent storage. Associated with the {@link #ACTION_LOAD} or {@link #ACTION_SAVE} actions.
	 * 
	 * @see #ACTION_LOAD
	 * @see #ACTION_SAVE
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	/**
	 * Maximum age of persistent file to be loaded from persistent storage. Associated with the {@link #ACTION_LOAD} action. This value
	 * is in milli seconds. Defaults to one day.
	 * 
	 * @see #ACTION_LOAD
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * Resource ID for a string array of files. Associated with the {@link #ACTION_EXPAND} action.
	 * 
	 * @see #ACTION_EXPAND
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	/**
	 * Resource ID for a string array of titles. Associated with the {@link #ACTION_EXPAND} action.
	 * 
	 * @see #ACTION_EXPAND
	 */
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

	/**
	 * Resource ID for a string array of descriptions. Associated with the {@link #ACTION_EXPAND} action.
	 * 
	 * @see #ACTION_EXPAND
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	/**
	 * Resource ID for a string array of track types. Associated with the {@link #ACTION_EXPAND} action.
	 * 
	 * @see #ACTION_EXPAND
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * Whether an expansion should be followed by a save action. Associated with the {@link #ACTION_EXPAND} action.
	 * 
	 * @see #ACTION_EXPAND
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Contains a {@link PlaylistStatus} indicating the status of the operation on the playlist. Associated with the {@link #BROADCAST_PLAYLIST_NOT_LOADED} or {@link #BROADCAST_ERROR} broadcasts.
	 * 
	 * @see #BROADCAST_PLAYLIST_NOT_LOADED
	 * @see #BROADCAST_ERROR
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Unique ID for the playlist. Associated with the {@link #BROADCAST_PLAYLIST_LOADED} or {@link #BROADCAST_PLAYLIST_EXPANDED} broadcasts.
	 * 
	 * @see #BROADCAST_PLAYLIST_LOADED
	 * @see #BROADCAST_PLAYLIST_EXPANDED
	 */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/*
	 *********************************************************************************************************************
	 * CONSTRUCTOR
	 *********************************************************************************************************************
	 */

	/**
	 * Used to name the worker thread, important only for debugging.
	 */
	public Audio556029_PlaylistManager()
	{
		// The name given to the IntentService worker thread.
		super("Audio556029_PlaylistManager");
	}

	/*
	 *********************************************************************************************************************
	 * OVERRIDE METHODS AND LISTENERS
	 *********************************************************************************************************************
	 */

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// cancel any active loading unless saving
		if (status != PlaylistStatus.SAVING)
		{
			// A save also runs through loader, so it is left alone while status is SAVING.
			if (loader != null && (loader.isRunning() || loader.isPending())) loader.state = PlaylistFile.LoaderState.CANCELLED;
		}

		// cancel any expansion
		if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();

		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued. This lets a cancel reach a load or
	 * expansion that is already running on the worker.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// detect cancellation
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// Nothing here resets this flag. Later loads and expansions in the same service
			// instance will report cancellation.
			cancelled = true;

			// cancel any active load of expansion operations
			if (loader != null) loader.state = PlaylistFile.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();

			// stop the service
			this.stopSelf();
		}

		// The cancel intent is still queued. onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// notify loading is about to happen
				setStatus(PlaylistStatus.LOADING);

				// extract the data for the load operation
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is one day: 24 * 60 * 60 * 1000 = 86400000 ms.
				final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// no filename so broadcast error that cannot load
				if (filename == null || "".equals(filename))
				{
					// A missing or empty filename fails without touching storage. A null filename
					// is left out of the error broadcast.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// perform the load of the playlist
					final Playlist playlist = loadPlaylist(filename, maxAgeMS);

					// if cancelled or the load or expansion was cancelled then shouldn't broadcast loaded
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						// A cancel can arrive through onStartCommand while the load runs, so the
						// flag and both workers are checked after it returns.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							// playlist was loaded from persistent storage
							if (playlist != null)
							{
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before broadcasting, so receivers
								// read the new playlist.
								currentPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(loadedIntent);
							}
						}
						else
						{
							// notify that the playlist could not be loaded
							Intent notLoadedIntent = new Intent();
							// The status comes from loadPlaylist: STALE, NOT_FOUND or
							// ERROR_LOADING.
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(notLoadedIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// notify that an expansion is about to occur
				setStatus(PlaylistStatus.EXPANDING);

				// One snapshot is taken, so a concurrent replacement does not change which
				// playlist is expanded.
				final Playlist current = currentPlaylist;

				if (current != null)
				{
					Playlist expanded = null;
					String playlistId = current.id;

					// extract the data for the expansion operation
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables the save. A null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) // user canceled operation
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					else
					{
						if (current != null) // current playlist must exist
						{
							// attempt to get resources for expansion
							final Resources resources = getResources();

							if (resources != null) // resources available
							{
								// The builder keeps the current id and name. Category, format,
								// source and options are copied from the current playlist below.
								expander = new PlaylistBuilder(current.id, current.folder);
								
								if (expander != null)
								{
									// get resources needed for expansions
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);

									// setup and expand the playlist
									expander.category = current.category;
									expander.format = current.format;
									expander.source = current.source;
									expander.options = current.options;
									
									expanded = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Checked after expand, because a cancel may arrive while it runs.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else // check result of expansion
					{
						if (expanded != null) // was a playlist expanded
						{
							setStatus(PlaylistStatus.EXPANDED);

							AudioService.onPlaylistExpanded(expanded);

							// notify broadcast that they have been successfully expanded
							if (expanded != null)
							{
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expanded;
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								broadcaster.sendBroadcast(expandedIntent);
							}

							// does the new expanded playlist need to be saved
							if (saveAfterExpanding)
							{
								// Runs after the expanded broadcast, so receivers see EXPANDED
								// before SAVED or an error.
								savePlaylist(expanded, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					// no current playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// notify persistent storage is about to occur
				setStatus(PlaylistStatus.SAVING);

				// extract filename and save the current playlist under it
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is current when this intent is handled, not when it was sent.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
			    // just ignore this action
			    // as the cancel is actually picked up by method #onStartCommand
			}
		}
	}

	/*
	 *********************************************************************************************************************
	 * PRIVATE METHODS
	 *********************************************************************************************************************
	 */

	/**
	 * Performs the load of a file from persistent storage with the given file name.
	 * 
	 * @param fileName The name of the file on persistent storage.
	 * @param maxAgeMS The maximum age of a persistence file to be loaded in milliseconds. If age is exceeded then {@link PlaylistStatus#STALE} status is returned.
	 * @return A {@link Playlist} loaded from the named file.
	 * @see Playlist
	 */
	private Playlist loadPlaylist(String fileName, final long maxAgeMS)
	{
		Playlist playlist = null;
		// Stored in the field so onStartCommand and onDestroy can cancel it.
		loader = new PlaylistFile();

		if (loader != null) // did it allocate an instance to be able to load
		{
			try
			{
				// attempt to open the file and get it loaded
				final long timeNow = System.currentTimeMillis();
				loader.load(this, fileName);

				// does the loader have a file that can be loaded
				if (!loader.isCancelled() && !loader.hasError())
				{
					final long fileAge = timeNow - loader.timestamp;

					// a maximum age of zero or less disables the check
					if (maxAgeMS > 0 && (fileAge < 0 || fileAge > maxAgeMS))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// AudioService is told about the playlist before it is returned.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasError())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// no saved playlist file
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Null on cancellation, error, staleness or a missing file. status records which one it
		// was.
		return playlist;
	}

	/**
	 * Performs the saving of the playlist to the given filename.
	 * 
	 * @param playlist The {@link Playlist} instance to be saved.
	 * @param fileName The name of the file to save the playlist into.
	 * @see Playlist
	 */
	private void savePlaylist(final Playlist playlist, final String fileName)
	{
		boolean saved = false;

		if (playlist != null && fileName != null && !"".equals(fileName)) // was a playlist expanded
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, which is why onDestroy skips cancellation while SAVING.
			loader = new PlaylistFile(playlist);

			if (loader != null) // did it saving now get underway
			{
				try
				{
					loader.save(this, fileName);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(fileName);
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}

		// Any failure, including a null playlist or an empty name, ends in an ERROR_SAVING
		// broadcast.
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Sets the status of the playlist operation and stores it in the preferences.
	 * @param status - The status of the operation.
	 * @see PlaylistStatus
	 */
	private void setStatus(final PlaylistStatus status)
	{
		// The status is also persisted so getStatus can read it from another component. commit
		// writes synchronously on the worker thread.
		this.status = status;
		saveStatus("STATUS", status);
	}

	/*
	 *********************************************************************************************************************
	 * INTERNAL PREFERENCES MANAGEMENT
	 *********************************************************************************************************************
	 */

	/**
	 * Uses the saved preferences to store a status.
	 * @param tag - A unique tag used to retrieve the value.
	 * @param status - The status to use.
	 */
	private void saveStatus(final String tag, final PlaylistStatus status)
	{
		// This preferences name and the "STATUS" key must match getStatus.
		final SharedPreferences prefs = getSharedPreferences("com.evviTro.Audio556029.PlaylistManager", MODE_PRIVATE);

		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(tag, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Uses saved preferences to get the status of the playlist operations.
	 * @param context - The current context.
	 * @return {@link PlaylistStatus} associated with the key.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// locate shared preferences
		final SharedPreferences prefs = context.getSharedPreferences("com.evviTro.Audio556029.PlaylistManager", MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS"))
		{
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Is the playlist currently undergoing expansion.
	 * @param context - The current context.
	 * @return TRUE if an expansion is underway, and FALSE otherwise.
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		// Reads the persisted status, which outlives the service and the process.
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Is the playlist currently undergoing loading or expansion.
	 * @param context - The current context.
	 * @return TRUE if a load or expansion is underway, and FALSE otherwise.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Is the playlist currently undergoing saving or expansion.
	 * @param context - The current context.
	 * @return TRUE if a save or expansion is underway, and FALSE otherwise.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Helper method used to create an intent for loading the currently save playlist. The file is assumed to already be in existence on persistent storage.
	 * 
	 * @return An {@link Intent} instance ready to be used to start a load of the default playlist database file.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		// set up the actual intent
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio556029_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // always accept what is persisted file without checking

		return loadIntent;
	}

	/**
	 * Helper method used to broadcast that a playlist has been saved.
	 * 
	 * @param filename The filename used to saved the playlist.
	 */
	private void broadcastSaved(final String filename)
	{
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(savedIntent);
	}

	/**
	 * Helper method used to broadcast that an error has occurred.
	 * 
	 * @param filename The filename used in the operation.
	 * @param playlistId The unique ID of the playlist used in the operation.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field, so callers must call setStatus before broadcasting an error.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		// Null values are left out rather than sent as null extras.
		if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(errorIntent);
	}

	/**
	 * Returns the prefix used for all intents.
	 * 
	 * @return The playlist manager prefix.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
}
