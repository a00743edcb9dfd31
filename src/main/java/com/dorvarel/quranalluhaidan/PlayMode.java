/*
 * Names the two ways an episode's audio can be obtained for playing.
 */
package com.dorvarel.quranalluhaidan;

/**
 * How an episode plays: streamed from its address, or downloaded first.
 */
public enum PlayMode {
    STREAM, DOWNLOAD
}
