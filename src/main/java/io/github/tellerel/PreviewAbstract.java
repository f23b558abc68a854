package io.github.tellerel;

import android.content.Context;

/**
 * 预览抽象类
 */
public interface PreviewAbstract {

    /**
     * Get the context.
     *
     * @return the context
     */
    Context getContext();

    /**
     * Selected {@link MediaData} item to preview.
     *
     * @param media the {@link MediaData}, image or video.
     */
    void selectedItem(MediaData media);

    /**
     * Get the current {@link MediaData} item.
     *
     * @return the {@link MediaData}, image or video.
     */
    MediaData getCurrentMedia();
}
