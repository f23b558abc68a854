package io.github.tellerel;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

/**
 * One opening of the album. ownAlbum true shows the app's own captures (grouped by filter folder);
 * false picks photos or videos of one kind from the MediaStore.
 */
public class AlbumRequest {
    public interface AlbumCallback {
        void onResult(List<MediaData> selected);
    }

    private final Activity activity;
    public boolean previewAsBitmap = false;
    boolean ownAlbum;
    AlbumCallback callback;

    AlbumRequest(Activity activity) {
        this.activity = activity;
    }

    public void start(boolean ownAlbum, AlbumCallback callback) {
        this.ownAlbum = ownAlbum;
        this.callback = callback;
        Session.request = this;
        activity.startActivity(new Intent(activity, AlbumActivity.class));
    }
}
