package io.github.tellerel;

import android.content.Context;

/**
 * State of the album screen that is open: its request and the application context.
 */
public class Session {
    public static AlbumRequest request;
    static Context appContext;
}
