package app.ui

/**
 * Containing a host for given [value]
 */
class ValueHolder<out T>(private val value: T)
{
  /**
   * Only accessor; T appears only in out position, which the variance requires.
   */
  fun getValue(): T = value
}
