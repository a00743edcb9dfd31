/*
 * Contract for the downloads cache. Each remote file, keyed by its address, has one CacheItem. The
 * setters and getters change and read its path, downloaded flag, status and position one at a
 * time, and setItemStatusWithProgress sets the last two together.
 */
package com.dorvarel.quranalluhaidan;

/**
 * The downloads cache, keyed by each file's remote address.
 */
public interface CacheStore {
    CacheItem getItem(String fileName);

    String getCacheDirectory();

    void setListener(CacheListener listener);

    void setProgress(String fileName, int progress);

    void setItemStatusWithProgress(String fileName, int progress, CacheItem.CacheStatus status);

    void setStatus(String fileName, CacheItem.CacheStatus status);

    void setPath(String fileName, String localPath);

    void setDownloaded(String fileName, boolean downloaded);

    boolean contains(String fileName);

    boolean isDownloaded(String fileName);

    int getProgress(String fileName);

    CacheItem.CacheStatus getStatus(String fileName);

    String getFilePath(String fileName);

    /** The name the copy of the remote file gets in the cache directory. */
    String getFileName(String uri);

    /** Where the copy of the remote file goes. */
    String createPath(String fileName);
}
