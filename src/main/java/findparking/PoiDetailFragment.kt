/*
 * Shows the point-of-interest feature held by the shared find-parking view model and follows each
 * change of it while the view exists. The lateinit view model must be set before onViewCreated,
 * which starts observing. The text comes from the feature's string properties, and the type is
 * resolved against the view model's POI list. Closing clears the selection, sets the sheet and
 * screen states, then pops the back stack.
 */
package findparking

import android.os.Bundle
import com.google.android.material.bottomsheet.BottomSheetBehavior
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.lifecycle.Observer
import app.ui.BaseController
import com.mapbox.geojson.Feature
import com.parkgenius.ParkGenius.R
import navigation.ScreenNavigator

/**
 * The point of interest picked on the map: its name, its kind from the map legend, and its
 * description.
 */
class PoiDetailFragment : BaseController() {

    lateinit var findParkingViewModel: FindParkingSharedViewModel

    lateinit var mainNavigationEventHandler: ScreenNavigator

    override val controllerKey: String
        get() = "find_parking_poi_detail"

    private val featureObserver = Observer<Feature?> { showFeature(it) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.view_poi_detail, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The observer is tied to the view's lifecycle, so updates stop when the view is
        // destroyed.
        findParkingViewModel.getSelectedFeatureLive().observe(viewLifecycleOwner, featureObserver)
        view.findViewById<ImageButton>(R.id.poiDetailCloseButton).setOnClickListener { close() }
    }

    private fun showFeature(feature: Feature?) {
        val view = view ?: return
        // A null feature, such as the one close sends, leaves the last shown text in place.
        feature ?: return
        val type = feature.property("type")
        // name is preferred and title is the fallback; with neither, the field is empty.
        view.findViewById<TextView>(R.id.poiDetailName).text = feature.property("name") ?: feature.property("title")
        view.findViewById<TextView>(R.id.poiDetailType).text =
            findParkingViewModel.getPoiList().firstOrNull { it.type == type }?.title ?: type
        view.findViewById<TextView>(R.id.poiDetailDescription).apply {
            text = feature.property("description")
            // This reads back the text just set, so a missing or empty description hides the row.
            visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
    }

    /**
     * A missing property and a JSON null both give null, which lets callers chain fallbacks with
     * ?:.
     */
    private fun Feature.property(name: String): String? =
        if (hasNonNullValueForProperty(name)) getStringProperty(name) else null

    /**
     * Back to the nearby zones; the next point tapped opens the sheet again.
     */
    private fun close() {
        // The selection is cleared first, so the observer above receives null and leaves the view
        // as it is while the fragment is popped.
        findParkingViewModel.selectFeature(null)
        findParkingViewModel.setMapState(BottomSheetBehavior.STATE_HALF_EXPANDED)
        findParkingViewModel.setScreenState(FindParkingSharedViewModel.ScreenState.SHOW_NEARBY_ZONES_BOTTOM_SHEET)
        parentFragmentManager.popBackStack()
    }
}
