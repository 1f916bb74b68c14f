/*
 * Binds a Playlist to a RecyclerView. Each row shows a track's title and, where the row layout has
 * one, its description. The row at the playlist's current index is drawn bold. Taps and
 * context-menu creation go to the two listeners with the row's adapter position. The adapter holds
 * the playlist by reference, so rows change only after setPlaylist or another notify call.
 */
package com.daldelix.muzammilhasballahmp3.muzammiljuz30.juz30muzammil;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist track, inflated from the screen's row layout: R.id.row_title shows the
 * title (bold for the current track) and R.id.row_description, where the row has it, the
 * description. A tap goes to the TrackClickListener, a long press opens the track's context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayout;
    /**
     * Not final because setPlaylist replaces it. While it is null, getItemCount returns 0 and no
     * row is bound.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new list may differ in size and in its current index.
        notifyDataSetChanged();
    }

    /**
     * The track at the position, or null for a bad position or no playlist.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // The typeface is set on every bind, not only for the current track. Holders are recycled,
        // so a holder that once showed the bold current track would otherwise stay bold in another
        // row.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        // Null when the row layout given to the constructor has no row_description view.
        if (holder.description != null) {
            holder.description.setText(item.description);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the adapter is
            // updating. The value is passed on unchanged, so listeners must handle -1.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
