/*
 * Shows a pager over a list of media inside a given container, started by show and ended by close.
 * close clears the view, holder and list, then notifies the listener. currentIndex tracks the
 * shown page and drives the title, the folder label and the media passed to the activity's
 * download and delete actions. On a page change, videos on the old page are paused and live photos
 * on the new page are started; both are found through the tags that MediaPagerAdapter puts on each
 * page view. After the activity confirms a delete, the item is removed from both the shared list
 * and the adapter's copy.
 */
package io.github.tellerel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import io.github.tellerel.ui.ClickHelper;
import io.github.tellerel.ui.PreviewViewPager;

import java.util.List;

final class Preview implements PreviewAbstract {
    private static final String TAG = "Preview";
    private View rootView;
    private PreviewHolder holder;
    final ViewGroup previewContainer;
    final PreviewEventListener eventListener;
    List<MediaData> mediaList;
    private final AlbumActivity activity;
    /**
     * Index into mediaList of the shown page, kept in step with the pager's current item.
     */
    private int currentIndex = 0;

    interface PreviewEventListener {
        void onClose();
    }


    Preview(AlbumActivity activity, ViewGroup previewContainer, PreviewEventListener eventListener) {
        this.activity = activity;
        this.previewContainer = previewContainer;
        this.eventListener = eventListener;
    }

    void show(List<MediaData> mediaList, MediaData selected) {
        // A second show while already showing is ignored, so the first list and selection stay.
        if (rootView == null) {
            initView(mediaList, selected);
        }
    }

    void close() {
        if (rootView != null) {
            previewContainer.setVisibility(View.GONE);
            previewContainer.removeView(rootView);
            rootView = null;
            holder = null;
            mediaList = null;
            // The listener runs only after state is cleared, so isShowing already returns false
            // inside it.
            eventListener.onClose();
        }
    }


    boolean isShowing() {
        return rootView != null;
    }

    private void initView(List<MediaData> mediaList, MediaData selected) {
        this.mediaList = mediaList;
        // A selected item that is not in the list makes indexOf return -1, which falls back to the
        // first page.
        currentIndex = Math.max(mediaList.indexOf(selected), 0);
        View v = LayoutInflater.from(previewContainer.getContext())
                .inflate(R.layout.album_preview, previewContainer, false);
        rootView = v;
        previewContainer.setVisibility(View.VISIBLE);
        previewContainer.addView(v);


        holder = new PreviewHolder(v);
        // 拦截背后的点击事件
        v.setOnClickListener(_v -> LogProxy.d(TAG, "click preview"));

        initPager();

        holder.updateTitleTv();
        ClickHelper.listen(holder.backIv, this::close);

        ClickHelper.listen(holder.downloadIv, () -> {
            activity.downloadPreview(getCurrentMedia());
        });

        ClickHelper.listen(holder.deleteIv, () -> {
            activity.deletePreview(getCurrentMedia(), () -> {
                // The position is read from the pager at the moment the delete callback runs.
                int currentDeletedIndex = holder.viewPager.getCurrentItem();
                // This removes from the list passed to show, which the caller also holds; the
                // adapter's separate copy is updated below.
                this.mediaList.remove(currentDeletedIndex);
                if (this.mediaList.isEmpty()) {
                    close();
                    return;
                }
                // If the last page was deleted, step back one: deleting index 4 of 5 leaves 4
                // items, so currentIndex becomes 3. Otherwise the next item has moved into the
                // same index.
                currentIndex = currentDeletedIndex == this.mediaList.size() ? currentDeletedIndex - 1 : currentDeletedIndex;

                MediaPagerAdapter adapter = (MediaPagerAdapter) holder.viewPager.getAdapter();
                if (adapter == null) {
                    return;
                }
                adapter.removeAt(currentDeletedIndex);
                // Setting the adapter again makes the pager rebuild its pages rather than keep the
                // view of the removed item.
                holder.viewPager.setAdapter(adapter);
                holder.viewPager.setCurrentItem(currentIndex, false);
                holder.updateTitleTv();

            });
        });
    }

    @Override
    public Context getContext() {
        return previewContainer.getContext();
    }

    @Override
    public void selectedItem(MediaData media) {
        int position = mediaList.indexOf(media);
        if (position < 0) return;
        currentIndex = position;
        holder.viewPager.setCurrentItem(position);
    }

    @Override
    public MediaData getCurrentMedia() {
        // Returns null instead of throwing when currentIndex is past the end.
        return currentIndex < mediaList.size() ? mediaList.get(currentIndex) : null;
    }

    private void initPager() {
        MediaPagerAdapter adapter = new MediaPagerAdapter(mediaList, activity,
                false, null);

        PreviewViewPager viewPager = holder.viewPager;
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currentIndex);
        // Keeps two pages attached on each side of the current one, so neighbouring page views
        // stay alive while swiping.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // before must be read from currentIndex here, before currentIndex is overwritten
                // below.
                if (currentIndex != position) {
                    MediaData before = mediaList.get(currentIndex);
                    MediaData after = mediaList.get(position);
                    // Only attached children are searched, so pages beyond the offscreen limit are
                    // not touched.
                    int childCount = holder.viewPager.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        View child = holder.viewPager.getChildAt(i);
                        Object tag = child.getTag();
                        if (tag instanceof PreviewItem.VideoItem) {
                            PreviewItem.VideoItem videoHolder = (PreviewItem.VideoItem) tag;
                            // The comparison is by reference, matching the exact MediaData object
                            // the adapter page was built from.
                            if (videoHolder.media == before) {
                                videoHolder.pause();
                            }
                        }
                        if (tag instanceof PreviewItem.LiveItem) {
                            PreviewItem.LiveItem liveHolder = (PreviewItem.LiveItem) tag;
                            if (liveHolder.media == after) {
                                liveHolder.play();
                            }
                        }

                    }
                }

                currentIndex = position;
                holder.updateTitleTv();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        MediaData media = mediaList.get(currentIndex);
        if (media.isLivePhoto) {
            // Posted so that the pager has created and attached its page views before the first
            // child's item is looked up.
            holder.viewPager.post(() -> {
                View child = holder.viewPager.getChildAt(0);
                if (child != null) {
                    Object tag = child.getTag();
                    if (tag instanceof PreviewItem.LiveItem) {
                        PreviewItem.LiveItem item = (PreviewItem.LiveItem) tag;
                        item.playAfterInit();
                    }
                }
            });
        }
    }

    /**
     * Looks up the preview layout's views once per shown preview. It is an inner class so that
     * updateTitleTv can read Preview's currentIndex and mediaList.
     */
    private class PreviewHolder {
        final View previewHeader;
        final View backIv;
        final TextView titleTv;
        final ImageView iconIv;
        final TextView folderTv;
        final PreviewViewPager viewPager;
        final ImageView downloadIv;
        final ImageView deleteIv;

        PreviewHolder(View root) {
            previewHeader = root.findViewById(R.id.album_preview_header);
            backIv = root.findViewById(R.id.album_preview_back_iv);
            titleTv = root.findViewById(R.id.album_preview_title_tv);
            iconIv = root.findViewById(R.id.album_preview_icon);
            folderTv = root.findViewById(R.id.album_preview_folder);
            viewPager = root.findViewById(R.id.album_preview_view_pager);
            downloadIv = root.findViewById(R.id.album_preview_download);
            deleteIv = root.findViewById(R.id.album_preview_delete);
        }

        void updateTitleTv() {
            // Shows a one-based counter: currentIndex 2 with 5 items gives 3/5.
            String position = currentIndex + 1 + "/" + mediaList.size();
            titleTv.setText(position);

            MediaData currentMedia = mediaList.get(currentIndex);
            String[] split = currentMedia.parent.split("/");
            // The last path segment of parent becomes the folder name, so a parent ending in
            // /Camera gives Camera. That name also keys the icon lookup; when nothing matches, the
            // previous icon stays.
            String folder = split[split.length - 1];
            folderTv.setText(folder);
            Integer resId = AlbumConfig.resIdMap.get(folder);
            if (resId != null) {
                iconIv.setImageResource(resId);
            }
        }
    }

}
