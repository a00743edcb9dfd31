/*
 * Holds two empty marker interfaces that screens implement to declare how they use the audio
 * services; the private constructor stops the holder being instantiated.
 */
package com.dorvarel.quranalluhaidan;

/**
 * The roles of a screen towards the audio services.
 */
public final class ServiceCallbacks {

    private ServiceCallbacks() {}

    /** A screen that binds the player and the downloads cache while it is started. */
    public interface ConnectionListener {
    }

    /** A screen that follows the services' broadcasts while it is started. */
    public interface StatusListener {
    }
}
