/*
 * Passes each Analytics call straight to Firebase Analytics. track and trackActivity reach it
 * through logEvent, which the interface's defaults call.
 */
package tracking

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Sends the app's analytics to Firebase Analytics.
 */
class AnalyticsTracker(context: Context) : Analytics {
    /**
     * getInstance returns one instance that the whole app shares.
     */
    private val firebaseAnalytics = FirebaseAnalytics.getInstance(context)

    override fun logEvent(event: String, params: Bundle?) {
        firebaseAnalytics.logEvent(event, params)
    }

    override fun setCurrentScreen(activity: Activity, screenName: String, screenClass: String?) {
        firebaseAnalytics.setCurrentScreen(activity, screenName, screenClass)
    }

    override fun setUserId(id: String?) {
        firebaseAnalytics.setUserId(id)
    }
}
