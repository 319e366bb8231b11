/*
 * Drives AudioService under Robolectric the way the screens and the system would, by calling its
 * methods and onStartCommand directly and then checking its getters and the exact order of the
 * local broadcasts it sent. Each test builds a three-track playlist from one bundled asset and two
 * URLs served by a local TestHttpServer, then hands it to the service. The receiver registered in
 * setUp collects every broadcast into the shared received list. broadcasts() turns that list into
 * short strings and empties it, so each assertion sees only what happened since the previous one.
 * ShadowMediaPlayer reports every source as 250 ms long, so idling the main looper for 300 ms lets
 * exactly one track finish.
 */
package com.cynelia.maulidnabimp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * The id and folder every test playlist is built with; the load test's PLAY intent names this
     * id, and a saved file holds it.
     */
    private static final String ID = "com.cynelia.maulidnabimp3offline.Audio547162";
    private static final String FOLDER = "Audio547162/playlist_989407_856181_547162";
    /**
     * The package prefix that every action, broadcast and extra name below is built from, e.g. P +
     * "broadcast.ERROR".
     */
    private static final String P = "com.cynelia.maulidnabimp3offline.";

    /**
     * LocalBroadcastManager delivers into this list on the main thread, so it fills only while the
     * looper is idled. broadcasts() reads and clears it, and a test clears it directly to drop
     * broadcasts it does not check.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private Application app;
    private TestHttpServer server;
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        // MediaInfo(250, 0) gives every data source, asset or URL, a 250 ms duration and no
        // preparation delay. The provider is static, so the error test's replacement lasts only
        // until the next setUp puts this one back.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(250, 0));
        app = RuntimeEnvironment.getApplication();
        server = new TestHttpServer();
        IntentFilter filter = new IntentFilter();
        // Registers for the five service broadcasts by their full names, P + "broadcast." + name;
        // broadcasts() later strips that same prefix off again.
        for (String name : Arrays.asList("STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR")) {
            filter.addAction(P + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The service is created once per test and destroyed in tearDown. It is never started
        // through startService, so commands reach it only through send or direct onStartCommand
        // calls.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Undoes setUp: the service first, then the receiver, which the process-wide
        // LocalBroadcastManager would otherwise keep into later tests, then the HTTP server.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.close();
    }

    /** Track 0 is the bundled asset, tracks 1 and 2 are remote files on the local server. */
    private Playlist playlist(String assetFile) {
        // The four parallel arrays give each track's uri, title, description and type, in that
        // order. Because the asset name is a parameter, a test can pass one the service cannot
        // play.
        return new Playlist.PlaylistBuilder(ID, FOLDER).addTracks(
                new String[] {assetFile, server.url("/two.mp3"), server.url("/three.mp3")},
                new String[] {"One", "Two", "Three"}, new String[] {"", "", ""},
                new String[] {"asset", "remote", "remote"}).build();
    }

    /**
     * Delivers a command the way the system would after startService, with start id 1, then idles
     * the main looper so the work it posts and the broadcasts that follow are done before the
     * caller checks them. A negative trackIndex leaves the TRACK_INDEX extra out, as pause, next,
     * previous and stop do.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The broadcasts since the last call, each as its action's last word and its main extra. */
    private List<String> broadcasts() {
        List<String> result = new ArrayList<>();
        for (Intent intent : received) {
            // Keeps only the action's last word, e.g. P + "broadcast.TRACK_CHANGED" becomes
            // TRACK_CHANGED.
            String name = intent.getAction().substring((P + "broadcast.").length());
            // STATE_CHANGED is reduced to the bare state name (Preparing, Playing, Paused,
            // Stopped), and the others get a leading word before their extra. TRACK_CHANGED, whose
            // extras are not read, falls to default and stays as its name.
            switch (name) {
                case "STATE_CHANGED":
                    result.add(intent.getStringExtra(P + "extra.STATE"));
                    break;
                case "POSITION_CHANGED":
                    // -1 appears only if the broadcast came without a SEEK_POSITION extra.
                    result.add("position " + intent.getIntExtra(P + "extra.SEEK_POSITION", -1));
                    break;
                case "NOW_PLAYING_TEXT_CHANGED":
                    result.add("text " + intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
                    break;
                case "ERROR":
                    result.add("error " + intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
                    break;
                default:
                    result.add(name);
            }
        }
        received.clear();
        return result;
    }

    /**
     * Walks one session as the screens' buttons would: bind, play the asset, seek, pause and
     * resume, skip to the remote track, go back and stop. A newly started track always yields
     * TRACK_CHANGED, its title text, Preparing and Playing, in that order.
     */
    @Test
    public void playsTheBundledTrackAndFollowsTheScreensControls() {
        // Binding returns a ServiceBinder whose serviceReference must lead back to this very
        // service instance, which is how a bound screen reaches the service's methods.
        AudioService bound = (AudioService) ((ServiceBinder) service.onBind(
                new Intent(P + "audio.action.START", null, app, AudioService.class))).serviceReference.get();
        assertSame(service, bound);
        Playlist playlist = playlist("track1.wav");
        // The playlist is handed over directly, so the PLAY commands below need only a track
        // index, with no playlist id or load intent.
        service.setPlaylist(playlist);

        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("TRACK_CHANGED", "text One", "Preparing", "Playing"), broadcasts());
        // The bundled asset does not count as streaming; after the move to the remote track below,
        // isStreaming becomes true.
        assertTrue(service.isPlaying() && service.isPrepared() && !service.isStreaming());
        // 250 is the duration the MediaInfo provider in setUp gives every source.
        assertEquals(250, service.getDuration());
        // The state is written into the playlist object the service holds, so the test's own
        // reference sees Playing.
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);

        // seekTo is called directly rather than through send, so the looper is idled by hand
        // before POSITION_CHANGED can arrive.
        service.seekTo(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("position 100"), broadcasts());

        send(service.getPauseAction(), -1);
        assertEquals(Arrays.asList("Paused"), broadcasts());
        // Asking to play the same index while paused only resumes it, with no TRACK_CHANGED or
        // Preparing, and the position stays at the 100 the seek set.
        send(service.getPlayAction(), 0);
        assertEquals("the paused track resumes", Arrays.asList("Playing"), broadcasts());
        assertEquals(100, service.getCurrentPosition());

        // Next moves from index 0 to /two.mp3 at index 1, which the shadow player prepares like
        // any other source.
        send(service.getNextAction(), -1);
        assertEquals(Arrays.asList("TRACK_CHANGED", "text Two", "Preparing", "Playing"), broadcasts());
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isStreaming());

        // Previous returns to index 0. Its broadcasts are not checked and are cleared just before
        // the stop, so only the stop's broadcasts are compared.
        send(service.getPrevAction(), -1);
        assertEquals("One", service.getCurrentItem().title);
        assertEquals(0, playlist.getCurrentIndex());

        received.clear();
        send(service.getStopAction(), -1);
        assertEquals(Arrays.asList("Stopped"), broadcasts());
        assertTrue(service.isStopped() && !service.isPrepared());
        // A stopped service reports -1 as its position, not 0.
        assertEquals(-1, service.getCurrentPosition());
    }

    /**
     * Each block starts a track and idles 300 ms, just past the 250 ms length, so exactly one
     * completion happens and the service acts on it under the repeat mode set just before.
     */
    @Test
    public void aFinishedTrackMovesOnAsTheRepeatModeSays() {
        Playlist playlist = playlist("track1.wav");
        service.setPlaylist(playlist);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat OFF, finishing the last track (index 2) stops the service instead of
        // wrapping round.
        send(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue("the last track ends the playlist", service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps: after index 2 completes, index 0 is current and playing.
        send(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        // Drops the broadcasts of starting track 1, so the list below holds only what the
        // completion caused: the same track started again from the beginning.
        received.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(Arrays.asList("TRACK_CHANGED", "text Two", "Preparing", "Playing"), broadcasts());

        // Stops, then shuffles with repeat OFF. The index the shuffle leaves current is played
        // first, and after each of the next two 300 ms idles the new current index is recorded.
        send(service.getStopAction(), -1);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        int[] order = new int[3];
        send(service.getPlayAction(), order[0] = playlist.getCurrentIndex());
        for (int position = 1; position < 3; position++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            order[position] = playlist.getCurrentIndex();
        }
        // Sorted, the three indices must read [0, 1, 2], so no track played twice and none was
        // skipped. One more completion then ends the playlist.
        Arrays.sort(order);
        assertEquals("a shuffled playlist plays every track once", "[0, 1, 2]", Arrays.toString(order));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(service.isStopped());
    }

    /**
     * An asset that cannot be played fails at once. A remote track that errors while playing is
     * prepared again MAX_RETRIES times before the same kind of error is reported and the service
     * stops.
     */
    @Test
    public void aTrackThatCanNotBePlayedGivesAnError() {
        // Track 0 gets an asset name the service cannot play; the two remote tracks are unchanged.
        service.setPlaylist(playlist("missing.wav"));
        send(service.getPlayAction(), 0);
        // The expected order is TRACK_CHANGED and the title, then Stopped, then ERROR carrying the
        // app's unable-to-play string formatted with the track's title; no Preparing or Playing is
        // sent.
        assertEquals("the error comes after the stop, which blanks the screens' title",
                Arrays.asList("TRACK_CHANGED", "text One", "Stopped",
                        "error " + app.getString(R.string.audio_service_unable_to_play, "One")), broadcasts());

        // A remote track that fails while it plays is tried again before the service gives up on it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(250, 0);
            // Only the source made from the /two.mp3 URL gets MEDIA_ERROR_UNKNOWN, extra 0, 50 ms
            // into playback, and it gets it again on every new preparation. The provider receives
            // a DataSource, so the URL is converted with DataSource.toDataSource before comparing.
            if (source.equals(DataSource.toDataSource(server.url("/two.mp3")))) {
                info.scheduleErrorAtOffset(50, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            return info;
        });
        send(service.getPlayAction(), 1);
        // 1000 ms leaves time for the first attempt and every retry to prepare and reach its
        // error, since all of them are counted below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        List<String> broadcasts = broadcasts();
        // Each attempt sends one Preparing, so the count is the first play plus the retries, e.g.
        // 3 when MAX_RETRIES is 2. The very last broadcast must be the error naming Two.
        assertEquals(1 + AudioService.MAX_RETRIES, broadcasts.stream().filter("Preparing"::equals).count());
        assertEquals("error " + app.getString(R.string.audio_service_unable_to_play, "Two"),
                broadcasts.get(broadcasts.size() - 1));
        assertTrue(service.isStopped());
    }

    /**
     * A PLAY intent that names a playlist id together with a PendingIntent for that playlist's
     * manager makes the service start the manager first and play only once the manager reports the
     * loaded playlist.
     */
    @Test
    public void aPlayRequestForAnotherPlaylistLoadsItThroughItsManagerFirst() throws Exception {
        Playlist saved = playlist("track1.wav");
        // Saves under the same file name the load intent below asks Audio547162_PlaylistManager to
        // read, so its LOAD finds a file.
        new Playlist.PlaylistLoader(saved).save(app, "Audio547162_playlist.json");
        // FLAG_IMMUTABLE lets the service send this intent but not change its extras.
        PendingIntent loadIntent = PendingIntent.getService(app, 1,
                Audio547162_PlaylistManager.createLoadIntent(app, "Audio547162_playlist.json"),
                PendingIntent.FLAG_IMMUTABLE);
        // TITLE lets the service show "Two" before any playlist exists; TRACK_INDEX 1 selects the
        // track it plays once the playlist has loaded.
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYLIST_ID", ID)
                .putExtra(P + "extra.TITLE", "Two").putExtra(P + "extra.PLAYLIST_LOAD_INTENT", loadIntent);

        service.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // While the load is pending, the now-playing text comes from the TITLE extra.
        assertEquals("Two", service.getNowPlayingText());
        // Sending the PendingIntent shows up as the next started service, which is captured so
        // that the manager can be run by hand further down.
        Intent load = shadowOf(app).getNextStartedService();
        // Had the file been missing, the screen's manager would expand the playlist and save it: it is loaded again,
        // once.
        AudioService.onPlaylistExpanded(saved);
        AudioService.onPlaylistExpanded(saved);
        shadowOf(Looper.getMainLooper()).idle();
        // The two expanded notices lead to only one more start: one intent with the same action as
        // the first load, then none.
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertNull(shadowOf(app).getNextStartedService());
        // Runs the manager on the captured intent; the playlist it loads reaches the service,
        // which then starts track 1.
        Robolectric.buildIntentService(Audio547162_PlaylistManager.class, load).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(service.isPlaying());
        // matches compares tracks, so this passes as long as the service holds a playlist with the
        // same id and tracks as saved.
        assertTrue(saved.matches(service.getPlaylist()));
        // Track 1 of saved is /two.mp3, which shows that the TRACK_INDEX extra was applied to the
        // loaded playlist.
        assertEquals(server.url("/two.mp3"), service.getCurrentItem().uri);

        // A screen that hands its own playlist over cancels a request still waiting for its playlist.
        service.onStartCommand(play.putExtra(P + "extra.PLAYLIST_ID", "other"), 0, 1);
        // putExtra changes play itself, so the same intent now asks for "other". setPlaylist with
        // saved, made while that request waits, must drop it, and auto-play is turned off before
        // the late "other" playlist arrives through onPlaylistLoaded.
        service.setPlaylist(saved);
        service.setAutoPlay(false);
        AudioService.onPlaylistLoaded(new Playlist.PlaylistBuilder("other", FOLDER).addTracks(
                new String[] {"track1.wav"}, new String[] {"x"}, new String[] {""}, new String[] {"asset"}).build());
        shadowOf(Looper.getMainLooper()).idle();
        // assertSame shows that the late playlist did not replace saved, and the service was not
        // stopped because of the dropped request.
        assertSame(saved, service.getPlaylist());
        assertFalse(service.isStopped());
    }
}
