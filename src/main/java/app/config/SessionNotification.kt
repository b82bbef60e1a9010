package app.config

/**
 * Remote setting session_notification_json: a reminder sent secondsBefore the session ends.
 */
data class SessionNotification(val id: Long, val secondsBefore: Long)
