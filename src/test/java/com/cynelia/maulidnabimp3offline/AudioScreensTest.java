/*
 * Drives each of the three audio screens through Robolectric as a user would, against a real
 * AudioService that is created for every test and registered as the bind target. Robolectric only
 * records the services a screen starts, so deliver idles the main looper and passes each recorded
 * AudioService intent to onStartCommand, returning intents for other services so tests can check
 * them. Helpers turn the player bar, seek bar, rows, menus and dialogs into strings, so each check
 * compares one expected line. open must run before any view helper. modesAfterRestart and
 * trackInfo rebuild the screen, and modesAfterRestart the service too, so that state kept across a
 * restart can be checked.
 */
package com.cynelia.maulidnabimp3offline;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Adapter;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of the three audio screens, each started from the screen as a user would, with the real AudioService
 * bound and every intent the screen sends to it handed over, so the screen really plays.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest {

    /**
     * Each row is one constructor argument, and the name pattern labels each run with its screen
     * name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // These names must match activity classes in this package, which the constructor loads by
        // reflection; they also prefix resource names and the playlist manager's preferences file.
        return Arrays.asList(new Object[][] {{"Audio547162"}, {"Audio547181"}, {"Audio547190"}});
    }

    /**
     * Used to build resource names and the folder path, and to pick the expected text where the
     * screens differ.
     */
    private final String screen;
    private final Class<? extends Activity> screenClass;
    private Application app;
    /**
     * Replaced by createService in modesAfterRestart; tearDown destroys whichever one is current.
     */
    private ServiceController<AudioService> serviceController;
    private AudioService service;
    /**
     * tearDown pauses, stops and destroys this controller, so every test must build an activity
     * before it ends.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    /**
     * The cast is unchecked because Class.forName returns Class<?>; a name that is not an Activity
     * fails only when the class is built as one.
     */
    @SuppressWarnings("unchecked")
    public AudioScreensTest(String screen) throws ClassNotFoundException {
        this.screen = screen;
        // For example, "Audio547162" loads com.cynelia.maulidnabimp3offline.Audio547162; an
        // unknown name throws ClassNotFoundException and no test runs for it.
        screenClass = (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + screen);
    }

    @Before
    public void setUp() {
        // 90 s tracks, so the times show; track-info lookups run at once on the thread that starts them.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        // The service must exist and be registered before a screen is built, because the screen
        // binds while it starts.
        createService();
    }

    private void createService() {
        // Only onCreate runs here, and the service is never started.
        serviceController = Robolectric.buildService(AudioService.class).create();
        service = serviceController.get();
        // The binder from the real onBind is returned for any bind to this component, so the
        // screen talks to this instance. It is registered again whenever createService makes a new
        // service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent(app, AudioService.class)));
    }

    @After
    public void tearDown() {
        // The receivers a screen registers stay with the process's LocalBroadcastManager until it stops.
        controller.pause().stop().destroy();
        // The screen goes first, so it lets go of its binding while the service still exists.
        serviceController.destroy();
    }

    private static void idle() {
        // Runs every main-looper task that is due now; delayed tasks wait until a test advances
        // the clock with idleFor.
        shadowOf(getMainLooper()).idle();
    }

    private void open() {
        controller = Robolectric.buildActivity(screenClass).setup();
        activity = controller.get();
        // Lets the service-connected callback and any posted UI updates run before the test reads
        // views.
        idle();
    }

    private List<Intent> deliver() {
        return deliver(service);
    }

    /** Hands the screen's intents for AudioService to the service (bind intents aside) and returns the others. */
    static List<Intent> deliver(AudioService service) {
        // Static and given the service as a parameter, so it can be called without a test
        // instance; the application comes from the environment.
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> others = new ArrayList<>();
        // Runs pending looper work first, so intents the screen posts are recorded before the
        // queue is drained.
        idle();
        // Each call removes the oldest recorded start intent. The idle after each one lets the
        // service's reactions run, and those may start more services, so the loop ends only when
        // the queue is still empty after idling.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            // Every started intent must name a component; an intent with none would end the test
            // here with a NullPointerException.
            if (!intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                others.add(intent);
            } else if (!intent.getAction().equals(AudioService.ACTION_START)) {
                service.onStartCommand(intent, 0, 1);
            }
        }
        return others;
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out; all three
        // rows are laid out in these tests.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The title, times and visible play or pause button of the player bar. */
    private String playerBar() {
        View bar = activity.findViewById(R.id.music_controls);
        // For example, "Track 2 0:05/1:30 pause" means the title, the current and total times, and
        // the pause button shown, which means the track is playing.
        return text(bar, R.id.track_title) + " " + text(bar, R.id.time_current) + "/" + text(bar, R.id.time_total)
                + (bar.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? " pause" : " play");
    }

    private SeekBar seekBar() {
        return (SeekBar) activity.findViewById(R.id.seekbar);
    }

    private void click(int id) {
        // performClick runs the listener at once; deliver then hands the resulting intents to the
        // service and idles, so later checks see both the service state and the bar's update.
        activity.findViewById(id).performClick();
        deliver();
    }

    private Menu optionsMenu() {
        // The menu comes from the appcompat action bar toolbar, which holds the options items,
        // including the items of the submenus.
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    private List<Intent> chooseOption(int id) {
        // Flags 0 invoke the item as if the user had chosen it; submenu items are found by their
        // id as well.
        optionsMenu().performIdentifierAction(id, 0);
        return deliver();
    }

    /** Long-presses the row and picks the context menu's item with that title. */
    private List<Intent> chooseInContextMenu(int position, String title) {
        // A long press opens the row's context menu, which Robolectric shows as an AlertDialog
        // list once the looper idles.
        row(position).performLongClick();
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        Adapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched on their toString, which here is the title shown.
            if (items.getItem(i).toString().equals(title)) {
                shadowOf(menu).clickOnItem(i);
                return deliver();
            }
        }
        // Reached only when no item has this title, so a missing menu entry fails the test with
        // its name.
        throw new AssertionError("no " + title + " in the context menu");
    }

    private String sharedText() {
        // Removes the oldest recorded activity start, so each share must be read once and in the
        // order it happened.
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String folder() {
        // For example, "Audio547181" gives "Audio547181/playlist_989407_856181_547181".
        return screen + "/playlist_989407_856181_" + screen.substring("Audio".length());
    }

    private String[] trackArray(String kind) {
        // For example, trackArray("titles") on Audio547162 looks up the array
        // Audio547162_track_titles; getIdentifier returns 0 when there is none, and getStringArray
        // then throws.
        return activity.getResources().getStringArray(
                activity.getResources().getIdentifier(screen + "_track_" + kind, "array", activity.getPackageName()));
    }

    @Test
    public void opensAndListsItsTracks() {
        open();
        String title = activity.getString(
                activity.getResources().getIdentifier(screen + "_activity_title", "string", activity.getPackageName()));
        assertEquals(title, ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getTitle());
        String[] titles = trackArray("titles");
        String[] descriptions = trackArray("descriptions");
        // Each shipped playlist holds three tracks.
        assertEquals(3, list().getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], text(row(i), R.id.row_title));
            assertEquals(descriptions[i], text(row(i), R.id.row_description));
        }
        // Before any track is chosen, the bar shows "No track", zero times and the play button,
        // and seeking is disabled.
        assertEquals("No track 0:00/0:00 play", playerBar());
        assertFalse(seekBar().isEnabled());
    }

    @Test
    public void aTapPlaysTheTrackAndThePlayerBarFollowsTheService() {
        open();
        row(1).performClick();
        deliver();
        assertTrue(service.isPlaying());
        assertSame(service.getPlaylist().getItem(1), service.getCurrentItem());
        // The 90000 ms duration from setUp shows as 1:30, and the seek bar's range is the duration
        // in milliseconds.
        assertEquals("Track 2 0:00/1:30 pause", playerBar());
        assertEquals(90000, seekBar().getMax());
        assertTrue(row(1).isActivated());
        // Moves the looper clock 5.5 s forward, so the bar's periodic updates run and the played
        // time floors to 0:05.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(5500));
        assertEquals("Track 2 0:05/1:30 pause", playerBar());
        // Allows 1000 ms of difference, because the seek bar is only refreshed from time to time
        // and can lag the service.
        assertEquals(service.getCurrentPosition(), seekBar().getProgress(), 1000);
    }

    @Test
    public void playPauseNextPreviousAndSeek() {
        open();
        // With no track chosen, play starts the first one.
        click(R.id.play);
        assertEquals("Track 1 0:00/1:30 pause", playerBar());
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals("Track 1 0:00/1:30 play", playerBar());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("Track 2 0:00/1:30 pause", playerBar());
        click(R.id.next);
        // Two nexts go from index 1 to 2, and prev brings it back to 1, as getCurrentIndex then
        // confirms.
        click(R.id.prev);
        assertEquals("Track 2 0:00/1:30 pause", playerBar());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // D-pad right moves the bar on by a twentieth: 4.5 s.
        seekBar().onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        idle();
        // 4.5 s within 500 ms, and the bar floors it to 0:04.
        assertEquals(4500, service.getCurrentPosition(), 500);
        assertEquals("Track 2 0:04/1:30 pause", playerBar());
    }

    /** The modes of the playlist the service holds. */
    private String modes() {
        // The two enum names joined by a space, for example "SHUFFLE ONE_TRACK".
        return service.getPlaylist().shuffleMode + " " + service.getPlaylist().repeatMode;
    }

    /**
     * The modes as a screen opened anew shows them: the checked items of the shuffle and repeat submenus (the menu
     * is prepared when it is built), and the modes it handed to the service.
     */
    private String modesAfterRestart() {
        // Both screen and service are destroyed, and the new service starts with default modes, so
        // modes shown afterwards can only come from what the screen kept and hands over.
        controller.pause().stop().destroy();
        serviceController.destroy();
        createService();
        open();
        Menu menu = optionsMenu();
        String checked = "";
        // A fixed order makes the checked names come out in a stable order in the result.
        for (int id : new int[] {R.id.shuffle_mode_off, R.id.shuffle_mode_on, R.id.repeat_mode_off,
                R.id.repeat_mode_single, R.id.repeat_mode_all}) {
            if (menu.findItem(id).isChecked()) {
                // Entry names such as "shuffle_mode_on", each followed by a space, give a result
                // like "shuffle_mode_on repeat_mode_all SHUFFLE ALL_TRACKS".
                checked += activity.getResources().getResourceEntryName(id) + " ";
            }
        }
        return checked + modes();
    }

    @Test
    public void indicatorButtonsSetShuffleAndRepeatWithToastsKeptAcrossARestart() {
        open();
        // A new screen starts in order with repeat off.
        assertEquals("SEQUENTIAL OFF", modes());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Shuffle toggles, and repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF;
        // each press shows a toast naming the new mode.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE ONE_TRACK", modes());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals("shuffle_mode_on repeat_mode_all SHUFFLE ALL_TRACKS", modesAfterRestart());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals("shuffle_mode_off repeat_mode_off SEQUENTIAL OFF", modesAfterRestart());
    }

    @Test
    public void optionsSubmenusSetShuffleAndRepeatKeptAcrossARestart() {
        open();
        // Each choice goes through deliver, so the service's playlist takes the mode before the
        // next check.
        chooseOption(R.id.shuffle_mode_on);
        chooseOption(R.id.repeat_mode_single);
        assertEquals("SHUFFLE ONE_TRACK", modes());
        assertEquals("shuffle_mode_on repeat_mode_single SHUFFLE ONE_TRACK", modesAfterRestart());
        chooseOption(R.id.shuffle_mode_off);
        chooseOption(R.id.repeat_mode_all);
        assertEquals("shuffle_mode_off repeat_mode_all SEQUENTIAL ALL_TRACKS", modesAfterRestart());
    }

    @Test
    public void shareFromTheOptionsMenuAndTheContextMenu() {
        open();
        chooseOption(R.id.share);
        // With no track chosen, the options share text names the app rather than a track.
        assertEquals("Listening to Maulid Nabi MP3", sharedText());
        row(1).performClick();
        deliver();
        chooseOption(R.id.share);
        assertEquals("Listening to Track 2", sharedText());
        // The context menu shares the pressed row's track (row 2), not the one playing (row 1).
        chooseInContextMenu(2, "Share");
        assertEquals("Listening to Track 3", sharedText());
    }

    /**
     * Each screen words a track's tags in its own order. The tags come with a playlist the service holds under the
     * screen's playlist id (see trackInfoShowsTheTagsAndALiveStreamsStatus); a remote track adds its URL.
     */
    @Test
    public void contextMenuShareWordsTheTagsInTheScreensOwnOrder() {
        String url = "http://radio.example/song.mp3";
        // The playlist id is the screen's class name, so the screen takes the playlist over when
        // it binds; addTracks takes parallel arrays of files, titles, descriptions and kinds.
        Playlist playlist = new Playlist.PlaylistBuilder(screenClass.getName(), folder()).addTracks(
                new String[] {url}, new String[] {"Song"}, new String[] {""}, new String[] {"remote"}).build();
        AudioItem item = playlist.getItem(0);
        // The tags are set on the item directly, so no metadata lookup is needed for this test.
        item.artist = "Singer";
        item.album = "Album";
        item.year = "1999";
        service.setPlaylist(playlist);
        open();
        chooseInContextMenu(0, "Share");
        // The same three tags in each screen's order.
        String tags = screen.equals("Audio547162") ? "Album, 1999, Singer"
                : screen.equals("Audio547181") ? "Singer, Album, 1999" : "Album, Singer, 1999";
        // The format is the title, the tags in parentheses, then the remote track's URL.
        assertEquals("Listening to Song (" + tags + ") " + url, sharedText());
    }

    @Test
    public void stopFromTheOptionsMenu() {
        open();
        row(0).performClick();
        deliver();
        chooseOption(R.id.stop);
        assertTrue(service.isStopped());
        // After stop the title is empty, which gives the leading space; the total stays at 1:30
        // and the seek bar goes back to 0.
        assertEquals(" 0:00/1:30 play", playerBar());
        assertEquals(0, seekBar().getProgress());
    }

    /**
     * Asks for the track info of a row on a newly opened screen: Robolectric's showDialog prepares a dialog only when
     * it creates it (Android prepares it on every show).
     */
    private String trackInfo(int position) {
        // Only the screen is rebuilt; the service keeps the playlist that the new screen picks up.
        controller.pause().stop().destroy();
        open();
        chooseInContextMenu(position, "Track info");
        return shownTrackInfo();
    }

    /**
     * The screen's track info dialog: its title and its shown sections (artist, album, year, stream, description);
     * answers OK.
     */
    private String shownTrackInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog must belong to the current screen, not to one that was destroyed.
        assertSame(activity, dialog.getOwnerActivity());
        String info = text(dialog.getWindow().getDecorView(), R.id.title_text);
        for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
                R.id.description_text}) {
            // Hidden sections are left out, and each shown one is added after " | ".
            if (dialog.findViewById(id).getVisibility() == View.VISIBLE) {
                info += " | " + text(dialog.getWindow().getDecorView(), id);
            }
        }
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return info;
    }

    /**
     * The shipped playlists hold asset tracks only; this one, with a remote file and a live stream as well, is held
     * by the service (as after the playback notification opened the app) under the screen's playlist id, so the
     * screen takes it over when it binds.
     */
    @Test
    public void trackInfoShowsTheTagsAndALiveStreamsStatus() throws Exception {
        // try-with-resources closes the server even when a check fails.
        try (TestHttpServer server = new TestHttpServer()) {
            // The live stream's status page. The expected text below shows 12 listeners, a peak of
            // 40, at most 500, 9 unique, 128 kbit/s and the current song.
            server.reply("/7.html", "text/html", "<html><body>12,1,40,500,9,128,Singer - Song</body></html>");
            String remote = server.url("/song.mp3");
            // Tags are registered only for the remote file, so the retriever finds none for the
            // asset or the stream.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote),
                    MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote),
                    MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
            service.setPlaylist(new Playlist.PlaylistBuilder(screenClass.getName(), folder()).addTracks(
                    new String[] {"track1.wav", remote, server.url("/live")}, new String[] {"One", "Two", "Radio"},
                    new String[] {"Bundled", "", "On air"}, new String[] {"asset", "remote", "live"}).build());
            open();
            assertEquals("Radio", text(row(2), R.id.row_title));
            // The asset shows its description only. The remote track's empty description is hidden
            // while its three tags show. The stream shows the current song in its title, then its
            // status and description.
            assertEquals("One | Bundled", trackInfo(0));
            assertEquals("Two | Singer | Album | 1999", trackInfo(1));
            assertEquals("Radio\n\nSinger - Song | The stream is online.\nListeners: 12 (9 unique)\n"
                    + "Peak listeners: 40\nMost listeners allowed: 500\nBitrate: 128 kbit/s | On air", trackInfo(2));
        }
    }

    @Test
    public void soundsFromTheContextMenuReachSetRingtoneServiceThroughThePermissionDialogs() {
        // External storage reads as mounted for the whole test, so the sound path can go on to the
        // permission checks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAppOpsManager appOps = shadowOf(app.getSystemService(AppOpsManager.class));
        // MODE_ERRORED makes the app unable to write settings, so the screen has to ask first.
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        open();
        // Ringtone: the app may not change system settings yet, so it asks, and the user turns it on.
        chooseInContextMenu(0, "Set as ringtone");
        confirm(activity.getString(R.string.write_settings_permission_request));
        // The screen opened the system settings page for a result, which the test then answers.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // The mode is allowed before the result comes back, so the screen's check on return finds
        // the permission.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // Then the storage permission, which the user grants.
        grantRequestedStoragePermission();
        // deliver returns only the intents for other services, and exactly one of them must go to
        // SetRingtoneService.
        assertSoundRequest(deliver(), 0, RingtoneManager.TYPE_RINGTONE);
        // Notification sound: the storage permission was refused before, so the reason is shown first.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        chooseInContextMenu(1, "Set as notification sound");
        confirm(activity.getString(R.string.file_save_permission_request));
        grantRequestedStoragePermission();
        assertSoundRequest(deliver(), 1, RingtoneManager.TYPE_NOTIFICATION);
        // Alarm sound: both permissions are held now.
        assertSoundRequest(chooseInContextMenu(2, "Set as alarm sound"), 2, RingtoneManager.TYPE_ALARM);
    }

    /** Answers OK in the screen's confirmation dialog, which must show message. */
    private void confirm(String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog's text must be the given message, read from the platform's message view.
        assertEquals(message, text(dialog.getWindow().getDecorView(), android.R.id.message));
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The system's permission screen, which the screen started, answers that the user granted the permission. */
    private void grantRequestedStoragePermission() {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A permission request starts an activity whose intent lists the asked permissions under
        // this extra; the reply carries the names and results in the same form.
        String[] permissions = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(permissions));
        // The grant comes before the result, so the screen's check after the result passes.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[] {PackageManager.PERMISSION_GRANTED}));
    }

    private void assertSoundRequest(List<Intent> sent, int position, int type) {
        assertEquals(1, sent.size());
        Intent intent = sent.get(0);
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        AudioItem item = intent.getParcelableExtra(SetRingtoneService.AUDIO_ITEM);
        // The item's uri must be the shipped file at that row, and the folder the screen's
        // playlist folder.
        assertEquals(trackArray("files")[position], item.uri);
        assertEquals(folder(), intent.getStringExtra(SetRingtoneService.AUDIO_FOLDER));
        assertEquals(type, intent.getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndThePlayerState() {
        open();
        row(1).performClick();
        deliver();
        click(R.id.indicator_shuffle);
        chooseInContextMenu(2, "Track info");
        // "+land" switches to landscape, and recreate rebuilds the activity from its saved state
        // as a rotation would.
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        activity = controller.get();
        // The new screen binds again, and its intents have to reach the service before the checks.
        deliver();
        // Android shows the dialog again from the saved state (Activity.restoreManagedDialogs creates, prepares and
        // shows it); Robolectric's showDialog keeps its dialogs out of that state, so the test shows it as Android does.
        activity.showDialog(2);
        assertEquals("Track 3 | " + trackArray("descriptions")[2], shownTrackInfo());
        assertEquals("Track 2 0:00/1:30 pause", playerBar());
        assertTrue(seekBar().isEnabled());
        assertTrue(row(1).isActivated());
        // The service kept shuffle on; repeat was never changed, so it is still off.
        assertEquals("SHUFFLE OFF", modes());
    }

    @Test
    public void rotationWhileAnAssetsInfoLoadsAndThePlaylistIsStillLoadingEndsTheLookup() {
        open();
        // This executor drops every task, so the track-info lookup never finishes.
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
        chooseInContextMenu(0, "Track info");
        // As for an expandable playlist: the manager is still loading it when the screen comes back.
        app.getSharedPreferences("com.cynelia.maulidnabimp3offline." + screen + ".PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        controller.recreate();
        activity = controller.get();
        // The progress dialog comes back from the saved state, as in the rotation test below. Without the playlist's
        // folder the asset can't be opened: Audio547181 then only closes that dialog, the others show the track's info.
        activity.showDialog(3);
        idle();
        // The Audio547181 screen only closes the progress dialog, so there is no info to check.
        if (!screen.equals("Audio547181")) {
            assertEquals("Track 1 | " + trackArray("descriptions")[0], shownTrackInfo());
        }
    }

    @Test
    public void anAutoPlayTrackDoesNotInterruptAnotherPlaylistThatIsPlaying() {
        // The id "other" differs from the screen's id, so this playlist belongs to no screen under
        // test.
        Playlist other = new Playlist.PlaylistBuilder("other", folder()).addTracks(new String[] {"track1.wav"},
                new String[] {"Other"}, new String[] {""}, new String[] {"asset"}).build();
        service.setPlaylist(other);
        // ACTION_PLAY starts the other playlist before the screen opens.
        service.onStartCommand(new Intent(AudioService.ACTION_PLAY), 0, 1);
        idle();
        // AutoPlayTrack asks the screen to play row 1; the checks show the other playlist is kept
        // and still playing.
        controller = Robolectric.buildActivity(screenClass, new Intent(app, screenClass).putExtra("AutoPlayTrack", 1))
                .setup();
        activity = controller.get();
        deliver();
        assertSame(other, service.getPlaylist());
        assertTrue(service.isPlaying());
    }

    @Test
    public void leavingBeforeTheServiceConnectsReleasesTheBinding() {
        // The activity is started but the looper is not idled, so the service-connected callback
        // never runs.
        controller = Robolectric.buildActivity(screenClass).create().start();
        controller.stop();
        // Stopping before the connection arrives must still unbind, which leaves exactly one
        // recorded connection.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        // Started and resumed again, so tearDown's pause, stop and destroy run from the state they
        // expect.
        controller.start().resume();
    }
}
