/*
 * Unit-tests FindParkingReducer.reduce as a function from a RatePickerViewModel.ViewState and an
 * Action to the next state, with no Android or backend involved. Three zones serve as fixtures:
 * two LPN zones share number "1002" under different ids, and the third is a space zone. The tests
 * cover where a zone-number lookup leads, how availability picks the next step by zone type or
 * reports a closed zone, and how a failed rate fetch goes back to space entry.
 */
package parking.reducer

import io.parking.core.data.zone.Zone
import io.parking.core.data.zone.ZoneAvailability
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import parking.reducer.FindParkingReducer.Action
import parking.reducer.RatePickerViewModel.Step
import parking.reducer.RatePickerViewModel.ViewState
import parking.reducer.RatePickerViewModel.ViewState.ViewError

class FindParkingReducerTest {
    private val reducer = FindParkingReducer()
    /**
     * lpn and raleigh share number "1002" under ids 102 and 201, so a number lookup can return
     * both.
     */
    private val lpn = Zone(id = 102, number = "1002", type = Zone.TYPE_LPN)
    private val raleigh = Zone(id = 201, number = "1002", type = Zone.TYPE_LPN)
    private val garage = Zone(id = 101, number = "1001", type = Zone.TYPE_SPACE)

    @Test
    fun enteredNumberLeadsToTheZoneCheckOrAChoice() {
        val entering = ViewState(screen = Step.ENTER_ZONE)
        // Two matches: the next step lets the user choose among them.
        assertEquals(Step.MULTI_ZONE_OPTION, reducer.reduce(entering, Action.FetchUserEnteredZoneLoaded(listOf(lpn, raleigh))).screen)
        // No match: the error is ZONE_NOT_FOUND.
        val none = reducer.reduce(entering, Action.FetchUserEnteredZoneLoaded(emptyList()))
        assertEquals(ViewError.ZONE_NOT_FOUND, none.error)
        // A single match is selected and moves on to the availability check.
        val picked = reducer.reduce(entering, Action.FetchUserEnteredZoneLoaded(listOf(garage)))
        assertEquals(Step.CHECK_ZONE_AVAILABILITY, picked.screen)
        assertEquals(garage, picked.selectedZone)
    }

    @Test
    fun availabilityDecidesSpacesVehiclesOrClosed() {
        // Open, with no notifications and timestamp 0; copies below change the id or the open
        // flag.
        val open = ZoneAvailability(102, true, arrayListOf(), 0)
        // An open LPN zone goes on to fetch vehicles, while the open space zone in the next case
        // goes on to fetch spaces.
        val plate = reducer.reduce(ViewState(selectedZone = lpn, screen = Step.CHECK_ZONE_AVAILABILITY), Action.CheckZoneAvailabilityLoaded(open))
        assertEquals(Step.FETCH_VEHICLES, plate.screen)
        val space = reducer.reduce(ViewState(selectedZone = garage, screen = Step.CHECK_ZONE_AVAILABILITY), Action.CheckZoneAvailabilityLoaded(open.copy(id = 101)))
        assertEquals(Step.FETCH_SPACES, space.screen)
        // A closed zone gives ZONE_IS_CLOSED even from a state whose screen is left at its
        // default.
        val closed = reducer.reduce(ViewState(selectedZone = garage), Action.CheckZoneAvailabilityLoaded(open.copy(isOpen = false)))
        assertEquals(ViewError.ZONE_IS_CLOSED, closed.error)
    }

    @Test
    fun rateFailureGoesBackToTheSpaceAndTellsServerErrors() {
        val fetching = ViewState(selectedZone = garage, screen = Step.FETCH_RATES)
        // The failure carries FETCH_RATES_FAILED, HTTP 503 and the message "busy".
        val failed = reducer.reduce(fetching, Action.Error(Action.ErrorInfo(ViewError.FETCH_RATES_FAILED, 503, "busy")))
        assertEquals(Step.ENTER_SPACE, failed.screen)
        assertTrue(failed.serverErrorFetchingRates)
        assertEquals("busy", failed.errorMessage)
        // An ErrorInfo with ViewError.NONE clears the error left on the failed state.
        assertEquals(ViewError.NONE, reducer.reduce(failed, Action.Error(Action.ErrorInfo(ViewError.NONE))).error)
    }
}
