/*
 * Shows a list of audio tracks with a player bar and drives a bound AudioService. Button taps and
 * menu choices become start intents to the service, and the service's local broadcasts come back
 * through AudioServiceReceiver to update the title, seek bar, buttons and list. The playlist is
 * built straight from resource arrays or, when expandable, loaded or expanded by
 * Audio556031_PlaylistManager, whose broadcasts reach PlaylistManagerReceiver for syncing with the
 * service. onStart binds and registers the receivers and onStop undoes both, with playlist,
 * audioService and the binding flags as shared state. Context menu actions pass through permission
 * steps before SetRingtoneService or the cache service act, and track info is fetched in the
 * background and shown in a dialog.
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
 * Acts as click listener for the player-bar buttons, as the adapter's row-selection listener and
 * as its context menu populator, so the adapter calls back into this activity for both taps and
 * long presses on rows.
 */
public class Audio556031 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemSelectedListener, AudioListAdapter.ContextMenuPopulator {

    /**
     * Held statically, so one checker is shared by all instances of this activity;
     * isParentReachable asks it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabledByDefault = true;

    /**
     * Minus one means not yet resolved; onCreate fills it from AppUtils once, and both share
     * actions pass it to AppUtils.getShareLink.
     */
    int accentColor = -1;

    /**
     * Set only when onToolbarSwatchReady receives a background colour other than -1, which it then
     * paints behind the player controls.
     */
    private int toolbarColor;

    /**
     * These three codes serve both as the permission request code and as pendingRequestCode, and
     * each selects the sound type (ringtone, notification or alarm) in requestWritePermission and
     * onRequestPermissionsResult.
     */
    private final static int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private final static int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private final static int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;

    /**
     * Request code for the system write-settings screen; it differs from the values 1 to 3 so
     * onActivityResult can tell it apart from the storage permission codes.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Minus one in either field means no request is pending. Together they carry the chosen sound
     * type and playlist position across the asynchronous dialog, settings screen and permission
     * result; the dialogs, the permission result and onActivityResult set them back to -1 when the
     * request ends.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    /**
     * Managed dialog ids: DIALOG_GETTING_TRACK_INFO is the progress dialog whose preparation
     * starts the fetch, DIALOG_TRACK_INFO the dialog that shows the result.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids select the action in onContextItemSelected, while the menu item id
     * carries the playlist position the action applies to.
     */
    private final static int GROUP_RINGTONE = 1;
    private final static int GROUP_NOTIFICATION = 2;
    private final static int GROUP_ALARM = 3;
    private final static int GROUP_SHARE = 4;

    /**
     * populateContextMenu adds items only for the track info, ringtone, notification, alarm and
     * share groups; the cache and queue groups are still dispatched by onContextItemSelected if a
     * menu item carries them.
     */
    private final static int GROUP_CACHE_ADD = 11;
    private final static int GROUP_CACHE_DOWNLOAD = 12;
    private final static int GROUP_CACHE_STREAM = 13;

    private final static int GROUP_QUEUE_NEXT = 14;
    private final static int GROUP_QUEUE_END = 15;
    private final static int GROUP_QUEUE_NEXT_AND_PLAY = 16;
    private final static int GROUP_QUEUE_END_AND_PLAY = 17;

    private final static int GROUP_CACHE_CLEAR = 18;

    private final static int GROUP_CACHE_DELETE = 19;

    private final static int GROUP_TRACK_INFO = 6;

    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView titleView;

    /**
     * Created once by showToast and reused, so a new message replaces the text of the toast
     * already on screen instead of queueing another.
     */
    private Toast toast = null;

    /**
     * Both tints hold the same starting value until applyColorScheme resolves them from the
     * toolbar theme or a swatch colour; normalTint colours the buttons and times, activeTint the
     * mode indicators in their off state.
     */
    private int normalTint = 0xDFFFFFFF;
    private int activeTint = 0xDFFFFFFF;

    /**
     * Also read through host by PlaylistCacheTask, which redraws it with notifyDataSetChanged
     * after cache states change.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * These views are looked up lazily; onStop sets seekBar back to null, which also ends the
     * seekUpdater loop at its next run.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;

    /**
     * serviceBinding turns true when bindService is called and serviceBound when the connection
     * arrives; onStart binds only while both are false, and onStop unbinds when either is true,
     * then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set by onServiceConnected; onServiceDisconnected leaves it in place, and onDestroy clears
     * it.
     */
    private AudioService audioService;

    /**
     * Set only by cacheConnection; while it is null the cache actions fall back to starting
     * AudioCacheService with an intent, and the cache pass in PlaylistCacheTask does nothing.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound = false;

    /**
     * Each flag decides whether populateContextMenu offers its entry and is checked again when
     * that entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Stays null until onCreateOptionsMenu keeps the refresh item and is set to null when it
     * removes it; while null, showRefreshItem defers the progress indicator through
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Flipped by the blinker runnable on each run to alternate the current-time view between
     * visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Bound to the looper of the thread that constructs the activity; loadTrackInfo and the
     * fallback paths in onPrepareDialog post their UI work through it so it runs after the current
     * call returns.
     */
    private final Handler handler = new Handler();

    private int lastRotationIndex = -1;

    /**
     * Track position asked for by the launching intent, or -1 for none. It is read only on a fresh
     * launch and consumed once, by refreshPlaylistList or onServiceConnected, whichever first
     * finds both playlist and service present.
     */
    private int autoPlayTrack = -1;

    /**
     * Copy of the text last given to setTrackTitle, kept even when the title view is missing;
     * saved with the instance state and compared against the no_track placeholder to decide when
     * the title may be overwritten.
     */
    private String statusText;

    /**
     * Asks the shared checker whether the "material" parent can be reached from this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Parent class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio556031_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Overridden with an empty body, so nothing happens when the user leaves the screen and the
     * superclass version is not called.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the screen in this order: inflate the player bar and wire its buttons, set up the
     * list, restore saved state, pick up any auto-play request, then obtain the playlist either
     * directly from resources or through the playlist manager. The colour scheme is applied last,
     * once the views it tints exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio556031_activity_title);

        // With the inflated id set to NO_ID the inflated root keeps the id from the music_controls
        // layout; if inflation yields no view the stub is hidden instead.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                // Could not inflate view
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not yet cached; a missing button is simply left without a
        // listener.
        if (playButton == null) {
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

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that changes in adapter content do not alter the
        // list's own size, so it can skip a full relayout on each change.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Retrieve accent color to be used in various places
        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        // tempShowingTrackInfo becomes true when the track info dialog was open or a fetch was
        // pending at save time; it only affects the age limit passed to loadPlaylistFile below.
        boolean tempShowingTrackInfo = false;
        if (savedInstanceState != null) {
            tempShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = tempShowingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            // pendingTrack comes back as a parcelable, so a fetch that was under way when the
            // activity was recreated still has its track.
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                tempShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved title is shown again at once, so the bar is not blank before the service
            // connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Process mode argument
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // Get the autoPlay track, if any; a recreated screen has asked for it already
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // See if we have a playlist file
        needsListRefresh = false;
        // If the manager is already loading or expanding, no second request is sent here; its
        // broadcast will deliver the playlist to PlaylistManagerReceiver, and the progress
        // indicator is shown while it expands.
        boolean isLoadingOrExpanding = Audio556031_PlaylistManager.isLoadingOrExpanding(this);
        if (!isLoadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio556031_track_types, R.array.Audio556031_track_files);
            if (playlistExpandable) {
                // Go get it
                needRefreshAction = true;
                // Age limit traced: 1000 × 60 × 60 × 24 = 86,400,000 ms when no track info is
                // involved; when the info dialog was open or a fetch pending, 0 is passed instead.
                // The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
                loadPlaylistFile(!(showingTrackInfo || tempShowingTrackInfo) ? 1000 * 60 * 60 * 24 : 0); // Accept the current one if under a day old
            } else {
                // A non-expandable playlist is built here on the main thread from the four
                // resource arrays, using the same name as expandPlaylist and the stored repeat and
                // shuffle modes.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Audio556031/playlist_1";
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio556031_track_files, R.array.Audio556031_track_titles, R.array.Audio556031_track_descriptions, R.array.Audio556031_track_types);
                playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistBuilder.playlistMode = getPlaylistMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.className = this.getClass().getName();
                playlist = playlistBuilder.build();

                // Show the playlist
                refreshPlaylistList();
            }
        } else {
            // On a restore these flags already came from the bundle, so they are recomputed only
            // on a fresh launch.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio556031_track_types, R.array.Audio556031_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio556031_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotationIndex = display.getRotation();
        }

        // Apply default color scheme
        applyColorScheme(-1);
    }

    /**
     * Resolves two tints and paints the player bar with them. A colour of -1 means the toolbar
     * theme's text colour, keeping the previous normalTint if no theme is set; any other value is
     * used as is. activeTint starts equal to normalTint and, with a theme, is replaced by
     * ThemeUtils.getSecondaryTextColor given that theme and normalTint. Buttons and times get
     * normalTint, the shuffle and repeat indicators activeTint; missing views are skipped.
     */
    private void applyColorScheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                normalTint = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        } else {
            normalTint = color;
        }

        activeTint = normalTint;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            activeTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, toolbarTheme), normalTint);
        }

        // Apply color scheme to UI
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalTint);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalTint);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalTint);
        }
    }

    /**
     * Receives the toolbar's swatch colours; a background of -1 leaves the player bar's background
     * unchanged, and the body text colour goes to applyColorScheme, where -1 again means the theme
     * default.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout playerControls = findViewById(R.id.music_controls);
            if (playerControls != null) {
                playerControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorScheme(bodyTextColor);
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Each start reads the player type, binds the service unless a binding is active or pending,
     * registers the three local receivers that onStop removed, and then draws the controls. Until
     * the connection arrives updateControls finds no service and shows the idle state;
     * onServiceConnected redraws them later.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service, creating it if it isn't running
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates AudioService if it is not running; the intent carries the
            // START action and player type 0.
            Intent intent = new Intent("com.evviTro.audio.action.START", null, Audio556031.this, AudioService.class);
            intent.putExtra("com.evviTro.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the audio service intent receiver
        if (audioReceiver == null) {
            // Service broadcasts listened for: state, now-playing text, seek position, track
            // change and error. LocalBroadcastManager delivers them only within this app's
            // process.
            IntentFilter intentFilter = new IntentFilter("com.evviTro.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evviTro.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evviTro.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evviTro.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evviTro.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Register the SetRingtoneService intent receiver
        if (ringtoneReceiver == null) {
            // Success and error results from SetRingtoneService.
            IntentFilter intentFilter = new IntentFilter("com.evviTro.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evviTro.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded or error.
            IntentFilter intentFilter = new IntentFilter("com.evviTro.Audio556031.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evviTro.Audio556031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evviTro.Audio556031.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evviTro.Audio556031.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evviTro.Audio556031.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Update controls (play button, seekbar, times, title)
        updateControls();
    }

    /**
     * Only an expandable playlist is refreshed when the activity returns from stopped: after an
     * EXPANDED status the list is expanded again, after SAVED it is reloaded from file with a
     * one-day limit of 86,400,000 ms; any other status leaves it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus playlistStatus = Audio556031_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {

                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {

                loadPlaylistFile(1000 * 60 * 60 * 24);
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

    /**
     * Saving the scroll position here lets refreshPlaylistList scroll back to it later, including
     * after recreation.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        // Save the current scroll position
        saveListPosition();

        inRetainedConfig = false;
    }

    /**
     * Reloads the content ad into the same layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Teardown mirrors onStart: the playlist is saved unless the manager is already saving or
     * expanding, the cache task is cancelled, the service unbound, all three receivers removed,
     * and the cached title and seek bar views dropped so setTrackTitle and updateControls look
     * them up afresh.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist, if needed
        if (playlistExpandable && !Audio556031_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (playlistTask != null) {
            playlistTask.cancel(true);
            playlistTask = null;
        }

        // A binding still connecting, or lost, is undone too.
        if (serviceBound || serviceBinding) {
            // Clearing both flags lets the next onStart bind again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister the AudioService intent receiver
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister the SetRingtoneService intent receiver
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister the PlaylistManager intent receiver
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        // Collapses the refresh indicator and clears any deferred request for it.
        hideRefreshItem();
    }

    /**
     * Cancels an outstanding track info fetch and forgets the pending track and the service
     * reference before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        inRetainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the fields onCreate reads back, under the same keys. The track info scroll position
     * is measured only while that dialog is showing and its view exists; otherwise no scroll key
     * is written and onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Only calls the superclass; this activity reads its saved fields in onCreate instead.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts a background expansion of the track resources: a playlist carrying only name, modes
     * and class goes to the manager through its static setter, then the EXPAND intent passes the
     * resource array ids and file name and asks for a save afterwards. The result returns as
     * PLAYLIST_EXPANDED to PlaylistManagerReceiver, which also hides the indicator shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evviTro.Audio556031.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio556031_PlaylistManager.class);

        Playlist playlist;
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Audio556031/playlist_1";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.playlistMode = getPlaylistMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.className = this.getClass().getName();
        playlist = playlistBuilder.build();

        // The shell playlist is put in place before the service is started, so it is already set
        // when the EXPAND intent is delivered.
        Audio556031_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.evviTro.PlaylistManager.extra.FILES_RES_ID", R.array.Audio556031_track_files);
        intent.putExtra("com.evviTro.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio556031_track_titles);
        intent.putExtra("com.evviTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio556031_track_descriptions);
        intent.putExtra("com.evviTro.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio556031_track_types);
        intent.putExtra("com.evviTro.PlaylistManager.extra.FILENAME", "Audio556031_playlist.json");
        intent.putExtra("com.evviTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Show the refresh progress indicator
        showRefreshItem();
    }

    /**
     * Binds the current playlist to the list and then decides whether to start playback. The
     * adapter is updated in place if present, created otherwise, and the saved scroll position
     * restored. With both playlist and service present, a pending autoPlayTrack or else a
     * requested refresh starts playback only when the service is stopped or paused on another
     * playlist; playing, or paused on this playlist, is left untouched.
     */
    private void refreshPlaylistList() {
        if (recyclerView == null) return;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            // Adapter exists - update it
            AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(playlist);
            }
        } else {
            // Adapter does not exist - create it
            adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio556031);
            recyclerView.setAdapter(adapter);
        }

        // Restore the saved scroll position
        restoreListPosition();

        // Link playlist with Service
        if (playlist != null && audioService != null) {
            // Example: autoPlayTrack 3 while the service is paused on this same playlist plays
            // nothing, yet autoPlayTrack still drops to -1, so the request is not retried.
            if (autoPlayTrack >= 0) {
                // Auto-play requested
                boolean playlistLoaded = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistLoaded)) {
                    // Not playing - or paused on a different playlist - start to play this track
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no refresh requested there is nothing more to do.
                if (!needsListRefresh) {
                    return;
                }
                // Refresh requested
                boolean playlistLoaded = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistLoaded)) {
                    // Not playing - or paused on a different playlist - start to play the first track
                    playTrack(0);
                }
            }
            needsListRefresh = false;
        }
    }

    /**
     * Negative positions mark no row and are ignored.
     */
    @Override
    public final void onPlaylistItemSelected(int position) {
        if (position < 0) return;

        // Start playing the track
        playTrack(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the track in the activity's playlist, then plays it through the service. The item
     * comes from the adapter, and nothing is sent unless both it and the service exist. The
     * service gets this playlist with its retry count and completion check reset before the PLAY
     * intent with the index is started. titleView is cleared so updateControls rewrites the title;
     * if the binding was lost, the service is bound again and onServiceConnected redraws the
     * controls.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }
        if (audioItem != null) {

            // Define the intent for the audio service
            if (audioService != null) {
                audioService.setPlaylist(this.playlist);
                audioService.retryCount = 0;
                audioService.setCompletionTrackChecked(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.evviTro.extra.TRACK_INDEX", position);
                startService(intent);

                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                    // bindService is async; onServiceConnected() will update the controls
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Connection to AudioService; its callbacks set the binding state and reconcile the service's
     * playlist with the activity's.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is an AudioServiceBinder whose serviceRef yields the service; the result
            // may be null, which the checks below allow for.
            audioService = (AudioService) ((AudioServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // We probably just rotated and had some track playing. Update buttons.
            updateControls();

            // Start the blinker if necessary
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // Paused on this playlist means the current time should blink, as it does when a
                // Paused broadcast arrives.
                if (blinker != null) {
                    blinker.start();
                }
            }

            // See if we need to update the playlist
            if (playlist != null && audioService != null) {
                // Reconciles the two playlists: an empty service list is replaced by the
                // activity's; a matching one replaces the activity's list and the adapter's
                // content, so the screen shows the service's copy; a different playlist in the
                // service is left as it is.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Set the service's playlist and pick up where we left off
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setCompletionTrackChecked(false);
                } else {
                    if (playlist.matches(servicePlaylist)) {
                        // Update the list to the one in the service
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setCompletionTrackChecked(false);

                        // Update the adapter
                        AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // See if we need to skip to a new track
                if (autoPlayTrack >= 0) {
                    // Start the track
                    playTrack(autoPlayTrack);
                    // A pending auto-play or refresh that refreshPlaylistList could not act on,
                    // because no service was bound yet, is carried out here, and both requests are
                    // cleared afterwards.
                    autoPlayTrack = -1;
                    needsListRefresh = false;
                } else if (needsListRefresh) {
                    playTrack(0);
                    needsListRefresh = false;
                }
            }

            updateModeIndicators();
        }


        // Only the bound flag is cleared; audioService keeps pointing to the old instance.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Points the cache service at audio_cache.dat, then calls mergeAndDeleteFile with
            // Audio556031_cache.dat.
            cacheService = (AudioCacheService) ((AudioServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio556031_cache.dat");
        }


        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Losing the connection also drops cacheLoader.
            cacheBound = false;
            cacheLoader = null;
        }

    };

    /**
     * Repeat and shuffle modes live in this private preferences file, separate from the activity's
     * own getPreferences file that holds the list position.
     */
    private SharedPreferences getAppPrefs()
    {
        return getSharedPreferences("com.evviTro.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the activity's playlist, the
     * indicator icon and the stored preference that getRepeatMode reads first. commit writes
     * synchronously, so the mode is stored before the optional toast appears.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        // Update playlist
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        // Save to preferences
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Same pattern for shuffle. Choosing SHUFFLE reshuffles the activity's playlist, and the
     * service's list is shuffled only when its order differs from the activity's or the activity
     * has no playlist, so two lists already in one order are not reshuffled apart.
     */
    private void setPlaylistMode(Playlist.PlaylistMode newMode, String toast) {
        if (playlist != null) {
            playlist.playlistMode = newMode;
            if (newMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = newMode;
            if (newMode == Playlist.PlaylistMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) { // if orders do not match or playlist is null
                servicePlaylist.shuffle();
            }
        }

        updatePlaylistModeIndicator(newMode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Resolution order: stored preference, then the playlist, then the service, then OFF. Because
     * the preference read falls back to OFF itself, the later fallbacks apply only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadRepeatModePref();

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same resolution order for shuffle, ending in SEQUENTIAL.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode result = loadPlaylistModePref();

        if (result == null) {
            if (playlist != null) {
                result = playlist.playlistMode;
            } else if (audioService != null) {
                result = audioService.getPlaylistMode();
            } else {
                result = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored name does not match a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return result;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored name does not match a
     * PlaylistMode constant.
     */
    private Playlist.PlaylistMode loadPlaylistModePref() {
        Playlist.PlaylistMode result = null;

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            result = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }

        return result;
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences sharedPrefs = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            int index = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row plus the playlist's playback state and current index.
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, including an
     * empty list, and that is stored as 0. Without a layout manager nothing is written.
     */
    private void saveListPosition()
    {
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
        } else {
            return;
        }

        // Don't save negative index position
        if (index == -1) {
            index = 0;
        }

        // Open default preferences
        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
        if (sharedPrefs != null) {
            // Write position
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);

                // Write last state
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * When enabled, the share item is forced into the action bar with its icon. The refresh item
     * is kept only when the playlist can be refreshed, and if showRefreshItem asked for the
     * indicator before the menu existed, that request is fulfilled here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Always show it in the action bar
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove share action
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Get a reference to the refresh menu item
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            // Remove the refresh menu item
            menu.removeItem(R.id.refresh);
        }

        // Hands over to the base class's three-argument overload, with false as the last argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio items that match the current modes each time the menu opens. Example: a
     * stored repeat mode of ALL_TRACKS checks repeat_mode_all, ONE_TRACK checks
     * repeat_mode_single, and any other mode leaves repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Find and select the correct playlist mode
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem shuffleItem = shuffleSubMenu.findItem(getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        // Find and select the correct repeat mode
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (currentRepeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = repeatSubMenu.findItem(menuItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId())
        {
            // Builds the share text: while the service has a track, its now-playing text unless it
            // is the no_track placeholder, plus the item's URI when shareable; with no service
            // track, the label of the selected track from getTrackLabel.
            case R.id.share: {

                String message = "";

                // Get the current now playing text
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (message.length() > 0) message += " ";
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Not playing so get name of selected track
                    message = getTrackLabel(playlist.getCurrentItem());
                }

                // When neither branch produced text, the app's share link is offered instead.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getShareLink(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                intent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(intent);

                result = true;

                break;
            }

            // Only shows a toast; the list is not scrolled to the playing row.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }

            // The position is saved first so refreshPlaylistList can restore it once the expanded
            // playlist arrives.
            case R.id.refresh: {
                // Save the current position in the list for restoring after refreshing
                saveListPosition();

                // Refresh playlist
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();

                result = true;

                break;
            }

            // The shuffle items leave result false, so super.onOptionsItemSelected also receives
            // them after the mode is set.
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            }

            // The repeat items count as handled only with a playlist present; without one nothing
            // changes and the item goes to the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }

            // Sends the service's stop action; even without a bound service the item is reported
            // handled.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            }
        }

        return result || super.onOptionsItemSelected(item);
    }

    // True if the audio service is bound and holds this activity's playlist
    private boolean isPlayingThisPlaylist() {
        // Gates the prev and next buttons, user seeking and every broadcast handled by
        // AudioServiceReceiver, so a service playing another playlist leaves this screen alone.
        if (audioService == null) return false;
        if (playlist == null) return false;

        return playlist.matches(audioService.getPlaylist());
    }

    /**
     * Each added item uses the row position as its item id, which onContextItemSelected reads back
     * to find the track. An invalid position adds nothing; the track info entry needs a non-null
     * item, and the ringtone entry also requires isPhoneDevice.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhoneDevice()) {
                menu.add(GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The group id picks the action and the item id gives the playlist position; an id of -1 or an
     * unknown group goes to the superclass. result stays true for every handled group, even when a
     * check inside it skips the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = true;
        Intent intent = null;

        int itemId = item.getItemId();
        if (itemId == -1) {
            result = super.onContextItemSelected(item);
        } else {
            int groupId = item.getGroupId();
            switch(groupId) {
                case GROUP_TRACK_INFO:
                    // showDialog calls onCreateDialog the first time and onPrepareDialog every
                    // time, and onPrepareDialog starts the fetch for pendingTrack.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Remember the last clicked item in case an orientation change releases pendingTrack
                            pendingTrack = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO); // Display dialog and get the track info
                        }
                    }
                    break;
                case GROUP_RINGTONE:
                    // On API 23 and later the app must be allowed to modify system settings before
                    // the storage permission is asked; if not, requestWriteSettings sends the user
                    // to the settings screen, and onActivityResult continues with
                    // requestWritePermission when they return.
                    if (ringtoneMenuEnabled) {
                        // set ringtone
                        if (canWriteSettings()) {
                            requestWritePermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
                        }
                        else {
                            requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
                        }
                    }
                    break;
                case GROUP_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        // set notification
                        if (canWriteSettings()) {
                            requestWritePermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemId);
                        }
                        else {
                            requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemId);
                        }
                    }
                    break;
                case GROUP_ALARM:
                    if (alarmMenuEnabled) {
                        // set alarm
                        if (canWriteSettings()) {
                            requestWritePermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, itemId);
                        }
                        else {
                            requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, itemId);
                        }
                    }
                    break;
                case GROUP_SHARE:
                    if (shareMenuEnabled) {
                        // share
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String message = getTrackLabel(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppUtils.getShareLink(this, accentColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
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
                case GROUP_CACHE_ADD:
                    // Cache-and-play: a PLAY intent for this track is wrapped in a PendingIntent
                    // handed to the download as its autoplay intent, carrying the playlist id,
                    // manager prefix, title and a second PendingIntent that reloads the playlist
                    // file. Each PendingIntent gets its own IdGenerator request code, so the
                    // system keeps them as separate entries instead of matching one to the other.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Save the track number in a pending intent
                            int resumeRequestCode = IdGenerator.next();
                            PendingIntent resumePendingIntent = null;

                            Playlist currentPlaylist = playlist;

                            // Set the audio player name
                            String audioPlayerName = audioItem.title;

                            // Set the resume playback pending intent
                            intent = new Intent("com.evviTro.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.evviTro.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.evviTro.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.evviTro.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("com.evviTro.extra.PLAYLIST_MANAGER_PREFIX", Audio556031_PlaylistManager.getActionPrefix());
                            if (audioPlayerName != null && !audioPlayerName.isEmpty()) {
                                intent.putExtra("com.evviTro.extra.TITLE", audioPlayerName);
                            }

                            Intent loadIntent = Audio556031_PlaylistManager.createLoadIntent(this, "Audio556031_playlist.json");

                            intent.putExtra("com.evviTro.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            resumePendingIntent = PendingIntent.getService(this, resumeRequestCode, intent, 0);

                            if (resumePendingIntent != null) {

                                // With the cache service bound it is called directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY true carries the same
                                // PendingIntent.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, resumePendingIntent);
                                } else {
                                    intent = new Intent("com.evviTro.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.evviTro.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.evviTro.extra.AUTOPLAY", true);
                                    intent.putExtra("com.evviTro.extra.AUTOPLAY_INTENT", resumePendingIntent);
                                    startService(intent);
                                }

                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case GROUP_CACHE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Plain download without autoplay, limited to cacheable items that are not
                        // live streams.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.requestCache(audioItem.uri);
                            } else {
                                intent = new Intent("com.evviTro.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evviTro.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.evviTro.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case GROUP_CACHE_STREAM:
                    // Possible only while the cache service is bound; there is no intent fallback
                    // here.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case GROUP_CACHE_DELETE:
                    // Deletes the cached file directly, or through a DELETE intent when the cache
                    // service is not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.evviTro.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evviTro.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case GROUP_CACHE_CLEAR: {
                    // Resets a track's stored progress to 0. If the track is the current one in
                    // the service's copy of this playlist, playback also seeks back to the start.
                    // The list is redrawn only when something was reset, and nothing happens
                    // without both service and playlist.
                    boolean resynch = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.retryCount = 0;
                            audioService.setCompletionTrackChecked(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setFileProgress(playlist.getUri(itemId), 0);
                            }
                            resynch = true;
                        } else if (cacheService != null) {
                            cacheService.setFileProgress(playlist.getUri(itemId), 0);
                            resynch = true;
                        }
                        if (resynch) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case GROUP_QUEUE_END: {
                    // Both queue groups play the chosen track at once through playTrack.
                    playTrack(itemId);

                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                }
                case GROUP_QUEUE_NEXT: {
                    playTrack(itemId);

                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                }
                case GROUP_QUEUE_NEXT_AND_PLAY: {
                    // Acts only when the service holds this playlist and the chosen row is its
                    // current track; it then sends the pause action, while the END variant below
                    // sends stop.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(itemId)) {
                            audioService.retryCount = 0;
                            audioService.setCompletionTrackChecked(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case GROUP_QUEUE_END_AND_PLAY: {
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(itemId)) {
                            audioService.retryCount = 0;
                            audioService.setCompletionTrackChecked(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }

        return result;
    }

    // region Required permissions

    private void requestWritePermission(int requestType, int selectedItemId) {
        // Records the request first so the rationale dialog and onRequestPermissionsResult know
        // which sound and track to set. Without WRITE_EXTERNAL_STORAGE it shows an explanation
        // when the system advises one, else asks directly with the request type as request code;
        // with the permission already held it sets the sound at once and clears the pending
        // values.
        pendingRequestCode = requestType;
        pendingItemId = selectedItemId;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation; the permission is requested again if the user agrees
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        //No button clicked
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;

                                    // pendingRequestCode equals requestType here, so the result is
                                    // matched the same way as a direct request.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        //Yes button clicked
                                        ActivityCompat.requestPermissions(Audio556031.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Permission has already been granted

            switch (requestType) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setSystemSound(selectedItemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setSystemSound(selectedItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    setSystemSound(selectedItemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Clear the pending request args
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button id; dismissing the
     * dialog another way reaches the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The track comes from pendingItemId, stored before the request was made. The pending values
     * are cleared after any result, including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // clear the pending request
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Asks the user to allow system setting changes. OK opens the system write-settings screen for
     * this package with REQUEST_WRITE_SETTINGS, and onActivityResult picks the flow up again; the
     * pending values stay set across that trip and are cleared by Cancel or dismissal.
     */
    private void requestWriteSettings(int requestType, int selectedItemId) {
        pendingRequestCode = requestType;
        pendingItemId = selectedItemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                //Yes button clicked
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.evviTro"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                }
        );
    }

    /**
     * Settings.System.canWrite exists from API 23; on earlier versions the permission is granted
     * at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    // endregion

    // Fills in the track info fields and shows the track info dialog on the UI thread
    void loadTrackInfo(AudioItem audioItem, MediaItem mediaItem) {
        // Called from the fetch callbacks and from onPrepareDialog's fallbacks; the pending task
        // and track are cleared at once and the UI work is posted to the handler.
        final MediaItem trackInfo = mediaItem;
        final AudioItem item = audioItem;

        pendingTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Close the progress dialog displaying 'Getting track info...'
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String label = "";
                    String status = "";
                    // MediaItem.empty() is compared by identity, so the shared empty instance
                    // means no stream data: only the item's title and description are shown.
                    if (trackInfo != null && trackInfo != MediaItem.empty()) {
                        label = trackInfo.getTitle();

                        // Status lines are joined with the platform line separator; online or
                        // offline is chosen by status being non-zero.
                        status += getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + System.getProperty("line.separator");
                        status += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + System.getProperty("line.separator");
                        status += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + System.getProperty("line.separator");
                        status += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + System.getProperty("line.separator");
                        status += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    // Example: item title "Song" with result title "Live" gives "Song", two line
                    // breaks, then "Live"; with no result title only "Song" is used.
                    if (label != null && label.length() > 0) {
                        trackInfoTitle = item.title + System.getProperty("line.separator") + System.getProperty("line.separator") + label;
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show the track info dialog
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isTrackChanged(item.uri);
                }
            });
        }
    }

    /**
     * Clears the pending track info fetch.
     */
    void resetTrackInfo() {
        pendingTask = null;
        pendingTrack = null;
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
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Returns true only for a non-null URI that differs from lastHtml; with lastHtml null every
     * non-null URI counts as changed. onPrepareDialog uses this to decide whether live stream info
     * is fetched.
     */
    private boolean isTrackChanged(String audioTrackUri)
    {
        boolean result = false;

        if (audioTrackUri != null) {

            // If the page is different than the one we just got, we have a new page to show
            if (!audioTrackUri.equals(lastHtml)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Inflated by onCreateDialog for the info dialog, filled by onPrepareDialog and read for its
     * scroll position by onSaveInstanceState.
     */
    private View trackInfoView;
    private CacheLoader cacheLoader;
    /**
     * Vertical scroll of the info dialog; reset to 0 for each new result and re-applied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Track info texts set by loadTrackInfo and saved across recreation; onPrepareDialog hides any
     * section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private boolean needsListRefresh;
    /**
     * Track whose info is being fetched, held between the context menu choice and onPrepareDialog
     * and cleared when the result arrives or the fetch is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * The running fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * volatile, so a write from another thread is seen by isTrackChanged.
     */
    volatile String lastHtml;
    /**
     * True when the track resources describe a playlist the manager can expand; it switches on the
     * file load, save and refresh paths.
     */
    private boolean playlistExpandable;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean needRefreshAction;
    private boolean inRetainedConfig;
    /**
     * Set by showRefreshItem when the menu item did not exist yet, so onCreateOptionsMenu can
     * start the indicator; saved with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * True while the info dialog should show content; cleared by its OK button or by cancelling
     * it.
     */
    boolean showingTrackInfo;

    /**
     * Managed dialogs are created once per id and reused until removeDialog, so finished dialogs
     * are removed rather than dismissed to be rebuilt on the next show. Cancelling the progress
     * dialog while a fetch runs cancels it and removes the dialog; closing the info dialog clears
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                break;
            }
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated without a parent, since the AlertDialog supplies the container through
                // setView.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog call. For the info dialog it fills the title and shows or hides
     * each section; for the progress dialog it starts the fetch that fits the pending track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                // Fill in the title
                TextView title = trackInfoView.findViewById(R.id.title_text);
                // An empty title falls back to the track_has_no_title string.
                if (title != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Show or hide each section depending on whether it has text
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                // Each of the five sections (artist, album, year, status, description) follows one
                // rule: heading, divider line and text are shown together when the text is
                // non-empty and all hidden otherwise.
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null)  {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null)  {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null)  {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null)  {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null)  {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null)  {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null)  {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null)  {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null)  {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scroll the view to the saved position
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {

                            // The scroll is posted so it runs after the dialog has laid out its
                            // text.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null)  {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Picks the fetch by track kind. A live stream is fetched only if isTrackChanged says
            // so, otherwise an empty result is shown at once; a packaged asset is read from the
            // app's assets through a file descriptor; anything else is fetched from its URI. Each
            // path reports back through loadTrackInfo.
            final AudioItem item = pendingTrack;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isTrackChanged(item.uri)) {
                        pendingTrack = item;

                        // Get live stream info in background
                        LiveStreamInfoTask task = new LiveStreamInfoTask(new TrackInfoTask.Callback() {
                            @Override
                            public void onTrackInfoLoaded(MediaItem mediaItem) {
                                loadTrackInfo(item, mediaItem);
                            }
                        });
                        pendingTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    loadTrackInfo(item, MediaItem.empty());
                    return;
                }

                pendingTrack = item;

                TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                    @Override
                    public void onTrackInfoLoaded(MediaItem mediaItem) {
                        // Load new track info (artist, album, etc.)
                        loadTrackInfo(item, mediaItem);
                    }
                };

                if (item.isAsset()) {
                    // Create task to load local track info
                    LocalTrackInfoTask task = new LocalTrackInfoTask(callback);
                    pendingTask = task;

                    // Get local track info in background
                    try {
                        String assetFileName = item.uri;
                        // Example: folder "audio" and URI "intro.mp3" open "audio/intro.mp3"; a
                        // null or empty folder opens "intro.mp3".
                        String rootFolder = playlist.folder;
                        if (rootFolder != null && !"".equals(rootFolder)) {
                            assetFileName = rootFolder + "/" + assetFileName;
                        }

                        task.execute(getAssets().openFd(assetFileName));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // When the asset cannot be opened the fetch is abandoned and an empty
                        // result is posted, so the dialog still shows the title and description.
                        pendingTask = null;
                        pendingTrack = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Show just the track title and file URI
                                    loadTrackInfo(item, MediaItem.empty());
                                }
                            });
                        }
                    }
                } else {
                    // Create task to load stream info
                    StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
                    pendingTask = task;

                    // Get stream track info in background
                    task.execute(item.uri);
                }
            } else {
                // With no pending track there is nothing to fetch; the dialog removal is posted so
                // it runs after this method returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Nothing to show
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Handles only the write-settings return. If writing is now allowed and a request is pending,
     * the storage permission step follows; otherwise the pending values are dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemId != -1) {
                        // Continue the pending ringtone request now that settings may be written
                        requestWritePermission(pendingRequestCode, pendingItemId);
                    }
                } else {
                    // Cancel pending ops
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True when the device reports a phone type other than NONE, and also when no TelephonyManager
     * is returned.
     */
    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in turn that external storage is mounted, a playlist exists, the position is valid
     * and the track is not a live stream, showing a toast for each failure; a ringtone also needs
     * isPhoneDevice. When all pass, SetRingtoneService receives the item, the playlist folder and
     * the RingtoneManager type, and answers through the broadcasts SetRingtoneReceiver listens
     * for.
     */
    private void setSystemSound(int itemId, int type)  {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }
                if (item != null) {
                    // Make sure item is not a live stream
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Start SetRingtoneService to add to ringtones and then set the appropriate ringtone type
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evviTro.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.evviTro.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.evviTro.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Tell user to insert SD card or other storage media
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted and any other value throws
     * IllegalArgumentException; each caller in this class passes one of the three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result = null;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return result;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount or absent storage returns false.
     */
    private static boolean isStorageMounted() {
        boolean result = false;

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            result = true;
        }

        return result;
    }

    /**
     * Builds "title (artist, album, year)" from the parts present, then appends the URI when
     * shareable. Example: title "Song", artist "A", album "B" gives "Song (A, B)"; title "Song"
     * alone gives "Song". With no title the URI alone is used, without the shareable check. The
     * result, even when empty, is wrapped in the listening_to string.
     */
    private String getTrackLabel(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean artistFound = (artist != null && artist.length() > 0);
                boolean albumFound = (album != null && album.length() > 0);
                boolean yearFound = (year != null && year.length() > 0);
                if (artistFound || albumFound || yearFound) {
                    result = audioItem.title;
                    result += " (";
                    if (artistFound) {
                        result += artist;
                        if (albumFound) {
                            result += ", " + album;
                        }
                        if (yearFound) {
                            result += ", " + year;
                        }
                    } else if (albumFound) {
                        result += album;
                        if (yearFound) {
                            result += ", " + year;
                        }
                    } else if (yearFound) {
                        result += year;
                    }
                    result += ")";
                } else {
                    result = audioItem.title;
                }
                if (audioItem.hasShareableUri()) {
                    if (result.length() > 0) result += " ";
                    result += audioItem.uri;
                }
            } else {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    result = audioItem.uri;
                }
            }
        }

        result = getString(R.string.listening_to, result);

        return result;
    }

    /**
     * Routes each player-bar button. Play hands this playlist to the service and starts its
     * current index, or 0 without a playlist. Prev and next go through the service only when it
     * holds this playlist; otherwise they just move the selection locally and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(this.playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.evviTro.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evviTro.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new state in a
                // toast.
                Playlist.PlaylistMode mode = getPlaylistMode();
                if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each
                // step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    //region Refresh item

    private void showRefreshItem() {
        // Expanding the refresh item's action view shows the progress indicator; if the menu is
        // not built yet, startProgressWhenReady records the request for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            // Refresh item has been created
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // Refresh item is not ready
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the indicator if the item exists, and clears any deferred request either way.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    //endregion

    private void updateControls() {
        // Redraws the player bar from the service. It is enabled only while the service holds this
        // playlist: the seek bar range becomes the track duration, positions of -1 show as 0:00,
        // and a playing track starts the one-second seekUpdater loop. Otherwise the bar is
        // disabled and reset to 0:00 and no_track, blinking stops and the list is redrawn.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Set max value for the seek bar
                    seekBar.setMax(audioService.getDuration());
                    // We are playing something - set the controls
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // The title is rewritten only when titleView was cleared (as playTrack and
                        // onStop do), no title is known, or the no_track placeholder is showing,
                        // so a newer title from a broadcast is kept.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentSeekPosition = audioService.getCurrentPosition();
                    if (currentSeekPosition != -1) {
                        seekBar.setProgress(currentSeekPosition);
                        setCurrentTime(TimeFormatter.format(currentSeekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalSeekPosition = audioService.getDuration();
                    if (totalSeekPosition != -1) {
                        setTotalTime(TimeFormatter.format(totalSeekPosition));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Set the progress bar to update vs time
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    // Not playing anything
                    seekBar.setProgress(0);
                }

                // A user drag seeks the service only while it plays this playlist, but the time
                // label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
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

                setPlayVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                setPlayVisible(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                showTimeCurrent();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private Playlist playlist;
    private PlaylistCacheTask playlistTask;

    /**
     * Asks the manager to load the saved playlist file, passing the age limit in the
     * MAX_AGE_MILLISECS extra; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
     * and the latter triggers expandPlaylist.
     */
    private void loadPlaylistFile(long maxPlaylistAgeMilliseconds) {

        // Load the playlist in the background
        Intent intent = new Intent("com.evviTro.Audio556031.PlaylistManager.action.LOAD", null, this, Audio556031_PlaylistManager.class);
        intent.putExtra("com.evviTro.PlaylistManager.extra.FILENAME", "Audio556031_playlist.json");
        intent.putExtra("com.evviTro.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMilliseconds);
        startService(intent);
    }

    /**
     * The playlist reaches the manager through its static setter, set before the service starts,
     * since the SAVE intent carries only the file name.
     */
    private void savePlaylistToFile() {
        // Save the playlist in the background
        Intent intent = new Intent("com.evviTro.Audio556031.PlaylistManager.action.SAVE", null, this, Audio556031_PlaylistManager.class);
        intent.putExtra("com.evviTro.PlaylistManager.extra.FILENAME", "Audio556031_playlist.json");

        Audio556031_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Of the play and pause buttons one is shown: pause only when the service is playing and holds
     * this playlist, play in every other case.
     */
    private void setPlayVisible(boolean isAudioServicePlaying) {
        boolean showPause = (isAudioServicePlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL falls through into the default branch, so it and any other unlisted mode get the
     * shuffle icon in activeTint; SHUFFLE keeps the current icon and switches to normalTint.
     */
    private void updatePlaylistModeIndicator(Playlist.PlaylistMode mode) {
        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    // FALL THROUGH
                default: {
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    indicatorShuffle.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF and unlisted modes show the plain repeat icon in activeTint; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both ending tinted normalTint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (mode) {
                case OFF: {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Reads the modes through the same fallbacks as the menu, so the icons agree with the checked
     * menu items.
     */
    private void updateModeIndicators() {
        updatePlaylistModeIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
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

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when no title view is found, so the text still reaches the saved
     * state.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * Each run flips the current-time view between visible and invisible and does nothing until
     * that view has been looked up. The blinker is started on pause and stopped by
     * showTimeCurrent.
     */
    private PlaybackBlinker blinker = new PlaybackBlinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Stops the blinker and leaves the current time visible
    private void showTimeCurrent() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();

                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Refreshes the seek bar and time once, then reposts itself after 1000 ms while the service is
     * playing. The loop ends when playback stops, the service reference is gone, or onStop has
     * cleared seekBar.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * False without a bound cache service or without a file name; otherwise checks whether the
     * path the cache service gives for the name exists.
     */
    private boolean cacheFileExists(String fileName) {
        boolean result = false;

        if (cacheService != null) {
            if (fileName != null && fileName.length() > 0) {
                File file = new File(cacheService.getFilePath(fileName));
                if (file.exists()) {
                    result = true;
                }
            }
        }

        return result;
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Callers assign the new list to playlist first, so the isSame test compares the service's
        // list with that same object. If the service holds a different playlist that does not
        // match, the method returns without handing anything over. Otherwise the service's current
        // track is located in the new list and its playback state copied before setPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginSync();
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Example: a service at index 4 whose item there is its current item sets
                    // index 4 in the new list; if index 4 no longer holds that item, the new list
                    // is searched for the item, then for its URI, and a miss leaves the new list's
                    // index as it was.
                    int playlistPosition = servicePlaylist.getCurrentIndex();
                    if (playlistPosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(playlistPosition), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            playlistPosition = newPlaylist.indexOf(audioItem);
                            if (playlistPosition == -1) {
                                playlistPosition = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            playlistPosition = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playlistPosition)) {
                        newPlaylist.setCurrentIndex(playlistPosition);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Reconciles cache records with files on disk, network rules and playback state in the
     * background, then redraws the list if anything changed and the task was not cancelled. host
     * must be set before execute, as both phases read it without a check.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio556031 host;

        @Override
        protected final void onPostExecute(Object updated) {
            Boolean changed = (Boolean) updated;
            if (!isCancelled() && changed && host.recyclerView != null) {
                // Display cache status in UI
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (host.playlist != null && host.cacheService != null) {
                boolean cacheAllowed = NetworkChecker.isCacheAllowed();
                boolean downloadAllowed = NetworkChecker.isDownloadAllowed();

                // With the service bound, each tracked item is checked: a cached entry whose file
                // is gone, or whose caching is not allowed, loses its saved mark; a DOWNLOADED one
                // is either confirmed as saved or reset to NONE.
                if (host.audioService != null) {
                    boolean currentInService = host.playlist.matches(host.audioService.getPlaylist());
                    AudioItem currentItem = currentInService ? host.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = host.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem audioItem = host.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioTrackUri = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(currentItem);

                            // Update cache for each track
                            if (host.cacheService.isTracked(audioTrackUri)) {
                                CacheItem cacheItem = host.cacheService.getCacheItem(audioTrackUri);
                                if (cacheItem.cached) {
                                    if (!(cacheAllowed && host.cacheFileExists(cacheItem.fileName))) {
                                        host.cacheService.setFileSaved(audioTrackUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Verify the downloaded file
                                    if (cacheAllowed && host.cacheFileExists(cacheItem.fileName)) {
                                        host.cacheService.setFileSaved(audioTrackUri, true);
                                    } else {
                                        host.cacheService.setFileStatus(audioTrackUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // Queued downloads start only when the network allows downloads
                                // and the item is cacheable and not a live stream; items still
                                // marked PLAYING or STREAMING that are not the service's current
                                // item become STOPPED.
                                if (downloadAllowed && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    // Start the queued download
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        host.cacheService.requestCache(audioItem.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING) &&
                                        (!currentInService || !isCurrentItem)) {
                                    host.cacheService.setFileStatus(audioTrackUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's state mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; when stopped it is left as is
                            // and does not count as a change.
                            if (currentInService && isCurrentItem) {
                                // Make sure the current item is updated to correct state
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.cacheService.setFileStatus(audioTrackUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        host.cacheService.setFileStatus(audioTrackUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!host.audioService.isPaused()) {
                                        continue;
                                    }
                                    host.cacheService.setFileStatus(audioTrackUri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Audio service not bound -- check cached files only
                    int itemCount = host.playlist.size();
                    // Without the service only saved and downloaded files are verified; playback
                    // states are not touched.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem audioItem = host.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioTrackUri = audioItem.uri;

                            // Update cache for each track
                            if (host.cacheService.isTracked(audioTrackUri)) {
                                CacheItem cacheItem = host.cacheService.getCacheItem(audioTrackUri);
                                if (cacheItem.cached) {
                                    if (cacheAllowed && host.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    host.cacheService.setFileSaved(audioTrackUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAllowed && host.cacheFileExists(cacheItem.fileName)) {
                                        host.cacheService.setFileSaved(audioTrackUri, true);
                                    } else {
                                        host.cacheService.setFileStatus(audioTrackUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.evviTro.broadcast.STATE_CHANGED".equals(action)) {

                // Initialize UI for desired state
                String audioState = intent.getStringExtra("com.evviTro.extra.STATE");
                intent.getIntExtra("com.evviTro.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or names no PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(audioState);
                switch (state) {
                    // Preparing shows pause early, stops any blinking and resets the time before
                    // playback begins.
                    case Preparing:
                        // Update the title
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Show the pause button
                        setPlayVisible(true);
                        showTimeCurrent();

                        // Reset the current time
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped resets the bar and shows play; the title is cleared unless it
                    // already shows the no_track placeholder.
                    case Stopped:
                        // Reset the seek bar
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        // Show the play button
                        setPlayVisible(false);

                        showTimeCurrent();

                        // Clear the title
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing redraws the whole bar through updateControls, which also restarts
                    // the seek loop.
                    case Playing:
                        updateControls();

                        // Show the pause button
                        setPlayVisible(true);

                        showTimeCurrent();

                        break;

                    // Paused shows play and starts blinking the current time.
                    case Paused:
                        // Show the play button
                        setPlayVisible(false);

                        // Start blinking
                        if (blinker != null) {
                            blinker.start();
                        }

                        break;

                    default:
                        break;
                }

                // Update the adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The list is redrawn after every state broadcast so the rows follow playback.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evviTro.broadcast.POSITION_CHANGED".equals(action)) {
                // Update controls
                if (seekBar != null) {
                    // Positions apply only while the seek bar is cached; a missing extra reads as
                    // 0.
                    int progressPosition = intent.getIntExtra("com.evviTro.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progressPosition);
                    setCurrentTime(TimeFormatter.format(progressPosition));
                }
            } else if ("com.evviTro.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Get the info or title string
                String info = intent.getStringExtra("com.evviTro.extra.NOW_PLAYING_TEXT");
                // Example: service stopped, title "Song" showing, text "Next" arrives: the title
                // becomes empty rather than "Next".
                if (info == null || info.length() == 0) {
                    info = getString(R.string.no_track);
                } else {
                    // If stopped, show nothing to prevent 'No track' from re-appearing
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))
                            ) {
                        info = "";
                    }
                }

                // Update the title
                setTrackTitle(info);
            } else if ("com.evviTro.broadcast.ERROR".equals(action)) {
                // Update the title
                String errorMessage = intent.getStringExtra("com.evviTro.extra.ERROR_MESSAGE");
                // Only a non-null error message replaces the title.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the manager's results. A loaded or expanded playlist replaces the activity's while
     * keeping the user's repeat and shuffle choices, is synced with the service and shown; after a
     * load it is also saved and the controls redrawn. A failed load falls back to expansion, and
     * the indicator is hidden after an expansion or an expansion error.
     */
    public class PlaylistManagerReceiver extends  BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evviTro.Audio556031.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check to see if the audio service is playing this playlist
                boolean playlistLoaded = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Keep the user selection, if any
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // playlistLoaded is computed, and both modes read, before playlist is replaced:
                // playlistLoaded tells whether the service held no playlist or the previous one,
                // and the mode getters fall back to the current playlist.
                Playlist.PlaylistMode playlistMode = getPlaylistMode();

                // Get the playlist
                Playlist loadedList = Audio556031_PlaylistManager.getCurrentPlaylist();

                if (loadedList != null) {
                    // Save new playlist
                    playlist = loadedList;

                    // Apply user selection, if any
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    // Sync the playlist with the service
                    syncPlaylistWithService(playlist);

                    // Refresh UI
                    refreshPlaylistList();
                    updateModeIndicators();
                    savePlaylistToFile();

                    if (playlistLoaded) {
                        // Update the service
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Update UI buttons
                    updateControls();
                    // Start the blinker if necessary
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.evviTro.Audio556031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.evviTro.Audio556031.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check to see if the audio service is playing this playlist
                boolean playlistLoaded = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Keep the user selection, if any
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();

                // Get the playlist
                Playlist loadedList = Audio556031_PlaylistManager.getCurrentPlaylist();

                if (loadedList != null) {
                    // Save new playlist
                    playlist = loadedList;

                    // Apply user selection, if any
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    // Sync the playlist with the service
                    syncPlaylistWithService(playlist);

                    // Refresh UI
                    refreshPlaylistList();
                    updateModeIndicators();

                    if (playlistLoaded) {
                        // Update the service
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                hideRefreshItem();
            } else if ("com.evviTro.Audio556031.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.evviTro.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the STATUS extra names no PlaylistStatus constant; a
                    // missing extra is skipped by the null check.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
