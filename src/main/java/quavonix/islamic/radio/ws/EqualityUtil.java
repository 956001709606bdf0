/*
 * Null-tolerant equality: two nulls are equal, and null never equals non-null.
 */
package quavonix.islamic.radio.ws;

public class EqualityUtil {
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
