/*
 * Keeps a reference to one Playlist and reads it again on every bind, so a change to its current
 * index or player state shows only after the screen calls setPlaylist or another notify method.
 * Each TrackViewHolder sets its click and context-menu listeners once, when it is created. At
 * event time it passes its current adapter position to the screen's two callbacks.
 */
package com.fennenix.colinde.craciun;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist as rows of title and description. The current row is highlighted and carries
 * a playing or paused mark from the playlist's player state. A tap and a long press go back to
 * the screen with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

	public interface TrackClickListener {
		void onTrackClick(int position);
	}

	public interface ContextMenuCallback {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final ContextMenuCallback menuCallback;
	private final int rowLayoutId;
	/**
	 * May be null, and getItemCount then returns 0, so no row is ever bound without a playlist.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, TrackClickListener clickListener, ContextMenuCallback menuCallback,
			Playlist playlist, int rowLayoutId) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuCallback = menuCallback;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Rebinds every row, with no diffing, which also redraws the highlight and the playing
		// mark.
		notifyDataSetChanged();
	}

	/** The item at a position, or null without a playlist or outside it. */
	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackViewHolder(inflater.inflate(rowLayoutId, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		// No null check is needed here: a bind only happens for positions below getItemCount, so
		// the playlist exists and the index is valid.
		AudioItem item = playlist.getItem(position);
		// A missing or empty title falls back to the uri, so no row is blank.
		holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		boolean hasDescription = item.description != null && item.description.length() > 0;
		holder.description.setText(hasDescription ? item.description : "");
		// GONE removes the description's space, so a row without one is shorter.
		holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
		boolean current = playlist.isCurrentIndex(position);
		// Only the current row is activated; the row layout's drawables can style that state.
		holder.itemView.setActivated(current);
		AudioService.PlaybackState state = playlist.playerState;
		// The current row gets the pause icon when Paused, the play icon in any other state except
		// Stopped, and no icon when Stopped; every other row gets no icon.
		if (current && state == AudioService.PlaybackState.Paused) {
			holder.status.setImageResource(android.R.drawable.ic_media_pause);
			holder.status.setVisibility(View.VISIBLE);
		} else if (current && state != AudioService.PlaybackState.Stopped) {
			holder.status.setImageResource(android.R.drawable.ic_media_play);
			holder.status.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the icon's space, so titles line up whether or not
			// a row has the mark.
			holder.status.setVisibility(View.INVISIBLE);
		}
	}

	class TrackViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final ImageView status;

		TrackViewHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			status = (ImageView) row.findViewById(R.id.row_status);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// The position is read when the tap happens, not when the row was bound, so it follows
			// moves; during a removal it can be RecyclerView.NO_POSITION (-1), which is passed on
			// unchanged.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			// A long press builds the screen's menu for the row's position at that moment, read
			// the same way as for a tap.
			menuCallback.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
