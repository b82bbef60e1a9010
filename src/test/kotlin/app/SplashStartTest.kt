package app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.parkgenius.ParkGenius.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The app's start: the splash screen loads the remote settings, checks for a required update,
 * tries the auto-login and loads the user, then opens onboarding; or blocks on the update screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SplashStartTest {

    /** The launcher, found by name: the test is skipped while the start screens are not in the build. */
    private val splashClass: Class<Activity>? = try {
        @Suppress("UNCHECKED_CAST")
        Class.forName("io.parking.core.ui.activities.SplashActivity") as Class<Activity>
    } catch (e: ClassNotFoundException) {
        null
    }

    @Before
    fun setUp() {
        assumeTrue("SplashActivity is not in the build yet", splashClass != null)
        AppDriver.startBackend()
    }

    @After
    fun tearDown() {
        System.clearProperty(FirebaseRemoteConfig.VALUES_FILE_PROPERTY)
        AppDriver.stopBackend()
    }

    /** Lets the clock run (the splash animation) and the network answer, until [done] or time is up. */
    private fun runUntil(timeoutMillis: Long = 10000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return true
            Thread.sleep(10)
        }
        return done()
    }

    private fun nextStarted(): () -> Intent? {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var intent: Intent? = null
        return { intent ?: app.nextStartedActivity?.also { intent = it } }
    }

    @Test
    fun startOpensOnboarding() {
        val splash = AppDriver.launch(splashClass!!)
        AppDriver.screenshot(splash, "splash")
        val next = nextStarted()
        assertTrue("no activity started after the splash", runUntil { next() != null })
        assertEquals("io.parking.core.ui.activities.onboarding.OnBoardingActivity", next()!!.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun requiredUpdateBlocksAndOpensStore() {
        val values = File.createTempFile("remote-settings", ".json").apply {
            writeText("""{"min_version": 999}""")
            deleteOnExit()
        }
        System.setProperty(FirebaseRemoteConfig.VALUES_FILE_PROPERTY, values.path)
        val splash: Activity = AppDriver.launch(splashClass!!)
        val shown = runUntil { splash.findViewById<View>(R.id.updateButton)?.isShown == true }
        assertTrue("upgrade scene not shown", shown)
        AppDriver.screenshot(splash, "upgrade_required")
        val description = splash.findViewById<TextView>(R.id.upgradeDescription).text.toString()
        assertTrue(description, description.contains(splash.getString(R.string.app_name)))
        assertTrue(!splash.isFinishing)

        val next = nextStarted()
        splash.findViewById<Button>(R.id.updateButton).performClick()
        assertTrue(runUntil(2000) { next() != null })
        val store = next()!!
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertNotNull(store.data)
        assertTrue(store.data.toString(), store.data.toString().endsWith("id=" + splash.packageName))
    }

    @Test
    fun settingsErrorCountsAsNoUpdate() {
        System.setProperty(FirebaseRemoteConfig.VALUES_FILE_PROPERTY, File("missing-remote-settings.json").absolutePath)
        AppDriver.launch(splashClass!!)
        val next = nextStarted()
        assertTrue("no activity started after the splash", runUntil { next() != null })
        assertEquals("io.parking.core.ui.activities.onboarding.OnBoardingActivity", next()!!.component!!.className)
    }
}
