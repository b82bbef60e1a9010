package app.checkout.payment

/**
 * What to prompt the user with: SMS preferences, app review or nothing.
 */
sealed class PromptState
