/*
 * Exercises AudioCacheService under Robolectric by sending it action intents through the
 * ServiceHost rule and waiting for the broadcasts it answers with. StreamServerRule serves the
 * remote files the downloads fetch. The tests cover a download that triggers an autoplay intent,
 * cancelling a running download, deleting a cached file, and saving, reloading and merging the
 * cache map files. They also check that loading the same map file twice broadcasts LOADED both
 * times. Each test reads the service's records through getCacheItem and getFilePath once the
 * awaited broadcast has arrived.
 */
package com.evviTro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Shared prefix of every cache broadcast action.
     */
    private static final String CACHE = "com.evviTro.AudioCache.broadcast.";
    /**
     * The test later compares the cached copy's length with stubs/stream/remote.mp3.
     */
    private static final String REMOTE = StreamServerRule.BASE + "remote.mp3";

    @Rule
    public final StreamServerRule server = new StreamServerRule(16000);

    /**
     * The broadcast actions the host is given; the tests wait for them by name through await.
     */
    @Rule
    public final ServiceHost host = new ServiceHost(CACHE + "DOWNLOADING", CACHE + "DOWNLOADED", CACHE + "DELETED", CACHE + "LOADED",
            CACHE + "SAVED", CACHE + "ERROR", CACHE + "STATUS_CHANGE",
            "com.evviTro.FileDownloader.broadcast.PROGRESS", "com.evviTro.FileDownloader.broadcast.CANCELLED");

    /**
     * Builds an explicit intent for AudioCacheService whose action is the cache action prefix plus
     * the given name, with the source URI in FROM_URI.
     */
    private Intent cacheIntent(String action, String uri) {
        return new Intent("com.evviTro.AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra("com.evviTro.extra.FROM_URI", uri);
    }

    /**
     * Returns only after DOWNLOADED has arrived, so callers start from a finished download and get
     * the running service instance.
     */
    private AudioCacheService download(String uri) throws InterruptedException {
        host.start(cacheIntent("DOWNLOAD", uri));
        host.await(CACHE + "DOWNLOADED");
        return host.service(AudioCacheService.class);
    }

    @Test
    public void downloadsIntoTheCacheAndAutoplays() throws Exception {
        // The PLAY intent is wrapped in a PendingIntent so the service can fire it once the
        // download completes; exactly one started intent with the PLAY action is expected below.
        Intent play = new Intent("com.evviTro.audio.action.PLAY").setClassName(host.app, "com.evviTro.AutoplayTarget");
        host.start(cacheIntent("DOWNLOAD", REMOTE).putExtra("com.evviTro.extra.AUTOPLAY", true)
                .putExtra("com.evviTro.extra.AUTOPLAY_INTENT", PendingIntent.getService(host.app, 1, play, 0)));
        assertEquals(REMOTE, host.await(CACHE + "DOWNLOADED").getStringExtra("com.evviTro.extra.FROM_URI"));

        AudioCacheService service = host.service(AudioCacheService.class);
        CacheItem item = service.getCacheItem(REMOTE);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        File file = new File(service.getFilePath(REMOTE));
        // The cached file lives directly in the cache directory under the record's fileName.
        assertEquals(new File(service.getCacheDirectory(), item.fileName), file);
        // The copy has exactly as many bytes as the stub file.
        assertEquals(new File("stubs/stream/remote.mp3").length(), file.length());
        assertEquals(1, host.started.stream().filter(i -> "com.evviTro.audio.action.PLAY".equals(i.getAction())).count());

        // asked again, the cached track needs no download, so no download notification stays
        host.start(cacheIntent("DOWNLOAD", REMOTE));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aCancelStopsTheRunningDownload() throws Exception {
        // The test waits for a PROGRESS broadcast first so that the cancel reaches a download that
        // is already running.
        String live = StreamServerRule.BASE + "live";
        host.start(cacheIntent("DOWNLOAD", live));
        host.await("com.evviTro.FileDownloader.broadcast.PROGRESS");
        AudioCacheService service = host.service(AudioCacheService.class);
        service.cancelDownload(live);
        host.await("com.evviTro.FileDownloader.broadcast.CANCELLED");
        // A cancelled record keeps its entry, marked CANCELLED and not cached.
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(live).state);
        assertFalse(service.getCacheItem(live).cached);
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheRecord() throws Exception {
        AudioCacheService service = download(REMOTE);
        File file = new File(service.getFilePath(REMOTE));
        host.start(cacheIntent("DELETE", REMOTE));
        // DELETED reports the path of the file it removed in TO_PATH.
        assertEquals(file.getPath(), host.await(CACHE + "DELETED").getStringExtra("com.evviTro.extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.getCacheItem(REMOTE).cached);
        // Deleting keeps the record but resets it to READY and not cached.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(REMOTE).state);
    }

    @Test
    public void theCacheMapIsSavedLoadedAndMerged() throws Exception {
        // a track cached before any cache file is chosen is kept in the first one
        AudioCacheService service = download(REMOTE);
        service.setCurrentFile("audio_cache.dat");
        host.run();
        // Clearing here leaves only broadcasts sent from this point on in the list, so the SAVED
        // that follows comes from this save request.
        host.broadcasts.clear();
        host.start(new Intent("com.evviTro.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        assertEquals("audio_cache.dat", host.await(CACHE + "SAVED").getStringExtra("com.evviTro.extra.FILENAME"));

        // a new service instance, with nothing registered, loads the saved map back
        host.services.remove(AudioCacheService.class.getName()).destroy();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        host.broadcasts.clear();
        service = host.service(AudioCacheService.class);
        service.setCurrentFile("audio_cache.dat");
        host.await(CACHE + "LOADED");
        assertTrue(service.getCacheItem(REMOTE).cached);

        // a screen's own cache file is merged in and deleted
        AudioCacheMap screenCache = new AudioCacheMap(1024, null);
        screenCache.setStatus("http://localhost:8000/extra_one.mp3", CacheItem.CacheState.QUEUED);
        screenCache.write(host.app, "Audio556031_cache.dat");
        host.broadcasts.clear();
        service.mergeAndDeleteFile("Audio556031_cache.dat");
        // LOADED after a merge names the merged file, not the service's current file.
        assertEquals("Audio556031_cache.dat", host.await(CACHE + "LOADED").getStringExtra("com.evviTro.extra.FILENAME"));
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem("http://localhost:8000/extra_one.mp3").state);
        // The merge adds to the existing records; the earlier download is still cached.
        assertTrue(service.getCacheItem(REMOTE).cached);
        // The file is deleted off the test thread, so this polls for up to 100 × 20 ms = 2 seconds
        // before asserting it is gone.
        for (int i = 0; i < 100 && host.app.getFileStreamPath("Audio556031_cache.dat").exists(); i++) {
            Thread.sleep(20);
        }
        assertFalse(host.app.getFileStreamPath("Audio556031_cache.dat").exists());
    }

    @Test
    public void anotherCacheFileLoadsEachTimeItIsAsked() throws Exception {
        // An empty map file is enough, since only the LOADED broadcast is checked.
        new AudioCacheMap(1024, null).write(host.app, "other.dat");
        Intent load = new Intent("com.evviTro.AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class)
                .putExtra("com.evviTro.extra.FILENAME", "other.dat");
        // Two rounds show that asking for the same file again is not skipped: each request ends in
        // its own LOADED.
        for (int i = 0; i < 2; i++) {
            host.broadcasts.clear();
            host.start(load);
            assertEquals("other.dat", host.await(CACHE + "LOADED").getStringExtra("com.evviTro.extra.FILENAME"));
        }
    }
}
