package app.session.active

import io.parking.core.data.session.Session
import io.reactivex.subjects.PublishSubject
import org.threeten.bp.OffsetDateTime

/**
 * The rows of the sessions page and what their cards report.
 */
object ActiveSessionsModel {

    /**
     * One row: a header and a horizontal list of cards of one view type (1 no sessions, 2 active
     * session, 3 quick park, 4 loading).
     */
    data class SessionItem(
        val viewType: Int,
        val sessions: List<Session>?,
        val headerText: String?,
        val settings: SettingsProvider?,
        val clickSubject: PublishSubject<SessionClickEvent>?,
        val timeSubject: PublishSubject<OffsetDateTime>?
    )

    /**
     * A tap on a card: the session for QUICK_PARK, the session's id for the others.
     */
    data class SessionClickEvent(val type: ClickType, val value: Any?) {
        enum class ClickType { SESSION_DETAIL_REQ, ADD_TIME, QUICK_PARK }
    }
}
