/*
 * Ignores a null layout, and refreshAds does nothing.
 */
package quavonix.islamic.radio.ws;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt here: it shows no ad, so the ad space stays
 * empty and takes no room.
 */
public class AdManager {
    public static void loadContentAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
    }

    public static void refreshAds() {
    }
}
