package location

import com.mapbox.geojson.Point

/**
 * The device position the search ranks answers by, if known.
 */
interface LocationProvider {
    fun lastKnownLocation(): Point?
}
