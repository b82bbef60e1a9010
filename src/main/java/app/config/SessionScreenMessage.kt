package app.config

/**
 * A message from remote settings for one language: key is the language code.
 */
data class SessionScreenMessage(val key: String? = null, val title: String? = null, val body: String? = null)
