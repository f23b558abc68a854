/*
 * Declares host callbacks for previewing a MediaData list, requesting a live photo download that
 * returns a boolean, and saving a Bitmap.
 */
package io.github.tellerel.interfaces;

import android.graphics.Bitmap;

import io.github.tellerel.MediaData;

import java.util.List;

public interface FilterPreviewCallback {

    boolean onDownloadLivePhoto(MediaData mediaData);

    void onPreview(List<MediaData> list);

    void onSaveBitmap(Bitmap bitmap);
}
