/*
 * Callback set through CacheStore.setListener; it gets the file's key and the file's new status.
 */
package com.dorvarel.quranalluhaidan;

/**
 * Told of each change of an item's status in a CacheStore.
 */
public interface CacheListener {
    void onStatusChanged(String fileName, CacheItem.CacheStatus newStatus);
}
