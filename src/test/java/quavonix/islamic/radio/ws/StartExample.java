/*
 * Launches the player activity through Host under Robolectric, then prints Host's description of
 * the whole view tree, reached from the root of the activity's content view.
 */
package quavonix.islamic.radio.ws;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: opens the player screen as Android would and prints what it shows.
 * Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        Host host = new Host();
        Audio536214 activity = host.launch().get();
        System.out.println(Host.describe(activity.findViewById(android.R.id.content).getRootView()));
    }
}
