/*
 * Converts an Android Location into a Mapbox Point, passing longitude first as fromLngLat expects.
 */
package app.geo

import android.location.Location
import com.mapbox.geojson.Point

fun Location.toPoint(): Point = Point.fromLngLat(this.longitude, this.latitude)
