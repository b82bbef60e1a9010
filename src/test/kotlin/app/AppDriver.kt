package app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import backend.BackendServer
import com.bluelinelabs.conductor.Router
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream

/**
 * Drives the app as a user would: starts the backend stand-in, launches activities, lets the
 * main looper and the network run, follows the activities the app starts and draws each screen.
 */
object AppDriver {
    private var backend: BackendServer? = null

    /** A fresh backend state for each test. */
    fun startBackend(): BackendServer {
        backend?.stop()
        return BackendServer.start(BackendServer.DEFAULT_PORT).also { backend = it }
    }

    fun stopBackend() {
        backend?.stop()
        backend = null
    }

    /** Runs the main looper until [done] holds or the time is up; answers whether it held. */
    fun idleUntil(timeoutMillis: Long = 5000, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return done()
    }

    private var shown: ActivityController<out Activity>? = null

    /** Starts an activity; the one shown before goes to the background, as a new screen sends it. */
    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T {
        shown?.takeIf { !it.get().isDestroyed }?.pause()?.stop()
        val controller = if (intent == null) Robolectric.buildActivity(type) else Robolectric.buildActivity(type, intent)
        shown = controller
        return controller.setup().get()
    }

    /** The next activity the app started, launched from its intent, or null. */
    fun followStartedActivity(timeoutMillis: Long = 5000): Activity? {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var intent: Intent? = null
        idleUntil(timeoutMillis) { app.nextStartedActivity?.also { intent = it } != null }
        val next = intent ?: return null
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(next.component!!.className) as Class<Activity>
        return launch(type, next)
    }

    /** The top controller of the activity's main router, for activities that host one. */
    fun topController(activity: Activity): Any? = routerOf(activity)?.backstack?.lastOrNull()?.controller

    private fun routerOf(activity: Activity): Router? =
        activity.javaClass.declaredFields.firstOrNull { Router::class.java.isAssignableFrom(it.type) }
            ?.apply { isAccessible = true }?.get(activity) as Router?

    /** Draws the activity's window into target/screens/[name].png and prints the screen's name. */
    fun screenshot(activity: Activity, name: String): File {
        idleUntil(300)
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val dir = File("target/screens").apply { mkdirs() }
        val file = File(dir, "$name.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: $name (${activity.javaClass.simpleName}${topController(activity)?.let { " / " + it.javaClass.simpleName } ?: ""})")
        return file
    }
}
