/*
 * Feeds a ViewPager with one page per media item, building a live-photo, video or image page from
 * each item's flags. Pages are PreviewItem objects whose root view is added to the container and
 * tagged with the item itself, so the pager's children can be mapped back to their items.
 * Destroying a page removes its view and clears that tag. The adapter keeps its own copy of the
 * list, so removals must go through removeAt.
 */
package io.github.tellerel;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class MediaPagerAdapter extends PagerAdapter {
    private final List<MediaData> adapterMediaList;
    private final Activity activity;
    private final boolean fullScreen;
    private final View.OnClickListener listener;

    public MediaPagerAdapter(List<MediaData> mediaList,
                             Activity activity,
                             boolean fullScreen, View.OnClickListener listener) {
        // The list is copied, so later changes to the caller's list don't change getCount; only
        // removeAt shrinks this copy.
        adapterMediaList = new ArrayList<>(mediaList);
        this.activity = activity;
        this.fullScreen = fullScreen;
        this.listener = listener;
    }

    public void removeAt(int deletedIndex) {
        // An index at or past the end is ignored, and the pager is not notified.
        if (deletedIndex < adapterMediaList.size()) {
            adapterMediaList.remove(deletedIndex);
            notifyDataSetChanged();
        }
    }

    @Override
    public @NonNull Object instantiateItem(@NonNull ViewGroup container, int position) {
        PreviewItem viewItem = getViewItem(container, adapterMediaList.get(position));
        container.addView(viewItem.root);
        viewItem.show();
        // The tag lets code walking the pager's children find the item behind each child view.
        viewItem.root.setTag(viewItem);
        return viewItem;
    }

    @Override
    public int getCount() {
        return adapterMediaList.size();
    }

    @Override
    public boolean isViewFromObject(View view, @NonNull Object object) {
        if (object instanceof PreviewItem) {
            return view == ((PreviewItem) object).root;
        }
        return view == object;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        if (object instanceof PreviewItem) {
            PreviewItem item = (PreviewItem) object;
            container.removeView(item.root);
            item.root.setTag(null);
        }
    }

    private PreviewItem getViewItem(@NonNull ViewGroup container, MediaData media) {
        PreviewItem item;
        // The live-photo flag is checked first, so an item flagged as both live photo and video
        // gets a live page.
        if (media.isLivePhoto) {
            item = new PreviewItem.LiveItem(container, media, activity);
        } else if (media.isVideo) {
            item = new PreviewItem.VideoItem(container, media, activity);
        } else {
            item = new PreviewItem.ImageItem(container, media, activity, fullScreen);
        }
        item.onClickListener = listener;
        return item;
    }

}
