/*
 * Turns a tapped map feature into a zone selection: a feature without an id selects zone 0.
 * Otherwise its id is selected, list position 5 becomes 6, and the zone details sheet is
 * requested.
 */
package findparking

import com.mapbox.maps.QueriedFeature

class ZoneFeatureClickHandler(private val findParkingViewModel: FindParkingSharedViewModel) {

    fun onFeatureQueried(queriedFeature: QueriedFeature) {
        if (!queriedFeature.feature.hasProperty("id")) {
            findParkingViewModel.selectZone(0)
            return
        }
        if (findParkingViewModel.getListPosition().value == 5) {
            findParkingViewModel.setListPosition(6)
        }
        val id = queriedFeature.feature.getProperty("id").asLong
        findParkingViewModel.selectZone(id)
        findParkingViewModel.setMapIdle(true)
        findParkingViewModel.setScreenState(FindParkingSharedViewModel.ScreenState.SHOW_ZONE_DETAILS_BOTTOM_SHEET)
    }
}
