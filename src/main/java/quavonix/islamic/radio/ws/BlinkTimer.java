/*
 * Repeats a task on the thread whose looper created the Handler: each run calls the task, then
 * reposts itself after interval milliseconds while running stays true.
 */
package quavonix.islamic.radio.ws;

import android.os.Handler;

/**
 * Runs a task every interval while running is set; callers post runnable and clear running.
 */
public class BlinkTimer {
    public final Handler handler = new Handler();
    public final Runnable runnable;
    public volatile boolean running;
    public long interval = 500;

    public BlinkTimer(final Runnable task) {
        this.runnable = new Runnable() {
            public void run() {
                task.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
