package app.checkout.payment

/**
 * Prompt to show SMS settings for this session.
 */
data class DisplayWelroNor(val sessionId: Long) : PromptState()
