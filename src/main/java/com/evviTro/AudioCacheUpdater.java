/*
 * Handled on the IntentService worker thread under the shared foreground notification. The map is
 * taken from AudioCacheService's registry, else read from the file, else created empty at the
 * default size, then marked and written back; the reply's action ends in SAVED or ERROR.
 */
package com.evviTro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download in a cache file other than the current one and saves that file. The
 * reply carries the start intent's extras, so the autoplay intent travels on.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.showNotification(this);
        String fileName = intent.getStringExtra("com.evviTro.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.evviTro.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (cacheMap == null) {
                // A missing file starts a fresh map, so the first download into that file still
                // gets saved; any other read failure ends in ERROR.
                try {
                    cacheMap = AudioCacheMap.read(this, fileName);
                } catch (FileNotFoundException e) {
                    cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            cacheMap.setDownloaded(key, true);
            // Only the name is stored: a path ending in audio_cache/1a2b_song.mp3 is kept as
            // 1a2b_song.mp3, which getFilePath resolves in the cache directory again.
            cacheMap.setFileName(key, new File(intent.getStringExtra("com.evviTro.extra.PATH")).getName());
            cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            cacheMap.write(this, fileName);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent replyIntent = new Intent("com.evviTro.AudioCacheUpdater.broadcast." + result);
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        replyIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
    }
}
