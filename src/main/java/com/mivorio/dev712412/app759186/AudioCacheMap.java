package com.mivorio.dev712412.app759186;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The audio cache index: track URL to CacheItem. It is saved as a JSON file in the app's files
 * directory, one object per URL. The downloaded files themselves go in getDirectory().
 * Entries are read and written on the main thread and saved or loaded on worker threads, so
 * every access to the entries is synchronized.
 */
public class AudioCacheMap
{
    public interface MapListener
    {
        void onDeleteResult(String from, String to, boolean success);
    }

    /**
     * Shared placeholder; nothing writes into it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    MapListener mapListener;
    StatusListener statusListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap()
    {
    }

    public AudioCacheMap(MapListener mapListener)
    {
        this.mapListener = mapListener;
    }

    /**
     * The entry for key, or an empty item (not stored) when there is none.
     */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasEntry(String key)
    {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key)
    {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized CacheItem.CacheState getStatus(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Creates the entry if needed. The status listener hears of every call, also when the status
     * stays the same, since the caller may have changed other fields of the entry before.
     */
    public void setStatus(String key, CacheItem.CacheState status)
    {
        synchronized (this) {
            entry(key).state = status;
        }
        StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    public synchronized void setCached(String key, boolean cached)
    {
        entry(key).cached = cached;
    }

    public synchronized void setProgress(String key, int progress)
    {
        entry(key).progress = progress;
    }

    public synchronized void setPath(String key, String path)
    {
        entry(key).filePath = path;
    }

    /**
     * The local file of key, or "" when it has none.
     */
    public synchronized String getFilePath(String key)
    {
        CacheItem item = items.get(key);
        return item != null && item.filePath != null ? item.filePath : "";
    }

    /**
     * The folder the downloaded files are stored in: "audio_cache" in the app's files directory.
     */
    public String getDirectory()
    {
        return new File(MivorioApplication.getAppContext().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * A path in getDirectory() for the file of key: the name the URL suggests, prefixed with the
     * URL's hash so two URLs ending in the same name get two files.
     */
    public String generatePath(String key)
    {
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Replaces the entries with those of the named file in the app's files directory. A missing
     * file throws FileNotFoundException; an unreadable one IOException. After a cancel the
     * entries are left as they were.
     */
    public void load(Context context, String filename, Cancelable cancel) throws IOException
    {
        StringBuilder text = new StringBuilder();
        try (Reader reader = new InputStreamReader(new FileInputStream(context.getFileStreamPath(filename)), StandardCharsets.UTF_8)) {
            char[] buffer = new char[8192];
            int count;
            while ((count = reader.read(buffer)) > 0) {
                if (cancel != null && cancel.isCancelled())
                    return;
                text.append(buffer, 0, count);
            }
        }

        Map<String, CacheItem> loaded = new HashMap<>();
        try {
            JSONObject json = new JSONObject(text.toString());
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.cached = entry.getBoolean("cached");
                item.progress = entry.getInt("progress");
                item.filePath = entry.getString("path");
                loaded.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad audio cache file " + filename, e);
        }
        if (cancel != null && cancel.isCancelled())
            return;
        synchronized (this) {
            items.clear();
            items.putAll(loaded);
        }
    }

    /**
     * Writes the entries to the named file in the app's files directory, through a temporary
     * file so a failed or cancelled save leaves the old file whole.
     */
    public void save(Context context, String filename, Cancelable cancel) throws IOException
    {
        JSONObject json = new JSONObject();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    json.put(entry.getKey(), new JSONObject()
                            .put("state", item.state.name())
                            .put("cached", item.cached)
                            .put("progress", item.progress)
                            .put("path", item.filePath != null ? item.filePath : ""));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }

        File file = context.getFileStreamPath(filename);
        File temp = new File(file.getPath() + ".tmp");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8)) {
            writer.write(json.toString());
        }
        if (cancel != null && cancel.isCancelled()) {
            temp.delete();
            return;
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /**
     * Copies every entry of other into this map; other's entry wins where both have the key.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new HashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(entries);
        }
    }

    private CacheItem entry(String key)
    {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
