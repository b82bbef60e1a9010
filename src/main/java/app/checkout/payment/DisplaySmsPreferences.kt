/*
 * A PromptState case that holds one session id, compared by value.
 */
package app.checkout.payment

data class DisplaySmsPreferences(val sessionId: Long) : PromptState()
