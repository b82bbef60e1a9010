/*
 * Drives the zone-entry screen. displayZoneState is the entry point: while no zone suggestions
 * have been fetched, it shows the enter-zone scene or a preload scene, depending on whether a
 * stored zone exists. It then calls restoreSelectedZone. restoreSelectedZone starts the location
 * lookup and either restores a zone or requests a quote. Location flows from setupLocation to
 * requestLocation to updateZonePicker, which toggles the picker's location mode and asks the view
 * model for nearby zones.
 */
package app.parking.entry

import android.annotation.SuppressLint
import android.location.Location
import android.view.ViewGroup
import android.widget.TextView
import androidx.transition.Scene
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.gson.Gson
import com.parkgenius.ParkGenius.R
import io.parking.core.data.zone.Zone
import io.parking.core.ui.widgets.LoaderBar
import io.parking.core.ui.widgets.picker.zone.ZonePicker
import parking.reducer.RatePickerViewModel
import parking.reducer.EntryFragment
import extensions.getCurrentLocation
import extensions.transitionTo
import permissions.PermissionUtils

private fun EntryFragment.showEnterZoneScene(state: RatePickerViewModel.ViewState) {
  Scene.getSceneForLayout(
    view?.findViewById<ViewGroup>(R.id.sceneRoot)!!,
    R.layout.scene_enter_zone,
    activity!!
  ).apply {
    // The enter action runs once the new scene is in place, so the views it looks up come from
    // that scene.
    setEnterAction {
      updateEnterZoneView()
    }
    transitionTo(activity, null)
  }
}

private fun EntryFragment.updateEnterZoneView() {
  // Try to turn off any active loader bar
  view?.findViewById<LoaderBar>(R.id.loaderBar)?.hide()

  // The title view is kept on the fragment for later use.
  zoneTitleView = view?.findViewById<TextView>(R.id.zoneTitleTextView)

  zoneTitleView?.apply {
    text = activity?.getString(R.string.select_zone, viewModel.getOperatorName(activity!!))
  }
}

private fun EntryFragment.showSingleZoneLoading() {
  Scene.getSceneForLayout(
    view?.findViewById<ViewGroup>(R.id.sceneRoot)!!,
    R.layout.scene_single_preload_view,
    activity!!
  ).apply {
    setEnterAction {
      hideSingleZoneLoading()
    }
    transitionTo(activity, null)
  }
  // Recent zones are requested right away, independently of the scene transition.
  viewModel.requestRecentZones()
}

private fun EntryFragment.hideSingleZoneLoading() {
  // Try to turn off any active loader bar
  view?.findViewById<LoaderBar>(R.id.loaderBar)?.hide()
}

private fun EntryFragment.setupLocation() {
  activity!!.apply {
    // FUSED PROVIDER INIT
    val fusedLocationProviderClient =
    LocationServices.getFusedLocationProviderClient(this)
    requestLocation(fusedLocationProviderClient)
  }
}

fun EntryFragment.updateZonePicker(location: Location?) {
  // Update zone picker state
  view?.findViewById<ZonePicker>(R.id.zonePicker)?.apply {
    // The picker's location mode depends on whether a position is known.
    setLocationEnabled(location != null)
  }

  // Request zone search
  viewModel.requestNearbyZones(location)

  val zoneFromFindParking = args.getString("SELECTED_ZONE_FROM_FIND_PARKING")

  // Only a known location is stored, and only when there is no stored zone or no zone passed from
  // find parking. With a stored zone and a non-empty argument, this update is skipped.
  if (location != null && (!viewModel.hasStoredZone() || zoneFromFindParking.isNullOrEmpty())) {
    viewModel.updateLocation(location)
  }
}

/**
 * Permission is checked through PermissionUtils just below, which the lint check cannot see.
 */
@SuppressLint("MissingPermission")
private fun EntryFragment.requestLocation(fusedLocationProviderClient: FusedLocationProviderClient) {
  // Without permission the picker gets null. With permission, a null last-known location triggers
  // one current-location request at balanced power accuracy.
  activity?.also {
    if (PermissionUtils.hasLocationPermission(it)) {
      // Ask for the position
      fusedLocationProviderClient.lastLocation
        .addOnSuccessListener { location ->
          // Got last known location. In some rare situations this can be null.
          if (location == null) {
            // Location was null. Try again.
            fusedLocationProviderClient.getCurrentLocation(
              LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY,
              CancellationTokenSource().getToken()
            ).addOnSuccessListener { location ->
              updateZonePicker(location)
            }
          } else {
            updateZonePicker(location)
          }
        }
    } else {
      updateZonePicker(null)
    }
  }
}

private fun EntryFragment.restoreSelectedZone(state: RatePickerViewModel.ViewState) {
  setupLocation()
  val zoneFromFindParking = args.getString("SELECTED_ZONE_FROM_FIND_PARKING")

  // A zone is restored when one is stored or one was passed in. checkedForSingleZone stops this
  // from repeating. A missing argument parses to null, which is then handed to
  // selectZoneOrDefault.
  if (viewModel.hasStoredZone() || !zoneFromFindParking.isNullOrEmpty()) {
    if (!state.checkedForSingleZone) {
      // Restore entered zone
      viewModel.selectZoneOrDefault(
        Gson().fromJson(
          args.getString("SELECTED_ZONE_FROM_FIND_PARKING"),
          Zone::class.java
        )
      )
    }
  } else {
    // With no zone to restore, a quote is requested directly.
    viewModel.requestQuote()
  }
}

fun EntryFragment.displayZoneState(state: RatePickerViewModel.ViewState) {
  view?.findViewById<LoaderBar>(R.id.loaderBar)?.hide()
  clearLoading()

  // All of this runs only while suggestions have not yet been fetched, so later state updates
  // leave the scene alone.
  if (!state.fetchedZoneSuggestions) {
    if (!viewModel.hasStoredZone()) {
      showEnterZoneScene(state)
    } else {
      showSingleZoneLoading()
    }

    restoreSelectedZone(state)
  }
}
