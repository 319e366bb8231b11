/*
 * Drives AudioCacheService with the same intents a caller would send, then runs the IntentServices
 * it starts (FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater) by hand
 * under Robolectric, against a TestHttpServer on the local machine. Started services never run by
 * themselves: nextStarted takes the next one that Robolectric recorded and handle runs it, so each
 * test decides when a step happens. A receiver records every local broadcast in received, and the
 * tests check the order of the action suffixes, the service's CacheItem state and the files left
 * on disk.
 */
package com.cynelia.maulidnabimp3offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

/** The download cache's jobs, started by intents as a caller would, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The prefix shared by the action and extra names these tests send and expect.
     */
    private static final String P = "com.cynelia.maulidnabimp3offline.";
    private static final String FROM_URI = P + "extra.FROM_URI";
    private static final String FILENAME = P + "extra.FILENAME";
    /**
     * These bytes are served and then compared as they are; nothing in the tests plays them.
     */
    private static final byte[] AUDIO = "ID3 not really audio".getBytes(StandardCharsets.UTF_8);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled only when the main looper runs, because local broadcasts are delivered there, which
     * is why handle and await idle it.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private TestHttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        server = new TestHttpServer();
        IntentFilter filter = new IntentFilter();
        // Each name becomes the full action P + "AudioCache.broadcast." + name.
        for (String action : new String[] {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "LOADED",
                "SAVED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(FileDownloader.BROADCAST_CANCELLED);
        filter.addAction(AudioCacheLoader.BROADCAST_LOADED);
        filter.addAction(AudioCacheLoader.BROADCAST_CANCELLED);
        // Without it, broadcasts that carry CATEGORY_DEFAULT would not match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        startService();
    }

    private void startService() {
        // Only created, never started; start() calls onStartCommand directly, so each command runs
        // on the test thread.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives a test, so nothing may stay registered with it.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.close();
        // The cache maps are held through static methods, so they outlive the service and would
        // leak into the next test unless cleared.
        for (String name : new String[] {"a.dat", "b.dat", "gone.dat"}) {
            AudioCacheService.putCacheMap(name, null);
        }
    }

    private void start(String action, String extra, String value) {
        // Flags 0 and start id 1; a single Intent carries one extra, e.g. FROM_URI for DOWNLOAD or
        // FILENAME for LOAD_CACHE.
        service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(extra, value), 0, 1);
    }

    private Intent nextStarted(Class<?> serviceClass) {
        // Takes the earliest start not yet taken, so checking the class also checks the order in
        // which services were started.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the request on the IntentService's worker method, then delivers its local broadcasts. */
    private void handle(Class<? extends IntentService> serviceClass, Intent intent) {
        // Creates the service, runs the intent on the calling thread and destroys it, like one
        // complete IntentService run.
        Robolectric.buildIntentService(serviceClass, intent).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 5 ms for up to 20 s, idling the main looper on each round so that broadcasts
     * sent from worker threads reach received.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            // Keeps the text after the last dot, e.g. P + "AudioCache.broadcast.DOWNLOADED"
            // becomes "DOWNLOADED".
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    /**
     * Looks only at AudioCache.broadcast actions and returns the latest match, or null if there is
     * none.
     */
    private Intent last(String action) {
        for (int index = received.size() - 1; index >= 0; index--) {
            if (received.get(index).getAction().equals(P + "AudioCache.broadcast." + action)) {
                return received.get(index);
            }
        }
        return null;
    }

    /** DOWNLOAD of a URL that the server answers with contentType, and the downloader's run of the request. */
    private String download(String path, String contentType, int status) {
        // The local server answers path with this status, content type and AUDIO as the body.
        server.reply(path, status, contentType, AUDIO);
        String url = server.url(path);
        start("DOWNLOAD", FROM_URI, url);
        // The DOWNLOAD command only starts FileDownloader; the download itself happens in handle.
        handle(FileDownloader.class, nextStarted(FileDownloader.class));
        return url;
    }

    @Test
    public void downloadFetchesTheFileMarksItDownloadedAndSavesTheCache() throws Exception {
        service.setCurrentCache("a.dat");
        // Choosing a cache file starts a loader; taking it here makes the next started service the
        // downloader.
        nextStarted(AudioCacheLoader.class);
        String url = download("/track.mp3", "audio/mpeg", 200);

        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), actions());
        CacheItem item = service.getCacheItem(url);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.status);
        // The DOWNLOADED broadcast carries the cached file's path as TO_PATH.
        assertEquals(item.filePath, last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(item.filePath).toPath()));

        // The finished download saves the current cache file.
        handle(AudioCacheSaver.class, nextStarted(AudioCacheSaver.class));
        assertEquals("a.dat", last("SAVED").getStringExtra(FILENAME));
        // Read from disk with a new map, so the check does not depend on the service's memory.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.load(app, "a.dat", new CancelFlag());
        assertTrue(saved.contains(url));
    }

    @Test
    public void secondDownloadOfTheSameKeyIsAlreadyInCache() {
        // Without setCurrentCache; the first download of a key still succeeds.
        String url = download("/track.mp3", "audio/mpeg", 200);
        received.clear();

        start("DOWNLOAD", FROM_URI, url);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ALREADY_IN_CACHE"), actions());
        assertEquals(service.getCachePath(url), last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        // The repeat request starts no downloader.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue("no download is left running", shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndIgnoresAnUnknownKey() throws Exception {
        String url = download("/track.mp3", "audio/mpeg", 200);
        File file = new File(service.getCachePath(url));
        received.clear();

        // The unknown key goes first; only one DELETED broadcast may follow, for the known key.
        start("DELETE", FROM_URI, server.url("/unknown.mp3"));
        start("DELETE", FROM_URI, url);
        // Waits by polling because the deletion's broadcast does not arrive within a single idle
        // of the main looper.
        await(() -> last("DELETED") != null);
        assertEquals(List.of("DELETED"), actions());
        assertEquals(url, last("DELETED").getStringExtra(FROM_URI));
        assertFalse(file.exists());
        assertFalse(service.getCacheItem(url).downloaded);
        // After deletion the key stays known, and its state goes back to READY.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).status);
    }

    @Test
    public void saveCacheAndLoadCacheRoundTripTheMap() {
        String url = download("/track.mp3", "audio/mpeg", 200);
        String path = service.getCachePath(url);
        start("SAVE_CACHE", FILENAME, "b.dat");
        handle(AudioCacheSaver.class, nextStarted(AudioCacheSaver.class));
        assertEquals("b.dat", last("SAVED").getStringExtra(FILENAME));

        // A new process: no map in memory, a new service.
        controller.destroy();
        // Dropping the map makes the load below read the file instead of finding the map in
        // memory.
        AudioCacheService.putCacheMap("b.dat", null);
        startService();
        start("LOAD_CACHE", FILENAME, "b.dat");
        handle(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class));
        // Reads the newest broadcast directly, because last() only sees AudioCache.broadcast
        // actions.
        assertEquals("b.dat", received.get(received.size() - 1).getStringExtra(FILENAME));

        service.setCurrentCache("b.dat");
        CacheItem item = service.getCacheItem(url);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.status);
        assertEquals(path, item.filePath);
        // Making the already-loaded b.dat current starts no second loader, unlike the first
        // setCurrentCache at the top of the first test.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void loadOfAMissingCacheFileReportsAnError() {
        start("LOAD_CACHE", FILENAME, "gone.dat");
        handle(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class));
        assertEquals(List.of("ERROR"), actions());
        // A failed load leaves no map in memory.
        assertNull(AudioCacheService.getCacheMap("gone.dat"));
    }

    @Test
    public void htmlReplyOrFailedFetchEndsInError() {
        // The reply has status 200 but is an HTML page, with a charset parameter on its content
        // type.
        String html = download("/page.mp3", "text/html; charset=utf-8", 200);
        assertEquals(List.of("DOWNLOADING", "ERROR"), actions());
        assertTrue(last("ERROR").getStringExtra(P + "extra.FILE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(html).status);
        // No partly written file is left at the cache path.
        assertFalse(new File(service.getCachePath(html)).exists());

        received.clear();
        // A 404 reply fails too, and the status code appears in the error text.
        String missing = download("/missing.mp3", "audio/mpeg", 404);
        assertEquals(List.of("DOWNLOADING", "ERROR"), actions());
        assertTrue(last("ERROR").getStringExtra(P + "extra.FILE").contains("404"));
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(missing).status);
        assertFalse(service.getCacheItem(missing).downloaded);
    }

    @Test
    public void cancelEndsALoadThatIsStillReadingTheCacheFile() throws Exception {
        // A pipe: the loader's read waits for this test to write, and its open for the test's.
        File file = app.getFileStreamPath("a.dat");
        file.getParentFile().mkdirs();
        // mkfifo needs a host with that command; exit status 0 means the pipe was made.
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        Intent load = new Intent(app, AudioCacheLoader.class).putExtra(FILENAME, "a.dat");
        IntentServiceController<AudioCacheLoader> loaderController =
                Robolectric.buildIntentService(AudioCacheLoader.class, load).create();
        AudioCacheLoader loader = loaderController.get();
        // The loader's worker method runs on its own thread so that this thread can cancel it
        // while it waits on the pipe.
        Thread worker = new Thread(() -> loader.onHandleIntent(load));
        worker.start();
        // Opening the pipe for writing waits for the loader to open it for reading, and then lets
        // that open complete.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // The cancel and the destroy come before any data, so the loader is still waiting when
            // they happen.
            loader.onStartCommand(new Intent(AudioCacheLoader.ACTION_CANCEL), 0, 2);
            loaderController.destroy();
            // Gives the waiting read data, so it returns after the cancel is in place.
            out.writeInt(1);
        }
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled load sends CANCELLED and nothing else.
        assertEquals(List.of("CANCELLED"), actions());
        assertNull(AudioCacheService.getCacheMap("a.dat"));
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoPartFile() throws Exception {
        // 3 MiB of zero bytes, large enough for the download to still be running when the cancel
        // arrives.
        server.reply("/long.mp3", 200, "audio/mpeg", new byte[3 << 20]);
        String url = server.url("/long.mp3");
        start("DOWNLOAD", FROM_URI, url);
        Intent request = nextStarted(FileDownloader.class);
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, request);
        FileDownloader fileDownloader = downloader.create().get();
        // The server answers one request at a time; a request left unfinished holds the download back until the
        // cancel is in.
        try (Socket blocker = new Socket("127.0.0.1", new URL(url).getPort())) {
            OutputStream out = blocker.getOutputStream();
            // A request line with no blank line after it, so the server keeps waiting on this
            // connection.
            out.write("GET /long.mp3 HTTP/1.1\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            // A created IntentService queues the request for its own worker thread, so the
            // download runs while this thread goes on.
            fileDownloader.onStartCommand(request, 0, 1);
            // A set progressListener shows that the download is under way.
            await(() -> fileDownloader.progressListener != null);

            service.cancelDownload(url);
            // cancelDownload starts FileDownloader again with a cancel request, which is delivered
            // here with start id 2.
            fileDownloader.onStartCommand(nextStarted(FileDownloader.class), 0, 2);
            // stopSelf: the system destroys the service, and the cancel request still queued is dropped.
            downloader.destroy();
        }
        // Matched by the full action, because FileDownloader's cancel broadcast does not use the
        // AudioCache.broadcast names.
        await(() -> received.stream().anyMatch(i -> i.getAction().equals(FileDownloader.BROADCAST_CANCELLED)));

        assertFalse(actions().contains("DOWNLOADED"));
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(url).status);
        assertFalse(service.getCacheItem(url).downloaded);
        // The partly written file is gone.
        assertFalse(new File(service.getCachePath(url)).exists());
    }

    @Test
    public void downloadThatEndsAfterTheCacheFileChangedIsRecordedInItsOwnFile() throws Exception {
        service.setCurrentCache("a.dat");
        nextStarted(AudioCacheLoader.class);
        server.reply("/track.mp3", 200, "audio/mpeg", AUDIO);
        String url = server.url("/track.mp3");
        start("DOWNLOAD", FROM_URI, url);
        Intent request = nextStarted(FileDownloader.class);
        // The cache file changes while the download is still queued.
        service.setCurrentCache("b.dat");
        // The switch starts a saver and then a loader; both are taken here in that order, so the
        // next started service comes from the download.
        nextStarted(AudioCacheSaver.class);
        nextStarted(AudioCacheLoader.class);

        handle(FileDownloader.class, request);
        // A download that ends after the switch starts AudioCacheUpdater, which records it.
        handle(AudioCacheUpdater.class, nextStarted(AudioCacheUpdater.class));
        assertEquals(url, last("DOWNLOADED").getStringExtra(FROM_URI));
        // The current cache, b.dat, does not hold the key.
        assertFalse(service.containsItem(url));
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.load(app, "a.dat", new CancelFlag());
        assertTrue(saved.contains(url));
        // a.dat, the cache that was current when the download started, holds the key as
        // DOWNLOADED, with the served bytes at its path.
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getState(url));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(saved.getPath(url)).toPath()));
    }
}
