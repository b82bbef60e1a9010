/*
 * Builds and copies maps from pairs, arrays, iterables and sequences. The factory functions size a
 * LinkedHashMap or HashMap with initialCapacity and fill it through the putAllFrom loops. Those
 * loops write pairs in order, so a later duplicate key overwrites an earlier one. Several
 * converters return the shared empty map for size 0 and a single-entry map for size 1, and a
 * LinkedHashMap otherwise.
 */
package collections

/**
 * One shared instance, the stdlib's empty map, serves every K and V.
 */
fun <K, V> emptyMapOf(): Map<K, V> {
    return emptyMap()
}

fun <K, V> linkedMapOfPairs(vararg pairs: Pair<K, V>): MutableMap<K, V> {
    val map = LinkedHashMap<K, V>(initialCapacity(pairs.size))
    map.putAllFromArray(pairs)
    return map
}

fun <K, V> hashMapOfPairs(vararg pairs: Pair<K, V>): HashMap<K, V> {
    val map = HashMap<K, V>(initialCapacity(pairs.size))
    map.putAllFromArray(pairs)
    return map
}

fun <K, V> mapOfPairs(vararg pairs: Pair<K, V>): Map<K, V> {
    // With no pairs, the shared empty map is returned instead of allocating a LinkedHashMap.
    return if (pairs.size > 0) pairs.putTo(LinkedHashMap<K, V>(initialCapacity(pairs.size))) else emptyMapOf()
}

fun <K, V> Map<out K, V>.toMapCopy(): Map<K, V> {
    return when (this.size) {
        0 -> emptyMapOf()
        // toMap on one entry builds a new single-entry map rather than returning this receiver.
        1 -> this.toMap()
        else -> this.copyMap()
    }
}

/**
 * Unlike toMapCopy, a map with two or more entries is returned as the same object, so later
 * changes to a mutable receiver show through.
 */
fun <K, V> Map<K, V>.toSimplifiedMap(): Map<K, V> {
    return when (this.size) {
        0 -> emptyMapOf()
        1 -> this.toMap()
        else -> this
    }
}

fun <K, V> Map<out K, V>.plusMaps(map: Map<out K, V>): Map<K, V> {
    // Keys present in both maps end with the value from map, because putAll runs after the
    // receiver is copied.
    val result = LinkedHashMap<K, V>(this)
    result.putAll(map)
    return result
}

fun <K, V, M : MutableMap<in K, in V>> Iterable<Pair<K, V>>.toMapTo(destination: M): M {
    destination.putAllFromIterable(this)
    return destination
}

fun <K, V, M : MutableMap<in K, in V>> Sequence<Pair<K, V>>.toMapSequenceTo(destination: M): M {
    destination.putAllFromSequence(this)
    return destination
}

fun <K, V, M : MutableMap<in K, in V>> Array<out Pair<K, V>>.putTo(destination: M): M {
    destination.putAllFromArray(this)
    return destination
}

fun <K, V> MutableMap<in K, in V>.putAllFromIterable(iterable: Iterable<Pair<K, V>>) {
    for ((k, v) in iterable) {
        this[k] = v
    }
}

fun <K, V> MutableMap<in K, in V>.putAllFromSequence(iterable: Sequence<Pair<K, V>>) {
    for ((k, v) in iterable) {
        this[k] = v
    }
}

fun <K, V> MutableMap<in K, in V>.putAllFromArray(pairs: Array<out Pair<K, V>>) {
    for ((k, v) in pairs) {
        this[k] = v
    }
}

fun <K, V> Iterable<Pair<K, V>>.toMapFromIterable(): Map<K, V> {
    // A Collection reports its size up front, so the result can be sized or special-cased; other
    // iterables are collected first and simplified afterward.
    if (this is Collection<*>) {
        return when (size) {
            0 -> emptyMapOf()
            // Lists are indexed directly, while other collections read their only element through
            // the iterator.
            1 -> mapOf(if (this is List<Pair<K, V>>) this[0] else iterator().next())
            else -> toMapTo(LinkedHashMap<K, V>(initialCapacity(size)))
        }
    }
    return toMapTo(LinkedHashMap<K, V>()).toSimplifiedMap()
}

fun <K, V> Sequence<Pair<K, V>>.toMapFromSequence(): Map<K, V> {
    return toMapSequenceTo(LinkedHashMap<K, V>()).toSimplifiedMap()
}

fun <K, V> Map<out K, V>.copyMap(): MutableMap<K, V> {
    // The copy keeps the receiver's iteration order.
    return LinkedHashMap<K, V>(this)
}
