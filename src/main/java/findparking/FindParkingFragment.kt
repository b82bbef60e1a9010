package findparking

import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.extension.style.expressions.dsl.generated.get
import com.mapbox.maps.extension.style.expressions.dsl.generated.literal
import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.generated.SymbolLayerDsl
import com.parkgenius.ParkGenius.R
import javax.inject.Inject

class FindParkingFragment {
    @Inject
    internal lateinit var findParkingViewModel: FindParkingViewModel

    /**
     * Adds three conditions in order: the zone id must be present, at least the lower bound
     * (inclusive), and below the upper bound (exclusive).
     */
    class ZoneRangeFilter(private val bottomLongitude: Long, private val includedZoneIds: List<Long>, private val topLongitude: Int) : (Expression.ExpressionBuilder) -> Unit {
        override fun invoke(builder: Expression.ExpressionBuilder) {
            builder.has(ZoneIdHas)
            builder.gte(ZoneIdGte(bottomLongitude))
            builder.lt(ZoneIdLt(includedZoneIds, topLongitude))
        }
    }

    inner class PermissionGrantedLocationHandler(private val map: MapboxMap) : (Boolean) -> Unit {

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
            findParkingViewModel.setLocationEnabled(true)
            // The camera centre is posted as the user's location.
            findParkingViewModel.userLocation.postValue(Location(LocationManager.GPS_PROVIDER).apply {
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
}
