package com.evviTro;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current track of a playlist with MediaPlayer: assets from the playlist's folder,
 * remote files and streams over HTTP. Screens bind to it and send it the actions below; it tells
 * them what happens by local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PREFIX = "com.evviTro.audio.action.";

    /**
     * A track that fails is tried again this many times before the error is reported.
     */
    private static final int MAX_RETRIES = 1;

    /**
     * The running service, for the playlist managers' hooks; set and cleared on the main thread.
     */
    private static volatile AudioService instance;

    /**
     * Retries of the current track; screens reset it when they start a track.
     */
    public int retryCount;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private boolean streaming;
    /**
     * Set once the completion of the current track is handled, so a second report is ignored.
     */
    private boolean completionTrackChecked;

    /**
     * A PLAY for a playlist this service does not hold waits for that playlist to be loaded.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra("com.evviTro.extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra("com.evviTro.extra.PLAYLIST_ID");
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Load that playlist first; onPlaylistLoaded plays the track.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra("com.evviTro.extra.PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        pendingPlaylistId = null;
                    }
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            retryCount = 0;
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                playCurrent();
            }
        } else if (getPreviousAction().equals(action)) {
            retryCount = 0;
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                playCurrent();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at index; the paused current track resumes instead.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        if (state == PlaybackState.Paused && playlist.isCurrentIndex(index) && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    private void playCurrent() {
        releasePlayer();
        completionTrackChecked = false;
        currentItem = playlist.getCurrentItem();
        if (currentItem == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        streaming = !currentItem.isAsset();
        broadcast(new Intent("com.evviTro.broadcast.TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        broadcastNowPlaying();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /**
     * Moves on by the playlist's repeat and shuffle modes; at the end of the list it stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (completionTrackChecked || mediaPlayer != player) {
            return;
        }
        completionTrackChecked = true;
        retryCount = 0;
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            playCurrent();
            return true;
        }
        stop();
        Intent errorIntent = new Intent("com.evviTro.broadcast.ERROR");
        errorIntent.putExtra("com.evviTro.extra.ERROR_MESSAGE", getString(R.string.error_playing_track, currentItem != null ? currentItem.title : ""));
        broadcast(errorIntent);
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent stateIntent = new Intent("com.evviTro.broadcast.STATE_CHANGED");
        stateIntent.putExtra("com.evviTro.extra.STATE", newState.name());
        stateIntent.putExtra("com.evviTro.extra.PLAYER_TYPE", 0);
        broadcast(stateIntent);
    }

    private void broadcastNowPlaying() {
        Intent textIntent = new Intent("com.evviTro.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("com.evviTro.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(textIntent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * A playlist manager loaded this playlist: a running service plays it when it waited for it,
     * or takes it in place of its copy of the same playlist.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        update(loaded);
    }

    /**
     * A playlist manager made this expanded playlist; a running service takes it as for a load.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        update(expanded);
    }

    private static void update(final Playlist newPlaylist) {
        final AudioService service = instance;
        if (service == null || newPlaylist == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                service.takePlaylist(newPlaylist);
            }
        });
    }

    private void takePlaylist(Playlist newPlaylist) {
        if (newPlaylist.size() == 0) {
            return;
        }
        if (newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            playlist = newPlaylist;
            play(pendingTrackIndex);
        } else if (newPlaylist.matches(playlist)) {
            // keep the playing track selected in the new copy
            int index = currentItem != null ? newPlaylist.indexOfUri(currentItem.uri) : -1;
            if (index != -1) {
                newPlaylist.setCurrentIndex(index);
            }
            newPlaylist.playbackState = state;
            playlist = newPlaylist;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setCompletionTrackChecked(boolean checked) {
        completionTrackChecked = checked;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /**
     * Whether the current track comes over the network.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * A track is loaded, so its position, duration and title count.
     */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current track's title, or its address when it has none.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /**
     * Milliseconds, or -1 without a track.
     */
    public int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int positionMs) {
        if (hasTrack()) {
            player.seekTo(positionMs);
            Intent positionIntent = new Intent("com.evviTro.broadcast.POSITION_CHANGED");
            positionIntent.putExtra("com.evviTro.extra.SEEK_POSITION", positionMs);
            broadcast(positionIntent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }
}
