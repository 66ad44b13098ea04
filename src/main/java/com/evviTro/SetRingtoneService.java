/*
 * Runs each request on the IntentService worker thread and makes one audio item the default sound
 * of one kind. It reads the item, its asset folder and the ringtone type from the intent, copies
 * the audio into the public alarms, notifications or ringtones folder, and registers the copy in
 * the media store. It then makes the resulting content URI the default for that type. The outcome
 * goes out as a local broadcast: RINGTONE_SET on success, or ERROR with a message on any failure.
 */
package com.evviTro;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: it copies the track into the
 * shared folder of that kind through the media store and sets the copy as the default.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.evviTro.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.evviTro.SetRingtoneService.AUDIO_FOLDER");
        // A missing type extra means ringtone; any value other than alarm or notification also
        // gets the ringtone label here and the ringtones folder below.
        int type = intent.getIntExtra("com.evviTro.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        // A missing item or a live stream is refused before anything is written, with an error
        // that names the kind of sound.
        if (item == null || item.type.isLiveStream()) {
            broadcastError(getString(R.string.unable_to_set_live_stream, typeName));
            return;
        }
        try {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            String fileName = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : fileName);
            // The MIME type is always audio/mpeg, whatever the source file is.
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // Only the flag matching the requested type is true, and IS_MUSIC is false, so the
            // copy is listed as a sound and not as music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            Uri soundUri;
            // From Android Q the row must be inserted first, because its content URI is the only
            // way to get a stream to write into; the folder is given as a relative path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store writes the shared folders itself.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (soundUri == null) {
                    throw new IOException("The media store did not take " + fileName);
                }
                // copy closes the stream it is given, whether or not the copy succeeds.
                copy(item, folder, resolver.openOutputStream(soundUri));
            } else {
                // Before Q the file is written first and only then inserted with its DATA path, so
                // the media store row points at a file that already exists.
                File target = new File(Environment.getExternalStoragePublicDirectory(directory), fileName);
                // The public folder may not exist yet; the result of mkdirs is not checked, so a
                // failure shows up as an IOException when the stream opens.
                target.getParentFile().mkdirs();
                copy(item, folder, new FileOutputStream(target));
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                // getContentUriForPath picks the media table that matches the volume holding the
                // file.
                soundUri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
                if (soundUri == null) {
                    throw new IOException("The media store did not take " + target);
                }
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);

            Intent setIntent = new Intent("com.evviTro.SetRingtoneService.RINGTONE_SET");
            setIntent.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).sendBroadcast(setIntent);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            broadcastError(e.getMessage());
        }
    }

    /**
     * Copies an asset of the playlist's folder, or a remote file, to the output.
     */
    private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
        // The outer finally closes the output even when opening the input throws, so the method
        // owns the stream from the moment it is called.
        try {
            // An asset is looked up under the folder when one is given: folder
            // "Audio556031/playlist_1" and uri "harbour_bell.mp3" give
            // "Audio556031/playlist_1/harbour_bell.mp3"; a null or empty folder uses the uri
            // alone. Any other item is opened as a URL.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openStream();
            try {
                byte[] buffer = new byte[8192];
                // Copies in 8192-byte chunks until read returns -1 at end of stream, writing only
                // the count actually read.
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
        } finally {
            out.close();
        }
    }

    /**
     * Sends ERROR as a local broadcast with the message in the ERROR_MESSAGE extra, so only
     * receivers in this app see it.
     */
    private void broadcastError(String message) {
        Intent errorIntent = new Intent("com.evviTro.SetRingtoneService.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.evviTro.SetRingtoneService.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
    }
}
