// Stand-in for the Mapbox Maps SDK v10 GeoJsonSource (not served by any registry): holds GeoJSON
// features; with clustering on, point features closer than the cluster radius are drawn as one
// cluster feature at zooms up to the cluster max zoom.
package com.mapbox.maps.extension.style.sources.generated

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.maps.extension.style.sources.Source
import com.mapbox.maps.toWorld
import com.mapbox.maps.worldSize
import kotlin.math.floor
import kotlin.math.hypot

class GeoJsonSource private constructor(
    sourceId: String,
    private var features: List<Feature>,
    private val cluster: Boolean,
    private val clusterMaxZoom: Long,
    private val clusterRadius: Long
) : Source(sourceId) {

    fun data(value: String) = update(parse(value))
    fun featureCollection(value: FeatureCollection) = update(value.features().orEmpty())
    fun feature(value: Feature) = update(listOf(value))

    private fun update(value: List<Feature>): GeoJsonSource {
        features = value
        style?.changed()
        return this
    }

    /**
     * Greedy clustering in the 512-pixel tile space of the whole zoom level: each point joins the
     * first cluster whose first point lies within the radius. A cluster of several points becomes
     * one point at their mean with the properties cluster, cluster_id, point_count and
     * point_count_abbreviated.
     */
    internal fun renderedFeatures(zoom: Double): List<Feature> {
        val level = floor(zoom)
        if (!cluster || level > clusterMaxZoom) return features
        val size = worldSize(level)
        val groups = mutableListOf<Pair<DoubleArray, MutableList<Feature>>>()
        val others = mutableListOf<Feature>()
        for (feature in features) {
            val point = feature.geometry() as? Point
            if (point == null) {
                others.add(feature)
                continue
            }
            val at = point.toWorld(size)
            groups.firstOrNull { hypot(it.first[0] - at[0], it.first[1] - at[1]) <= clusterRadius }
                ?.second?.add(feature) ?: groups.add(at to mutableListOf(feature))
        }
        return others + groups.mapIndexed { index, (_, members) ->
            if (members.size == 1) return@mapIndexed members[0]
            val points = members.map { it.geometry() as Point }
            val count = members.size
            Feature.fromGeometry(
                Point.fromLngLat(points.sumOf { it.longitude() } / count, points.sumOf { it.latitude() } / count),
                JsonObject().apply {
                    addProperty("cluster", true)
                    addProperty("cluster_id", index)
                    addProperty("point_count", count)
                    addProperty("point_count_abbreviated", if (count < 1000) "$count" else "${count / 1000}k")
                }
            )
        }
    }

    class Builder(private val sourceId: String) {
        private var features = emptyList<Feature>()
        private var cluster = false
        private var clusterMaxZoom = 14L
        private var clusterRadius = 50L

        fun data(value: String) = apply { features = parse(value) }
        fun featureCollection(value: FeatureCollection) = apply { features = value.features().orEmpty() }
        fun cluster(value: Boolean) = apply { cluster = value }
        fun clusterMaxZoom(value: Long) = apply { clusterMaxZoom = value }
        fun clusterRadius(value: Long) = apply { clusterRadius = value }

        /**
         * Only line gradients use line metrics, and the stand-in draws no lines.
         */
        @Suppress("UNUSED_PARAMETER")
        fun lineMetrics(value: Boolean) = this

        fun build() = GeoJsonSource(sourceId, features, cluster, clusterMaxZoom, clusterRadius)
    }

    private companion object {
        /**
         * A FeatureCollection or a Feature; other text (such as "null" or an empty string) leaves
         * the source empty.
         */
        fun parse(json: String): List<Feature> {
            val type = runCatching { JsonParser.parseString(json).asJsonObject.get("type").asString }.getOrNull()
            return when (type) {
                "FeatureCollection" -> FeatureCollection.fromJson(json).features().orEmpty()
                "Feature" -> listOf(Feature.fromJson(json))
                else -> emptyList()
            }
        }
    }
}
