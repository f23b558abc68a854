package io.github.tellerel;

import io.github.tellerel.interfaces.AlbumLogger;

/**
 * Forwards the album's logs to the logger the host registered; without one they are dropped.
 */
public class LogProxy {
    private static AlbumLogger logger;

    public static void register(AlbumLogger albumLogger) {
        logger = albumLogger;
    }

    public static void d(String tag, String message) {
        if (logger != null) logger.d(tag, message);
    }

    public static void e(String tag, Throwable e) {
        if (logger != null) logger.e(tag, e);
    }
}
