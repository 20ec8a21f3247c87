/*
 * Declares what a bound client can do with the audio cache: look up, change or delete a song's
 * item by its remote URI, find the song's saved file, and queue or start its download.
 */
package com.zendero.BTSnewsong;

import android.app.PendingIntent;

import com.zendero.BTSnewsong.CacheItem.CacheStatus;

/**
 * What a bound client can do with the audio cache that AudioCacheService keeps.
 */
public interface AudioCacheInterface {
    String getCacheDirectory();

    boolean deleteCachedFile(String remoteUri);

    /**
     * Every method keys items by remote URI, so the setters take the same key that getCacheItem
     * and hasItem look up.
     */
    void setItemStatus(String remoteUri, CacheStatus status);

    void setItemProgress(String remoteUri, int progress);

    void setItemState(String remoteUri, int progress, CacheStatus status);

    void setItemFlag(String remoteUri, boolean fileExists);

    CacheItem getCacheItem(String remoteUri);

    boolean hasItem(String remoteUri);

    boolean isItemCached(String remoteUri);

    String getItemFileName(String remoteUri);

    String getItemFilePath(String remoteUri);

    boolean queueDownload(String remoteUri);

    boolean download(String remoteUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);
}
