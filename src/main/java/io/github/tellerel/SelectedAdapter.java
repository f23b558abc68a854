/*
 * Fills the strip of chosen items with thumbnails and keeps one of them framed. Each bind loads a
 * thumbnail through AlbumConfig.imageLoader, paints white the row whose item is the one refreshUI
 * last took from the preview, and sends taps back to the preview's selectedItem. The list is
 * stored, not copied, so whoever changes it must also call a notify method. The strip follows the
 * preview only when refreshUI is called after the preview pages.
 */
package io.github.tellerel;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * The strip of chosen items under a preview: tapping one pages the preview to it, and the item the
 * preview shows is framed.
 */
public class SelectedAdapter extends RecyclerView.Adapter<SelectedAdapter.Holder> {
    private final PreviewAbstract preview;
    private final List<MediaData> list;
    private RecyclerView recyclerView;
    /**
     * Item framed by the last refreshUI, compared by identity, so an equal but distinct object
     * stays unframed; null frames nothing.
     */
    private MediaData shown;

    public SelectedAdapter(PreviewAbstract preview, List<MediaData> list) {
        this.preview = preview;
        this.list = list;
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView imageView;

        Holder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.album_selected_iv);
        }
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.album_selected_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        MediaData media = list.get(position);
        AlbumConfig.imageLoader.loadThumbnail(media, holder.imageView, false, false);
        holder.itemView.setBackgroundColor(media == shown ? Color.WHITE : Color.TRANSPARENT);
        holder.itemView.setOnClickListener(v -> preview.selectedItem(media));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public long getItemId(int position) {
        return list.get(position).id;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        // Kept so refreshUI can scroll; until the adapter is attached it stays null and refreshUI
        // only reframes rows.
        this.recyclerView = recyclerView;
    }

    /**
     * Frames the preview's current item and scrolls the strip to it; does nothing while it stays
     * the same.
     */
    public void refreshUI() {
        MediaData current = preview.getCurrentMedia();
        // The identity check stops repeated calls from rebinding rows and scrolling the strip
        // while the preview has not moved.
        if (current == shown) return;
        // indexOf uses equals, and an item no longer in the list gives -1 and is skipped. Example:
        // row 2 framed, preview now on row 5, so rows 2 and 5 rebind and the strip scrolls to 5.
        int before = list.indexOf(shown);
        shown = current;
        int now = list.indexOf(current);
        if (before >= 0) notifyItemChanged(before);
        if (now >= 0) {
            notifyItemChanged(now);
            if (recyclerView != null) recyclerView.scrollToPosition(now);
        }
    }
}
