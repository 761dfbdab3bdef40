/*
 * Binds a Playlist's items to RecyclerView rows, reading the playlist live, so changes to it show
 * only after a notify call such as the one in setPlaylist. Taps and context-menu requests are
 * forwarded by adapter position to the two callbacks given at construction.
 */
package com.mivorio.dev452380.app450696;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist screen: each track's title and description in the row layout the screen
 * gives (ids row_title and row_description), the current track's row activated. A tap goes to the
 * ItemClickListener, a long press builds the row's context menu through the ContextMenuCreator.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuCreator {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuCreator menuCreator;
	private final int rowLayout;
	/**
	 * May be null, in which case the list shows no rows.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator,
			Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuCreator = menuCreator;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// A full refresh: every visible row is rebound.
		notifyDataSetChanged();
	}

	/** The AudioItem at the position, null when there is none. */
	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// Safe from a null playlist because binding only happens when getItemCount() is above 0.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item != null ? item.title : null);
		String description = item != null ? item.description : null;
		holder.description.setText(description);
		// A null or empty description hides the view with GONE, so the row collapses to just the
		// title.
		holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
		// Set on every bind because rows are recycled; otherwise a reused row would keep an
		// earlier highlight.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}

	final class RowHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			// The row layout must contain both ids, or these are null and binding throws
			// NullPointerException.
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition() can be RecyclerView.NO_POSITION (-1) while a row is being
			// removed or before a pending change is laid out.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
			menuCreator.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
