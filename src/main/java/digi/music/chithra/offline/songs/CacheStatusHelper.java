package digi.music.chithra.offline.songs;

/** Held by the activity while the cache service is connected; it carries no state of its own yet. */
final class CacheStatusHelper {
}
