/*
 * Reads the player type from private shared preferences and defaults to STREAM; an unknown stored
 * name makes valueOf throw IllegalArgumentException.
 */
package quavonix.islamic.radio.ws;

import android.content.Context;

public class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("quavonix.islamic.radio.ws.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
