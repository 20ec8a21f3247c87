package com.zendero.BTSnewsong;

/**
 * One cached song, keyed by its remote URI: its status, download progress, whether its file is
 * linked, and the path of its file.
 */
public class CacheItem {

    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public final String remoteUri;
    public CacheStatus status = CacheStatus.READY;
    public int progress;
    public boolean fileLinked;
    public String filePath = "";

    CacheItem(String remoteUri) {
        this.remoteUri = remoteUri;
    }

    // An item that stands for no song
    public static CacheItem Empty() {
        return new CacheItem("");
    }
}
