/*
 * config() returns one shared AlbumConfig; from() records the application context and wraps the
 * activity in a new AlbumRequest.
 */
package io.github.tellerel;

import android.app.Activity;

public class EasyAlbum {
    private static final AlbumConfig CONFIG = new AlbumConfig();

    public static AlbumConfig config() {
        return CONFIG;
    }

    public static AlbumRequest from(Activity activity) {
        Session.appContext = activity.getApplicationContext();
        return new AlbumRequest(activity);
    }
}
