package app.sms

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.bluelinelabs.conductor.Controller
import com.parkgenius.ParkGenius.R

/**
 * The SMS preferences of a session as a screen over the one below: its view is the container that
 * SmsPreferencesFragment, and the country list it opens, go in. The screen closes when the sheet is
 * removed (saved or cancelled).
 */
class LocationHistoryController(bundle: Bundle) : Controller(bundle) {

    companion object {
        private const val KEY_SESSION_ID = "KEY_SESSION_ID"
        private const val TAG = "SMS_PREFERENCES_FRAGMENT"

        fun newInstance(sessionId: Long) = LocationHistoryController(Bundle().apply { putLong(KEY_SESSION_ID, sessionId) })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View =
        FrameLayout(container.context).apply { id = R.id.activeSessionFragmentContainer }

    override fun onAttach(view: View) {
        super.onAttach(view)
        val fragments = (activity as FragmentActivity).supportFragmentManager
        val sheet = SmsPreferencesFragment.newInstance(args.getLong(KEY_SESSION_ID))
        sheet.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY && sheet.isRemoving) router.popController(this)
        })
        fragments.beginTransaction().add(R.id.activeSessionFragmentContainer, sheet, TAG).commit()
    }
}
