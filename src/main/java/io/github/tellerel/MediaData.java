package io.github.tellerel;

import android.net.Uri;

import java.io.File;

/**
 * One photo or video of the album: a file of the app's own folders or a MediaStore row.
 * A live photo is an mp4 (isVideo) with its cover time in the file's metadata.
 */
public class MediaData {
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 3;

    public long id;
    public String path;
    public String name;
    /** Folder path the file lies in. */
    public String parent;
    public int mediaType;
    public boolean isVideo;
    public boolean isLivePhoto;
    public int width;
    public int height;
    /** Milliseconds; 0 for images. */
    public long duration;
    /** Seconds, as MediaStore's DATE_MODIFIED. */
    public long modifiedTime;
    /** content:// Uri of a MediaStore row; null for own files, which use their file Uri. */
    public Uri uri;

    public MediaData(long id, String path, Uri uri, boolean isVideo, boolean isLivePhoto) {
        this.id = id;
        this.path = path;
        this.uri = uri;
        File file = new File(path);
        this.name = file.getName();
        this.parent = file.getParent() == null ? "" : file.getParent();
        this.isVideo = isVideo;
        this.isLivePhoto = isLivePhoto;
        this.mediaType = isVideo ? MEDIA_TYPE_VIDEO : MEDIA_TYPE_IMAGE;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getPath() {
        return path;
    }

    public long getDuration() {
        return duration;
    }

    public Uri getProperUri() {
        return uri != null ? uri : Uri.fromFile(new File(path));
    }
}
