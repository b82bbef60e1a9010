/*
 * Starts activities from a caller-supplied Activity. One method opens the app's store listing,
 * trying the market scheme first and falling back to a web URL. The other replaces the current
 * screen with onboarding, passing login details as intent extras.
 */
package navigation

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

import com.parkgenius.ParkGenius.R

import io.parking.core.data.auth.AuthService
import io.parking.core.ui.activities.onboarding.OnBoardingActivity

class ActivityLauncher {

    fun openStoreListing(activity: Activity?) {
        // Rejects a null activity before reading its package name, which both store URIs are built
        // from.
        if (activity == null) throw IllegalStateException("Activity cannot be null!")

        val packageName = activity.packageName
        try {
            activity.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
            )
        } catch (e: ActivityNotFoundException) {
            // Runs only when no app handles the market URI; if this web intent also has no
            // handler, its ActivityNotFoundException reaches the caller.
            activity.startActivity(
                    Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
            )
        }
    }

    fun startOnBoardingWithLogin(activity: Activity?, fbAvailable: Boolean, skipWelcomeScreen: Boolean,
                                 loginId: String = "", authMethod: AuthService.Method = AuthService.Method.PHONE,
                                 token: String = "",) {
        if (activity == null) throw IllegalStateException("Activity cannot be null!")

        val loginIntent = Intent(activity, OnBoardingActivity::class.java).apply {
            putExtra("fbAvailable", fbAvailable)
            putExtra("skipToPin", skipWelcomeScreen)
            putExtra("loginId", loginId)
            // The method travels as its enum name string, not as the enum value.
            putExtra("authMethod", authMethod.name)
            putExtra("token", token)
        }

        activity.run {
            startActivity(loginIntent)
            // finish() removes the calling activity. The call below sets no enter animation and
            // uses the fade for the exit.
            finish()
            overridePendingTransition(0, R.anim.activity_fade)
        }
    }
}
