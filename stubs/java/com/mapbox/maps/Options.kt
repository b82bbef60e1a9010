// Stand-in for the Mapbox Maps SDK v10 map options (not served by any registry): the options a
// MapView is created with. Only the pixel ratio, plugins and camera change what the stand-in does.
package com.mapbox.maps

import android.content.Context
import com.mapbox.maps.plugin.Plugin

@Suppress("UNUSED_PARAMETER")
class MapInitOptions(
    context: Context,
    resourceOptions: ResourceOptions,
    val mapOptions: MapOptions,
    val plugins: List<Plugin>,
    val cameraOptions: CameraOptions?,
    textureView: Boolean
)

enum class ConstrainMode { HEIGHT_ONLY }

enum class GlyphsRasterizationMode { IDEOGRAPHS_RASTERIZED_LOCALLY }

enum class TileStoreUsageMode { DISABLED }

class GlyphsRasterizationOptions private constructor(
    val rasterizationMode: GlyphsRasterizationMode?,
    val fontFamily: String?
) {
    class Builder {
        private var rasterizationMode: GlyphsRasterizationMode? = null
        private var fontFamily: String? = null
        fun rasterizationMode(mode: GlyphsRasterizationMode) = apply { rasterizationMode = mode }
        fun fontFamily(family: String) = apply { fontFamily = family }
        fun build() = GlyphsRasterizationOptions(rasterizationMode, fontFamily)
    }
}

/**
 * pixelRatio is the number of screen pixels per map (logical) pixel.
 */
class MapOptions private constructor(
    val pixelRatio: Float,
    val constrainMode: ConstrainMode?,
    val glyphsRasterizationOptions: GlyphsRasterizationOptions?
) {
    class Builder {
        internal var pixelRatio = 1f
        private var constrainMode: ConstrainMode? = null
        private var glyphsRasterizationOptions: GlyphsRasterizationOptions? = null
        fun constrainMode(mode: ConstrainMode) = apply { constrainMode = mode }
        fun glyphsRasterizationOptions(options: GlyphsRasterizationOptions) =
            apply { glyphsRasterizationOptions = options }
        fun build() = MapOptions(pixelRatio, constrainMode, glyphsRasterizationOptions)
    }
}

class ResourceOptions private constructor(
    val accessToken: String?,
    val tileStoreUsageMode: TileStoreUsageMode?
) {
    class Builder {
        private var accessToken: String? = null
        private var tileStoreUsageMode: TileStoreUsageMode? = null
        fun accessToken(token: String) = apply { accessToken = token }
        fun tileStoreUsageMode(mode: TileStoreUsageMode) = apply { tileStoreUsageMode = mode }
        fun build() = ResourceOptions(accessToken, tileStoreUsageMode)
    }
}

/**
 * Takes the pixel ratio from the display density.
 */
fun MapOptions.Builder.applyDefaultParams(context: Context): MapOptions.Builder =
    apply { pixelRatio = context.resources.displayMetrics.density }

/**
 * The access token is left to the caller; the stand-in loads nothing over the network.
 */
fun ResourceOptions.Builder.applyDefaultParams(context: Context): ResourceOptions.Builder = this
