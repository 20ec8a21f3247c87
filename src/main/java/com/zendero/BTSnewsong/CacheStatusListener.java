package com.zendero.BTSnewsong;

import com.zendero.BTSnewsong.CacheItem.CacheStatus;

/**
 * Told of each change of a cached item's status.
 */
public interface CacheStatusListener {
    void onStatusChanged(String remoteUri, CacheStatus status);
}
