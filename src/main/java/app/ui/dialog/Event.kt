package app.ui.dialog

/**
 * A value meant to be acted on once: getContentIfNotHandled gives it the first time only,
 * peekContent every time.
 */
open class Event<out T>(private val content: T) {
    var hasBeenHandled = false
        private set

    fun getContentIfNotHandled(): T? =
        if (hasBeenHandled) null else content.also { hasBeenHandled = true }

    fun peekContent(): T = content
}
