package app.ui.dialog

import io.parking.core.data.user.User

/**
 * The user the app's sessions are tracked for: set once signed in, cleared on sign-out.
 */
object SessionTracker {
    var userId: Long? = null
        private set

    fun identify(user: User) {
        userId = user.id
    }

    fun clear() {
        userId = null
    }
}
