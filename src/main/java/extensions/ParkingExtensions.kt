package extensions

import android.annotation.SuppressLint
import android.app.Activity
import android.location.Location
import android.os.Looper
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import androidx.transition.AutoTransition
import androidx.transition.Scene
import androidx.transition.Transition
import androidx.transition.TransitionInflater
import androidx.transition.TransitionManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

/**
 * One fresh location fix at this priority (the member of newer play-services-location): a
 * single update is requested and the task ends with it, or with null when the token is cancelled.
 */
@SuppressLint("MissingPermission")
fun FusedLocationProviderClient.getCurrentLocation(priority: Int, token: CancellationToken): Task<Location> {
    val result = TaskCompletionSource<Location>()
    val callback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            removeLocationUpdates(this)
            result.trySetResult(locationResult.lastLocation)
        }
    }
    token.onCanceledRequested {
        removeLocationUpdates(callback)
        result.trySetResult(null)
    }
    requestLocationUpdates(LocationRequest.create().setPriority(priority).setNumUpdates(1), callback, Looper.getMainLooper())
        .addOnFailureListener { result.trySetException(it) }
    return result.task
}

/**
 * Goes to the scene with the transition from transitionRes (or the default one), telling the
 * listener when it ends.
 */
fun Scene.transitionTo(activity: Activity?, transitionRes: Int?, listener: Transition.TransitionListener?) {
    val transition = if (activity != null && transitionRes != null) TransitionInflater.from(activity).inflateTransition(transitionRes)
    else AutoTransition()
    listener?.let { transition.addListener(it) }
    TransitionManager.go(this, transition)
}

/** A text field drawn without its underline (the digits are shown by the screen itself). */
fun EditText.hideBorder() {
    background = null
}

/** No copy, cut or paste menu on the field. */
fun EditText.disableCopyPaste() {
    isLongClickable = false
    setTextIsSelectable(false)
    customSelectionActionModeCallback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode?, menu: Menu?) = false
        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?) = false
        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?) = false
        override fun onDestroyActionMode(mode: ActionMode?) {}
    }
}
