/*
 * Holds a fixed track list together with a mutable current track, shuffle order and modes. next
 * and previous walk play positions, and indexAt and positionOf map them to track indexes. In
 * SHUFFLE they go through a permutation drawn on first use; in SEQUENTIAL a position is its own
 * index. PlaylistBuilder turns a screen's resource arrays into a Playlist on a worker thread,
 * fetching each remote playlist entry with FileFetcher and parsing its M3U lines into remote
 * tracks. PlaylistLoader stores a Playlist as JSON in the app's files and reads it back, order and
 * current index included. Both jobs expose volatile cancel and state flags that the main thread
 * sets and polls.
 */
package com.cynelia.maulidnabimp3offline;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its current track, its play order and its shuffle and repeat modes. The screens and
 * the playback service share playlists and change them on the main thread only.
 */
public class Playlist {

    private static final String TAG = "Playlist";
    /**
     * One generator shared by all playlists for drawing shuffle orders.
     */
    private static final Random RANDOM = new Random();

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** Where a playlist comes from: the screen's own track arrays. */
    public enum PlaylistSource {
        AUTOMATIC
    }

    /** Why the playlist moves on: the user asked for the next track, or the current one played to its end. */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    /** The steps of a builder's or loader's job, for the managers' cancel checks. */
    private enum JobState {
        PENDING,
        RUNNING,
        DONE
    }

    public final String id;
    public final String title;
    /** The asset folder that the playlist's asset tracks are in. */
    public final String folder;
    public final PlaylistSource source;
    public final String creator;
    public final String annotation;
    public final String info;
    public final String image;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Carried here for PlaylistLoader, which saves and restores it; no method of Playlist itself
     * changes it.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Copied, then wrapped unmodifiable, so later changes to the caller's list never reach the
     * playlist; the order array can rely on a fixed size.
     */
    private final List<AudioItem> items;
    /**
     * The shuffled play order: order[position] is the index of the track played at that position. It is drawn when
     * first needed, so a playlist whose shuffleMode is set to SHUFFLE plays shuffled.
     */
    private int[] order;
    /**
     * -1 means no current track; setCurrentIndex turns any index out of range into -1.
     */
    private int currentIndex = -1;

    private Playlist(String id, String title, String folder, PlaylistSource source, String creator, String annotation,
            String info, String image, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.folder = folder;
        this.source = source;
        this.creator = creator;
        this.annotation = annotation;
        this.info = info;
        this.image = image;
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
    }

    /** True when the track arrays hold a remote playlist, which the playlist manager has to fetch and expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Stops at the shorter array, so an entry that lacks either a type or a file is never
        // checked.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromWord(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The track at index, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The key the download cache keeps the track under: its uri. */
    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The index of the current track, or -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // With 3 tracks, 2 stays 2, while 3 or -5 becomes -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps isCurrentIndex(-1) false when there is no current track.
        return currentIndex != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares by AudioItem.isSameAs and returns the first match, or -1.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals counts two nulls as equal, so a null uri finds the first track that
            // has none.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Draws a new play order; the current track, if any, comes first so that every other track follows it. */
    public void shuffle() {
        int[] newOrder = new int[items.size()];
        for (int position = 0; position < newOrder.length; position++) {
            // Inside-out Fisher-Yates: each new position takes the value of a random slot at or
            // before it, and that slot takes the position, which gives a uniform permutation of 0
            // to size-1. For example, at position 1 with other 0, [0] becomes [1, 0].
            int other = RANDOM.nextInt(position + 1);
            newOrder[position] = newOrder[other];
            newOrder[other] = position;
        }
        // Swaps the current track into position 0, so next from it runs through every other track
        // before wrapping. For example, [2, 0, 1] with current 1 becomes [1, 0, 2]. The pass is
        // skipped when there is no current track.
        for (int position = 0; currentIndex != -1 && position < newOrder.length; position++) {
            if (newOrder[position] == currentIndex) {
                newOrder[position] = newOrder[0];
                newOrder[0] = currentIndex;
            }
        }
        order = newOrder;
    }

    /**
     * Moves to the next track in play order. The user's step always goes on and wraps from the last track to the
     * first. When a track ends, ONE_TRACK stays on it, ALL_TRACKS wraps and OFF leaves no current track after the
     * last one.
     */
    public void next(AdvanceReason reason) {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        // A completed track under ONE_TRACK keeps the same currentIndex, so the caller plays it
        // again. With no current track the code goes on and starts at position 0.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return;
        }
        // One past the current track's play position; no current track starts at 0. For example,
        // in SHUFFLE with order [2, 0, 1] and current 0, the position is 2, so the next track is
        // 1.
        int position = currentIndex == -1 ? 0 : positionOf(currentIndex) + 1;
        if (position == items.size()) {
            // Past the end, only an automatic advance with repeat OFF stops; a MANUAL step,
            // ALL_TRACKS, and a completed track with no current track all wrap to position 0.
            if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.OFF) {
                currentIndex = -1;
                return;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
    }

    /** Moves to the previous track in play order, wrapping from the first track to the last. */
    public void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        // No current track starts from one past the end, so the last position is picked. Position
        // 0 wraps: with 4 tracks and the current one first, -1 becomes 3.
        int position = (currentIndex == -1 ? items.size() : positionOf(currentIndex)) - 1;
        currentIndex = indexAt(position < 0 ? items.size() - 1 : position);
    }

    /** The same playlist: the other one has this playlist's id, whatever its tracks are now. */
    public boolean isSameAs(Playlist other) {
        // Identity by id alone: two playlists whose ids are null count as the same only when they
        // are one object.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** Equal content: the same id and folder, and the same tracks in the same list order. */
    public boolean matches(Playlist other) {
        // Compares list order, not play order; hasSameOrder compares play order.
        if (other == null || !TextUtils.equals(id, other.id) || !TextUtils.equals(folder, other.folder)
                || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same tracks play in the same order in both playlists. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int position = 0; position < items.size(); position++) {
            // indexAt maps each position through that playlist's own mode, so a SEQUENTIAL and a
            // SHUFFLE playlist can match. It may also draw a play order for either playlist that
            // has none yet.
            if (!items.get(indexAt(position)).isSameAs(other.items.get(other.indexAt(position)))) {
                return false;
            }
        }
        return true;
    }

    private int indexAt(int position) {
        // In SHUFFLE the order is drawn on first use; in SEQUENTIAL a position and its index are
        // equal.
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder()[position] : position;
    }

    private int positionOf(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        int[] order = playOrder();
        // A linear search of the permutation. A valid index is always found, because the order
        // holds every index exactly once, so -1 comes back only for an index out of range.
        for (int position = 0; position < order.length; position++) {
            if (order[position] == index) {
                return position;
            }
        }
        return -1;
    }

    private int[] playOrder() {
        // Drawing lazily through shuffle also moves the current track to the front of the new
        // order.
        if (order == null) {
            shuffle();
        }
        return order;
    }

    /**
     * Builds a playlist from a screen's track arrays. The playlist managers build on their worker thread and may
     * cancel from the main thread; a remote playlist entry is fetched and expanded into its tracks.
     */
    public static class PlaylistBuilder {

        /**
         * Asks for M3U types first, with lower weights for plain text and anything else, so a
         * server that negotiates sends the playlist form.
         */
        private static final String PLAYLIST_ACCEPT =
                "audio/x-mpegurl, audio/mpegurl, application/x-mpegurl, text/plain;q=0.5, */*;q=0.1";
        /** Replies that are no playlist: a web page, or the audio stream itself, which would never end. */
        private static final List<String> NOT_A_PLAYLIST =
                Arrays.asList("text/html", "audio/mpeg", "audio/aac", "audio/aacp", "audio/ogg");

        /** The asset folder of the playlist; it also names it. */
        public String path;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String id;
        public String creator;
        public String annotation;
        public String info;
        public String image;

        /**
         * Filled by addTracks in call order; build copies it into the Playlist.
         */
        private final List<AudioItem> tracks = new ArrayList<>();
        /** Where fetched playlists are kept while they are read; null is the default temporary folder. */
        private File cacheDir;
        /**
         * Volatile because cancel and the state checks come from the main thread while the worker
         * adds tracks.
         */
        private volatile boolean cancelled;
        private volatile boolean failed;
        private volatile JobState state = JobState.PENDING;

        /**
         * Sets only the cache folder; id and path stay null until they are assigned.
         */
        public PlaylistBuilder(Context context) {
            cacheDir = context.getCacheDir();
        }

        /** A builder for the playlist id whose name (and asset folder) is title. */
        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.path = title;
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes,
                int typesRes) {
            // A builder made from an id and title has no cache folder yet, so the first Context
            // passed here supplies it.
            if (cacheDir == null) {
                cacheDir = context.getCacheDir();
            }
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Adds one track for each entry, or, for a remote playlist entry, one remote track for each entry of the
         * fetched playlist. A failed fetch makes build() return null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = JobState.RUNNING;
            // Stops early after a cancel or a failed fetch. The tracks added so far stay in the
            // list, but build then returns null.
            for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                // A missing title falls back to the file, a missing description to "", and a
                // missing type to fromWord(null). With 3 files and 2 titles, the third track is
                // titled by its file.
                String title = i < titles.length ? titles[i] : files[i];
                String description = i < descriptions.length ? descriptions[i] : "";
                AudioItem.TrackType type = AudioItem.TrackType.fromWord(i < types.length ? types[i] : null);
                if (type == AudioItem.TrackType.PLAYLIST) {
                    addPlaylistEntries(files[i], description);
                } else {
                    tracks.add(new AudioItem(files[i], title, description, type));
                }
            }
            return this;
        }

        /** The playlist, or null when the builder was cancelled or a fetch failed. */
        public Playlist build() {
            // Marked DONE even when it returns null, so the managers see the job as finished
            // either way.
            state = JobState.DONE;
            if (cancelled || failed) {
                return null;
            }
            // path serves as both the title and the asset folder.
            Playlist playlist = new Playlist(id, path, path, source, creator, annotation, info, image, tracks);
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // Draws the order now, so the built playlist has one before it is first played or
            // saved.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Not started yet. */
        public boolean isPending() {
            return state == JobState.PENDING;
        }

        /** Adding tracks, and not built yet. */
        public boolean isRunning() {
            return state == JobState.RUNNING;
        }

        /**
         * Fetches into a temporary file, then reads it line by line; the finally block deletes the
         * file in every case.
         */
        private void addPlaylistEntries(String playlistUri, String description) {
            File file = null;
            try {
                // Without a Context the default temporary folder is used, which on Android is the app's cache.
                file = File.createTempFile("playlist", ".m3u", cacheDir);
                FileFetcher.fetch(playlistUri, file, PLAYLIST_ACCEPT, NOT_A_PLAYLIST, new FileFetcher.DownloadListener() {
                    @Override
                    public boolean onProgress(long bytes) {
                        // Returning the cancel flag lets a cancel from the main thread stop the
                        // fetch at the next 4096-byte report.
                        return cancelled;
                    }

                    @Override
                    public int getNotifyThreshold() {
                        return 4096;
                    }

                    @Override
                    public void setTotalBytes(long totalBytes) {
                    }
                });
                URL base = new URL(playlistUri);
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                    String entryTitle = null;
                    for (String line; !cancelled && (line = reader.readLine()) != null; ) {
                        // Strips a byte-order mark and the surrounding spaces, so a tag on the
                        // first line is still recognised.
                        line = line.replace("\uFEFF", "").trim();
                        // An #EXTINF title applies only to the next URI line and is cleared after
                        // it; other lines starting with # are skipped.
                        if (line.startsWith("#EXTINF:")) {
                            entryTitle = extinfTitle(line);
                        } else if (!line.isEmpty() && !line.startsWith("#")) {
                            // A line that is not a valid URL throws MalformedURLException, which
                            // is an IOException, so one bad line fails the whole build.
                            String uri = new URL(base, line).toString();
                            // Without an #EXTINF title the last path segment names the track, and
                            // without that the full uri does.
                            String name = entryTitle != null ? entryTitle : Uri.parse(uri).getLastPathSegment();
                            tracks.add(new AudioItem(uri, name != null ? name : uri, description,
                                    AudioItem.TrackType.REMOTE));
                            entryTitle = null;
                        }
                    }
                }
            } catch (IOException e) {
                Log.w(TAG, "Can't expand the playlist " + playlistUri, e);
                // failed ends the loop in addTracks and makes build return null; tracks that this
                // playlist added before the error are never built.
                failed = true;
            } finally {
                if (file != null) {
                    file.delete();
                }
            }
        }

        /** The title of an "#EXTINF:duration attributes,title" line: what follows its first comma outside quotes. */
        private static String extinfTitle(String line) {
            // Tracks double quotes so that a comma inside an attribute value is skipped:
            // #EXTINF:-1 tvg-name="a,b",Song gives Song. With no comma, or nothing after it, the
            // title is null.
            boolean quoted = false;
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                if (c == '"') {
                    quoted = !quoted;
                } else if (c == ',' && !quoted) {
                    String title = line.substring(i + 1).trim();
                    return title.isEmpty() ? null : title;
                }
            }
            return null;
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's files folder and reads it back. The managers run it on their
     * worker thread; setting cancelReason from another thread stops it.
     */
    public static class PlaylistLoader {

        public enum LoaderCancelReason {
            CANCELLED
        }

        /**
         * Set from another thread; open and save check it between their steps.
         */
        public volatile LoaderCancelReason cancelReason;
        /** When the file was written, in milliseconds since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        /**
         * Set by open and read by readPlaylist; null means no playlist is open.
         */
        private JSONObject json;
        private volatile boolean failed;
        private volatile JobState state = JobState.PENDING;

        /**
         * A loader for open and readPlaylist, with no playlist to save.
         */
        public PlaylistLoader() {
            this(null);
        }

        /** A loader that saves playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp. A missing file throws FileNotFoundException; a file that holds no
         * playlist makes hasFailed() true.
         */
        public void open(Context context, String filename) throws IOException {
            // Cancel is checked before the read and again before parsing; either return leaves no
            // json, and the state DONE.
            state = JobState.RUNNING;
            try {
                if (isCancelled()) {
                    return;
                }
                String text;
                // Reads the whole file into memory and decodes it as UTF-8, the charset that save
                // writes.
                try (InputStream in = context.openFileInput(filename)) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                    text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                }
                if (isCancelled()) {
                    return;
                }
                try {
                    json = new JSONObject(text);
                    // A timestamp key is required; JSON without one counts as no playlist.
                    timestamp = json.getLong("timestamp");
                } catch (JSONException e) {
                    Log.w(TAG, "No playlist in " + filename, e);
                    json = null;
                    failed = true;
                }
            } finally {
                // After a successful parse the state stays RUNNING until readPlaylist finishes.
                // Every other exit, exceptions and cancels included, ends the job here.
                if (json == null) {
                    state = JobState.DONE;
                }
            }
        }

        /** The playlist of the opened file. */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                // open has to have parsed a file first.
                if (json == null) {
                    throw new IOException("No playlist file is open");
                }
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // Each track field may be missing or null and comes back as null.
                    AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"),
                            string(track, "description"), AudioItem.TrackType.fromWord(string(track, "type")));
                    item.artist = string(track, "artist");
                    item.album = string(track, "album");
                    item.year = string(track, "year");
                    items.add(item);
                }
                // A null or missing source is kept as null; any other value must be a
                // PlaylistSource name.
                Playlist result = new Playlist(string(json, "id"), string(json, "title"), string(json, "folder"),
                        json.isNull("source") ? null : PlaylistSource.valueOf(json.getString("source")),
                        string(json, "creator"),
                        string(json, "annotation"), string(json, "info"), string(json, "image"), items);
                // The modes and the player state are required and must be enum names. A bad name
                // throws IllegalArgumentException, which is reported as a damaged file.
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
                // The order is optional; without it a SHUFFLE playlist draws a new one on first
                // use.
                JSONArray order = json.optJSONArray("order");
                if (order != null) {
                    result.order = readOrder(order, items.size());
                }
                // Applied last, through setCurrentIndex, so a saved index outside the tracks
                // becomes -1.
                result.setCurrentIndex(json.getInt("currentIndex"));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("The playlist file is damaged", e);
            } finally {
                // DONE after every read, whether it succeeded or failed.
                state = JobState.DONE;
            }
        }

        /** A play order: every track index once. */
        private static int[] readOrder(JSONArray array, int size) throws IOException, JSONException {
            // Rejects a wrong length, an index out of range and a repeated index, so the result is
            // a permutation of 0 to size-1. With size 3, [2, 0, 1] passes and [0, 0, 1] fails at
            // position 1.
            int[] order = new int[size];
            boolean[] seen = new boolean[size];
            if (array.length() != size) {
                throw new IOException("The play order does not fit the tracks");
            }
            for (int position = 0; position < size; position++) {
                int index = array.getInt(position);
                if (index < 0 || index >= size || seen[index]) {
                    throw new IOException("The play order does not fit the tracks");
                }
                seen[index] = true;
                order[position] = index;
            }
            return order;
        }

        /** Writes the playlist to filename, replacing the old file only once the new one is complete. */
        public void save(Context context, String filename) throws IOException {
            state = JobState.RUNNING;
            // Kept in the same files folder as the target under filename.tmp, since openFileOutput
            // writes there, so the rename stays inside one folder.
            File temporary = new File(context.getFilesDir(), filename + ".tmp");
            try {
                // One clock reading is both written into the file and kept in timestamp.
                long now = System.currentTimeMillis();
                byte[] text;
                try {
                    text = toJson(now).toString().getBytes(StandardCharsets.UTF_8);
                } catch (JSONException e) {
                    throw new IOException("The playlist can't be written", e);
                }
                try (OutputStream out = context.openFileOutput(temporary.getName(), Context.MODE_PRIVATE)) {
                    out.write(text);
                }
                // Checked after writing but before the rename, so a cancel leaves the old file as
                // it was.
                if (isCancelled()) {
                    throw new InterruptedIOException("Saving " + filename + " was cancelled");
                }
                // The old file is replaced only when this rename succeeds; a failed rename leaves
                // it in place and throws.
                if (!temporary.renameTo(new File(context.getFilesDir(), filename))) {
                    throw new IOException("Can't write " + filename);
                }
                // timestamp changes only after a successful rename.
                timestamp = now;
            } finally {
                // Removes the temporary file after any failure; after a successful rename it no
                // longer exists and the delete does nothing.
                temporary.delete();
                state = JobState.DONE;
            }
        }

        private JSONObject toJson(long time) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.type.word)
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
            }
            // order stays null when the playlist never drew one. JSONObject.put with a null value
            // removes the key, so the file then has no order, and optJSONArray returns null when
            // it is read back.
            JSONArray order = null;
            if (playlist.order != null) {
                order = new JSONArray();
                for (int index : playlist.order) {
                    order.put(index);
                }
            }
            // Writes every key that readPlaylist needs; keys whose value is null are left out of
            // the file.
            return new JSONObject().put("timestamp", time).put("id", playlist.id).put("title", playlist.title)
                    .put("folder", playlist.folder).put("source", playlist.source != null ? playlist.source.name() : null)
                    .put("creator", playlist.creator).put("annotation", playlist.annotation)
                    .put("info", playlist.info).put("image", playlist.image)
                    .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                    .put("playerState", playlist.playerState.name()).put("currentIndex", playlist.currentIndex)
                    .put("order", order).put("tracks", tracks);
        }

        /** A string value that may be absent (null). */
        private static String string(JSONObject object, String name) throws JSONException {
            // isNull is true both for a JSON null and for a missing key, and toJson leaves out
            // null values, so both cases read back as null.
            return object.isNull(name) ? null : object.getString(name);
        }

        public boolean isCancelled() {
            // Only the CANCELLED reason counts; a null reason means the loader was not cancelled.
            return cancelReason == LoaderCancelReason.CANCELLED;
        }

        /** The opened file held no playlist. */
        public boolean hasFailed() {
            return failed;
        }

        public boolean isPending() {
            return state == JobState.PENDING;
        }

        public boolean isRunning() {
            return state == JobState.RUNNING;
        }
    }
}
