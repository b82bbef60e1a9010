/*
 * Checks the rule AppReviewViewModel applies before asking for a review. Each test goes through
 * decide(), which runs its steps in a fixed order. It first writes the reviews flag to a
 * remote-settings file and buys the given number of sessions on the backend. It then writes the
 * counted sessions and the last-ask time to local preferences, builds the view model and reads
 * back the ReviewAction it emits. start() signs in and keeps the token that every backend request
 * carries; stop() shuts the backend and clears the settings-file property, so one test's flag does
 * not reach the next.
 */
package app.review

import app.AppDriver
import app.di.AppComponent
import app.styleable.AppScreen
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * The review is asked for only with reviews on, after enough sessions, and not again too soon.
 */
@RunWith(RobolectricTestRunner::class)
class AppReviewRuleTest {
    /**
     * Sign-in token from start(), passed with every backend call these tests make.
     */
    private lateinit var token: String
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. Tests subtract multiples of it
     * from the current time to place the last ask.
     */
    private val day = 24L * 60 * 60 * 1000

    @Before fun start() {
        AppDriver.startBackend()
        token = AppDriver.signIn("reviewer@example.com")
    }

    @After fun stop() {
        AppDriver.stopBackend()
        // Without this, the next test's remote config could still read the previous test's temp
        // file.
        System.clearProperty(FirebaseRemoteConfig.VALUES_FILE_PROPERTY)
    }

    @Test fun notAskedWhileReviewsAreOff() {
        // Three bought sessions and no earlier ask (lastAsked 0, the epoch) still give DoNotReview
        // while the flag is off.
        assertEquals(DoNotReview(), decide(enabled = false, sessions = 3))
    }

    @Test fun notAskedBeforeEnoughSessions() {
        // One bought session and one counted on the device fall short. askedAfterEnoughSessions
        // shows that three bought sessions are enough.
        assertEquals(DoNotReview(), decide(enabled = true, sessions = 1, counted = 1))
    }

    @Test fun notAskedAgainTooSoon() {
        // Three sessions are enough elsewhere, so here only the ask one day ago keeps the answer
        // at DoNotReview.
        assertEquals(DoNotReview(), decide(enabled = true, sessions = 3, lastAsked = System.currentTimeMillis() - day))
    }

    @Test fun askedAfterEnoughSessions() {
        // Id of the signed-in user, read from v1/users/me, because YesReview carries it.
        val user = AppDriver.id(AppDriver.get("v1/users/me", token)).toLong()
        // A last ask 31 days back is far enough away, where one day back in notAskedAgainTooSoon
        // is not.
        assertEquals(YesReview(user), decide(enabled = true, sessions = 3, lastAsked = System.currentTimeMillis() - 31 * day))
    }

    /**
     * Builds the dependency graph on the Robolectric application, which must be an AppScreen for
     * seedInstance. decide() takes the shared preferences and repositories from it.
     */
    private fun component() = AppComponent.Builder().seedInstance(RuntimeEnvironment.getApplication() as AppScreen).build() as AppComponent

    /**
     * What a review request answers for a user with [sessions] bought on the stand-in, [counted]
     * sessions counted on this device and the last ask at [lastAsked].
     */
    private fun decide(enabled: Boolean, sessions: Int, counted: Int = 0, lastAsked: Long = 0): ReviewAction? {
        // Points the remote-config values-file property at a fresh temp file that holds only
        // app_reviews_enabled. deleteOnExit removes the file when the JVM ends, and stop() clears
        // the property.
        System.setProperty(FirebaseRemoteConfig.VALUES_FILE_PROPERTY, File.createTempFile("remote-settings", ".json")
            .apply { writeText("""{"app_reviews_enabled": $enabled}"""); deleteOnExit() }.path)
        // One card on the backend pays for every session bought below.
        val card = AppDriver.id(AppDriver.post("v1/payments/cards", """{"number":"4242424242424242","month":12,"year":30,"cvv":"123","zip":"28202"}""", token))
        // Each round asks for a 60-minute quote in zone 101 and buys it by card, so the backend
        // ends with `sessions` sessions for this user; 0 buys none.
        repeat(sessions) {
            val quote = AppDriver.id(AppDriver.post("v1/parking/quotes", """{"zoneId":101,"duration":60}""", token))
            AppDriver.post("v1/sessions", """{"quote_id":$quote,"payment_type":"card","card_id":$card}""", token)
        }
        val c = component()
        // The counters are written before the view model is built, so it reads them when it loads.
        val preferences = AppReviewPreferences(c.sharedPreferences).apply { setSessionCount(counted); setLastAskedInstant(lastAsked) }
        val rule = AppReviewViewModel(preferences, c.sessionRepository, c.userRepository, c.appSettingsRepository)
        // Stays null until the LiveData emits. decide() returns whatever was captured, so a null
        // makes the caller's assertEquals fail.
        var action: ReviewAction? = null
        // observeForever keeps reviewResult active without a lifecycle owner and records every
        // value it emits.
        rule.reviewResult.observeForever { action = it }
        // The request counts once the user, the sessions and the settings are in.
        assertTrue(AppDriver.idleUntil {
            // Reads the view model's private fields by reflection. getDeclaredField throws
            // NoSuchFieldException if a name here no longer exists.
            listOf("userId", "sessions", "reviewEnabled").all { AppReviewViewModel::class.java.getDeclaredField(it).apply { isAccessible = true }.get(rule) != null }
        })
        rule.requestReview()
        // The outcome of this wait is not asserted; a timeout shows up as a null action in the
        // test's own check.
        AppDriver.idleUntil { action != null }
        return action
    }
}
