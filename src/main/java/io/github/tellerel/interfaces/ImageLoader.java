/*
 * Declares the image-loading operations the UI delegates to: a GIF Drawable, a MediaData preview
 * or thumbnail, and a snapshot from a video File with a long delay argument, each shown in a given
 * ImageView.
 */
package io.github.tellerel.interfaces;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import io.github.tellerel.MediaData;

import java.io.File;

public interface ImageLoader {

    void loadGif(Drawable drawable, ImageView imageView);

    void loadPreview(MediaData mediaData, ImageView imageView, boolean isPreview, boolean isDrawFF000000);

    void loadThumbnail(MediaData mediaData, ImageView imageView, boolean isDisplayGif, boolean isDrawFF000000);

    void loadVideoSnapshot(File file, ImageView imageView, long delay);
}
