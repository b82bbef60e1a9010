package logging

import timber.log.Timber

/**
 * The app's log.
 */
object Logger {
    fun error(message: String) {
        Timber.e(message)
    }

    fun debug(message: String) {
        Timber.d(message)
    }
}
