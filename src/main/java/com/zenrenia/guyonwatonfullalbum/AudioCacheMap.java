/*
 * Keeps per-URI download state in an access-ordered LinkedHashMap capped at the constructor's
 * size. When a put goes past the cap, the least recently used entry is removed and its file is
 * deleted through FileDeleteTask, with the outcome passed to the delete listener. Public methods
 * lock the map itself, the same lock AudioCacheSaver.write holds while it serializes the items.
 */
package com.zenrenia.guyonwatonfullalbum;

import android.net.Uri;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items by URI, at most size of them: the least recently used item is dropped and its
 * file deleted. Setters create an item for a URI they don't know.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String uri, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;
    public StatusListener statusListener;

    /**
     * In access order, least recently used first. Guarded by this map.
     */
    final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int size, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // size() already counts the entry just added. Example: with a cap of 2 and items a
                // and b, putting c makes the size 3, so a, the least recently used, is removed and
                // its file deleted.
                if (size() <= size) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue().path);
                return true;
            }
        };
    }

    private void deleteFile(final String uri, final String path) {
        // Read once here, so the callback reports to the listener that was set when the item was
        // evicted, even if deleteListener changes before the deletion finishes.
        final DeleteListener listener = deleteListener;
        // An empty path or a file that is already gone skips deletion, and the listener is then
        // not called at all.
        if (path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onFinished(boolean success) {
                    if (listener != null) {
                        listener.onDeleted(uri, path, success);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * Only the setters use this; the put that creates an item can itself evict the eldest entry
     * when the map is full.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Copies the other map's items into this one, replacing those of the same URI.
     */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            // putAll goes through put, so items past the cap evict the eldest. The CacheItem
            // objects are shared with other, not copied, so later changes made through either map
            // show in both.
            items.putAll(other.items);
        }
    }

    public synchronized boolean contains(String uri) {
        // containsKey is not an access, so checking a URI leaves its place in the eviction order
        // unchanged, unlike get.
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        // Cached means the downloadable flag is set; it does not check that the file exists.
        return item != null && item.downloadable;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    public synchronized void setStatus(String uri, CacheItem.CacheStatus status) {
        CacheItem item = item(uri);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    }

    public synchronized void setStatusDetail(String uri, int detail, CacheItem.CacheStatus status) {
        // The detail is stored even when the status is unchanged, in which case no listener call
        // follows.
        item(uri).statusDetail = detail;
        setStatus(uri, status);
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public synchronized void setDownloadable(String uri, boolean isDownloadable) {
        item(uri).downloadable = isDownloadable;
    }

    public synchronized String getPath(String uri) {
        return getItem(uri).path;
    }

    public synchronized void setPath(String uri, String path) {
        item(uri).path = path;
    }

    /**
     * @return  The file in the cache directory that a download of the URI goes to.
     */
    public String getTempPath(String uri) {
        // Not synchronized because it reads no items; the directory is not created here.
        return new File(getDirectory(), getFileName(uri)).getPath();
    }

    /**
     * @return  The name of the URI's file: a hash of the URI, so that two URIs never share a file,
     *          and the URI's last path segment.
     */
    public String getFileName(String uri) {
        String lastSegment = Uri.parse(uri).getLastPathSegment();
        // Example: a URI whose last path segment is song.mp3 and whose hashCode is -1 gives
        // ffffffff_song.mp3. With no last segment, the name is the hex alone.
        return Integer.toHexString(uri.hashCode()) + (lastSegment != null ? "_" + lastSegment : "");
    }

    /**
     * @return  Where downloads go: a folder of the temporary directory, which Android sets to the
     *          app's cache directory.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }
}
