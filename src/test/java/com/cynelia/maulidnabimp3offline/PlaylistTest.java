/*
 * Exercises Playlist and AudioItem without the service. It covers building from resource arrays or
 * plain arrays and expanding m3u entries fetched from a local TestHttpServer. It also covers
 * moving through tracks under the repeat and shuffle modes, comparing playlists, sending an
 * AudioItem through a Parcel, and saving and reading back through PlaylistLoader. The playlist()
 * helper makes every file an asset and uses the file names as titles too, so checks by uri and by
 * letter agree.
 */
package com.cynelia.maulidnabimp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Parcel;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * No descriptions are passed (an empty array); e.g. playlist("screen", "a", "b") gives two
     * asset tracks whose uri and title are a and b.
     */
    private static Playlist playlist(String id, String... files) {
        String[] types = new String[files.length];
        java.util.Arrays.fill(types, "asset");
        return new Playlist.PlaylistBuilder(id, "Folder/list").addTracks(files, files, new String[0], types).build();
    }

    /** A Context whose resources hold the track arrays under the ids 1 (files) to 5, without app resources. */
    private Context contextWithArrays(final String[]... arrays) {
        // Only getStringArray is overridden, mapping ids 1 to 5 onto arrays[0] to arrays[4]; any
        // other id below 1 or above the array count throws ArrayIndexOutOfBoundsException.
        Resources base = context.getResources();
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return arrays[id - 1];
            }
        };
        // The wrapper swaps in these resources and passes everything else to the application
        // context.
        return new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    /**
     * Array 4 holds the track types and array 5 a type list with "m3u" where array 4 has "remote".
     * Only the list that contains m3u counts as expandable.
     */
    @Test
    public void screenBuildsItsPlaylistFromTheTrackArrays() {
        Context screen = contextWithArrays(new String[] {"one.mp3", "http://localhost/two.mp3", "http://localhost/live"},
                new String[] {"One", "Two", "Live"}, new String[] {"first", "second", "radio"},
                new String[] {"asset", "remote", "live"}, new String[] {"asset", "m3u", "live"});
        assertFalse(Playlist.isExpandable(screen, 4, 1));
        assertTrue(Playlist.isExpandable(screen, 5, 1));

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(screen);
        builder.path = "Folder/list";
        // addTracks reads files, titles, descriptions and types from the ids 1, 2, 3 and 4.
        builder = builder.addTracks(screen, 1, 2, 3, 4);
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.id = "screen";
        Playlist playlist = builder.build();

        assertEquals(3, playlist.size());
        assertEquals("Folder/list", playlist.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        // A newly built playlist has no current track, shown as -1.
        assertEquals(-1, playlist.getCurrentIndex());
        assertTrue(playlist.getItem(0).isAsset());
        assertEquals("One", playlist.getItem(0).title);
        assertTrue(playlist.getItem(1).isDownloadable());
        assertEquals("http://localhost/two.mp3", playlist.getTrackUri(1));
        assertTrue(playlist.getItem(2).type.isLiveStream());
        assertEquals("radio", playlist.getItem(2).description);
        // An index past the end gives null rather than an exception.
        assertNull(playlist.getItem(3));
    }

    @Test
    public void remotePlaylistEntryExpandsIntoOneRemoteTrackPerEntry() throws IOException {
        try (TestHttpServer server = new TestHttpServer()) {
            // The m3u holds an #EXTINF whose attributes contain a quoted comma, a relative path, a
            // blank line, and an #EXTINF with an empty title before an absolute URL.
            server.reply("/lists/evening.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1 group=\"a,b\",First song\n"
                    + "first.mp3\n\n#EXTINF:120,\n" + server.url("/other/second.mp3") + "\n");
            Playlist playlist = new Playlist.PlaylistBuilder("screen", "Folder/list")
                    .addTracks(new String[] {"intro.mp3", server.url("/lists/evening.m3u"), "outro.mp3"},
                            new String[] {"Intro", "Evening", "Outro"}, new String[] {"", "Evening list", ""},
                            new String[] {"asset", "m3u", "asset"})
                    .build();

            // Three entries become four tracks: the m3u entry is replaced in place by its two
            // tracks, between intro and outro.
            assertEquals(4, playlist.size());
            assertEquals("intro.mp3", playlist.getItem(0).uri);
            AudioItem first = playlist.getItem(1);
            // first.mp3 is resolved against the m3u's own URL, giving /lists/first.mp3. Its title
            // is the text after the comma outside the quotes, and it takes the entry's description
            // and the REMOTE type.
            assertEquals(server.url("/lists/first.mp3"), first.uri);
            assertEquals("First song", first.title);
            assertEquals("Evening list", first.description);
            assertEquals(AudioItem.TrackType.REMOTE, first.type);
            assertEquals(server.url("/other/second.mp3"), playlist.getItem(2).uri);
            // An empty #EXTINF title falls back to the last segment of the URL's path.
            assertEquals("second.mp3", playlist.getItem(2).title);
            assertEquals("outro.mp3", playlist.getItem(3).uri);
        }
    }

    /**
     * Both a path the server has no reply for and an HTML reply in place of a playlist make
     * build() return null, without marking the builder cancelled.
     */
    @Test
    public void failedOrRefusedFetchBuildsNoPlaylist() throws IOException {
        try (TestHttpServer server = new TestHttpServer()) {
            server.reply("/portal.m3u", "text/html", "<html>sign in</html>");
            for (String path : new String[] {"/missing.m3u", "/portal.m3u"}) {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("screen", "Folder/list");
                builder.addTracks(new String[] {"intro.mp3", server.url(path)}, new String[] {"Intro", "List"},
                        new String[] {"", ""}, new String[] {"asset", "m3u"});
                assertNull(path, builder.build());
                assertFalse(builder.isCancelled());
            }
        }
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = playlist("screen", "a", "b", "c");
        // From -1, a completed advance goes to 0. From the last track with repeat OFF, completion
        // ends at -1, while a manual next wraps to 0 and previous from 0 wraps to the last track.
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        // ONE_TRACK repeats only on completion; a manual next still moves from 1 to 2.
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        assertTrue(playlist.isCurrentIndex(1));
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from 2 to 0 on completion, and previous then goes back to c at index 2.
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals("c", playlist.getCurrentItem().uri);
    }

    /**
     * Shuffling from index 3 keeps 3 current. Four completions visit the other four tracks, and a
     * fifth ends at -1. Previous then returns to the last track played, and a manual next goes to
     * 3, where the shuffled order began.
     */
    @Test
    public void shuffledPlaylistPlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = playlist("screen", "a", "b", "c", "d", "e");
        playlist.setCurrentIndex(3);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        for (int i = 0; i < 4; i++) {
            playlist.next(Playlist.AdvanceReason.COMPLETED);
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(5, played.size());
        int last = playlist.getCurrentIndex();
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(last, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(3, playlist.getCurrentIndex());
    }

    /**
     * isSameAs compares ids only, so a shorter list with the same id counts. matches also needs
     * the same tracks in any order, and hasSameOrder needs them in the same order.
     */
    @Test
    public void samePlaylistIsItsIdWhileMatchingAndOrderCompareTracks() {
        Playlist playlist = playlist("screen", "a", "b", "c", "d");
        Playlist reloaded = playlist("screen", "a", "b", "c", "d");
        Playlist shorter = playlist("screen", "a", "b", "c");
        Playlist other = playlist("other", "a", "b", "c", "d");
        assertTrue(playlist.isSameAs(reloaded));
        assertTrue(playlist.isSameAs(shorter));
        assertFalse(playlist.isSameAs(other));
        assertFalse(playlist.isSameAs(null));
        assertTrue(playlist.matches(reloaded));
        assertFalse(playlist.matches(shorter));
        assertFalse(playlist.matches(other));
        assertFalse(playlist.matches(null));
        assertTrue(playlist.hasSameOrder(reloaded));

        reloaded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // A shuffle of four tracks can land on the original order, one of 24, so it is repeated up
        // to 100 times until the order differs.
        for (int tries = 0; tries < 100 && playlist.hasSameOrder(reloaded); tries++) {
            reloaded.shuffle();
        }
        assertFalse(playlist.hasSameOrder(reloaded));
        assertTrue(playlist.matches(reloaded));
        // indexOf, by uri or by item, still gives 2 for c after shuffling, so it does not follow
        // the shuffled order.
        assertEquals(2, reloaded.indexOf("c"));
        assertEquals(2, reloaded.indexOf(playlist.getItem(2)));
        assertEquals(-1, reloaded.indexOf("z"));
    }

    @Test
    public void audioItemCrossesAParcel() {
        AudioItem item = new AudioItem("live.pls", "Live", "All day", AudioItem.TrackType.LIVE);
        item.artist = "Artist";
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();
        assertTrue(copy.isSameAs(item));
        assertEquals("Live", copy.title);
        assertEquals("All day", copy.description);
        assertEquals("Artist", copy.artist);
        assertNull(copy.album);
        assertEquals("1999", copy.year);
    }

    /**
     * Saves with PlaylistLoader and reads the file back. The title comes back as the folder, info
     * stays null, and the shuffled order, repeat mode, player state, current index and a per-track
     * album all survive.
     */
    @Test
    public void loaderSavesAndReadsBackThePlaylist() throws IOException {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("screen", "Folder/list");
        builder.creator = "creator";
        builder.annotation = "annotation";
        builder.image = "image";
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        Playlist original = builder.addTracks(new String[] {"a.mp3", "b.mp3", "c.mp3"}, new String[] {"A", "B", "C"},
                new String[] {"1", "2", "3"}, new String[] {"asset", "remote", "live"}).build();
        original.getItem(1).album = "Album";
        original.setCurrentIndex(2);
        original.playerState = AudioService.PlaybackState.Paused;
        // before brackets the save, so the stored timestamp must fall between it and the time of
        // reading.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(original).save(context, "test_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "test_playlist.json");
        assertFalse(loader.hasFailed());
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        Playlist copy = loader.readPlaylist(context);
        assertTrue(copy.matches(original));
        assertTrue(copy.hasSameOrder(original));
        assertEquals("Folder/list", copy.title);
        assertEquals("creator", copy.creator);
        assertEquals("annotation", copy.annotation);
        assertNull(copy.info);
        assertEquals("image", copy.image);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, copy.repeatMode);
        assertEquals(AudioService.PlaybackState.Paused, copy.playerState);
        assertEquals(2, copy.getCurrentIndex());
        assertEquals("Album", copy.getItem(1).album);
        assertEquals("2", copy.getItem(1).description);
        assertTrue(copy.getItem(2).type.isLiveStream());
    }

    /**
     * A missing file makes open throw FileNotFoundException, while a file that exists but holds
     * cut-off JSON opens and sets hasFailed instead.
     */
    @Test
    public void loaderTellsAMissingFileFromOneWithoutAPlaylist() throws IOException {
        try {
            new Playlist.PlaylistLoader().open(context, "absent_playlist.json");
            fail("a missing file opened");
        } catch (FileNotFoundException expected) {
            // The managers report NOT_FOUND for it.
        }
        try (OutputStream out = context.openFileOutput("broken_playlist.json", Context.MODE_PRIVATE)) {
            // The JSON stops right after the opening bracket of the tracks array.
            out.write("{\"tracks\": [".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "broken_playlist.json");
        assertTrue(loader.hasFailed());
    }
}
