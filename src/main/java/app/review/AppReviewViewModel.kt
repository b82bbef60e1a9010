/*
 * Decides whether to ask for an app review by merging the user, the session list, the app settings
 * and a request trigger into one MediatorLiveData. Each source callback caches its value in a
 * field. Only a trigger from requestReview runs the check, which emits YesReview or DoNotReview
 * through reviewResult. Sources feed in only while reviewResult has an active observer. Load
 * errors or a missing user emit DoNotReview at once.
 */
package app.review

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import app.settings.AppSettings
import app.settings.AppSettingsRepository
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionRepository
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository

/** Sessions a user has parked before a review is asked for, and the time between two asks. */
private const val MIN_SESSIONS = 3
/**
 * Thirty days: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, held as a Long.
 */
private const val ASK_INTERVAL_MILLIS = 30L * 24 * 60 * 60 * 1000

class AppReviewViewModel(
    private val appReviewPreferences: AppReviewPreferences,
    sessionRepo: SessionRepository,
    userRepo: UserRepository,
    private val appSettingsRepo: AppSettingsRepository) {

    private val userResource = userRepo.load()
    private val  sessionsResource = sessionRepo.getAll()
    private val  requestTrigger = MutableLiveData<Boolean>()
    private val result = MediatorLiveData<ReviewAction>()

    /**
     * Stays null, which fails the check, until the settings load successfully.
     */
    private var reviewEnabled: Boolean? = null
    private var userId: Long? = null
    private var sessions: List<Session>? = null
    private var reviewRequested: Boolean? = null

    init {
        observeSources()
    }

    private fun observeSources() {
        result.addSource(userResource) { resource -> updateUser(resource) }
        result.addSource(sessionsResource) { resource -> updateSessions(resource) }
        result.addSource(requestTrigger){ trigger -> handleTrigger(trigger)}
        result.addSource(appSettingsRepo.loadSettings()){ settingsResource -> handleAppSettings(settingsResource)}
    }

    private fun handleTrigger(trigger: Boolean?) {
        reviewRequested = trigger
        // Every request adds one to the stored count before the check, so a count of 2 becomes 3
        // and meets MIN_SESSIONS.
        appReviewPreferences.setSessionCount(appReviewPreferences.getSessionCount() + 1)
        maybeShowPrompt(appReviewPreferences.getSessionCount(), appReviewPreferences.getLastAskedInstant())
    }

    private fun handleAppSettings(resource: Resource<AppSettings>) {
        if(resource.status == Status.SUCCESS){
            reviewEnabled = resource.data?.isAppReviewsEnabled
        }
    }

    /**
     * Asks when reviews are on, a review was requested, the user has parked enough sessions (as
     * counted here or as listed for the account) and was not asked within the interval.
     */
    private fun maybeShowPrompt(sessionCount: Int, lastAskedInstant: Long) {
        // Nothing is emitted until a user id has loaded. For example, a stored count of 1 with 4
        // listed sessions passes the session test. A last-asked time of 0 always passes the
        // interval test.
        userId?.also { userId ->
            if (reviewEnabled == true && reviewRequested == true
                && maxOf(sessionCount, sessions?.size ?: 0) >= MIN_SESSIONS
                && System.currentTimeMillis() - lastAskedInstant >= ASK_INTERVAL_MILLIS) {
                result.value = YesReview(userId)
            } else {
                result.value = DoNotReview()
            }
        }
    }

    private fun emitDoNotReview() {
        result.value = DoNotReview()
    }

    private fun updateSessions(resource: Resource<List<Session>>) {
        when (resource.status) {
            // Loading states change nothing, but a failed load blocks the prompt immediately.
            Status.ERROR -> emitDoNotReview()
            Status.SUCCESS -> {
                sessions = resource.data
            }
            else -> {}
        }
    }

    private fun updateUser(resource: Resource<User>) {
        when (resource.status) {
            Status.ERROR -> emitDoNotReview()
            Status.SUCCESS -> {
                // If the user has no id, also returns null and the elvis operator emits
                // DoNotReview. Otherwise the id is kept and nothing is emitted.
                resource.data?.let { user ->
                    user.id?.also {
                        userId = it.toLong()
                    }
                } ?: emitDoNotReview()
            }
            else -> {}
        }
    }

    val reviewResult get(): LiveData<ReviewAction>  = result

    fun requestReview() {
        requestTrigger.value = true
    }

    companion object Factory
}
