package findparking

import com.mapbox.maps.QueriedFeature

/**
 * A tap on a point of interest: it becomes the selected feature (no zone stays selected) and its
 * detail sheet opens. A zone's feature is left to [ZoneFeatureClickHandler].
 */
class FeatureClickHandler(private val findParkingViewModel: FindParkingSharedViewModel) {

    fun onFeatureQueried(queriedFeature: QueriedFeature) {
        if (queriedFeature.feature.hasProperty("zone")) return
        findParkingViewModel.selectZone(0)
        findParkingViewModel.selectFeature(queriedFeature.feature)
        findParkingViewModel.setMapIdle(true)
        findParkingViewModel.setScreenState(FindParkingSharedViewModel.ScreenState.SHOW_POI_DETAILS_BOTTOM_SHEET)
    }
}
