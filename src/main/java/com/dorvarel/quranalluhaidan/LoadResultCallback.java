package com.dorvarel.quranalluhaidan;

/**
 * Told the result of a track-info load.
 */
public interface LoadResultCallback {
    void onLoadResult(LoadResult result);
}
