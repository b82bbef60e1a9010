/*
 * Character and substring helpers on CharSequence and String. The count-based helpers clamp the
 * count to the length and throw IllegalArgumentException for a negative count.
 */
package text

public fun CharSequence.asSequence(): Sequence<Char> =
    if (this is String && isEmpty()) emptySequence() else Sequence { iterator() }

public fun String.takeLast(n: Int): String
{
    require(n >= 0)
    { "Requested character count $n is less than zero." }
    val length: Int = length
    // Example: "abcdef".takeLast(2) starts at 6 - 2 = 4 and gives "ef", while a count of 10 gives
    // the whole string.
    return substring(length - n.coerceAtMost(length))
}

public fun CharSequence.firstOrNull(): Char?
{
    return if (isEmpty()) null else this[0]
}

public fun String.take(n: Int): String
{
    require(n >= 0)
    {
        "Requested character count $n is less than zero."
    }
    return substring(0, n.coerceAtMost(length))
}
