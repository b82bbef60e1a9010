/*
 * Sends the analytics events for a session being created, extended or failing, each as an event
 * name with a bundle of its details built from the session, transaction or resource.
 */
package app.analytics

import androidx.core.os.bundleOf
import io.parking.core.data.Resource
import io.parking.core.data.session.Session
import tracking.Analytics

/**
 * The analytics events of starting and extending sessions.
 */
object SessionAnalytics {
    fun logSessionCreated(analytics: Analytics, session: Session) {
        analytics.logEvent("create_session_success", bundleOf(
            "session_id" to session.id,
            "zone_number" to session.zone.number,
            "payment" to payment(session)
        ))
    }

    fun logSessionExtended(analytics: Analytics, session: Session, transaction: Session.Transaction) {
        analytics.logEvent("extend_session_success", bundleOf(
            "session_id" to session.id,
            "quote_id" to transaction.quoteId,
            "total" to transaction.total.toDouble()
        ))
    }

    fun logSessionError(analytics: Analytics, event: String, resource: Resource<*>?) {
        analytics.logEvent(event, bundleOf(
            "error_code" to (resource?.error?.code ?: 0),
            "error_message" to (resource?.message ?: "")
        ))
    }

    /**
     * A card wins over a wallet; with neither, the third-party name is used, and "none" when that
     * is null too.
     */
    private fun payment(session: Session): String = when {
        session.card != null -> "card"
        session.wallet != null -> "wallet"
        else -> session.thirdParty ?: "none"
    }
}
