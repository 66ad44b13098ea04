/*
 * Runs playlist jobs (load from a file, expand the current playlist from resource arrays, save to
 * a file) one intent at a time on the IntentService worker thread, and reports each outcome as a
 * local broadcast. Each job goes through setStatus, which keeps the status in a field and also
 * persists it to SharedPreferences so static helpers such as isExpanding can read it from any
 * context. The expanded or loaded playlist is held in a static field shared with the rest of the
 * app, and it is set before the matching broadcast goes out. CANCEL intents are handled in
 * onStartCommand on the main thread, so they can flag the file loader and the builder while the
 * worker is still busy; the volatile fields carry that state between the two threads.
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

public class PlaylistManager extends IntentService {


    /**
     * Loader or saver of the job in progress; replaced by each load and save, and read from the
     * main thread by onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistFile playlistFile;

    private volatile Playlist.PlaylistBuilder playlistBuilder;

    static private Playlist currentPlaylist = null;

    /**
     * Set by a CANCEL intent and checked by LOAD and EXPAND; nothing in this class sets it back to
     * false.
     */
    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;


    public PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1589230791_a3a4662b3a_PlaylistManager");
    }


    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }



    @Override
    public void onCreate() {

        super.onCreate();

        // Obtained here rather than in the constructor because it needs the service as a Context.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }



    @Override
    public void onDestroy() {

        // While the status is SAVING, the file is left alone, so destroying the service does not
        // mark a save in progress as cancelled; loads still running or pending are cancelled.
        if ( (status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isRunning() || playlistFile.isPending()) ) {

            playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }

        if ( (playlistBuilder != null) && (playlistBuilder.isRunning() || playlistBuilder.isPending()) ) {

            playlistBuilder.cancel();
        }

        super.onDestroy();
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        // Runs on the main thread before the intent is queued, so cancellation takes effect while
        // onHandleIntent is still busy with an earlier LOAD or EXPAND.
        if ( (intent != null) && ("com.exampledev.Audioplayer_1589230791_a3a4662b3a.PlaylistManager.action.CANCEL".equals(intent.getAction())) ) {


            cancelled = true;

            if (playlistFile != null) {

                playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }

            if (playlistBuilder != null) {

                playlistBuilder.cancel();
            }

            stopSelf();
        }


        // The CANCEL intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }



    @Override
    protected void onHandleIntent(Intent intent) {


        if (intent != null) {


            final String action = intent.getAction();


            if ("com.exampledev.Audioplayer_1589230791_a3a4662b3a.PlaylistManager.action.LOAD".equals(action)) {


                setStatus(PlaylistStatus.LOADING);

                Playlist playlist = null;


                final String filename = intent.getStringExtra("com.exampledev.PlaylistManager.extra.FILENAME");

                // Without the extra, a playlist older than 86400000 ms (24 hours) counts as stale;
                // createLoadIntent passes 0, which turns the age check off.
                final long maxAge = intent.getLongExtra("com.exampledev.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);


                if ( (filename == null) || ("".equals(filename)) ) {


                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);

                    return;
                }



                playlist = loadPlaylist(filename, maxAge);


                // A load counts as cancelled if any of the three flags is set. Cancellation is
                // checked before the result, so a playlist loaded just before a CANCEL is still
                // reported as an error.
                if (! cancelled && ((playlistFile == null) || ! playlistFile.isCancelled()) && ((playlistBuilder == null) || ! playlistBuilder.isCancelled()) ) {


                    if (playlist != null) {

                        broadcastLoaded(filename, playlist);
                    }else {

                        // Status here tells receivers why nothing was loaded, for example STALE or
                        // NOT_FOUND, as set by loadPlaylist.
                        broadcastNotLoaded(filename);
                    }
                }else {


                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);
                }


                return;
            }



            if ("com.exampledev.Audioplayer_1589230791_a3a4662b3a.PlaylistManager.action.EXPAND".equals(action)) {


                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;


                // Expansion works on the shared current playlist, so a LOAD or an earlier EXPAND
                // must have set it first; without one, the job fails with ERROR_EXPANDING and no
                // playlist id.
                final Playlist parentPlaylist = getCurrentPlaylist();

                String parentPlaylistId = null;


                if (parentPlaylist != null) {


                    parentPlaylistId = parentPlaylist.id;


                    final int filesArrayResId = intent.getIntExtra("com.exampledev.PlaylistManager.extra.FILES_RES_ID", 0);

                    final int titlesArrayResId = intent.getIntExtra("com.exampledev.PlaylistManager.extra.TITLES_RES_ID", 0);

                    final int descriptionsArrayResId = intent.getIntExtra("com.exampledev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

                    final int trackTypesArrayResId = intent.getIntExtra("com.exampledev.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra("com.exampledev.PlaylistManager.extra.FILENAME");

                    // Saving after expansion is turned off for an empty filename; otherwise the
                    // boolean extra decides, false by default.
                    final boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra("com.exampledev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);


                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, parentPlaylist.id);

                        return;
                    }else if (parentPlaylist != null) {


                        Resources resources = getResources();

                        if (resources != null) {


                            // The builder keeps the parent's id and folder, so the expanded
                            // playlist replaces the parent under the same id.
                            playlistBuilder = new Playlist.PlaylistBuilder(parentPlaylist.id, parentPlaylist.folder);

                            if (playlistBuilder != null) {


                                String[] files = resources.getStringArray(filesArrayResId);

                                String[] titles = resources.getStringArray(titlesArrayResId);

                                String[] descriptions = resources.getStringArray(descriptionsArrayResId);

                                String[] trackTypes = resources.getStringArray(trackTypesArrayResId);


                                // Copy the parent playlist's attributes into the builder
                                Playlist.PlaylistBuilder builder = playlistBuilder;

                                builder.description = parentPlaylist.description;

                                builder.author = parentPlaylist.author;

                                builder.artwork = parentPlaylist.artwork;

                                builder.category = parentPlaylist.category;

                                // The four arrays are passed to expand in parallel, and the
                                // resource ids all default to 0 when the extra is missing.
                                playlist = builder.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }


                    // Builder cancellation is checked first, so a playlist built after a CANCEL is
                    // not published.
                    if ( (playlistBuilder != null) && (playlistBuilder.isCancelled()) ) {


                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, parentPlaylistId);
                    }else if (playlist != null) {


                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before the broadcast, and broadcastExpanded then
                        // makes the new playlist current.
                        AudioService.onPlaylistExpanded(playlist);

                        broadcastExpanded(playlist);


                        if (saveAfterExpanding) {

                            // savePlaylist goes on to set SAVING and then SAVED or ERROR_SAVING,
                            // so after a save the stored status is no longer EXPANDED.
                            savePlaylist(playlist, filename);
                        }
                    }else {


                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, parentPlaylistId);
                    }
                }else {


                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }


                return;
            }



            if ("com.exampledev.Audioplayer_1589230791_a3a4662b3a.PlaylistManager.action.SAVE".equals(action)) {


                setStatus(PlaylistStatus.SAVING);


                // Saves whatever playlist is current; with none, or no filename, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.exampledev.PlaylistManager.extra.FILENAME"));

                return;
            }



            if ("com.exampledev.Audioplayer_1589230791_a3a4662b3a.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }



    /**
     * Returns the playlist only when the file loads, is not cancelled, and is fresh; in every
     * other case it returns null with the reason left in the status. If the load is cancelled, no
     * status is set here, and the caller records CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {


        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();


        if (playlistFile != null) {

            try {


                // Taken before load so the time spent reading the file does not count toward the
                // age.
                final long now = System.currentTimeMillis();

                playlistFile.load(this, filename);


                if ( (! playlistFile.isCancelled() ) && (! playlistFile.hasError()) ) {


                    final long age = now - playlistFile.timestamp;

                    // A negative age (timestamp later than now) is also stale. Example: maxAge
                    // 86400000 and a timestamp 90000000 ms before now give age 90000000 > maxAge,
                    // so STALE and null are returned.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {

                        setStatus(PlaylistStatus.STALE);
                    }else {


                        playlist = playlistFile.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);


                        AudioService.onPlaylistLoaded(playlist);
                    }
                }else if (playlistFile.hasError()) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {


                // Caught before IOException, which it extends, so a missing file is told apart
                // from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {


                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }


        return playlist;
    }



    private void savePlaylist(Playlist playlist, String filename) {


        // Reported as an error broadcast at once, without creating a file writer.
        if ( (playlist == null) || (filename == null) || ("".equals(filename)) ) {


            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);

            return;
        }


        setStatus(PlaylistStatus.SAVING);


        playlistFile = new Playlist.PlaylistFile(playlist);

        if (playlistFile != null) {


            try {


                playlistFile.save(this, filename);


                setStatus(PlaylistStatus.SAVED);

                broadcastSaved(filename);
            } catch (IOException e) {


                e.printStackTrace();


                setStatus(PlaylistStatus.ERROR_SAVING);

                broadcastError(filename, null);
            }
        }
    }



    /**
     * Every status change is written through to preferences, so the static getters see the same
     * value as this service.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        saveStatus("STATUS", status);
    }



    private void saveStatus(String filename, PlaylistStatus status) {

        SharedPreferences preferences = getSharedPreferences("com.exampledev.Audioplayer_1589230791_a3a4662b3a.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null) {


            SharedPreferences.Editor preferences_editor = preferences.edit();

            if (preferences_editor != null) {


                preferences_editor.putString(filename, status.name());

                // commit writes synchronously, so the new status is stored before the caller goes
                // on to broadcast.
                preferences_editor.commit();
            }
        }
    }



    /**
     * Reads the persisted status, so it works without a reference to the service. The stored text
     * always comes from status.name() in saveStatus, so valueOf finds a matching constant; UNKNOWN
     * is returned when nothing is stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences("com.exampledev.Audioplayer_1589230791_a3a4662b3a.PlaylistManager", Context.MODE_PRIVATE);


        if ( (preferences != null) && preferences.contains("STATUS") ) {

            status = PlaylistStatus.valueOf(preferences.getString("STATUS", status.name()));
        }

        return status;
    }



    /**
     * These checks use the stored status, so they reflect the last job started or finished, not
     * whether the service is running now.
     */
    static boolean isExpanding(ContextWrapper context) {

        return (getStatus(context) == PlaylistStatus.EXPANDING) ? true : false;
    }



    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);

        return ( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) ) ? true : false;
    }



    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);

        return ( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) ) ? true : false;
    }



    static Intent createLoadIntent(Context context, String filename) {

        Intent loadIntent = new Intent("com.exampledev.Audioplayer_1589230791_a3a4662b3a.PlaylistManager.action.LOAD", null, context, com.evviTro.PlaylistManager.class);

        loadIntent.putExtra("com.exampledev.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 skips the staleness check, so the saved playlist is used whatever its
        // timestamp.
        loadIntent.putExtra("com.exampledev.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return loadIntent;
    }



    /**
     * Broadcast actions are this prefix plus a "broadcast." suffix, so receivers build their
     * filters from it.
     */
    static public String getActionPrefix() {

        return "com.exampledev.Audioplayer_1589230791_a3a4662b3a.PlaylistManager.";
    }



    private void broadcastLoaded(String filename, Playlist playlist) {

        if (playlist != null) {


            Intent broadcastIntent = new Intent();

            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");

            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    

            // Made current before sending, so a receiver calling getCurrentPlaylist sees the
            // playlist named by the PLAYLIST_ID extra.
            setCurrentPlaylist(playlist);

            broadcastIntent.putExtra("com.exampledev.PlaylistManager.extra.FILENAME", filename);

            broadcastIntent.putExtra("com.exampledev.PlaylistManager.extra.PLAYLIST_ID", playlist.id);


            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }



    private void broadcastNotLoaded(String filename) {


        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);


        broadcastIntent.putExtra("com.exampledev.PlaylistManager.extra.STATUS", status.name());

        broadcastIntent.putExtra("com.exampledev.PlaylistManager.extra.FILENAME", filename);


        broadcastManager.sendBroadcast(broadcastIntent);
    }



    private void broadcastExpanded(Playlist playlist) {

        if (playlist != null) {


            Intent broadcastIntent = new Intent();

            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");

            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);


            setCurrentPlaylist(playlist);

            broadcastIntent.putExtra("com.exampledev.PlaylistManager.extra.PLAYLIST_ID", playlist.id);


            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }



    private void broadcastSaved(String filename) {


        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);


        broadcastIntent.putExtra("com.exampledev.PlaylistManager.extra.FILENAME", filename);


        broadcastManager.sendBroadcast(broadcastIntent);
    }



    /**
     * STATUS is always included so receivers can tell which job failed and how; filename and
     * playlist id are added only when known, for example null for both when an expand finds no
     * current playlist.
     */
    private void broadcastError(String filename, String parentPlaylistId) {


        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);


        broadcastIntent.putExtra("com.exampledev.PlaylistManager.extra.STATUS", status.name());


        if (filename != null) {

            broadcastIntent.putExtra("com.exampledev.PlaylistManager.extra.FILENAME", filename);
        }

        if (parentPlaylistId != null) {

            broadcastIntent.putExtra("com.exampledev.PlaylistManager.extra.PLAYLIST_ID", parentPlaylistId);
        }


        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
