// Stand-in for the Mapbox Maps SDK v10 MapboxMap (not served by any registry): keeps the camera and
// the loaded style, projects coordinates with web mercator (512-pixel world at zoom 0, rotated by
// the bearing; pitch is kept but not drawn) and answers rendered-feature queries from the GeoJSON
// features that the queried symbol layers draw.
package com.mapbox.maps

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.mapbox.bindgen.Expected
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.maps.extension.observable.eventdata.MapIdleEventData
import com.mapbox.maps.extension.style.layers.generated.SymbolLayer
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.tan

private const val MAX_LATITUDE = 85.051128779806

/**
 * Web mercator position of a point in a world worldSize pixels wide.
 */
internal fun Point.toWorld(worldSize: Double): DoubleArray {
    val lat = latitude().coerceIn(-MAX_LATITUDE, MAX_LATITUDE) * PI / 180
    return doubleArrayOf(
        (longitude() + 180) / 360 * worldSize,
        (1 - ln(tan(lat) + 1 / cos(lat)) / PI) / 2 * worldSize
    )
}

internal fun worldToPoint(x: Double, y: Double, worldSize: Double): Point = Point.fromLngLat(
    x / worldSize * 360 - 180, atan(sinh(PI * (1 - 2 * y / worldSize))) * 180 / PI
)

internal fun worldSize(zoom: Double) = 512.0 * 2.0.pow(zoom)

class MapboxMap internal constructor(internal val view: MapView, options: MapInitOptions) {
    private val pixelRatio = options.mapOptions.pixelRatio.toDouble()
    private var style: Style? = null
    private val styleCallbacks = mutableListOf<(Style) -> Unit>()
    private val idleListeners = mutableListOf<(MapIdleEventData) -> Unit>()
    private val handler = Handler(Looper.getMainLooper())
    private var idlePending = false
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    var cameraState = CameraState(Point.fromLngLat(0.0, 0.0), 0.0, 0.0, 0.0).merge(options.cameraOptions)
        private set

    fun setCamera(cameraOptions: CameraOptions) {
        cameraState = cameraState.merge(cameraOptions)
        redraw(true)
    }

    fun getSize() = Size(view.width.toFloat(), view.height.toFloat())

    fun getStyle() = style

    /**
     * Runs at once when a style is loaded, otherwise once the next style loads.
     */
    fun getStyle(onStyleLoaded: (Style) -> Unit) {
        style?.let(onStyleLoaded) ?: styleCallbacks.add(onStyleLoaded)
    }

    /**
     * Loads once the main thread is free, as the real map loads its style in the background. A new
     * style starts without the sources, layers and images of the previous one.
     */
    fun loadStyleUri(styleUri: String, onStyleLoaded: (Style) -> Unit) {
        handler.post {
            val loaded = Style(styleUri, this)
            style = loaded
            onStyleLoaded(loaded)
            styleCallbacks.toList().also { styleCallbacks.clear() }.forEach { it(loaded) }
            redraw(true)
        }
    }

    fun addOnMapIdleListener(onMapIdleListener: (MapIdleEventData) -> Unit) {
        idleListeners.add(onMapIdleListener)
    }

    fun pixelForCoordinate(coordinate: Point): ScreenCoordinate = pixelFor(cameraState, coordinate)

    /**
     * The smallest bounds holding the whole view under the given camera (unset fields taken from
     * the current one).
     */
    fun coordinateBoundsForCamera(cameraOptions: CameraOptions): CoordinateBounds {
        val camera = cameraState.merge(cameraOptions)
        val w = view.width.toDouble()
        val h = view.height.toDouble()
        val corners = listOf(0.0 to 0.0, w to 0.0, 0.0 to h, w to h).map { coordinateFor(camera, it.first, it.second) }
        return CoordinateBounds(
            Point.fromLngLat(corners.minOf { it.longitude() }, corners.minOf { it.latitude() }),
            Point.fromLngLat(corners.maxOf { it.longitude() }, corners.maxOf { it.latitude() })
        )
    }

    /**
     * Hits are the drawn symbols whose icon box holds the pixel, topmost first.
     */
    fun queryRenderedFeatures(
        geometry: RenderedQueryGeometry,
        options: RenderedQueryOptions,
        callback: (Expected<String?, MutableList<QueriedFeature>>) -> Unit
    ) {
        val x = geometry.screenCoordinate.x.toFloat()
        val y = geometry.screenCoordinate.y.toFloat()
        val hits = mutableListOf<QueriedFeature>()
        style?.layers?.asReversed()?.forEach { layer ->
            if (layer !is SymbolLayer || options.layerIds?.contains(layer.layerId) == false) return@forEach
            symbols(layer).asReversed().forEach { (feature, box) ->
                if (box.contains(x, y) && options.filter?.matches(feature) != false) hits.add(QueriedFeature(feature))
            }
        }
        callback(Expected(hits))
    }

    internal fun coordinateForPixel(pixel: ScreenCoordinate) = coordinateFor(cameraState, pixel.x, pixel.y)

    /**
     * Moves the camera centre by a distance in screen pixels.
     */
    internal fun panBy(dx: Float, dy: Float) = setCamera(
        CameraOptions.Builder().center(coordinateFor(cameraState, view.width / 2.0 + dx, view.height / 2.0 + dy)).build()
    )

    /**
     * Redraws the view; with idle and a loaded style, the idle listeners run once the main thread
     * is free.
     */
    internal fun redraw(idle: Boolean) {
        view.invalidate()
        if (!idle || idlePending || style == null) return
        idlePending = true
        handler.post {
            idlePending = false
            val event = MapIdleEventData(SystemClock.elapsedRealtime())
            idleListeners.toList().forEach { it(event) }
        }
    }

    internal fun draw(canvas: Canvas) {
        val style = style ?: return
        style.layers.filterIsInstance<SymbolLayer>().forEach { layer ->
            val image = style.images[layer.image]
            symbols(layer).forEach { (feature, box) ->
                val color = layer.colorFor(feature)
                if (image == null) {
                    paint.colorFilter = null
                    paint.color = color ?: Color.DKGRAY
                    canvas.drawOval(box, paint)
                } else {
                    paint.colorFilter = if (image.second && color != null) PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN) else null
                    canvas.drawBitmap(image.first, null, box, paint)
                }
            }
        }
    }

    /**
     * The features a symbol layer draws (its source's, clustered at this zoom, that pass its
     * filter; points only) with the icon box of each. The box is the image scaled by the icon size,
     * at least 12 map pixels wide so a tiny icon stays visible and tappable.
     */
    private fun symbols(layer: SymbolLayer): List<Pair<Feature, RectF>> {
        val style = style ?: return emptyList()
        val source = style.sources[layer.sourceId] as? GeoJsonSource ?: return emptyList()
        val bitmap = style.images[layer.image]?.first
        val minSize = 12 * pixelRatio
        val w = max(minSize, (bitmap?.width ?: 0) * layer.size * pixelRatio).toFloat() / 2
        val h = max(minSize, (bitmap?.height ?: 0) * layer.size * pixelRatio).toFloat() / 2
        return source.renderedFeatures(cameraState.zoom).mapNotNull { feature ->
            val point = feature.geometry() as? Point ?: return@mapNotNull null
            if (layer.filter?.matches(feature) == false) return@mapNotNull null
            val at = pixelForCoordinate(point)
            feature to RectF(at.x.toFloat() - w, at.y.toFloat() - h, at.x.toFloat() + w, at.y.toFloat() + h)
        }
    }

    private fun pixelFor(camera: CameraState, point: Point): ScreenCoordinate {
        val size = worldSize(camera.zoom)
        val p = point.toWorld(size)
        val c = camera.center.toWorld(size)
        val dx = (p[0] - c[0]) * pixelRatio
        val dy = (p[1] - c[1]) * pixelRatio
        val a = -camera.bearing * PI / 180
        return ScreenCoordinate(
            view.width / 2.0 + dx * cos(a) - dy * sin(a),
            view.height / 2.0 + dx * sin(a) + dy * cos(a)
        )
    }

    private fun coordinateFor(camera: CameraState, x: Double, y: Double): Point {
        val size = worldSize(camera.zoom)
        val c = camera.center.toWorld(size)
        val dx = (x - view.width / 2.0) / pixelRatio
        val dy = (y - view.height / 2.0) / pixelRatio
        val a = camera.bearing * PI / 180
        return worldToPoint(c[0] + dx * cos(a) - dy * sin(a), c[1] + dx * sin(a) + dy * cos(a), size)
    }

    /**
     * Latitude stays within the mercator square and zoom within 0..22.
     */
    private fun CameraState.merge(options: CameraOptions?): CameraState {
        val target = options?.center ?: center
        return CameraState(
            Point.fromLngLat(target.longitude(), target.latitude().coerceIn(-MAX_LATITUDE, MAX_LATITUDE)),
            (options?.zoom ?: zoom).coerceIn(0.0, 22.0),
            options?.bearing ?: bearing,
            options?.pitch ?: pitch
        )
    }
}
