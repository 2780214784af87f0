/*
 * Shows one row per track of a Playlist, with the current track in bold and its marker visible,
 * and passes taps and long-press menus back with the row's position. setPlaylist swaps the list
 * and redraws every row; with no list set, no rows are shown.
 */
package com.valnetra.dizi.hercai;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per track of the playlist, the current track marked; a tap plays the track and a long
 * press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener,
            Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Zero rows while no playlist is set, which also keeps onBindViewHolder from running
        // against a null playlist.
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        // Typeface and marker are set for every row, current or not, because a recycled row
        // carries the look of the row it showed before.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // INVISIBLE rather than GONE keeps the marker's space, so the titles stay aligned.
        holder.marker.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
    }

    final class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final View marker;

        TrackHolder(View row) {
            super(row);
            title = row.findViewById(R.id.item_title);
            marker = row.findViewById(R.id.item_current);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while data changes are
            // pending, so the listener may receive -1.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
            // The same position rule as onClick applies; the listener fills the menu.
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
