package app.crash

import timber.log.Timber

/**
 * Leaves a trail of breadcrumbs for crash reports.
 */
class CrashReporter {

    fun log(message: String) {
        Timber.i(message)
    }
}
