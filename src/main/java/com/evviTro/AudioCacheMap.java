package com.evviTro;

import android.content.Context;
import android.net.Uri;

import com.evviTro.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The records of one cache file, keyed by source URI. It is shared by the main thread, tasks and
 * the saver, so every access is synchronized.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final int capacity;

    /**
     * In the order the records were added; past the capacity the oldest record and its file go.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    private CacheItem record(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            removeOldest();
        }
        return item;
    }

    private void removeOldest() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > capacity && iterator.hasNext()) {
            Map.Entry<String, CacheItem> oldest = iterator.next();
            iterator.remove();
            if (oldest.getValue().cached) {
                String path = getFilePath(oldest.getValue().fileName);
                boolean deleted = new File(path).delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(oldest.getKey(), path, deleted);
                }
            }
        }
    }

    private void notifyStatus(String key, CacheState state) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public synchronized void setStatus(String key, CacheState state) {
        record(key).state = state;
        notifyStatus(key, state);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        record(key).cached = downloaded;
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    public String getDirectory() {
        return new File(AudioApplication.getContext().getFilesDir(), "audio_cache").getPath();
    }

    /**
     * A name for the download of this URI: its hash, then the URI's last path segment.
     */
    public String generateFileName(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        return Integer.toHexString(key.hashCode()) + "_" + (name != null ? name : "audio");
    }

    public synchronized void setFileName(String key, String fileName) {
        record(key).fileName = fileName;
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    /**
     * The cached file of a record; an untracked key is taken as a file name in the cache
     * directory, or as a path when absolute. Empty when there is no file name.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        String fileName = item != null ? item.fileName : key;
        if (fileName == null || fileName.length() == 0) {
            return "";
        }
        return new File(fileName).isAbsolute() ? fileName : new File(getDirectory(), fileName).getPath();
    }

    public synchronized void setProgress(String key, int progress) {
        record(key).progress = progress;
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheState state) {
        CacheItem item = record(key);
        item.progress = progress;
        item.state = state;
        notifyStatus(key, state);
    }

    /**
     * Copies the other map's records into this one; they replace records of the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem item = record(entry.getKey());
                item.fileName = entry.getValue().fileName;
                item.cached = entry.getValue().cached;
                item.state = entry.getValue().state;
                item.progress = entry.getValue().progress;
            }
        }
    }

    /**
     * Reads a map written by write from the app's private files; a missing file throws
     * FileNotFoundException.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.record(in.readUTF());
                item.fileName = in.readUTF();
                item.cached = in.readBoolean();
                item.state = CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
            }
            return map;
        } catch (IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + fileName, e);
        } finally {
            in.close();
        }
    }

    /**
     * Writes the records to the app's private file, as read reads them.
     */
    synchronized void write(Context context, String fileName) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().fileName);
                out.writeBoolean(entry.getValue().cached);
                out.writeUTF(entry.getValue().state.name());
                out.writeInt(entry.getValue().progress);
            }
        } finally {
            out.close();
        }
    }
}
