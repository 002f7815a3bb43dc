/*
 * RecyclerView adapter over the Playlist it is given: the row count and every row come from that
 * playlist, and setPlaylist swaps it and redraws all rows. Each TrackHolder passes taps to the
 * click listener and builds the row's context menu, asking the menu listener first. With no
 * playlist the list is empty. The mark on the current row is read only when a row is bound, so it
 * changes on screen only after the rows are bound again.
 */
package com.galbetra.FrasesDeLluvia;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of an audio screen's playlist, in the row layout the screen gives: title, description
 * and, on the current track, a mark for the playlist's playerState. A tap plays the row; a long
 * press opens its context menu, the screen's items first, then the download and playback items
 * (groups 11-19) that apply to the row, each with the row position as its item id.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackHolder> {

    public interface OnTrackClickListener {
        void onTrackClicked(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public AudioListAdapter(Context context, OnTrackClickListener clickListener,
                            OnTrackContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The AudioItem at the position, or null. */
    public Object getItem(int position) {
        return playlist == null ? null : playlist.itemAt(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // Binding reads playlist directly; rows are bound only while a playlist is set, because
        // getItemCount reports 0 otherwise.
        AudioItem item = playlist.itemAt(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Any state of the current track other than Paused, including Stopped and Preparing, shows
        // the play icon.
        if (!playlist.isCurrent(position)) {
            holder.state.setImageDrawable(null);
        } else if (playlist.playerState == AudioService.PlaybackState.Paused) {
            holder.state.setImageResource(R.drawable.ic_pause_black_24dp);
        } else {
            holder.state.setImageResource(R.drawable.ic_play_black_24dp);
        }
    }

    final class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final ImageView state;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View row) {
            // The position is read at tap time, not at bind time, so it follows rows that have
            // moved since.
            clickListener.onTrackClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View row, ContextMenu.ContextMenuInfo info) {
            int position = getAdapterPosition();
            // The screen's items are added before the row's own, so they come first even when the
            // row has no item.
            menuListener.onCreateTrackContextMenu(menu, position);
            AudioItem item = playlist == null ? null : playlist.itemAt(position);
            if (item == null) {
                return;
            }
            // Download items appear only for remote files, and each one uses the row position as
            // its item id so the handler can find the track. A long press on row 3, the current
            // remote track, adds groups 11, 12, 13 and 19, then 15 to 18, all with item id 3.
            if (item.isCacheable() && !item.type.isLive()) {
                menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
            }
            // A row that is not current gets only group 14's Play; the current row gets Play,
            // Pause, Stop and Start over in groups 15 to 18, so the handler can tell a fresh play
            // from a resume by the group.
            if (!playlist.isCurrent(position)) {
                menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
            } else {
                menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);
                menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                menu.add(18, position, Menu.NONE, R.string.audio_context_menu_start_over);
            }
        }
    }
}
