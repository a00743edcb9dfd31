package com.dorvarel.quranalluhaidan;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the AudioCacheMap it is given to the named file in the app's files and answers SAVED,
 * ERROR, or CANCELLED when it is stopped before it is done.
 */
public class AudioCacheSaver extends IntentService {

    private volatile String current;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        current = fileName;
        String result = "SAVED";
        try {
            // MODE_PRIVATE replaces any earlier content. The stream is closed in finally, even
            // when encoding or writing fails.
            OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(cache.toJson().getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
        } catch (IOException | JSONException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // Cleared before the reply so that a later onDestroy does not also send CANCELLED.
        current = null;
        reply(result, fileName);
    }

    private void reply(String result, String fileName) {
        Intent intent = new Intent("com.dorvarel.quranalluhaidan.AudioCacheSaver.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        String fileName = current;
        if (fileName != null)
            reply("CANCELLED", fileName);
        super.onDestroy();
    }
}
