/*
 * Keeps cache items in a bounded map ordered by use and stores them in a binary layout. Every
 * setter goes through obtain, which creates the item on first touch, so setting a field of an
 * unknown key adds an entry and may evict the least recently used one. Eviction starts an
 * asynchronous delete of that item's file, whose outcome reaches the delete listener. Status
 * setters notify the status listener once the change is made, and read expects exactly what write
 * emits, field for field.
 */
package com.BravoTix.TikTok;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cached items by key, in order of use. The loader fills a map on its worker thread while the
 * main thread reads it, so every access holds the map's lock. Listeners are called outside it.
 */
public class AudioCacheMap {

    /**
     * Told of an item dropped for want of room, once its file has been deleted or failed to be.
     */
    public interface DeleteListener {
        void onDeleted(String key, String filePath, boolean result);
    }

    /**
     * Shared placeholder for "no map yet". onCreate replaces it, so no listener is ever set on it.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile so that a listener set on one thread is seen by the thread that changes a status.
     */
    volatile AudioCacheListener.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    /**
     * A maxSize of 0, as on EMPTY, evicts each item as soon as it is put, so such a map never
     * holds anything.
     */
    private final int maxSize;
    /**
     * Not final: read replaces it with the directory stored in the file.
     */
    private String directory;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
        // The map has no Context, so its files go to the public Music folder.
        this.directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getPath();
        // Access order: each get moves the item to the end, so the eldest is the least recently
        // used.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every put; with maxSize 2, putting a third key removes the entry
                // touched longest ago, starting the delete of its file first.
                if (size() > AudioCacheMap.this.maxSize) {
                    deleteFile(eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    private void deleteFile(final CacheItem item) {
        final String path = item.path;
        // An item whose path was never set has the empty path and no file, so nothing is deleted
        // and no listener is told.
        if (path.length() > 0 && new File(path).exists()) {
            new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onFinished(boolean result) {
                    // Read when the delete finishes, not when it started, so the outcome goes to
                    // whichever listener is set by then.
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleted(item.key, path, result);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * The item of the key, created when the key is new. Called with the lock held.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key, nameOf(key));
            // The put can evict, so obtain on a full map drops the least recently used item.
            items.put(key, item);
        }
        return item;
    }

    /**
     * For a key a/b/song.mp3 this gives song.mp3; a key with no path segment is used whole.
     */
    private static String nameOf(String key) {
        String segment = Uri.parse(key).getLastPathSegment();
        return (segment != null) ? segment : key;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Callers always get a non-null item; an unknown key gives a new empty item, which is not
        // added to the map.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String key) {
        return items.get(key) != null;
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.path : "";
    }

    public synchronized String getName(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.name : "";
    }

    public synchronized String getDirectory() {
        return directory;
    }

    /**
     * A file of its own in the directory for each key: the hash of the key keeps two files of the
     * same name apart.
     */
    public synchronized String makePath(String key) {
        // For example, a key whose hashCode is 255 and whose last segment is song.mp3 gives
        // 000000ff_song.mp3 in the directory; a negative hash prints as its two's complement, so
        // -1 gives ffffffff.
        return new File(directory, String.format("%08x_%s", key.hashCode(), nameOf(key))).getPath();
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).path = path;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            obtain(key).status = status;
        }
        // The lock is released before the listener runs, so a listener that calls back into this
        // map or blocks holds up no other thread waiting on the lock.
        notifyStatus(key, status);
    }

    public void setProgressStatus(String key, int progress, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = obtain(key);
            item.progress = progress;
            item.status = status;
        }
        notifyStatus(key, status);
    }

    private void notifyStatus(String key, CacheItem.Status status) {
        AudioCacheListener.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Takes in copies of other's items; on the same key, other's item wins.
     */
    public void merge(AudioCacheMap other) {
        // Copied under other's lock first and put under this lock after, so the two locks are
        // never held together.
        List<CacheItem> copies = other.copyItems();
        synchronized (this) {
            for (CacheItem item : copies) {
                // Each put counts as an access and may evict, so merged items end up most recently
                // used in other's order, and a small map keeps only the last ones merged.
                items.put(item.key, item);
            }
        }
    }

    private synchronized List<CacheItem> copyItems() {
        // Copies, so the items can be written or merged without holding this lock, and later
        // changes to the map do not reach them.
        List<CacheItem> copies = new ArrayList<>(items.size());
        for (CacheItem item : items.values()) {
            copies.add(item.copy());
        }
        return copies;
    }

    /**
     * Writes the directory and every item, least recently used first, so a read keeps the order.
     */
    public void write(OutputStream stream) throws IOException {
        String dir = getDirectory();
        // Only copies are written, so the lock is not held during stream I/O.
        List<CacheItem> copies = copyItems();
        DataOutputStream out = new DataOutputStream(stream);
        out.writeUTF(dir);
        // After the UTF directory and an int count, each item is its key, name, path and status
        // name as UTF strings, then progress as an int and downloaded as a boolean.
        out.writeInt(copies.size());
        for (CacheItem item : copies) {
            out.writeUTF(item.key);
            out.writeUTF(item.name);
            out.writeUTF(item.path);
            // Stored by enum name, so reordering the constants keeps old files readable but
            // renaming one makes read fail.
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeBoolean(item.downloaded);
        }
        // Flushed but not closed: the caller owns the stream and closes it.
        out.flush();
    }

    /**
     * Reads what write wrote into this map, items of the same key replaced. The whole stream is
     * read before the map is touched, so a broken file changes nothing.
     */
    public void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        String dir = in.readUTF();
        // A negative count reads no items; a stream that ends early throws EOFException before the
        // map is touched.
        int count = in.readInt();
        List<CacheItem> read = new ArrayList<>();
        try {
            for (int i = 0; i < count; i++) {
                CacheItem item = new CacheItem(in.readUTF(), in.readUTF());
                item.path = in.readUTF();
                // valueOf throws IllegalArgumentException for an unknown name, turned into an
                // IOException below so callers handle a single exception type.
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.downloaded = in.readBoolean();
                read.add(item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Unknown item status", e);
        }
        synchronized (this) {
            directory = dir;
            for (CacheItem item : read) {
                // Put in file order, least recently used first, which rebuilds the access order;
                // if the file holds more items than maxSize, the earliest ones are evicted again.
                items.put(item.key, item);
            }
        }
    }
}
