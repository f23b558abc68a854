/*
 * Builds the pages of a media preview: the base constructor inflates one of three layouts for a
 * still image, a plain video or a live photo, and each subclass's show() fills that layout. Large
 * images go to a tiled scale view and smaller ones to a zoomable photo view. Video and live items
 * create a VideoPlayer bound to a TextureView surface, and they track an INIT/READY/RELEASE state
 * that gates every user action. Detaching the root view releases the player and the surface. Live
 * items also let the user scrub a thumbnail strip and store a chosen cover position in the file's
 * metadata, and setSurfaceSize fits the texture for both video kinds.
 */
package io.github.tellerel;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import io.getstream.photoview.PhotoView;

import io.github.tellerel.ui.GradientTextView;
import io.github.tellerel.ui.ProgressBar;

import java.io.File;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.jcodec.containers.mp4.boxes.MetaValue;
import org.jcodec.movtool.MetadataEditor;

public abstract class PreviewItem {

    /**
     * Not assigned in this class; performClick forwards page taps to it, and taps are simply
     * dropped while it is null.
     */
    View.OnClickListener onClickListener;
    final MediaData media;
    final Activity activity;
    final View root;

    /**
     * isVideo is checked first, so isLivePhoto only changes the layout for videos; a still image
     * with isLivePhoto set still gets the image layout.
     */
    PreviewItem(ViewGroup collection, MediaData media, Activity activity) {
        this.media = media;
        this.activity = activity;
        int layout;
        if (media.isVideo) {
            if (media.isLivePhoto) {
                layout = R.layout.album_live_item;
            } else {
                layout = R.layout.album_video_item;
            }
        } else {
            layout = R.layout.album_image_item;
        }
        LayoutInflater inflater = LayoutInflater.from(collection.getContext());
        // Inflated with the collection as parent so layout params resolve, but not attached;
        // whoever owns the collection must add root itself.
        root = inflater.inflate(layout, collection, false);
    }

    /**
     * Called when the page should load its content; the video kinds ignore repeat calls once their
     * state has left INIT.
     */
    abstract void show();

    /**
     * The listener always receives a null view, so implementations must not rely on the view
     * argument.
     */
    void performClick() {
        if (onClickListener != null) {
            onClickListener.onClick(null);
        }
    }

    static class ImageItem extends PreviewItem {
        private final boolean fullScreen;

        ImageItem(ViewGroup collection, MediaData media, Activity activity,
                  boolean fullScreen) {
            super(collection, media, activity);
            this.fullScreen = fullScreen;
        }

        @Override
        void show() {
            PhotoView photoView = root.findViewById(R.id.album_item_photo_view);
            SubsamplingScaleImageView scaleImageView
                    = root.findViewById(R.id.album_item_scale_iv);
            int width = media.getWidth();
            int height = media.getHeight();
            // Either side reaching 2048 px selects the tiled view; for example 3000x1000 goes
            // there, while 2000x2000 uses the photo view.
            if (width >= 2048 || height >= 2048) {
                // 超大图的加载
                scaleImageView.setExecutor(AlbumConfig.getExecutor());
                photoView.setVisibility(View.GONE);
                scaleImageView.setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);
                scaleImageView.setScaleAndCenter(scaleImageView.getMaxScale(), new PointF(scaleImageView.getSWidth() / 2f, scaleImageView.getSHeight()));
                scaleImageView.setVisibility(View.VISIBLE);
                scaleImageView.setImage(ImageSource.uri(media.getProperUri()));
            } else {
                photoView.setVisibility(View.VISIBLE);
                scaleImageView.setVisibility(View.GONE);
                // With no current request nothing is loaded, and the photo view stays visible but
                // empty.
                AlbumRequest request = Session.request;
                if (request != null) {
                    AlbumConfig.imageLoader.loadPreview(media, photoView, request.previewAsBitmap, false);
                }
            }
            // All three click targets forward to performClick, so a tap anywhere on the page
            // reaches the same listener whichever view is showing.
            photoView.setOnClickListener(v -> performClick());
            scaleImageView.setOnClickListener(v -> performClick());
            root.setOnClickListener(v -> performClick());
            // Outside full-screen mode the background from the layout is kept.
            if (fullScreen) {
                root.setBackgroundColor(Color.BLACK);
            }
        }
    }

    /**
     * The centre play button and the bottom bar are one control set that fades in and out together
     * through alphaAnim.
     */
    static class VideoItem extends PreviewItem {
        private VideoState state = VideoState.INIT;
        /**
         * Holds at most one pending delayed fade, because alphaAnim clears it before each new
         * request; it runs on the looper of the thread that builds the item.
         */
        private final Handler fadeHandler = new Handler();

        private final TextureView textureView;
        private final AppCompatImageView playView;
        private final LinearLayout bottomView;

        private final FrameLayout barFl;
        private final ImageView barIv;
        private final GradientTextView barDurationTv;
        private final ProgressBar bar;
        private final GradientTextView barTotalTv;

        private VideoPlayer player;
        private Surface videoSurface;
        private ObjectAnimator playAnim;
        private ObjectAnimator bottomAnim;

        VideoItem(ViewGroup collection, MediaData media, Activity activity) {
            super(collection, media, activity);
            // Releasing on detach moves the state to RELEASE, so a recycled page never restarts
            // playback through show() or the controls.
            root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {

                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    release();
                }
            });
            // A background tap always shows the controls and schedules them to fade after 2
            // seconds.
            root.setOnClickListener(v -> {
                performClick();
                showPlayView(false);
            });
            textureView = root.findViewById(R.id.texture_view);
            textureView.setOnClickListener(v -> {
                performClick();
                showPlayView(true);
            });
            playView = root.findViewById(R.id.play_view);
            playView.setOnClickListener(v -> {
                // A view at alpha 0 still receives clicks, so taps on the faded button are ignored
                // here; the bar check below does the same.
                if (playView.getAlpha() == 0) return;
                togglePlay();
            });
            bottomView = root.findViewById(R.id.album_video_bottom_ll);
            barFl = root.findViewById(R.id.album_video_play_fl);
            barFl.setOnClickListener(v -> {
                if (bottomView.getAlpha() == 0) return;
                togglePlay();
            });
            barIv = root.findViewById(R.id.album_video_play_iv);
            barDurationTv = root.findViewById(R.id.album_video_duration_tv);
            bar = root.findViewById(R.id.album_video_progress);
            barTotalTv = root.findViewById(R.id.album_video_total_tv);
            // progress is a fraction of the bar; for example 0.25 of an 80000 ms video seeks to
            // 20000 ms and shows 00:20. A fresh 2-second fade then starts so the controls stay up
            // while dragging.
            bar.setOnProgressListener(progress -> {
                if (player == null || state != VideoState.READY) return;
                int duration = player.mediaPlayer.getDuration();
                int position = (int) (progress * duration);
                player.seekTo(position);
                barDurationTv.setText(formatTime(position));
                alphaAnim(0, 2000);
            });
        }

        /**
         * Any pending fade is cancelled first, so only the latest request survives. A positive
         * delay re-posts the same call with delay 0. Each animation starts from the view's current
         * alpha and pauses the previous animator, so an interrupted fade carries on smoothly
         * instead of jumping.
         */
        private void alphaAnim(float alpha, long delay) {
            fadeHandler.removeCallbacksAndMessages(null);
            if (delay > 0) {
                fadeHandler.postDelayed(() -> alphaAnim(alpha, 0), delay);
                return;
            }
            if (playAnim != null) playAnim.pause();
            playAnim = ObjectAnimator.ofFloat(playView, "alpha",
                    playView.getAlpha(), alpha).setDuration(350);
            playAnim.start();
            if (bottomAnim != null) bottomAnim.pause();
            bottomAnim = ObjectAnimator.ofFloat(bottomView, "alpha",
                    bottomView.getAlpha(), alpha).setDuration(350);
            bottomAnim.start();
        }

        private void showPlayView(boolean toggle) {
            if (state == VideoState.INIT) return;
            // Tapping the video (toggle true) hides fully visible controls at once. Any other case
            // shows them and hides them again after 2 seconds.
            if (playView.getAlpha() == 1f && toggle) {
                alphaAnim(0, 0);
            } else {
                alphaAnim(1f, 0);
                alphaAnim(0, 2000);
            }
        }

        /**
         * Does nothing before the player is prepared or after release.
         */
        private void togglePlay() {
            if (!(state == VideoState.READY && player != null)) return;
            if (player.isPlaying()) {
                player.pause();
            } else {
                player.play();
            }
            // This is the combination left by onPrepared, where the big button is shown and the
            // bar is not. The first play tap therefore removes the button at once instead of
            // leaving it over the video.
            if (playView.getAlpha() == 1f && bottomView.getAlpha() == 0f) {
                playView.setAlpha(0f);
            }
        }

        /**
         * For the owner to stop playback, for example when the page is left; it does nothing
         * unless the item is prepared and actually playing.
         */
        void pause() {
            if (!(state == VideoState.READY && player != null)) return;
            if (player.isPlaying()) {
                player.pause();
            }
        }

        /**
         * Converts milliseconds to mm:ss, and minutes do not wrap into hours; for example 3725000
         * ms gives 3725 s, so 62 minutes and 5 seconds, shown as 62:05.
         */
        private String formatTime(int duration) {
            int seconds = (duration / 1000) % 60;
            int minutes = (duration / 1000) / 60;
            return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        }

        /**
         * Can be called more than once; RELEASE is final, so all later controls and show() calls
         * stay inert. The player is released before the surface it draws into.
         */
        private void release() {
            if (state == VideoState.RELEASE) return;
            state = VideoState.RELEASE;
            if (player != null) {
                player.release();
            }
            if (videoSurface != null) {
                videoSurface.release();
            }
            videoSurface = null;
            player = null;
        }

        /**
         * The player is created at once, but prepare waits in onSurfaceTextureAvailable until a
         * surface exists to render into.
         */
        @Override
        void show() {
            if (state != VideoState.INIT) return;
            player = new VideoPlayer(media.getProperUri(), getListener());
            textureView.setVisibility(View.VISIBLE);
            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
                    // Kept in a field so release() can free the Surface that wraps the texture.
                    videoSurface = new Surface(surface);
                    player.setSurface(videoSurface);
                    player.prepare();
                }

                @Override
                public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {

                }

                @Override
                public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
                    // Returning true lets TextureView release the SurfaceTexture itself.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {

                }
            });
        }

        /**
         * Maps player callbacks onto the controls; onPrepared is what moves the state to READY and
         * unlocks them.
         */
        private VideoPlayer.VideoPlayerListener getListener() {
            return new VideoPlayer.VideoPlayerListener() {
                @Override
                public void onStart() {
                    // Playing shows pause icons on both the centre button and the bar; onStop
                    // switches both back to play icons.
                    playView.setImageResource(R.drawable.pause_btn);
                    barIv.setImageResource(R.drawable.pause);
                }

                @Override
                public void onStop() {
                    playView.setImageResource(R.drawable.play_btn);
                    barIv.setImageResource(R.drawable.play);
                }

                @Override
                public void onPrepared(int width, int height) {
                    // The texture is sized to the video before the button appears; READY is set
                    // last, so controls stay locked until sizing is done.
                    setSurfaceSize(root, textureView, width, height, activity);
                    playView.setAlpha(1f);
                    state = VideoState.READY;
                }

                @Override
                public void onVideoSizeChanged(int width, int height) {
                    setSurfaceSize(root, textureView, width, height, activity);
                }

                @Override
                public void onCompletion() {
                    // At the end the video is rewound to 0 and paused, and the controls are shown
                    // again and then faded after 2 seconds.
                    player.seekTo(0);
                    player.pause();
                    showPlayView(false);
                }

                @Override
                public void onError() {
                    // Hiding the button leaves no visible way to start playback after a player
                    // error.
                    playView.setVisibility(View.GONE);
                }

                @Override
                public void onPlaying(int current, int total) {
                    // Progress is the played fraction; for example 30000 of 120000 ms gives 0.25,
                    // shown as 00:30 of 02:00.
                    bar.setProgress(current / (float) total);
                    barTotalTv.setText(formatTime(total));
                    barDurationTv.setText(formatTime(current));
                }
            };
        }

    }


    /**
     * INIT until the player reports prepared, READY while usable, and RELEASE after the view
     * detaches.
     */
    public enum VideoState {INIT, READY, RELEASE}

    static class LiveItem extends PreviewItem {

        private VideoState state = VideoState.INIT;
        /**
         * Set by playAfterInit and read only in onPrepared.
         */
        private boolean autoPlay = false;
        private final TextureView textureView;
        private VideoPlayer player;
        private Surface videoSurface;

        private final ImageView selectSign;
        private final FrameLayout selectBottom;
        private final LinearLayout selectLl;
        private final ImageView selectRect;
        private final ImageView selectCircle;
        private ImageView selectHint;

        /**
         * Loaded on a background thread, so it is null until that finishes or if loading failed;
         * onPrepared and seekToCover treat null as having no stored cover.
         */
        private MetadataEditor metadataEditor;
        private Toast curToast;

        LiveItem(ViewGroup collection, MediaData media, Activity activity) {
            super(collection, media, activity);
            // Parsing the file's metadata happens off the calling thread; failures are only
            // logged.
            new Thread(() -> {
                try {
                    metadataEditor = MetadataEditor.createFrom(new File(media.getPath()));
                } catch (Exception e) {
                    LogProxy.e("PreviewItem", e);
                }
            }).start();
            root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {

                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    release();
                }
            });
            root.setOnClickListener(v -> {
                //点击背景隐藏
                selectHint.setVisibility(View.GONE);
            });
            textureView = root.findViewById(R.id.texture_view);
            textureView.setOnClickListener(v -> {
                //点击视频窗口也隐藏
                selectHint.setVisibility(View.GONE);
            });
            // A long press replays the clip from the start with a short vibration, but only when
            // prepared and idle. Returning true consumes the press, so no click follows it.
            textureView.setOnLongClickListener(v -> {
                if (state == VideoState.READY && !player.isPlaying()) {
                    cameraVibrate();
                    player.seekTo(0);
                    player.play();
                }
                return true;
            });

            selectSign = root.findViewById(R.id.live_select_sign);
            selectBottom = root.findViewById(R.id.live_select_bottom);
            selectLl = root.findViewById(R.id.live_select_ll);
            selectRect = root.findViewById(R.id.live_select_rect);
            selectCircle = root.findViewById(R.id.live_select_circle);
            selectHint = root.findViewById(R.id.live_select_hint);

            // Fills the strip with ten equal-width thumbnails taken at even steps; for example a
            // 3000 ms clip gives snapshots at 0, 300, 600 and so on up to 2700 ms.
            File videoFile = new File(media.getPath());
            for (int i = 0; i < 10; i++) {
                ImageView img = new ImageView(activity);
                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                img.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                AlbumConfig.imageLoader.loadVideoSnapshot(videoFile, img, media.duration / 10 * i);
                selectLl.addView(img);
            }
            // Stores the player's current position in milliseconds under the cover key and saves
            // the file, then moves the cover marker. The marker uses the same 250 dp mapping as
            // onPrepared; for example 1500 of 3000 ms gives offset 0, the strip centre. Any
            // earlier toast is cancelled so repeated taps do not queue up. Any exception is logged
            // instead of crashing the page.
            selectHint.setOnClickListener(v -> {
                try {
                    Map<String, MetaValue> meta = metadataEditor.getKeyedMeta();
                    int currentPosition = player.mediaPlayer.getCurrentPosition();
                    meta.put("snapshot-cover", MetaValue.createInt(currentPosition));
                    metadataEditor.save(true);
                    float moveWidth = Utils.dp2px(250);
                    float x = moveWidth * ((float) currentPosition / media.duration - 0.5f);
                    selectCircle.setTranslationX(x);
                    if (curToast != null) curToast.cancel();
                    curToast = Toast.makeText(activity, "设置成功", Toast.LENGTH_SHORT);
                    curToast.show();
                    // convert
                    AlbumConfig.callback.onSaveBitmap(getFrameAtTime(media.getPath(), currentPosition));
                } catch (Exception e) {
                    LogProxy.e("PreviewItem", e);
                }
            });
            // rate is the touch x as a fraction of the strip, clamped so the selection rectangle's
            // half width never runs past either end. For example, with a 1000 px strip and a 100
            // px rectangle, minRate is 0.05, and a touch at 20 px becomes 0.05. Down pauses and
            // hides the hint, move keeps seeking, and up shows the hint under the rectangle.
            selectLl.setOnTouchListener((v, event) -> {
                float minRate = selectRect.getWidth() * 0.5f / selectLl.getWidth();
                float rate = Math.min(Math.max(event.getX() / selectLl.getWidth(), minRate), 1f - minRate);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        player.pause();
                        selectHint.setVisibility(View.GONE);
                        player.seekTo((int) (media.getDuration() * rate));
                        selectRect.setTranslationX(selectLl.getWidth() * (rate - 0.5f));
                        break;
                    case MotionEvent.ACTION_MOVE:
                        player.seekTo((int) (media.getDuration() * rate));
                        selectRect.setTranslationX(selectLl.getWidth() * (rate - 0.5f));
                        break;
                    case MotionEvent.ACTION_UP:
                        selectHint.setVisibility(View.VISIBLE);
                        selectHint.setTranslationX(selectLl.getWidth() * (rate - 0.5f));
                        v.performClick();
                        break;
                }
                // Returning true keeps the move and up events of the gesture coming to this
                // listener.
                return true;
            });

        }

        /**
         * Unlike VideoItem, the player is only created once the surface exists, so player stays
         * null until then.
         */
        @Override
        void show() {
            if (state != VideoState.INIT) return;
            textureView.setVisibility(View.VISIBLE);
            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
                    videoSurface = new Surface(surface);
                    player = new VideoPlayer(media.getProperUri(), getListener());
                    player.setSurface(videoSurface);
                    player.prepare();
                }

                @Override
                public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {

                }

                @Override
                public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {

                }
            });
        }

        /**
         * Starts playback only when prepared and not already playing.
         */
        void play() {
            if (state != VideoState.READY) return;
            if (player == null || player.isPlaying()) return;
            player.play();
        }

        /**
         * Only takes effect if onPrepared has not run yet; after that, play() must be called
         * instead.
         */
        void playAfterInit() {
            autoPlay = true;
        }

        /**
         * Same teardown as VideoItem: after this the item stays in RELEASE and the player fields
         * are null.
         */
        private void release() {
            if (state == VideoState.RELEASE) return;
            state = VideoState.RELEASE;
            if (player != null) {
                player.release();
            }
            if (videoSurface != null) {
                videoSurface.release();
            }
            videoSurface = null;
            player = null;
        }

        private VideoPlayer.VideoPlayerListener getListener() {
            return new VideoPlayer.VideoPlayerListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onStop() {

                }

                @Override
                public void onPrepared(int width, int height) {
                    // Guards against callbacks arriving after release() has cleared the player.
                    if (player == null) return;
                    setSurfaceSize(root, textureView, width, height, activity);
                    selectSign.setVisibility(View.VISIBLE);
                    state = VideoState.READY;
                    player.seekTo(0);
                    if (autoPlay) {
                        player.play();
                    }
                    Map<String, MetaValue> meta = metadataEditor == null ? Collections.emptyMap() : metadataEditor.getKeyedMeta();
                    MetaValue value = meta.get("snapshot-cover");
                    // Uses the stored cover or 1000 ms, clamped to 0.07 to 0.93 of the duration.
                    // For example, with no key in a 3000 ms clip the fraction is 0.333, so x is
                    // about 250 dp times -0.167, roughly 42 dp left of centre. A 100 ms cover
                    // gives 0.033, which is raised to 0.07.
                    int position = value == null ? 1000 : value.getInt();
                    float len = (float) position / media.duration;
                    float clamped = Math.min(Math.max(len, 0.07f), 0.93f);
                    float moveWidth = Utils.dp2px(250);
                    float x = moveWidth * (clamped - 0.5f);
                    selectCircle.setTranslationX(x);
                    selectRect.setTranslationX(x);
                    selectBottom.setVisibility(View.VISIBLE);
                    selectCircle.setVisibility(View.VISIBLE);
                }

                @Override
                public void onVideoSizeChanged(int width, int height) {
                    if (player == null) return;
                    setSurfaceSize(root, textureView, width, height, activity);
                }

                @Override
                public void onCompletion() {
                    // At the end the clip returns to the cover frame and pauses, so the idle page
                    // shows the chosen cover.
                    if (player == null) return;
                    seekToCover();
                    player.pause();
                }

                @Override
                public void onError() {

                }

                @Override
                public void onPlaying(int current, int total) {

                }
            };
        }

        /**
         * Same lookup and 1000 ms default as onPrepared; the player must be non-null when this is
         * called.
         */
        private void seekToCover() {
            Map<String, MetaValue> meta = metadataEditor == null ? Collections.emptyMap() : metadataEditor.getKeyedMeta();
            MetaValue value = meta.get("snapshot-cover");
            int position = value == null ? 1000 : value.getInt();
            player.seekTo(position);
        }

        /**
         * The retriever takes microseconds, so the millisecond time is multiplied by 1000.
         * OPTION_CLOSEST_SYNC returns the nearest sync frame, which may sit slightly away from the
         * requested time. The result is null when retrieval fails.
         */
        public static Bitmap getFrameAtTime(String videoPath, int timeInMilliseconds) {
            Bitmap bitmap = null;
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(videoPath);
                bitmap = retriever.getFrameAtTime(timeInMilliseconds * 1000L,
                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                retriever.release();
            } catch (Exception e) {
                LogProxy.e("PreviewItem", e);
            }
            return bitmap;
        }

        /**
         * Uses VibratorManager from Android S, a one-shot VibrationEffect from O, and the older
         * vibrate(long) before that; each vibration lasts 100 ms.
         */
        private void cameraVibrate() {
            Vibrator vibrator;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager vibratorManager =
                        (VibratorManager) activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                vibrator = vibratorManager.getDefaultVibrator();
            } else {
                vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(100);
            }
        }
    }

    /**
     * Fits the video's aspect ratio inside the root view, then caps the height at 4/3 of the
     * screen width. For example, in a 1080x1920 container a 1080x1920 video first fits at
     * 1080x1920. The cap is 1440, so it shrinks to 810x1440. A 1920x1080 video gets 1079x607 and
     * is not capped.
     */
    private static void setSurfaceSize(View contentView, TextureView textureView,
                                       int videoWidth, int videoHeight, Activity activity) {
        int containWidth = contentView.getWidth();
        int containHeight = contentView.getHeight();
        // Returns without resizing while either video size or container size is unknown, for
        // example before layout.
        if (videoWidth <= 0 || videoHeight <= 0) return;
        if (containWidth <= 0 || containHeight <= 0) return;
        float ratio = videoWidth / (float) videoHeight;
        //尝试用满width
        int maxHeight = (int) (containWidth / ratio);
        if (maxHeight > containHeight) {//高度装不下,根据高度设置
            maxHeight = containHeight;
        }
        int maxWidth = (int) (maxHeight * ratio);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int maxSize = (int) (displayMetrics.widthPixels * 4.0 / 3);
        if (maxHeight > maxSize) {
            maxWidth = maxWidth * maxSize / maxHeight;
            maxHeight = maxSize;
        }
        ViewGroup.LayoutParams layoutParams = textureView.getLayoutParams();
        // setLayoutParams is skipped when nothing changed, which avoids a needless relayout on
        // repeated size callbacks.
        if (layoutParams.width == maxWidth && layoutParams.height == maxHeight) return;
        layoutParams.width = maxWidth;
        layoutParams.height = maxHeight;
        textureView.setLayoutParams(layoutParams);
    }

}
