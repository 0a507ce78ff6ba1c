/*
 * Null-safe equality: two nulls are equal, null never equals a non-null value, and otherwise
 * a.equals(b) decides.
 */
package digi.music.chithra.offline.songs;

final class ObjectUtils {
	private ObjectUtils() {
	}

	/** Null-safe equality. */
	static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
