/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each request records its progress as a
 * PlaylistStatus, both in a volatile field and in private shared preferences, so other components
 * can poll it through the static readStatus helpers. The static currentPlaylist is shared across
 * requests: LOAD replaces it with a loaded playlist, EXPAND reads it as a stub and replaces it
 * with the expanded result, and SAVE writes it to a file. CANCEL is acted on in onStartCommand on
 * the main thread by flagging the loader or builder in use, and the worker checks those flags once
 * loading or expansion returns.
 */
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

public class Audioplayer_1589231452_4e9f4dba7c_PlaylistManager extends IntentService
{
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a CANCEL intent and read by the worker between steps.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Holds the loader or saver of the request in progress, so the main thread can mark it
	 * cancelled while the worker uses it.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * The builder of the current or latest EXPAND request, kept so that CANCEL and onDestroy can
	 * call cancel() on it.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audioplayer_1589231452_4e9f4dba7c_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1589231452_4e9f4dba7c_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist list)
	{ currentPlaylist = list; }
	static Playlist getCurrentPlaylist()
	{ return currentPlaylist; }

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created before any intent is delivered, so every broadcast helper can rely on it being
		// set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
        // A running or pending loader is marked cancelled, but not while status is SAVING, so a
        // save in progress is left to finish.
        if (status != PlaylistStatus.SAVING && playlistFile != null)
        	if (playlistFile.isRunning() || playlistFile.isPending())
        		playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        if (expander != null)
        	if (expander.isRunning() || expander.isPending())
        		expander.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
        	String action = intent.getAction();
	        // CANCEL is handled here rather than in onHandleIntent, because that queue would only
	        // reach it after the very request it is meant to stop.
	        if ("com.evviTro.Audioplayer_1589231452_4e9f4dba7c.PlaylistManager.action.CANCEL".equals(action))
	        {
	        	cancelRequested = true;
	        	if (playlistFile != null)
	        		playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
	        	if (expander != null)
	        		expander.cancel();
	        	stopSelf();
	        }
        }
        
        // Every intent, CANCEL included, is still passed on and queued; a queued CANCEL does
        // nothing in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
	
	@Override
	/**
	 * This method is invoked on the worker thread with a request to process. Only one
	 * Intent is processed at a time, but the processing happens on a worker thread that
	 * runs independently from other application logic. So, if this code takes a long
	 * time, it will hold up other requests to the same IntentService, but it will not
	 * hold up anything else. When all requests have been handled, the IntentService stops
	 * itself, so you should not call {@link #stopSelf}.
	 */
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
	        final String action = intent.getAction();
	        
	        if ("com.evviTro.Audioplayer_1589231452_4e9f4dba7c.PlaylistManager.action.LOAD".equals(action))
	        {
	        	setStatus(PlaylistStatus.LOADING);
	        	final String filename = intent.getStringExtra("com.evviTro.PlaylistManager.extra.FILENAME");
	        	// Without the extra, files older than 86400000 ms (24 hours) are treated as stale;
	        	// createLoadIntent passes 0 to turn the age check off.
	        	final long maxAge = intent.getLongExtra("com.evviTro.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
	        	// A null filename gives an ERROR_LOADING broadcast with no FILENAME extra, because
	        	// broadcastError skips null values.
	        	if (filename == null || "".equals(filename))
	        	{	// no file name given
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        	}
	        	else
	        	{
	        		final Playlist playlist = loadPlaylist(filename, maxAge);
	        		// Cancellation wins over a successful load: even with a playlist in hand, the
	        		// result is CANCELLED_LOADING and currentPlaylist is left unchanged.
	        		if (cancelRequested || playlistFile != null && playlistFile.isCancelled() ||
	        										expander != null && expander.isCancelled())
	        		{	// loading and/or expansion have been cancelled
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);
	        		}
	        		else if (playlist != null)
	        		{	// make it the current playlist and broadcast that event
		    			Intent broadcastIntent = new Intent();
		    			broadcastIntent.setAction("com.evviTro.Audioplayer_1589231452_4e9f4dba7c.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				
		    			// Set before sending, because LocalBroadcastManager delivers
		    			// asynchronously and receivers are expected to call getCurrentPlaylist.
		    			currentPlaylist = playlist; // first, set the playlist
		    			broadcastIntent.putExtra("com.evviTro.PlaylistManager.extra.FILENAME", filename);
		    			broadcastIntent.putExtra("com.evviTro.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		    				
		    			broadcastManager.sendBroadcast(broadcastIntent);
	        		}
	        		else
	        		{	// broadcast a playlist not loaded event
	        			Intent broadcastIntent = new Intent();
	        			broadcastIntent.setAction("com.evviTro.Audioplayer_1589231452_4e9f4dba7c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

	        			// Carries whatever loadPlaylist left, such as STALE for an old file,
	        			// NOT_FOUND, or ERROR_LOADING.
	        			broadcastIntent.putExtra("com.evviTro.PlaylistManager.extra.STATUS", status.name());
	        			broadcastIntent.putExtra("com.evviTro.PlaylistManager.extra.FILENAME", filename);
	        			
	        			broadcastManager.sendBroadcast(broadcastIntent);
	        		}
	        	}
	        }
	        else if ("com.evviTro.Audioplayer_1589231452_4e9f4dba7c.PlaylistManager.action.EXPAND".equals(action))
	        {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	// Read once, so the whole request works on one stub even if setCurrentPlaylist is
	        	// called meanwhile.
	        	final Playlist playlistStub = currentPlaylist;
	        	Playlist expandedPlaylist = null;
	        	if (playlistStub != null)
	        	{
	        		final String expPlaylistId = playlistStub.id;
	        		// Each resource id defaults to 0 when its extra is absent.
	        		final int filesResId = intent.getIntExtra("com.evviTro.PlaylistManager.extra.FILES_RES_ID", 0);
	        		final int titlesResId = intent.getIntExtra("com.evviTro.PlaylistManager.extra.TITLES_RES_ID", 0);
	        		final int descriptionsResId = intent.getIntExtra("com.evviTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	        		final int trackTypesResId = intent.getIntExtra("com.evviTro.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	        		final String filename = intent.getStringExtra("com.evviTro.PlaylistManager.extra.FILENAME");
	        		// A null filename passes this test, so with the flag set savePlaylist is still
	        		// called and ends in ERROR_SAVING.
	        		final boolean save = !"".equals(filename) &&
				intent.getBooleanExtra("com.evviTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	        		
	        		// A CANCEL that arrived before this request started stops it before any
	        		// builder is made; the stub id is reported.
	        		if (cancelRequested)	// cancelled before it even started?
	        		{
	        			expandedPlaylist = null;
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlistStub.id);
		    			return;
	        		}
	        		else if (playlistStub != null)
	        		{
	        			final Resources resources = getResources();
	        			if (resources != null)
	        			{
	        				// Stored in the field before expand runs, so a CANCEL on the main
	        				// thread can reach it while expand is working.
	        				expander = new Playlist.PlaylistBuilder(playlistStub.id, playlistStub.folder);
	        				if (expander != null)
	        				{
			        			final String[] files = resources.getStringArray(filesResId);
			        			final String[] titles = resources.getStringArray(titlesResId);
			        			final String[] descriptions = resources.getStringArray(descriptionsResId);
			        			final String[] trackTypeStrings = resources.getStringArray(trackTypesResId);

			        			// Album-level metadata comes from the stub, and the tracks come
			        			// from four parallel string arrays.
			        			expander.artist = playlistStub.artist;
			        			expander.album = playlistStub.album;
			        			expander.genre = playlistStub.genre;
			        			expander.artwork = playlistStub.artwork;
			        			expandedPlaylist = expander
			        					.expand(files, titles, descriptions, trackTypeStrings)
			        					.build();
	        				}
	        			}
	        		}
	        		// A cancelled builder takes precedence over any result from build(), so
	        		// nothing is published or saved.
	        		if (expander != null && expander.isCancelled())
					{	// expansion was cancelled
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, expPlaylistId);
	        		}
	        		else if (expandedPlaylist != null)	// was able to expand the playlist
	        		{
	        			setStatus(PlaylistStatus.EXPANDED);

		        		// AudioService is told first; currentPlaylist is replaced and the
		        		// broadcast sent only afterwards.
		        		AudioService.onPlaylistExpanded(expandedPlaylist);
		        		
		        		if (expandedPlaylist != null)
		        		{	// broadcast a playlist expanded event
		    				Intent broadcastIntent = new Intent();
		    				broadcastIntent.setAction("com.evviTro.Audioplayer_1589231452_4e9f4dba7c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				
		    				// Same order as in LOAD: set the playlist first, then broadcast.
		    				currentPlaylist = expandedPlaylist; // first, set the playlist
		    				broadcastIntent.putExtra("com.evviTro.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
		    				
		    				broadcastManager.sendBroadcast(broadcastIntent);
		        		}

		        		// Saving moves status from EXPANDED through SAVING to SAVED or
		        		// ERROR_SAVING and sends its own broadcast.
		        		if (save)
			        		savePlaylist(expandedPlaylist, filename);
	        		}
	        		else	// couldn't expand
	        		{	// broadcast an error
	        			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				broadcastError(null, expPlaylistId);
	        		}
	        	}
	        	else	// no current playlist to expand
	        	{	// broadcast an error
	        		// With no stub, the error carries only the status, with no filename or id.
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
	        	}
	        }
	        else if ("com.evviTro.Audioplayer_1589231452_4e9f4dba7c.PlaylistManager.action.SAVE".equals(action))
	        {
	        	setStatus(PlaylistStatus.SAVING);
	        	final String filename = intent.getStringExtra("com.evviTro.PlaylistManager.extra.FILENAME");
	        	// A null currentPlaylist or an empty filename ends in ERROR_SAVING rather than a
	        	// write.
	        	savePlaylist(currentPlaylist, filename);
	        }
	        else if ("com.evviTro.Audioplayer_1589231452_4e9f4dba7c.PlaylistManager.action.CANCEL".equals(action))
	        {
	        	// handled in onStartCommand
	        }
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAge)
	{
    	Playlist playlist = null;
    	
    	// Stored in the field before load, so a CANCEL can mark it cancelled mid-load.
    	playlistFile = new Playlist.PlaylistFile();
    	if (playlistFile == null)
    		return playlist;

    	try
    	{
    		// The time is taken before loading, so the time spent reading does not count toward
    		// the file's age.
    		long timeNow = System.currentTimeMillis();
    		playlistFile.load(this, filename);
    		// A cancelled load returns null without changing status; onHandleIntent then reports
    		// CANCELLED_LOADING.
    		if (playlistFile.hasError())
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		if (playlistFile.isCancelled() || playlistFile.hasError())
    			return playlist;	// null
    		// With maxAge 86400000, a timestamp 90000000 ms old gives STALE, and so does a
    		// negative age from a future timestamp. A maxAge of 0 or less skips the check.
    		long playlistAge = timeNow - playlistFile.timestamp;
    		// if the file is too old, the playlist is considered not fresh, unless this is explicitly turned off
    		if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge))
    		{
    			setStatus(PlaylistStatus.STALE);
    			return playlist;	// null
    		}
    		
    		// AudioService receives the playlist here, before onHandleIntent checks for
    		// cancellation.
    		playlist = playlistFile.getPlaylist(this);
    		setStatus(PlaylistStatus.FRESH);

    		// set playlist in AudioService
    		AudioService.onPlaylistLoaded(playlist);
    	}
    	catch (FileNotFoundException fnfe)
    	{
    		// Caught before IOException, of which it is a subclass, so a missing file gets its own
    		// NOT_FOUND status.
    		setStatus(PlaylistStatus.NOT_FOUND);
    	}
    	catch (IOException ioe)
    	{
    		ioe.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_LOADING);
    	}
    	
    	return playlist;
	}
	
	private void savePlaylist(Playlist p, String filename)
	{
		// A null playlist or a null or empty filename goes straight to the ERROR_SAVING path
		// below.
		if (p != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field, so onDestroy sees this saver, which it leaves alone while status
			// is SAVING.
			playlistFile = new Playlist.PlaylistFile(p);
			if (playlistFile == null)
				return;	// could not make file
			try
			{
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				broadcastSaved(filename);
				// An IOException instead falls through to ERROR_SAVING with the filename.
				return;	// successfully saved, don't need to go through to broadcast error
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus s)
	{
		status = s;
		// Each change is persisted so that readStatus can see it from any component, even after
		// this service stops.
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences("com.evviTro.Audioplayer_1589231452_4e9f4dba7c.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit() writes synchronously, which suits the worker thread these calls run on
				// during requests.
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads only the persisted value, so it needs no service instance; it returns UNKNOWN when
	 * nothing has been saved yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.evviTro.Audioplayer_1589231452_4e9f4dba7c.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * True only while the last persisted status is LOADING or EXPANDING; any final status makes it
	 * false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.evviTro.Audioplayer_1589231452_4e9f4dba7c.PlaylistManager.action.LOAD", null, context, Audioplayer_1589231452_4e9f4dba7c_PlaylistManager.class);
		intent.putExtra("com.evviTro.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 disables the freshness check, so a file of any age is accepted.
		intent.putExtra("com.evviTro.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	
	private void broadcastSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.evviTro.Audioplayer_1589231452_4e9f4dba7c.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.evviTro.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.evviTro.Audioplayer_1589231452_4e9f4dba7c.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell failures apart by this status, e.g. ERROR_LOADING, CANCELLED_EXPANDING or
		// ERROR_SAVING, which the caller set beforehand.
		broadcastIntent.putExtra("com.evviTro.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.evviTro.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.evviTro.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);

	}
	
	/**
	 * Actions and broadcasts all share this prefix. Extras use
	 * "com.evviTro.PlaylistManager.extra." instead.
	 */
	public static String getActionPrefix() { return "com.evviTro.Audioplayer_1589231452_4e9f4dba7c.PlaylistManager."; }
}
