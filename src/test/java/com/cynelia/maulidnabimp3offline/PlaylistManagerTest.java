/*
 * Runs each playlist manager IntentService synchronously under Robolectric and checks three
 * things: its broadcasts, its stored status and the playlist it keeps in a static slot. A test
 * puts a template in the slot with setCurrentPlaylist, sends EXPAND, SAVE or LOAD through
 * handleIntent, and reads the result back with getCurrentPlaylist. broadcasts() reduces each
 * broadcast to its last action word plus the STATUS extra. Because the slots are static, setUp
 * empties all three before each test. Every request names the same FILE in the app's files
 * directory, so the steps of one test read what the earlier steps wrote.
 */
package com.cynelia.maulidnabimp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/**
 * The three managers share their rules; those are tested on Audio547162's, and the other two only through their own
 * names. EXPAND reads its four track arrays by resource id; the app's own arrays belong to the screens, so these tests
 * hand it one of the framework's string arrays, whose words are asset tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * All managers share these extra names; actions and broadcasts use each manager's own prefix,
     * such as PREFIX_162.
     */
    private static final String EXTRA = "com.cynelia.maulidnabimp3offline.PlaylistManager.extra.";
    private static final String PREFIX_162 = "com.cynelia.maulidnabimp3offline.Audio547162.PlaylistManager.";
    private static final String FILE = "playlist.json";
    /**
     * Passed as all four arrays, so each track's file, title, description and type come from the
     * same word, and an expanded playlist has one track per entry.
     */
    private static final int ARRAY = android.R.array.emailAddressTypes;

    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // One receiver covers the five broadcasts of all three managers, so a test that runs
        // several managers sees their broadcasts in the order they were sent.
        for (String screen : Arrays.asList("547162", "547181", "547190")) {
            for (String name : Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR")) {
                filter.addAction("com.cynelia.maulidnabimp3offline.Audio" + screen + ".PlaylistManager.broadcast." + name);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Each manager's current playlist is static and outlives a test, so all three are cleared
        // first.
        Audio547162_PlaylistManager.setCurrentPlaylist(null);
        Audio547181_PlaylistManager.setCurrentPlaylist(null);
        Audio547190_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** The playlist shell a screen hands over before it expands: its id, folder and metadata, no tracks. */
    private Playlist template(String screen) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // The path is the screen name, "/playlist_989407_856181_" and the digits after "Audio",
        // e.g. Audio547162 gives Audio547162/playlist_989407_856181_547162; substring(5) skips the
        // five letters of "Audio".
        builder.path = screen + "/playlist_989407_856181_" + screen.substring(5);
        builder.id = "com.cynelia.maulidnabimp3offline." + screen;
        builder.creator = "creator";
        builder.annotation = "annotation";
        builder.info = "info";
        builder.image = "image";
        return builder.build();
    }

    /**
     * Every request carries FILENAME FILE, so within a test EXPAND with saving, SAVE and LOAD all
     * touch one file.
     */
    private static Intent intent(Class<?> manager, String prefix, String action) {
        return new Intent(prefix + "action." + action, null, RuntimeEnvironment.getApplication(), manager)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    private static Intent expandIntent(Class<?> manager, String prefix) {
        // SAVE_AFTER_EXPANDING true makes EXPAND also save, which is why PLAYLIST_EXPANDED is
        // followed by PLAYLIST_SAVED.
        return intent(manager, prefix, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", ARRAY)
                .putExtra(EXTRA + "TITLES_RES_ID", ARRAY).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", ARRAY)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", ARRAY).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void run(Class<? extends IntentService> manager, Intent intent) {
        // handleIntent runs onHandleIntent on the test thread; idling the main looper afterwards
        // delivers the broadcasts the manager sent.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The broadcasts since the last call: each as its last word, with its STATUS extra if it has one. */
    private List<String> broadcasts() {
        List<String> result = new ArrayList<>();
        for (Intent intent : received) {
            String action = intent.getAction();
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // E.g. …PlaylistManager.broadcast.PLAYLIST_NOT_LOADED with STATUS STALE becomes
            // "PLAYLIST_NOT_LOADED STALE"; a broadcast without STATUS keeps its last word alone.
            result.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
        }
        received.clear();
        return result;
    }

    /** Expands the screen's template with saving, then loads the saved file back, through the manager's own names. */
    private Playlist expandSaveAndLoad(String screen, Class<? extends IntentService> manager,
            Consumer<Playlist> setCurrentPlaylist, Supplier<Playlist> getCurrentPlaylist) {
        // Each manager has its own static setter and getter, so they are passed in; the prefix
        // follows the same pattern as PREFIX_162.
        String prefix = "com.cynelia.maulidnabimp3offline." + screen + ".PlaylistManager.";
        Playlist template = template(screen);
        setCurrentPlaylist.accept(template);
        run(manager, expandIntent(manager, prefix));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        Playlist expanded = getCurrentPlaylist.get();
        // EXPAND produced one track per entry of ARRAY.
        assertEquals(app.getResources().getStringArray(ARRAY).length, expanded.size());

        // Emptying the slot means the playlist checked after LOAD can only have come from the
        // file.
        setCurrentPlaylist.accept(null);
        run(manager, intent(manager, prefix, "LOAD"));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts());
        Playlist loaded = getCurrentPlaylist.get();
        // The loaded playlist has the expanded tracks plus the template's title and its creator,
        // annotation, info and image, so all of these survive expanding and saving.
        assertTrue(loaded.matches(expanded));
        assertEquals(template.title, loaded.title);
        assertEquals(Arrays.asList("creator", "annotation", "info", "image"),
                Arrays.asList(loaded.creator, loaded.annotation, loaded.info, loaded.image));
        return loaded;
    }

    /**
     * A fresh load leaves the status at FRESH. SAVE changes it to SAVED, and the current index and
     * repeat mode set on the loaded object come back on the next LOAD.
     */
    @Test
    public void expandSaveAndLoadRoundTripWithBroadcastsAndStatus() {
        Playlist loaded = expandSaveAndLoad("Audio547162", Audio547162_PlaylistManager.class,
                Audio547162_PlaylistManager::setCurrentPlaylist, Audio547162_PlaylistManager::getCurrentPlaylist);
        assertEquals(PlaylistStatus.FRESH, Audio547162_PlaylistManager.getStatus(app));

        // These changes are made on the object in the manager's slot, which is what the following
        // SAVE writes.
        loaded.setCurrentIndex(2);
        loaded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        run(Audio547162_PlaylistManager.class, intent(Audio547162_PlaylistManager.class, PREFIX_162, "SAVE"));
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), broadcasts());
        assertEquals(PlaylistStatus.SAVED, Audio547162_PlaylistManager.getStatus(app));
        run(Audio547162_PlaylistManager.class, intent(Audio547162_PlaylistManager.class, PREFIX_162, "LOAD"));
        Playlist reloaded = Audio547162_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, reloaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, reloaded.repeatMode);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts());

        // Without a playlist to expand or save, the manager reports an error.
        Audio547162_PlaylistManager.setCurrentPlaylist(null);
        // With the slot empty, EXPAND reports ERROR_EXPANDING and SAVE reports ERROR_SAVING, both
        // as ERROR broadcasts.
        run(Audio547162_PlaylistManager.class, expandIntent(Audio547162_PlaylistManager.class, PREFIX_162));
        run(Audio547162_PlaylistManager.class, intent(Audio547162_PlaylistManager.class, PREFIX_162, "SAVE"));
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING"), broadcasts());
    }

    /**
     * A load request is refused when the file is missing or too old, and createLoadIntent loads
     * the same stale file anyway.
     */
    @Test
    public void aMissingOrStaleFileIsNotLoadedUnlessAnyAgeIsAccepted() throws Exception {
        // No file has been written yet in this test, so LOAD reports NOT_FOUND and stores that
        // status.
        run(Audio547162_PlaylistManager.class, intent(Audio547162_PlaylistManager.class, PREFIX_162, "LOAD"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), broadcasts());
        assertEquals(PlaylistStatus.NOT_FOUND, Audio547162_PlaylistManager.getStatus(app));

        // Writes a valid file, then moves its timestamp field 90,000,000 ms (25 hours) into the
        // past, beyond a day's 86,400,000 ms.
        new Playlist.PlaylistLoader(template("Audio547162")).save(app, FILE);
        File file = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", System.currentTimeMillis() - 90000000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        run(Audio547162_PlaylistManager.class, intent(Audio547162_PlaylistManager.class, PREFIX_162, "LOAD"));
        assertEquals("older than the one-day default", Arrays.asList("PLAYLIST_NOT_LOADED STALE"), broadcasts());
        // A stale file leaves the slot empty.
        assertNull(Audio547162_PlaylistManager.getCurrentPlaylist());

        // The intent from createLoadIntent loads the same stale file, and the status becomes
        // FRESH.
        run(Audio547162_PlaylistManager.class, Audio547162_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts());
        assertEquals(PlaylistStatus.FRESH, Audio547162_PlaylistManager.getStatus(app));
    }

    /**
     * A file that is not JSON makes each manager report ERROR_LOADING and store that status.
     */
    @Test
    public void aFileThatHoldsNoPlaylistIsALoadErrorInEachManager() throws Exception {
        Files.write(new File(app.getFilesDir(), FILE).toPath(), "no playlist".getBytes(StandardCharsets.UTF_8));
        for (Class<? extends IntentService> manager : Arrays.asList(Audio547162_PlaylistManager.class,
                Audio547181_PlaylistManager.class, Audio547190_PlaylistManager.class)) {
            // substring(0, 11) keeps the part before the underscore, e.g.
            // Audio547181_PlaylistManager gives Audio547181, which rebuilds that manager's prefix.
            run(manager, intent(manager, "com.cynelia.maulidnabimp3offline." + manager.getSimpleName().substring(0, 11)
                    + ".PlaylistManager.", "LOAD"));
        }
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_NOT_LOADED ERROR_LOADING",
                "PLAYLIST_NOT_LOADED ERROR_LOADING"), broadcasts());
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio547162_PlaylistManager.getStatus(app));
        // The other two managers are read through readStatus rather than getStatus.
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio547181_PlaylistManager.readStatus(app));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio547190_PlaylistManager.readStatus(app));
    }

    /**
     * A cancelled manager refuses later work: LOAD reports CANCELLED_LOADING, EXPAND reports
     * CANCELLED_EXPANDING, and the template in the slot gets no tracks.
     */
    @Test
    public void afterCancelTheManagerLoadsAndExpandsNothing() {
        Intent cancel = new Intent(PREFIX_162 + "action.CANCEL", null, app, Audio547162_PlaylistManager.class);
        IntentServiceController<Audio547162_PlaylistManager> controller =
                Robolectric.buildIntentService(Audio547162_PlaylistManager.class, cancel).create();
        Audio547162_PlaylistManager manager = controller.get();
        // CANCEL goes through onStartCommand on the same instance whose onHandleIntent is then
        // called directly with LOAD and EXPAND.
        manager.onStartCommand(cancel, 0, 1);
        Audio547162_PlaylistManager.setCurrentPlaylist(template("Audio547162"));

        manager.onHandleIntent(intent(Audio547162_PlaylistManager.class, PREFIX_162, "LOAD"));
        manager.onHandleIntent(expandIntent(Audio547162_PlaylistManager.class, PREFIX_162));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), broadcasts());
        // The stored status is that of the last refused request, the EXPAND.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio547162_PlaylistManager.getStatus(app));
        assertEquals(0, Audio547162_PlaylistManager.getCurrentPlaylist().size());
        controller.destroy();
    }

    /**
     * Runs the same round trip on Audio547181 and Audio547190 under their own prefixes and checks
     * their status through readStatus.
     */
    @Test
    public void theOtherManagersExpandSaveAndLoadThroughTheirOwnNames() {
        expandSaveAndLoad("Audio547181", Audio547181_PlaylistManager.class,
                Audio547181_PlaylistManager::setCurrentPlaylist, Audio547181_PlaylistManager::getCurrentPlaylist);
        assertEquals(PlaylistStatus.FRESH, Audio547181_PlaylistManager.readStatus(app));
        expandSaveAndLoad("Audio547190", Audio547190_PlaylistManager.class,
                Audio547190_PlaylistManager::setCurrentPlaylist, Audio547190_PlaylistManager::getCurrentPlaylist);
        assertEquals(PlaylistStatus.FRESH, Audio547190_PlaylistManager.readStatus(app));
    }
}
