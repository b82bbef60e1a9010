/*
 * Declares an empty internal class with unused warnings suppressed.
 */
package collections

@Suppress("unused")
internal class Placeholder
