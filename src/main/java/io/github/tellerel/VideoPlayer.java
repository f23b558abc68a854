/*
 * Wraps one MediaPlayer for a single video, given as a path or a Uri, and forwards its callbacks
 * to one listener. Calls go in order: setSurface and prepare, then play, pause and seekTo once
 * onPrepared has fired; before that the prepared flag is false and they do nothing. While playing,
 * a Runnable on a main-looper Handler reposts itself to report position and duration. Completion,
 * pause and release remove it. After release the MediaPlayer cannot be used again, so a new
 * VideoPlayer is needed for another run.
 */
package io.github.tellerel;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

/**
 * MediaPlayer with the album's listener. Listener calls come on the main thread; while playing,
 * onPlaying reports the position every 200 ms.
 */
public class VideoPlayer {
    public interface VideoPlayerListener {
        void onStart();

        void onStop();

        void onPrepared(int width, int height);

        void onVideoSizeChanged(int width, int height);

        void onCompletion();

        void onError();

        void onPlaying(int current, int total);
    }

    private static final long PROGRESS_INTERVAL = 200;
    public final MediaPlayer mediaPlayer = new MediaPlayer();
    private final Uri uri;
    private final String path;
    private final VideoPlayerListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by the prepared callback and cleared by release. It gates play, pause, seekTo and
     * isPlaying, so MediaPlayer is not driven before it is ready.
     */
    private boolean prepared = false;
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            // The loop ends by itself once playback has stopped or the player was released, so a
            // leftover post reports nothing stale.
            if (!prepared || !mediaPlayer.isPlaying()) return;
            listener.onPlaying(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
            handler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    public VideoPlayer(Uri uri, VideoPlayerListener listener) {
        this(uri, null, listener);
    }

    public VideoPlayer(String path, VideoPlayerListener listener) {
        this(null, path, listener);
    }

    private VideoPlayer(Uri uri, String path, VideoPlayerListener listener) {
        this.uri = uri;
        this.path = path;
        this.listener = listener;
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            listener.onPrepared(mp.getVideoWidth(), mp.getVideoHeight());
        });
        mediaPlayer.setOnVideoSizeChangedListener((mp, w, h) -> listener.onVideoSizeChanged(w, h));
        mediaPlayer.setOnCompletionListener(mp -> {
            handler.removeCallbacks(progress);
            listener.onCompletion();
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            LogProxy.d("VideoPlayer", "error " + what + "/" + extra);
            listener.onError();
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        });
    }

    public void setSurface(Surface surface) {
        mediaPlayer.setSurface(surface);
    }

    /**
     * Prepares asynchronously; a source that cannot be opened reports onError.
     */
    public void prepare() {
        try {
            if (path != null) {
                mediaPlayer.setDataSource(path);
            } else if ("file".equals(uri.getScheme()) || Session.appContext == null) {
                mediaPlayer.setDataSource(uri.getPath());
            } else {
                mediaPlayer.setDataSource(Session.appContext, uri);
            }
            // The result arrives later in the prepared or error listener; onPrepared then reports
            // the video's size.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            LogProxy.e("VideoPlayer", e);
            // A source that cannot be set reaches the same onError as a playback error, so the
            // listener has one failure path.
            listener.onError();
        }
    }

    public void play() {
        if (!prepared) return;
        mediaPlayer.start();
        listener.onStart();
        // Removing first keeps a second play call from running two progress loops at once.
        handler.removeCallbacks(progress);
        handler.post(progress);
    }

    public void pause() {
        if (!prepared) return;
        mediaPlayer.pause();
        handler.removeCallbacks(progress);
        listener.onStop();
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public void seekTo(int ms) {
        if (prepared) mediaPlayer.seekTo(ms);
    }

    public void release() {
        handler.removeCallbacks(progress);
        // Cleared before the player is released, so a progress run that still executes stops at
        // its prepared check.
        prepared = false;
        mediaPlayer.release();
    }
}
