/*
 * Works out which kind of live-stream server sits behind a URL and reports what it says.
 * doInBackground first fetches /7.html from the stream's host and reports it when the tag-stripped
 * page parses as a SHOUTcast status line; otherwise it fetches /status-json.xsl and looks for the
 * Icecast source whose listen URL has the stream's path. The chosen listener call is returned as a
 * Runnable, which TrackInfoTask runs on the main thread. Both requests go through read, which uses
 * the same timeouts, user agent and size cap.
 */
package com.cynelia.maulidnabimp3offline;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks a live stream's server for its status; execute it with the stream URL. A SHOUTcast server
 * answers /7.html with its status line; an Icecast server (2.4 and later) answers /status-json.xsl
 * with a JSON object "icestats" that lists its sources.
 */
public class RadioStatusTask extends TrackInfoTask<String> {

    /** Receives one stream's SHOUTcast status, or an error line with its code. */
    public interface TrackCallback {
        void onMetadata(ShoutcastMetadata metadata);

        void onError(String line, int code);
    }

    /** A 7.html page asked for without a stream id describes stream 1. */
    static final int DEFAULT_SHOUTCAST_ID = 1;

    /**
     * Caps how much of a page read keeps; a status line or status JSON is far shorter.
     */
    private static final int MAX_PAGE_CHARS = 65536;

    private final RadioStatusListener listener;

    public RadioStatusTask(AudioItem item, RadioStatusListener listener) {
        super(item);
        this.listener = listener;
    }

    @Override
    protected Runnable doInBackground(String... streamUrls) {
        // Only the first URL passed to execute is used.
        final String streamUrl = streamUrls[0];
        try {
            URL stream = new URL(streamUrl);
            String page = read(new URL(stream, "/7.html"));
            if (page != null) {
                // Strips HTML tags, e.g. "<html><body>12,1,30,100,9,128,Song</body></html>"
                // becomes "12,1,30,100,9,128,Song".
                final String line = page.replaceAll("<[^>]*>", "").trim();
                final ShoutcastMetadata metadata = ShoutcastMetadata.parse(line);
                if (metadata != null) {
                    // The request carried no stream id, so the line describes the default stream.
                    return () -> listener.onParsed(item, line, DEFAULT_SHOUTCAST_ID, metadata);
                }
            }
            // Reached when 7.html was not a 2xx reply or did not parse, e.g. an Icecast server's
            // error page.
            final JSONObject source = icecastSource(read(new URL(stream, "/status-json.xsl")), stream);
            if (source != null) {
                // When no source matched, icecastSource gave an empty object, so artist, title and
                // description all arrive as null.
                return () -> listener.onIcecast(item, streamUrl, source.optString("artist", null),
                        source.optString("title", null), source.optString("server_description", null));
            }
            final String message = "No SHOUTcast or Icecast status at " + new URL(stream, "/");
            return () -> listener.onNotDetected(item, streamUrl, message);
        } catch (final IOException e) {
            return () -> listener.onError(item, e.toString());
        }
    }

    /**
     * The source that plays stream's mount in an Icecast status-json.xsl reply (an empty one when none
     * does), or null when json is no Icecast status. "source" is an object for one source, else an array.
     */
    private static JSONObject icecastSource(String json, URL stream) {
        // read gives null for a non-2xx reply, which means no Icecast status.
        if (json == null) {
            return null;
        }
        try {
            // getJSONObject throws when "icestats" is missing or not an object, and so does a page
            // cut off by MAX_PAGE_CHARS; both make this return null.
            JSONObject status = new JSONObject(json).getJSONObject("icestats");
            JSONArray sources = status.optJSONArray("source");
            if (sources == null) {
                // With no source at all, the loop finds no object and the empty-object result
                // follows.
                sources = new JSONArray().put(status.optJSONObject("source"));
            }
            for (int i = 0; i < sources.length(); i++) {
                JSONObject source = sources.optJSONObject(i);
                if (source != null && stream.getPath().equals(pathOf(source.optString("listenurl")))) {
                    return source;
                }
            }
            return new JSONObject();
        } catch (JSONException e) {
            return null;
        }
    }

    private static String pathOf(String url) {
        try {
            return new URL(url).getPath();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /** The start of the body of a 2xx reply to url; null for any other status. */
    private static String read(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // Connecting and each read may wait up to 15 s.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // A SHOUTcast server sends its pages only to browsers; other clients get the audio stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Throws IOException when the host cannot be reached, which doInBackground turns into
            // onError.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                return null;
            }
            StringBuilder page = new StringBuilder();
            try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                // The cap is checked before each read, so the page may exceed MAX_PAGE_CHARS by up
                // to one buffer of 4096 chars.
                for (int n; page.length() < MAX_PAGE_CHARS && (n = in.read(buffer)) != -1; ) {
                    page.append(buffer, 0, n);
                }
            }
            return page.toString();
        } finally {
            // Runs on every path, including the non-2xx return and a failed read.
            connection.disconnect();
        }
    }
}
