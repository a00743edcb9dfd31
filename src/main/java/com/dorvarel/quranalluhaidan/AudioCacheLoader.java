/*
 * Background IntentService that reads a cache file, parses it into an AudioCacheMap and broadcasts
 * the result. Every reply carries the file name so receivers can match it to their request. The
 * volatile current field holds the file being read, so that onDestroy can announce CANCELLED for
 * it.
 */
package com.dorvarel.quranalluhaidan;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the named cache file and answers LOADED with the AudioCacheMap in it; a file that does
 * not exist yet loads as an empty cache. Answers ERROR for a damaged file, and CANCELLED when it
 * is stopped before it is done.
 */
public class AudioCacheLoader extends IntentService {

    private volatile String current;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Set before the read and cleared before the reply, so CANCELLED goes out only while a
        // read is still under way.
        current = fileName;
        Intent reply = new Intent("com.dorvarel.quranalluhaidan.AudioCacheLoader.broadcast.LOADED");
        try {
            reply.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, AudioCacheMap.fromJson(Playlist.PlaylistFileTask.readFile(this, fileName)));
        } catch (FileNotFoundException e) {
            reply.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, new AudioCacheMap());
        } catch (IOException | JSONException | RuntimeException e) {
            e.printStackTrace();
            reply.setAction("com.dorvarel.quranalluhaidan.AudioCacheLoader.broadcast.ERROR");
        }
        // Cleared first so that a destroy after the reply does not also send CANCELLED.
        current = null;
        send(reply, fileName);
    }

    private void send(Intent reply, String fileName) {
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        String fileName = current;
        if (fileName != null)
            send(new Intent("com.dorvarel.quranalluhaidan.AudioCacheLoader.broadcast.CANCELLED"), fileName);
        super.onDestroy();
    }
}
