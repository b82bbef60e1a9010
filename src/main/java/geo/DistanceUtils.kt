/*
 * Computes distances between map points on a sphere with the mean Earth radius of 6371 km, using
 * the haversine formula.
 */
package geo

import com.mapbox.geojson.Point
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object DistanceUtils {
    private const val EARTH_RADIUS_KM = 6371.0

    /**
     * Great-circle distance between the points, in kilometres.
     */
    fun distanceBetween(from: Point, to: Point): Double {
        val lat1 = Math.toRadians(from.latitude())
        val lat2 = Math.toRadians(to.latitude())
        val dLat = lat2 - lat1
        val dLng = Math.toRadians(to.longitude() - from.longitude())
        // a is the haversine of the central angle. For example, two points one degree of latitude
        // apart come out at about 111.2 km.
        val a = sin(dLat / 2) * sin(dLat / 2) + cos(lat1) * cos(lat2) * sin(dLng / 2) * sin(dLng / 2)
        return EARTH_RADIUS_KM * 2 * atan2(sqrt(a), sqrt(1 - a))
    }
}
