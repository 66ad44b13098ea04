/*
 * Runs an audio playlist screen: a RecyclerView of tracks, a player bar and menus that drive a
 * bound AudioService. The playlist is built at once from array resources, or, when those resources
 * are expandable, it is loaded, expanded and saved by Audio556029_PlaylistManager. The manager
 * reports back through local broadcasts, which replace the playlist field and hand it to the
 * service. onStart binds the service and registers three receivers, and onStop unbinds and
 * unregisters them. Shuffle and repeat modes are kept in shared preferences. Context-menu actions
 * cover ringtone setting behind permission round trips, sharing, caching, and a track info dialog
 * filled by background tasks.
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
 * The adapter is built in refreshPlaylistView with this activity passed three times: as its
 * context, its row-click listener (onPlaylistItemSelected) and its context-menu populator
 * (populateContextMenu). The button clicks in the player bar also come back here through onClick.
 */
public class Audio556029 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemSelectedListener, AudioListAdapter.ContextMenuPopulator {

	// Dialog IDs

	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Both ids go through the managed-dialog calls showDialog, onCreateDialog and onPrepareDialog.
	 * removeDialog throws away a built dialog, so the next showDialog with that id creates it
	 * again from scratch.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Request codes

	private static final int RINGTONE_REQUEST = 1;
	/**
	 * The values 1 to 3 serve both as requestPermissions codes and as pendingRequestCode, and
	 * onRequestPermissionsResult maps each back to a RingtoneManager type. A pendingRequestCode of
	 * -1 means no request is open.
	 */
	private static final int NOTIFICATION_REQUEST = 2;
	private static final int ALARM_REQUEST = 3;
	/**
	 * Used only for the system write-settings screen opened in requestWriteSettings.
	 * onActivityResult matches on it and then resumes the request saved in pendingRequestCode and
	 * pendingPosition.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Data
	boolean showingTrackInfo;
	/**
	 * The list shown and controlled here. It can be replaced by the manager's loaded or expanded
	 * list, or by the service's own copy in onServiceConnected, after which both sides hold the
	 * same object.
	 */
	private Playlist playlist;
	/**
	 * Inflated in onCreateDialog for DIALOG_TRACK_INFO, then read by onPrepareDialog to fill it
	 * and by onSaveInstanceState to capture its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Restored from saved state, reset to 0 whenever new track info arrives, and applied in a
	 * posted scrollTo once the description is shown.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose track info is being fetched. It is saved as "GettingTrackInfo"; when present
	 * at restore it forces a playlist load with a maximum age of 0, and it is what onPrepareDialog
	 * starts the task for.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task, kept so that cancelling the waiting dialog or destroying the
	 * activity can call cancel(true) on it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * A URI that isNewTrackInfo treats as already seen. A live stream whose URI equals it skips
	 * the network fetch and gets the empty metadata instead. It is kept across recreation under
	 * the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;

	/**
	 * True from a bindService call until onStop. Together with serviceBound, it stops onStart from
	 * issuing a second bind while one is pending or live.
	 */
	private boolean serviceBinding = false;
	/**
	 * The refresh menu item whose action view is expanded as the busy indicator. It is null before
	 * the menu exists or when needRefreshAction is false, and startRefreshAnimation then only
	 * records startProgressPending.
	 */
	private MenuItem refreshItem;
	/**
	 * Set by cacheConnection. While it is null, the cache actions in onContextItemSelected fall
	 * back to sending intents to AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Cancelled and cleared in onStop, so a reconciliation pass does not outlive the started
	 * state.
	 */
	private CacheStateTask cacheTask;
	private boolean cacheBound;
	private CacheLoader cacheLoader;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Overwritten from PodcastPreferences on every onStart; STREAM is only the value before the
	 * first start.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	/**
	 * Set by playerConnection on connect and cleared on disconnect or in onStop. playTrack uses it
	 * to decide between binding and refreshing the player UI.
	 */
	private boolean serviceBound = false;
	/**
	 * These four flags and shareActionEnabled start true. Each gates both the context-menu entry
	 * (or the toolbar share action) and its handler, so turning one off removes the entry and
	 * ignores the selection.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Flipped on each blinker tick so that the current-time label alternates between visible and
	 * invisible while paused.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so it posts to the main thread. It is used to move task callbacks
	 * and dialog removals onto the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * True when Playlist.isExpandable reports that the track resources need expanding. That
	 * chooses the manager path (load, expand, save) over building the list directly, and it is
	 * kept in saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both the playlist and the service are ready. onCreate
	 * clears it, and refreshPlaylistView or onServiceConnected clears it after acting.
	 */
	private boolean autoPlayPending;
	/**
	 * The display rotation captured at the end of onCreate; -1 until then.
	 */
	private int lastRotation = -1;

	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// Views

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Toolbar colors

	private int toolbarColor;
	/**
	 * ARGB white with alpha 0xDF. It colours the controls only until applyToolbarTheme replaces it
	 * from the theme or the swatch.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	private static boolean defaultFlag = true;
	/**
	 * -1 marks it as not yet read. onCreate fills it from AppUtils once, and the share fallbacks
	 * pass it to AppUtils.getShareLink.
	 */
	int accentColor = -1;
	/**
	 * A track index taken from the launching intent, or -1 for none. It is consumed once, by
	 * refreshPlaylistView or by onServiceConnected, whichever first finds both the playlist and
	 * the service present.
	 */
	private int autoPlayTrack = -1;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio556029_activity_title);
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private static String getEventKey() {
		// Lowercases "Audio" and appends a suffix, giving "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	//region Activity life cycle


	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The lookups below rely on the layout being in place once this returns. recyclerView in
		// particular is dereferenced without a null check.
		super.onCreate(savedInstanceState);

		// Initialize local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Attach views
		setToolbarTitle(R.string.Audio556029_activity_title);

		// Inflate the 'music controls' layout into the 'music controls' view stub

		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);

			// Ensure that findViewById(R.id.music_controls) returns null after the stub is inflated

			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();

			// If stub.inflate does not return the inflated layout then the audio controls are hidden

			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play

		if (playButton == null) {
			// The play and pause buttons are cached in fields so that updatePlayPauseButtons can
			// toggle their visibility later. A control missing from the layout is simply left
			// without a listener.
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		// Pause

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Prev

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		// Next

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		// Shuffle

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		// Repeat

		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Recycler view

		recyclerView = findViewById(R.id.recycler);
		// Tells RecyclerView that adapter changes do not alter its own size, so the frequent
		// notifyDataSetChanged calls do not force a relayout of its parent.
		recyclerView.setHasFixedSize(true);

		// Layout manager.

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get the accent color
		if (accentColor == -1) {
			// Only filled while still -1, so a value set earlier in the instance is kept.
			accentColor = AppUtils.getAccentColor(this);
		}

		// Saved settings

		boolean needWebData = false;

		// Restore the saved instance state if specified

		if (savedInstanceState != null) {

			// Track info

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");	// is the 'track information' displayed?
			// Restored before anything else reads it, so isNewTrackInfo behaves the same after
			// recreation.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// Track info retrieval in progress

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				// A track-info fetch was in flight. It is marked here so that the load below uses
				// a maximum age of 0 rather than one day.
				needWebData = true;
			}

			// Saved track info

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// setTrackTitle both shows the text and stores it back into statusText, so the player
			// bar resumes with the same message.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Restored because the options menu is rebuilt after recreation, and
			// onCreateOptionsMenu reads these two flags to decide whether to add the refresh item
			// and start its animation.
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get the item to auto-play, if any

		Intent intent = getIntent();
		// Only a fresh launch reads AutoPlayTrack. A recreated screen has already asked for that
		// track, so autoPlayTrack keeps -1.
		if (intent != null && savedInstanceState == null) {
			// -1 means no track was requested. A recreated screen has asked for it already.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// Restore the playlist if it is currently loading

		boolean loadingPlaylist = Audio556029_PlaylistManager.isLoadingOrExpanding(this);
		if (loadingPlaylist) {

			if (savedInstanceState == null) {
				// On recreation, the restored playlistExpandable and needRefreshAction are kept
				// instead of being recomputed.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio556029_track_types, R.array.Audio556029_track_files);
				needRefreshAction = playlistExpandable;
			}

			// We also need a refresh action if we're expanding
			if (Audio556029_PlaylistManager.isExpanding(this)) {
				// refreshItem is still null because the menu is not built yet, so this only sets
				// startProgressPending. onCreateOptionsMenu starts the animation later.
				startRefreshAnimation();
			}

		} else {

			// Determine whether or not the array resources have a web address

			playlistExpandable = Playlist.isExpandable(this, R.array.Audio556029_track_types, R.array.Audio556029_track_files);

			if (playlistExpandable) {

				// Load the saved playlist if it's not too old
				needRefreshAction = true;
				// 24*60*60*1000 = 86,400,000 ms, which fits in an int before widening to long.
				// When a track-info fetch or dialog is being restored, 0 is sent instead as
				// MAX_AGE_MILLISECS.
				long maxAgeMillis = needWebData || showingTrackInfo ? 0: 24 * 60 * 60 * 1000;	// 1 day
				loadPlaylist(maxAgeMillis);

			} else {

				// We have static array resources - it's ready to use immediately
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio556029/playlist_0";
				builder = builder.fromResources(this, R.array.Audio556029_track_files, R.array.Audio556029_track_titles, R.array.Audio556029_track_descriptions, R.array.Audio556029_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.playlistMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();

				refreshPlaylistView();

			}

		}

		// Adjust the audio stream for volume control

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the page ad

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

		// Remember the screen rotation

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// getDefaultDisplay can be null here, in which case lastRotation stays -1.
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Apply the toolbar theme

		applyToolbarTheme(-1);
	}

	/**
	 * With -1, the colour comes from the toolbar theme's text colour; any other value is used as
	 * is. Because -1 is the sentinel, opaque white (0xFFFFFFFF, which is -1 as an int) takes the
	 * theme path. When the theme attribute resolves to 0, primaryColor keeps its previous value.
	 */
	private void applyToolbarTheme(int newToolbarColor) {

		// A value of -1 means the primary color is taken from the toolbar theme

		if (newToolbarColor == -1) {
			int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeAttr != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarThemeAttr));
			}
		} else {
			primaryColor = newToolbarColor;
		}

		// Use a secondary color for the shuffle and repeat indicators

		secondaryColor = primaryColor;
		int secondaryThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (secondaryThemeAttr != 0) {
			Context secondaryThemeRes = ThemeUtils.resolveTheme(this, secondaryThemeAttr);
			secondaryColor = ThemeUtils.getSecondaryTextColor(secondaryThemeRes, primaryColor);
		}

		// Color the player controls

		final ImageView playView = findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}

		TextView timeView = findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(primaryColor);
		}

		final ImageView prevView = findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView nextView = findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView shuffleView = findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView repeatView = findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalView = findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(primaryColor);
		}
	}

	/**
	 * Called by the base activity with the extracted toolbar colours. The body text colour always
	 * goes through applyToolbarTheme, so a body colour of -1 makes it fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {

		// -1 means no swatch background, so the player background is left unchanged.
		if (backgroundColor != -1) {

			// Save the toolbar (swatch) color

			toolbarColor = backgroundColor;

			// Apply the toolbar color to the audio player UI

			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}

		}

		applyToolbarTheme(bodyTextColor);

	}

	/**
	 * Bindings and receivers made here are undone in onStop. Keeping that pairing matters, because
	 * the receivers call into views and the service only while the activity is started.
	 */
	@Override
	public void onStart() {

		super.onStart();

		// Initialize audio player type

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the service and set the player type

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.evviTro.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.evviTro.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Broadcast receiver - listen for changes in AudioService state
		if (audioReceiver == null) {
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

		// Broadcast receiver - listen for results from SetRingtoneService
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evviTro.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evviTro.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Broadcast receiver - listen for results from Audio556029_PlaylistManager
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evviTro.Audio556029.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evviTro.Audio556029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evviTro.Audio556029.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evviTro.Audio556029.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evviTro.Audio556029.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// audioService is cleared only in onDestroy, so after a stop and restart this call uses
		// the previous reference until onServiceConnected replaces it.
		updatePlayerUi();
	}

	/**
	 * Only expandable playlists are re-synced when the activity comes back from stopped. An
	 * EXPANDED status asks the manager to expand again, a SAVED status reloads with a one-day
	 * limit, and any other status leaves the current list alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {

			AdManager.reset();

			// Check the playlist status
			PlaylistStatus playlistStatus = Audio556029_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				long maxAgeMillis = 24 * 60 * 60 * 1000;	// 1 day
				loadPlaylist(maxAgeMillis);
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
	 * The scroll position is saved on every pause, so restoreListPosition sees the latest value
	 * even if the process is killed afterwards.
	 */
	@Override
	public void onPause() {

		super.onPause();

		// Save the list position

		saveListPosition();

		retainingConfig = false;

	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}

	/**
	 * The current playlist is handed to the manager to save unless it is already saving or
	 * expanding, which avoids racing its own write.
	 */
	@Override
	public void onStop() {

		super.onStop();

		// Save the playlist unless the playlist manager is busy with it

		if (playlistExpandable && !Audio556029_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// cancel(true) may interrupt the worker; doInBackground also checks isCancelled between
		// items.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		//region Unbind from audio service

		if (serviceBound || serviceBinding) {
			// A binding still connecting, or lost, is undone too. Both flags are cleared so the
			// next onStart binds again.
			unbindService(playerConnection);
			// serviceBinding stays true after a connection succeeds, so clearing it here is what
			// lets the next onStart bind again.
			serviceBound = false;
			serviceBinding = false;
		}

		//endregion
		//region Unregister broadcast receivers

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Null views to prevent leaking

		trackTitleView = null;
		// setTrackTitle and updatePlayerUi look these views up again the next time they need them.
		seekBar = null;

		//endregion
		//region Stop animation

		stopRefreshAnimation();

		//endregion
	}

	/**
	 * The task is cancelled before super.onDestroy, and the references are dropped so that no late
	 * callback finds a pending item or a service to act on.
	 */
	@Override
	public void onDestroy() {

		// Cancel the task

		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		// Zero references

		pendingItem = null;
		audioService = null;

		super.onDestroy();

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		// Records that the instance is being kept across a configuration change; onPause resets
		// it.
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();

	}

	//endregion
	//region Instance state

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The keys written here must match the ones onCreate reads. A renamed key restores as
		// null, false or 0 without any error.
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		// Tracking the 'track info' dialog state
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is written only while the dialog is showing and its view exists.
		// Otherwise the key is absent and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// The items to show in the 'track info' dialog
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// Data needed to restore the refresh action
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Restore the text in the player window
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	//endregion
	//region Refresh the playlist

	private void expandPlaylist() {
		// Publishes a bare playlist (a name and modes, no resource arrays) through the manager's
		// static setter. The intent then carries the resource ids, the save file name and
		// SAVE_AFTER_EXPANDING. The manager answers with PLAYLIST_EXPANDED or ERROR, and both stop
		// the refresh animation started at the end.
		Intent intent = new Intent("com.evviTro.Audio556029.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio556029_PlaylistManager.class);

		// Populate the builder

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio556029/playlist_0";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.playlistMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio556029_PlaylistManager.setCurrentPlaylist(builder.build());

		// Tell the service how to expand the playlist

		intent.putExtra("com.evviTro.PlaylistManager.extra.FILES_RES_ID", R.array.Audio556029_track_files);
		intent.putExtra("com.evviTro.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio556029_track_titles);
		intent.putExtra("com.evviTro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio556029_track_descriptions);
		intent.putExtra("com.evviTro.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio556029_track_types);
		intent.putExtra("com.evviTro.PlaylistManager.extra.FILENAME", "Audio556029_playlist.json");
		intent.putExtra("com.evviTro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();

	}

	/**
	 * The adapter is created once and afterwards only given the new playlist. Autoplay needs both
	 * the playlist and the service. For example, with autoPlayTrack 3 and a stopped service, track
	 * 3 plays and the index becomes -1. With the service paused on the same list, nothing
	 * restarts, but the index is still cleared.
	 */
	private void refreshPlaylistView() {

		if (recyclerView == null) {
			return;
		}

		// Refresh the recycler view

		if (recyclerView.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio556029);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		//region Restore list position

		restoreListPosition();

		//endregion
		//region Auto-play, if requested to

		if (playlist != null && audioService != null) {

			if (autoPlayTrack >= 0) {

				// Play from track index

				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;

			} else if (autoPlayPending) {

				// Play automatically

				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}

			} else {

				// Do nothing

				return;

			}

			autoPlayPending = false;
		}

		//endregion
	}

	//endregion
	//region Button handling

	@Override
	public final void onPlaylistItemSelected(int position) {

		// Do nothing if there is no item under the click coordinates

		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventKey();
		getActivityTitleForAnalytics();

	}

	/**
	 * The local index is set even when the service is not bound, so the list highlights the
	 * choice. Playback starts only when the adapter has an item at that position and the service
	 * exists. Clearing trackTitleView makes updatePlayerUi's title check true, so the new track's
	 * text replaces the old one.
	 */
	private void playTrack(int position) {

		// Select the item in the current playlist

		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// Ensure that we have a valid item to play

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position): null;
		if (item == null || audioService == null) {
			return;
		}

		// Set the playlist

		audioService.setPlaylist(playlist);

		// *** Do NOT start playing automatically ***

		audioService.retryCount = 0;
		audioService.setCompletionTrackChecked(false);

		//region Start the audio service to play the new item

		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.evviTro.extra.TRACK_INDEX", position);							// the clicked song to play
		startService(intent);

		trackTitleView = null;

		// Bind and wait for the service connection to indicate that it's ready

		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		} else {
			updatePlayerUi();
		}

		//endregion

	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Play resumes at the playlist's current index, or at index 0 when there is no
				// playlist.
				intent.putExtra("com.evviTro.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.evviTro.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventKey();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// If the service is playing this list, the service moves to the previous track.
			// Otherwise only the local selection moves and the rows are redrawn. Next below
			// follows the same pattern.
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE; any other mode also switches to SEQUENTIAL.
			if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, and back to OFF, showing a toast
			// for each step.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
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

	//endregion
	//region Indicators and preferences

	// Preferences are shared across all audio activities

	private SharedPreferences getAppPrefs() {
		return getSharedPreferences("com.evviTro.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, to the local list and to the indicator, then persists it.
	 * commit writes synchronously and its result is ignored. A null or empty toast message shows
	 * nothing, which the menu handlers rely on.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {

		// Set the audio service playlist repeat mode

		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		// Set the local playlist repeat mode

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Update the indicator

		updateRepeatIndicator(mode);

		// Save as preference

		SharedPreferences pref = getAppPrefs();
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}

		// Toast

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Shuffling the local list comes before the service's list is examined. That order lets the
	 * hasSameOrder check below skip a second shuffle when both references point to one object.
	 */
	private void setShuffleMode(Playlist.PlaylistMode mode, String toastMessage) {

		// Set the local playlist mode

		if (playlist != null) {
			playlist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// If the audio service has a playlist then set its mode too

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = mode;
			// The service list is shuffled only if its order differs from the local one. When
			// onServiceConnected has adopted the service's list, the two are one object and it has
			// just been shuffled above.
			if (mode == Playlist.PlaylistMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		// Update the indicator

		updateShuffleIndicator(mode);

		// Save as preference

		SharedPreferences pref = getAppPrefs();
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}

		// Toast

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The stored preference always wins, with OFF as its default. The playlist and service
	 * fallbacks apply only if getAppPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
		if (mode == null) {

			// Fall back to the local playlist, then the audio service, then the default

			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.PlaylistMode getShuffleMode() {
		Playlist.PlaylistMode mode = loadShuffleMode();
		if (mode == null) {

			// Fall back to the local playlist, then the audio service, then the default

			if (playlist != null) {
				mode = playlist.playlistMode;
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences pref = getAppPrefs();
		// The default OFF means prefs never yield null here. valueOf throws
		// IllegalArgumentException for a stored name that is not a RepeatMode constant.
		return pref != null ? Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())): null;
	}

	private Playlist.PlaylistMode loadShuffleMode() {
		SharedPreferences pref = getAppPrefs();
		// Same pattern as loadRepeatMode, with SEQUENTIAL as the default.
		return pref != null ? Playlist.PlaylistMode.valueOf(pref.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name())): null;
	}

	private void restoreListPosition() {

		// getPreferences uses a file private to this activity class, unlike getAppPrefs. A missing
		// key scrolls to position 0.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

	}

	private void saveListPosition() {
		if (layoutManager != null) {

			// Get the first completely visible item

			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1) is returned when no row is fully visible, for instance while the
			// list is empty, and it is stored as 0.
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}

			// Also store the player state and the current track

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}

		}
	}

	//endregion
	//region Menus

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		//region Share
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		//endregion
		//region Refresh

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		//endregion

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Check the menu items for the current modes

		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem child = subMenu.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (child != null) {
					child.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF is the starting choice, so any mode without its own case checks the "off"
				// entry.
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem child = subMenu.findItem(id);
				if (child != null) {
					child.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The shuffle cases leave handled false, so super.onOptionsItemSelected still sees them.
		// The repeat cases count as handled only when a playlist exists.
		boolean handled = false;

		switch (item.getItemId()) {

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;

			case R.id.share:

				// Use the current track when the service has one, otherwise the selected track

				String shareText = "";
				// Text from the service wins when it has a track: the formatted listening_to
				// string with the now-playing title (unless that title is the no-track text), then
				// a space and the URI when it is shareable.
				if (audioService != null && audioService.hasTrack()) {

					// Share track

					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}

				} else {

					// An index of -1 means no track is selected, so buildShareText is skipped and
					// the fallback below applies.
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						shareText = buildShareText(playlist.getCurrentItem());
					}

				}

				// Use the app name if we can't build text from the item

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppUtils.getShareLink(this, accentColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);

				handled = true;
				break;

			case R.id.refresh:

				// The position is saved first because the expanded list replaces the adapter
				// contents and refreshPlaylistView restores from this saved value.
				saveListPosition();
				expandPlaylist();

				getEventKey();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.stop:

				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;

		} // switch

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	private boolean isPlayingPlaylist() {
		// True only when the service and the playlist both exist and the service's playlist
		// matches this one. The receivers, prev/next, seeking and the pause button all depend on
		// this test.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	@Override
	public final void populateContextMenu(ContextMenu menu, int position) {

		// Each entry uses its group id to choose the action and its item id to carry the list
		// position, which onContextItemSelected reads back. Invalid positions add nothing.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		//region Functionality

		// Ringtone

		if (ringtoneMenuEnabled && hasTelephony()) {
			menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}

		// Notification sound

		if (notificationMenuEnabled) {
			menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}

		// Alarm sound

		if (alarmMenuEnabled) {
			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}

		// Share

		if (shareMenuEnabled) {
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}

		//endregion
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The item id is the list position set in populateContextMenu. -1 means the item did not
		// come from that menu, so the base class handles it.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {

			// Ringtone
			case 1:
				if (ringtoneMenuEnabled) {
					// Write-settings access is needed first. Without it, the user is sent to the
					// system screen, and onActivityResult continues with
					// requestRingtonePermission.
					if (canWriteSettings()) {
						requestRingtonePermission(RINGTONE_REQUEST, position);
					} else {
						requestWriteSettings(RINGTONE_REQUEST, position);
					}
				}
				break;

			// Notification sound
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(NOTIFICATION_REQUEST, position);
					} else {
						requestWriteSettings(NOTIFICATION_REQUEST, position);
					}
				}
				break;

			// Alarm sound
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(ALARM_REQUEST, position);
					} else {
						requestWriteSettings(ALARM_REQUEST, position);
					}
				}
				break;

			// Share
			case 4:

				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							String shareText = buildShareText(selectedItem);

							// Use the app name if we can't build text from the selected item

							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppUtils.getShareLink(this, accentColor));
							}

							// Launch the share dialog

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}

				break;

			// Download and play

			case 11:
				// Builds a chain of two PendingIntents. The cache service downloads the file and
				// then fires the play intent, which carries the track index, playlist id, manager
				// prefix, title and a nested intent that loads the saved playlist first.
				// IdGenerator supplies separate request codes because PendingIntents that differ
				// only in extras would otherwise be treated as the same one.
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {

						// Create a pending intent that will play the file when it's downloaded

						int playRequestId = IdGenerator.next();
						Playlist currentPlaylist = this.playlist;
						String selectedTitle = selectedItem.title;

						Intent playIntent = new Intent("com.evviTro.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.evviTro.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.evviTro.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.evviTro.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.evviTro.extra.PLAYLIST_MANAGER_PREFIX", Audio556029_PlaylistManager.getActionPrefix());
						if (selectedTitle != null && !selectedTitle.isEmpty()) {
							playIntent.putExtra("com.evviTro.extra.TITLE", selectedTitle);
						}

						// Load the playlist before the file is played

						Intent loadPlaylistIntent = Audio556029_PlaylistManager.createLoadIntent(this, "Audio556029_playlist.json");
						playIntent.putExtra("com.evviTro.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

						PendingIntent playRequestPendingIntent = PendingIntent.getService(this, playRequestId, playIntent, 0);
						if (playRequestPendingIntent != null) {

							// Launch the download
							if (audioCacheService != null) {
								audioCacheService.startDownload(selectedItem.uri, false, true, playRequestPendingIntent);
							} else {
								Intent cacheIntent = new Intent("com.evviTro.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.evviTro.extra.FROM_URI", selectedItem.uri);
								cacheIntent.putExtra("com.evviTro.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.evviTro.extra.AUTOPLAY_INTENT", playRequestPendingIntent);
								startService(cacheIntent);
							}

							getEventKey();
							getActivityTitleForAnalytics();

						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}

					}
				}
				break;

			// Cache

			case 12:

				// Copy the file to the cache, but don't play it

				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					// Caching is only requested for cacheable items that are not live streams;
					// other items are silently ignored.
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.requestCache(selectedItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.evviTro.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.evviTro.extra.FROM_URI", selectedItem.uri);
							cacheIntent.putExtra("com.evviTro.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}

				break;

			// Cancel

			case 13:

				// Cancel the download

				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;

			// Resume

			case 14:

				// Resume and start over both call playTrack with the chosen position.
				playTrack(position);

				getEventKey();
				getActivityTitleForAnalytics();

				break;

			// Start over

			case 15:

				playTrack(position);

				getEventKey();
				getActivityTitleForAnalytics();

				break;

			// Pause

			case 16:

				// Pause and stop act only when the service plays this list and the chosen row is
				// its current track, so a row for another track does nothing.
				if (audioService != null && playlist != null) {
					boolean samePlaylist = playlist.matches(audioService.getPlaylist());
					boolean sameTrack = samePlaylist && playlist.isCurrentIndex(position);
					if (samePlaylist && sameTrack) {
						audioService.retryCount = 0;
						audioService.setCompletionTrackChecked(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}

				break;

			// Stop

			case 17:

				if (audioService != null && playlist != null) {
					boolean samePlaylist = playlist.matches(audioService.getPlaylist());
					boolean sameTrack = samePlaylist && playlist.isCurrentIndex(position);
					if (samePlaylist && sameTrack) {
						audioService.retryCount = 0;
						audioService.setCompletionTrackChecked(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}

				break;

			// Reset

			case 18:

				// Reset the saved position to the beginning

				if (audioService != null && playlist != null) {
					// When the row is the current track in the service, playback also seeks to 0.
					// Otherwise, only the cache's stored progress for that URI is reset, and that
					// requires the cache service. Either way, the rows are redrawn to show the
					// cleared progress.
					boolean refreshList = false;
					boolean samePlaylist = playlist.matches(audioService.getPlaylist());
					boolean sameTrack = samePlaylist && playlist.isCurrentIndex(position);
					if (samePlaylist && sameTrack) {

						audioService.retryCount = 0;
						audioService.setCompletionTrackChecked(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setFileProgress(playlist.getUri(position), 0);
						}
						refreshList = true;
					} else if (audioCacheService != null) {
						audioCacheService.setFileProgress(playlist.getUri(position), 0);
						refreshList = true;
					}
					if (refreshList) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;

			// Delete

			case 19:

				// Delete the cached file

				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(selectedItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.evviTro.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.evviTro.extra.FROM_URI", selectedItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;

			// Track info

			case 6:

				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {

						// Show the 'getting track info' dialog

						pendingItem = selectedItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);

					}
				}

				break;

			default:
				return super.onContextItemSelected(item);
		}
		return true;

	}

	// Context menu handlers

	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode, this carries the request across a permission or settings
	 * round trip. Neither is saved in instance state, so a recreated activity starts again with
	 * -1.
	 */
	private int pendingPosition = -1;

	/**
	 * With WRITE_EXTERNAL_STORAGE already granted, the ringtone is set at once and the pending
	 * values are cleared. Otherwise, a rationale dialog or a direct permission request is shown,
	 * and the result continues in onRequestPermissionsResult.
	 */
	private void requestRingtonePermission(int requestCode, int position) {

		// Save the request so it can be continued later

		pendingRequestCode = requestCode;
		pendingPosition = position;

		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int permissionState = ContextCompat.checkSelfPermission(this, permission);
		if (permissionState != PackageManager.PERMISSION_GRANTED) {

			// Explain why the permission is needed if it was refused before

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							switch (which) {

								case DialogInterface.BUTTON_POSITIVE:

									// Request the file permission

									ActivityCompat.requestPermissions(Audio556029.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:

									pendingRequestCode = -1;
									pendingPosition = -1;

									break;

							}
						}

					},
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {

							pendingRequestCode = -1;
							pendingPosition = -1;

						}

					}
				);
			} else {

				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);

			}

			// The result is delivered through onRequestPermissionsResult

		} else {

			// We have the permission, so continue the operation

			switch (requestCode) {
				case RINGTONE_REQUEST:
					performSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_REQUEST:
					performSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_REQUEST:
					performSetRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingPosition = -1;

		}

	}

	// Show a permission request dialog

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which argument. The
		// separate cancel listener covers back presses and touches outside the dialog.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_REQUEST: {

				// If request is cancelled, the result arrays are empty

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					performSetRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);

				}

				break;
			}

			case NOTIFICATION_REQUEST: {

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					performSetRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);

				}

				break;
			}

			case ALARM_REQUEST: {

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					performSetRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);

				}

				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;

		}

		// The pending values are cleared after every result, including codes handled by the base
		// class.
		pendingRequestCode = -1;
		pendingPosition = -1;

	}

	//region WRITE_SETTINGS support

	private void requestWriteSettings(int requestCode, int position) {

		// Save the request so it can be continued later
		pendingRequestCode = requestCode;
		pendingPosition = position;

		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					switch (which) {

						case DialogInterface.BUTTON_POSITIVE:

							// Request WRITE_SETTINGS

							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.evviTro"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingPosition = -1;
							break;

					}
				}

			},
			new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {

					pendingRequestCode = -1;
					pendingPosition = -1;

				}

			}
		);
	}

	private boolean canWriteSettings() {
		// Below API 23 there is no runtime write-settings grant, so the result is true.
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	//endregion
	//region Track info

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
		removeDialog(DIALOG_TRACK_INFO);
	}


	/**
	 * Task callbacks may arrive off the UI thread, so the pending state is cleared here and the
	 * dialogs are changed in a posted Runnable. For example, an item titled "Morning Show" with a
	 * metadata title "Track X" gets the title "Morning Show", two line separators, then "Track X".
	 */
	void scheduleTrackInfo(final AudioItem selectedItem, final MediaItem metadata) {

		// Clear data

		pendingTask = null;
		pendingItem = null;

		// Show the track information

		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {

					// Hide the waiting dialog
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					if (metadata != null && metadata != MediaItem.empty()) {

						// Build the descriptive text

						String newline = System.getProperty("line.separator");
						String description = metadata.getTitle();
						if (description.length() > 0) {
							trackInfoTitle = selectedItem.title + newline + newline + metadata.getTitle();
						} else {
							trackInfoTitle = selectedItem.title;
						}
						StringBuilder builder = new StringBuilder();
						// The first line uses the online string when status is non-zero and the
						// offline string when it is zero. The later lines format listener counts
						// and bitrate through string resources.
						builder.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline);
						builder.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(newline);
						builder.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newline);
						builder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newline);
						builder.append(getString(R.string.metadata_bitrate, metadata.bitrate));
						trackInfoShoutcast = builder.toString();

					} else {

						trackInfoTitle = selectedItem.title;
						trackInfoShoutcast = "";

					}

					// Artist, album and year are always blanked on this path, so onPrepareDialog
					// hides those three sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = selectedItem.description;

					// Show the dialog from the top

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewTrackInfo(selectedItem.uri);

				} // run

			}); // handler.post
		}

	}

	/**
	 * Returns false for a null URI or for one equal to lastBadHtml; for example, with lastBadHtml
	 * null, any non-null URI counts as new.
	 */
	private boolean isNewTrackInfo(String itemUri) {
		return itemUri != null && !itemUri.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog;
		switch (id) {

			case DIALOG_TRACK_INFO:
				// The track info view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position. OK and cancel both clear
				// showingTrackInfo so that a later save does not restore the dialog.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							showingTrackInfo = false;
						}

					}
				).setOnCancelListener(
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(final DialogInterface dialog) {
							showingTrackInfo = false;
						}

					})
				.create();

			case DIALOG_GETTING_TRACK_INFO:

				dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);

				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the waiting dialog stops the task and removes the dialog, so
						// the next request builds a new one. With no task running, the cancel does
						// nothing further.
						if (pendingTask != null) {

							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);

						}
					}
				});

				break;

			default:
				return super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// onPrepareDialog runs on every showDialog. For the info dialog that refreshes all fields;
		// for the waiting dialog it starts a new fetch each time it is shown.
		if (id == DIALOG_TRACK_INFO) {

			// Populate the track info

			if (showingTrackInfo && trackInfoView != null) {

				TextView titleView = trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Artist

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				// Each section (artist, album, year, metadata, description) has a heading, a rule
				// and a text view. All three are shown only when the matching field is non-empty,
				// and otherwise set to GONE so that no empty heading remains.
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				// Album

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				// Year

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				// Shoutcast metadata

				View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView scView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (scHeading != null) {
						scHeading.setVisibility(View.VISIBLE);
					}
					if (scLine != null) {
						scLine.setVisibility(View.VISIBLE);
					}
					if (scView != null) {
						scView.setText(trackInfoShoutcast);
						scView.setVisibility(View.VISIBLE);
					}
				} else {
					if (scHeading != null) {
						scHeading.setVisibility(View.GONE);
					}
					if (scLine != null) {
						scLine.setVisibility(View.GONE);
					}
					if (scView != null) {
						scView.setVisibility(View.GONE);
					}
				}

				// Description

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						// Restore the scroll position

						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so that it runs after the dialog's views are laid out; a
							// scroll applied earlier has no content height to move into. The
							// offset is restored only when a description is shown.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}

			}

		} else if (id == DIALOG_GETTING_TRACK_INFO) {

			// Start the background task that gets the metadata for the selected item

			final AudioItem selectedItem = pendingItem;
			if (selectedItem != null) {
				// Live streams use LiveStreamInfoTask unless the URI is not new, in which case the
				// empty metadata is shown straight away.
				if (selectedItem.type.isLiveStream()) {

					if (isNewTrackInfo(selectedItem.uri)) {

						pendingItem = selectedItem;
						TrackInfoTask.Callback taskCallback = new TrackInfoTask.Callback() {
							@Override
							public void onTrackInfoLoaded(MediaItem metadata) {
								scheduleTrackInfo(selectedItem, metadata);
							}
						};

						LiveStreamInfoTask task = new LiveStreamInfoTask(taskCallback);
						pendingTask = task;
						task.execute(selectedItem.uri);

					} else {

						scheduleTrackInfo(selectedItem, MediaItem.empty());

					}
				} else {

					pendingItem = selectedItem;
					TrackInfoTask.Callback taskCallback = new TrackInfoTask.Callback() {
						@Override
						public void onTrackInfoLoaded(MediaItem metadata) {
							scheduleTrackInfo(selectedItem, metadata);
						}
					};

					// Asset items read metadata from a file descriptor, and other non-live items
					// go to StreamTrackInfoTask with their URI.
					if (selectedItem.isAsset()) {

						// Read the metadata from the asset file

						LocalTrackInfoTask task = new LocalTrackInfoTask(taskCallback);
						pendingTask = task;
						try {

							// If a folder is specified, the asset path is relative to it

							String fileUri = selectedItem.uri;
							String folderName = playlist.folder;
							// For example, folder "tracks" and URI "song.mp3" give
							// "tracks/song.mp3", while a null or empty folder leaves "song.mp3".
							// openFd throws IOException when the asset is absent or stored
							// compressed.
							String assetPath = folderName != null && !"".equals(folderName) ? folderName + "/" + fileUri : fileUri;

							task.execute(getAssets().openFd(assetPath));

						} catch (IOException e) {
							e.printStackTrace();

							// On failure, the pending state is cleared and the waiting dialog is
							// removed through a post, since this runs inside onPrepareDialog.
							pendingTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}

						}

					} else {

						// Remote file - let the task read the stream metadata

						StreamTrackInfoTask task = new StreamTrackInfoTask(taskCallback);
						pendingTask = task;
						task.execute(selectedItem.uri);

					}

				}
			} else {
				// With no pending item, for instance after a restore that had none, the waiting
				// dialog is dismissed at once.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is ignored; canWriteSettings is checked again instead. The saved request
		// is resumed only when both the code and the position are set.
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingPosition != -1) {
						requestRingtonePermission(pendingRequestCode, pendingPosition);
					}
				} else {
					pendingRequestCode = -1;
					pendingPosition = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	//endregion
	//region Ringtones

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony. Only PHONE_TYPE_NONE, as on devices
		// without a phone radio, returns false.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The checks run in a set order: mounted storage, a playlist, a valid index, not a live
	 * stream, and telephony for the ringtone type only. Each failure shows a toast. On success,
	 * SetRingtoneService receives the item, folder and type, and its result is broadcast to
	 * SetRingtoneReceiver.
	 */
	private void performSetRingtone(int position, int ringtoneType) {

		// Use the item at this index to set the ringtone

		if (!isStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position): null;
		if (selectedItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (selectedItem.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		boolean hasTelephony = hasTelephony();
		if (!hasTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// Let the background service set the ringtone

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.evviTro.SetRingtoneService.AUDIO_ITEM", selectedItem);
		intent.putExtra("com.evviTro.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.evviTro.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);

	}

	private String getRingtoneLabel(int ringtoneType) {
		// Only the three RingtoneManager types used by the context menu are expected; any other
		// value throws.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	private static boolean isStorageMounted() {
		// Only MEDIA_MOUNTED counts. A read-only mount reports a different state and returns
		// false.
		String externalStorageState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(externalStorageState);
	}

	//endregion
	//region Share

	private String buildShareText(AudioItem item) {
		String shareText = null;
		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {

				// Build a share string from the item title, URI and associated metadata

				String fileArtist = item.artist;
				String fileAlbum = item.album;
				String fileYear = item.year;

				boolean hasArtist = fileArtist != null && fileArtist.length() > 0;
				boolean hasAlbum = fileAlbum != null && fileAlbum.length() > 0;
				boolean hasYear = fileYear != null && fileYear.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {

					// Separate by commas and ignore when not defined

					itemTitle += " (";
					if (hasArtist) {

						itemTitle += fileArtist;
						if (hasAlbum) {
							itemTitle += ", " + fileAlbum;
						}
						if (hasYear) {
							itemTitle += ", " + fileYear;
						}

					} else {

						if (hasAlbum) {
							itemTitle += fileAlbum;
							if (hasYear) {
								itemTitle += ", " + fileYear;
							}
						} else {
							if (hasYear) {
								itemTitle += fileYear;
							}
						}

					}
					itemTitle += ")";

				}

				// Add the URI

				if (item.hasShareableUri()) {
					if (itemTitle.length() > 0) {
						itemTitle += " ";
					}
					itemTitle += item.uri;
				}

				shareText = itemTitle;

			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					shareText = item.uri;
				}
			}
		}
		if (shareText == null) {
			shareText = "";
		}
		return getString(R.string.listening_to, shareText);
	}

	//endregion
	//region Refresh action animation

	private void startRefreshAnimation() {
		// Before the menu exists, the request is remembered in startProgressPending.
		// onCreateOptionsMenu starts the animation once refreshItem is set, and the flag is kept
		// across recreation.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}

	private void stopRefreshAnimation() {
		// Clears the pending flag as well, so a menu built later does not start an animation that
		// already ended.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressPending = false;
	}

	//endregion
	//region Cache state

	private boolean cachedFileExists(String fileName) {
		// A null or empty name, or an unbound cache service, counts as no file.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Brings each tracked cache entry in line with the files on disk and the service's playback,
	 * and returns whether the list needs a redraw. Its activity field must be set before execute,
	 * since doInBackground dereferences it first.
	 */
	final class CacheStateTask extends AsyncTask<Object, Void, Boolean> {
		Audio556029 activity;
		@Override
		protected Boolean doInBackground(Object[] ignored) {
			boolean notificationNeeded = false;
			if (activity.playlist != null && activity.audioCacheService != null) {

				// A cached entry is marked unsaved when its file is gone or when
				// isDownloadAllowed() is false, because both conditions sit in one test below.
				boolean networkAllowed = NetworkChecker.isDownloadAllowed();
				boolean networkConnected = NetworkChecker.isAvailable();
				if (activity.audioService != null) {

					boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another list, the empty item is used, so sameItem
					// stays false for every row of this list.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem(): AudioItem.empty();

					// Update the cache state for every item in the playlist

					for (int i = 0, n = activity.playlist.size(); i < n; i++) {
						// Checked before each item, so a cancel from onStop stops the loop at the
						// next row.
						if (isCancelled()) {
							break;
						}

						AudioItem navItem = activity.playlist.getItem(i);
						if (navItem != null) {

							String uri = navItem.uri;
							boolean sameItem = navItem.matches(currentItem);

							if (activity.audioCacheService.isTracked(uri)) {

								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {

									// The saved file may have been deleted

									if (!(networkAllowed && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setFileSaved(uri, false);
										notificationNeeded = true;
									}

								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

									if (networkAllowed && activity.cachedFileExists(cacheItem.fileName)) {

										// Downloaded. Mark as saved

										activity.audioCacheService.setFileSaved(uri, true);

									} else {

										// File is missing

										activity.audioCacheService.setFileStatus(uri, CacheItem.CacheState.NONE);

									}
									notificationNeeded = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// A queued download is restarted only when the network is
								// available and the item is cacheable and not live.
								if (networkConnected && cacheState == CacheItem.CacheState.QUEUED) {

									// Restart the queued download, if streamable and not live

									if (navItem.isCacheable() && !navItem.type.isLiveStream()) {
										activity.audioCacheService.requestCache(navItem.uri);
									}

								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !sameItem)) {

									// Stop playing item that is no longer the current one

									activity.audioCacheService.setFileStatus(uri, CacheItem.CacheState.STOPPED);
									notificationNeeded = true;

								}

							}

							// Streaming, playing or paused

							if (isCurrentPlaylist && sameItem) {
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
								notificationNeeded = true;
							}

						}

					}

				} else {

					// Without a bound player service, only the saved or downloaded state is
					// reconciled against the files.
					for (int i = 0, n = activity.playlist.size(); i < n; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem navItem = activity.playlist.getItem(i);
						if (navItem != null) {

							String uri = navItem.uri;

							if (activity.audioCacheService.isTracked(uri)) {

								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {

									if (networkAllowed && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}

									// File is missing

									activity.audioCacheService.setFileSaved(uri, false);

								} else {

									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (networkAllowed && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setFileSaved(uri, true);
									} else {
										activity.audioCacheService.setFileStatus(uri, CacheItem.CacheState.NONE);
									}

								}
								notificationNeeded = true;

							}

						}

					}
				}
			}
			return notificationNeeded;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean notificationNeeded) {
			// Runs on the UI thread and redraws the list only when some state changed and the task
			// was not cancelled.
			if (!isCancelled()) {
				if (notificationNeeded && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	//endregion
	//region Broadcast receivers

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (!"com.evviTro.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.evviTro.SetRingtoneService.ERROR".equals(action);
			}

		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered through LocalBroadcastManager in onStart, so onReceive runs on the main thread.
	 * Events are ignored unless the service is playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Ignore the AudioService events if we are not playing the current playlist

			if (!isPlayingPlaylist()) {
				return;
			}

			// Handle state changes

			if ("com.evviTro.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.evviTro.extra.STATE");
				intent.getIntExtra("com.evviTro.extra.PLAYER_TYPE", 0);

				// The STATE extra must be the exact name of a PlaybackState constant. A missing
				// extra (null) makes valueOf throw NullPointerException.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {

					// Preparing shows the pause button and resets the position to 0:00 before any
					// position broadcast arrives.
					case Preparing:

						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						showTimeCurrent();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						break;

					case Stopped:

						// seekBar is nulled in onStop, so it is looked up again before the reset.
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}

						// Reset the play position indicator
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						updatePlayPauseButtons(false);

						showTimeCurrent();

						// Clear the track title

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:

						// updatePlayerUi also schedules the one-second position updates while
						// playing.
						updatePlayerUi();
						updatePlayPauseButtons(true);

						showTimeCurrent();
						break;

					case Paused:

						updatePlayPauseButtons(false);
						// Paused starts the blinker, which flashes the current-time label until
						// showTimeCurrent stops it.
						if (blinker != null) {
							blinker.start();
						}
						break;

					default:
						break;

				} // switch (playbackState)

				// Update the adapter

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.evviTro.broadcast.POSITION_CHANGED".equals(action)) {

				// Position updates are dropped while seekBar is null, which is the case until
				// updatePlayerUi or a Stopped event looks it up.
				if (seekBar != null) {

					int seekPosition = intent.getIntExtra("com.evviTro.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}

			} else if ("com.evviTro.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String nowPlayingText = intent.getStringExtra("com.evviTro.extra.NOW_PLAYING_TEXT");

				// An empty or missing text becomes the no-track string. A new text is blanked when
				// the service is stopped and the title is not the no-track string.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {

					// Don't show the text when the player is stopped

					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}

				setTrackTitle(nowPlayingText);

			} else if ("com.evviTro.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.evviTro.broadcast.ERROR".equals(action)) {

				// Display the error message if it was sent

				String message = intent.getStringExtra("com.evviTro.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}

			}

		}

	}

	/**
	 * Receives the manager's results. A loaded or expanded list replaces the playlist, keeps the
	 * stored modes, and is synced to the service. A list that is not loaded triggers an expand,
	 * and expand errors stop the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.evviTro.Audio556029.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before the playlist field is replaced, so it compares the service's
				// list with the old local one. A service with no list also counts, and then
				// receives the new list below.
				boolean audioServiceHasPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				// The modes are read before the swap, so their fallbacks, when prefs are missing,
				// come from the old list.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getShuffleMode();

				Playlist newPlaylist = Audio556029_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {

					playlist = newPlaylist;

					// Update the repeat mode and shuffle mode

					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;

					syncServicePlaylist(playlist);

					// Refresh the adapter and update the shuffle and repeat indicators

					refreshPlaylistView();
					updateIndicators();

					// The freshly loaded list is saved again through the manager.
					savePlaylist();

					if (audioServiceHasPlaylist) {

						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;

					}

					updatePlayerUi();

					if (audioService != null && isPlayingPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}

				}

			} else if ("com.evviTro.Audio556029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// Expand the playlist

				expandPlaylist();

			} else if ("com.evviTro.Audio556029.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Same steps as the loaded case, without the re-save, since the expand request
				// already asked the manager to save.
				boolean audioServiceHasPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getShuffleMode();

				Playlist newPlaylist = Audio556029_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {

					playlist = newPlaylist;

					// Update the repeat mode and shuffle mode

					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;

					syncServicePlaylist(playlist);

					// Refresh the adapter and update the shuffle and repeat indicators

					refreshPlaylistView();
					updateIndicators();

					if (audioServiceHasPlaylist) {

						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;

					}

				}

				// Runs even when the manager has no current playlist, so the animation never stays
				// on after an expand reply.
				stopRefreshAnimation();

			} else if ("com.evviTro.Audio556029.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.evviTro.Audio556029.PlaylistManager.broadcast.ERROR".equals(action)) {

				// The status is passed as an enum name

				String statusName = intent.getStringExtra("com.evviTro.PlaylistManager.extra.STATUS");
				// The status arrives as an enum name; a name that is not a PlaylistStatus constant
				// makes valueOf throw.
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}

				}

			}

		}

	}

	// Give the service the new playlist, keeping the current track if the service plays an equivalent playlist

	private void syncServicePlaylist(Playlist newPlaylist) {
		// Both callers set the playlist field to newPlaylist first, so isSame compares the
		// service's list with the new one. A service list that differs and does not match keeps
		// its own list, because the return skips setPlaylist. A matching one has its current track
		// found in the new list, first by item and then by URI (for example index 7), and the
		// service's playback state is copied across.
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.beginSync();
				if (!audioServicePlaylist.isSame(playlist)) {
					if (!audioServicePlaylist.matches(newPlaylist)) {
						return;
					}

					// Find the current track in the new playlist

					int currentIndex = audioServicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	private void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	//endregion
	//region Service connection

	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// audioService is null-checked below before use, so a binder whose reference yields
			// null still leaves the activity working.
			AudioServiceBinder binder = (AudioServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updatePlayerUi();

			if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				// A matching non-empty service list is adopted, so both sides share one object. An
				// empty or missing one is replaced by ours. A non-empty list that does not match
				// is left alone, and isPlayingPlaylist then stays false.
				if (audioPlaylist != null && audioPlaylist.size() != 0) {

					if (playlist.matches(audioPlaylist)) {

						// Use the service's copy of the playlist

						playlist = audioPlaylist;
						audioService.retryCount = 0;
						audioService.setCompletionTrackChecked(false);

						// Update the adapter

						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}

					}

				} else {

					// Give the service our playlist

					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setCompletionTrackChecked(false);

				}

				// The intent's track wins over autoPlayPending, and both are cleared so that a
				// later reconnect does not replay.
				if (autoPlayTrack >= 0) {

					// Auto-play from intent

					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;

				} else if (autoPlayPending) {

					playTrack(0);
					autoPlayPending = false;

				}
			}

			// Update the shuffle and repeat options

			updateIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only serviceBound is cleared. audioService keeps its reference and serviceBinding
			// stays true, so onStart does not issue another bind before onStop.
			serviceBound = false;
		}

	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The current file name is set before the merge call, so the merge targets the shared
			// cache file.
			AudioServiceBinder binder = (AudioServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteFile("Audio556029_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheLoader = null;
		}

	};

	//endregion
	//region Playback blinker

	private PlaybackBlinker blinker = new PlaybackBlinker(new Runnable() {
		@Override
		public void run() {
			// Alternates on each tick: with blinkVisible false, the label becomes INVISIBLE and
			// the flag true; on the next tick it becomes VISIBLE.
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

	//endregion
	//region Player UI

	// Update the seek bar, button state/visibility, and text views

	private void updatePlayerUi() {

		// seekBar is looked up again on every call because onStop nulls it. If this list is not
		// the one playing, the controls are reset to 0:00 and the no-track title. Otherwise they
		// take the service's duration, position and title, and the seek listener is reinstalled.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingPlaylist()) {

				// Not playing this playlist - reset the player controls

				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				showTimeCurrent();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else {

				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {

					// Set the max

					int duration = audioService.getDuration();
					seekBar.setMax(duration);

					// Update the text

					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						String trackTitle = audioService.getNowPlayingText();
						setTrackTitle(trackTitle);
					}

					int position = audioService.getCurrentPosition();
					// -1 from getCurrentPosition means no position yet, shown as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}

					// Update the progress again after one second

					if (audioService.isPlaying()) {
						// Starts the one-second chain that progressUpdater continues while the
						// service keeps playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}

				} else {
					seekBar.setProgress(0);
				}

				//region Install seek handler

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Do nothing
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Do nothing
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek. The programmatic setProgress calls from broadcasts
						// and the updater also fire this callback, with fromUser false.
						if (fromUser) {
							if (audioService != null) {

								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}

								// Update the UI

								setCurrentTime(TimeFormatter.format(progress));

							}
						}
					}

				});

				// Toggle button

				updatePlayPauseButtons(audioService.isPlaying());

				//endregion
			}
		}

	}

	// Update the playback position every second while playing

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// It reposts itself only while playing, so a pause or stop ends the chain. A null
			// seekBar after onStop ends it too. A position of -1 passed to setProgress is clamped
			// to the bar's minimum.
			if (audioService != null) {

				if (seekBar != null) {

					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}

				}

			}
		}
	};

	//endregion

	//region Load a saved playlist

	private void loadPlaylist(long maxAgeMillis) {

		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers
		// expandPlaylist. Both go to PlaylistManagerReceiver.
		Intent intent = new Intent("com.evviTro.Audio556029.PlaylistManager.action.LOAD", null, this, Audio556029_PlaylistManager.class);

		// Tell the service where the file is

		intent.putExtra("com.evviTro.PlaylistManager.extra.FILENAME", "Audio556029_playlist.json");
		intent.putExtra("com.evviTro.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);

	}

	//endregion
	//region Save a copy of the playlist

	private void savePlaylist() {

		// The playlist is published through the static setter before the service starts, so the
		// manager saves this exact list.
		Intent intent = new Intent("com.evviTro.Audio556029.PlaylistManager.action.SAVE", null, this, Audio556029_PlaylistManager.class);
		intent.putExtra("com.evviTro.PlaylistManager.extra.FILENAME", "Audio556029_playlist.json");

		Audio556029_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);

	}

	//endregion
	//region Player indicators

	// Show the pause button when playing *the current playlist*

	private boolean startProgressPending;
	/**
	 * With startProgressPending, this is restored from saved state. It decides whether
	 * onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean needRefreshAction;

	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only when playing is true and this list is the one in the service; in
		// every other case, play is shown and pause hidden.
		boolean isPlayingPlaylist = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Update the shuffle and repeat mode indicators

	private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) {

		// The SHUFFLE case keeps whatever drawable the button has and only tints it with the
		// primary colour. Other modes reset the icon and use the secondary colour.
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (playlistMode) {
				case SEQUENTIAL:

					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

					break;
				case SHUFFLE:

					// Set the primary color

					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

					break;

				default:

					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

					break;

			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView view = findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (repeatMode) {
				case OFF:

					// Set the secondary color

					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

					break;
				case ONE_TRACK:

					// Set the 'repeat current track' icon and use the primary color

					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

					break;
				case ALL_TRACKS:

					// Set the primary color

					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The second setColorFilter replaces this one, so ALL_TRACKS ends up tinted
					// with primaryColor using SRC_IN.
					view.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

					break;

				default:

					// Set the secondary color

					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

					break;

			}
		}
	}

	//endregion
	//region Media controller indicator text

	private TextView trackTitleView;						// status text (current track, error, etc.)
	/**
	 * It is kept separately from the view so that onSaveInstanceState can store it and the
	 * receivers can compare it against the no-track string.
	 */
	private String statusText;								// the last track title (needed to restore the state)
	private void setTrackTitle(String currentStatusText) {

		// Save the text for when we restore the state

		statusText = currentStatusText;

		// Set the title text

		if (trackTitleView == null) {
			// The view is cached on first use and re-fetched after onStop or playTrack sets it to
			// null.
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(currentStatusText);
		}
	}

	private TextView timeCurrentView;
	private void setCurrentTime(String currentTimeText) {
		if (timeCurrentView == null) {
			timeCurrentView = findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(currentTimeText);
		}
	}

	private TextView timeTotalView;							// item total length
	private void setTotalTime(String totalText) {
		if (timeTotalView == null) {
			timeTotalView = findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(totalText);
		}
	}

	private void showTimeCurrent() {
		// Does nothing until setCurrentTime has cached the time view. Otherwise it stops the
		// blinker and leaves the label visible whichever phase the blink was in.
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	// Display a toast, reusing a single Toast instance

	private Toast toast = null;

	/**
	 * One Toast instance is reused, so quick toggles replace the text shown instead of queueing
	 * several toasts.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	//endregion

	@Override
	protected void onUserLeaveHint() {
	}

}
