/*
 * Runs RadioStatusTask, AssetTagsTask and RemoteTagsTask against a local TestHttpServer, temporary
 * files and Robolectric's metadata-retriever shadow, and checks which listener callback each task
 * makes and with which arguments. One Recorder serves as both listener types and keeps every call
 * as its name plus arguments, so each test compares the whole call history with a single expected
 * list. finish must run before any assertion. Tests that run two tasks clear the history between
 * them.
 */
package com.cynelia.maulidnabimp3offline;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final Recorder recorder = new Recorder();

    /** Keeps every listener call as its name and arguments. */
    private static final class Recorder implements RadioStatusListener, TrackTagsListener {
        /**
         * One entry per callback, in call order; each entry starts with the callback's name.
         */
        final List<List<Object>> calls = new ArrayList<>();

        @Override
        public void onParsed(AudioItem item, String rawData, int defaultShoutcastId, ShoutcastMetadata m) {
            // Flattens the ShoutcastMetadata fields into the entry, so each parsed number is
            // compared separately.
            calls.add(Arrays.asList("onParsed", item, rawData, defaultShoutcastId, m.currentListeners, m.status,
                    m.peakListeners, m.maxListeners, m.uniqueListeners, m.bitrate, m.getSongTitle()));
        }

        @Override
        public void onIcecast(AudioItem item, String html, String artist, String title, String description) {
            calls.add(Arrays.asList("onIcecast", item, html, artist, title, description));
        }

        @Override
        public void onNotDetected(AudioItem item, String html, String errorMessage) {
            // errorMessage isn't recorded, so its wording can't affect any test.
            calls.add(Arrays.asList("onNotDetected", item, html));
        }

        @Override
        public void onError(AudioItem item, String message) {
            // This String-message onError records only the item, while the int-code overload also
            // records the code. The two entries are told apart as ["onError", item] and
            // ["onError", item, code].
            calls.add(Arrays.asList("onError", item));
        }

        @Override
        public void onMetadata(AudioItem item, String version, String artist, String album, String title,
                String year, String description, long streamSize) {
            calls.add(Arrays.asList("onMetadata", item, version, artist, album, title, year, description, streamSize));
        }

        @Override
        public void onError(AudioItem item, int errorCode) {
            calls.add(Arrays.asList("onError", item, errorCode));
        }
    }

    /** Waits for the background work, then runs the main looper, where the listener is called. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get rethrows any failure from the background work, and it throws TimeoutException after
        // 10 seconds.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
    }

    private static List<List<Object>> calls(Object... call) {
        // Wraps one call into a one-entry history, which is what recorder.calls holds after a
        // single callback.
        return Arrays.asList(Arrays.asList(call));
    }

    /** Runs a RadioStatusTask on a live item for streamUrl and returns the item. */
    private AudioItem radioStatus(String streamUrl) throws Exception {
        AudioItem item = new AudioItem(streamUrl, "Radio", "", AudioItem.TrackType.LIVE);
        RadioStatusTask task = new RadioStatusTask(item, recorder);
        task.execute(streamUrl);
        finish(task);
        return item;
    }

    @Test
    public void radioStatusParsesShoutcastStatusLine() throws Exception {
        try (TestHttpServer server = new TestHttpServer()) {
            // The stream URL points at /stream, but only /7.html has a reply, so the task must
            // read the status from /7.html on the same host.
            server.reply("/7.html", "text/html", "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                    + "<body>12,1,40,500,9,128,Singer - Song, Live</body></html>");
            String url = server.url("/stream");
            AudioItem item = radioStatus(url);
            // The comma fields map in order to currentListeners 12, status 1, peakListeners 40,
            // maxListeners 500, uniqueListeners 9 and bitrate 128. The song title keeps its own
            // comma, "Singer - Song, Live", and the 1 after the raw text is defaultShoutcastId.
            assertEquals(calls("onParsed", item, "12,1,40,500,9,128,Singer - Song, Live", 1,
                    12, 1, 40, 500, 9, 128, "Singer - Song, Live"), recorder.calls);
        }
    }

    @Test
    public void radioStatusReadsIcecastSourceOfTheStreamsMount() throws Exception {
        try (TestHttpServer server = new TestHttpServer()) {
            // Two sources are listed. Only the one whose listenurl ends in the stream's mount,
            // /live, may be reported, so "Elsewhere" must be skipped even though it comes first.
            server.reply("/status-json.xsl", "application/json", "{\"icestats\":{\"server_id\":\"Icecast 2.4.4\","
                    + "\"source\":[{\"listenurl\":\"http://radio.example:8000/other\",\"title\":\"Elsewhere\"},"
                    + "{\"listenurl\":\"http://radio.example:8000/live\",\"artist\":\"Singer\",\"title\":\"Song\","
                    + "\"server_description\":\"Songs all day\"}]}}");
            String url = server.url("/live");
            AudioItem item = radioStatus(url);
            assertEquals(calls("onIcecast", item, url, "Singer", "Song", "Songs all day"),
                    recorder.calls);
        }
    }

    @Test
    public void radioStatusReportsOtherServersAndRefusedConnections() throws Exception {
        String url;
        try (TestHttpServer server = new TestHttpServer()) {
            // The body contains comma-separated numbers but begins with words, and the task must
            // not take it for a status line.
            server.reply("/7.html", "text/html", "<html><body>Welcome, 1,2,3,4,5,6 friends</body></html>");
            url = server.url("/stream");
            AudioItem item = radioStatus(url);
            assertEquals(calls("onNotDetected", item, url), recorder.calls);
        }
        // The server is closed by now, so the same URL refuses the connection and the task must
        // report onError.
        recorder.calls.clear();
        AudioItem item = radioStatus(url);
        assertEquals(calls("onError", item), recorder.calls);
    }

    private AssetFileDescriptor assetFile(int length) throws Exception {
        File file = folder.newFile();
        // A zero-filled file of the given length, with a descriptor that covers it from offset 0
        // to that length.
        Files.write(file.toPath(), new byte[length]);
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, length);
    }

    /**
     * The shadow returns these tags only to a retriever whose data source equals this one; any
     * other source finds none.
     */
    private static void addTags(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    @Test
    public void assetTagsTaskReadsTagsFromTheDescriptor() throws Exception {
        AssetFileDescriptor file = assetFile(1234);
        // This source must equal the one the task sets from the descriptor, with the same fd,
        // offset 0 and length 1234, or the shadow finds no tags.
        addTags(DataSource.toDataSource(file.getFileDescriptor(), 0, 1234));
        AudioItem item = new AudioItem("a.mp3", "A", "", AudioItem.TrackType.ASSET);
        AssetTagsTask task = new AssetTagsTask(item, recorder);
        task.execute(file);
        finish(task);
        // version and description stay null because no such tags were added, and streamSize is the
        // descriptor's length, 1234.
        assertEquals(calls("onMetadata", item, null, "Singer", "Album", "Song", "1999", null, 1234L), recorder.calls);
    }

    @Test
    public void remoteTagsTaskReadsTagsFromTheUrl() throws Exception {
        try (TestHttpServer server = new TestHttpServer()) {
            String url = server.url("/a.mp3");
            // The server has no reply for this path; the shadow answers for the URL string itself.
            addTags(DataSource.toDataSource(url));
            AudioItem item = new AudioItem(url, "A", "", AudioItem.TrackType.REMOTE);
            RemoteTagsTask task = new RemoteTagsTask(item, recorder);
            task.execute(url);
            finish(task);
            // streamSize is -1 for the remote source, where the task has no descriptor length.
            assertEquals(calls("onMetadata", item, null, "Singer", "Album", "Song", "1999", null, -1L), recorder.calls);
        }
    }

    @Test
    public void tagTasksReportUntaggedAndUnreadableSources() throws Exception {
        AudioItem item = new AudioItem("a.mp3", "A", "", AudioItem.TrackType.ASSET);
        AssetTagsTask assetTask = new AssetTagsTask(item, recorder);
        // No tags were registered for this 10-byte file, so the expected result is ERROR_NO_TAGS.
        assetTask.execute(assetFile(10));
        finish(assetTask);
        assertEquals(calls("onError", item, TrackTagsListener.ERROR_NO_TAGS), recorder.calls);

        try (TestHttpServer server = new TestHttpServer()) {
            String url = server.url("/broken.mp3");
            // Pointing the retriever at this URL throws, and the task must turn that into
            // ERROR_UNREADABLE.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url),
                    new IllegalArgumentException("setDataSource failed"));
            recorder.calls.clear();
            RemoteTagsTask remoteTask = new RemoteTagsTask(item, recorder);
            remoteTask.execute(url);
            finish(remoteTask);
            assertEquals(calls("onError", item, TrackTagsListener.ERROR_UNREADABLE), recorder.calls);
        }
    }

    @Test
    public void cancelledTaskCallsNoListener() throws Exception {
        try (TestHttpServer server = new TestHttpServer()) {
            String url = server.url("/a.mp3");
            addTags(DataSource.toDataSource(url));
            RemoteTagsTask task = new RemoteTagsTask(new AudioItem(url, "A", "", AudioItem.TrackType.REMOTE), recorder);
            task.execute(url);
            // The background work has already finished, but cancel still marks the task cancelled.
            // The result that AsyncTask posted to the main looper therefore reaches no listener
            // when the looper idles.
            task.get(10, TimeUnit.SECONDS);
            task.cancel(true);
            shadowOf(getMainLooper()).idle();
            assertEquals(new ArrayList<>(), recorder.calls);
        }
    }
}
