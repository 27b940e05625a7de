/*
 * Shows a Playlist in a RecyclerView: the row count and each row's track come from the playlist,
 * and the row's indicator from its current index and playback state. Clicks and context-menu
 * requests are forwarded to the two listeners with the row's adapter position at that moment. A
 * change of tracks, current track or playback state only shows after setPlaylist or another notify
 * call.
 */
package com.wellevex.judikacintakarenacinta;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: each shows the track's title and whether it plays. A tap selects
 * the track, a long-press opens the row's context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

	public interface TrackSelectionListener {
		void onTrackSelected(int position);
	}

	public interface ContextMenuListener {
		/** Fills the context menu of the row at the position. */
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final TrackSelectionListener selectionListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayoutResId;
	/**
	 * May be null, which shows an empty list.
	 */
	private Playlist playlist;

	public TrackListAdapter(Context context, TrackSelectionListener selectionListener,
			ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
		this.context = context;
		this.selectionListener = selectionListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is rebound, since the new playlist may differ anywhere.
		notifyDataSetChanged();
	}

	/** The track at the position, or null when there is none. */
	public AudioItem getItem(int position) {
		return (playlist != null) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Listeners are attached once per holder rather than on each bind; they read the position
		// when fired, so a recycled row reports the track it shows now.
		final TrackViewHolder holder = new TrackViewHolder(
				LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// getAdapterPosition gives RecyclerView.NO_POSITION (-1) while a row is being
				// removed, so the listener may receive -1, for which getItem returns null.
				selectionListener.onTrackSelected(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		// playlist is non-null here: with a null playlist getItemCount is 0 and no row is bound.
		AudioItem item = playlist.getItem(position);
		// A null or empty title shows the placeholder string.
		holder.title.setText((item.title != null && item.title.length() > 0)
				? item.title : context.getString(R.string.track_has_no_title));
		boolean current = playlist.isCurrentIndex(position)
				&& playlist.playbackState != AudioService.PlaybackState.Stopped;
		// INVISIBLE keeps the indicator's space so titles line up; e.g. the current track while
		// Paused shows the pause icon, and while Stopped no row shows an indicator.
		holder.playingIndicator.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
		holder.playingIndicator.setImageResource(playlist.playbackState == AudioService.PlaybackState.Paused
				? R.drawable.ic_pause : R.drawable.ic_play);
	}

	static class TrackViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final ImageView playingIndicator;

		TrackViewHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			playingIndicator = (ImageView) row.findViewById(R.id.row_playing_indicator);
		}
	}
}
