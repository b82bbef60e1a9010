/*
 * Drives the vehicle step of session entry. renderVehicleState opens the vehicle editor when the
 * user has no vehicles, then transitions to the vehicle scene. After the transition, the picker is
 * filled and wired, and any id held in pendingVehicleId is selected. Selecting a vehicle writes
 * its formatted plate into the input, passes it to the view model and sets the search text.
 */
package app.parking.entry

import android.view.ViewGroup
import android.widget.TextView
import androidx.transition.Scene
import androidx.transition.Transition
import androidx.transition.TransitionListenerAdapter
import com.parkgenius.ParkGenius.R
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.data.zone.Zone
import io.parking.core.ui.widgets.LoaderBar
import io.parking.core.ui.widgets.picker.vehicle.VehiclePicker
import parking.reducer.RatePickerViewModel.ViewState
import parking.reducer.EntryFragment
import extensions.transitionTo
import vehicle.PlateFormatter
import session.setupResetDialogs
import session.setupZoneNumber

fun EntryFragment.updateVehicleSelection() {
    selectPendingVehicle()
}

private fun EntryFragment.selectPendingVehicle() {
    // A pending id is used once. It is cleared after the lookup even when no picker item matches,
    // and in that case showVehicle receives null and does nothing.
    val id = pendingVehicleId.value ?: return

    // Every picker item is cast to VehicleWrapper, so the picker must hold only those.
    val vehicleWrapper = view?.findViewById<VehiclePicker>(R.id.vehiclePicker)
        ?.items?.map { it as VehiclePicker.VehicleWrapper }?.firstOrNull { id == it.id }

    showVehicle(vehicleWrapper?.vehicle)
    pendingVehicleId.value = null
}

fun EntryFragment.showVehicle(vehicle: Vehicle?) {
    vehicle ?: return

    // The input shows the formatted plate, while the search uses the raw licensePlateNumber.
    inputView?.setText(PlateFormatter.format(vehicle))

    viewModel.selectVehicle(vehicle)
    setSearchText(vehicle.licensePlateNumber, true)
}

private fun EntryFragment.enterVehicleScene(
    state: ViewState,
    zone: Zone,
) {
    Scene
        .getSceneForLayout(view?.findViewById<ViewGroup>(R.id.sceneRoot)!!, R.layout.scene_enter_vehicle, activity!!)
        .apply {
            setEnterAction { updateVehicleZone(zone) }
            transitionTo(activity, R.transition.transition_vehicle_scene, object : TransitionListenerAdapter() {
                override fun onTransitionEnd(transition: Transition) {
                    super.onTransitionEnd(transition)

                    view?.findViewById<VehiclePicker>(R.id.vehiclePicker)?.apply {
                        setVehicles(state.vehicles ?: emptyList())
                    }

                    view?.findViewById<VehiclePicker>(R.id.vehiclePicker)?.setListener(vehiclePickerListener)
                    setSearchController(view?.findViewById<VehiclePicker>(R.id.vehiclePicker))

                    setupZoneNumber(state.selectedZone!!)
                    // Selection runs after setVehicles so that selectPendingVehicle can find the
                    // pending id among the new items.
                    updateVehicleSelection()
                }
            })
        }

    // The listener and search controller are set here on whichever picker the view holds right
    // after transitionTo. They are set again at transition end for the new scene's picker.
    view?.findViewById<VehiclePicker>(R.id.vehiclePicker)?.setListener(vehiclePickerListener)
    setSearchController(view?.findViewById<VehiclePicker>(R.id.vehiclePicker))
    inputView = view?.findViewById(R.id.plateText)
}

private fun EntryFragment.updateVehicleZone(selectedZone: Zone) {
    if (!viewModel.hasStoredZone()) {
        view?.findViewById<TextView>(R.id.zoneText)?.text = selectedZone.number
        view?.findViewById<TextView>(R.id.zoneTitleTextView)?.text = selectedZone.name
    }
}

fun EntryFragment.renderVehicleState(state: ViewState) {
    view?.findViewById<LoaderBar>(R.id.loaderBar)?.hide()

    // With no vehicles, the editor is pushed, with the zone's location when one exists. The scene
    // is still entered below either way.
    if (state.vehicles.isNullOrEmpty()) {
        state.selectedZone?.location?.let {
            mainNavigationEventHandler.pushVehicleEdit(router, it)
        } ?: mainNavigationEventHandler.pushVehicleEdit(router)
    }

    // selectedZone must be set here, since it is forced non-null.
    enterVehicleScene(state, state.selectedZone!!)

    setupResetDialogs()
}
