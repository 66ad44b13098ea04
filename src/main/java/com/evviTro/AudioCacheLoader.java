/*
 * Runs on the IntentService worker thread, one intent at a time, off the main thread. The reply is
 * a local broadcast whose action ends in the result and which echoes the file name and the
 * merge-and-delete flag (false when absent), so the receiver knows which load ended and what to do
 * next.
 */
package com.evviTro;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a new map, registers it with AudioCacheService under the file's name
 * and answers LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.evviTro.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.registerCacheMap(fileName, AudioCacheMap.read(this, fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent replyIntent = new Intent("com.evviTro.AudioCacheLoader.broadcast." + result);
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        replyIntent.putExtra("com.evviTro.extra.FILENAME", fileName);
        replyIntent.putExtra("com.evviTro.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.evviTro.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
    }
}
