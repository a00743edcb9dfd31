/*
 * Holds the podcast settings screen, built from the podcast_preferences XML, and reads the stored
 * play mode back as a PlayMode value.
 */
package com.dorvarel.quranalluhaidan;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The podcast's settings: how episodes play, and the two download queue settings that CachePrefs
 * reads.
 */
public class PodcastPreferences extends PreferenceActivity {

    static final String KEY_PLAY_MODE = "play_mode";

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }

    /**
     * The stored text must equal a PlayMode constant's name. When the setting is unset, STREAM's
     * name is the default, and a stored value that names no constant also falls back to STREAM.
     */
    static PlayMode getPlayMode(Context context) {
        String mode = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAY_MODE, PlayMode.STREAM.name());
        try {
            return PlayMode.valueOf(mode);
        } catch (IllegalArgumentException e) {
            return PlayMode.STREAM;
        }
    }
}
