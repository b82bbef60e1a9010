/*
 * Null-aware Double equality using compareTo, so NaN equals NaN while 0.0 and -0.0 count as
 * different.
 */
package app.geo

fun Double?.areDoublesEqual(other: Double?): Boolean = when {
    this == null -> other == null
    other != null -> this.compareTo(other) == 0
    else -> false
}
