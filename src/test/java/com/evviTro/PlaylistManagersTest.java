/*
 * Drives six playlist manager services through expand, save, load and cancel requests and checks
 * the broadcasts and statuses each reports; MANAGERS lists each one with its action prefix and its
 * extras prefix. Requests are intents built from a manager's action prefix and started through
 * ServiceHost, which records every broadcast whose action is in the list built by broadcasts;
 * tests then block on host.await for one action. The managers' current playlist and status are
 * static members reached by reflection through call, current and status. Tests that await several
 * broadcasts go through awaitStatus, which clears the recorded list after each one.
 */
package com.evviTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Each manager with its action prefix and its extras' prefix.
     */
    private static final Object[][] MANAGERS = {
            {Audio556029_PlaylistManager.class, "com.evviTro.Audio556029.PlaylistManager.", "com.evviTro.PlaylistManager.extra."},
            {Audio556031_PlaylistManager.class, "com.evviTro.Audio556031.PlaylistManager.", "com.evviTro.PlaylistManager.extra."},
            {Audio556032_PlaylistManager.class, "com.evviTro.Audio556032.PlaylistManager.", "com.evviTro.PlaylistManager.extra."},
            {PlaylistManager.class, "com.exampledev.Audioplayer_1589230791_a3a4662b3a.PlaylistManager.", "com.exampledev.PlaylistManager.extra."},
            {Audioplayer_1589231452_4e9f4dba7c_PlaylistManager.class, "com.evviTro.Audioplayer_1589231452_4e9f4dba7c.PlaylistManager.", "com.evviTro.PlaylistManager.extra."},
            {Audioplayer_1589232525_c21ed95304_PlaylistManager.class, "com.evviTro.Audioplayer_1589232525_c21ed95304.PlaylistManager.", "com.evviTro.PlaylistManager.extra."},
    };

    @Rule
    public final StreamServerRule server = new StreamServerRule();
    @Rule
    public final ServiceHost host = new ServiceHost(broadcasts());

    /**
     * Registers all five result actions for each of the six managers, thirty in all, each formed
     * as prefix plus broadcast. plus the name.
     */
    private static String[] broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Object[] manager : MANAGERS) {
            for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                actions.add(manager[1] + "broadcast." + name);
            }
        }
        return actions.toArray(new String[0]);
    }

    /**
     * Looks up a one-argument static method declared on the manager class itself and invokes it
     * with no receiver; setAccessible lets it reach methods that are not public, and a method only
     * inherited from a superclass is not found by getDeclaredMethod.
     */
    private static Object call(Class<?> manager, String method, Class<?> type, Object argument) throws Exception {
        Method staticMethod = manager.getDeclaredMethod(method, type);
        staticMethod.setAccessible(true);
        return staticMethod.invoke(null, argument);
    }

    /**
     * Reads the manager's static current playlist the same way, through its no-argument
     * getCurrentPlaylist.
     */
    private static Playlist current(Class<?> manager) throws Exception {
        Method getter = manager.getDeclaredMethod("getCurrentPlaylist");
        getter.setAccessible(true);
        return (Playlist) getter.invoke(null);
    }

    private PlaylistStatus status(Class<?> manager) throws Exception {
        // Managers whose simple name starts with Audioplayer_ expose readStatus and the others
        // getStatus, both taking a ContextWrapper, here the host's application; PlaylistManager
        // itself falls in the second group.
        String reader = manager.getSimpleName().startsWith("Audioplayer_") ? "readStatus" : "getStatus";
        return (PlaylistStatus) call(manager, reader, ContextWrapper.class, host.app);
    }

    /**
     * An explicit intent whose action is the prefix plus action. plus the name, addressed to that
     * manager class.
     */
    private Intent intent(Object[] manager, String action) {
        @SuppressWarnings("unchecked")
        Class<? extends Service> managerClass = (Class<? extends Service>) manager[0];
        return new Intent(manager[1] + "action." + action, null, host.app, managerClass);
    }

    /**
     * Every manager gets the same four Audio556031 resource arrays to expand with, each under its
     * own extras prefix.
     */
    private Intent expandIntent(Object[] manager) {
        String extra = (String) manager[2];
        return intent(manager, "EXPAND")
                .putExtra(extra + "FILES_RES_ID", R.array.Audio556031_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Audio556031_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio556031_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio556031_track_types);
    }

    /**
     * A playlist with only a name and a null builder argument; that name is what later comes back
     * as PLAYLIST_ID and as the loaded folder.
     */
    private static Playlist stub() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null);
        builder.name = "Audio556031/playlist_1";
        return builder.build();
    }

    @Test
    public void eachManagerExpandsSavesAndLoads() throws Exception {
        AudioService audioService = host.service(AudioService.class);
        for (Object[] manager : MANAGERS) {
            Class<?> managerClass = (Class<?>) manager[0];
            String extra = (String) manager[2];
            Playlist stub = stub();
            // The manager and the audio service get the same instance, so after expansion the
            // service can be checked to hold the expanded playlist instead of the stub.
            call(managerClass, "setCurrentPlaylist", Playlist.class, stub);
            audioService.setPlaylist(stub);
            host.start(expandIntent(manager));
            assertEquals("Audio556031/playlist_1", host.await(manager[1] + "broadcast.PLAYLIST_EXPANDED").getStringExtra(extra + "PLAYLIST_ID"));
            Playlist expanded = current(managerClass);
            // the remote playlist's entry became its two tracks, and the audio service plays them
            assertEquals(6, expanded.size());
            assertSame(expanded, audioService.getPlaylist());
            // Six entries after expansion, the last of them, at index 5, being extra_two.mp3 from
            // the stream server with the title Extra Two.
            assertEquals(StreamServerRule.BASE + "extra_two.mp3", expanded.getUri(5));
            assertEquals("Extra Two", expanded.getItem(5).title);

            host.start(intent(manager, "SAVE").putExtra(extra + "FILENAME", "playlist.json"));
            host.await(manager[1] + "broadcast.PLAYLIST_SAVED");
            // Loading the file just saved must give a new Playlist object with the same size, last
            // address and folder, and leave the status at FRESH.
            host.start(intent(manager, "LOAD").putExtra(extra + "FILENAME", "playlist.json"));
            assertEquals("Audio556031/playlist_1", host.await(manager[1] + "broadcast.PLAYLIST_LOADED").getStringExtra(extra + "PLAYLIST_ID"));
            Playlist loaded = current(managerClass);
            assertNotSame(expanded, loaded);
            assertEquals(6, loaded.size());
            assertEquals(expanded.getUri(5), loaded.getUri(5));
            assertEquals("Audio556031/playlist_1", loaded.folder);
            assertEquals(PlaylistStatus.FRESH, status(managerClass));
        }
    }

    private Intent awaitStatus(Object[] manager, String broadcast, PlaylistStatus status) throws Exception {
        Intent intent = host.await(manager[1] + "broadcast." + broadcast);
        // Every result broadcast tested here carries the status name under the extras prefix plus
        // STATUS; clearing afterwards keeps the next await from matching this one.
        assertEquals(status.name(), intent.getStringExtra(manager[2] + "STATUS"));
        host.broadcasts.clear();
        return intent;
    }

    @Test
    public void loadReportsStaleMissingAndUnnamedFiles() throws Exception {
        // Only the second manager, Audio556031_PlaylistManager, is checked for stale, missing and
        // unnamed files.
        Object[] manager = MANAGERS[1];
        String extra = (String) manager[2];
        Audio556031_PlaylistManager.setCurrentPlaylist(stub());
        host.start(intent(manager, "SAVE").putExtra(extra + "FILENAME", "old.json"));
        host.await(manager[1] + "broadcast.PLAYLIST_SAVED");
        // Sleeping 20 ms makes the saved file older than the 10 ms limit passed next, so the load
        // is refused as STALE on PLAYLIST_NOT_LOADED.
        Thread.sleep(20);
        host.start(intent(manager, "LOAD").putExtra(extra + "FILENAME", "old.json").putExtra(extra + "MAX_AGE_MILLISECS", 10L));
        awaitStatus(manager, "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        // A name with no file behind it gives NOT_FOUND, also on PLAYLIST_NOT_LOADED.
        host.start(intent(manager, "LOAD").putExtra(extra + "FILENAME", "missing.json"));
        awaitStatus(manager, "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
        // No FILENAME at all goes to the ERROR broadcast instead, with ERROR_LOADING.
        host.start(intent(manager, "LOAD"));
        awaitStatus(manager, "ERROR", PlaylistStatus.ERROR_LOADING);

        // a file that holds no playlist ends each manager's load in an error
        try (FileOutputStream out = host.app.openFileOutput("broken.json", 0)) {
            // Mode 0 is Context.MODE_PRIVATE, and openFileOutput writes the text into the app's
            // files directory.
            out.write("no playlist".getBytes("UTF-8"));
        }
        for (Object[] each : MANAGERS) {
            host.start(intent(each, "LOAD").putExtra(each[2] + "FILENAME", "broken.json"));
            // A file that holds no playlist reports ERROR_LOADING on PLAYLIST_NOT_LOADED, unlike
            // the missing name, and the manager's stored status agrees.
            awaitStatus(each, "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
            assertEquals(PlaylistStatus.ERROR_LOADING, status((Class<?>) each[0]));
        }
    }

    @Test
    public void expandingWithoutAPlaylistIsAnError() throws Exception {
        // With no current playlist there is nothing to expand, so EXPAND ends on the ERROR
        // broadcast with ERROR_EXPANDING.
        Audio556031_PlaylistManager.setCurrentPlaylist(null);
        host.start(expandIntent(MANAGERS[1]));
        awaitStatus(MANAGERS[1], "ERROR", PlaylistStatus.ERROR_EXPANDING);
    }

    @Test
    public void aCancelEndsLoadsAndExpansions() throws Exception {
        for (Object[] manager : MANAGERS) {
            String extra = (String) manager[2];
            call((Class<?>) manager[0], "setCurrentPlaylist", Playlist.class, stub());
            // The cancel goes first, then expand, load and save; the count below relies on both
            // earlier results being recorded by the time PLAYLIST_SAVED arrives.
            host.start(intent(manager, "CANCEL"));
            host.start(expandIntent(manager));
            host.start(intent(manager, "LOAD").putExtra(extra + "FILENAME", "playlist.json"));
            host.start(intent(manager, "SAVE").putExtra(extra + "FILENAME", "playlist.json"));
            host.await(manager[1] + "broadcast.PLAYLIST_SAVED");
            // each of the two reports its cancel once
            List<Intent> errors = new ArrayList<>();
            for (Intent broadcast : host.broadcasts) {
                if (broadcast.getAction().equals(manager[1] + "broadcast.ERROR")) {
                    errors.add(broadcast);
                }
            }
            // Exactly two ERROR broadcasts come in: the expansion's CANCELLED_EXPANDING, which
            // still names the stub's playlist, then the load's CANCELLED_LOADING, while the save
            // still completes.
            assertEquals(2, errors.size());
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), errors.get(0).getStringExtra(extra + "STATUS"));
            assertEquals("Audio556031/playlist_1", errors.get(0).getStringExtra(extra + "PLAYLIST_ID"));
            assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), errors.get(1).getStringExtra(extra + "STATUS"));
            host.broadcasts.clear();
        }
    }
}
