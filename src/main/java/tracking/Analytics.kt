package tracking

import android.app.Activity
import android.os.Bundle

/**
 * The app's analytics: events with optional parameters, screens and the signed-in user.
 */
interface Analytics {
    fun logEvent(event: String, params: Bundle? = null)

    fun track(event: String, params: Bundle? = null) = logEvent(event, params)

    fun trackActivity(activity: Activity, event: String, params: Bundle?) = logEvent(event, params)

    fun setCurrentScreen(activity: Activity, screenName: String, screenClass: String?)

    fun setUserId(id: String?)
}
