package app

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.styleable.AppScreen
import com.parkgenius.ParkGenius.R
import backend.BackendServer
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import io.parking.core.ui.widgets.LoadingButton
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import core.R as CoreR
import java.net.URLEncoder

/**
 * Drives the app as a user would: starts the backend stand-in, launches activities, lets the
 * main looper and the network run, follows the activities the app starts and draws each screen.
 */
object AppDriver {
    private var backend: BackendServer? = null

    /** A fresh backend state for each test. */
    fun startBackend(): BackendServer {
        backend?.stop()
        launched.clear()
        return BackendServer.start(BackendServer.DEFAULT_PORT).also { backend = it }
    }

    const val BASE = "http://127.0.0.1:${BackendServer.DEFAULT_PORT}/"

    /** Posts [json] to the backend stand-in, as [token]'s user if one is given; answers the body. */
    fun post(path: String, json: String, token: String? = null): String {
        val c = URL(BASE + path).openConnection() as HttpURLConnection
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(json.toByteArray()) }
        return c.inputStream.bufferedReader().readText()
    }

    fun get(path: String, token: String? = null): String = (URL(BASE + path).openConnection() as HttpURLConnection)
        .apply { token?.let { setRequestProperty("Authorization", "Bearer $it") } }.inputStream.bufferedReader().readText()

    fun id(json: String) = Regex("\"id\":(\\d+)").find(json)!!.groupValues[1]

    /** The code the stand-in "mailed" (or texted) to [email], read from its own endpoint. */
    fun codeFor(email: String) = Regex("\"code\":\"(\\d+)\"").find(get("stub/codes?email=${URLEncoder.encode(email, "UTF-8")}"))!!.groupValues[1]

    /**
     * Signs [email] (or a phone number, with [method] PHONE) up with the stand-in's code and PIN
     * 1234; answers the code's temporary password and the access token.
     */
    fun signUp(email: String, method: String = "EMAIL"): Pair<String, String> {
        post("v1/auth/code", """{"method":"$method","value":"$email"}""")
        val temporary = Regex("\"token\":\"([^\"]+)\"").find(post("v1/auth/confirm", """{"method":"$method","value":"$email","code":"${codeFor(email)}"}"""))!!.groupValues[1]
        val answer = post("v1/auth/pin", """{"method":"$method","value":"$email","pin":"1234","temporaryPassword":"$temporary"}""")
        return temporary to Regex("\"accessToken\":\"([^\"]+)\"").find(answer)!!.groupValues[1]
    }

    /** Signs [email] (or a phone number, with [method] PHONE) up; the app keeps the access token, which is answered. */
    fun signIn(email: String, method: String = "EMAIL"): String {
        val token = signUp(email, method).second
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences(app.packageName + "_preferences", Context.MODE_PRIVATE).edit().putString("access_token", token).commit()
        return token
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

    private val launched = ArrayList<ActivityController<out Activity>>()

    /** Starts an activity; the one shown before goes to the background, as a new screen sends it. */
    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T {
        shown?.takeIf { !it.get().isDestroyed }?.pause()?.stop()
        val controller = if (intent == null) Robolectric.buildActivity(type) else Robolectric.buildActivity(type, intent)
        shown = controller
        launched += controller
        return controller.setup().get()
    }

    /** Closes the app and starts it again as a new process would: a new component that reads what the app stored. */
    fun restart() {
        shown?.takeIf { !it.get().isDestroyed }?.pause()?.stop()?.destroy()
        shown = null
        (RuntimeEnvironment.getApplication() as AppScreen).onCreate()
    }

    /** The activity in front (after a recreate, the new one). */
    fun current(): Activity = shown!!.get()

    /** Brings [activity] to the front again, as back from the screen that covered it does. */
    fun returnTo(activity: Activity): Activity {
        shown?.takeIf { !it.get().isDestroyed }?.pause()?.stop()
        shown = launched.last { it.get() === activity }.apply { restart().resume() }
        return activity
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

    /**
     * From the pager: the map page, the zone numbered [zone] in the nearby-zones list, its detail
     * sheet's "Park here"; answers the controller activity it starts, on its create-session screen.
     */
    fun parkHere(pager: Activity, zone: String): Activity {
        val pages = pager.findViewById<ViewPager2>(CoreR.id.pager)
        check(idleUntil { pages.adapter != null })
        pages.setCurrentItem(0, false)
        val list = { pager.findViewById<RecyclerView>(R.id.recyclerNearbyZones) }
        check(idleUntil(8000) { list()?.let { withText(it, zone).any { v -> v.isShown } } == true })
        screenshot(pager, "map_nearby")
        var row = withText(list()!!, zone).first { it.isShown }
        while (row.parent !== list()) row = row.parent as View
        row.performClick()
        val park = { pager.findViewById<View>(R.id.parkHereButton) }
        // The zone's availability is in: it is open.
        check(idleUntil(5000) { park()?.isShown == true && pager.findViewById<TextView>(R.id.zoneDetailStatus)?.text?.toString() == pager.getString(R.string.open) })
        screenshot(pager, "map_zone_sheet")
        park()!!.performClick()
        return followStartedActivity()!!
    }

    /** On a space zone's create-session screen: space 12, the first duration shortcut (an hour), then Park. */
    fun spaceForAnHour(a: Activity) {
        val view = { (topController(a) as Controller).view!! }
        check(idleUntil { view().findViewById<View>(R.id.hiddenSpaceText)?.isShown == true })
        view().findViewById<EditText>(R.id.hiddenSpaceText).apply { setText("12"); onEditorAction(EditorInfo.IME_ACTION_DONE) }
        check(idleUntil { view().findViewById<View>(R.id.shortcutPicker)?.isShown == true })
        idleUntil(1000)
        view().findViewById<View>(R.id.shortcutPicker).findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0).performClick()
        idleUntil(500)
        view().findViewById<LoadingButton>(R.id.parkButton).button.performClick()
    }

    fun withText(root: View, text: String): List<View> =
        ArrayList<View>().also { root.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }

    /** The top controller of the activity's main router, for activities that host one. */
    fun topController(activity: Activity): Any? = routerOf(activity)?.backstack?.lastOrNull()?.controller

    private fun routerOf(activity: Activity): Router? =
        activity.javaClass.declaredFields.firstOrNull { Router::class.java.isAssignableFrom(it.type) }
            ?.apply { isAccessible = true }?.get(activity) as Router?

    /**
     * Draws the activity's window, and the [dialog] over it centred, into target/screens/[name].png
     * and prints the screen's name.
     */
    fun screenshot(activity: Activity, name: String, dialog: Dialog? = null): File {
        idleUntil(300)
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        dialog?.window?.decorView?.let {
            canvas.drawColor(0x66000000)
            canvas.translate((bitmap.width - it.width) / 2f, (bitmap.height - it.height) / 2f)
            it.draw(canvas)
        }
        val dir = File("target/screens").apply { mkdirs() }
        val file = File(dir, "$name.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: $name (${activity.javaClass.simpleName}${topController(activity)?.let { " / " + it.javaClass.simpleName } ?: ""})")
        return file
    }
}
