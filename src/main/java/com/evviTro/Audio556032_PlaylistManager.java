/*
 * Runs playlist load, expand and save requests one after another on the IntentService worker
 * thread and reports each outcome as a local broadcast. Every status change is also written to
 * private SharedPreferences, so other components can poll it through the static getStatus helpers
 * without holding the service. A loaded or expanded playlist is kept in a static field, which is
 * where EXPAND and SAVE requests find their input, so a LOAD or a setCurrentPlaylist call must
 * come first. CANCEL is handled in onStartCommand on the main thread, which sets a volatile flag
 * and cancels the current storage and expander objects that the worker thread checks between
 * steps.
 */
package com.evviTro;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists and reports the results
 * through local broadcasts.
*/
public class Audio556032_PlaylistManager extends IntentService {
    //<editor-fold desc="Members">
    private static Playlist currentPlaylist;

    /**
     * Created in onCreate and used by every broadcast helper; IntentService runs onCreate before
     * any intent reaches onHandleIntent.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Holds the file object of the most recent load or save; volatile because onStartCommand and
     * onDestroy read it on the main thread while the worker thread replaces it.
     */
    private volatile Playlist.PlaylistFile storage;
    /**
     * Builder of the most recent expand, shared across threads in the same way as storage so a
     * CANCEL can reach a running expand.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Last value passed to setStatus; the broadcasts copy its name into EXTRA_STATUS and onDestroy
     * reads it to decide whether to cancel storage.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so once a CANCEL arrives it stays set for the rest of this service
     * instance; LOAD reads it after the load and EXPAND reads it before building.
     */
    private volatile boolean cancelled;
    //</editor-fold>
    //
    //<editor-fold desc="Constructor">
    public Audio556032_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio556032_PlaylistManager");
    }
    //</editor-fold>
    //
    //<editor-fold desc="Properties">
    /**
     * Set the current playlist, which is shared between the intents handled by this service.
     * @param playlist the new current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so the playlist outlives a single service instance and is shared by every
        // request this class handles.
        Audio556032_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audio556032_PlaylistManager.currentPlaylist;
    }
    //</editor-fold>
    //
    //<editor-fold desc="IntentService base methods">
    @Override
    public void onCreate() {
        super.onCreate();

        // Local broadcasts stay inside this app's process, so receivers must register through
        // LocalBroadcastManager too.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file being saved is left to finish; only a load that is still pending or running is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null) {
                if (storage.isRunning() || storage.isPending()) {
                    storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status, so an expand in progress never outlives
        // the service.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles the cancel action immediately, before queued intents are processed.
     * @param intent the intent that should be processed in this service.
     * @param flags additional data about this start request.
     * @param startId a unique integer representing this start request.
     * @return how the system should handle the service if its process is killed.
     * */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
        // earlier request is still being handled instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio556032_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels again whatever storage or
                // expander is still pending or running.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued and reaches onHandleIntent, where no branch matches
        // its action and it is ignored.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Processes the queued load, expand and save requests on the worker thread.
     * @param intent The Intent to be handled.
     * */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (Audio556032_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // A LOAD needs a filename; the maximum age is in milliseconds, and 86400000 is 24
                // × 60 × 60 × 1000.
                String filename = intent.getStringExtra(Audio556032_PlaylistManager.EXTRA_FILENAME);
                // default maximum age: one day
                long maxAge = intent.getLongExtra(Audio556032_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A null filename sends ERROR_LOADING without an EXTRA_FILENAME, because
                // broadcastError omits null values; an empty one is sent as is.
                if (filename == null || filename.equals("")) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // loadPlaylist leaves the status at FRESH, STALE, NOT_FOUND or ERROR_LOADING
                    // and returns a playlist only in the FRESH case.
                    Playlist tempPlaylist = loadPlaylist(filename, maxAge);
                    // Checked after the load returns, so a playlist read in full is still dropped
                    // if CANCEL arrived meanwhile; && binds tighter than ||, so each null check
                    // guards only its own object.
                    if (cancelled || storage != null && storage.isCancelled()
                            || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (tempPlaylist != null) {
                        if (tempPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio556032_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Storing it here is what lets a following EXPAND or SAVE request pick
                            // it up.
                            Audio556032_PlaylistManager.setCurrentPlaylist(tempPlaylist);
                            broadcastIntent.putExtra(Audio556032_PlaylistManager.EXTRA_FILENAME, filename);
                            // Only the id travels in the broadcast; receivers obtain the Playlist
                            // itself through getCurrentPlaylist.
                            broadcastIntent.putExtra(Audio556032_PlaylistManager.EXTRA_PLAYLIST_ID, tempPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // EXTRA_STATUS tells why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio556032_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(Audio556032_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(Audio556032_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (Audio556032_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // the playlist to expand is handed over through the static current playlist
                Playlist sourcePlaylist = Audio556032_PlaylistManager.getCurrentPlaylist();
                // Stays null when there is no current playlist, so the error broadcast then
                // carries no playlist id.
                String playlistId = null;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    // Callers must supply all four array resource ids; a missing extra reads as 0,
                    // and getStringArray throws Resources.NotFoundException for an id that does
                    // not exist, which is not caught here.
                    int trackFiles = intent.getIntExtra(Audio556032_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int trackTitles = intent.getIntExtra(Audio556032_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int trackDescriptions = intent.getIntExtra(Audio556032_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypes = intent.getIntExtra(Audio556032_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(Audio556032_PlaylistManager.EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than ""; a null filename passes
                    // this test because "".equals(null) is false, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(Audio556032_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist tempPlaylist = null;
                    // A CANCEL that arrived before building starts ends the expand at once, before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else if (sourcePlaylist != null) {
                        Resources resource = getResources();
                        if (resource != null) {
                            // Assigning the field before expanding lets a CANCEL or onDestroy on
                            // the main thread reach this builder while expand runs.
                            expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.folder);
                            if (expander != null) {
                                // we create arrays from the given resource ids
                                String[] files = resource.getStringArray(trackFiles);
                                String[] titles = resource.getStringArray(trackTitles);
                                String[] descriptions = resource.getStringArray(trackDescriptions);
                                String[] trackTypeValues = resource.getStringArray(trackTypes);

                                // copy the settings of the source playlist
                                expander.namesAreUris = sourcePlaylist.namesAreUris;
                                expander.excluded = sourcePlaylist.excluded;
                                expander.minTrackDuration = sourcePlaylist.minTrackDuration;
                                expander.useAudioFocus = sourcePlaylist.useAudioFocus;
                                // The four arrays are passed in the order of their resource ids;
                                // expand returns the builder, so build() chains onto it.
                                tempPlaylist = expander.expand(files, titles, descriptions, trackTypeValues)
                                        .build();
                            }
                        }
                    }
                    // Checked after build, so a cancelled expand reports CANCELLED_EXPANDING even
                    // when build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else {

                        if (tempPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told about the new playlist before any receiver sees
                            // the EXPANDED broadcast.
                            AudioService.onPlaylistExpanded(tempPlaylist);
                            if (tempPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(Audio556032_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // save Playlist (instance) across intents:
                                Audio556032_PlaylistManager.setCurrentPlaylist(tempPlaylist);
                                broadcastIntent.putExtra(Audio556032_PlaylistManager.EXTRA_PLAYLIST_ID, tempPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // The save runs on the same worker thread after the EXPANDED broadcast
                            // and sends its own SAVED or ERROR broadcast, moving the status on
                            // from EXPANDED.
                            if (save) {
                                savePlaylist(tempPlaylist, filename);
                            }
                        } else {
                            // A null result, for example when getResources returned null, is
                            // reported as an expand error.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (Audio556032_PlaylistManager.ACTION_SAVE.equals(action)) {
                // SAVE writes whatever is the current playlist; a null playlist or a null or empty
                // filename ends in ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(Audio556032_PlaylistManager.getCurrentPlaylist(),
                        intent.getStringExtra(Audio556032_PlaylistManager.EXTRA_FILENAME));
            }
        }
    }
    //</editor-fold>
    //
    //<editor-fold desc="auxiliary methods">
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        // A fresh PlaylistFile for each load, placed in the field before load so a CANCEL can mark
        // it while the file is read.
        storage = new Playlist.PlaylistFile();
        if (storage != null) {
            try {
                // The time is taken before the load, so a slow read does not add to the age.
                // Example: timestamp 1,000,000 and timeNow 1,090,000 give an age of 90,000 ms,
                // well below the default 86,400,000, so the playlist is FRESH.
                long timeNow = System.currentTimeMillis();
                storage.load(this, filename);
                // A cancelled or failed load leaves the result null.
                if (!storage.isCancelled() && !storage.hasError()) {
                    long age = timeNow - storage.timestamp;
                    // a non-positive maximum age accepts playlists of any age
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (storage.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Only a successful save returns early; every other path falls through to the error broadcast
     * at the end.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // Replacing the field while the status is SAVING means onDestroy leaves this file
                // alone instead of cancelling it.
                storage = new Playlist.PlaylistFile(playlist);
                if (storage != null) {
                    try {
                        // stores all data of the playlist to a file with filename 'filename'
                        storage.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        broadcastSaved(filename);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // handle any errors by broadcasting
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The filename may be null here, in which case the error broadcast carries none.
        broadcastError(filename, null);
    }
    //</editor-fold>
    //
    //<editor-fold desc="communicating with this service">
    /**
     * Set playlist status.  Update saved prefs.
     * @param state (new) playlist state (enum PlaylistStatus)
     */
    private void setStatus(PlaylistStatus state) {
        // Kept both in the field, for this instance's broadcasts, and in preferences, for
        // components that only have a context.
        status = state;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, newStatus.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before the broadcast that follows.
                edit.commit();
            }
        }
    }

    /**
     * Reads preferences rather than the field, so it works with no running service; it returns
     * UNKNOWN until setStatus has run at least once.
     */
    static PlaylistStatus getStatus(ContextWrapper ctxw) {
        SharedPreferences prefs = ctxw.getSharedPreferences(PREF_NAME, MODE_PRIVATE);

        // set default state to: UNKNOWN
        PlaylistStatus    result = PlaylistStatus.UNKNOWN;
        // -------------------------------------------------
        if (prefs != null && prefs.contains("STATUS")) {
            // The stored string is a name written by saveStatus, so valueOf maps it back to the
            // same constant.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Determine if the app is expanding a playlist.
     * @return true if expanding
     */
    static boolean isExpanding(ContextWrapper ctxw) {
        return getStatus(ctxw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determine if the app is loading or expanding the playlist.
     * @return true  if loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctxw) {
        // Each helper reads the preferences again, so two calls can see different statuses if the
        // service moves on between them.
        PlaylistStatus status = getStatus(ctxw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determine if the app is saving or expanding the playlist.
     * @return true if saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper ctxw) {
        final PlaylistStatus status = getStatus(ctxw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    /**
     * create an intent that contains all necesary data to load a playlist
     *
     * @param context the calling context (or activity)
     * @param filename the filename of the playlist to be loaded
     * @return an Intent class variable
     */
    static Intent createLoadIntent(Context context,
                                   String filename) {
        // An explicit intent with ACTION_LOAD, so only this service receives it.
        Intent result = new Intent(Audio556032_PlaylistManager.ACTION_LOAD, null,
                context, Audio556032_PlaylistManager.class);
        result.putExtra(Audio556032_PlaylistManager.EXTRA_FILENAME, filename);
        // a maximum age of zero allows loading the saved playlist regardless of its age
        result.putExtra(Audio556032_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    //
    //</editor-fold>
    //
    //<editor-fold desc="broadcasting responses">
    /**
     * Broadcast message that the playlist has been saved.
     */
    private void broadcastSaved(String filename) {
        // Carries the filename so receivers can tell which save finished.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio556032_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Broadcast message an error occurred.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers can map the name back with PlaylistStatus.valueOf to learn which operation
        // failed and whether it was cancelled.
        intent.putExtra(Audio556032_PlaylistManager.EXTRA_STATUS, status.name());
        // Null values are left out, so receivers must test for an extra before reading it.
        if (filename != null) {
            intent.putExtra(Audio556032_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audio556032_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    //</editor-fold>
    //
    //<editor-fold desc="Special constants & inner classes">
    /**
     * Name of the SharedPreferences file in which the current status is stored.
     */
    private static final String PREF_NAME = "com.evviTro.Audio556032.PlaylistManager";
    private static final String AUDIO_PACKAGE_NAME_PREFIX = "com.evviTro.Audio556032";
    /**
     * Returns the prefix shared by every action and broadcast name of this class, for example
     * ACTION_LOAD is "com.evviTro.Audio556032.PlaylistManager.action.LOAD".
     */
    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_ACTION_PREFIX;
    }
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX =
            AUDIO_PACKAGE_NAME_PREFIX + ".PlaylistManager.";
    private static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";
    /**
     * Broadcast actions extend the action prefix, so BROADCAST_ERROR is
     * "com.evviTro.Audio556032.PlaylistManager.broadcast.ERROR".
     */
    private static final String PLAYLIST_MANAGER_BROADCAST_PREFIX = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR";
    /**
     * Extras use a shorter prefix than actions, so EXTRA_FILENAME is
     * "com.evviTro.PlaylistManager.extra.FILENAME".
     */
    private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.evviTro.PlaylistManager.extra.";
    // received data item (key) keys:
    private static final String EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "PLAYLIST_ID";
    //</editor-fold>
}
