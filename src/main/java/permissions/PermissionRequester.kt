/*
 * Checks each asked name with ContextCompat and answers from that check alone when nothing is
 * missing. Otherwise a RequestFragment is added with commitNow, so its onCreate launches the
 * multiple-permissions request. Its result callback emits one Permission per name into the
 * PublishSubject, completes it and removes the fragment. The activity must be a FragmentActivity,
 * or the cast throws.
 */
package permissions

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Asks for permissions and answers with one [Permission] per name, in the order asked. Names
 * already granted answer at once; the others go to the system dialog through a headless fragment.
 */
class PermissionRequester(private val activity: Activity) {

    data class Permission(val name: String, val granted: Boolean)

    fun requestEach(vararg permissions: String): Observable<Permission> {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        /**
         * All granted: the stream emits each name as granted, in the order asked, and completes
         * without adding a fragment.
         */
        if (missing.isEmpty()) return Observable.fromIterable(permissions.map { Permission(it, true) })
        /**
         * The fragment receives every asked name, granted or not, so the request and its answers
         * cover them all.
         */
        val fragment = RequestFragment().apply { names = permissions.toList() }
        (activity as FragmentActivity).supportFragmentManager.beginTransaction().add(fragment, TAG).commitNow()
        return fragment.results
    }

    class RequestFragment : Fragment() {
        var names: List<String> = emptyList()
        val results: PublishSubject<Permission> = PublishSubject.create()

        /**
         * The launcher is registered as a property initializer, so it exists before the fragment
         * is created.
         */
        private val launcher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
            names.forEach { results.onNext(Permission(it, granted[it] ?: hasPermission(it))) }
            results.onComplete()
            parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // A fragment without names, as after recreation from saved state, removes itself
            // instead of launching an empty request.
            if (names.isEmpty()) parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
            else launcher.launch(names.toTypedArray())
        }

        private fun hasPermission(name: String) =
            ContextCompat.checkSelfPermission(requireContext(), name) == PackageManager.PERMISSION_GRANTED
    }

    private companion object {
        const val TAG = "PERMISSION_REQUESTER"
    }
}
