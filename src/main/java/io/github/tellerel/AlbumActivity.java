/*
 * Runs the album screen. onCreate takes the pending request from Session and loads media on the
 * album executor, either by scanning the app's folders or by querying the MediaStore. group()
 * splits the result into folders, and showFolders then builds the tabs on the main thread.
 * Selecting a tab sets currentFolder, which the grid adapter reads together with the pick-mode
 * selection. The preview calls back into downloadPreview and deletePreview, which change the
 * shared folder lists and refresh the grid.
 */
package io.github.tellerel;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import io.github.tellerel.ui.ClickHelper;
import io.github.tellerel.ui.GridItemDecoration;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The album screen. Own album: the app's captures under getExternalFilesDir(null)/&lt;filter&gt;/,
 * one tab per filter folder after "全部", newest first; a tap opens the preview. Pick mode: the
 * MediaStore's photos and videos; a tap selects (one kind only) and confirm hands the selection
 * to the host.
 */
public class AlbumActivity extends AppCompatActivity {
    private static final String TAG = "AlbumActivity";
    static final String ALL = "全部";
    /**
     * The same span count drives both the grid layout and its item decoration, so the spacing
     * matches the columns.
     */
    private static final int SPAN = 4;

    /**
     * Tabs are added in this list's order, so a tab's position indexes it directly; index 0 is
     * always "全部" once loaded.
     */
    private final List<Folder> folders = new ArrayList<>();
    /**
     * Pick-mode selection in tap order; its first element decides which media type may be added
     * next.
     */
    private final List<MediaData> selected = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AlbumRequest request;
    /**
     * Null until showFolders runs, so the grid shows no items while loading.
     */
    private Folder currentFolder;
    private Preview preview;
    private TabLayout tabLayout;
    private GridAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_activity);
        request = Session.request;
        // Without a pending request there is nothing to show, so the screen closes at once.
        if (request == null) {
            finish();
            return;
        }
        ClickHelper.listen(findViewById(R.id.album_back), this::onBackPressed);
        TextView confirm = findViewById(R.id.album_confirm);
        confirm.setVisibility(request.ownAlbum ? View.GONE : View.VISIBLE);
        ClickHelper.listen(confirm, this::confirm);
        ((TextView) findViewById(R.id.album_title)).setText(request.ownAlbum ? "相册" : "选择照片或视频");

        RecyclerView grid = findViewById(R.id.album_grid);
        grid.setLayoutManager(new GridLayoutManager(this, SPAN));
        grid.addItemDecoration(new GridItemDecoration(this, SPAN, Utils.dp2px(2), false));
        if (AlbumConfig.itemAnimator != null) grid.setItemAnimator(AlbumConfig.itemAnimator);
        adapter = new GridAdapter();
        grid.setAdapter(adapter);

        tabLayout = findViewById(R.id.album_tab);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab positions match indexes in folders because showFolders adds one tab per
                // folder in list order.
                currentFolder = folders.get(tab.getPosition());
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // When the preview changes the lists, this callback redraws the grid.
        preview = new Preview(this, findViewById(R.id.album_preview_container), () -> adapter.notifyDataSetChanged());

        boolean own = request.ownAlbum;
        AlbumConfig.getExecutor().execute(() -> {
            List<MediaData> all;
            try {
                // A failing scan or query is logged and treated as an empty album, which still
                // reaches showFolders and its empty toast.
                all = own ? scanOwnFolders() : queryMediaStore();
            } catch (Exception e) {
                LogProxy.e(TAG, e);
                all = new ArrayList<>();
            }
            List<Folder> result = group(all);
            // Views may only be touched on the main thread, so the grouped result is posted back
            // there.
            mainHandler.post(() -> showFolders(result));
        });
    }

    @Override
    public void onBackPressed() {
        // Back closes an open preview first and leaves the album only when no preview is showing.
        if (preview != null && preview.isShowing()) {
            preview.close();
        } else {
            super.onBackPressed();
        }
    }

    private List<MediaData> scanOwnFolders() {
        List<MediaData> all = new ArrayList<>();
        File root = getExternalFilesDir(null);
        // A missing or unreadable root gives null here, and the method then returns an empty list.
        File[] dirs = root == null ? null : root.listFiles(File::isDirectory);
        if (dirs == null) return all;
        for (File dir : dirs) {
            File[] files = dir.listFiles(File::isFile);
            if (files == null) continue;
            for (File file : files) {
                String name = file.getName();
                // The file name decides the kind: "image_*.jpg" is a photo, "video_*.mp4" is a
                // video, and "live_*.mp4" is a live photo counted as a video; "video_1.jpg"
                // matches none and is skipped.
                boolean image = name.startsWith("image_") && name.endsWith(".jpg");
                boolean live = name.startsWith("live_") && name.endsWith(".mp4");
                boolean video = live || name.startsWith("video_") && name.endsWith(".mp4");
                if (!image && !video) continue;
                // These files have no MediaStore row, so the id is the path's hash and there is no
                // content Uri.
                MediaData media = new MediaData(file.getAbsolutePath().hashCode(), file.getAbsolutePath(), null, video, live);
                // lastModified is in milliseconds; dividing by 1000 gives seconds like the
                // MediaStore's DATE_MODIFIED, so group() compares like units.
                media.modifiedTime = file.lastModified() / 1000;
                if (video) {
                    readVideoInfo(media);
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Only the header is read for the size; no pixels are decoded.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    media.width = options.outWidth;
                    media.height = options.outHeight;
                }
                all.add(media);
            }
        }
        return all;
    }

    private static void readVideoInfo(MediaData media) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // If the file can't be read, the exception is logged and duration, width and height
            // keep whatever values they had before.
            retriever.setDataSource(media.path);
            media.duration = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            media.width = (int) parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            media.height = (int) parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } catch (Exception e) {
            LogProxy.e(TAG, e);
        } finally {
            try {
                // release() is always attempted, and any failure there is swallowed so it cannot
                // hide the result.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Missing or non-numeric metadata counts as 0; for example, null or "abc" both give 0.
     */
    private static long parse(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private List<MediaData> queryMediaStore() {
        List<MediaData> all = new ArrayList<>();
        query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, all);
        query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, all);
        return all;
    }

    private void query(Uri table, boolean video, List<MediaData> out) {
        String[] columns = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT,
                MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.Video.VideoColumns.DURATION};
        // Images drop the last column (DURATION), so indexes 0 to 4 mean the same in both
        // projections and index 5 is read only for videos.
        String[] projection = video ? columns : java.util.Arrays.copyOf(columns, 5);
        try (Cursor cursor = getContentResolver().query(table, projection, null, null, null)) {
            // The resolver may return null instead of a cursor; that table then adds nothing.
            if (cursor == null) return;
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String path = cursor.getString(1);
                // Rows without a file path are skipped, since folder grouping and copying need a
                // path.
                if (path == null) continue;
                // Picked MediaStore entries are never marked as live photos.
                MediaData media = new MediaData(id, path, ContentUris.withAppendedId(table, id), video, false);
                media.width = cursor.getInt(2);
                media.height = cursor.getInt(3);
                media.modifiedTime = cursor.getLong(4);
                if (video) media.duration = cursor.getLong(5);
                out.add(media);
            }
        }
    }

    /**
     * "全部" first, then one folder per directory: in the configured filter order where a name is
     * listed there, otherwise by the folder comparator. Every list is newest first.
     */
    private static List<Folder> group(List<MediaData> all) {
        // Sorts the shared list in place, newest first. Every folder is filled in this order, so
        // each folder is newest first too.
        Collections.sort(all, (a, b) -> Long.compare(b.modifiedTime, a.modifiedTime));
        Map<String, Folder> byName = new LinkedHashMap<>();
        for (MediaData media : all) {
            // Grouping uses only the last segment of the parent directory, so two directories with
            // the same name share one folder.
            String name = new File(media.parent).getName();
            Folder folder = byName.get(name);
            if (folder == null) {
                folder = new Folder(name);
                byName.put(name, folder);
            }
            folder.mediaList.add(media);
        }
        List<Folder> list = new ArrayList<>(byName.values());
        if (AlbumConfig.folderComparator != null) Collections.sort(list, AlbumConfig.folderComparator);
        List<String> order = AlbumConfig.filterNameOrder;
        // Collections.sort is stable, so folders missing from the order all rank as MAX_VALUE and
        // keep the comparator's order after the listed ones; with order [A, B] and folders C, B, A
        // the result is A, B, C.
        Collections.sort(list, Comparator.comparingInt(f -> {
            int i = order.indexOf(f.name);
            return i < 0 ? Integer.MAX_VALUE : i;
        }));
        Folder allFolder = new Folder(ALL);
        allFolder.mediaList.addAll(all);
        // "全部" is inserted after sorting, so it always stays first.
        list.add(0, allFolder);
        return list;
    }

    private void showFolders(List<Folder> result) {
        // The activity may have closed while loading ran; its views are then left alone.
        if (isFinishing() || isDestroyed()) return;
        folders.clear();
        folders.addAll(result);
        currentFolder = folders.get(0);
        tabLayout.removeAllTabs();
        for (Folder folder : folders) {
            TabLayout.Tab tab = tabLayout.newTab().setText(folder.name);
            Integer icon = AlbumConfig.resIdMap.get(folder.name);
            if (icon != null) tab.setIcon(icon);
            // Tabs are added unselected; selecting the first one below then fires the listener for
            // it.
            tabLayout.addTab(tab, false);
        }
        TabLayout.Tab first = tabLayout.getTabAt(0);
        if (first != null) first.select();
        adapter.notifyDataSetChanged();
        // "全部" holds every item, so its being empty means nothing was found at all.
        if (folders.get(0).mediaList.isEmpty()) {
            Toast.makeText(this, "相册为空", Toast.LENGTH_SHORT).show();
        }
    }

    private void onItemClick(MediaData media) {
        if (request.ownAlbum) {
            // The preview removes deleted items from the list it is given, so it gets a copy.
            preview.show(new ArrayList<>(currentFolder.mediaList), media);
            return;
        }
        // Tapping an item that is already selected deselects it.
        if (selected.remove(media)) {
            adapter.notifyDataSetChanged();
            return;
        }
        // Kinds can't be mixed: with a photo selected, tapping a video only shows the toast.
        if (!selected.isEmpty() && selected.get(0).mediaType != media.mediaType) {
            Toast.makeText(this, "只能选择同一类型的照片或视频", Toast.LENGTH_SHORT).show();
            return;
        }
        selected.add(media);
        adapter.notifyDataSetChanged();
    }

    private void confirm() {
        if (selected.isEmpty()) {
            Toast.makeText(this, "请选择照片或视频", Toast.LENGTH_SHORT).show();
            return;
        }
        // Callers get a copy, so the list they receive does not depend on selected.
        List<MediaData> result = new ArrayList<>(selected);
        // The request's callback runs first, then the global preview callback, and both receive
        // the same list.
        if (request.callback != null) request.callback.onResult(result);
        if (AlbumConfig.callback != null) AlbumConfig.callback.onPreview(result);
        finish();
    }

    /**
     * Live photos go to the host first (saved as the phone's own live photo where it can); other
     * items, and live photos the host cannot save, are copied into the system album.
     */
    void downloadPreview(MediaData media) {
        if (media == null) return;
        // If the host saves the live photo itself, it returns true and the copy below is skipped;
        // false falls through to a plain file copy.
        if (media.isLivePhoto && AlbumConfig.callback != null && AlbumConfig.callback.onDownloadLivePhoto(media)) {
            Toast.makeText(this, "已保存到相册", Toast.LENGTH_SHORT).show();
            return;
        }
        // The resolver is taken here on the main thread and then used on the worker thread.
        ContentResolver resolver = getContentResolver();
        AlbumConfig.getExecutor().execute(() -> {
            boolean ok = false;
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, media.name);
                values.put(MediaStore.MediaColumns.MIME_TYPE, media.isVideo ? "video/mp4" : "image/jpeg");
                Uri table = media.isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                // A null Uri leaves ok false, which leads to the failure toast.
                Uri uri = resolver.insert(table, values);
                if (uri != null) {
                    try (InputStream in = new FileInputStream(media.path);
                         OutputStream out = resolver.openOutputStream(uri)) {
                        if (out != null) {
                            byte[] buffer = new byte[8192];
                            int n;
                            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
                            // ok becomes true only after the whole file has been written; any
                            // exception leaves it false.
                            ok = true;
                        }
                    }
                }
            } catch (Exception e) {
                LogProxy.e(TAG, e);
            }
            // ok is reassigned above, so the lambda needs this final copy.
            boolean saved = ok;
            mainHandler.post(() -> Toast.makeText(this, saved ? "已保存到相册" : "保存失败", Toast.LENGTH_SHORT).show());
        });
    }

    /**
     * Deletes the file and drops it from every folder, then lets the preview move on.
     */
    void deletePreview(MediaData media, Runnable callback) {
        if (media == null) return;
        File file = new File(media.path);
        // A file that is already gone counts as deleted; only a failed delete keeps the item and
        // stops here.
        if (file.exists() && !file.delete()) {
            Toast.makeText(this, "删除失败", Toast.LENGTH_SHORT).show();
            return;
        }
        for (Folder folder : folders) {
            // The item is removed from "全部" and from its own folder alike.
            folder.mediaList.remove(media);
        }
        adapter.notifyDataSetChanged();
        // The preview's callback runs only after the lists and grid are updated.
        callback.run();
    }

    private static String formatDuration(long ms) {
        long seconds = ms / 1000;
        // Minutes are not capped: 125000 ms gives "02:05", and 6000000 ms gives "100:00".
        return String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60);
    }

    private class GridAdapter extends RecyclerView.Adapter<GridAdapter.Holder> {
        class Holder extends RecyclerView.ViewHolder {
            final ImageView imageView;
            final ImageView check;
            final TextView duration;

            Holder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.album_grid_iv);
                check = itemView.findViewById(R.id.album_grid_check);
                duration = itemView.findViewById(R.id.album_grid_duration);
            }
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.album_grid_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            // Positions index the current folder, which changes when another tab is selected.
            MediaData media = currentFolder.mediaList.get(position);
            AlbumConfig.imageLoader.loadThumbnail(media, holder.imageView, false, false);
            // In the own album nothing is ever selected, so the check mark stays hidden there.
            holder.check.setVisibility(selected.contains(media) ? View.VISIBLE : View.GONE);
            holder.duration.setVisibility(media.isVideo ? View.VISIBLE : View.GONE);
            // Live photos show "LIVE" instead of a duration; for photos the label is hidden.
            holder.duration.setText(media.isLivePhoto ? "LIVE" : formatDuration(media.duration));
            holder.itemView.setOnClickListener(v -> onItemClick(media));
        }

        @Override
        public int getItemCount() {
            // Before loading finishes there is no folder, so the grid is empty.
            return currentFolder == null ? 0 : currentFolder.mediaList.size();
        }
    }
}
