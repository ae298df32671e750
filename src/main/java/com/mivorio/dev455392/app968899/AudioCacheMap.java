/*
 * Holds one CacheItem per source URL in a ConcurrentHashMap, so threads can read and write entries
 * at the same time. Setters add an entry on first use through item(), getters hand out copies, and
 * only setState notifies statusListener, and only when the state really changes. writeTo and
 * readFrom turn the entries into the tab-separated lines of a cache file and back. merge folds
 * another map into this one, deletes the other map's duplicate files and reports each deletion to
 * deleteListener.
 */
package com.mivorio.dev455392.app968899;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's entries by source URL. A cache file holds one line an entry:
 * URL, path, in-cache flag, state and progress, separated by tabs.
 */
public class AudioCacheMap {

    /** Told of each entry whose file the map itself deletes. */
    public interface CacheDeleteListener {
        void onDeleteResult(String key, String toPath, boolean success);
    }

    /** A placeholder for no cache. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Both listeners are volatile, so a listener set on one thread is seen by the thread that next
     * changes a state or merges.
     */
    public volatile AudioCacheApi.CacheStatusListener statusListener;
    public volatile CacheDeleteListener deleteListener;
    /**
     * Every public method with a null key answers as for an untracked URL or does nothing, since a
     * ConcurrentHashMap takes no null keys.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Returns the live entry and adds an empty one for a new key. Only the setters and readFrom
     * use it, so the getters never add entries.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public boolean isTracked(String key) {
        return key != null && items.containsKey(key);
    }

    /** A copy of the entry, or an empty item for an untracked URL. */
    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // CacheItem.empty() supplies the values for an untracked URL, and copying means callers
        // cannot change the live entry.
        CacheItem copy = CacheItem.empty();
        if (item != null) {
            copy.path = item.path;
            copy.inCache = item.inCache;
            copy.state = item.state;
            copy.progress = item.progress;
        }
        return copy;
    }

    public boolean isInCache(String key) {
        return getItem(key).inCache;
    }

    public void setInCache(String key, boolean inCache) {
        if (key != null) item(key).inCache = inCache;
    }

    public String getPath(String key) {
        return getItem(key).path;
    }

    public void setPath(String key, String path) {
        if (key != null) item(key).path = path;
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public void setState(String key, CacheItem.CacheState state) {
        if (key == null) return;
        CacheItem item = item(key);
        // Returning early on an unchanged state means listeners hear only real changes; for
        // example, two setState(k, DOWNLOADED) calls give one event.
        if (item.state == state) return;
        item.state = state;
        // The volatile field is read once into a local, so it cannot turn null between the check
        // and the call.
        AudioCacheApi.CacheStatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, state);
    }

    public void setProgress(String key, int progress) {
        if (key != null) item(key).progress = progress;
    }

    /**
     * Takes in the other map's entries. Where both hold a file for the same URL, this map's file
     * is kept and the other's, when it lies elsewhere, is deleted.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem ours = items.get(key);
            // Their entry wins when this map lacks the URL, or holds it out of cache while theirs
            // is in cache. For example, ours {inCache false} against theirs {inCache true, path p}
            // leaves their entry, with path p.
            if (ours == null || (!ours.inCache && theirs.inCache)) {
                items.put(key, theirs);
            } else if (ours.inCache && theirs.inCache && !ours.path.equals(theirs.path)) {
                File file = new File(theirs.path);
                // A file that is already gone counts as deleted, so success is false only when
                // delete() fails on an existing file.
                boolean success = !file.exists() || file.delete();
                CacheDeleteListener listener = deleteListener;
                // In every other case their entry is dropped without a callback.
                if (listener != null) listener.onDeleteResult(key, theirs.path, success);
            }
        }
    }

    /** The folder of the cached files. */
    public String getDirectory() {
        // Resolves under external storage to Android/data/<package of this
        // class>/files/Music/AudioCache.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/Music/AudioCache").getPath();
    }

    /** The path in the cache folder of a URL's file. */
    public String createPath(String key) {
        // guessFileName takes a file name from the URL, and the hex of key.hashCode() is put in
        // front of it. Two URLs ending in track.mp3 thus become <hashA>_track.mp3 and
        // <hashB>_track.mp3 unless their hash codes are equal.
        String name = URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    void writeTo(OutputStream out) throws IOException {
        // UTF-8, as readFrom expects.
        Writer writer = new OutputStreamWriter(out, "UTF-8");
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // For example, the line u TAB p TAB true TAB DOWNLOADED TAB 100. A URL or path
            // containing a tab or newline would not read back as five fields.
            writer.write(entry.getKey() + "\t" + item.path + "\t" + item.inCache + "\t" + item.state + "\t" + item.progress + "\n");
        }
        // Flushed but not closed, because the caller owns the stream and closes it, as saveMap
        // does.
        writer.flush();
    }

    void readFrom(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            // The -1 limit keeps trailing empty fields, so a line ending in an empty progress
            // still has five fields and fails in parseInt instead.
            String[] fields = line.split("\t", -1);
            // One bad line ends the whole read, and entries from earlier lines stay in this map.
            if (fields.length != 5) throw new IOException("Bad cache entry: " + line);
            try {
                // Lines are folded into what the map already holds, so a key repeated in the file
                // keeps the values of its last line.
                CacheItem item = item(fields[0]);
                item.path = fields[1];
                // parseBoolean never throws: anything but true, in any case, reads as false.
                item.inCache = Boolean.parseBoolean(fields[2]);
                // valueOf and parseInt throw IllegalArgumentException or its subclass
                // NumberFormatException on an unknown state or a non-number. These are rethrown
                // below as IOException, so callers handle them like read errors.
                item.state = CacheItem.CacheState.valueOf(fields[3]);
                item.progress = Integer.parseInt(fields[4]);
            } catch (IllegalArgumentException e) {
                throw new IOException("Bad cache entry: " + line, e);
            }
        }
    }
}
