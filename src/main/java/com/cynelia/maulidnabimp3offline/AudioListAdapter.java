/*
 * Binds a Playlist to a RecyclerView. The row count and each row's texts come from the playlist
 * held in the adapter, which setPlaylist swaps and then redraws in full. Each TrackViewHolder
 * registers itself as its row's click and context-menu listener, and turns the row's current
 * adapter position into a track index for the screen. A null playlist is allowed everywhere and
 * gives zero rows.
 */
package com.cynelia.maulidnabimp3offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's track list: one row per track of the playlist, from the screen's own row layout, with the
 * track's title and description. The current track's row is activated. A tap on a row and a long press (the row's
 * context menu) go to the screen's listeners with the track's index.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder> {

    /** Told when a row is tapped. */
    public interface OnTrackClickListener {
        void onTrackClick(int trackIndex);
    }

    /** Fills a row's context menu. */
    public interface OnTrackContextMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int trackIndex);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * The layout inflated for every row; it must contain views with the ids row_title and
     * row_description.
     */
    private final int rowLayout;
    private Playlist playlist;

    public AudioListAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** Shows {@code playlist} (null: no rows). */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, so the titles and the activated row follow the new playlist.
        notifyDataSetChanged();
    }

    /** The track at {@code position}, or null when there is none. */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A missing item shows empty text rather than leaving a recycled row's old text.
        holder.title.setText(item == null ? "" : item.title);
        holder.description.setText(item == null ? "" : item.description);
        // Activation is set on every bind, so a recycled row that was current loses that state
        // when it shows another track.
        holder.itemView.setActivated(playlist != null && playlist.isCurrentIndex(position));
    }

    /** One row: its title and description views, and its tap and long-press handling. */
    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // Read at tap time rather than bind time, since rows move. NO_POSITION means the row
            // is being removed, or the data changed before the next layout, and the tap is
            // dropped.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                clickListener.onTrackClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The same position rule as a tap; with NO_POSITION the listener adds nothing to the
            // menu.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                contextMenuListener.onCreateTrackMenu(menu, position);
            }
        }
    }
}
