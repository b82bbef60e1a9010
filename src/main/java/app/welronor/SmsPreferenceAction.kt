package app.welronor

/**
 * Sealed, so every subtype is known to exhaustive when expressions.
 */
sealed class SmsPreferenceAction
