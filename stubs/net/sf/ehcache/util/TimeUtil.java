// Stand-in for the cache framework's TimeUtil: conversions between milliseconds and whole seconds.
package net.sf.ehcache.util;

public final class TimeUtil {

    private TimeUtil() {
    }

    public static int toSecs(long millis) {
        // Truncates, so 1999 ms gives 1 s; ehcache's TimeUtil rounds up instead.
        return (int) (millis / 1000);
    }

    public static long toMillis(int secs) {
        return secs * 1000L;
    }
}
