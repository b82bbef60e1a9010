package app.ui

/**
 * Containing a host for given [value]
 */
open class ValueHolder<out T>(val value: T)
