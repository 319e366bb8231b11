/*
 * Holds one parsed SHOUTcast status line. parse builds it from the tag-stripped 7.html text and
 * returns null for anything that is not such a line, so RadioStatusTask uses a null result to tell
 * a SHOUTcast page from other replies. empty() is a shared placeholder with zero counts and an
 * empty title.
 */
package com.cynelia.maulidnabimp3offline;

/** A SHOUTcast stream's status, as the one line of its server's 7.html page gives it. */
public final class ShoutcastMetadata {

    /**
     * All fields are zero, so status is 0, which reads as a stream that is down.
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 while a source is on air, 0 when the stream is down. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    public ShoutcastMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one shared instance that stands for "no status"; callers compare with it by reference. */
    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    /**
     * The status in a 7.html line "currentListeners,status,peakListeners,maxListeners,uniqueListeners,
     * bitrate,songTitle" (the title may hold commas), or null when line is not one.
     */
    static ShoutcastMetadata parse(String line) {
        // The limit of 7 keeps commas in the title, e.g. "12,1,30,100,9,128,A, B" gives a title of
        // "A, B".
        String[] values = line.split(",", 7);
        // A line with fewer than six commas, e.g. an HTML error text, is not a status line.
        if (values.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                // Spaces around numbers are allowed; any non-integer field makes the whole line
                // count as not a status line.
                numbers[i] = Integer.parseInt(values[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // E.g. "12,1,30,100,9,128,Song" gives 12 current listeners, status 1, a peak of 30, a
        // maximum of 100, 9 unique listeners, 128 kbit/s and the title "Song".
        return new ShoutcastMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                values[6].trim());
    }

    /** The song on air; empty when there is none. */
    public String getSongTitle() {
        return songTitle;
    }
}
