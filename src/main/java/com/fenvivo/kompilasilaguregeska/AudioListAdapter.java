package com.fenvivo.kompilasilaguregeska;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title and description, and the current track's
 * row is marked. A tap and a long press go to the screen.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackHolder> {
	interface TrackClickListener {
		void onTrackClick(int position);
	}

	/**
	 * Fills the framework's context menu of a row, so the screen's onContextItemSelected gets
	 * the chosen item.
	 */
	interface TrackMenuListener {
		void onCreateTrackMenu(ContextMenu menu, int position);
	}

	static class TrackHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		TrackHolder(View row) {
			super(row);
			title = row.findViewById(R.id.row_title);
			description = row.findViewById(R.id.row_description);
		}
	}

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final TrackMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	AudioListAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener, Playlist playlist, int rowLayout) {
		inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * Null where there is no such row.
	 */
	AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final TrackHolder holder = new TrackHolder(inflater.inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(row -> clickListener.onTrackClick(holder.getAdapterPosition()));
		holder.itemView.setOnCreateContextMenuListener((menu, row, info) -> menuListener.onCreateTrackMenu(menu, holder.getAdapterPosition()));
		return holder;
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		holder.itemView.setActivated(playlist.isCurrent(position));
	}
}
