/*
 * Handles one request at a time on IntentService's worker thread. It copies the item's audio to
 * the shared folder that matches the type, registers the copy in the media store and makes that
 * entry the default sound. The reply is built first as RINGTONE_SET with the type. Any IOException
 * or RuntimeException along the way turns the reply into ERROR with the message, so exactly one
 * broadcast goes out per request.
 */
package com.dorvarel.quranalluhaidan;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the device's ringtone, notification sound or alarm (RINGTONE_TYPE, a
 * RingtoneManager.TYPE_*): copies its audio, from the assets or the downloads cache, to the shared
 * Ringtones, Notifications or Alarms folder, adds it to the media store and sets it as the default.
 * Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefixes every action and extra name, in requests and replies alike.
     */
    private static final String PREFIX = "com.dorvarel.quranalluhaidan.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent reply = new Intent(PREFIX + "RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(PREFIX + "RINGTONE_TYPE", type);
        try {
            // A stream has no file to copy, so it fails early with the same message as a refused
            // insert.
            if (item == null || item.type.isStream())
                throw new IOException(getString(R.string.unable_to_set_ringtone));
            // Any type other than notification or alarm, unknown values included, goes to
            // Ringtones.
            String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                    : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // A second run with the same file name overwrites the earlier copy, since
            // FileOutputStream truncates.
            File target = new File(Environment.getExternalStoragePublicDirectory(directory),
                    AudioCacheMap.EMPTY.getFileName(item.uri));
            // The mkdirs result is ignored; if the folder is still missing, the FileOutputStream
            // in copy throws an IOException.
            target.getParentFile().mkdirs();
            copy(open(item, folder), target);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Every copy is labelled audio/mpeg, whatever its source.
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
            // For a type other than the three constants, all three flags are false, though the
            // file went to Ringtones.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // getContentUriForPath picks the internal or external audio table from the path. A
            // null result means the insert was refused.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            if (uri == null)
                throw new IOException(getString(R.string.unable_to_set_ringtone));
            // A SecurityException here, as from the insert, is a RuntimeException and so also ends
            // in ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            reply.putExtra(PREFIX + "URI", uri.toString());
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            reply.setAction(PREFIX + "ERROR");
            reply.putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
        }
        // Sent on both paths; receivers tell the outcome by the action.
        sendBroadcast(reply);
    }

    /** The asset itself, or the downloaded copy of a remote file, or the local file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Assets are opened under the folder when one is given: folder "audio" and uri "a.mp3"
        // open "audio/a.mp3". A null or empty folder opens the uri at the asset root.
        if (item.isAsset())
            return getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri);
        // A local item's uri is parsed and its path opened directly.
        if (item.isLocal())
            return new FileInputStream(Uri.parse(item.uri).getPath());
        // Anything else is read from the downloads cache's path for the uri. If it was never
        // downloaded, FileInputStream throws FileNotFoundException, an IOException.
        return new FileInputStream(AudioCacheMap.EMPTY.createPath(item.uri));
    }

    /**
     * Reads 8 KB chunks until read returns -1. The inner finally closes out and the outer one
     * closes in, so in is closed even when opening target fails.
     */
    private static void copy(InputStream in, File target) throws IOException {
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; )
                    out.write(buffer, 0, count);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
