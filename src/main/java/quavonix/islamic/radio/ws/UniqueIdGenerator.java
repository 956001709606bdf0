/*
 * Hands out increasing ints from one process-wide atomic counter; the first call returns 1001, and
 * concurrent callers each get a different value.
 */
package quavonix.islamic.radio.ws;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes and ids that differ within one run of the app.
 */
public class UniqueIdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    public static int next() {
        return lastId.incrementAndGet();
    }
}
