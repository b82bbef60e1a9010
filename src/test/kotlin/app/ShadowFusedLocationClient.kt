package app

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The device's Google Play location service, which Robolectric has not: the fused client answers
 * with the GPS fix of Robolectric's shadow LocationManager, which a test sets as the device's.
 */
@Implements(FusedLocationProviderClient::class)
class ShadowFusedLocationClient {
    private fun fix(): Location? = (RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        .getLastKnownLocation(LocationManager.GPS_PROVIDER)

    @Implementation fun getLastLocation(): Task<Location?> = Tasks.forResult(fix())

    @Implementation fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void?> {
        Handler(looper ?: Looper.getMainLooper()).post { callback.onLocationResult(LocationResult.create(listOfNotNull(fix()))) }
        return Tasks.forResult(null)
    }

    @Implementation fun removeLocationUpdates(callback: LocationCallback): Task<Void?> = Tasks.forResult(null)
}
