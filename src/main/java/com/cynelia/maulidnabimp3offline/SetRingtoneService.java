/*
 * Handles one request per intent on the IntentService's worker thread. onHandleIntent opens the
 * track, either from the assets or from a temporary cache file that FileFetcher fills. addSound
 * copies it into shared storage and registers it with the MediaStore: on Q and later through a
 * pending entry, before that as a plain file plus a new row. The content URI it returns becomes
 * the default sound of the requested type. The temporary file is deleted on every path, and a
 * request that completes or fails with an IOException ends in one local broadcast.
 */
package com.cynelia.maulidnabimp3offline;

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
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound. The track (a file in the
 * playlist's asset folder, or a remote file) is copied to the shared folder for that kind of sound,
 * added to the MediaStore as that kind, and made the default of its RingtoneManager type. The
 * result is broadcast locally as RINGTONE_SET, or as ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    public static final String AUDIO_ITEM = "com.cynelia.maulidnabimp3offline.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.cynelia.maulidnabimp3offline.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.cynelia.maulidnabimp3offline.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.cynelia.maulidnabimp3offline.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.cynelia.maulidnabimp3offline.SetRingtoneService.ERROR";
    public static final String EXTRA_ERROR_MESSAGE = "com.cynelia.maulidnabimp3offline.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // Without this extra the request sets the ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent broadcastIntent = new Intent();
        // IntentFilter matching requires each of an intent's categories to be in the filter, so
        // receivers must list CATEGORY_DEFAULT.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Stays null for asset tracks, so the finally block deletes only a file this request
        // created.
        File downloaded = null;
        try {
            InputStream in;
            // Asset tracks are read from folder/uri, e.g. folder "songs" and uri "a.mp3" give
            // "songs/a.mp3".
            if (item.isAsset()) {
                in = getAssets().open(folder + "/" + item.uri);
            } else {
                // A uniquely named file in the app's cache folder, which the fetch fills before it
                // is opened.
                downloaded = File.createTempFile("ringtone", null, getCacheDir());
                FileFetcher.fetch(item.uri, downloaded, "audio/*", Collections.singletonList("text/html"), null);
                in = new FileInputStream(downloaded);
            }
            Uri soundUri;
            try {
                // The input stream is closed in the finally block even when addSound throws.
                soundUri = addSound(in, item, type);
            } finally {
                in.close();
            }
            // The default is set to the MediaStore entry's URI, not to a file path.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            broadcastIntent.setAction(RINGTONE_SET);
        } catch (IOException e) {
            broadcastIntent.setAction(ERROR);
            // The message is built from the track's title and the exception's message.
            broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_copy_sound, item.title, e.getMessage()));
        } finally {
            if (downloaded != null) {
                downloaded.delete();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /** Copies the sound into shared storage and returns its MediaStore entry. */
    private Uri addSound(InputStream in, AudioItem item, int type) throws IOException {
        // Any type other than notification or alarm, e.g. TYPE_ALL, is stored as a ringtone.
        String directory = Environment.DIRECTORY_RINGTONES;
        String kindColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            kindColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            kindColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
        }
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        if (fileName == null) {
            fileName = item.title;
        }
        // E.g. "track.mp3" gives extension "mp3" and type "audio/mpeg"; a name without a known
        // extension gives null, and the type is then left out.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(fileName));

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // Sets the flag column for the chosen kind, such as IS_ALARM for TYPE_ALARM.
        values.put(kindColumn, true);
        ContentResolver resolver = getContentResolver();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Shared storage is written through the MediaStore; the entry stays hidden until the copy is complete.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri soundUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // insert returns null when the provider does not create the entry.
            if (soundUri == null) {
                throw new IOException("MediaStore refused " + fileName);
            }
            try {
                OutputStream out = resolver.openOutputStream(soundUri);
                if (out == null) {
                    throw new IOException("Cannot write " + soundUri);
                }
                try {
                    copy(in, out);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                // Removes the half-written pending entry so that no hidden, incomplete file stays
                // behind.
                resolver.delete(soundUri, null, null);
                throw e;
            }
            // Cleared so that the update changes only IS_PENDING, which makes the finished entry
            // visible.
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(soundUri, values, null, null);
            return soundUri;
        }

        File folder = Environment.getExternalStoragePublicDirectory(directory);
        // The result is ignored; if the folder is still missing, the FileOutputStream below throws
        // FileNotFoundException, an IOException, and the request ends with ERROR.
        folder.mkdirs();
        // A file of the same name already in the folder is overwritten.
        File file = new File(folder, fileName);
        OutputStream out = new FileOutputStream(file);
        try {
            copy(in, out);
        } finally {
            out.close();
        }
        String path = file.getAbsolutePath();
        values.put(MediaStore.MediaColumns.DATA, path);
        // Chooses the MediaStore collection that matches the path's storage volume.
        Uri collection = MediaStore.Audio.Media.getContentUriForPath(path);
        // A file copied before under this name replaces its old entry.
        resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        Uri soundUri = resolver.insert(collection, values);
        if (soundUri == null) {
            throw new IOException("MediaStore refused " + path);
        }
        return soundUri;
    }

    /**
     * Leaves both streams open; the callers close them.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16384];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }
}
