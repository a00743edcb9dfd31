/*
 * Holds a playlist's descriptive texts together with its type and its repeat and shuffle modes,
 * shared by PlaylistExpander, Playlist and the JSON file. Copying, writing and reading all go
 * through parallel arrays by position, so TEXTS, texts() and setTexts must list the ten fields in
 * the same order.
 */
package com.dorvarel.quranalluhaidan;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a playlist says of itself, as its builder, the playlist and its file hold it.
 */
public class PlaylistDetails {
    public String id = "";
    public String title = "";
    public String description = "";
    public String author = "";
    public String category = "";
    public String language = "";
    public String artworkUrl = "";
    public String link = "";
    /** The episode screen that shows one track. */
    public String activityClass = "";
    /** The assets folder of the asset tracks; empty when they lie at the top. */
    public String folder = "";
    public Playlist.PlaylistType type = Playlist.PlaylistType.MANUAL;
    public volatile Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    public volatile Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

    /**
     * JSON keys, matched by position with texts() and setTexts; a new field must be added at the
     * same place in all three.
     */
    private static final String[] TEXTS = {
        "id", "title", "description", "author", "category", "language", "artworkUrl", "link", "activityClass", "folder"
    };

    private String[] texts() {
        return new String[] {id, title, description, author, category, language, artworkUrl, link, activityClass, folder};
    }

    private void setTexts(String[] texts) {
        id = texts[0];
        title = texts[1];
        description = texts[2];
        author = texts[3];
        category = texts[4];
        language = texts[5];
        artworkUrl = texts[6];
        link = texts[7];
        activityClass = texts[8];
        folder = texts[9];
    }

    void copyDetails(PlaylistDetails from) {
        // Copies the strings by reference; strings cannot change, so the two objects stay
        // independent.
        setTexts(from.texts());
        type = from.type;
        repeatMode = from.repeatMode;
        shuffleMode = from.shuffleMode;
    }

    /** The texts go to the file; the modes are the screen's and stay out of it. */
    JSONObject putDetails(JSONObject json) throws JSONException {
        String[] texts = texts();
        for (int i = 0; i < TEXTS.length; i++)
            json.put(TEXTS[i], texts[i]);
        return json;
    }

    void readDetails(JSONObject json) {
        String[] texts = new String[TEXTS.length];
        for (int i = 0; i < TEXTS.length; i++)
            texts[i] = json.optString(TEXTS[i]);
        setTexts(texts);
    }
}
