// Stand-in for the image library's module interface, as the app calls it (stubs/, see README).
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

/** A module that changes the builder's options before the image loader is made. */
public interface a {
	void a(f_2 builder);
}
