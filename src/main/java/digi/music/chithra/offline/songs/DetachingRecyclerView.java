/*
 * A RecyclerView that lets go of its adapter when it leaves the window. Otherwise it behaves like
 * the base class, and all three constructors only pass through.
 */
package digi.music.chithra.offline.songs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// Drop the adapter so its views are released together with this view.
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Passing true also removes and recycles the views currently attached, not just the
		// adapter reference.
		swapAdapter(null, true);
	}
}
