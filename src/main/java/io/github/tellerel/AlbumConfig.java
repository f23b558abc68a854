/*
 * Keeps the album's settings in static fields that AlbumActivity reads directly; each setter
 * returns this for chaining. The defaults keep reads working when nothing has been set: an empty
 * icon map, an empty filter order, and an executor created on first use.
 */
package io.github.tellerel;

import androidx.recyclerview.widget.RecyclerView;

import io.github.tellerel.interfaces.FilterPreviewCallback;
import io.github.tellerel.interfaces.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Album settings. The setters write shared static state, so each EasyAlbum.config() call adds to
 * the same configuration.
 */
public class AlbumConfig {
    public static ImageLoader imageLoader;
    public static FilterPreviewCallback callback;
    /**
     * An empty map by default, so a tab lookup returns null and the tab gets no icon.
     */
    public static Map<String, Integer> resIdMap = Collections.emptyMap();
    static Executor executor;
    static Comparator<Folder> folderComparator;
    static RecyclerView.ItemAnimator itemAnimator;
    /**
     * When empty, no folder is ranked and group() keeps comparator or first-seen order.
     */
    static List<String> filterNameOrder = new ArrayList<>();

    public static Executor getExecutor() {
        // If no executor was set, a cached thread pool is created on first use and then reused.
        if (executor == null) executor = Executors.newCachedThreadPool();
        return executor;
    }

    public AlbumConfig setExecutor(Executor executor) {
        AlbumConfig.executor = executor;
        return this;
    }

    public AlbumConfig setImageLoader(ImageLoader imageLoader) {
        AlbumConfig.imageLoader = imageLoader;
        return this;
    }

    public AlbumConfig setDefaultFolderComparator(Comparator<Folder> comparator) {
        folderComparator = comparator;
        return this;
    }

    public AlbumConfig setItemAnimator(RecyclerView.ItemAnimator animator) {
        itemAnimator = animator;
        return this;
    }

    public AlbumConfig setResIdMap(Map<String, Integer> map) {
        resIdMap = map;
        return this;
    }

    public AlbumConfig setFilterNameOrder(List<String> order) {
        filterNameOrder = order;
        return this;
    }

    public AlbumConfig setFilterPreviewCallback(FilterPreviewCallback filterPreviewCallback) {
        callback = filterPreviewCallback;
        return this;
    }
}
