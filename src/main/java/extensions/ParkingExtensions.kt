package extensions

import android.annotation.SuppressLint
import android.location.Location
import android.os.Looper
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
