/*
 * Parcelable track record with public fields. Its Type decides how the track is played: ASSET from
 * the app's packaged files, REMOTE and STREAM over the network. Two items match on type and URI
 * only, not on title or tags. The JSON and parcel forms carry the same seven fields, and both
 * parse the type leniently, so an unknown name becomes REMOTE.
 */
package com.dorvarel.quranalluhaidan;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * One track of a playlist: an asset file, a remote file or a live stream. Podcast feeds are
 * entries of the track arrays only; expanding a playlist replaces them with their episodes.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds named by the *_track_types string arrays ("asset", "remote", "stream",
     * "podcast").
     */
    public enum Type {
        ASSET, REMOTE, STREAM, PODCAST;

        public boolean isStream() {
            return this == STREAM;
        }

        /** An unknown or missing name counts as a remote file. */
        static Type parse(String name) {
            try {
                // Trimming and upper-casing with Locale.US make " stream" or "Podcast" parse
                // whatever the device locale. A null or unknown name throws, and the exception
                // lands on REMOTE.
                return valueOf(name.trim().toUpperCase(Locale.US));
            } catch (RuntimeException e) {
                return REMOTE;
            }
        }
    }

    /**
     * The shared instance returned by empty(). Its fields are public, so writing to one changes it
     * for every caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.REMOTE);

    public String uri;
    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    /** In DateParser's stored form, or empty. */
    public String date = "";
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Fetched over the network: a remote file or a live stream. */
    public boolean isRemote() {
        return type == Type.REMOTE || type == Type.STREAM;
    }

    /** A file on the device, named by a path or a file: URI. */
    public boolean isLocal() {
        // Decided by the URI's form alone, whatever the type: "/sdcard/a.mp3" and "file:" URIs
        // count, an http address does not.
        return uri != null && (uri.startsWith("/") || uri.startsWith("file:"));
    }

    public boolean matchesItem(AudioItem other) {
        // Title, tags and date are ignored. Two items of the same type whose URIs are equal, both
        // null included, match.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri);
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        // Also true when both are null; a null first item with a non-null second gives false.
        return first == second || (first != null && first.matchesItem(second));
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("uri", uri).put("title", title).put("description", description)
                .put("artist", artist).put("album", album).put("date", date).put("type", type.name());
    }

    /**
     * optString turns missing fields into empty strings, and an empty type parses as REMOTE.
     */
    static AudioItem fromJson(JSONObject json) {
        AudioItem item = new AudioItem(json.optString("uri"), json.optString("title"),
                json.optString("description"), Type.parse(json.optString("type")));
        item.artist = json.optString("artist");
        item.album = json.optString("album");
        item.date = json.optString("date");
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(date);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields are read in the order writeToParcel wrote them. The type comes last, so the
            // constructor gets null and the type is set afterwards.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.date = in.readString();
            item.type = Type.parse(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
