package app.config

/**
 * Remote setting display_disclaimer: whether the parking disclaimer is shown before a session, and
 * the radius in metres of the nearby-zones search (none: the server's default).
 */
data class DisplayDisclaimer(val isShown: Boolean = false, val radius: Int? = null)
