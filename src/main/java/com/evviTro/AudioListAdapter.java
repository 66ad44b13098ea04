/*
 * Reads rows straight from the Playlist it holds, which may be null and then shows no rows. Taps
 * and long presses are passed up by adapter position to the two listeners the screen supplies; the
 * screen, not the adapter, fills the context menu. Row state comes from the playlist's current
 * index and its playbackState field, which AudioService updates, so a redraw is needed when either
 * changes.
 */
package com.evviTro;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist: a tap selects a track, a long press opens the track's context menu
 * through the screen, and the current track is marked with its playback state.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {
    public interface OnItemSelectedListener {
        void onPlaylistItemSelected(int position);
    }

    public interface ContextMenuPopulator {
        void populateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemSelectedListener itemListener;
    private final ContextMenuPopulator menuPopulator;
    private final int rowLayoutRes;
    private Playlist playlist;

    public AudioListAdapter(Context context, OnItemSelectedListener itemListener, ContextMenuPopulator menuPopulator, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.itemListener = itemListener;
        this.menuPopulator = menuPopulator;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Replaces the rows wholesale; notifyDataSetChanged rebinds every visible row, since no finer
     * change is known.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            state = row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            // A view with this listener opens its context menu on a long press; the screen's
            // onContextItemSelected gets the choice.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time, so it follows rows that moved since binding; while
            // a layout change is pending it can be RecyclerView.NO_POSITION (-1).
            itemListener.onPlaylistItemSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuPopulator.populateContextMenu(menu, getAdapterPosition());
        }
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Rows are bound only for positions below getItemCount, which is zero without a playlist,
        // so playlist is non-null here.
        AudioItem item = playlist.getItem(position);
        // A track with a null or empty title shows its URI instead.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        boolean current = playlist.isCurrentIndex(position);
        // Activated lets the row's background selector mark the current track.
        holder.itemView.setActivated(current);
        AudioService.PlaybackState state = playlist.playbackState;
        // The icon shows only for Playing or Paused; Preparing and Stopped fall to the else
        // branch.
        if (current && (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Paused)) {
            holder.state.setImageResource(state == AudioService.PlaybackState.Playing ? R.drawable.ic_play : R.drawable.ic_pause);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so titles stay aligned across
            // rows.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }
}
