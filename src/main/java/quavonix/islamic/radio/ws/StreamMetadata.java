/*
 * Turns the body of a stream server's statistics page into listener counts, a bitrate and a song
 * title. parse strips the tags, splits the text on commas and fills a new instance. When the text
 * doesn't fit, it falls back to one shared empty instance.
 */
package quavonix.islamic.radio.ws;

/**
 * A live stream's Shoutcast statistics: "currentlisteners,streamstatus,peaklisteners,
 * maxlisteners,uniquelisteners,bitrate,songtitle" as its /7.html page gives them.
 */
public class StreamMetadata {
    /**
     * Every caller of empty() and every failed parse share this instance, so its fields are all
     * zero and its title is empty.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * The statistics in a /7.html page, or empty() when it holds none. The song title may hold
     * commas.
     */
    public static StreamMetadata parse(String html) {
        String body = html.replaceAll("<[^>]*>", "").trim();
        // A limit of 7 leaves any further commas inside the last field, so "1,1,5,100,3,128,A, B"
        // gives the title "A, B".
        String[] fields = body.split(",", 7);
        // Six numbers with no title are still accepted.
        if (fields.length < 6) {
            return EMPTY;
        }
        try {
            StreamMetadata metadata = new StreamMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.songTitle = fields.length > 6 ? fields[6].trim() : "";
            return metadata;
        } catch (NumberFormatException e) {
            return EMPTY;
        }
    }
}
