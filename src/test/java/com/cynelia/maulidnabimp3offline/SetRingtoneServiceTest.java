/*
 * Runs SetRingtoneService through Robolectric and checks what it leaves behind: a row in
 * MediaProviderStandIn, that row's file bytes, the default sound for the requested RingtoneManager
 * type, and the local broadcast it sends. setUp registers the provider under the authority "media"
 * and a receiver that appends every RINGTONE_SET or ERROR broadcast to a shared list. setSound
 * builds the intent, runs the service on the test thread and returns the newest broadcast. The
 * tests then read the default sound URI back and use it as the key into the provider's rows.
 */
package com.cynelia.maulidnabimp3offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** Stands in for the phone's media provider: rows in memory, each row's file in the cache folder. */
    public static class MediaProviderStandIn extends ContentProvider {
        /**
         * Keyed by the full row URI that insert returns, which is also the URI the tests read back
         * from RingtoneManager as the default sound.
         */
        final Map<Uri, ContentValues> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The id is one more than the current row count, so the first insert gets id 1 and the
            // second gets id 2.
            Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
            // Stores a copy, so later changes to the caller's ContentValues don't reach the row;
            // update merges into this copy.
            rows.put(row, new ContentValues(values));
            return row;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Merges the new columns into the existing row, such as a later IS_PENDING value; the
            // row must already exist, since get returns null for an unknown URI.
            rows.get(uri).putAll(values);
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Returns 1 only when the URI named a stored row, and 0 otherwise.
            return rows.remove(uri) == null ? 0 : 1;
        }

        @Override
        public String getType(Uri uri) {
            // The type comes from the row's own MIME_TYPE column; an unknown URI gives null.
            return rows.containsKey(uri) ? rows.get(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // A row's data is a cache-folder file named "media" plus the URI's last segment, its
            // id, so row 1 maps to media1; what the service writes through the resolver lands
            // here.
            File file = new File(getContext().getCacheDir(), "media" + uri.getLastPathSegment());
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        /**
         * Reads back the same file that openFile uses for this URI, so a test can compare it with
         * the asset's bytes.
         */
        byte[] bytes(Uri uri) throws IOException {
            return Files.readAllBytes(new File(getContext().getCacheDir(), "media" + uri.getLastPathSegment()).toPath());
        }
    }

    /**
     * Asset folder passed to the service; the test asset track1.wav must exist under it.
     */
    private static final String FOLDER = "Audio547162/playlist_989407_856181_547162";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast caught by the receiver from setUp, oldest first.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private MediaProviderStandIn media;

    @Before
    public void setUp() {
        // MediaStore URIs use the authority "media", so the service's inserts and file writes
        // reach this provider's rows.
        media = Robolectric.setupContentProvider(MediaProviderStandIn.class, "media");
        // Gives the wav extension a MIME type in Robolectric's MimeTypeMap, where the service can
        // look it up.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // An intent's categories must all appear in the filter, so without CATEGORY_DEFAULT a
        // broadcast that carries it would not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Puts the item, FOLDER and type under the service's extra keys and runs the service's intent
     * handling directly through handleIntent. It returns the last recorded broadcast, so get(-1)
     * throws if nothing was recorded.
     */
    private Intent setSound(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.cynelia.maulidnabimp3offline.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.cynelia.maulidnabimp3offline.SetRingtoneService.AUDIO_FOLDER", FOLDER);
        intent.putExtra("com.cynelia.maulidnabimp3offline.SetRingtoneService.RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        return broadcasts.get(broadcasts.size() - 1);
    }

    private byte[] assetBytes() throws IOException {
        // available() is taken as the whole asset length, and the assert checks that one read
        // filled the array.
        try (InputStream in = context.getAssets().open(FOLDER + "/track1.wav")) {
            byte[] bytes = new byte[in.available()];
            assertEquals(bytes.length, in.read(bytes));
            return bytes;
        }
    }

    @Test
    public void anAssetTrackBecomesTheDefaultSoundOfEachType() throws IOException {
        // The three arrays are parallel: index i pairs a type with the folder and IS_* column
        // expected for it, for example TYPE_ALARM with DIRECTORY_ALARMS and IS_ALARM.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] kinds = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        AudioItem item = new AudioItem("track1.wav", "Track one", "", AudioItem.TrackType.ASSET);
        for (int i = 0; i < types.length; i++) {
            // No default may exist before the call, so the URI read afterwards must come from this
            // service run.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, types[i]));
            assertEquals(SetRingtoneService.RINGTONE_SET, setSound(item, types[i]).getAction());

            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            ContentValues row = media.rows.get(sound);
            assertEquals(folders[i], row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertTrue(row.getAsBoolean(kinds[i]));
            // IS_PENDING must end at 0 once the file has been written.
            assertEquals(0, (int) row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
            assertEquals("Track one", row.getAsString(MediaStore.MediaColumns.TITLE));
            assertArrayEquals(assetBytes(), media.bytes(sound));
        }
    }

    @Test
    public void aRemoteTrackIsFetchedAndAnUnreadableAssetGivesAnError() throws IOException {
        // The server closes as soon as the remote track is set, so the checks after this block use
        // only what was stored.
        try (TestHttpServer server = new TestHttpServer()) {
            server.reply("/sounds/alarm.wav", 200, "audio/x-wav", assetBytes());
            AudioItem remote = new AudioItem(server.url("/sounds/alarm.wav"), "Alarm", "", AudioItem.TrackType.REMOTE);
            assertEquals(SetRingtoneService.RINGTONE_SET, setSound(remote, RingtoneManager.TYPE_ALARM).getAction());
        }
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
        // The display name is alarm.wav from the URL's last segment, not the item's title "Alarm".
        assertEquals("alarm.wav", media.rows.get(alarm).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertArrayEquals(assetBytes(), media.bytes(alarm));

        // There is no missing.wav under FOLDER, so opening this asset fails.
        AudioItem missing = new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET);
        Intent error = setSound(missing, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(SetRingtoneService.ERROR, error.getAction());
        // The error text must contain the item's title.
        assertTrue(error.getStringExtra("com.cynelia.maulidnabimp3offline.extra.ERROR_MESSAGE").contains("Missing"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
        // Only the alarm row remains, so the failed attempt left neither a row nor a notification
        // default.
        assertEquals(1, media.rows.size());
    }
}
