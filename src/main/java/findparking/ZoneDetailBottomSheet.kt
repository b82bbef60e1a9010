/*
 * Shows the selected zone from the shared find-parking view model together with its opening state,
 * and starts a parking session there. onViewCreated observes the selected zone and the settings.
 * Each zone shown moves the availability observer to that zone's LiveData, and each availability
 * result sets the status text, its colour, the park button and the notices. parkHere turns the
 * current zone into JSON with Gson and sends it, with the rate-picker flag last read from
 * settings, to the create-session activity. The lateinit view model must be set before
 * onViewCreated.
 */
package findparking

import android.content.Intent
import com.google.android.material.bottomsheet.BottomSheetBehavior
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import app.ui.BaseController
import com.google.gson.Gson
import com.parkgenius.ParkGenius.R
import io.parking.core.data.Resource
import io.parking.core.data.Status
import io.parking.core.data.zone.Zone
import io.parking.core.data.zone.ZoneAvailability
import io.parking.core.ui.activities.controller.ControllerActivity
import navigation.ScreenNavigator

/**
 * The zone picked on the map or in the list: number, name, address, distance and whether it is
 * open. "Park here" starts a session in it; close goes back to the nearby zones.
 */
class ZoneDetailBottomSheet : BaseController() {

    lateinit var findParkingViewModel: FindParkingSharedViewModel

    lateinit var mainNavigationEventHandler: ScreenNavigator

    override val controllerKey: String
        get() = "find_parking_zone_detail"

    /**
     * Observers are kept as fields so the same object can be removed from one LiveData before it
     * is added to the next.
     */
    private val zoneObserver = Observer<Zone?> { showZone(it) }

    /**
     * From the settings: whether the create-session screen uses the v3 rate picker.
     */
    private var v3RatePicker = false

    private val availabilityObserver = Observer<Resource<ZoneAvailability>> { showAvailability(it) }

    /**
     * This is the availability LiveData now being observed, and it is null until the first zone is
     * shown.
     */
    private var availability: LiveData<Resource<ZoneAvailability>>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.view_zone_detail_bottom_sheet, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        findParkingViewModel.getSelectedZoneLive().observe(viewLifecycleOwner, zoneObserver)
        findParkingViewModel.getSettingsLiveData().observe(viewLifecycleOwner) {
            // A settings result without data keeps the previous flag instead of resetting it. For
            // example, a loading result after a success leaves true in place.
            v3RatePicker = it.data?.isAppUsingV3RatePicker ?: v3RatePicker
        }
        view.findViewById<ImageButton>(R.id.zoneDetailCloseButton).setOnClickListener { close() }
        view.findViewById<Button>(R.id.parkHereButton).setOnClickListener { parkHere() }
    }

    private fun showZone(zone: Zone?) {
        val view = view ?: return
        // A null zone, such as the one close produces, leaves the sheet as it was.
        if (zone == null) return
        val label = findParkingViewModel.resolveFilterLabel(requireContext())
        view.findViewById<TextView>(R.id.zoneDetailNumber).text = getString(R.string.nearby_zone_number, label, zone.number)
        view.findViewById<TextView>(R.id.zoneDetailName).text = zone.name
        // Null parts are dropped before joining, so a zone without a city shows only its address,
        // with no trailing comma.
        view.findViewById<TextView>(R.id.zoneDetailAddress).text = listOfNotNull(zone.location.address, zone.location.city).joinToString(", ")
        view.findViewById<TextView>(R.id.zoneDetailDistance).apply {
            val distance = zone.distance
            // Here the distance shows whenever the zone has one; unlike the nearby list, no
            // location flag is checked.
            visibility = if (distance != null) View.VISIBLE else View.GONE
            text = distance?.let { findParkingViewModel.formatDistance(requireContext(), it) }
        }
        // Only the shown zone's availability is observed.
        availability?.removeObserver(availabilityObserver)
        // also attaches the observer and stores the LiveData in one step, so the next zone can
        // detach it.
        availability = findParkingViewModel.getZoneAvailability(zone.id).also {
            it.observe(viewLifecycleOwner, availabilityObserver)
        }
    }

    private fun showAvailability(resource: Resource<ZoneAvailability>?) {
        // This returns only when there is no view; otherwise every result rewrites the status
        // text.
        val status = view?.findViewById<TextView>(R.id.zoneDetailStatus) ?: return
        val parkButton = view?.findViewById<Button>(R.id.parkHereButton)
        when (resource?.status) {
            Status.SUCCESS -> {
                // A success without an isOpen value changes nothing, so the status, button and
                // notices stay as they were.
                val open = resource.data?.isOpen ?: return
                status.text = getString(if (open) R.string.open else R.string.closed)
                status.setTextColor(ContextCompat.getColor(requireContext(), if (open) R.color.success else R.color.error))
                // The button follows the opening state only on success. An error or a loading
                // result keeps its last enabled state.
                parkButton?.isEnabled = open
                view?.findViewById<TextView>(R.id.zoneDetailNotice)?.apply {
                    // Empty messages are dropped and the rest are shown one per line. If none are
                    // left, the notice row is hidden.
                    val notices = resource.data.notifications.orEmpty().map { it.message }.filter { it.isNotEmpty() }
                    visibility = if (notices.isEmpty()) View.GONE else View.VISIBLE
                    text = notices.joinToString("\n")
                }
            }
            // Errors and the other states rewrite only the status text.
            Status.ERROR -> status.text = getString(R.string.zone_availability_error)
            else -> status.text = ""
        }
    }

    /**
     * Opens the create-session screen with this zone already entered.
     */
    private fun parkHere() {
        // This reads the live value rather than the zone last shown, and does nothing when no zone
        // is selected.
        val zone = findParkingViewModel.getSelectedZoneLive().value ?: return
        analytics.track("find_parking_park_here")
        // The zone travels as a JSON string, with the create-session controller type and the
        // rate-picker flag as the other extras.
        startActivity(Intent(requireContext(), ControllerActivity::class.java)
            .putExtra("CONTROLLER_KEY", ControllerActivity.Companion.ControllerType.CREATE_SESSION_CONTROLLER)
            .putExtra("SELECTED_ZONE_FROM_FIND_PARKING", Gson().toJson(zone))
            .putExtra("IS_APP_USING_V3_RATEPICKER", v3RatePicker))
    }

    /**
     * Back to the nearby zones; the next zone tapped opens the sheet again.
     */
    private fun close() {
        // selectZone(0) leaves no zone selected, just as the point-of-interest tap does.
        findParkingViewModel.selectZone(0)
        findParkingViewModel.setMapState(BottomSheetBehavior.STATE_HALF_EXPANDED)
        findParkingViewModel.setScreenState(FindParkingSharedViewModel.ScreenState.SHOW_NEARBY_ZONES_BOTTOM_SHEET)
        parentFragmentManager.popBackStack()
    }
}
