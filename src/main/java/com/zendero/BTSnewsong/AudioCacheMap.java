package com.zendero.BTSnewsong;

import android.net.Uri;

import com.zendero.BTSnewsong.CacheItem.CacheStatus;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The songs of one cache file, by remote URI, oldest first. It holds at most its size: past that
 * the eldest item is dropped and its file deleted. The services use it from the main thread and
 * from their worker threads, so every access is synchronized.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onFileDeleted(String remoteUri, String filePath, boolean deleted);
    }

    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    // First line of the file form; each item follows on a line of its own, its fields tab-separated
    private static final String HEADER = "AudioCacheMap 1";

    public volatile CacheStatusListener statusListener;
    public volatile FileDeleteListener deleteListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int size, FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= size) {
                    return false;
                }
                CacheItem dropped = eldest.getValue();
                FileDeleteListener listener = AudioCacheMap.this.deleteListener;
                if (dropped.fileLinked && dropped.filePath.length() > 0) {
                    boolean deleted = new File(dropped.filePath).delete();
                    if (listener != null) {
                        listener.onFileDeleted(dropped.remoteUri, dropped.filePath, deleted);
                    }
                }
                return true;
            }
        };
    }

    // The item for a URI, added when the map does not hold it yet
    private CacheItem item(String remoteUri) {
        CacheItem item = items.get(remoteUri);
        if (item == null) {
            item = new CacheItem(remoteUri);
            items.put(remoteUri, item);
        }
        return item;
    }

    private void changeStatus(CacheItem item, CacheStatus status) {
        if (item.status != status) {
            item.status = status;
            CacheStatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(item.remoteUri, status);
            }
        }
    }

    public synchronized boolean contains(String remoteUri) {
        return items.containsKey(remoteUri);
    }

    public synchronized CacheItem getItem(String remoteUri) {
        CacheItem item = items.get(remoteUri);
        return item != null ? item : CacheItem.Empty();
    }

    public synchronized void setStatus(String remoteUri, CacheStatus status) {
        changeStatus(item(remoteUri), status);
    }

    public synchronized void setProgress(String remoteUri, int progress) {
        item(remoteUri).progress = progress;
    }

    public synchronized void setState(String remoteUri, int progress, CacheStatus status) {
        CacheItem item = item(remoteUri);
        item.progress = progress;
        changeStatus(item, status);
    }

    public synchronized void setFileLinked(String remoteUri, boolean linked) {
        item(remoteUri).fileLinked = linked;
    }

    public synchronized void setFilePath(String remoteUri, String filePath) {
        item(remoteUri).filePath = filePath;
    }

    public synchronized String getFilePath(String remoteUri) {
        CacheItem item = items.get(remoteUri);
        return item != null ? item.filePath : "";
    }

    public synchronized String getFileName(String remoteUri) {
        return new File(getFilePath(remoteUri)).getName();
    }

    // Cached means that the item's file is linked
    public synchronized boolean isItemCached(String remoteUri) {
        CacheItem item = items.get(remoteUri);
        return item != null && item.fileLinked;
    }

    // The folder that songs are saved in: "audio_cache" in the temporary folder, which Android sets
    // to the app's cache folder
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    // A new path in the directory for the song at the URI, keeping its extension
    public String createFileName(String remoteUri) {
        String segment = Uri.parse(remoteUri).getLastPathSegment();
        int dot = segment == null ? -1 : segment.lastIndexOf('.');
        String extension = dot < 0 ? "" : segment.substring(dot);
        return new File(getDirectory(), UUID.randomUUID() + extension).getPath();
    }

    // Takes the other map's items into this one; they are the newer
    public void mergeFrom(AudioCacheMap other) {
        ArrayList<CacheItem> newer;
        synchronized (other) {
            newer = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : newer) {
                items.remove(item.remoteUri);
                items.put(item.remoteUri, item);
            }
        }
    }

    public synchronized void write(OutputStream out) throws IOException {
        Writer writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
        writer.write(HEADER + "\n");
        for (CacheItem item : items.values()) {
            writer.write(item.remoteUri + "\t" + item.status.name() + "\t" + item.progress + "\t"
                    + item.fileLinked + "\t" + item.filePath + "\n");
        }
        writer.flush();
    }

    public synchronized void read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        if (!HEADER.equals(reader.readLine())) {
            throw new IOException("Not an audio cache file");
        }
        String line;
        while ((line = reader.readLine()) != null) {
            String[] fields = line.split("\t", -1);
            if (fields.length != 5) {
                throw new IOException("Bad audio cache line: " + line);
            }
            CacheItem item = new CacheItem(fields[0]);
            try {
                item.status = CacheStatus.valueOf(fields[1]);
                item.progress = Integer.parseInt(fields[2]);
            } catch (IllegalArgumentException e) {
                throw new IOException("Bad audio cache line: " + line, e);
            }
            item.fileLinked = Boolean.parseBoolean(fields[3]);
            item.filePath = fields[4];
            items.put(item.remoteUri, item);
        }
    }
}
