/*
 * Two static size bounds, which DefaultItemBindingUtils reads to cap thumbnail sizes.
 */
package com.dorvarel.quranalluhaidan;

/**
 * Largest bitmap the device's hardware canvas can draw, as recorded by
 * MaxTextureSizeLinearLayout on its first draw. 2048 is the smallest texture size devices give.
 */
final class BitmapLimits {
    /**
     * Volatile so that a value written while drawing is seen by readers on other threads.
     */
    static volatile int maxWidth = 2048;
    static volatile int maxHeight = 2048;

    private BitmapLimits() {}
}
