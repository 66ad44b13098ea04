/*
 * Drives AudioService under Robolectric by calling onStartCommand directly with play, pause, next,
 * previous and stop actions, then checks its getters and the broadcasts the ServiceHost rule
 * records. The shadow MediaPlayer gives every data source a 3000 ms length, so advancing the main
 * looper's clock moves positions and ends tracks. Playlists are built from "file|title|type"
 * strings through Playlist.PlaylistBuilder. The tests also cover advancing under repeat and
 * shuffle modes and a data source that fails. A last test sends a PLAY for another playlist, which
 * first fires that playlist's load intent and plays once AudioService.onPlaylistLoaded delivers
 * it.
 */
package com.evviTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Shared prefix of the player's broadcast actions.
     */
    private static final String BROADCAST = "com.evviTro.broadcast.";

    @Rule
    public final ServiceHost host = new ServiceHost(BROADCAST + "STATE_CHANGED", BROADCAST + "NOW_PLAYING_TEXT_CHANGED",
            BROADCAST + "POSITION_CHANGED", BROADCAST + "TRACK_CHANGED", BROADCAST + "ERROR");

    /**
     * The controller is kept so a test can destroy the service and check that later static
     * callbacks no longer change it.
     */
    private ServiceController<AudioService> controller;
    private AudioService service;

    /**
     * The Android host knows the tracks' lengths; the test tells Robolectric's MediaPlayer.
     */
    @Before
    public void setUp() {
        // MediaInfo(3000, 0) gives each source a 3000 ms duration and no preparation delay, so
        // preparing finishes as soon as the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        controller = Robolectric.buildService(AudioService.class).create();
        // The service is reached through the binder's serviceRef instead of the controller, so the
        // tests use the same instance that binding hands out.
        AudioServiceBinder<?> binder = (AudioServiceBinder<?>) controller.get().onBind(new Intent("com.evviTro.audio.action.START"));
        service = (AudioService) binder.serviceRef.get();
    }

    /**
     * Each entry is split on a literal pipe, so "harbour_bell.mp3|Harbour Bell|asset" gives file
     * harbour_bell.mp3, title Harbour Bell and type asset; an entry with fewer than three parts
     * throws ArrayIndexOutOfBoundsException.
     */
    static Playlist playlist(String name, String... entries) {
        List<String> files = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        List<String> types = new ArrayList<>();
        for (String entry : entries) {
            String[] parts = entry.split("\\|");
            files.add(parts[0]);
            titles.add(parts[1]);
            types.add(parts[2]);
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null);
        builder.name = name;
        // The third array passed to expand has one null per entry.
        return builder.expand(files.toArray(new String[0]), titles.toArray(new String[0]), new String[entries.length], types.toArray(new String[0])).build();
    }

    private Playlist twoTracks() {
        Playlist playlist = playlist("Audio556031/playlist_1", "harbour_bell.mp3|Harbour Bell|asset", "lighthouse.mp3|Lighthouse|asset");
        service.setPlaylist(playlist);
        return playlist;
    }

    /**
     * A negative index leaves TRACK_INDEX out of the intent, as the actions that act on the
     * current track need.
     */
    private void send(String action, int index) {
        Intent intent = new Intent("com.evviTro.audio.action." + action, null, host.app, AudioService.class);
        if (index >= 0) {
            intent.putExtra("com.evviTro.extra.TRACK_INDEX", index);
        }
        // Calling onStartCommand directly and then idling the looper makes the work the command
        // posts finish before the test checks anything.
        service.onStartCommand(intent, 0, 1);
        ServiceHost.idle();
    }

    /**
     * Collects the STATE extra of every STATE_CHANGED broadcast, in the order they were sent.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra("com.evviTro.extra.STATE"));
            }
        }
        return states;
    }

    @Test
    public void playsATrackOfThePlaylist() {
        Playlist playlist = twoTracks();
        send("PLAY", 1);
        // A fresh play goes through Preparing before Playing.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertTrue(host.actions().contains("TRACK_CHANGED"));
        assertEquals("Lighthouse", host.broadcasts.get(host.actions().indexOf("NOW_PLAYING_TEXT_CHANGED")).getStringExtra("com.evviTro.extra.NOW_PLAYING_TEXT"));
        assertTrue(service.isPlaying());
        assertEquals("Lighthouse", service.getNowPlayingText());
        assertEquals(3000, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        // Asset tracks are not reported as streaming.
        assertFalse(service.isStreaming());
    }

    @Test
    public void pausesAndPlaysAgain() {
        twoTracks();
        send("PLAY", 0);
        // Advancing the clock by 1000 ms puts the position at 1000 when the pause arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        send("PAUSE", -1);
        assertTrue(service.isPaused());
        host.broadcasts.clear();
        send("PLAY", 0);
        // Resuming a paused track skips Preparing and keeps the paused position.
        assertEquals(Arrays.asList("Playing"), states());
        assertEquals(1000, service.getCurrentPosition());
    }

    @Test
    public void nextPreviousAndStop() {
        Playlist playlist = twoTracks();
        send("PLAY", 0);
        send("NEXT", -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Lighthouse", service.getNowPlayingText());
        send("PREVIOUS", -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        send("STOP", -1);
        assertTrue(service.isStopped());
        // A stopped service reports position -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void seekMovesThePosition() {
        twoTracks();
        send("PLAY", 0);
        service.seekTo(1500);
        ServiceHost.idle();
        assertEquals(1500, service.getCurrentPosition());
        // The last POSITION_CHANGED broadcast carries the new position in SEEK_POSITION.
        assertEquals(1500, host.broadcasts.get(host.actions().lastIndexOf("POSITION_CHANGED")).getIntExtra("com.evviTro.extra.SEEK_POSITION", 0));
    }

    private void finishTrack() {
        // 3100 ms is past the 3000 ms every track lasts, so the current track completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
    }

    @Test
    public void completionAdvancesByTheRepeatMode() {
        Playlist playlist = twoTracks();
        send("PLAY", 1);
        finishTrack();
        // Index 1 is the last of two tracks, so with repeat off completion stops playback.
        assertTrue("repeat off stops after the last track", service.isStopped());

        // ONE_TRACK plays index 1 again after it completes.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send("PLAY", 1);
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // ALL_TRACKS wraps from the last track, index 1, back to index 0; with repeat off again,
        // the next completion moves from 0 to 1 and keeps playing.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void shuffleFollowsThePlayOrderThroughEveryTrack() {
        // With five tracks, starting at index 2, next returns true for each remaining track in the
        // shuffled order; each index must be new, and all five are visited in the end.
        Playlist playlist = playlist("Audio556031/playlist_1", "a|A|asset", "b|B|asset", "c|C|asset", "d|D|asset", "e|E|asset");
        playlist.setCurrentIndex(2);
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        playlist.shuffle();
        HashSet<Integer> visited = new HashSet<>(Arrays.asList(2));
        while (playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            assertTrue(visited.add(playlist.getCurrentIndex()));
        }
        assertEquals(5, visited.size());
    }

    @Test
    public void anUnplayableSourceEndsInAnError() {
        String missing = StreamServerRule.BASE + "missing.mp3";
        // The shadow player throws IOException when given this source, so preparing fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException("404"));
        service.setPlaylist(playlist("Audio556031/playlist_1", missing + "|Missing|remote"));
        send("PLAY", 0);
        assertTrue(service.isStopped());
        // The error message is built from the track's title.
        assertEquals("Unable to play Missing", host.broadcasts.get(host.actions().indexOf("ERROR")).getStringExtra("com.evviTro.extra.ERROR_MESSAGE"));
    }

    @Test
    public void playForAnotherPlaylistLoadsItFirst() {
        twoTracks();
        // This PLAY names a playlist other than the loaded one, so the service starts the given
        // load intent instead of playing and stays stopped.
        Intent load = new Intent("com.evviTro.Audio556029.PlaylistManager.action.LOAD").setClassName(host.app, "com.evviTro.Audio556029_PlaylistManager");
        Intent play = new Intent("com.evviTro.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("com.evviTro.extra.TRACK_INDEX", 1)
                .putExtra("com.evviTro.extra.PLAYLIST_ID", "Audio556029/playlist_0")
                .putExtra("com.evviTro.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0));
        service.onStartCommand(play, 0, 1);
        assertEquals(load.getAction(), shadowOf(host.app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        Playlist other = playlist("Audio556029/playlist_0", "morning.mp3|Morning|asset", "evening.mp3|Evening|asset");
        // The static callback hands the loaded playlist to the running service, which then plays
        // the requested index 1, "Evening".
        AudioService.onPlaylistLoaded(other);
        ServiceHost.idle();
        assertEquals(other, service.getPlaylist());
        assertEquals("Evening", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        // a newer copy of the playing playlist keeps the playing track
        Playlist copy = playlist("Audio556029/playlist_0", "evening.mp3|Evening|asset", "morning.mp3|Morning|asset");
        AudioService.onPlaylistExpanded(copy);
        ServiceHost.idle();
        assertEquals(copy, service.getPlaylist());
        // In the copy "Evening" is at index 0, so the current index follows the playing track, not
        // its old number.
        assertEquals(0, copy.getCurrentIndex());

        // After the service is destroyed, onPlaylistLoaded no longer replaces its playlist.
        controller.destroy();
        AudioService.onPlaylistLoaded(other);
        ServiceHost.idle();
        assertEquals(copy, service.getPlaylist());
    }
}
