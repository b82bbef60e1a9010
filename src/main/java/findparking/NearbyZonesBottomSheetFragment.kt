/*
 * Hosts the nearby-zones bottom sheet and keeps its BottomSheetBehavior in step with
 * FindParkingSharedViewModel. onCreate subscribes to the map state, zoom level and map idle
 * LiveData. onViewCreated sets up the behavior so it starts hidden; once the find-parking check
 * runs its callback, it shows the zones content and half-expands the sheet. State flows both ways:
 * sheet changes are written into the map state, and map state values are applied to the sheet.
 * Each side skips equal values so the two do not echo each other.
 */
package findparking

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.lifecycle.Observer
import app.styleable.ViewIds
import app.ui.BaseController
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.parkgenius.ParkGenius.R
import navigation.ScreenNavigator
import tracking.BottomSheetStateTracker

class NearbyZonesBottomSheetFragment : BaseController() {

	/**
	 * Both the view model and the navigator must be assigned before onCreate, since onCreate and
	 * onViewCreated read them without checks.
	 */
	lateinit var findParkingViewModel: FindParkingSharedViewModel
	lateinit var mainNavigationEventHandler: ScreenNavigator

	lateinit var behavior: BottomSheetBehavior<*>

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		findParkingViewModel.getMapState().observe(this, stateObserver)
		findParkingViewModel.getZoomLevel().observe(this, heightObserver)
		findParkingViewModel.getMapIdle().observe(this, hideableObserver)
	}

	override fun onCreateView(
			inflater: LayoutInflater,
			container: ViewGroup?,
			savedInstanceState: Bundle?
	): View {
		return inflater.inflate(R.layout.view_nearby_zones_bottom_sheet, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		findParkingViewModel.setScreenState(FindParkingSharedViewModel.ScreenState.NEARBY_ZONES_BOTTOM_SHEET_CONTAINER_VIEW_LOADED)

		behavior = BottomSheetBehavior.from(view.findViewById<RelativeLayout>(ViewIds.nearbyZonesBottomSheetContainer))
		behavior.apply {
			isHideable = true
			isFitToContents = false
			// With isFitToContents off, the half-expanded state sits at this share of the parent
			// height, e.g. about 770 px of a 2000 px parent.
			halfExpandedRatio = 0.385f
			state = BottomSheetBehavior.STATE_HIDDEN
			addBottomSheetCallback(bottomSheetCallback)
		}

		// Show the nearby zones inside the sheet content, then half-expand the sheet.
		findParkingViewModel.checkFindParkingEnabled {
			mainNavigationEventHandler.showNearbyZones(childFragmentManager,
					view.findViewById<RelativeLayout>(ViewIds.nearbyZonesBottomSheetContent))
			behavior.state = BottomSheetBehavior.STATE_HALF_EXPANDED
		}
	}

	private val bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
		override fun onStateChanged(bottomSheet: View, newState: Int) {
			findParkingViewModel.getMapState().value?.takeIf { it == newState }
					?: findParkingViewModel.getMapState().setValue(newState)
			if (newState == BottomSheetBehavior.STATE_HALF_EXPANDED) {
				hideKeyboard()
			} else {
				// Every other state, including dragging and settling, is tracked.
				BottomSheetStateTracker.track()
			}
		}

		override fun onSlide(bottomSheet: View, slideOffset: Float) {}
	}

	private val stateObserver = Observer<Int?> { state ->
		if (state != null && state != behavior.state) {
			behavior.state = state
		}
	}
	private val hideableObserver = Observer<Boolean> { hideable ->
		behavior.isHideable = hideable
	}
	private val heightObserver = Observer<Int> { height ->
		behavior.peekHeight = height
	}

	companion object
}
