/*
 * Keeps per-track cache state keyed by track URI and maps each key to a fixed file path under the
 * public Music folder. Setters reach items through item, which adds a READY entry for an unknown
 * key, so any setter call makes that key tracked and can push the map past capacity. Gets move a
 * key to the most recent end, and puts can evict the least recent entry and delete its file.
 * Status changes go to statusListener and deleted files go to deleteListener.
 */
package com.dalnolia.djremixsalamtresnofullbass;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's index: track URI to CacheItem, least recently used first. Past its capacity
 * the eldest item is dropped and its downloaded file deleted. write and read are the one file
 * format that AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater share.
 */
public class AudioCacheMap {
    interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * With capacity 0, every put is undone by the same put, which deletes that key's file if
     * present, so the map stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile DeleteListener deleteListener;
    volatile AudioCacheApi.AudioCacheListener statusListener;
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The true argument selects access order, so the eldest entry is the least recently used
        // one.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put. With capacity 2, a third key makes size 3, so the eldest is
                // removed and size is back to 2.
                if (size() <= capacity) {
                    return false;
                }
                // Built the same way as getDownloadPath, from the key and the evicted item's
                // extension, so the deleted file is the one that method reports.
                String path = downloadPath(eldest.getKey(), eldest.getValue().extension);
                File file = new File(path);
                if (file.exists()) {
                    boolean success = file.delete();
                    DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onDeleted(eldest.getKey(), path, success);
                    }
                }
                return true;
            }
        };
    }

    /**
     * The item stored under key, added as READY when missing.
     */
    private synchronized CacheItem item(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            this.items.put(key, item);
        }
        return item;
    }

    synchronized boolean contains(String key) {
        return this.items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = this.items.get(key);
        // A missing key yields an unstored READY item, so lookups never add keys.
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    synchronized boolean isReady(String key) {
        CacheItem item = this.items.get(key);
        // Readiness follows the downloaded flag, not the DOWNLOADED status.
        return item != null && item.downloaded;
    }

    void setFlag(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    void setSize(String key, int size) {
        item(key).size = size;
    }

    void setExtension(String key, String extension) {
        item(key).extension = extension;
    }

    void setStatus(String key, CacheItem.Status status) {
        CacheItem item = item(key);
        CacheItem.Status oldStatus = item.status;
        item.status = status;
        AudioCacheApi.AudioCacheListener listener = this.statusListener;
        // Only a real change is reported, and outside the map lock. A new item starts READY, so
        // setting READY on it reports nothing.
        if (oldStatus != status && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        setSize(key, size);
        setStatus(key, status);
    }

    /**
     * ".mp3" for http://host/track.mp3?x=1; "" when the last path segment has no extension.
     */
    String makeExtension(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // For example, Track.MP3 gives .mp3 and a.b.flac gives .flac; a null last segment gives
        // the empty string.
        int dot = name != null ? name.lastIndexOf('.') : -1;
        return dot >= 0 ? name.substring(dot).toLowerCase(Locale.ROOT) : "";
    }

    /**
     * The app's own folder under the public Music directory: the map has no Context.
     */
    String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "djremixsalamtresnofullbass").getAbsolutePath();
    }

    synchronized String getDownloadPath(String key) {
        CacheItem item = this.items.get(key);
        return downloadPath(key, item != null ? item.extension : "");
    }

    /**
     * The folder, a name unique to the key, and the extension.
     */
    private String downloadPath(String key, String extension) {
        // nameUUIDFromBytes gives an MD5-based UUID, so the same key always yields the same
        // 36-character name.
        String name = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
        return getDirectory() + File.separator + name + extension;
    }

    String getCacheFilePath(String key) {
        return isReady(key) ? getDownloadPath(key) : "";
    }

    /**
     * Other's items join this map, replacing those under the same keys.
     */
    void merge(AudioCacheMap other) {
        // Other's entries are copied under its lock and put under this one, so the two locks are
        // never held together. The same CacheItem objects end up in both maps. Each put can evict,
        // so merging past capacity drops the least recently used items, old or merged, and deletes
        // their files.
        ArrayList<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                this.items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    synchronized void write(File file) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            // Writes the count, then for each entry the key, size, status name, flag and
            // extension, least recently used first; read must take them in this order. writeUTF
            // rejects strings over 65535 encoded bytes.
            out.writeInt(this.items.size());
            for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeInt(item.size);
                out.writeUTF(item.status.name());
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.extension);
            }
        } finally {
            out.close();
        }
    }

    /**
     * A map of the service's capacity holding what write stored, eldest first.
     */
    static AudioCacheMap read(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            // Putting entries back in file order restores the access order. Capacity applies as
            // entries arrive, so surplus older entries are evicted and their files deleted. A
            // truncated file ends in EOFException.
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.size = in.readInt();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                item.extension = in.readUTF();
                map.items.put(key, item);
            }
        } finally {
            in.close();
        }
        return map;
    }
}
