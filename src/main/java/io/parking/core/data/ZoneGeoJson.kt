package io.parking.core.data

import com.google.gson.JsonObject
import io.parking.core.data.zone.Zone

/**
 * The zone as a GeoJSON point feature for the map: its id, number and name, "zone" to tell it
 * from points of interest, and color as hex digits without the hash ("1E88E5").
 */
fun Zone.toGeoJsonItem(color: Int): String {
    val feature = JsonObject()
    feature.addProperty("type", "Feature")
    feature.add("geometry", JsonObject().apply {
        addProperty("type", "Point")
        add("coordinates", com.google.gson.JsonArray().apply {
            add(location.lng)
            add(location.lat)
        })
    })
    feature.add("properties", JsonObject().apply {
        addProperty("id", id)
        addProperty("zone", true)
        addProperty("number", number)
        addProperty("name", name)
        addProperty("color", String.format("%06X", color and 0xFFFFFF))
    })
    return feature.toString()
}
