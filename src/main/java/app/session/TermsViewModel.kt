/*
 * Turns each action into a new SessionViewModel.ViewState by copying the previous state and
 * replacing only the fields that action owns. reduce keeps no state of its own, so the caller must
 * pass in the latest state. The order in which actions arrive decides which values survive.
 */
package app.session

import app.settings.AppSettings
import app.ui.dialog.Event
import io.parking.core.data.Resource
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionService
import io.parking.core.data.user.User
import io.parking.core.data.user.UserService

/**
 * The reducer of the session details: each result becomes a one-time event in the state, so the
 * screen acts on it once.
 */
class TermsViewModel {

    /**
     * Each subclass carries one result. reduce is a when expression over this sealed class, so
     * adding a subclass requires a matching branch there.
     */
    sealed class ViewStateAction {
        data class SessionLoaded(val resource: Resource<Session>) : ViewStateAction()
        data class ReceiptsSent(val resource: Resource<Any>) : ViewStateAction()
        data class StopParkingResult(val resource: Resource<SessionService.StopResponse>) : ViewStateAction()
        data class ValidationSubmitted(val resource: Resource<Session>) : ViewStateAction()
        data class UserLoaded(val resource: Resource<User>) : ViewStateAction()
        data class EmailUpdated(val resource: Resource<UserService.UserUpdates>) : ViewStateAction()
        /**
         * Settings carry no Resource and are copied into plain fields, not wrapped in Event.
         */
        data class SettingsLoaded(val settings: AppSettings) : ViewStateAction()
        data class OperatorLoginChecked(val state: OperatorLoginState) : ViewStateAction()
    }

    data class OperatorLoginState(val singleZone: Boolean)

    /**
     * Returns a copy in which every field the action does not name keeps its old value. For
     * ValidationSubmitted, a resource with null data leaves session untouched, while one with data
     * replaces it with a success resource holding that session. For SettingsLoaded,
     * resourcesEnabled is true as soon as inAppLinks has one entry.
     */
    fun reduce(state: SessionViewModel.ViewState, action: ViewStateAction): SessionViewModel.ViewState = when (action) {
        is ViewStateAction.SessionLoaded -> state.copy(session = Event(action.resource))
        is ViewStateAction.ReceiptsSent -> state.copy(receiptRequest = Event(action.resource))
        is ViewStateAction.StopParkingResult -> state.copy(stopParkingRequest = Event(action.resource))
        // A session with the code added replaces the shown one.
        is ViewStateAction.ValidationSubmitted -> state.copy(
            addValidationRequest = Event(action.resource),
            session = action.resource.data?.let { Event(Resource.success(it)) } ?: state.session
        )
        is ViewStateAction.UserLoaded -> state.copy(user = Event(action.resource))
        is ViewStateAction.EmailUpdated -> state.copy(updateEmailRequest = Event(action.resource))
        is ViewStateAction.SettingsLoaded -> state.copy(
            locationPhrase = action.settings.locationPhrase,
            inAppLinksEnabled = action.settings.isInAppLinksEnabled,
            resourcesEnabled = action.settings.inAppLinks.isNotEmpty()
        )
        is ViewStateAction.OperatorLoginChecked -> state.copy(isSingleZone = action.state.singleZone)
    }
}
