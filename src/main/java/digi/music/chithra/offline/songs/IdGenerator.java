/*
 * Hands out request codes from an atomic counter starting at 1, so concurrent callers never
 * receive the same value.
 */
package digi.music.chithra.offline.songs;

import java.util.concurrent.atomic.AtomicInteger;

/** Unique request codes for PendingIntents. */
final class IdGenerator {
	private static final AtomicInteger next = new AtomicInteger(1);

	private IdGenerator() {
	}

	static int nextId() {
		return next.getAndIncrement();
	}
}
