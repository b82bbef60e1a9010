package io.parking.core.data.user

/**
 * The one-time token that opens the PayPal linking page for the signed-in user.
 */
data class PayPalToken(val token: String?)
