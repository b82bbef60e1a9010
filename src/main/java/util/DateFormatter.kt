package util

/**
 * Marks the classes that format timestamps; it asks nothing of them.
 */
interface DateFormatter
