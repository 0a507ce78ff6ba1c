/*
 * Binds each track of the current Playlist to a padded TextView in a RecyclerView and shows the
 * current track in bold. Taps and context-menu requests are passed on, with the holder's adapter
 * position, to the two listener interfaces; the adapter itself changes no playback state.
 */
package digi.music.chithra.offline.songs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Shows a playlist's tracks, the current one in bold; a tap plays a track, a long press opens its menu. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
	public interface OnTrackClickListener {
		void onTrackClick(int position);
	}

	public interface OnTrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextMenuListener menuListener;
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
			OnTrackContextMenuListener menuListener, Playlist playlist) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	/**
	 * Any replacement, including null, redraws every row; a null playlist shows no rows.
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

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		TextView view = new TextView(context);
		// The padding values are in pixels and are not scaled for screen density.
		view.setPadding(32, 24, 32, 24);
		view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return new TrackHolder(view);
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		AudioItem item = getItem(position);
		holder.title.setText(item.title);
		// Bold follows isCurrentIndex when a row is bound, so a change of current track shows only
		// after the adapter is notified.
		holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
	}

	final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView title;

		TrackHolder(TextView view) {
			super(view);
			title = view;
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition is RecyclerView.NO_POSITION (-1) while a data change is pending,
			// so the listener may receive -1 and should check for it.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
			// The menu listener fills the given menu for the pressed row; the same -1 position
			// case applies here.
			menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
		}
	}
}
