/*
 * Binds a Playlist to RecyclerView rows. Each holder looks up its three views once.
 * onCreateViewHolder wires the tap and long-press listeners, which pass the holder's position at
 * the moment of the event to the two callbacks given to the constructor. onBindViewHolder fills a
 * row from the playlist field, which setPlaylist replaces and which, when null, gives an empty
 * list.
 */
package com.pritetix.mihrajanatecha3if;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist: title, description and, on the current track, a mark that tells
 * playing from paused. A tap plays the row; a long press opens its menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Told the adapter position of a tapped row.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Fills the context menu of a long-pressed row, given that row's adapter position.
     */
    public interface ContextMenuCreator {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Keeps the row's title, description and mark views so that binding needs no view lookup each
     * time.
     */
    static class RowHolder extends RecyclerView.ViewHolder {

        final TextView title;
        final TextView description;
        final ImageView mark;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            mark = (ImageView) row.findViewById(R.id.row_mark);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    private final int rowLayoutRes;
    /**
     * Not final, since setPlaylist swaps it; null means the adapter shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator,
            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new list may differ in both length and content.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Null when there is no playlist; otherwise whatever Playlist.getItem gives for the
        // position.
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
        // The position is read when the event fires, not when the holder is made, because a holder
        // is reused for other rows after scrolling or data changes.
        holder.itemView.setOnClickListener(v -> clickListener.onItemClick(holder.getAdapterPosition()));
        holder.itemView.setOnCreateContextMenuListener(
                (menu, v, info) -> menuCreator.onCreateContextMenu(menu, holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Binding happens only when getItemCount is above zero, and that needs a non-null
        // playlist.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Only the current track takes the player's state; every other row gets null and so a
        // hidden mark.
        AudioService.PlaybackState state = playlist.isCurrentIndex(position) ? playlist.playerState : null;
        // Preparing counts as playing, so the playing mark already shows while a track is still
        // loading.
        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
            holder.mark.setImageResource(R.drawable.ic_row_playing);
            holder.mark.setVisibility(View.VISIBLE);
        } else if (state == AudioService.PlaybackState.Paused) {
            holder.mark.setImageResource(R.drawable.ic_row_paused);
            holder.mark.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE, unlike GONE, keeps the mark's space in the row layout.
            holder.mark.setVisibility(View.INVISIBLE);
        }
    }
}
