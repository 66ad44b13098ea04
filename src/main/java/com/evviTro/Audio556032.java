/*
 * Shows one audio playlist in a RecyclerView with a play bar. Playback is driven by sending start
 * intents to a bound AudioService, and local broadcasts from that service keep the bar and the
 * list current. The playlist is either built at once from resource arrays or loaded and expanded
 * by Audio556032_PlaylistManager, whose broadcasts hand the result back through
 * PlaylistManagerReceiver. onStart binds the service and registers three receivers, and onStop
 * undoes each of these, so the two must stay paired. Shuffle and repeat modes persist in shared
 * preferences. Context-menu actions route ringtone setting through two permission steps and track
 * info through dialogs.
 */
package com.evviTro;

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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * Acts as the click listener for the play bar buttons, and as the row-selection listener and
 * context-menu populator that AudioListAdapter calls back into. Row taps and long presses
 * therefore all end in methods of this activity.
 */
public class Audio556032 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemSelectedListener, AudioListAdapter.ContextMenuPopulator {

    //-----------------------------------------------------------------------
    // Package-protected variables
    //-----------------------------------------------------------------------
    boolean showingTrackInfo;

    
    //-----------------------------------------------------------------------
    // Static private variables
    //-----------------------------------------------------------------------
    private static boolean initialized = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it about this activity
     * with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    
    //-----------------------------------------------------------------------
    // Constants
    //-----------------------------------------------------------------------
    static final int DIALOG_SHOW_TRACK_INFO = 2;
    /**
     * Dialog ids for showDialog. DIALOG_GET_TRACK_INFO shows a spinner and, in onPrepareDialog,
     * starts the fetch; DIALOG_SHOW_TRACK_INFO then displays the fields that showTrackInfo stored.
     */
    static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It is kept
     * apart from the permission request codes 1 to 3, which are the context-menu types.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    
    //-----------------------------------------------------------------------
    // Private variables
    //-----------------------------------------------------------------------
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, set even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether the title may be
     * overwritten.
     */
    private String statusText;
    /**
     * Filled only by onServiceConnected and cleared in onDestroy, not in onStop, so after
     * unbinding it can still point at the last service.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set when cacheServiceConnection connects. Where it is null, the context-menu cache actions
     * fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop; the task reads the activity's playlist and services
     * directly, so it must not outlive the bindings.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * The inflated track info layout, created in onCreateDialog and refilled by onPrepareDialog;
     * onSaveInstanceState reads the current scroll of its scrollview.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, saved in instance state and applied after layout in
     * onPrepareDialog. showTrackInfo and updateTrackInfoView reset it to 0 for new content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It survives recreation through the "GettingTrackInfo"
     * key, and a non-null value makes onCreate load the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * Running info task, cancelled from onDestroy or when the user cancels the spinner dialog;
     * showTrackInfo clears it when results arrive.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri compared by isNewBadHtml: a live stream whose uri equals it is shown without a metadata
     * fetch. It is stored under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from Audio556032_PlaylistManager instead of the resource
     * arrays. In that case onStop saves it and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next refreshAdapter or service connection starts track 0; onCreate clears it,
     * and so does each use.
     */
    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Only set in onCreateOptionsMenu when needRefreshAction holds. While it is null,
     * startRefreshAnimation just records startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was asked for before the menu existed; onCreateOptionsMenu
     * starts it once the item is found. Saved in instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh action stays in the options menu. It is set for expandable
     * playlists and saved in instance state.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    private AudioCacheController cacheController;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 marks a colour not yet looked up; onCreate keeps a value that is already set.
     */
    int accentColor = -1;
    /**
     * Menu type 1, 2 or 3 (ringtone, notification, alarm) and the row waiting on a permission,
     * with -1 meaning none. They carry the request across the rationale dialog, the system
     * permission request and the write-settings screen, and each end of those flows resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPosition = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the text of the visible one instead
     * of queuing another.
     */
    private Toast toast = null;
    /**
     * Colours for the play bar icons and text. applyColors replaces both in onCreate and again
     * when the toolbar swatch arrives. The secondary colour tints the shuffle and repeat
     * indicators while they are off.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * bindRequested goes true when bindService is called, and serviceBound when the connection
     * arrives. onStop unbinds if either is set, so a bind still in progress is released too.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the context-menu entries; each is checked both when the menu is built and when
     * its entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, the main thread, and used to post dialog
     * work from task callbacks onto it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1. refreshAdapter or
     * onServiceConnected plays it once and resets it.
     */
    private int autoPlayTrack = -1;
    
    
    //-----------------------------------------------------------------------
    // A task which updates the cache state of the playlist's items.
    //-----------------------------------------------------------------------
    final class PlaylistCacheTask extends AsyncTask {


        /**
         * Must be set before execute, since doInBackground dereferences it without a check.
         */
        Audio556032 activity;
        
        @Override
        protected final void onCancelled() {
            
        }


        /**
         * Reconciles the cache service's record of each playlist item with the files on disk and
         * with what the audio service is playing. It returns true when any record changed, so
         * onPostExecute redraws the list. With no audio service, only the saved and downloaded
         * states are checked. It runs off the main thread, and the loop tests isCancelled before
         * each item so that onStop's cancel ends it early.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean ret = false;
            
            if (currentPlaylist != null && activity.audioCacheService != null) {
                
                // online decides whether a cache file may count as present; wifi decides whether
                // queued downloads are started.
                boolean online = NetworkChecker.isCacheAllowed();
                boolean wifi = NetworkChecker.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service plays another playlist, the empty item stands in for the
                    // current one, which keeps the item.matches call below free of null.
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // A saved file whose cache file is no longer available
                                    if (!(online && activity.cacheFileExists(cacheItem.fileName))) {
                                        // Unmarked as saved when caching is not allowed or its
                                        // file is missing; ret makes the list redraw.
                                        activity.audioCacheService.setFileSaved(uri, false);
                                        ret = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (online && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFileSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setFileStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    ret = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items only start downloading when wifi allows it;
                                // non-cacheable items and live streams stay queued.
                                if (wifi && state == CacheItem.CacheState.QUEUED) {
                                    // Start caching queued remote files
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.requestCache(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setFileStatus(uri, CacheItem.CacheState.STOPPED);
                                    ret = true;
                                }
                            }

                            // The service's current item takes its status from the service:
                            // STREAMING or PLAYING while playing, PAUSED when paused. In any other
                            // state the continue leaves its record and ret untouched.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setFileStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setFileStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFileStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                ret = true;
                            }
                        }
                    }
                } else {
                    // Same saved and downloaded checks as above, without any playback state.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // A saved file that is still present needs no change, so
                                    // continue skips setting ret.
                                    if (online && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFileSaved(uri, false);
                                } else {
                                    // Only finished downloads need reconciling; other unsaved
                                    // records are left as they are.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (online && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFileSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setFileStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                ret = true;
                            }
                        }
                    }
                }
                
            }

            return ret;
        }


        @Override
        protected final void onPostExecute(Object resultObject) {
            // doInBackground returns a boolean on every path, so the cast and unboxing hold. A
            // cancelled task or an unchanged result skips the redraw.
            Boolean result = (Boolean) resultObject;
            if (!isCancelled()) {
                if (result) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
    
    
    //-----------------------------------------------------------------------
    // Overrides
    //-----------------------------------------------------------------------
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }


    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio556032_activity_title);
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers and before onStop unregisters them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio556032_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id declared in its own file.
            stub.setInflatedId(View.NO_ID);
            // inflate returns the inflated view. If nothing came back the stub is hidden, and the
            // control lookups below then find nothing and skip their listeners.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Initialize media player controls here
        if (playButton == null) {
            // Cached here; setPlayPauseVisible repeats the lookup if it is still null.
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // The other buttons are not kept; applyColors and the indicator updaters find them again
        // by id.
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Used without a null check here, and later in playTrack and the receivers, so the layout
        // must contain R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the accent color has not been looked up yet.
        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        boolean shouldRefresh;
        if (savedInstanceState != null) {
            // shouldRefresh starts as whether the info dialog was showing, and a pending info
            // request forces it too. It later picks a max age of 0 for the playlist load.
            shouldRefresh = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = shouldRefresh;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                shouldRefresh = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back on the play bar before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            shouldRefresh = false;
        }

        final Intent newIntent = getIntent();
        // Read only on a fresh start; a recreated screen keeps autoPlayTrack at -1.
        if (newIntent != null && savedInstanceState == null) {
            // Keep track of which track we were asked to play, once: a recreated screen has
            // asked for it already
            autoPlayTrack = newIntent.getIntExtra("AutoPlayTrack", -1);
            newIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is not already loading or expanding, this chooses the playlist source
        // now; otherwise the running job answers through PlaylistManagerReceiver.
        if (!Audio556032_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio556032_track_types, R.array.Audio556032_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. It drops to 0 when
                // the info dialog was showing or an info request was pending.
                long maxAge = 24 * 60 * 60 * 1000L;
                if (showingTrackInfo || shouldRefresh) {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            } else {
                // Creates a playlist from the resource arrays
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same name as in expandPlaylist, so both sources describe one playlist.
                builder.name = "Audio556032/playlist_2";
                builder = builder.fromResources(this, R.array.Audio556032_track_files, R.array.Audio556032_track_titles, R.array.Audio556032_track_descriptions, R.array.Audio556032_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.playlistMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                // audioService is still null this early, because binding starts in onStart.
                // refreshAdapter therefore only sets the adapter and the scroll, and any autoplay
                // waits for onServiceConnected.
                refreshAdapter();
            }
        } else {
            // On a fresh start the flags are computed now; after recreation the restored values
            // are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio556032_track_types, R.array.Audio556032_track_files);
            }

            if (Audio556032_PlaylistManager.isExpanding(this)) {
                // Show the refresh progress bar
                startRefreshAnimation();
            }
        }

		// Set volume control stream type to music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

        // The rotation is recorded only when a default display exists.
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyColors for the toolbar theme's text colour until onToolbarSwatchReady
        // supplies a real one.
        applyColors(-1);
    }


    /**
     * Sets primaryColor from the argument, or from the toolbar theme's text colour when the
     * argument is -1, and derives secondaryColor from it. Play, pause, previous, next, the title
     * and both times get the primary colour; the shuffle and repeat indicators get the secondary.
     * As an ARGB int, -1 is also opaque white, so white passed in is read as "use the theme".
     */
    private void applyColors(int color) {
        if (color == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A resId of 0 means the attribute did not resolve, and primaryColor keeps its
            // previous value.
            if (resId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, resId));
            }
        } else {
            primaryColor = color;
        }
        // Without a toolbar theme, the secondary colour equals the primary one.
        secondaryColor = primaryColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, resId), primaryColor);
        }

        ImageView button = findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        text = findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        button = findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        text = findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
    }


    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
        // -1 means no colour was extracted, so the controls keep their background. applyColors
        // then falls back to the theme when bodyTextColor is -1 as well.
        if (backgroundColor != -1) {
            // The bar background changes only for a real colour.
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(bodyTextColor);
    }


    private static String getEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Binds the audio service, registers the three local receivers and refreshes the play bar.
     * Each receiver is only created when its field is null, and onStop nulls the fields after
     * unregistering, so a second onStart does not register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Update the player type in case it changed while we were out of focus
        playerType = PodcastPreferences.getPlayerType(this);
        
        // bindRequested stops a second bind while the first connection is still pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // Start action with player type 0. BIND_AUTO_CREATE creates the service if it is not
            // running, and the result arrives in audioServiceConnection.
            Intent intent = new Intent("com.evviTro.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evviTro.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // These five actions are the ones AudioServiceReceiver handles.
            IntentFilter filter = new IntentFilter("com.evviTro.broadcast.STATE_CHANGED");
            filter.addAction("com.evviTro.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evviTro.broadcast.POSITION_CHANGED");
            filter.addAction("com.evviTro.broadcast.TRACK_CHANGED");
            filter.addAction("com.evviTro.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // The outcome of SetRingtoneService, which setAsRingtone starts.
            IntentFilter filter = new IntentFilter("com.evviTro.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evviTro.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Replies from the playlist manager to the LOAD, SAVE and EXPAND requests sent by
            // loadPlaylist, savePlaylist and expandPlaylist.
            IntentFilter filter = new IntentFilter("com.evviTro.Audio556032.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evviTro.Audio556032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evviTro.Audio556032.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evviTro.Audio556032.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evviTro.Audio556032.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the connection arrives audioService may be null, so this usually shows the idle
        // "no track" state; onServiceConnected calls it again.
        updateNowPlayingUi();
    }


    /**
     * Only expandable playlists are refreshed. An EXPANDED status triggers expandPlaylist and
     * returns, a SAVED status reloads the saved file with a one-day max age, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            // Update the playlist in case it was expanded or saved while the
            // activity was in the background
            PlaylistStatus status = Audio556032_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000L;
                loadPlaylist(maxAge);
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onPause() {
		super.onPause();

        // Saves the list position each time the screen leaves the foreground, so
        // restoreListPosition can scroll back.
        savePlaybackState();

        retainingConfig = false;
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
    }


    /**
     * Saves the playlist, stops the cache task, unbinds and unregisters, in that order. It then
     * drops the cached seek bar and title view, so the next updateNowPlayingUi finds them again
     * and rewrites the title.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, so a second save does not start
        // alongside it.
        if (playlistExpandable && !Audio556032_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding when only bindRequested is set releases a bind whose connection has not
        // arrived yet.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        // A null seekBar also ends progressUpdater's chain, since its run does nothing without
        // one.
        seekBar = null;

        stopRefreshAnimation();
    }


    @Override
    public void onDestroy() {
        // Cancels the running info task and drops the pending item and service before the activity
        // goes away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }


    @Override
	public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
	protected void onUserLeaveHint() {
    }


	@Override
	public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);

        // Only written when set, so otherwise onCreate reads null for "GettingTrackInfo".
        if (pendingItem != null) {
            out.putParcelable("GettingTrackInfo", pendingItem);
        }
        out.putString("LastBad7Html", lastBadHtml);
        out.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read live from the dialog while it shows. Otherwise the key is left out
        // and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                out.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        out.putString("TrackInfoTitle", trackInfoTitle);
        out.putString("TrackInfoAlbum", trackInfoAlbum);
        out.putString("TrackInfoArtist", trackInfoArtist);
        out.putString("TrackInfoYear", trackInfoYear);
        out.putString("TrackInfoShoutcast", trackInfoShoutcast);
        out.putString("TrackInfoDescription", trackInfoDescription);
        out.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        out.putBoolean("NeedRefreshAction", needRefreshAction);
        out.putBoolean("PlaylistIsExpandable", playlistExpandable);
        out.putString("StatusText", statusText);
	}


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. The builder
     * carries only the name, modes and class, and becomes the manager's current playlist before
     * the service starts. The array ids and file name travel as extras, and SAVE_AFTER_EXPANDING
     * makes the manager write the result. The answer comes back as PLAYLIST_EXPANDED or as an
     * ERROR broadcast, and PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops the refresh
     * animation.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.evviTro.Audio556032.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio556032_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio556032/playlist_2";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        Audio556032_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.evviTro.PlaylistManager.extra.FILES_RES_ID", R.array.Audio556032_track_files);
        serviceIntent.putExtra("com.evviTro.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio556032_track_titles);
        serviceIntent.putExtra("com.evviTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio556032_track_descriptions);
        serviceIntent.putExtra("com.evviTro.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio556032_track_types);
        serviceIntent.putExtra("com.evviTro.PlaylistManager.extra.FILENAME", "Audio556032_playlist.json");
        serviceIntent.putExtra("com.evviTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        // If the menu is not built yet, the animation is deferred through startProgressWhenReady.
        startRefreshAnimation();
    }


    /**
     * Creates the list adapter once and afterwards only swaps its playlist. It then restores the
     * saved scroll and handles any pending autoplay when both playlist and service exist.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio556032));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so this reads "stopped OR (paused AND another
                // playlist)". For example, autoPlayTrack 3 with the service paused on this same
                // playlist plays nothing, and autoPlayTrack is still reset to -1 so it is not
                // tried again.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            } else {
                // If autoplay is not pending and there's no auto play track,
                // just leave
                return;
            }

            // Reached only after one of the two autoplay branches ran.
            autoPlayPending = false;
        }
    }


    @Override
    public final void onPlaylistItemSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * The local playlist moves to the row first, then the service receives the same playlist with
     * its retries and completion check reset.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The adapter's item serves only as a check that the row exists; with no adapter, or no
        // item at that position, nothing is sent.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setCompletionTrackChecked(false);
            // The action comes from the service itself, and TRACK_INDEX picks the row.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evviTro.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the view makes updateNowPlayingUi rewrite the title for the new track.
            trackTitleView = null;
            // Without a binding, the same intent is used to bind and the connection callback
            // refreshes the bar. With a binding, the bar is refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }


    /**
     * Gets the shared preferences of the audio activity.
     *
     * @return the SharedPreferences for the audio activity
     */
    private SharedPreferences getPrefs() {
        // A file of its own, separate from getPreferences(MODE_PRIVATE), which holds the list
        // position under this activity's class name.
        return getSharedPreferences("com.evviTro.AudioActivity", Context.MODE_PRIVATE);
    }


    /**
     * Applies the repeat mode to the service, the local playlist and the indicator, then stores it
     * with commit, which writes synchronously. Text is shown only when it is non-empty; the menu
     * passes null, so only button presses show a toast.
     */
    private void changeRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }


    /**
     * Sets the mode on the local playlist and on the service's playlist, reshuffling each for
     * SHUFFLE. It then updates the indicator, stores the mode and shows the optional text.
     */
    private void changePlaylistMode(Playlist.PlaylistMode playlistMode, String text) {
        Playlist audioServicePlaylist;
        if (playlist != null) {
            playlist.playlistMode = playlistMode;

            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        } else {
            audioServicePlaylist = null;
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                // The service's list is only reshuffled when its order differs from the local one.
                // After onServiceConnected both fields can hold the same object, which was already
                // shuffled above.
                if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }


    /**
     * Tries the stored preference first, then the local playlist, then the service, then OFF. The
     * preference read falls back to OFF itself, so the later steps only run when getPrefs returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }
    
    
    /**
     * Same chain as getRepeatMode, ending in SEQUENTIAL.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode playlistMode = loadShuffleMode();
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.playlistMode;
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }


    /**
     * Reads the stored repeat mode.
     *
     * @return the repeat mode read from storage, or null if the preferences are unavailable
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultMode = Playlist.RepeatMode.OFF.name();
            String mode = prefs.getString("REPEAT_MODE", defaultMode);
            // valueOf throws IllegalArgumentException if the stored text is not a constant name.
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }

        return repeatMode;
    }


    /**
     * Reads the stored playlist (shuffle) mode.
     *
     * @return the playlist mode read from storage, or null if the preferences are unavailable
     */
    private Playlist.PlaylistMode loadShuffleMode() {
        Playlist.PlaylistMode playlistMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultMode = Playlist.PlaylistMode.SEQUENTIAL.name();
            String mode = prefs.getString("PLAYLIST_MODE", defaultMode);
            playlistMode = Playlist.PlaylistMode.valueOf(mode);
        }

        return playlistMode;
    }


    /**
     * Scrolls to the index that savePlaybackState stored, or to 0 on the first run.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Restore the position in the list
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }


    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        // NO_POSITION (-1) is returned when no row is fully visible, and it is stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Save our position in the list
                editor.putInt("listIndex", listIndex);

                if (playlist != null) {
                    // The playback state and current index are saved as well when a playlist
                    // exists.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                
                editor.commit();
            }
        }
    }

    /**
     * Inflates the list menu and either pins share to the toolbar with its icon or removes it. The
     * refresh item is kept only for refreshable playlists, and a deferred refresh animation starts
     * now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } 
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } 
        else {
            // refreshMenuItem stays null, so starting and stopping the animation only touch the
            // flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each showing of the menu and checks the radio entries that match the current
     * modes. Any shuffle mode other than SEQUENTIAL checks "on", and a repeat mode other than
     * ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                MenuItem submenuItem;
                submenuItem = submenu.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int submenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        submenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        submenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem submenuItem = submenu.findItem(submenuItemId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                ret = true;
                break;

            // ret stays false for both shuffle entries, so the item is also passed to super after
            // the change.
            case R.id.shuffle_mode_off:
                changePlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                changePlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            // The repeat entries act only when a playlist exists; otherwise super gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    changeRepeatMode(Playlist.RepeatMode.OFF, null);
                    ret = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    changeRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    ret = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    changeRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    ret = true;
                }
                break;

            case R.id.refresh: {
                ret = true;

                // Make sure the current state is saved before starting the
                // refresh
                savePlaybackState();
                // The manager's answer arrives in PlaylistManagerReceiver.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Builds the share text from the service's now-playing text, skipped when it is the
            // no_track string, plus the item's uri when shareable. Without a track it uses the
            // playlist's current item, and with nothing at all it uses the app's share link.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else {
                    // Use the playlist's current track if the service has
                    // nothing loaded
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = getListeningText(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getShareLink(this, accentColor));
                }
                
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                ret = true;
                break;
            }

            case R.id.stop:
                ret = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
        }

        if (ret) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }


    /**
     * True when the service is bound and holds a playlist matching this one, whatever its playback
     * state; several UI paths use it to ignore another playlist's playback.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }


    /**
     * Group ids encode the action: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound,
     * 4 share. The item id carries the row position, which onContextItemSelected reads back. Rows
     * outside the playlist get no entries.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone as well as the switch.
            if (ringtoneEnabled && isPhone()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }


    /**
     * Reads the row from the item id and the action from the group id; unknown groups, or an id of
     * -1, go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean ret = false;

        int position = item.getItemId();
        if (position != -1) {
            ret = true;
            AudioItem menuItem;
            switch (item.getGroupId()) {
                case 1: // Ringtone
                    if (ringtoneEnabled) {
                        // Groups 1 to 3 share one flow: the write-settings permission comes first,
                        // then storage. Both end in setAsRingtone with the menu type mapped to a
                        // RingtoneManager type.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2: // Notification sound
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3: // Alarm sound
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4: { // Share
                    Intent intent = null;
                    if (shareEnabled) {
                        if (playlist != null) {
                            menuItem = playlist.getItem(position);
                            if (menuItem != null) {
                                String text = getListeningText(menuItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppUtils.getShareLink(this, accentColor));
                                }
                                
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                case 6: { // Track info
                    if (playlist != null) {
                        menuItem = playlist.getItem(position);
                        if (menuItem != null) {
                            // onPrepareDialog for this dialog picks up pendingItem and starts the
                            // fetch.
                            pendingItem = menuItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                }
                
                // Download and then play. A PLAY intent for the service is wrapped in a
                // PendingIntent for the cache service to fire after the download, along with a
                // pending playlist load intent for the manager. IdGenerator.next gives each
                // PendingIntent its own request code, so the two are not matched to each other or
                // to earlier ones. Live streams and non-cacheable items are ignored.
                case 11: { // Download and play
                    if (playlist != null) {
                        menuItem = playlist.getItem(position);
                        if (menuItem != null && menuItem.isCacheable() && !menuItem.type.isLiveStream()) {
                            int playRequestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String itemTitle = menuItem.title;
                            Intent intent = new Intent("com.evviTro.audio.action.PLAY", null, this, AudioService.class);
                            
                            intent.putExtra("com.evviTro.extra.TRACK_INDEX", position);
                            intent.putExtra("com.evviTro.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.evviTro.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("com.evviTro.extra.PLAYLIST_MANAGER_PREFIX", Audio556032_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                intent.putExtra("com.evviTro.extra.TITLE", itemTitle);
                            }

                            Intent updateIntent = Audio556032_PlaylistManager.createLoadIntent(this, "Audio556032_playlist.json");
                            intent.putExtra("com.evviTro.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), updateIntent, 0));
                            
                            PendingIntent pendingIntent = PendingIntent.getService(this, playRequestCode, intent, 0);
                            if (pendingIntent != null) {
                                // The bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent with the autoplay extras.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(menuItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.evviTro.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.evviTro.extra.FROM_URI", menuItem.uri);
                                    downloadIntent.putExtra("com.evviTro.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.evviTro.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                
                case 12: { // Download only
                    if (playlist != null) {
                        menuItem = playlist.getItem(position);
                        if (menuItem != null && menuItem.isCacheable() && !menuItem.type.isLiveStream()) {
                            // Download only, with no autoplay, through the bound service or a
                            // DOWNLOAD intent.
                            if (audioCacheService != null) {
                                audioCacheService.requestCache(menuItem.uri);
                            } else {
                                Intent intent = new Intent("com.evviTro.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evviTro.extra.FROM_URI", menuItem.uri);
                                intent.putExtra("com.evviTro.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                
                case 13: { // Cancel download
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        menuItem = playlist.getItem(position);
                        if (menuItem != null) {
                            audioCacheService.cancelDownload(menuItem.uri);
                        }
                    }
                    break;
                }

                case 14:
                case 15: { // Play
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16: { // Pause
                    // Pause, like stop below, only acts on the row the service is currently
                    // playing from this playlist.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setCompletionTrackChecked(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case 17: { // Stop
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setCompletionTrackChecked(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                // On the current row, the service seeks to 0 and the stored progress is cleared.
                // On another row, only the stored progress is cleared, which needs the cache
                // service. The list redraws when either happened.
                case 18: { // Reset position
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setCompletionTrackChecked(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setFileProgress(playlist.getUri(position), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setFileProgress(playlist.getUri(position), 0);
                            updated = true;
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 19: { // Delete cached file
                    if (playlist != null) {
                        menuItem = playlist.getItem(position);
                        if (menuItem != null) {
                            if (audioCacheService != null) {
                                // Deletes through the bound cache service, or else with a DELETE
                                // intent.
                                audioCacheService.deleteCachedFile(menuItem.uri);
                            } else {
                                Intent intent = new Intent("com.evviTro.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evviTro.extra.FROM_URI", menuItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default:
                    ret = false;
                    break;
            }
        }

        if (ret) {
            return ret;
        } else {
            // The user didn't select an item this object can handle, so pass
            // the call on
            return super.onContextItemSelected(item);
        }
    }


    /**
     * Records the pending type and row. If storage permission is missing it asks for it, first
     * showing a rationale dialog when Android wants one; if it is already granted, it sets the
     * sound now and clears the pending values. The menu type doubles as the permission request
     * code, which onRequestPermissionsResult maps back to 1, 2 or 3.
     */
    private void requestStoragePermission(int menuType, int position) {
        this.pendingPermissionType = menuType;
        this.pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType still holds menuType here unless a later
                                // request replaced it.
                                ActivityCompat.requestPermissions(Audio556032.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                // No explanation needed, so we can request the permission directly. The callback
                // method gets the result of the request.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, menuType);
            }
        } else {
            // Permission has already been granted
            switch (menuType) {
                case 1:
                    // Menu types 1, 2 and 3 map to the RingtoneManager types, the only values
                    // getTypeLabel accepts.
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingPosition = -1;
        }
    }


    /**
     * One listener serves both buttons and switches on which one was pressed; dismissing the
     * dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }


    /**
     * Request codes 1 to 3 are the context-menu types; a grant sets the sound for pendingPosition.
     * The pending values are cleared after every result, including codes handled by super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPosition = -1;
    }


    /**
     * Shows the rationale, then opens the system screen for this package's write-settings
     * permission; onActivityResult continues when the user comes back.
     */
    private void requestSettingsPermission(int menuType, int position) {
        this.pendingPermissionType = menuType;
        this.pendingPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPosition = -1;
            }
        });
    }


    /**
     * Below Android 6.0 (API 23) the check is skipped and the method returns true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }


    /**
     * Takes a fetch result and shows it. Pending state is cleared first, so cancelling the spinner
     * afterwards changes nothing, and the dialog work is posted to handler because the callback
     * may come from a task. With metadata, the title gets two line breaks and the stream title,
     * and a five-line block lists status, listeners, peak, maximum and bitrate. Artist, album and
     * year are blanked, so onPrepareDialog hides those sections.
     */
    void showTrackInfo(final AudioItem item, final MediaItem mediaItem) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String newline = System.getProperty("line.separator");
                    // MediaItem.empty() is compared by reference.
                    if (mediaItem != null && mediaItem != MediaItem.empty()) {
                        if (mediaItem.getTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + mediaItem.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder sb = new StringBuilder();
                        // A non-zero status reads as online.
                        sb.append(getString((mediaItem.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline);
                        sb.append(getString(R.string.metadata_current_listeners, mediaItem.currentListeners, mediaItem.uniqueListeners)).append(newline);
                        sb.append(getString(R.string.metadata_peak_listeners, mediaItem.peakListeners)).append(newline);
                        sb.append(getString(R.string.metadata_max_listeners, mediaItem.maxListeners)).append(newline);
                        sb.append(getString(R.string.metadata_bitrate, mediaItem.bitrate));
                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New content starts at the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Clears the pending track info fetch.
     */
    void resetTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Sets the track info dialog back to its top.
     */
    void updateTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /**
     * Removes the track info dialog, so its next show builds it afresh.
     */
    void refreshTrackInfo() {
        removeDialog(DIALOG_SHOW_TRACK_INFO);
    }


    /**
     * True for a non-null uri that differs from lastBadHtml. For example, with lastBadHtml null
     * any uri gives true, and a null uri gives false.
     */
    private boolean isNewBadHtml(String uri) {
        boolean ret = false;
        if (uri != null && !uri.equals(lastBadHtml)) {
            ret = true;
        }
        return ret;
    }

    
    /**
     * showDialog calls this once per id and reuses the dialog until removeDialog, which is why
     * refreshTrackInfo and the spinner paths remove theirs. The info dialog clears
     * showingTrackInfo on OK or cancel; cancelling the spinner cancels a running task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                // Inflated with no parent because the dialog supplies the container.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView);
                
                dialog = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
					public final void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }
                
            default:
                dialog = super.onCreateDialog(id);
        }
        
        return dialog;
    }


    /**
     * Runs on every showDialog, including the re-show after recreation. The info dialog is filled
     * from the stored fields, and each section is hidden when its text is empty; the spinner
     * starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                // Skipped when the dialog is not meant to be showing.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Posted so the saved offset is applied after the new text has been
                            // laid out.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GET_TRACK_INFO: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams use LiveStreamInfoTask unless their uri equals lastBadHtml; in
                    // that case the dialog opens at once with no metadata.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                                @Override
                                public final void onTrackInfoLoaded(final MediaItem mediaItem) {
                                    showTrackInfo(item, mediaItem);
                                }
                            };

                            LiveStreamInfoTask metadataTask = new LiveStreamInfoTask(callback);
                            pendingTask = metadataTask;
                            metadataTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, MediaItem.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                            @Override
                            public final void onTrackInfoLoaded(final MediaItem mediaItem) {
                                showTrackInfo(item, mediaItem);
                            }
                        };

                        // Assets are opened as file descriptors with the playlist folder as a
                        // prefix: folder "music" and uri "a.mp3" give "music/a.mp3". Other items
                        // go to StreamTrackInfoTask by uri.
                        if (item.isAsset()) {
                            LocalTrackInfoTask localTask = new LocalTrackInfoTask(callback);
                            pendingTask = localTask;
                            try {
                                String fileUri = item.uri;
                                String selectedAudioFolder = playlist.folder;
                                if (selectedAudioFolder != null && !"".equals(selectedAudioFolder)) {
                                    fileUri = selectedAudioFolder + "/" + fileUri;
                                }

                                // openFd throws IOException when the asset is missing or stored
                                // compressed.
                                localTask.execute(getAssets().openFd(fileUri));
                            } catch (IOException e) {
                                // On failure the pending state is cleared and showTrackInfo gets
                                // null, so the dialog shows the title and description only.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
                            pendingTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                    }
                } else {
                    // No item is pending, so just close the progress dialog
                    if (handler != null) {
                        // Posted rather than called directly, since the dialog is still being
                        // prepared.
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }


    /**
     * After the write-settings screen, a granted permission moves a pending request on to the
     * storage step; a refusal clears it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPosition != -1) {
                        // Settings permission granted, so continue with the
                        // storage permission request
                        requestStoragePermission(pendingPermissionType, pendingPosition);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPosition = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    private boolean isPhone() {
        // Devices without telephony report no phone type
        boolean ret = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            // A missing TelephonyManager is also treated as a phone.
            ret = true;
        }

        return ret;
    }


    private void setAsRingtone(int position, int ringtoneType) {
        // The checks run in order: storage mounted, playlist present, valid row, not a live
        // stream, and a phone for TYPE_RINGTONE. The folder is sent along so the service
        // can find asset-based items.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem menuItem = null;
                if (playlist.isValidIndex(position)) {
                    menuItem = playlist.getItem(position);
                }
                if (menuItem != null) {
                    if (menuItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService reports back with RINGTONE_SET or ERROR broadcasts to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evviTro.SetRingtoneService.AUDIO_ITEM", menuItem);
                        intent.putExtra("com.evviTro.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.evviTro.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Accepts only the RingtoneManager ringtone, notification and alarm types and throws for
     * anything else. Menu type 3 must be mapped to TYPE_ALARM first.
     */
    private String getTypeLabel(int ringtoneType) {
        String ret = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ret = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ret = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                ret = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ret;
    }


    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, so a read-only mount fails this check.
        return (Environment.MEDIA_MOUNTED.equals(state));
    }


    /**
     * Builds "title (artist, album, year)" with the empty parts left out, adds the uri when
     * shareable, and falls back to the bare uri when there is no title. For example, title "Song",
     * artist "A", no album and year "1999" give "Song (A, 1999)". The result is formatted into the
     * listening_to string.
     */
    private String getListeningText(AudioItem item) {
        StringBuilder sb = new StringBuilder();

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;

                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                if (hasArtist || hasAlbum || hasYear) {
                    // Create the part of the title which has the artist and
                    // album info
                    sb.append(title).append(" (");
                    if (hasArtist) {
                        sb.append(artist);
                        if (hasAlbum) {
                            sb.append(", ").append(album);
                        }
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (hasAlbum) {
                        sb.append(album);
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                } else {
                    sb.append(title);
                }

                if (item.hasShareableUri()) {
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    sb.append(item.uri);
                }
            } else {
                String location = item.uri;
                if (location != null && location.length() > 0) {
                    sb.append(item.uri);
                }
            }
        }

        return getString(R.string.listening_to, sb.toString());
    }

    
    //-----------------------------------------------------------------------
	// Standard method implementations
    //-----------------------------------------------------------------------
	// Determines which control button was pushed and sends the necessary
    // commands to the audio service
    @Override
    public void onClick(View view) {
    	// The play button hands the local playlist to the service and plays its current index, or
    	// 0 without a playlist. Previous and next go to the service when it holds this playlist;
    	// otherwise they only move the local cursor and redraw the list.
    	if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.evviTro.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evviTro.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    
                    getEventName();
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
                boolean isCurrentPlaylist = isPlaylistPlaying();
    			if (isCurrentPlaylist) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
                boolean isCurrentPlaylist = isPlaylistPlaying();
    			if (isCurrentPlaylist) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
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
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast for each.
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    changePlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    changePlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step.
                switch (repeatMode) {
                    case OFF:
                        changeRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        changeRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        changeRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evviTro.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.evviTro.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }


    /**
     * Expands the refresh item's action view, which shows the progress; without the item, the
     * request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }


    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared in both cases, so a later menu build does not restart it.
        startProgressWhenReady = false;
    }


	// Check the current state of the service and update the Now Playing display
    private void updateNowPlayingUi() {
        // Looked up on every call, since onStop drops it.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Shows the idle state when there is no service or it holds another playlist: a
            // disabled bar, zero times, the no_track title, blinking stopped and the list redrawn.
            if (audioService == null || !isPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                
                showTimeCurrent();
                
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only replaced when the view was dropped, the status is missing
                    // or it still says no_track, so text set by a NOW_PLAYING_TEXT_CHANGED
                    // broadcast stays.
                    if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 means the service has no position, or below no duration; 0:00 is shown
                    // instead.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTime(TimeFormatter.format(totalDuration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    
                    if (audioService.isPlaying()) {
                        // progressUpdater then reposts itself each second while playback
                        // continues.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                
                // Replaced on every call. A user drag seeks only when this playlist is the
                // service's, but the time label follows the thumb whenever a service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Seek only when the user moved the handle
                        if (fromUser && audioService != null) {
                            boolean isCurrentPlaylist = isPlaylistPlaying();
                            if (isCurrentPlaylist) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }


                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }


                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                
                // Pause shows only while playing.
                setPlayPauseVisible(audioService.isPlaying());
            }
        }
    }


    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAge. The answer
     * is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent audioServiceIntent = new Intent("com.evviTro.Audio556032.PlaylistManager.action.LOAD", null, this, Audio556032_PlaylistManager.class);
        audioServiceIntent.putExtra("com.evviTro.PlaylistManager.extra.FILENAME", "Audio556032_playlist.json");
        audioServiceIntent.putExtra("com.evviTro.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(audioServiceIntent);
    }


    private void savePlaylist() {
        Intent audioServiceIntent = new Intent("com.evviTro.Audio556032.PlaylistManager.action.SAVE", null, this, Audio556032_PlaylistManager.class);
        audioServiceIntent.putExtra("com.evviTro.PlaylistManager.extra.FILENAME", "Audio556032_playlist.json");
        // The manager is given the playlist before the SAVE request is started.
        Audio556032_PlaylistManager.setCurrentPlaylist(playlist);
        startService(audioServiceIntent);
    }


    private void setPlayPauseVisible(boolean isPlaying) {
        // Forced to false when the service holds another playlist, so play shows then. One of play
        // and pause is visible, and the other is gone.
        isPlaying = isPlaying && isPlaylistPlaying();
        
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
	
	/**
	 * Shuffle on shows the icon in the primary colour; sequential or any other mode uses the
	 * dimmer secondary colour.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
	}


	/**
	 * ONE_TRACK swaps to the repeat-one icon. ONE_TRACK and ALL_TRACKS use the primary colour, and
	 * OFF uses the secondary.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
	}

	
	// Given a string, shows a toast in response to an option selection 
	private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Created once with empty text; later calls only replace its text.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
	}


	// Set the total duration of the track in the user display 
	private void setTotalTime(String totalTime) {
        // Looked up once and kept.
        if (timeTotalView == null) {
            timeTotalView = findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(totalTime);
        }
	}


	// Set the current time of the track in the user display 
	private void setCurrentTime(String currentTime) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTime);
        }
	}


	// Set the current track title in the user display 
	private void setTrackTitle(String text) {
        // Recorded before the view lookup, so statusText follows every call even without a view.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
	}


    private boolean cacheFileExists(String fileName) {
        // False without the cache service or a file name; otherwise it checks the file at the path
        // the service gives for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }


    // Hands the updated playlist to the audio service, keeping the current
    // track if it can be found in the updated playlist
    private void syncServicePlaylist(Playlist updatedPlaylist) {
        // When the service holds a different object that matches updatedPlaylist, its current
        // track is carried over. The service's own index is kept if that row still holds the
        // service's current item; otherwise the item is searched in the updated list, first as an
        // item and then by uri. A non-matching service playlist returns early and is left alone;
        // otherwise the service receives updatedPlaylist with a reset retry count.
        if (audioService != null && updatedPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.beginSync();
                if (!audioServicePlaylist.isSame(playlist)) {
                    if (!audioServicePlaylist.matches(updatedPlaylist)) {
                        return;
                    }
                    int updatedIndex = audioServicePlaylist.getCurrentIndex();
                    if (updatedIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(updatedIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            updatedIndex = updatedPlaylist.indexOf(item);
                            if (updatedIndex == -1) {
                                updatedIndex = updatedPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            updatedIndex = -1;
                        }
                    }
                    // Only a valid index is applied; an item found by neither search (-1) leaves
                    // updatedPlaylist's index as it was.
                    if (updatedPlaylist.isValidIndex(updatedIndex)) {
                        updatedPlaylist.setCurrentIndex(updatedIndex);
                    }
                }
                // The new list takes over the service's playback state, so the list shows the same
                // state as before the swap.
                updatedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(updatedPlaylist);
            audioService.retryCount = 0;
        }
    }


    /**
     * Shows the service position every second. It reposts itself while the service is playing, and
     * stops when playback stops, the service is gone or seekBar is null.
     */
    private Runnable progressUpdater = new Runnable() {
    	@Override
        public void run() {
    		if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };


	private void showTimeCurrent() {
        // Stops blinking and leaves the time visible, as the Playing, Preparing and Stopped states
        // need.
        if (blinker != null && timeCurrentView != null) {
            // Stop the timer and show the current time again
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
	}


    /**
     * Each tick flips the current time between visible and invisible, which makes the time blink
     * while paused; starts and stops follow the service state.
     */
    private PlaybackBlinker blinker = new PlaybackBlinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });


    //-----------------------------------------------------------------------
    // Service connections
    //-----------------------------------------------------------------------
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Takes the service from the binder's reference, which can yield null, then refreshes the
        // bar and blinks when paused on this playlist. It then reconciles playlists: a service
        // with no playlist or an empty one receives this one, and a matching one replaces the
        // local field so both share one object. Pending autoplay then runs without the
        // stopped-or-paused check that refreshAdapter uses, and the indicators are redrawn from
        // the stored modes.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((AudioServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateNowPlayingUi();
            if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, receives this playlist with its retries
                // and completion check reset.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setCompletionTrackChecked(false);
                } else {
                    // Use the service's playlist if it is the same one
                    if (playlist.matches(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;

                        audioService.retryCount = 0;
                        audioService.setCompletionTrackChecked(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        
        
        @Override
		public final void onServiceDisconnected(ComponentName name) {
            // Only clears serviceBound; audioService still refers to the last service.
            serviceBound = false;
        }
    };


    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
        	// Points the cache service at the shared "audio_cache.dat" and folds this playlist's
        	// own cache file into it.
        	audioCacheService = (AudioCacheService) ((AudioServiceBinder) service).serviceRef.get();
        	cacheBound = true;
        	
  			audioCacheService.setCurrentFile("audio_cache.dat");
  			audioCacheService.mergeAndDeleteFile("Audio556032_cache.dat");
    	}

        
        @Override
		public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Also drops cacheController along with the binding flag.
            cacheController = null;
        }
    };


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }


    /**
     * Handles replies from Audio556032_PlaylistManager. LOADED and EXPANDED both adopt the
     * manager's playlist with the stored modes, sync it into the service and redraw; LOADED also
     * saves it back. NOT_LOADED falls back to expanding, and EXPANDED and ERROR_EXPANDING stop the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evviTro.Audio556032.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // one matching the old local playlist.
                boolean isCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Read before the swap, so the new playlist keeps the modes shown to the user.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                Playlist updatedPlaylist = Audio556032_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the playlist back, now carrying the stored modes.
                    savePlaylist();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateNowPlayingUi();
                    if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.evviTro.Audio556032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.evviTro.Audio556032.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                Playlist updatedPlaylist = Audio556032_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.evviTro.Audio556032.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.evviTro.Audio556032.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.evviTro.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws for a status text that is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Mirrors service broadcasts onto the play bar. State changes set the play and pause buttons,
     * the blinking and the title, and redraw the list. Position changes move the seek bar, and
     * now-playing text and errors replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only respond to broadcasts if we are playing the playlist,
            // not something different
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.evviTro.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.evviTro.extra.STATE");
                intent.getIntExtra("com.evviTro.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra; a missing or unknown value throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Playing:
                        updateNowPlayingUi();
                        setPlayPauseVisible(true);
                        showTimeCurrent();
                        break;

                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Preparing already shows pause and resets the position for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        showTimeCurrent();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        showTimeCurrent();
                        
                        // A real title is blanked when playback stops; no_track stays.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.evviTro.broadcast.POSITION_CHANGED".equals(action)) {
                // Skipped while seekBar is null, as after onStop until updateNowPlayingUi runs.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.evviTro.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
            else if ("com.evviTro.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.evviTro.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A real text that arrives while the service is
                // stopped and the title holds something other than no_track is blanked instead.
                if (value == null || value.length() == 0) {
                    value = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    value = "";
                }
                setTrackTitle(value);
            }
            else if ("com.evviTro.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.evviTro.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Error text takes the title's place, which also sets statusText.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
