/*
 * The class holds no state: reduce maps the previous ViewState and one Action to a copied
 * ViewState, and the screen sends requests based on the result. Request results come as
 * Loading/Loaded pairs. Loading usually sets the step's fetched or checked flag, and Loaded moves
 * Step on and clears the next step's flag so its request goes out. User choices jump straight to a
 * check step, and the Change actions go back and clear everything chosen after that point.
 * Failures pass through onError, which records the error and, for some kinds, steps back and drops
 * the choice that failed.
 */
package parking.reducer

import android.location.Location
import app.settings.AppSettings
import io.parking.core.data.quote.Quote
import io.parking.core.data.rate.Rate
import io.parking.core.data.space.Space
import io.parking.core.data.space.SpaceAvailability
import io.parking.core.data.vehicle.Vehicle
import io.parking.core.data.zone.Zone
import io.parking.core.data.zone.ZoneAvailability
import parking.reducer.RatePickerViewModel.Step
import parking.reducer.RatePickerViewModel.ViewState
import parking.reducer.RatePickerViewModel.ViewState.ViewError

/**
 * The steps of the create-session screen: zone (typed, picked, or passed in; several with one
 * number are offered to choose from), its availability, then its spaces or, for plate zones, the
 * vehicles, then the space's availability, the rate, the quote and the card check. Each action
 * gives a new state; the fetched/checked flags stop a step's request from being sent twice, and
 * changeScene tells the screen to show the step's scene anew.
 */
class FindParkingReducer {

    sealed class Action {
        /**
         * code is read only for FETCH_RATES_FAILED, where 500 or more sets
         * serverErrorFetchingRates; the default 0 counts as no server error. message becomes
         * errorMessage.
         */
        data class ErrorInfo(val error: ViewError, val code: Int = 0, val message: String? = null)

        data class Error(val info: ErrorInfo) : Action()
        /**
         * Keeps changeScene as it was, like the other branches that do not name it.
         */
        data class AppSettingsLoaded(val settings: AppSettings?) : Action()
        /**
         * Granting resets fetchedZoneSuggestions so suggestions are requested again, and asks for
         * a new scene; a refusal only clears changeScene.
         */
        data class LocationPermissionUpdated(val granted: Boolean) : Action()
        /**
         * A null location turns nearbyZonesAvailable off, and any location turns it on.
         */
        data class LocationLoaded(val location: Location?) : Action()
        data class ShowLoadingSingleZone(val data: Any?) : Action()
        /**
         * A null list keeps the earlier zones. The flag is set so the suggestion request is not
         * repeated.
         */
        data class RecentZonesLoading(val zones: List<Zone>?) : Action()
        /**
         * Unlike the Loading action, a null list here replaces the earlier one.
         */
        data class RecentZonesLoaded(val zones: List<Zone>?) : Action()
        data class NearbyZonesLoading(val zones: List<Zone>?) : Action()
        data class NearbyZonesLoaded(val zones: List<Zone>?) : Action()
        data class NearbyZonesUnavailable(val data: Any?) : Action()
        data class FetchSingleZoneLoading(val zone: Zone?) : Action()
        /**
         * With no zone, the SINGLE_ZONE_NOT_FOUND error is set and the step stays where it is.
         */
        data class FetchSingleZoneLoaded(val zone: Zone?) : Action()
        /**
         * Sets both lookup flags, so neither the single-zone lookup nor the suggestions are
         * requested once a zone has come from find-parking.
         */
        data class UserSelectedZoneFromFindParking(val zone: Zone) : Action()
        data class FetchUserEnteredZoneLoading(val zones: List<Zone>?) : Action()
        data class FetchUserEnteredZoneLoaded(val zones: List<Zone>?) : Action()
        data class UserPickedZone(val zone: Zone) : Action()
        data class CheckZoneAvailabilityLoading(val availability: ZoneAvailability?) : Action()
        data class CheckZoneAvailabilityLoaded(val availability: ZoneAvailability?) : Action()
        class ClearZoneCheck : Action()
        data class FetchSpacesLoading(val spaces: List<Space>?) : Action()
        data class FetchSpacesLoaded(val spaces: List<Space>?) : Action()
        data class NextSpacePageLoading(val data: Any?) : Action()
        data class NextSpacePageLoaded(val found: Boolean) : Action()
        data class FetchUserEnteredSpaceLoading(val space: Space?) : Action()
        data class FetchUserEnteredSpaceLoaded(val space: Space?) : Action()
        data class UserPickedSpace(val space: Space) : Action()
        data class CheckSpaceAvailabilityLoading(val availability: SpaceAvailability?) : Action()
        /**
         * Only an explicit isOpen of false closes the space, and a null availability goes on to
         * rates. A closed space goes back to ENTER_SPACE with no space selected and SPACE_CLOSED.
         */
        data class CheckSpaceAvailabilityLoaded(val availability: SpaceAvailability?) : Action()
        data class FetchVehiclesLoading(val vehicles: List<Vehicle>?) : Action()
        data class FetchVehiclesLoaded(val vehicles: List<Vehicle>?) : Action()
        /**
         * Vehicles have no availability check, so the pick goes straight to FETCH_RATES.
         */
        data class UserPickedVehicle(val vehicle: Vehicle) : Action()
        data class FetchRatesLoading(val rate: Rate?) : Action()
        /**
         * Always opens ENTER_RATE as a new scene and drops any earlier quote and the rate server
         * error flag.
         */
        data class FetchRatesLoaded(val rate: Rate?) : Action()
        data class UserRequestedQuote(val data: Any?) : Action()
        data class FetchQuoteLoading(val quote: Quote?) : Action()
        /**
         * showedQuote is cleared with each new quote.
         */
        data class FetchQuoteLoaded(val quote: Quote?) : Action()
        data class PaymentCardFetched(val hasCard: Boolean) : Action()
        data class UserNavigatedToPayment(val data: Any?) : Action()
        /**
         * Clears every choice, result and flag after the zone. It keeps the recent and nearby
         * zones and leaves fetchedZoneSuggestions true, so suggestions are not fetched again.
         */
        data class ChangeZone(val data: Any?) : Action()
        /**
         * Keeps the zone and its loaded spaces, and clears the space and everything after it.
         */
        data class ChangeSpace(val data: Any?) : Action()
        /**
         * Keeps the loaded vehicles, and clears the vehicle, rate and quote.
         */
        data class ChangeVehicle(val data: Any?) : Action()
    }

    /**
     * Every branch returns a copy and never changes the input state. Branches that do not name
     * changeScene carry the previous value. Most set it to false, and only a few set it to true: a
     * granted location permission, the first spaces, vehicles or rate arriving, and the Change
     * actions.
     */
    fun reduce(state: ViewState, action: Action): ViewState = when (action) {
        is Action.Error -> onError(state, action.info)
        is Action.AppSettingsLoaded -> state.copy(appSettings = action.settings)
        // Granted: the zone step starts again, now with the location.
        is Action.LocationPermissionUpdated -> if (action.granted) state.copy(
            screen = Step.LOAD_ZONE_CONFIGURATION, fetchedZoneSuggestions = false, changeScene = true
        ) else state.copy(changeScene = false)
        is Action.LocationLoaded -> state.copy(location = action.location, nearbyZonesAvailable = action.location != null)
        is Action.ShowLoadingSingleZone -> state.copy(fetchedZoneSuggestions = true)
        is Action.RecentZonesLoading -> state.copy(recentZones = action.zones ?: state.recentZones, fetchedZoneSuggestions = true)
        is Action.RecentZonesLoaded -> zoneEntry(state.copy(recentZones = action.zones))
        is Action.NearbyZonesLoading -> state.copy(nearbyZones = action.zones ?: state.nearbyZones)
        is Action.NearbyZonesLoaded -> zoneEntry(state.copy(nearbyZones = action.zones, nearbyZonesAvailable = true))
        is Action.NearbyZonesUnavailable -> state.copy(nearbyZonesAvailable = false, changeScene = false)
        is Action.FetchSingleZoneLoading -> state.copy(checkedForSingleZone = true, fetchedZoneSuggestions = true, changeScene = false)
        is Action.FetchSingleZoneLoaded -> action.zone?.let { zoneCheck(state, it) }
            ?: onError(state, Action.ErrorInfo(ViewError.SINGLE_ZONE_NOT_FOUND))
        is Action.UserSelectedZoneFromFindParking ->
            zoneCheck(state.copy(checkedForSingleZone = true, fetchedZoneSuggestions = true), action.zone)
        is Action.FetchUserEnteredZoneLoading -> state.copy(changeScene = false)
        is Action.FetchUserEnteredZoneLoaded -> {
            // Zero matches go back to ENTER_ZONE with ZONE_NOT_FOUND, and one match is checked at
            // once. Two or more, such as two zones sharing a typed number, go to MULTI_ZONE_OPTION
            // for the user to choose with UserPickedZone.
            val zones = action.zones.orEmpty()
            when {
                zones.isEmpty() -> onError(state.copy(screen = Step.ENTER_ZONE), Action.ErrorInfo(ViewError.ZONE_NOT_FOUND))
                zones.size == 1 -> zoneCheck(state, zones[0])
                else -> state.copy(screen = Step.MULTI_ZONE_OPTION, multiOptionZones = zones, changeScene = false)
            }
        }
        is Action.UserPickedZone -> zoneCheck(state, action.zone)
        is Action.CheckZoneAvailabilityLoading -> state.copy(checkedZoneAvailability = true, changeScene = false)
        is Action.CheckZoneAvailabilityLoaded -> {
            // A missing availability counts as open.
            val open = action.availability?.isOpen != false
            val zone = state.selectedZone
            when {
                // For a closed zone the error is recorded and the step stays at
                // CHECK_ZONE_AVAILABILITY, with the check flag left as the Loading action set it;
                // ClearZoneCheck then returns to zone entry.
                !open -> onError(state.copy(zoneAvailability = action.availability), Action.ErrorInfo(ViewError.ZONE_IS_CLOSED))
                // Plate zones (TYPE_LPN) go to vehicle fetching and any other type goes to space
                // fetching, each with its fetched flag cleared so the request goes out.
                zone?.type == Zone.TYPE_LPN -> state.copy(
                    zoneAvailability = action.availability, screen = Step.FETCH_VEHICLES, fetchedVehicles = false, changeScene = false
                )
                else -> state.copy(
                    zoneAvailability = action.availability, screen = Step.FETCH_SPACES, fetchedSpaces = false, changeScene = false
                )
            }
        }
        // The closed zone is dropped and another one can be entered on the same scene.
        is Action.ClearZoneCheck -> state.copy(
            screen = Step.ENTER_ZONE, selectedZone = null, zoneAvailability = null,
            checkedZoneAvailability = false, changeScene = false
        )
        is Action.FetchSpacesLoading -> state.copy(fetchedSpaces = true, changeScene = false)
        is Action.FetchSpacesLoaded -> when (state.screen) {
            // The first list, arriving while on FETCH_SPACES, opens the space entry scene and
            // resets newPageLoaded.
            Step.FETCH_SPACES -> state.copy(spaces = action.spaces, screen = Step.ENTER_SPACE, changeScene = true, newPageLoaded = false)
            // More spaces stored (the next page): the list grows on the same scene.
            Step.ENTER_SPACE -> state.copy(spaces = action.spaces, changeScene = false, newPageLoaded = true, newPageFound = true)
            else -> state.copy(spaces = action.spaces, changeScene = false)
        }
        is Action.NextSpacePageLoading -> state.copy(newPageLoaded = false, changeScene = false)
        is Action.NextSpacePageLoaded -> state.copy(newPageLoaded = true, newPageFound = action.found, changeScene = false)
        is Action.FetchUserEnteredSpaceLoading -> state.copy(changeScene = false, newPageLoaded = false)
        is Action.FetchUserEnteredSpaceLoaded -> action.space?.let { spaceCheck(state, it) }
            ?: onError(state.copy(screen = Step.ENTER_SPACE), Action.ErrorInfo(ViewError.SPACE_NOT_FOUND))
        is Action.UserPickedSpace -> spaceCheck(state, action.space)
        is Action.CheckSpaceAvailabilityLoading -> state.copy(checkedSpaceAvailability = true, changeScene = false)
        is Action.CheckSpaceAvailabilityLoaded ->
            if (action.availability?.isOpen == false) onError(
                state.copy(spaceAvailability = action.availability, screen = Step.ENTER_SPACE, selectedSpace = null),
                Action.ErrorInfo(ViewError.SPACE_CLOSED)
            ) else state.copy(spaceAvailability = action.availability, screen = Step.FETCH_RATES, fetchedRates = false, changeScene = false)
        is Action.FetchVehiclesLoading -> state.copy(fetchedVehicles = true, changeScene = false)
        is Action.FetchVehiclesLoaded -> if (state.screen == Step.FETCH_VEHICLES)
            // Only a list that arrives on FETCH_VEHICLES opens the vehicle scene; later ones just
            // replace the list.
            state.copy(vehicles = action.vehicles, screen = Step.ENTER_VEHICLE, changeScene = true)
        else state.copy(vehicles = action.vehicles, changeScene = false)
        is Action.UserPickedVehicle -> state.copy(
            selectedVehicle = action.vehicle, screen = Step.FETCH_RATES, fetchedRates = false, changeScene = false
        )
        is Action.FetchRatesLoading -> state.copy(fetchedRates = true, changeScene = false)
        is Action.FetchRatesLoaded -> state.copy(
            rate = action.rate, screen = Step.ENTER_RATE, changeScene = true, showedQuote = false,
            serverErrorFetchingRates = false, quote = null
        )
        is Action.UserRequestedQuote -> state.copy(screen = Step.FETCH_QUOTE, fetchedQuote = false, changeScene = false)
        is Action.FetchQuoteLoading -> state.copy(fetchedQuote = true, changeScene = false)
        is Action.FetchQuoteLoaded -> state.copy(quote = action.quote, screen = Step.QUOTE_RECEIVED, showedQuote = false, changeScene = false)
        is Action.PaymentCardFetched -> state.copy(hasCard = action.hasCard, screen = Step.CARD_FETCHED, changeScene = false)
        // Back from checkout the duration can be chosen again.
        is Action.UserNavigatedToPayment -> state.copy(screen = Step.ENTER_RATE, quote = null, fetchedQuote = false, showedQuote = true, changeScene = false)
        is Action.ChangeZone -> state.copy(
            screen = Step.ENTER_ZONE, changeScene = true, selectedZone = null, multiOptionZones = null,
            zoneAvailability = null, spaces = null, vehicles = null, selectedSpace = null, selectedVehicle = null,
            spaceAvailability = null, rate = null, quote = null, checkedZoneAvailability = false, fetchedSpaces = false,
            fetchedVehicles = false, checkedSpaceAvailability = false, fetchedRates = false, fetchedQuote = false,
            fetchedZoneSuggestions = true
        )
        is Action.ChangeSpace -> state.copy(
            screen = Step.ENTER_SPACE, changeScene = true, selectedSpace = null, spaceAvailability = null,
            rate = null, quote = null, checkedSpaceAvailability = false, fetchedRates = false, fetchedQuote = false
        )
        is Action.ChangeVehicle -> state.copy(
            screen = Step.ENTER_VEHICLE, changeScene = true, selectedVehicle = null, rate = null, quote = null,
            fetchedRates = false, fetchedQuote = false
        )
    }

    /** Zones to pick from were loaded: the zone step shows them, once the screen is set up. */
    private fun zoneEntry(state: ViewState): ViewState =
        if (state.screen == Step.LOAD_ZONE_CONFIGURATION || state.screen == Step.ENTER_ZONE)
            /**
             * Suggestions that arrive after the user has moved on, for example during a zone
             * check, update the lists without pulling the step back to zone entry.
             */
            state.copy(screen = Step.ENTER_ZONE, fetchedZoneSuggestions = true, changeScene = false)
        else state.copy(changeScene = false)

    /**
     * Clears the previous zone's availability and the options list, and resets
     * checkedZoneAvailability so the screen sends the check for this zone.
     */
    private fun zoneCheck(state: ViewState, zone: Zone): ViewState = state.copy(
        selectedZone = zone, multiOptionZones = null, screen = Step.CHECK_ZONE_AVAILABILITY,
        checkedZoneAvailability = false, zoneAvailability = null, changeScene = false
    )

    /**
     * Follows the same pattern for a space, and resets newPageLoaded as well.
     */
    private fun spaceCheck(state: ViewState, space: Space): ViewState = state.copy(
        selectedSpace = space, screen = Step.CHECK_SPACE_AVAILABILITY, checkedSpaceAvailability = false,
        spaceAvailability = null, changeScene = false, newPageLoaded = false
    )

    /**
     * The error is shown once (the screen then clears it); failed steps go back to where the
     * user can try again.
     */
    private fun onError(state: ViewState, info: Action.ErrorInfo): ViewState {
        // This is the base for every error except NONE, and it asks for no new scene.
        val withError = state.copy(error = info.error, errorMessage = info.message, changeScene = false)
        return when (info.error) {
            // NONE clears the error and its message and keeps the step.
            ViewError.NONE -> state.copy(error = ViewError.NONE, errorMessage = null, changeScene = false)
            // Goes back to the vehicle or space entry that led to the rate, dropping the rate and
            // the selected space (for plate zones too). A code of 503 sets
            // serverErrorFetchingRates; 404 or the default 0 does not.
            ViewError.FETCH_RATES_FAILED -> withError.copy(
                screen = if (state.selectedZone?.type == Zone.TYPE_LPN) Step.ENTER_VEHICLE else Step.ENTER_SPACE,
                rate = null, selectedSpace = null, serverErrorFetchingRates = info.code >= 500
            )
            // The rate scene stays as it is; the duration can be chosen again.
            ViewError.FETCH_QUOTE_FAILED -> withError.copy(screen = Step.ENTER_RATE, fetchedQuote = false, showedQuote = true)
            // A failed check drops the chosen space or zone and reopens its entry step so it can
            // be tried again.
            ViewError.SPACE_AVAILABILITY_CHECK_FAILED -> withError.copy(screen = Step.ENTER_SPACE, selectedSpace = null)
            ViewError.ZONE_AVAILABILITY_CHECK_FAILED -> withError.copy(screen = Step.ENTER_ZONE, selectedZone = null)
            // Only turns nearby suggestions off; the step stays, as it does for every other error.
            ViewError.NEARBY_ZONES_UNAVAILABLE -> withError.copy(nearbyZonesAvailable = false)
            else -> withError
        }
    }
}
