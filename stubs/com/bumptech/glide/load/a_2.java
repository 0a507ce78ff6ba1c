// Stand-in for the image library's decode-format option (stubs/, see README).
package com.bumptech.glide.load;

/** The bitmap format images are decoded to. */
public enum a_2 {
	PREFER_ARGB_8888, PREFER_RGB_565
}
