package findparking

import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.extension.style.expressions.dsl.generated.all
import com.mapbox.maps.extension.style.expressions.dsl.generated.get
import com.mapbox.maps.extension.style.expressions.dsl.generated.literal
import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.generated.SymbolLayerDsl
import com.parkgenius.ParkGenius.R

/*
 * The map helpers of FindParkingFragment: cluster filters, the location handler after a drag, and
 * the layer styles.
 */

/**
 * Adds three conditions in order: the cluster's point count must be present, at least the lower
 * bound (inclusive), and below the step before this one (exclusive; none for the first step).
 */
class ZoneRangeFilter(private val bottom: Long, private val steps: List<Long>, private val index: Int) : (Expression.ExpressionBuilder) -> Unit {
    override fun invoke(builder: Expression.ExpressionBuilder) {
        builder.has(ZoneIdHas)
        builder.gte(ZoneIdGte(bottom))
        builder.lt(ZoneIdLt(steps, index))
    }
}

/** A cluster: the feature has a point count ("has" takes the property's name). */
object ZoneIdHas : (Expression.ExpressionBuilder) -> Unit {
    override fun invoke(builder: Expression.ExpressionBuilder) {
        builder.literal(POINT_COUNT)
    }
}

/** A single point, not a cluster: the cluster layers draw those. */
private val notCluster = all { not { has(ZoneIdHas) } }

class ZoneIdGte(private val bottom: Long) : (Expression.ExpressionBuilder) -> Unit {
    override fun invoke(builder: Expression.ExpressionBuilder) {
        builder.get(POINT_COUNT)
        builder.literal(bottom)
    }
}

/** Below steps[index - 1]; the first step has no upper bound. */
class ZoneIdLt(private val steps: List<Long>, private val index: Int) : (Expression.ExpressionBuilder) -> Unit {
    override fun invoke(builder: Expression.ExpressionBuilder) {
        builder.get(POINT_COUNT)
        builder.literal(if (index == 0) Long.MAX_VALUE else steps[index - 1])
    }
}

private const val POINT_COUNT = "point_count"

class PermissionGrantedLocationHandler(private val fragment: FindParkingFragment, private val map: MapboxMap) : (Boolean) -> Unit {

    override fun invoke(grantedLocation: Boolean) {
        onPermissionResult(grantedLocation)
    }

    private fun onPermissionResult(grantedLocation: Boolean) {
        // A denied permission returns with nothing changed, so location stays in whatever
        // state it had.
        if (!grantedLocation) {
            return
        }
        // Location is enabled before the position is posted; postValue delivers on the main
        // thread later.
        fragment.findParkingViewModel.setLocationEnabled(true)
        // The camera centre is posted as the user's location.
        fragment.findParkingViewModel.getUserLocation().postValue(Location(LocationManager.GPS_PROVIDER).apply {
            // Both coordinates come from the camera centre at the moment of the result, not
            // from a GPS fix.
            latitude = map.cameraState.center.latitude()
            longitude = map.cameraState.center.longitude()
        })
    }
}

class UnselectedZoneStyle(private val context: Context) : (SymbolLayerDsl) -> Unit {
    override fun invoke(symbolLayer: SymbolLayerDsl) {
        symbolLayer.iconImage("unselectedZone")
        // All four zone and cluster styles use the same 0.12 icon scale.
        symbolLayer.iconSize(0.12)
        symbolLayer.iconColor(ContextCompat.getColor(context, R.color.accent))
        symbolLayer.filter(notCluster)
    }
}

class UnselectedZoneExpressionStyle : (SymbolLayerDsl) -> Unit {
    override fun invoke(symbolLayer: SymbolLayerDsl) {
        symbolLayer.iconImage("unselectedZone")
        symbolLayer.iconSize(0.12)
        // The feature's "color" property holds hex digits without the hash, so "FF0000"
        // becomes "#FF0000".
        symbolLayer.iconColor(Expression.concat(literal("#"), get("color")))
    }
}

class SelectedZoneLayerStyle(private val context: Context) : (SymbolLayerDsl) -> Unit {
    override fun invoke(symbolLayer: SymbolLayerDsl) {
        symbolLayer.iconImage("selectedZone")
        symbolLayer.iconSize(0.12)
        symbolLayer.iconColor(ContextCompat.getColor(context, R.color.accent))
    }
}

class ClusterLayerStyle(private val context: Context) : (SymbolLayerDsl) -> Unit {
    override fun invoke(symbolLayer: SymbolLayerDsl) {
        symbolLayer.iconImage("cluster")
        symbolLayer.iconSize(0.12)
        symbolLayer.iconColor(ContextCompat.getColor(context, R.color.accent))
    }
}

class PoiClusterStyle(private val context: Context) : (SymbolLayerDsl) -> Unit {
    override fun invoke(symbolLayer: SymbolLayerDsl) {
        symbolLayer.iconImage("cluster")
        symbolLayer.iconSize(0.12)
        symbolLayer.iconColor(ContextCompat.getColor(context, R.color.poi))
    }
}

/** Single points of interest (not clusters), in the POI colour. */
object PoiLayerStyle : (SymbolLayerDsl) -> Unit {
    override fun invoke(symbolLayer: SymbolLayerDsl) {
        symbolLayer.iconImage("unselectedZone")
        symbolLayer.iconSize(0.12)
        symbolLayer.iconColor(POI_COLOR)
        symbolLayer.filter(notCluster)
    }
}

/** A larger ring over the biggest zone clusters. */
object ZoneClusterSizeStyle : (SymbolLayerDsl) -> Unit {
    override fun invoke(symbolLayer: SymbolLayerDsl) {
        symbolLayer.iconImage("cluster")
        symbolLayer.iconSize(0.18)
        symbolLayer.filter(all(ZoneRangeFilter(150L, listOf(150L), 0)))
    }
}

object PoiClusterSizeStyle : (SymbolLayerDsl) -> Unit {
    override fun invoke(symbolLayer: SymbolLayerDsl) {
        symbolLayer.iconImage("cluster")
        symbolLayer.iconSize(0.18)
        symbolLayer.iconColor(POI_COLOR)
        symbolLayer.filter(all(ZoneRangeFilter(150L, listOf(150L), 0)))
    }
}

private const val POI_COLOR = 0xFF8E24AA.toInt()
