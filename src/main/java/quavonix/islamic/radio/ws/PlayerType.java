/*
 * The only player type; it is the default that PodcastPreferences falls back to.
 */
package quavonix.islamic.radio.ws;

public enum PlayerType {
    STREAM
}
