package com.evviTro;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under a file name to that file and answers
 * SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The saver and the updater are started as foreground services, so each shows this
     * notification while it writes.
     */
    static void showNotification(Service service) {
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        showNotification(this);
        String fileName = intent.getStringExtra("com.evviTro.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        String result = "SAVED";
        try {
            if (cacheMap == null) {
                throw new IOException("No cache registered as " + fileName);
            }
            cacheMap.write(this, fileName);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent replyIntent = new Intent("com.evviTro.AudioCacheSaver.broadcast." + result);
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        replyIntent.putExtra("com.evviTro.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
    }
}
