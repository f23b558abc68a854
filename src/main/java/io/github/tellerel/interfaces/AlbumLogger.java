/*
 * Receives the album's debug messages and errors, each under a tag.
 */
package io.github.tellerel.interfaces;

public interface AlbumLogger {
    void d(String tag, String message);

    void e(String tag, Throwable e);
}
