/*
 * Folds actions into the active-session view state, returning a new state for each action. Each
 * action carries its payload through ValueHolder, and reduce reads it from value or from a named
 * property. Session lists are sorted through ViewUtils before they are stored. Quick-park lists
 * are narrowed to repeated zone, vehicle and duration combinations before they are stored.
 */
package app.session.active

import app.settings.AppSettings
import app.session.active.ActiveSessionViewModel.ViewState
import app.ui.ValueHolder
import io.parking.core.data.session.Session
import io.parking.core.data.zone.Zone
import io.parking.core.data.zone.ZoneAvailability
import app.session.ViewUtils

class ActiveSessionReducer {
  /**
   * Pure function: every branch returns a copy of state or the same instance, and any action type
   * not listed here leaves the state untouched.
   */
  fun reduce(state: ViewState, action: ValueHolder<*>): ViewState {
    return when (action) {
      is Actions.ActionSessionsLoading, is Actions.ActionSessionsLoaded -> {
        // A null list leaves the state unchanged. A non-null list during loading is stored with
        // the loading flag set, so existing data can show while a refresh runs.
        if (action.value != null) {
          state.copy(
            activeSessions = ViewUtils.sortSessions(action.value as List<Session>),
            activeSessionsLoading = action is Actions.ActionSessionsLoading
          )
        } else {
          state
        }
      }
      is Actions.ActionQuickParkLoading, is Actions.ActionQuickParkLoaded -> {
        // Quick-park sessions go through dedupeSessions, so only combinations seen at least twice
        // are stored.
        if (action.value != null) {
          state.copy(
            quickSessions = dedupeSessions(action.value as List<Session>).toMutableList(),
            quickSessionsLoading = action is Actions.ActionQuickParkLoading
          )
        } else {
          state
        }
      }
      is Actions.ActionQuoteLoaded -> {
        val quote = action.value
        state.copy(
          quoteId = quote?.quoteId,
          zoneName = quote?.zoneName,
          zoneNumber = quote?.zoneNumber,
          spaceOrLPN = quote?.spaceOrLPN,
          smsEnabled = quote?.smsEnabled
        )
      }
      is Actions.ActionRequestQuote, is Actions.ActionClearQuote -> {
        // Only the quote identity and location fields are reset here; smsEnabled is not part of
        // this copy.
        state.copy(
          quoteId = null,
          zoneName = null,
          zoneNumber = null,
          spaceOrLPN = null
        )
      }
      is Actions.ActionSingleZoneLoaded -> {
        val zone = action.zone
        var oldZoneAvailability = state.zoneAvailability
        // Keeps the stored availability only when it belongs to the incoming zone. For example,
        // availability id 5 and new zone id 7 drops it. A null zone keeps it.
        if (zone != null && oldZoneAvailability?.let { zone.id != it.id } == true) {
          oldZoneAvailability = null
        }
        state.copy(
          zone = action.zone,
          zoneAvailability = oldZoneAvailability
        )
      }
      is Actions.ActionSingleZoneAvailabilityLoaded -> {
        val zoneAvailability = action.zoneAvailability
        // A closed zone records an error and leaves the previously stored availability in place. A
        // null availability falls through and is stored as null.
        if (zoneAvailability?.isOpen == false) {
          state.copy(
            errorType = ViewState.ErrorType.SINGLE_ZONE_CLOSED
          )
        } else {
          state.copy(
            zoneAvailability = action.zoneAvailability
          )
        }
      }
      is Actions.ActionClearZone -> {
        state.copy(
          zone = null,
          zoneAvailability = null
        )
      }
      is Actions.ActionError -> {
        // Both error fields come from the same ErrorInfo payload, replacing any earlier error and
        // message together.
        state.copy(
          errorType = (action.value as Actions.ErrorInfo).errorType,
          serverErrorMessage = (action.value as Actions.ErrorInfo).errorMessage
        )
      }
      is Actions.ActionAppSettingsLoaded -> {
        // Null settings leave the state unchanged.
        action.value?.let {
          state.copy(
            appSettings = it
          )
        } ?: state
      }
      else -> state
    }
  }

  // Keeps one session for each zone/vehicle/duration combination that occurs more than once.
  private fun dedupeSessions(sessions: List<Session>): List<Session> {
    val map = sessions.filter { it.vehicle != null }
      .groupBy { sessionKey(it) }

    // Groups keep first-occurrence order, and each group yields its first session. For example,
    // keys A, B, A, A gives one A session and drops B.
    return map.values.filter { it.size > 1 }.map { it[0] }
  }

  private fun sessionKey(session: Session): String {
    // The last part is the duration in seconds, so a 10:00 to 12:00 session gives 7200. Equal
    // durations in the same zone with the same vehicle collide.
    return "${session.zone.id},${session.vehicle?.id},${session.endTime.toEpochSecond() - session.startTime.toEpochSecond()}"
  }

  /**
   * Each action passes its payload to ValueHolder. The request and clear actions always pass null,
   * since reduce only checks their type.
   */
  companion object Actions {
    data class ActionSessionsLoading(val sessions: List<Session>?) : ValueHolder<List<Session>?>(sessions)
    data class ActionSessionsLoaded(val sessions: List<Session>?) : ValueHolder<List<Session>?>(sessions)
    data class ActionQuickParkLoading(val sessions: List<Session>?) : ValueHolder<List<Session>?>(sessions)
    data class ActionQuickParkLoaded(val sessions: List<Session>?) : ValueHolder<List<Session>?>(sessions)
    data class ActionQuoteLoaded(val quoteRequest: QuoteInfo) : ValueHolder<QuoteInfo?>(quoteRequest)
    data class ActionRequestQuote(val data: Any? = null) : ValueHolder<Any?>(null)
    data class ActionClearQuote(val data: Any? = null) : ValueHolder<Any?>(null)
    data class ActionClearZone(val data: Any? = null) : ValueHolder<Any?>(null)
    data class ActionError(val errorType: ErrorInfo?) : ValueHolder<ErrorInfo?>(errorType)
    data class ActionSingleZoneLoaded(val zone: Zone?) : ValueHolder<Zone?>(zone)
    data class ActionSingleZoneAvailabilityLoaded(val zoneAvailability: ZoneAvailability?) : ValueHolder<ZoneAvailability?>(zoneAvailability)
    data class ActionAppSettingsLoaded(val appSettings: AppSettings) : ValueHolder<AppSettings?>(appSettings)

    data class ErrorInfo(
      val errorType: ViewState.ErrorType,
      val errorMessage: String? = null
    )

    data class QuoteInfo(
      val quoteId: Long,
      val zoneName: String,
      val zoneNumber: String,
      val spaceOrLPN: String,
      val smsEnabled: Boolean
    )
  }
}
