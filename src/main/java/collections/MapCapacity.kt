package collections

/**
 * Initial capacity for a hash map that holds expectedSize entries without rehashing at the
 * default load factor of 0.75.
 */
internal fun initialCapacity(expectedSize: Int): Int = when {
    expectedSize < 3 -> expectedSize + 1
    expectedSize < (1 shl 30) -> (expectedSize / 0.75F + 1.0F).toInt()
    else -> Int.MAX_VALUE
}
