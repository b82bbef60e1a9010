package app

import android.app.Activity
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command: starts the backend stand-in, launches the launcher activity, follows the
 * activities the app opens by itself, then walks a new user through the app; each screen is drawn
 * to target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
class StartApp {
    @After
    fun stop() = AppDriver.stopBackend()

    @Test
    fun startFromLauncher() {
        AppDriver.startBackend()
        @Suppress("UNCHECKED_CAST")
        var activity: Activity? = AppDriver.launch(Class.forName("io.parking.core.ui.activities.SplashActivity") as Class<Activity>)
        var step = 1
        val shown = mutableListOf<String>()
        while (activity != null && step <= 6) {
            val name = "%02d-%s".format(step++, activity.javaClass.simpleName)
            AppDriver.screenshot(activity, name)
            shown += activity.javaClass.simpleName
            activity = AppDriver.followStartedActivity(8000)
        }
        assertTrue("screens shown: $shown", shown.isNotEmpty())
    }

    /** Then a new user's way, typed as a user would: sign-in, terms, the pager, sign-out and back in. */
    @Test
    fun newUserWalk() {
        AppDriver.startBackend()
        SplashToPagerTest().newUserSignsInAcceptsTermsReachesPagerSignsOutAndBackIn()
    }
}
