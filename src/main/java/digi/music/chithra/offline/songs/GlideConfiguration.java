package digi.music.chithra.offline.songs;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Sets the builder's g field to PREFER_ARGB_8888, replacing any value set before.
 */
public class GlideConfiguration implements a {
	@Override
	public final void a(f_2 builder) {
		builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
	}
}
