package app.config

/**
 * Remote setting display_disclaimer: whether the parking disclaimer is shown before a session.
 */
data class DisplayDisclaimer(val isShown: Boolean = false)
