/*
 * Runs as an Android service that keeps a map from remote audio URIs to local files and drives
 * helper services to download files and to save, load and update that map. Requests arrive as
 * start intents or direct calls; each one starts FileDownloader, AudioCacheSaver, AudioCacheLoader
 * or AudioCacheUpdater, and four inner receivers listen for their result broadcasts, update the
 * current map and re-broadcast under AudioCache actions. Maps are shared with those helpers
 * through a static registry keyed by cache file name, while the fields savingFileName and
 * loadingFileName let the receivers match replies to the request in flight. A status change marks
 * the current map unsaved, and when the last tracked download ends the map is saved if it changed
 * and the foreground notification is removed.
 */
package com.evviTro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.evviTro.AudioCacheMap.DeleteListener;
import com.evviTro.CacheItem.CacheState;
import com.evviTro.FileDeleteTask.DeleteResultListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Registry of maps by cache file name, static so it is shared by every instance in the process
     * and outlives a recreated service. It stays null until registerCacheMap first runs, so
     * readers must check for null, as getCacheMap and mergeAndRemove do.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the file the current map belongs to; "" means no file has been chosen yet. Downloads
     * carry it in AUDIO_CACHE_FILENAME so the downloader receiver can tell replies for this map
     * from replies for another one.
     */
    private String currentFileName = "";
    /**
     * Name whose save is in flight, "" when none; startSaver skips a second save of the same name,
     * and the saver receiver ignores replies for any other name.
     */
    private String savingFileName;
    /**
     * Name whose load is in flight, "" when none; loader replies are matched against it and it is
     * cleared once a LOADED, CANCELLED or error reply for that name arrives.
     */
    private String loadingFileName;
    /**
     * A load waiting for the running save to end; the saver receiver hands it to startLoader on
     * SAVED, CANCELLED or ERROR.
     */
    private String pendingFileName = "";

    /**
     * Set when a save reply matching savingFileName arrives; compared with lastRequestTime by
     * hasUnsavedChanges.
     */
    private long lastSavedTime;
    /**
     * Bumped on each status change of the current map and on each accepted LOADED reply, so a
     * later time than lastSavedTime means there is something to save.
     */
    private long lastRequestTime;
    /**
     * URIs this service asked the downloader for and has not seen finish; null rather than empty,
     * as removePendingDownload drops the set when its last entry goes.
     */
    private Set<String> pendingDownloads;
    /**
     * Reports the outcome of a file delete made by a map: a DELETED broadcast on success,
     * otherwise an ERROR broadcast whose message names the path that could not be removed.
     */
    private DeleteListener deleteCallback = new DeleteListener() {
        @Override
        public final void onDeleted(String fromUri, String toPath, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(fromUri, toPath);
            } else {
                AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * Field initialisers run in textual order, so deleteCallback is already set when it is handed
     * to this first map; the status listener is attached later in onCreate.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), this.deleteCallback);
    /**
     * Attached to whichever map is current; a status change counts as an unsaved edit, is
     * broadcast as STATUS_CHANGE with the state's enum name and the URI, and is then passed to
     * statusListener when one is set.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheState newStatus) {
            AudioCacheService.this.lastRequestTime = System.currentTimeMillis();
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.evviTro.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("com.evviTro.extra.STATUS", newStatus.name());
            statusIntent.putExtra("com.evviTro.extra.FILE", uri);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(statusIntent);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(uri, newStatus);
            }
        }
    };
    private StatusListener statusListener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads started under the foreground notification and not yet finished;
     * showForegroundNotification adds one, finishDownload takes one off and clamps at zero.
     */
    private int activeDownloads;

    /**
     * Handles FileDownloader broadcasts: it moves the item's state in the current map, keeps
     * pendingDownloads and activeDownloads in step, updates the progress notification and passes
     * results on under AudioCache actions.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.evviTro.extra.AUDIO_CACHE_FILENAME");
            // A reply counts as for the current map when its cache name equals currentFileName;
            // with no file chosen, startDownload sends "" and "" equals "", so such replies still
            // match.
            boolean isCurrentCacheBroadcast = cacheFileName != null && cacheFileName.equals(AudioCacheService.this.currentFileName);
            if ("com.evviTro.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.evviTro.extra.FROM_URI");
                // Replies with an empty URI, or for a URI that is neither in the current map nor
                // sent for it, are ignored here.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCacheBroadcast || AudioCacheService.this.currentCache.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.evviTro.extra.TO_PATH");
                    AudioCacheService.this.currentCache.setStatus(fromUri, CacheState.DOWNLOADING);
                    // Marks the URI as pending here as well as in startDownload, so a download
                    // reported for this map but not started by this service is still tracked.
                    AudioCacheService.this.markDownloading(fromUri);
                    AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.evviTro.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.evviTro.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCacheBroadcast || AudioCacheService.this.currentCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.evviTro.extra.TO_PATH");
                        // The downloaded flag and the DOWNLOADED state are set before the autoplay
                        // intent fires, so whatever it starts sees the file as ready.
                        AudioCacheService.this.currentCache.setDownloaded(fromUri, true);
                        AudioCacheService.this.currentCache.setStatus(fromUri, CacheState.DOWNLOADED);
                        // A cancelled PendingIntent is dropped quietly; the download still counts
                        // as finished.
                        if (intent.getBooleanExtra("com.evviTro.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.evviTro.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Worked out before removePendingDownload, because after removal
                        // isDownloading returns false and the active count would not be lowered.
                        boolean wasTracked = isCurrentCacheBroadcast || AudioCacheService.this.isDownloading(fromUri);
                        AudioCacheService.this.removePendingDownload(fromUri);
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        // Only downloads this service counted are finished here, so
                        // activeDownloads is not lowered for one it never raised.
                        if (wasTracked) {
                            AudioCacheService.this.finishDownload();
                        }
                    }
                    // A file fetched for another cache file is handed to AudioCacheUpdater to
                    // record it in that file; this runs even when the URI was also found in the
                    // current map.
                    if (!isCurrentCacheBroadcast) {
                        AudioCacheService.this.startUpdater(cacheFileName, fromUri, intent.getStringExtra("com.evviTro.extra.TO_PATH"), intent);
                    }
                }
            }
            if ("com.evviTro.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.evviTro.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCacheBroadcast || AudioCacheService.this.currentCache.hasItem(fromUri))) {
                    // Byte counts default to zero when absent; with PROGRESS_BYTES 500 and
                    // TOTAL_BYTES 2000 the bar shows a quarter filled, and the text is the file
                    // name taken from the end of TO_PATH.
                    long progress = intent.getLongExtra("com.evviTro.extra.PROGRESS_BYTES", 0);
                    long size = intent.getLongExtra("com.evviTro.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.evviTro.extra.TO_PATH");
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(toPath != null ? AudioCacheService.getFileName(toPath) : "").setProgress((int) size, (int) progress, false).build();
                    // Uses the same id as the foreground notification from startDownload, so the
                    // progress replaces it rather than adding a second one.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.evviTro.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.evviTro.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCacheBroadcast || AudioCacheService.this.currentCache.hasItem(fromUri))) {
                    AudioCacheService.this.currentCache.setStatus(fromUri, CacheState.CANCELLED);
                    // Only a download this service is tracking lowers the active count, which
                    // keeps a stray CANCELLED from stopping the foreground state early.
                    if (isCurrentCacheBroadcast || AudioCacheService.this.isDownloading(fromUri)) {
                        AudioCacheService.this.removePendingDownload(fromUri);
                        AudioCacheService.this.finishDownload();
                    }
                }
            }
            if ("com.evviTro.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.evviTro.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCacheBroadcast || AudioCacheService.this.currentCache.hasItem(fromUri))) {
                    AudioCacheService.this.currentCache.setStatus(fromUri, CacheState.ERROR);
                    // A downloader message is sent on under the FILE extra of an AudioCache ERROR;
                    // without one, broadcastError sends the same action with FILE set to "".
                    String message = intent.getStringExtra("com.evviTro.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.evviTro.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.evviTro.extra.FILE", message);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    // Cleared the same way as a cancel, so a failed download still lets the
                    // service save and leave the foreground once nothing is left.
                    if (isCurrentCacheBroadcast || AudioCacheService.this.isDownloading(fromUri)) {
                        AudioCacheService.this.removePendingDownload(fromUri);
                        AudioCacheService.this.finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader broadcasts for two kinds of request: an ordinary load, matched by
     * loadingFileName, and a merge-and-delete load, flagged by MERGE_AND_DELETE and finished by
     * mergeAndRemove.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evviTro.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String requestedFileName = intent.getStringExtra("com.evviTro.extra.FILENAME");
                if (requestedFileName != null && requestedFileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.evviTro.extra.MERGE_AND_DELETE", false);
                    // A merge reply is broadcast as LOADED only when mergeAndRemove found a
                    // registered map for the name; otherwise nothing is sent.
                    if (mergeAndDelete) {
                        if (AudioCacheService.this.mergeAndRemove(requestedFileName)) {
                            AudioCacheService.this.lastRequestTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(requestedFileName);
                            return;
                        }
                        return;
                    } else if (requestedFileName.equals(AudioCacheService.this.currentFileName)) {
                        // Runs while loadingFileName may still hold this name, so the startLoader
                        // call inside activateCache is skipped for it; clearing loadingFileName
                        // only afterwards keeps this reply from starting another load of the same
                        // file.
                        AudioCacheService.this.activateCache(requestedFileName, true);
                        if (requestedFileName.equals(AudioCacheService.this.pendingFileName)) {
                            AudioCacheService.this.pendingFileName = "";
                        }
                        AudioCacheService.this.lastRequestTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(requestedFileName);
                        AudioCacheService.this.loadingFileName = "";
                        return;
                    } else if (requestedFileName.equals(AudioCacheService.this.loadingFileName)) {
                        // A file other than the current one is registered now, ready to switch to.
                        AudioCacheService.this.broadcastLoaded(requestedFileName);
                        AudioCacheService.this.loadingFileName = "";
                        return;
                    }
                }
                return;
            }
            String requestedFileName;
            boolean mergeAndDelete;
            // A cancel or error counts only for the load now in flight; replies for other names
            // are dropped.
            if ("com.evviTro.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                requestedFileName = intent.getStringExtra("com.evviTro.extra.FILENAME");
                if (requestedFileName != null && requestedFileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(requestedFileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.evviTro.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                requestedFileName = intent.getStringExtra("com.evviTro.extra.FILENAME");
                mergeAndDelete = intent.getBooleanExtra("com.evviTro.extra.MERGE_AND_DELETE", false);
                // A merge file that is not on disk is remembered in preferences, so
                // mergeAndDeleteFile does not ask for it again.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, requestedFileName);
                } else if (requestedFileName != null && requestedFileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.evviTro.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                requestedFileName = intent.getStringExtra("com.evviTro.extra.FILENAME");
                // Reads as: not a merge request, the name is present and equals loadingFileName;
                // only then is an error broadcast and the load cleared.
                if (!(intent.getBooleanExtra("com.evviTro.extra.MERGE_AND_DELETE", false) || requestedFileName == null || !requestedFileName.equals(AudioCacheService.this.loadingFileName))) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver broadcasts for the save in flight; any of the three outcomes frees
     * savingFileName and then starts a load that was waiting on it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String savedFileName;
            if ("com.evviTro.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                savedFileName = intent.getStringExtra("com.evviTro.extra.FILENAME");
                // Only a SAVED for the name in flight counts, so lastSavedTime moves forward only
                // for the save this service asked for.
                if (savedFileName != null && savedFileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.lastSavedTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastSaved(savedFileName);
                    AudioCacheService.this.savingFileName = "";
                    // Starting the waiting load after the save ends keeps a save and a load from
                    // running together; pendingFileName is then emptied.
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.evviTro.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                savedFileName = intent.getStringExtra("com.evviTro.extra.FILENAME");
                // A cancelled save does not touch lastSavedTime, so hasUnsavedChanges stays true
                // and the next save attempt goes ahead.
                if (savedFileName != null && savedFileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(savedFileName);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.evviTro.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                savedFileName = intent.getStringExtra("com.evviTro.extra.FILENAME");
                // A failed save also leaves lastSavedTime as it was, keeping the map marked
                // unsaved.
                if (savedFileName != null && savedFileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater broadcasts that report a file recorded into a cache file other
     * than the current one, finishing the download count for URIs still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evviTro.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.evviTro.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.evviTro.extra.PATH");
                    // The autoplay intent is read from this reply, which carries it because
                    // startUpdater copies all the downloader extras into the updater request.
                    if (intent.getBooleanExtra("com.evviTro.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.evviTro.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A pending URI is removed and finished after the DOWNLOADED broadcast; an
                    // untracked one only gets the broadcast, so the active count is not lowered
                    // twice.
                    if (AudioCacheService.this.isDownloading(fromUri)) {
                        AudioCacheService.this.removePendingDownload(fromUri);
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        AudioCacheService.this.finishDownload();
                        return;
                    }
                    AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                }
            } else if ("com.evviTro.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.evviTro.extra.KEY");
                // Cancel and error replies matter only for URIs still pending, where they free the
                // active count; no AudioCache broadcast is sent for them.
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.isDownloading(fromUri)) {
                    AudioCacheService.this.removePendingDownload(fromUri);
                    AudioCacheService.this.finishDownload();
                }
            } else if ("com.evviTro.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.evviTro.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && AudioCacheService.this.isDownloading(fromUri)) {
                    AudioCacheService.this.removePendingDownload(fromUri);
                    AudioCacheService.this.finishDownload();
                }
            }
        }
    }

    /**
     * Sets up the notification channel, the current map and the four receivers; each receiver is
     * registered only when its field is null, so a second onCreate on the same object registers
     * nothing twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels are needed from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Downloads stay hidden on the lock screen and raise no badge, light or vibration.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces a missing or EMPTY map with a new one so the listener can be attached below.
        if (this.currentCache == null || this.currentCache == AudioCacheMap.EMPTY) {
            this.currentCache = new AudioCacheMap(getDefaultCacheSize(), this.deleteCallback);
        }
        // Connects map status changes to this service's broadcasts and dirty tracking.
        this.currentCache.statusListener = this.cacheStatusListener;
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evviTro.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.evviTro.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.evviTro.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.evviTro.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.evviTro.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evviTro.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.evviTro.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.evviTro.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                // Starts with no save in flight, so the first save of any name is allowed.
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evviTro.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.evviTro.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.evviTro.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.evviTro.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                // Starts with no load in flight, so the first load of any name is allowed.
                this.loadingFileName = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evviTro.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.evviTro.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.evviTro.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        String fileName;
        // START only brings the service up; every path returns START_NOT_STICKY, so the system
        // does not restart the service with a null intent after killing it.
        if (action.equals("com.evviTro.AudioCache.action.START")) {
            // This action only starts the service.
            return START_NOT_STICKY;
        }
        if (action.equals("com.evviTro.AudioCache.action.SAVE_CACHE")) {
            fileName = intent.getStringExtra("com.evviTro.extra.FILENAME");
            // A SAVE_CACHE without a name falls back to the current file; with neither, startSaver
            // rejects the empty name.
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.evviTro.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when a status change or load came after
            // the last completed save.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.evviTro.AudioCache.action.LOAD_CACHE")) {
            fileName = intent.getStringExtra("com.evviTro.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }
            startLoader(fileName);
        } else if (!action.equals("com.evviTro.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.evviTro.AudioCache.action.DOWNLOAD")) {
                startDownload(intent.getStringExtra("com.evviTro.extra.FROM_URI"), intent.getBooleanExtra("com.evviTro.extra.OVERWRITE", false), intent.getBooleanExtra("com.evviTro.extra.AUTOPLAY", false), intent.getParcelableExtra("com.evviTro.extra.AUTOPLAY_INTENT"));
            } else if (action.equals("com.evviTro.AudioCache.action.DELETE")) {
                deleteCachedFile(intent.getStringExtra("com.evviTro.extra.FROM_URI"));
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Each call counts one more active download and shows or replaces the foreground notification;
     * finishDownload undoes the count.
     */
    private void showForegroundNotification(Notification notification) {
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the current map under currentFileName only when it is dirty; with no current name
     * startSaver does nothing.
     */
    private void saveCurrentIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaver(this.currentFileName, this.currentCache);
        }
    }

    private void saveCache(String fileName) {
        startSaver(fileName, this.currentCache);
    }

    /**
     * Skips an empty name, a null map and a name already being saved, which leaves at most one
     * save request per name in flight.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(this.savingFileName)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the target name before the saver starts, so
            // getCacheMap(fileName) returns it from then on.
            AudioCacheService.registerCacheMap(fileName, cache);
            saveIntent.putExtra("com.evviTro.extra.FILENAME", fileName);
            this.savingFileName = fileName;
            // Started as a foreground service, as required on API 26 and later for a service
            // started while the app may be in the background.
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    final void startLoader(String fileName) {
        // A request for the name already loading is skipped; a different name replaces
        // loadingFileName, and replies for the older name then no longer match.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.evviTro.extra.FILENAME", fileName);
            this.loadingFileName = fileName;
            startService(loaderIntent);
            // A load started for the waiting name satisfies it, so the saver receiver will not
            // start it a second time.
            if (fileName.equals(this.pendingFileName)) {
                this.pendingFileName = "";
            }
        }
    }

    /**
     * The capacity of every AudioCacheMap built for the service.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * An empty or null name leaves the registry untouched; a null map removes the entry for the
     * name, any other map replaces it.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, an empty registry or a name never registered.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName == null || fileName.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(fileName);
    }

    /**
     * Skips the current file and names already marked not found; the loader's reply comes back as
     * LOADED, FILE_NOT_FOUND or ERROR with MERGE_AND_DELETE set, handled by the loader receiver.
     */
    public final void mergeAndDeleteFile(String fileName) {
        if (fileName.length() > 0 && !isMarkedNotFound(this, fileName) && !fileName.equals(this.currentFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.evviTro.extra.FILENAME", fileName);
            loaderIntent.putExtra("com.evviTro.extra.MERGE_AND_DELETE", true);
            startService(loaderIntent);
        }
    }

    /**
     * Registers the current map under its own name and starts a save, so the map can be found
     * again by name after switching away from it.
     */
    private void persistCurrent() {
        AudioCacheService.registerCacheMap(this.currentFileName, this.currentCache);
        saveCache(this.currentFileName);
    }

    /**
     * Makes the map for fileName current, either a registered one or a new one that is loaded from
     * disk; with mergeWithCurrent the entries of the map being left are merged in.
     */
    private void activateCache(String fileName, boolean mergeWithCurrent) {
        AudioCacheMap cachedMap = AudioCacheService.getCacheMap(fileName);
        // With no map registered under this name, start from a new map, holding the current
        // entries when merging, and load it from disk. The name is registered at once so a second
        // switch to the same name finds it.
        if (cachedMap == null) {
            AudioCacheMap gathered = this.currentCache;
            this.currentCache = new AudioCacheMap(getDefaultCacheSize(), this.deleteCallback);
            if (mergeWithCurrent && gathered != null) {
                this.currentCache.mergeFrom(gathered);
            }
            this.currentCache.statusListener = this.cacheStatusListener;
            AudioCacheService.registerCacheMap(fileName, this.currentCache);
            startLoader(fileName);
        } else {
            // A registered map may have been made elsewhere without these listeners, so both are
            // pointed at this service before it becomes current.
            cachedMap.deleteListener = this.deleteCallback;
            cachedMap.statusListener = this.cacheStatusListener;
            if (mergeWithCurrent) {
                // Merging a map into itself is skipped, as is merging when there is no current
                // map.
                if (!(this.currentCache == null || cachedMap == this.currentCache)) {
                    cachedMap.mergeFrom(this.currentCache);
                }
            }
            this.currentCache = cachedMap;
        }
        // Set last in both branches, so during the switch currentFileName still names the map
        // being left.
        this.currentFileName = fileName;
    }

    /**
     * Changing to the current name does nothing; from no name, the entries gathered so far carry
     * into the new file; from another name, the old map is saved first and the new one starts
     * without its entries.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (this.currentCache != null) {
                if (fileName.equals(this.currentFileName)) {
                    return;
                }
                // Example: with currentFileName "" and three downloads already tracked,
                // setCurrentFile("a") merges those three into the map for "a".
                if (this.currentFileName == null || this.currentFileName.length() <= 0) {
                    activateCache(fileName, true);
                    return;
                } else {
                    // The old map is registered and saved before activateCache replaces
                    // currentCache, which would otherwise drop the only reference to it.
                    persistCurrent();
                }
            }
            activateCache(fileName, false);
        }
    }

    /**
     * Tells listeners a tracked URI started downloading to toPath.
     */
    private void broadcastDownloading(String fromPath, String toPath) {
        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction("com.evviTro.AudioCache.broadcast.DOWNLOADING");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra("com.evviTro.extra.FROM_URI", fromPath);
        downloadingIntent.putExtra("com.evviTro.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(downloadingIntent);
    }

    /**
     * Sent for a finished download, both for the current map and, through the updater receiver,
     * for another cache file.
     */
    final void broadcastDownloaded(String fromPath, String toPath) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.evviTro.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.evviTro.extra.FROM_URI", fromPath);
        downloadedIntent.putExtra("com.evviTro.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * Sent in place of a download when the file for the URI is already on disk and overwrite was
     * not asked for.
     */
    private void broadcastAlreadyInCache(String fromPath, String toPath) {
        Intent alreadyInCacheIntent = new Intent();
        alreadyInCacheIntent.setAction("com.evviTro.AudioCache.broadcast.ALREADY_IN_CACHE");
        alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyInCacheIntent.putExtra("com.evviTro.extra.FROM_URI", fromPath);
        alreadyInCacheIntent.putExtra("com.evviTro.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(alreadyInCacheIntent);
    }

    final void broadcastLoaded(String fileName) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.evviTro.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.evviTro.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(loadedIntent);
    }

    private void broadcastSaved(String fileName) {
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.evviTro.AudioCache.broadcast.SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.evviTro.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(savedIntent);
    }

    final void broadcastCancelled(String fileName) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.evviTro.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.evviTro.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    final void broadcastDeleted(String fromPath, String toPath) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.evviTro.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.evviTro.extra.FROM_URI", fromPath);
        deletedIntent.putExtra("com.evviTro.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * The ERROR action with FILE set to "" and no ERROR_MESSAGE; broadcastErrorMessage adds both a
     * message and the URI.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.evviTro.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.evviTro.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastErrorMessage(String fileName, String text) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.evviTro.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.evviTro.extra.ERROR_MESSAGE", text);
        errorIntent.putExtra("com.evviTro.extra.FILE", fileName);
        this.localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Stores a flag in private preferences under "notfound_" plus the name; for a file named
     * x.cache the key is notfound_x.cache.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // apply writes in the background, so the flag is seen at once in memory even
                    // before it reaches disk.
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for an empty name or a missing key, so a name is treated as present until
     * markNotFound runs for it.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return false;
    }

    /**
     * Completes a merge-and-delete: the loaded map for fileName absorbs the current entries and
     * becomes current, its file on disk is removed and the name is marked not found and
     * unregistered. Returns false, and sends nothing, when the name is current or no map was
     * registered under it.
     */
    private boolean mergeAndRemove(String fileName) {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(this.currentFileName)) {
            return false;
        }
        AudioCacheMap fileCache = AudioCacheService.getCacheMap(fileName);
        if (fileCache != null) {
            if (fileCache != null) {
                fileCache.deleteListener = this.deleteCallback;
                fileCache.statusListener = this.cacheStatusListener;
                if (!(fileCache == this.currentCache || this.currentCache == null)) {
                    fileCache.mergeFrom(this.currentCache);
                }
                this.currentCache = fileCache;
                // The merged map is registered under the current name, since the entry under
                // fileName is removed below.
                AudioCacheService.registerCacheMap(this.currentFileName, this.currentCache);
            }
            File cacheFile = getFileStreamPath(fileName);
            String fileUri = cacheFile.getAbsolutePath();
            if (cacheFile.exists()) {
                // Deleted in the background; the result is not checked, and the not-found mark
                // below stops further merge requests for this name either way.
                new FileDeleteTask(new DeleteResultListener() {
                    @Override
                    public final void onResult(boolean deleted) {
                    }
                }).execute(fileUri);
            }
            AudioCacheService.markNotFound(this, fileName);
            if (!(fileName == null || fileName.length() <= 0 || cacheMaps == null)) {
                cacheMaps.remove(fileName);
            }
            return true;
        }
        return false;
    }

    // True when the cache changed after the last completed save.
    private boolean hasUnsavedChanges() {
        return this.lastRequestTime > this.lastSavedTime;
    }

    /**
     * Creates the set on first use; adding a URI already present leaves the set unchanged, so a
     * DOWNLOADING after startDownload does not double it.
     */
    private void markDownloading(String fromPath) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(fromPath);
    }

    /**
     * Drops the set once empty, which is the state isDownloading reads as no pending downloads.
     */
    private void removePendingDownload(String fromPath) {
        if (this.pendingDownloads != null) {
            this.pendingDownloads.remove(fromPath);
            if (this.pendingDownloads.isEmpty()) {
                this.pendingDownloads = null;
            }
        }
    }

    /**
     * Example: two downloads raise the count to 2; the first finish leaves 1 and the notification
     * stays; the second brings 0, saves the map if dirty and removes the notification.
     */
    private void finishDownload() {
        this.activeDownloads--;
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            saveCurrentIfChanged();
            stopForeground(true);
        }
    }

    /**
     * True only for a URI recorded by markDownloading and not yet removed.
     */
    final boolean isDownloading(String fromPath) {
        return this.pendingDownloads != null && fromPath != null && this.pendingDownloads.contains(fromPath);
    }

    /**
     * Plain download with no overwrite and no autoplay; it returns what startDownload returns.
     */
    public final boolean requestCache(String fromPath) {
        return startDownload(fromPath, false, false, null);
    }

    /**
     * Built once and reused, so progress updates change only the text and bar; the channel id
     * matches the one made in onCreate, and setOnlyAlertOnce keeps updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Returns true when the file is already downloading, already on disk, or a download was sent;
     * false for no map, an empty URI or no network.
     */
    public final boolean startDownload(String fromPath, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        if (isDownloading(fromPath)) {
            return true;
        }
        if (this.currentCache == null || fromPath == null || fromPath.length() <= 0) {
            return false;
        }
        // A URI marked cached whose file no longer exists falls through to a fresh download; with
        // overwrite the cached check is skipped entirely.
        if (!overwrite && this.currentCache.isCached(fromPath)) {
            String toPath = this.currentCache.getFilePath(fromPath);
            if (new File(toPath).exists()) {
                this.currentCache.setStatus(fromPath, CacheState.READY);
                broadcastAlreadyInCache(fromPath, toPath);
                return true;
            }
        }
        if (!NetworkChecker.isAvailable()) {
            return false;
        } else {
            // The notification and active count are raised before the request goes out, so
            // finishDownload has something to lower when the reply comes.
            showForegroundNotification(getNotificationBuilder().setContentText("").build());
            this.currentCache.setStatus(fromPath, CacheState.QUEUED);
            // The map's directory is created first so the downloader has somewhere to write the
            // new file.
            new File(this.currentCache.getDirectory()).mkdirs();
            String toPath = this.currentCache.generateFileName(fromPath);
            this.currentCache.setFileName(fromPath, toPath);
            Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra("com.evviTro.extra.FROM_URI", fromPath);
            downloadIntent.putExtra("com.evviTro.extra.TO_PATH", this.currentCache.getFilePath(fromPath));
            downloadIntent.putExtra("com.evviTro.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.evviTro.extra.AUTOPLAY", autoplay);
            // Lets the downloader receiver match replies to this map even if the current file
            // changes before the download ends.
            downloadIntent.putExtra("com.evviTro.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
            downloadIntent.putExtra("com.evviTro.extra.TIMESTAMP", System.currentTimeMillis());
            if (pendingIntent != null) {
                downloadIntent.putExtra("com.evviTro.extra.AUTOPLAY_INTENT", pendingIntent);
            }
            // The overwrite argument acts only through the cached check above; the downloader
            // request carries OVERWRITE false.
            downloadIntent.putExtra("com.evviTro.extra.OVERWRITE", false);
            // Asks the downloader to reject an HTML response, as an audio request may return a
            // page instead of a file.
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            downloadIntent.putStringArrayListExtra("com.evviTro.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(downloadIntent);
            markDownloading(fromPath);
            return true;
        }
    }

    /**
     * Asks the downloader to cancel only while the item is QUEUED or DOWNLOADING; the resulting
     * CANCELLED broadcast updates the state and counts.
     */
    public final void cancelDownload(String fromPath) {
        if (this.currentCache != null && fromPath != null && fromPath.length() > 0) {
            CacheState status = this.currentCache.getStatus(fromPath);
            if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.evviTro.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.evviTro.extra.FROM_URI", fromPath);
                cancelIntent.putExtra("com.evviTro.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.evviTro.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns false when the URI is not cached; true when there is no path, when the file is
     * already gone, or when a background delete was started, whose outcome arrives later.
     */
    public final boolean deleteCachedFile(final String fromPath) {
        if (this.currentCache == null || fromPath == null || fromPath.length() <= 0 || !this.currentCache.isCached(fromPath)) {
            return false;
        }
        final String toPath = this.currentCache.getFilePath(fromPath);
        if (toPath == null || toPath.length() <= 0) {
            return true;
        }
        if (new File(toPath).exists()) {
            // The state is reset and DELETED broadcast only after the background delete succeeds;
            // a failure sends an ERROR naming the path.
            new FileDeleteTask(new DeleteResultListener() {
                @Override
                public final void onResult(boolean success) {
                    if (success) {
                        AudioCacheService.this.currentCache.setDownloaded(fromPath, false);
                        AudioCacheService.this.currentCache.setStatus(fromPath, CacheState.READY);
                        AudioCacheService.this.broadcastDeleted(fromPath, toPath);
                        return;
                    }
                    AudioCacheService.this.broadcastErrorMessage(fromPath, AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath));
                }
            }).execute(toPath);
        } else {
            this.currentCache.setDownloaded(fromPath, false);
            this.currentCache.setStatus(fromPath, CacheState.READY);
        }
        return true;
    }

    /**
     * The getters and setters from here on forward to the current map; after onDestroy sets it to
     * null they fall back to "", false, CacheItem.empty() or doing nothing.
     */
    public final String getCacheDirectory() {
        return this.currentCache != null ? this.currentCache.getDirectory() : "";
    }

    public final CacheItem getCacheItem(String fromPath) {
        if (this.currentCache != null) {
            return this.currentCache.getItem(fromPath);
        }
        return CacheItem.empty();
    }

    public final boolean isTracked(String fromPath) {
        if (this.currentCache != null) {
            return this.currentCache.hasItem(fromPath);
        }
        return false;
    }

    public final boolean isCached(String fromPath) {
        if (this.currentCache != null) {
            return this.currentCache.isCached(fromPath);
        }
        return false;
    }

    public final void setFileSaved(String fromPath, boolean isSaved) {
        if (this.currentCache != null) {
            this.currentCache.setDownloaded(fromPath, isSaved);
        }
    }

    public final void setFileProgress(String fromPath, int progress) {
        if (this.currentCache != null) {
            this.currentCache.setProgress(fromPath, progress);
        }
    }

    public final void setFileStatus(String fromPath, CacheState status) {
        if (this.currentCache != null) {
            this.currentCache.setStatus(fromPath, status);
        }
    }

    public final void setFileProgressStatus(String fromPath, int progress, CacheState status) {
        if (this.currentCache != null) {
            this.currentCache.setProgressAndStatus(fromPath, progress, status);
        }
    }

    public final String getFilePath(String fromPath) {
        if (this.currentCache != null) {
            return this.currentCache.getFilePath(fromPath);
        }
        return "";
    }

    public final String getCacheFileName(String fromPath) {
        if (this.currentCache != null) {
            return this.currentCache.getFileName(fromPath);
        }
        return "";
    }

    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Runs after the receivers are gone but while the map still exists, so unsaved changes get
        // one last save request.
        saveCurrentIfChanged();
        if (this.currentCache != null) {
            // Listeners are detached so a map still held in the registry no longer calls back into
            // this destroyed service.
            this.currentCache.statusListener = null;
            this.currentCache.deleteListener = null;
        }
        this.currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<>(this);
    }

    /**
     * Hands a finished download for another cache file to AudioCacheUpdater; nothing is sent
     * unless the cache name, URI and path are all non-empty.
     */
    private void startUpdater(String localAudioCacheFileName, String fromUri, String toPath, Intent fromIntent) {
        if (localAudioCacheFileName != null && !localAudioCacheFileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
            Intent updaterIntent = new Intent("com.evviTro.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (fromIntent != null) {
                // All downloader extras, autoplay ones included, are copied first, and the three
                // extras below then override any that share their keys.
                updaterIntent.putExtras(fromIntent.getExtras());
            }
            updaterIntent.putExtra("com.evviTro.extra.AUDIO_CACHE_FILENAME", localAudioCacheFileName);
            updaterIntent.putExtra("com.evviTro.extra.KEY", fromUri);
            updaterIntent.putExtra("com.evviTro.extra.PATH", toPath);
            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    /**
     * Returns the part after the last '/', or after the last '\' when there is no '/';
     * "/a/song.mp3" gives "song.mp3", "c:\a\b.mp3" gives "b.mp3", and a path with neither comes
     * back unchanged.
     */
    private static String getFileName(String filePath) {
        if (filePath == null) {
            return "";
        }
        int index = filePath.lastIndexOf('/');
        if (index < 0) {
            index = filePath.lastIndexOf('\\');
        }
        if (index >= 0) {
            return filePath.substring(index + 1);
        }
        return filePath;
    }
}
